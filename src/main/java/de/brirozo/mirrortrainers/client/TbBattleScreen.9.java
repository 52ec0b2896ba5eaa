package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_332;

public class TbBattleScreen extends TbScreen {
    /** Skalierung der Kampfszene. */
    private float bs = 1.3f;
    /** Ursprung der skalierten Szene auf dem Bildschirm. */
    private int bX, bY;
    /** Zeitstempel des Arena-Eintritts (für die Einblendung). */
    static long fromArena = 0;

    private final List<Feed> feed = new ArrayList<>();
    private final ScrollBar feedBar = new ScrollBar();
    private int feedScroll = 0;
    private int feedX, feedY, feedW, feedH;
    private final int teamIdx; private final class_2487 teamNbt; private final List<class_2487> foesNbt;
    private final MiniBattle battle;
    private final ArrayDeque<MiniBattle.Ev> queue = new ArrayDeque<>();
    private MiniBattle.Ev cur;
    private float t0, lastT = 0;
    private boolean advance, wipeSnd;
    private String msgText = "";
    private int mode = 0;                      // 0 Nachricht · 1 Hauptmenü · 2 Angriffsmenü · 3 Party-Swap · 4 Ergebnis
    private boolean forced = false;
    /** Maus in Panel-Koordinaten und zuletzt gehovertes Element (für den Hover-Ton). */
    private int hx = -1, hy = -1, lastHot = -1;
    private float ambAcc = 0f, lastDt = 0f;
    private int tab = 0;
    /** Geschätzter Schaden meiner 4 Attacken gegen den aktiven Gegner (für die Lesehilfe). */
    private final MiniBattle.Calc[] estMine = new MiniBattle.Calc[4];
    /** Partikel-Effekte. */
    private final Sparks fx = new Sparks(240);
    /** Aktiver Sondermechanik-Schalter: 0 aus · 1 Tera · 2 Mega · 3 Z · 4 Max. */
    private int armed = 0;
    private String teraSel = "";
    private boolean teraPick = false;
    /** Mausposition des letzten Frames. */
    private int rmx = -1, rmy = -1;
    
    /** Button → Mechanik: Mega, Z, Tera, Max. */
    private static final int[] GIM_KIND = {2, 3, 1, 4};

