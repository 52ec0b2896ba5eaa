package de.brirozo.mirrortrainers.client;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_332;

public class TbBattleScreen extends TbScreen {

    private final MiniBattle battle;
    private float lastT = 0;
    private int mode = 0;
    private final MiniBattle.Mon[] shown = new MiniBattle.Mon[2];
    // anzeige-kopien von stufen / wetter / hazards
    private final int[][] stageDisp = new int[2][8];
    private float mvAt = -99;
    private int mvSide = 0;
    private int weatherDisp = 0;
    private boolean mvFoe = true;
    private String mvType = "normal";
    private final int[] stDisp = new int[2];
    private final int[] spikesDisp = new int[2];
    private final int[] scrDisp = new int[2];
    private final int[] tspDisp = new int[2];
    private final boolean[] rocksDisp = new boolean[2];
    private final boolean[] webDisp = new boolean[2];
    // schwebe-texte, steigen auf und blenden aus
    private static final class Fl { String s; float x, y, t0, k; int col; }
    private final List<Fl> floats = new ArrayList<>();
    // analyse
    private final int[][] statDisp = new int[2][6];
    private final String[][] typesDisp = new String[2][];
    private final String[] abIdDisp = {"", ""};
    // partikel-effekte
    private final Sparks fx = new Sparks(240);
    private final MiniBattle.Mon[] anaMon = new MiniBattle.Mon[2];
    private final float[][] statFlash = {{-99f, -99f, -99f, -99f, -99f, -99f},
            {-99f, -99f, -99f, -99f, -99f, -99f}};
    private final int[][] statFlashCol = new int[2][6];
    private int mvFx = 0;           // effekt-typ des moves mit eigener animation
    private int ringN = -1;
    private String mvKey = "";      // move-schluessel, fuer sonderfaelle
    private boolean teraPick = false;
    private int rmx = -1, rmy = -1;
    // orte
    private int rcX, rcY, rcW, rcH;
    private int stX, stY, stW, stH;