    private void buttonsFight(class_332 g, float t) {
        MiniBattle.Mon p = battle.pa(), e = battle.ea();
        anyPp();
        for (int i = 0; i < 4; i++) {
            int x = px + 20 + (i % 2) * 242, y = py + 208 + (i / 2) * 36, w = 236, h = 32;
            // Slots beyond the mon's move count are drawn disabled with no text.
            if (i >= p.nMv) { dsBtn(g, x, y, w, h, 0x4A5270, 0f, false); continue; }
            TbData.Mv mo = p.mv[i];
            boolean on = battle.canUse(i);
            int col = typeRgb(mo.type);
            float hh = hov(3 + i, on && in(x, y, w, h));
            dsBtn(g, x, y, w, h, col, hh, on);
            int al = on ? 255 : 110;
            // MAX highlights only damaging moves; status moves and moves with power 0 stay
            // unmarked.
            boolean zHit = armed == 3 && battle.zFits(p, i), maxHit = armed == 4 && mo.pow > 0 && !"status".equals(mo.cat);
            if (on && (zHit || maxHit)) {
                // Alpha swings between 60 and 240.
                int bc = zHit ? 0xFFD166 : 0xFF3D5A, pulse = 150 + (int) (Math.sin(t * 0.25f) * 90);
                // Pulsierender Rahmen + „Z“/„MAX“-Plakette
                g.method_25294(x - 2, y - 2, x + w + 2, y - 1, Ui.argb(bc, pulse));
                g.method_25294(x - 2, y + h + 1, x + w + 2, y + h + 2, Ui.argb(bc, pulse));
                g.method_25294(x - 2, y - 2, x - 1, y + h + 2, Ui.argb(bc, pulse));
                g.method_25294(x + w + 1, y - 2, x + w + 2, y + h + 2, Ui.argb(bc, pulse));
                g.method_25294(x + 5, y + 24, x + 27, y + 31, Ui.argb(bc, 0xFF));
                ctr(g, zHit ? "Z" : "MAX", x + 16, y + 25, 0xFF0B0F1C, 0.55f, true);
            }
            Ui.typeIcon(g, mo.type, x + 8, y + 8, 16);
            String pp = tr("bt_pp") + " " + p.pp[i];
            int pw2 = tw(pp, 0.8f);
            fit(g, mo.name, x + 30, y + 5, Ui.argb(0xFFFFFF, al), 0.95f, w - 30 - 10 - pw2, true);
            tx(g, pp, x + w - 8 - pw2, y + 6, Ui.argb(p.pp[i] <= 3 ? 0xFF8A8A : 0xDDE4FF, al), 0.8f, true);
            String cat = "physical".equals(mo.cat) ? tr("bt_phys") : "special".equals(mo.cat) ? tr("bt_spec") : tr("bt_status");
            String info = mo.pow > 0 ? cat + " · " + tr("bt_pow") + " " + mo.pow : cat;
            // Lesehinweis: Schaden + Effektivität (Rand rechts) und K.O.-Zone gegen aktuellen Gegner
            MiniBattle.Calc ec = estMine[i];
            String ef = (ec != null && !ec.status) ? eff(ec.eff) : "";
            int efw = ef.isEmpty() ? 0 : tw(ef, 0.75f) + 4;
            String rng = ""; int rcol = 0xFFFFFF;
            if (ec != null && !ec.status) {   // Status-Attacken machen keinen Schaden
                if (ec.immune) { rng = tr("bt_a_imm"); rcol = 0xFF6A6A; }
                else {
                    rng = ec.fixed ? String.valueOf(ec.max) : (ec.min + "-" + ec.max);
                    // Minimum roll ≥ current HP means a sure KO, maximum ≥ HP only a possible one.
                    if (ec.min >= e.hp) { rng += " " + tr("bt_a_ko"); rcol = 0xFFD166; }       // sicheres K.O.
                    else if (ec.max >= e.hp) { rng += " " + tr("bt_a_ko") + "?"; rcol = 0xFFE9A8; }
                }
            }
            int rw = rng.isEmpty() ? 0 : tw(rng, 0.7f) + 6;
            // The info text shrinks to leave room for the range and effectiveness labels
            // right-aligned after it.
            fit(g, info, x + 30, y + 19, Ui.argb(0xC8D0E8, al), 0.62f, w - 30 - 10 - efw - rw, false);
            if (!rng.isEmpty()) tx(g, rng, x + w - 8 - efw - tw(rng, 0.7f), y + 18, Ui.argb(rcol, al), 0.7f, true);
            if (!ef.isEmpty()) {
                // ec is non-null here because ef is only non-empty when ec exists and is not a
                // status move.
                int ec2 = ec.eff > 1 ? 0xFFB347 : (ec.eff == 0 ? 0xFF6A6A : 0xAAB6D4);
                tx(g, ef, x + w - 8 - tw(ef, 0.75f), y + 18, Ui.argb(ec2, al), 0.75f, true);
            }
        }
    }

    private void buttonsParty(class_332 g, float t) {
        java.util.List<MiniBattle.Mon> pl = battle.player;
        for (int i = 0; i < 6; i++) {
            int x = px + 20 + (i % 3) * 162, y = py + 208 + (i / 3) * 36, w = 156, h = 32;
            if (i >= pl.size()) { dsBtn(g, x, y, w, h, 0x4A5270, 0f, false); continue; }
            MiniBattle.Mon m = pl.get(i);
            // The active mon is highlighted in gold but not clickable, the same as a fainted one.
            boolean dead = !m.alive(), active = i == battle.pAct && !dead, on = !active && !dead;
            int col = typeRgb(m.types.length > 0 ? m.types[0] : "normal");
            float hh = hov(7 + i, on && in(x, y, w, h));
            dsBtn(g, x, y, w, h, active ? 0xFFD166 : col, hh, on || active);
            int al = dead ? 120 : 255;
            Ui.typeIcon(g, m.types.length > 0 ? m.types[0] : "normal", x + 8, y + 3, 12);
            String lv = "Lv" + m.lv; int lw = tw(lv, 0.7f);
            fit(g, m.name, x + 24, y + 4, Ui.argb(0xFFFFFF, al), 0.8f, w - 24 - 8 - lw - 4, true);
            tx(g, lv, x + w - 8 - lw, y + 5, Ui.argb(0xFFD166, al), 0.7f, true);
            float f = m.hp / (float) m.maxHp;
            bar(g, x + 24, y + 15, w - 32, 4, f, hpRgb(f));
            tx(g, m.hp + "/" + m.maxHp, x + 24, y + 22, Ui.argb(0xDDE4FF, al), 0.65f, false);
            if (active || dead) {
                String tag = dead ? tr("bt_fainted_tag") : tr("bt_active");
                tx(g, tag, x + w - 8 - tw(tag, 0.65f), y + 22, Ui.argb(dead ? 0xFF6A6A : 0xFFD166, 255), 0.65f, true);
            }
        }
    }

    private void buttonsResult(class_332 g, float t) {
        int y = py + 252;
        float h0 = hov(14, in(px + 20, y, 114, 24));
        dsBtn(g, px + 20, y, 114, 24, 0x4CD964, h0, true); ctr(g, tr("bt_rematch"), px + 20 + 57, y + 8, 0xFFFFFFFF, 0.85f, true);
        float h2 = hov(12, in(px + 138, y, 114, 24));
        dsBtn(g, px + 138, y, 114, 24, 0xFFD166, h2, true); ctr(g, tr("bt_coach"), px + 138 + 57, y + 8, 0xFFFFFFFF, 0.85f, true);
        float h3 = hov(11, in(px + 256, y, 114, 24));
        dsBtn(g, px + 256, y, 114, 24, 0x6CC8FF, h3, true); ctr(g, tr("bt_data"), px + 256 + 57, y + 8, 0xFFFFFFFF, 0.85f, true);
        float h1 = hov(15, in(px + 374, y, 126, 24));
        dsBtn(g, px + 374, y, 126, 24, 0xFF7A45, h1, true); ctr(g, tr("bt_arena"), px + 374 + 63, y + 8, 0xFFFFFFFF, 0.85f, true);
    }

    /** Schnitt-Übergang: gestaffelte Streifen ziehen sich abwechselnd nach links/rechts zurück und geben die Szene frei. */
    private void drawWipe(class_332 g, float t) {
        // Row i is fully retracted at t = 10 + 0.55·i + 14. At 39.95 that covers rows up to i =
        // 29, i.e. panel heights up to 308.
        float end = 39.95f;   // lang genug für die letzte Reihe
        if (t >= end) return;
        // Runs after the pop in drawContent, so it is drawn last and in unscaled screen
        // coordinates, covering scene and analysis panel alike.
        g.method_51452(); RenderSystem.clear(256, class_310.field_1703); // Tiefenpuffer leeren, damit die Blende über allem liegt
        // Arena-Eintritt: schwarze Vollbild-Blende über 450 ms ausblenden
        if (fromArena != 0 && System.currentTimeMillis() - fromArena < 600) {
            float p = Math.min(1f, (System.currentTimeMillis() - fromArena) / 450f);
            // Fully transparent after 450 ms; the 600 ms window only bounds how long the fill is
            // drawn.
            g.method_25294(px - vw, py - vh, px + pw + vw, py + ph + vh, Ui.argb(0, 255 - (int) (255 * p)));
        }
        // Streifen à 10 px, pro Reihe zeitlich versetzt
        int rows = (ph - 8 + 9) / 10;
        for (int i = 0; i < rows; i++) {
            // Row i starts retracting at t = 10 + 0.55·i and needs 14 units; p stays clamped to
            // 0..1 before and after.
            float p = Math.max(0f, Math.min(1f, (t - 10f - i * 0.55f) / 14f));
            float e = Ui.ease(p);
            int w = Math.round((pw - 4) * (1 - e));   // pro Reihe alternierend von links/rechts
            if (w <= 0) continue;
            // The last row is cut to what remains above the bottom margin.
            int y = py + 4 + i * 10, h = Math.min(10, py + ph - 4 - y);
            if (h <= 0) continue;
            boolean left = i % 2 == 0;
            // Even rows retract toward the left edge, odd rows toward the right; the accent stripe
            // sits on the inner, moving edge.
            int x = left ? px + 2 : px + pw - 2 - w;
            g.method_25294(x, y, x + w, y + h, 0xFF05070F);
            if (w > 3) g.method_25294(left ? x + w - 2 : x, y, left ? x + w : x + 2, y + h, Ui.argb(accent, 255));
        }
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        // Clamped to 0..3 so a stalled frame or a jump in t cannot make tweens leap, and time
        // running backwards never yields a negative step.
        float dt = Math.max(0, Math.min(3f, t - lastT));
        lastT = t;
        rmx = mx; rmy = my;
        // Inverse of the scene transform below (translate bX,bY · scale bs · translate -px,-py):
        // panel = px + (screen - bX) / bs. With bs 1.3 and mx - bX = 130 this gives px + 100.
        hx = px + Math.round((mx - bX) / bs);   // Maus in Panel-Koordinaten (Szene nutzt px+)
        hy = py + Math.round((my - bY) / bs);
        // Plays once, at t = 10, the moment the first wipe row starts to retract.
        if (!wipeSnd && t >= 10f) { wipeSnd = true; snd("entity.enderman.teleport", 0.3f, 1.2f); snd("block.note_block.bell", 0.4f, 1.2f); }
        step(t);
        tween(dt);
        runLater(t);
        float fdt = fx.dt();

        // Ambiente in festen Abständen
        lastDt = dt;
        ambAcc += dt;
        // The accumulator resets to zero rather than subtracting 5, so the leftover fraction is
        // dropped.
        if (ambAcc >= 5.0f) { ambAcc = 0f; ambient(t); }
        g.method_51448().method_22903();
        g.method_51448().method_46416(bX, bY, 0);
        g.method_51448().method_22905(bs, bs, 1f);
        g.method_51448().method_46416(-px, -py, 0);
        drawScene(g, t);
        // Models are drawn between flushes, then the depth buffer is cleared so effects, info
        // boxes and menus are not hidden behind model depth.
        g.method_51452(); drawModels(g, t); g.method_51452(); RenderSystem.clear(256, class_310.field_1703);
        drawEffects(g, t);
        drawInfo(g, 1, px + 26, py + 14, 200, 42, t);
        drawInfo(g, 0, px + 296, py + 118, 200, 54, t);
        drawFloats(g, t);
        drawBottom(g, t);
        fx.draw(g, fdt);
        g.method_51452();
        // Everything after the pop uses raw screen coordinates; click() checks the feed bar and
        // tabs the same way, before converting to panel coordinates.
        g.method_51448().method_22909();
        // Analyse-Panel außerhalb der skalierten Szene
        drawAnalysis(g, t);
        drawWipe(g, t);

        int hot = hotIndex();
        // Sounds only when the hover moves onto an element, not when it leaves one.
        if (hot != lastHot) { if (hot >= 0) snd("ui.button.click", 0.12f, 1.5f); lastHot = hot; }
    }