    private void drawStatusFx(class_332 g, float t) {
        // Each effect type has its own length in ticks. k runs from 0 to 1 over that span, and is
        // allowed up to 1.05 so the final frame still draws. The default mvAt of -99 makes k
        // large, so nothing is drawn until a move sets it.
        float dur = mvFx == 3 || mvFx == 4 ? 32
                : mvFx == 12 ? 28 : 24;
        float k = (t - mvAt) / dur;
        if (k < 0 || k > 1.05f) return;
        int from = mvSide, to = 1 - mvSide;
        int col = typeRgb(mvType);
        int ax = Math.round(cxOf(from));
        int ay = Math.round(cyOf(from));
        int bx = Math.round(cxOf(to));
        int by = Math.round(cyOf(to));
        float kk = Math.min(1f, k);
        switch (mvFx) {
            case 1, 5 -> {
                int c = mvFx == 5 ? 0x6CFF9A : col;
                // The swell peaks mid-move at 38×30 and shrinks back to 28×22.
                int rx = 28 + Math.round((float) Math.sin(kk * Math.PI) * 10);
                int ry = 22 + Math.round((float) Math.sin(kk * Math.PI) * 8);
                ell(g, ax, ay, rx, ry, Ui.argb(c, Math.round(70 * (1 - kk * 0.6f))));
                for (int i = 0; i < 3; i++) fx.emit(ax + (float) (Math.random() - 0.5) * 70, feetY(from) - 4,
                        0f, -55 - (float) Math.random() * 30, 0.8f, 1.3f, 0f,
                        Math.random() < 0.5 ? c : 0xFFFFFF, 2);
            }
            case 2 -> {
                for (int i = 0; i < 2; i++) fx.emit(bx + (float) (Math.random() - 0.5) * 60, baseY(to) + 4,
                        0f, 55 + (float) Math.random() * 25, 0.8f, 1.3f, 0f,
                        Math.random() < 0.5 ? 0x9A6BFF : col, 2);
                // two downward arrows sinking and fading at the target
                float lk = Math.max(0, Math.min(1, (kk - 0.25f) / 0.6f));
                if (lk > 0) for (int i = 0; i < 2; i++) {
                    int dir = i == 0 ? -1 : 1;
                    arrow(g, bx + dir * 12, Math.round(baseY(to) + 4 + lk * 46), false, 0xFF6A6A, Math.round(255 * (1 - lk)));
                }
                // The projectile covers the path in the first 40% of the move. For example, kk=0.2
                // puts it halfway.
                if (kk < 0.4f) fx.emit(ax + (bx - ax) * kk * 2.5f, ay + (by - ay) * kk * 2.5f, 0f, 0f, 0.4f, 3f, 0f, col, 2);
            }
            case 3 -> {
                if (kk < 0.25f) ell(g, ax, ay, 34, 26, Ui.argb(0xFFFFFF, Math.round(110 * (1 - kk / 0.25f))));
                for (int i = 0; i < 2; i++) {
                    float sx = ax + (float) (Math.random() - 0.5) * 120, sy = ay + (float) (Math.random() - 0.5) * 50;
                    fx.emit(sx, sy, (float) (Math.random() - 0.5) * 40, 0f, 0.4f, 3f, 0f, 0xDDEAFF, 2);
                }
            }
            case 4 -> {
                for (int i = 0; i < 2; i++) {
                    double a = Math.random() * Math.PI * 2;
                    // Particles start on an ellipse around the user and fly toward its centre.
                    fx.emit(ax + (float) Math.cos(a) * 46, ay + (float) Math.sin(a) * 36,
                            -(float) Math.cos(a) * 60, -(float) Math.sin(a) * 50, 0.5f, 2f, 0f,
                            Math.random() < 0.5 ? col : 0xFFFFFF, 2);
                }
            }
            case 6 -> {
                int c = smokeCol();
                if ("flash".equals(mvKey)) {
                    // The flash ramps up over the first 40% of the move and is gone by kk=0.9.
                    float fk = kk < 0.4f ? kk / 0.4f : Math.max(0f, 1f - (kk - 0.4f) / 0.5f);
                    ell(g, bx, by, 30 + Math.round(fk * 40), 24 + Math.round(fk * 30),
                            Ui.argb(0xFFFFFF, Math.round(220 * fk)));
                    break;
                }
                // smoke blobs travel from the user to the target on a slight arc,
                // grow on the way, then fade out.
                for (int i = 0; i < 7; i++) {
                    // Each blob starts 0.07 later than the one before. Blob 6 arrives only at
                    // kk=(1+0.42)/1.5≈0.95.
                    float f = Math.max(0f, Math.min(1f, kk * 1.5f - i * 0.07f));
                    if (f <= 0) continue;
                    float wob = (float) Math.sin(t * 0.3f + i * 1.7f) * 7f;
                    int ox = Math.round(ax + (bx - ax) * f + (i % 3 - 1) * 9f * f);
                    int oy = Math.round(ay + (by - ay) * f - (float) Math.sin(Math.PI * f) * 14f
                            + wob * (1 - f) + (i % 2 == 0 ? -1 : 1) * 8f * f);
                    int r = 4 + Math.round(f * 9f);
                    // The fade starts at kk=0.75 and would reach zero only at 1.05. Because kk is
                    // clamped to 1, about 32 alpha is left at the end.
                    int al = Math.round(190 * (kk > 0.75f ? Math.max(0, 1 - (kk - 0.75f) / 0.3f) : 1));
                    ell(g, ox, oy, r + 2, r + 2, Ui.argb(c, al / 2));
                    ell(g, ox, oy, r, r, Ui.argb(c, al));
                }
            }
            case 7 -> {
                float pk = (float) Math.sin(Math.PI * kk);
                int rx = 46, ry = 40;
                // The ring reaches full size by kk=1/3. pk fades the ring and the diamonds in and
                // out, peaking midway.
                ell(g, ax, ay, Math.round(rx * (0.6f + 0.4f * Math.min(1f, kk * 3))),
                        Math.round(ry * (0.6f + 0.4f * Math.min(1f, kk * 3))), Ui.argb(col, Math.round(60 * pk)));
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3 + t * 0.05;
                    int hx0 = ax + (int) (Math.cos(a) * rx * 0.8f), hy0 = ay + (int) (Math.sin(a) * ry * 0.8f);
                    diamond(g, hx0, hy0, 3, Ui.argb(0xFFFFFF, Math.round(220 * pk)));
                }
            }
            case 8 -> {
                // This runs every frame, so ringN remembers the last eighth and each ring spawns
                // only once per eighth. n reaches 8 only at kk=1, which is skipped, so at most 8
                // rings appear.
                int n = (int) (kk * 8);
                if (n != ringN && n < 8) {
                    ringN = n;
                    // Rings from a move on the foe travel toward the target and arrive at kk≈0.83.
                    // Rings from a self move stay on the user.
                    float f = mvFoe ? Math.min(1f, kk * 1.2f) : 0f;
                    fx.ring(ax + (bx - ax) * f, ay + (by - ay) * f, Math.random() < 0.5 ? col : 0xFFFFFF, 14, 55f + n * 6);
                }
            }
            case 9 -> {
                for (int i = 0; i < 16; i++) {
                    int yy = py + 8 + 8 + (i * 37) % 150, len = 24 + (i * 13) % 30;
                    // The modulo 560 wraps each streak, so it scrolls right to left and re-enters
                    // from the right.
                    int xx = px + 10 + 500 - Math.round((t * 22 + i * 53) % 560);
                    // The streaks fade in over the first sixth of the move and fade out over the
                    // last third.
                    int al = Math.round(200 * Math.min(1f, (1 - kk) * 3) * Math.min(1f, kk * 6));
                    if (al > 0) g.method_25294(xx, yy, xx + len, yy + 1, Ui.argb(i % 3 == 0 ? col : 0xFFFFFF, al));
                }
            }
            case 11 -> {
                int cx = ax, cy = baseY(from) + 20;
                // The radius shrinks from 52 to 8 and reaches 8 at kk≈0.77 (1/1.3).
                float r = 44f * (1 - Ui.ease(Math.min(1f, kk * 1.3f))) + 8;
                int al = Math.round(240 * (kk > 0.8f ? Math.max(0, 1 - (kk - 0.8f) / 0.25f) : 1));
                line(g, cx - r - 8, cy, cx - r + 6, cy, 2, Ui.argb(0xFF6A6A, al));
                line(g, cx + r - 6, cy, cx + r + 8, cy, 2, Ui.argb(0xFF6A6A, al));
                line(g, cx, cy - r - 8, cx, cy - r + 6, 2, Ui.argb(0xFF6A6A, al));
                line(g, cx, cy + r - 6, cx, cy + r + 8, 2, Ui.argb(0xFF6A6A, al));
                ell(g, cx, cy, Math.max(2, Math.round(r / 3)), Math.max(2, Math.round(r / 3)), Ui.argb(0xFFFFFF, al));
            }
            case 12 -> {
                int[] cc = {col, 0xFFFFFF, 0xFFD166, 0x6CC8FF};
                for (int i = 0; i < 8; i++) {
                    double a = t * 0.3 + i * Math.PI / 4;
                    // Odd dots flip the vertical sign so they circle the other way. All dots lift
                    // up to 8 px.
                    int ox = ax + (int) (Math.cos(a) * 38), oy = ay + (int) (Math.sin(a) * 26 * (i % 2 == 0 ? 1 : -1) * 0.8) - (int) (kk * 8);
                    // Alpha stays at 230 until kk=0.8, then drops to 0 exactly at kk=1.
                    g.method_25294(ox - 2, oy - 2, ox + 3, oy + 3, Ui.argb(cc[i % 4], Math.round(230 * (1 - Math.max(0, kk - 0.8f) * 5))));
                }
            }
            default -> {}
        }
    }

    private void drawFloats(class_332 g, float t) {
        // The loop walks backwards so that remove(i) does not skip the next entry.
        for (int i = floats.size() - 1; i >= 0; i--) {
            Fl f = floats.get(i);
            float age = t - f.t0;
            if (age > 34) { floats.remove(i); continue; }
            // Floats with a future t0 wait here without drawing.
            if (age < 0) continue;
            float rise = Ui.ease(Math.min(1f, age / 22f)) * 14f;
            // Full alpha holds until age 24, then falls linearly to 0 at age 34, when the float is
            // removed.
            int al = age > 24 ? (int) (255 * (1 - (age - 24) / 10f)) : 255;
            ctr(g, f.s, Math.round(f.x), Math.round(f.y - rise), Ui.argb(f.col, al), f.k, true);
        }
    }

    private int chip(class_332 g, int x, int y, String s, int rgb) {
        int cw = tw(s, 0.6f) + 6;
        g.method_25294(x, y, x + cw, y + 9, Ui.argb(rgb, 215));
        tx(g, s, x + 3, y + 1, 0xFF0B0F1C, 0.6f, false);
        // Returns the chip width plus a 2 px gap, so callers can advance x.
        return cw + 2;
    }

    // wert rechts mit effektiver (modifizierter) anzeige; grün/rot bei buff/debuff
    private void statCell(class_332 g, int s, int i, int cx, int yy, int maxW) {
        MiniBattle.Mon m = anaMon[s]; if (m == null) return;
        // kurzes farbiges aufleuchten der zelle nach einem statFlash
        float fk = lastT - statFlash[s][i];
        // The cell flash lasts 60 ticks after its statFlash time.
        if (fk >= 0 && fk < 60)
            g.method_25294(cx - 2, yy - 1, cx + maxW, yy + 8,
                    Ui.argb(statFlashCol[s][i], (int) (120 * (1 - fk / 60f))));
        tx(g, TbData.STAT[i], cx, yy, Ui.argb(TbData.STAT_COL[i], 255), 0.6f, false);
        // The first 15 px hold the stat label.
        cx += 15; maxW -= 15;
        int base = statDisp[s][i], stg = stageDisp[s][i];
        int eff = (int) Math.round(MiniBattle.effStat(statDisp[s], abIdDisp[s], m.item, typesDisp[s], i, stg, stDisp[s], weatherDisp));
        String a = String.valueOf(base), e = String.valueOf(eff), sg = "(" + (stg > 0 ? "+" : "") + stg + ")";
        boolean showE = eff != base, showS = stg != 0;
        float k = 0.68f;
        // schreibe so viel wie in die breite passt, verzichte notfalls auf die stufen-klammer
        // und den effektiven wert
        int need = tw(a, k) + (showE ? tw(" -> ", k) + tw(e, k) : 0) + (showS ? 3 + tw(sg, 0.62f) : 0);
        // The stage bracket is dropped first. The effective value is drawn only if the rest still
        // fits, while the base value is always drawn.
        if (need > maxW && showS) { showS = false; need -= 3 + tw(sg, 0.62f); }
        int x = cx;
        // The base value is greyed whenever the effective value differs from it.
        tx(g, a, x, yy, eff == base ? 0xFFFFFFFF : 0xFF8FA0C8, k, false); x += tw(a, k);
        if (showE && need <= maxW) {
            tx(g, " -> ", x, yy, 0xFF8FA0C8, k, false); x += tw(" -> ", k);
            tx(g, e, x, yy, eff > base ? 0xFF6CFF9A : 0xFFFF7A7A, k, true); x += tw(e, k);
        }
        if (showS) tx(g, sg, x + 3, yy, stg > 0 ? 0xFF6CFF9A : 0xFFFF7A7A, 0.62f, false);
    }

    // kompakte zeile mit allen aktiven feld-effekten (wetter und hazards je seite)
    private String fieldLine() {
        StringBuilder b = new StringBuilder();
        // A weather value of 0 means no weather and adds nothing.
        if (weatherDisp != 0) b.append(tr("bt_wn_" + weatherDisp));
        for (int s = 0; s < 2; s++) {
            String who = " (" + tr(s == 0 ? "bt_f_you" : "bt_f_foe") + ")";
            // The separator goes only between entries, never before the first one.
            if (rocksDisp[s]) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_rocks")).append(who); }
            if (spikesDisp[s] > 0) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_spikes", spikesDisp[s])).append(who); }
            if (tspDisp[s] > 0) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_tspikes", tspDisp[s])).append(who); }
            if (webDisp[s]) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_web")).append(who); }
            // scrDisp is a bitmask: bit 1 is reflect and bit 2 is light screen.
            if ((scrDisp[s] & 1) != 0) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_reflect")).append(who); }
            if ((scrDisp[s] & 2) != 0) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_lscreen")).append(who); }
        }
        return b.length() == 0 ? tr("bt_f_none") : b.toString();
    }

    private int previewIdx() {
        // Previews exist only in mode 2 and not while teraPick is active. Buttons form a
        // two-column grid, so i=3 sits at px+262, py+244.
        if (mode != 2 || teraPick) return -1;
        for (int i = 0; i < battle.pa().nMv; i++) {
            if (in(px + 20 + (i % 2) * 242, py + 208 + (i / 2) * 36, 236, 32)) return i;
        }
        return -1;
    }

    private int tabW() { return 112; }
    /**
     * Tabs are 112 px wide with 3 px gaps, so tab 2 starts at stX+235.
     */
    private int tabLeft(int i) { return stX + 5 + i * (tabW() + 3); }
    private int tabY() { return stY + 4; }

    private boolean inR(int x, int y, int w, int h) {
        // This tests the stored rmx/rmy position, not a passed point.
        return Ui.inside(rmx, rmy, x, y, w, h);
    }

    private String moveEst(MiniBattle.Calc c) {
        if (c == null) return "";
        if (c.status) return c.desc != null && !c.desc.isEmpty() ? c.desc : tr("bt_a_status");
        if (c.immune) return tr("bt_a_noeffect") + " " + c.immuneWhy;
        // Fixed damage has a single value, so no range is shown.
        if (c.fixed) return c.max + " " + tr("bt_a_dmg") + "  ("
                + CalcView.pct(c.max, c.hpBefore) + ")";
        return c.min + " - " + c.max + " " + tr("bt_a_dmg") + "  ("
                + CalcView.pct(c.min, c.hpBefore) + " - " + CalcView.pct(c.max, c.hpBefore) + ")";
    }

    private void frame(class_332 g, int x, int y, int w, int h) {
        // Draws a 2 px accent border, a 1 px dark border, then the gradient body.
        g.method_25294(x - 2, y - 2, x + w + 2, y + h + 2, Ui.argb(accent, 160));
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF05070F);
        g.method_25296(x, y, x + w, y + h, 0xFF121A30, 0xFF0A0F1E);
    }

    // ===================================================================
    // analyse-panel
    // ===================================================================

    private void drawAnalysis(class_332 g, float t) {
        drawSidebar(g, t);
        frame(g, stX, stY, stW, stH);
        drawTabs(g, stX, stY, stW, stH);
    }

    // ---- seitenleiste: zwei mon-karten + feed --------

    private int foeH() { return 76; }

    private int youH() { return 90; }

    private void drawSidebar(class_332 g, float t) {
        // The foe card sits on top and the player card sits below it.
        drawCard(g, 1, rcX, rcY, rcW, foeH(), t);
        drawCard(g, 0, rcX, rcY + foeH() + 4, rcW, youH(), t);
        // The feed takes the remaining height below both cards, leaving a 4 px gap after each.
        int fy = rcY + foeH() + youH() + 8;
        drawFeed(g, rcX, fy, rcW, rcY + rcH - fy, t);
    }

    // kleine reihe der gesamten party (typfarbe, dunkelrot = besiegt, weiß umrandet = aktiv)
    private void drawBalls(class_332 g, int s, int x, int y) {
        List<MiniBattle.Mon> l = s == 0 ? battle.player : battle.enemies;
        for (int i = 0; i < l.size(); i++) {
            MiniBattle.Mon mm = l.get(i);
            // A mon counts as defeated when hpOf is at most 0.5. The active one is matched by
            // reference to shown.
            boolean dead = hpOf(mm) <= 0.5f, act = shown[s] == mm;
            // A mon with no types falls back to the normal colour. Balls are 6 px squares spaced 8
            // px apart.
            int bx = x + i * 8, col = dead ? 0x6A3A3A : typeRgb(mm.types.length > 0 ? mm.types[0] : "normal");
            if (act) g.method_25294(bx - 1, y - 1, bx + 7, y + 7, 0xFFFFFFFF);
            g.method_25294(bx, y, bx + 6, y + 6, Ui.argb(col, dead ? 200 : 255));
        }
    }

}