    /** Index des gerade gehoverten Interaktions-Elements (für den Hover-Ton). */
    private int hotIndex() {
        // These ids must match the hov() ids used by the button painters: 3+i moves, 7+i party,
        // 11/12/14/15 result, 16+i gimmicks.
        if (mode == 1 || mode == 2) for (int i = 0; i < 4; i++) if (in(gimX(i), gimY(), 69, 17)) return 16 + i;   // Gimmick-Knöpfe
        if (mode == 2 && teraPick) {                                        // Tera-Typwahl (Mosaik)
            for (int i = 0; i < 18; i++) if (in(px + 20 + (i % 9) * 54, py + 208 + (i / 9) * 35, 51, 32)) return i % 16;
            return -1;
        }
        if (mode == 1) {
            if (in(px + 20, py + 208, 290, 68)) return 0;
            if (in(px + 318, py + 208, 182, 32)) return 1;
            if (in(px + 318, py + 244, 182, 32)) return 2;
        } else if (mode == 2) {
            for (int i = 0; i < battle.pa().nMv; i++) if (in(px + 20 + (i % 2) * 242, py + 208 + (i / 2) * 36, 236, 32)) return 3 + i;
        } else if (mode == 3) {
            for (int i = 0; i < battle.player.size(); i++) if (in(px + 20 + (i % 3) * 162, py + 208 + (i / 3) * 36, 156, 32)) return 7 + i;
        } else if (mode == 4) {
            if (in(px + 20, py + 252, 114, 24)) return 14;
            if (in(px + 138, py + 252, 114, 24)) return 12;
            if (in(px + 256, py + 252, 114, 24)) return 11;
            if (in(px + 374, py + 252, 126, 24)) return 15;
        }
        return -1;
    }

    private void nextMessage() {
        if (cur == null || cur.type != 0) return;
        int len = msgText.length();
        // Text is revealed at 1.8 characters per time unit since t0, so a 36-character line is
        // complete after 20 units. A click on a finished line advances; otherwise t0 is moved back
        // so the whole line shows at once, and the extra 0.01 keeps float rounding from leaving it
        // one character short.
        if ((lastT - t0) * 1.8f >= len) { advance = true; }
        else { t0 = lastT - len / 1.8f - 0.01f; }                      // ganze Zeile sofort zeigen
    }

    private void sendMove(int i) {
        MiniBattle.Mon p = battle.pa();
        if (i < 0 || i >= p.nMv) return;
        if (!battle.canUse(i)) { Ui.deny(); return; }   // nicht einsetzbar → abweisen
        // A Z mismatch is rejected with armed left at 3, so the player can pick a fitting move
        // without re-arming.
        if (armed == 3 && !battle.zFits(p, i)) {       // Z passt nicht zur Attacke → abweisen (Schalter bleibt)
            Ui.deny(); tipHold(tr("bt_z_nofit")); return;
        }
        Ui.click();
        // Gimmick and tera type are captured before the reset, so they go into this move only and
        // do not carry over to the next turn.
        int gk = armed; String tera = teraSel;
        armed = 0; teraSel = ""; teraPick = false;
        queue.addAll(battle.useMove(i, gk, tera));
        mode = 0;
    }

    @Override
    protected boolean scroll(double mx, double my, double amount) {
        if (!feed.isEmpty() && Ui.inside((int) mx, (int) my, feedX, feedY, feedW, feedH)) {
            // One row per wheel notch regardless of scroll magnitude, clamped to 0..size-1.
            feedScroll -= (int) Math.signum(amount);
            feedScroll = Math.max(0, Math.min(Math.max(0, feed.size() - 1), feedScroll));
            return true;
        }
        return false;
    }

    @Override
    protected boolean drag(double mx, double my) {
        // Only the lower bound is clamped here.
        if (feedBar.dragging()) { feedScroll = Math.max(0, feedBar.to(my)); return true; }
        return false;
    }

    @Override
    protected void release() { feedBar.release(); }

    @Override
    protected boolean click(double mx, double my, int button) {
        if (button != 0) return false;
        int rx0 = (int) mx, ry0 = (int) my;
        int fs = feedBar.press(mx, my, feedScroll);
        if (fs >= 0) { feedScroll = fs; return true; }
        for (int i = 0; i < 4; i++) if (Ui.inside(rx0, ry0, tabLeft(i), tabY(), tabW(), 12)) { if (tab != i) { tab = i; Ui.click(); } return true; }   // Analyse-Tabs (maus-bezogen)
        if (clickDyn(rx0, ry0)) return true;
        int x = px + Math.round((float) ((mx - bX) / bs)), y = py + Math.round((float) ((my - bY) / bs));   // Panel-Koordinaten für die Knöpfe
        // 1) Mitteilungen: Klick → Zeile fertig / nächste Zeile
        if (cur != null && cur.type == 0 && mode == 0) { nextMessage(); return true; }
        // 2) Gimmick-Knöpfe
        if (mode == 1 || mode == 2) for (int i = 0; i < 4; i++) {
            if (Ui.inside(x, y, gimX(i), gimY(), 69, 17)) {
                int kind = GIM_KIND[i], blk = battle.gimBlock(kind);
                if (armed == kind) { armed = 0; teraSel = ""; Ui.click(); return true; }   // erneuter Klick = zurück
                // Z ohne passende Attacke wird gar nicht erst angemeldet
                boolean zAny = false;
                if (kind == 3) for (int m = 0; m < battle.pa().nMv; m++) if (battle.zFits(battle.pa(), m)) zAny = true;
                if (blk == 0 && !(kind == 3 && !zAny)) {
                    Ui.click(); armed = 0; teraSel = "";
                    // Tera only opens the type mosaic; armed becomes 1 once a type is chosen
                    // there.
                    if (kind == 1) teraPick = true; else armed = kind;   // Tera: erst Typ wählen, dann erst loslegen
                    mode = 2; return true;
                }
                Ui.deny();
                if (kind == 3 && blk == 0) tipHold(tr("bt_z_nofit")); else if (blk != 0) tipHold(tr("bt_gb_" + blk));
                return true;
            }
        }
        // 2b) Tera-Typwahl (Mosaik) — der Zurück-Knopf bricht ab
        if (mode == 2 && teraPick) {
            if (Ui.inside(x, y, px + 426, py + 187, 74, 17)) { Ui.click(); teraPick = false; return true; }
            for (int i = 0; i < 18; i++)
                if (Ui.inside(x, y, px + 20 + (i % 9) * 54, py + 208 + (i / 9) * 35, 51, 32)) {
                    // Cell index 0..17 indexes TbData.TYPES directly, so TYPES must hold at least
                    // 18 entries in mosaic order.
                    Ui.click(); teraSel = TbData.TYPES[i]; armed = 1; teraPick = false; return true;
                }
            // The mosaic covers the move buttons; every other click is swallowed while it is open.
            return true;    // das Mosaik deckt den Move-Bereich ab; alles andere ist inaktiv
        }
        // 3) Hauptmenü
        if (mode == 1) {
            if (Ui.inside(x, y, px + 20, py + 208, 290, 68)) { Ui.click(); mode = 2; return true; }
            // Opening the party resets any armed gimmick or tera choice.
            if (Ui.inside(x, y, px + 318, py + 208, 182, 32)) { Ui.click(); mode = 3; forced = false; armed = 0; teraSel = ""; teraPick = false; return true; }
            if (Ui.inside(x, y, px + 318, py + 244, 182, 32)) { Ui.click(); method_25419(); return true; }
            return super.click(mx, my, button);
        }
        // 4) Angriffsmenü
        if (mode == 2) {
            if (Ui.inside(x, y, px + 426, py + 187, 74, 17)) { Ui.click(); mode = 1; return true; }
            for (int i = 0; i < 4; i++)
                if (Ui.inside(x, y, px + 20 + (i % 2) * 242, py + 208 + (i / 2) * 36, 236, 32)) { sendMove(i); return true; }
            return super.click(mx, my, button);
        }
        // 5) Party-Swap
        if (mode == 3) {
            if (!forced && Ui.inside(x, y, px + 426, py + 187, 74, 17)) { Ui.click(); mode = 1; return true; }
            for (int i = 0; i < battle.player.size(); i++)
                if (Ui.inside(x, y, px + 20 + (i % 3) * 162, py + 208 + (i / 3) * 36, 156, 32)) {
                    MiniBattle.Mon m = battle.player.get(i);
                    if (i == battle.pAct || !m.alive()) { Ui.deny(); return true; }
                    // forced is cleared before switchTo and restored if the switch yields no
                    // events, so a rejected pick leaves a forced swap still forced, without its
                    // back button.
                    Ui.click(); boolean f = forced; forced = false;
                    java.util.List<MiniBattle.Ev> evs = battle.switchTo(i, f);
                    if (evs.isEmpty()) { Ui.deny(); forced = f; return true; }
                    queue.addAll(evs); mode = 0; return true;
                }
            return super.click(mx, my, button);
        }
        // 6) Ergebnis → Auswahl
        if (mode == 4) {
            if (Ui.inside(x, y, px + 20, py + 252, 114, 24)) { Ui.click(); field_22787.method_1507(new TbBattleScreen(teamIdx, foesNbt, teamNbt)); return true; }   // Nochmal
            if (Ui.inside(x, y, px + 138, py + 252, 114, 24)) { Ui.click(); field_22787.method_1507(new TbReportScreen(teamIdx, foesNbt, teamNbt, battle).from(this)); return true; }   // Coach mit Gegner
            if (Ui.inside(x, y, px + 256, py + 252, 114, 24)) { Ui.click(); field_22787.method_1507(new TbHistoryScreen(teamIdx, foesNbt, teamNbt).from(this)); return true; }   // Verlauf
            if (Ui.inside(x, y, px + 374, py + 252, 126, 24)) { Ui.click(); method_25419(); return true; }
            return super.click(mx, my, button);
        }
        return super.click(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Space, Enter and keypad Enter (GLFW codes) act like a click on the message.
        if ((keyCode == 32 || keyCode == 257 || keyCode == 335) && cur != null && cur.type == 0 && mode == 0) {
            nextMessage();
            return true;
        }
        // Keys '1'..'4' map to move index 0..3; sendMove ignores indexes beyond the move count.
        if (mode == 2 && keyCode >= 49 && keyCode <= 52) {       // 1-4 = Attacke wählen
            sendMove(keyCode - 49);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
