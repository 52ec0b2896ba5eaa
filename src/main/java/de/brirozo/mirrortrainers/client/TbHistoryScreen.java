/*
 * Shows the log of the last battle, held in the static field last, as a scrollable list with a
 * detail panel. The constructor adds up the damage totals and per-turn sums once, and then
 * rebuild() turns the log into the filtered list of rows. Each frame, drawContent renders the
 * tiles, filter buttons, list, calculation panel and per-Pokémon table from that state. click,
 * scroll and the arrow keys change filter, side, scrollRow and sel, and a change of filter or side
 * must call rebuild() so that rows and sel stay consistent. The totals are not recomputed by
 * rebuild().
 */
package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Kampfverlauf des letzten Kampfs als zweispaltige Übersicht (Master-Detail): links das
 * chronologische Geschehen mit Trefferbalken und direkt in jeder Zeile sichtbarem Schaden, Prozent
 * und K.O.-Badge; rechts die Berechnung der gewählten Zeile und darunter eine Übersicht je Pokémon.
 */
public class TbHistoryScreen extends TbScreen {

    /** Zuletzt ausgetragener Kampf; null, solange es keinen gibt. */
    static MiniBattle last;

    /**
     * ROW is the height of one list row and ROWS the number of visible rows, so the list area is
     * 25 * 14 = 350 high.
     */
    private static final int ROW = 14, ROWS = 25;
    /**
     * LX and LY place the log list relative to the panel origin px/py and LW is its width; the
     * right column starts at LX + LW + 14 = 496.
     */
    private static final int LX = 12, LW = 470, LY = 96;

    /**
     * teamIdx, the foes and the team are only passed on, to TbArenaScreen when leaving and to
     * TbBattleScreen for a rematch.
     */
    private final int teamIdx, count;
    private final class_2487 teamNbt;
    private final List<class_2487> foesNbt;

    @Override
    protected String menuTrack() {
        return "mirrortrainers:music.arena";
    }

    /**
     * Only kind 1 rows can be selected or hovered; e stays null for kind 0 headers.
     */
    private static final class Row { int kind; int turn; MiniBattle.Entry e; } // 0 Rundenkopf, 1 Treffer, 2 Wechsel, 3 sonstiger Text

    private final List<Row> rows = new ArrayList<>();
    /**
     * Keyed by turn number, with index 0 holding the player side's damage and index 1 the enemy's;
     * it is filled once in the constructor and read by the turn header rows.
     */
    private final Map<Integer, int[]> perTurn = new LinkedHashMap<>(); // {dein Schaden, Schaden des Gegners}

    /**
     * filter starts at 1 (hits and change lines), side at 0 (all), sel -1 means nothing selected.
     */
    private int filter = 1, side = 0, scrollRow = 0, sel = -1, hx = -1, hy = -1;
    /**
     * bigYou and bigFoe hold the largest single hit of each side, and hits and crits count the
     * entries that have a calculation.
     */
    private int youDealt = 0, foeDealt = 0, bigYou = 0, bigFoe = 0, hits = 0, crits = 0;

    /**
     * Hover animation values: indexes 0–2 are the filter buttons, 3–5 the side buttons, 6 rematch,
     * 7 arena and 8 back.
     */
    private final float[] hv = new float[12];

    private class_437 parent; // Ziel des Zurück-Buttons oben rechts
    /**
     * Returns this so it can be chained after the constructor; with a parent set, a back button is
     * drawn and clicking it reopens the parent.
     */
    TbHistoryScreen from(class_437 s) { parent = s; return this; }

    public TbHistoryScreen(int teamIdx, List<class_2487> foes, class_2487 team) {
        super(class_2561.method_43471("mirrortrainers.gui.bt_h_title"), 800, 520);
        accent = 0x6CC8FF;
        this.teamIdx = teamIdx; this.foesNbt = foes; this.count = foes.size(); this.teamNbt = team;
        // Only entries with a calc count; for example, an enemy hit of 30 in turn 2 adds 30 to
        // foeDealt and to perTurn.get(2)[1], and raises bigFoe to at least 30.
        if (last != null) {
            for (MiniBattle.Entry e : last.log) {
                MiniBattle.Calc c = e.calc;
                if (c == null) continue;
                hits++; if (c.crit) crits++;
                int[] pt = perTurn.computeIfAbsent(e.turn, k -> new int[2]);
                if (c.atk.enemy) { foeDealt += c.dmg; bigFoe = Math.max(bigFoe, c.dmg); pt[1] += c.dmg; }
                else { youDealt += c.dmg; bigYou = Math.max(bigYou, c.dmg); pt[0] += c.dmg; }
            }
        }
        // Builds the initial rows with filter 1 and side 0.
        rebuild();
    }

    /**
     * Walks the log in order and adds a turn header row whenever the turn differs from the
     * previous kept entry, so a turn that reappears later gets another header.
     */
    private void rebuild() {
        rows.clear();
        int lastTurn = -1;
        if (last != null) for (MiniBattle.Entry e : last.log) {
            boolean calc = e.calc != null;
            boolean change = !calc && isChange(e);
            // Filter: 0 = nur Treffer, 1 = Treffer und Wechsel, 2 = alles
            if (filter == 0 ? !calc : filter == 1 && !calc && !change) continue;
            // With side 1, hits by an enemy attacker are skipped, and with side 2, hits by the
            // player's attacker are skipped.
            if (calc && side != 0 && (side == 1) == e.calc.atk.enemy) continue;  // 1 = dein Zug, 2 = gegnerischer Zug
            // Change and other text lines only survive a chosen side when filter 2 is active.
            if (!calc && side != 0 && filter != 2) continue;          // bei Texten zählt nur "alle"
            if (e.turn != lastTurn) {
                lastTurn = e.turn; Row h = new Row(); h.kind = 0; h.turn = e.turn; rows.add(h);
            }
            Row r = new Row(); r.kind = calc ? 1 : (change ? 2 : 3); r.turn = e.turn; r.e = e; rows.add(r);
        }
        // Rundenkopf-Zeilen ohne folgende Einträge entfernen
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).kind == 0 && (i == rows.size() - 1 || rows.get(i + 1).kind == 0)) rows.remove(i);
        }
        // Old scroll and selection indexes refer to the previous list, so both are reset before
        // the first hit row is selected again.
        scrollRow = 0;
        sel = -1;
        // erste Trefferzeile automatisch wählen
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).kind == 1) { sel = i; break; }
    }

    /**
     * A text entry counts as a change when it contains an ASCII "->" or the Unicode right arrow.
     */
    private static boolean isChange(MiniBattle.Entry e) {
        return e.text.contains("->") || e.text.contains("\u2192");
    }

    @Override protected void build() { /* alle Bedienelemente werden in drawContent gezeichnet */ }

    @Override protected boolean hideBaseTitle() { return true; }

    /**
     * Closing opens the arena screen instead; the arena button also goes through here.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(new TbArenaScreen(teamIdx)); }

    /**
     * For example, 40 rows give a maximum scroll of 15, and 25 or fewer give 0.
     */
    private int maxScroll() { return Math.max(0, rows.size() - ROWS); }

    private boolean in(int x, int y, int w, int h) { return Ui.inside(hx, hy, x, y, w, h); }

    /**
     * Moves the stored value 30 % of the way toward 1 or 0 each frame, so hovering from 0 gives
     * 0.3, 0.51, 0.657 and so on.
     */
    private float hov(int i, boolean hot) {
        hv[i] += ((hot ? 1f : 0f) - hv[i]) * 0.30f;
        return hv[i];
    }

    /**
     * When on is false it draws a grey inactive look; a hovered active button is lifted by one
     * pixel, and the label is centred vertically using a text height of 8 * k.
     */
    private void btn(class_332 g, int x, int y, int w, int h, int rgb, float hov, boolean on, String label, float k) {
        int c = on ? rgb : 0x4A5270;
        if (on && hov > 0.5f) y -= 1;
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(c, on ? 110 + (int) (hov * 145) : 60));
        if (on) g.method_25296(x, y, x + w, y + h, mix(0x2B3556, c, 0.30f + hov * 0.30f), mix(0x0E1325, c, 0.08f + hov * 0.16f));
        else g.method_25296(x, y, x + w, y + h, 0xFF1A2036, 0xFF0E1322);
        g.method_25294(x, y, x + 3, y + h, Ui.argb(c, on ? 255 : 80));
        ctr(g, label, x + w / 2, y + Math.round((h - 8f * k) / 2), on ? 0xFFFFFFFF : 0xFF6B7494, k, true);
    }

    /** Kleine Info-Kachel: graue Überschrift oben, große Kernzahl darunter. */
    private void tile(class_332 g, int x, int y, int w, int rgb, String label, String value) {
        g.method_25294(x, y, x + w, y + 26, 0xFF0E1424);
        g.method_25294(x, y, x + 3, y + 26, Ui.argb(rgb, 255));
        g.method_25296(x + 3, y, x + w, y + 26, Ui.argb(rgb, 0x1E), 0x0E1424);
        fit(g, label, x + 8, y + 3, 0xFF8FA0C8, 0.60f, w - 12, false);
        fit(g, value, x + 8, y + 12, 0xFFFFFFFF, 1.0f, w - 12, true);
    }

    /**
     * Above half is green, above a fifth is yellow, and otherwise red; exactly 0.2 is red.
     */
    private static int hpCol(float f) {
        return f > 0.5f ? 0x4CD964 : (f > 0.2f ? 0xFFD166 : 0xFF5A5A);
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        // The mouse position is stored for in(), which the hover animations and drawRow use.
        hx = mx; hy = my;
        tx(g, tr("bt_h_title"), px + 14, py + 9, 0xFFFFFFFF, 1.2f, true);
        // The bottom bar sits 32 above the panel bottom; click() recomputes the same value for its
        // hit boxes.
        int fy = py + ph - 32;                                     // Navi-Leiste
        if (parent != null)
            btn(g, px + pw - 14 - 130, py + 8, 130, 20, 0x6CC8FF,
                hov(8, in(px + pw - 14 - 130, py + 8, 130, 20)), true, tr("bt_back_battle"), 0.9f);
        // Without a battle only the message and an arena button are shown, at a position that
        // click() checks separately.
        if (last == null) {
            ctr(g, tr("bt_h_none"), px + pw / 2, py + ph / 2 - 6, 0xFF8892AC, 1.0f, false);
            btn(g, px + pw - 170, fy, 156, 24, 0xFF7A45,
                hov(7, in(px + pw - 170, fy, 156, 24)), true, tr("bt_arena"), 0.95f);
            return;
        }
        MiniBattle b = last;
        // Requires at least one enemy, since get(0) throws on an empty list.
        MiniBattle.Mon d = b.enemies.get(0);
        // Kopf: erster Gegner, Anzahl Gegner, Ergebnis, Runden
        String res = !b.over ? tr("bt_h_open") : (b.won ? tr("bt_h_won") : tr("bt_h_lost"));
        fit(g, tr("bt_h_head", d.name, b.enemies.size(), res, b.turn), px + 14, py + 25,
            b.over && b.won ? 0xFF6CFF9A : (b.over ? 0xFFFF9A9A : 0xFFAAB6D4), 0.85f, pw - 28, true);
        // Zusammenfassung als 7 Kacheln mit Schlüsselzahlen
        int tw0 = (pw - 28 - 24) / 7, ty = py + 38;
        String[] lab = {tr("bt_h_t_you"), tr("bt_h_t_foe"), tr("bt_h_t_big1"), tr("bt_h_t_big2"), tr("bt_h_t_hits"), tr("bt_h_t_crits"), tr("bt_h_t_turns")};
        String[] val = {youDealt + "", foeDealt + "", bigYou + "", bigFoe + "", hits + "", crits + "", b.turn + ""};
        int[] tcol = {0x6CC8FF, 0xFF8A8A, 0x6CC8FF, 0xFF8A8A, 0xFFD166, 0xFFB347, 0x6CFF9A};
        for (int i = 0; i < 7; i++) tile(g, px + 14 + i * (tw0 + 4), ty, tw0, tcol[i], lab[i], val[i]);
        // Filter (links) + Seite (rechts)
        int fyy = py + 70;
        for (int i = 0; i < 3; i++) {
            // An active button gets a fixed hover of 1.0, so it stays lifted; the filter buttons
            // use hv 0–2.
            int x = px + LX + i * 116; boolean on = filter == i;
            btn(g, x, fyy, 112, 16, on ? accent : 0x8892AC,
                on ? 1.0f : hov(i, in(x, fyy, 112, 16)), true, tr("bt_h_f" + i), 0.75f);
        }
        for (int i = 0; i < 3; i++) {
            // The side buttons sit at the right end of the list row and use hv 3–5; the colours
            // are yellow for all, blue for yours and red for the foe's.
            int x = px + LX + LW - 110 + i * 38; boolean on = side == i;
            btn(g, x, fyy, 36, 16, on ? (i == 1 ? 0x6CC8FF : (i == 2 ? 0xFF8A8A : 0xFFD166)) : 0x8892AC,
                on ? 1.0f : hov(3 + i, in(x, fyy, 36, 16)), true, tr("bt_h_side" + i), 0.72f);
        }
        // --- linke Spalte: Logliste ---
        int ly = py + LY;
        g.method_25294(px + LX - 1, ly - 3, px + LX + LW + 1, ly + ROWS * ROW + 3, Ui.argb(accent, 0x5A));
        g.method_25294(px + LX, ly - 2, px + LX + LW, ly + ROWS * ROW + 2, 0xFF0E1424);
        if (rows.isEmpty()) tx(g, tr("bt_h_empty"), px + LX + 8, ly + 6, 0xFF8892AC, 0.85f, false);
        // Only ROWS rows are drawn, starting at scrollRow.
        for (int i = 0; i < ROWS; i++) {
            int idx = scrollRow + i;
            if (idx >= rows.size()) break;
            drawRow(g, rows.get(idx), idx, px + LX, ly + i * ROW, LW - 6);
        }
        if (rows.size() > ROWS) { // Scrollleiste
            // The knob height is proportional to the visible share; with 50 rows, kh = 350 * 25 /
            // 50 = 175, and ky moves over the remaining 175 as scrollRow goes from 0 to 25.
            int bh = ROWS * ROW, kh = Math.max(14, bh * ROWS / rows.size());
            int ky = ly + (bh - kh) * scrollRow / Math.max(1, maxScroll());
            g.method_25294(px + LX + LW - 5, ly, px + LX + LW - 1, ly + bh, 0x22FFFFFF);
            g.method_25294(px + LX + LW - 5, ky, px + LX + LW - 1, ky + kh, Ui.argb(accent, 200));
        }
        // --- rechte Spalte: Berechnung der gewählten Zeile + Gesamtschaden je Pokémon ---
        int dx = px + LX + LW + 14, dw = pw - (LW + 26) - 12, dy = py + 70, dh = 230;
        g.method_25294(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, Ui.argb(accent, 0x6E));
        g.method_25294(dx, dy, dx + dw, dy + dh, 0xFF0E1424);
        g.method_25296(dx, dy, dx + dw, dy + dh, Ui.argb(accent, 0x16), 0x0E1424);
        // sel is only ever set to hit rows, so a valid sel has a calc; -1 shows the hint text
        // instead.
        MiniBattle.Calc sc = (sel >= 0 && sel < rows.size()) ? rows.get(sel).e.calc : null;
        if (sc == null) wrapAt(g, tr("bt_h_pick"), dx + 8, dy + 8, dw - 16, 0xFF8892AC, 0.85f, 4);
        else {
            tx(g, tr("bt_h_detail", rows.get(sel).turn), dx + 8, dy + 6, 0xFFFFD166, 0.80f, true);
            CalcView.draw(this, g, sc, false, dx + 8, dy + 19, dw - 16, 255, 0.80f);
        }
        // Gesamtschaden je Pokémon darunter: dealt / taken / K.O.s
        int oy = dy + dh + 8, oh = (py + LY + ROWS * ROW + 2) - oy;
        g.method_25294(dx - 1, oy - 1, dx + dw + 1, oy + oh + 1, Ui.argb(accent, 0x6E));
        g.method_25294(dx, oy, dx + dw, oy + oh, 0xFF0E1424);
        tx(g, tr("bt_h_ov"), dx + 8, oy + 5, 0xFFFFD166, 0.75f, true);
        // Three number columns at fixed offsets of 128, 84 and 40 from the right edge.
        int c1 = dx + dw - 128, c2 = dx + dw - 84, c3 = dx + dw - 40; // Spalten vom rechten Rand aus
        tx(g, tr("bt_h_col_d"), c1, oy + 5, 0xFF8FA0C8, 0.62f, false);
        tx(g, tr("bt_h_col_t"), c2, oy + 5, 0xFF8FA0C8, 0.62f, false);
        tx(g, tr("bt_h_col_k"), c3, oy + 5, 0xFF8FA0C8, 0.62f, false);
        int ry = oy + 17;      // unter der Kopfzeile
        List<MiniBattle.Mon> all = new ArrayList<>(b.player);
        all.addAll(b.enemies);
        for (MiniBattle.Mon m : all) {
            // Stops when the next line of 10 would run past the box.
            if (ry + 10 > oy + oh - 2) break;
            // Skips Pokémon that were never out, never dealt or took damage and did not faint.
            if (m.turnsOut == 0 && m.dealt == 0 && m.taken == 0 && !m.fainted) continue;
            g.method_25294(dx + 6, ry, dx + 9, ry + 8, Ui.argb(m.enemy ? 0xFF8A8A : 0x6CC8FF, m.alive() ? 255 : 110));
            fit(g, m.name + " Lv" + m.lv, dx + 12, ry,
                m.alive() ? 0xFFFFFFFF : 0xFF8892AC, 0.68f, c1 - dx - 16, false);
            tx(g, String.valueOf(m.dealt), c1, ry, 0xFFDDE4FF, 0.68f, false);
            tx(g, String.valueOf(m.taken), c2, ry, 0xFFDDE4FF, 0.68f, false);
            tx(g, String.valueOf(m.kos), c3, ry, m.kos > 0 ? 0xFFFFD166 : 0xFF6B7494, 0.68f, m.kos > 0);
            ry += 10;
        }
        // The explanation is limited to two lines at the left of the bottom bar.
        List<String> ex = wrapTx(tr("bt_h_explain"), LW - 6, 0.66f, 2);
        for (int i = 0; i < ex.size(); i++) tx(g, ex.get(i), px + LX, fy + 2 + i * 10, 0xFF8FA0C8, 0.66f, false);
        // nochmal kämpfen (grün) + Zur Arena
        btn(g, px + pw - 12 - 156 - 164, fy, 156, 24, 0x4CD964,
            hov(6, in(px + pw - 12 - 156 - 164, fy, 156, 24)), true, tr("bt_rematch"), 0.9f);
        // The two bottom buttons are 164 apart; click() uses the same boxes.
        btn(g, px + pw - 12 - 156, fy, 156, 24, 0xFF7A45,
            hov(7, in(px + pw - 12 - 156, fy, 156, 24)), true, tr("bt_arena"), 0.9f);
    }

    /**
     * Headers draw the turn label and its damage sums; other rows draw as dimmed text, or as a hit
     * line with a side stripe, a type icon, an HP bar, damage, percent, effectiveness and a K.O.
     * badge.
     */
    private void drawRow(class_332 g, Row r, int idx, int x, int y, int w) {
        if (r.kind == 0) { // Rundenkopf
            g.method_25294(x + 1, y, x + w, y + ROW - 1, Ui.argb(accent, 0x2E));
            g.method_25294(x + 1, y, x + 4, y + ROW - 1, Ui.argb(accent, 255));
            tx(g, tr("bt_h_turn", r.turn), x + 9, y + 3, 0xFFFFFFFF, 0.75f, true);
            int[] pt = perTurn.get(r.turn);
            // The turn sum is shown only when at least one side dealt damage in that turn.
            if (pt != null && (pt[0] > 0 || pt[1] > 0)) {
                String s = tr("bt_h_turnsum", pt[0], pt[1]); // Schaden beider Seiten in dieser Runde
                tx(g, s, x + w - 6 - tw(s, 0.66f), y + 3, 0xFFAAB6D4, 0.66f, false);
            }
            return;
        }
        MiniBattle.Entry e = r.e;
        // Hover highlight applies only to hit rows, since only those react to clicks.
        boolean hot = r.kind == 1 && in(x, y, w, ROW);
        if (idx == sel) g.method_25294(x + 1, y, x + w, y + ROW - 1, Ui.argb(accent, 0x46));
        else if (hot) g.method_25294(x + 1, y, x + w, y + ROW - 1, Ui.argb(0xFFFFFF, 0x16));
        MiniBattle.Calc c = e.calc;
        if (c == null) { // Textzeile (gedimmt), Wechsel grün
            boolean chg = (r.kind == 2);
            fit(g, e.text, x + 14, y + 3, chg ? 0xFF6CFF9A : 0xFF8F9BBC, 0.70f, w - 20, false);
            return;
        }
        int sideCol = c.atk.enemy ? 0xFF8A8A : 0x6CC8FF;
        g.method_25294(x + 1, y, x + 4, y + ROW - 1, Ui.argb(sideCol, 255));                 // Farbkeil = Angreifer-Seite
        // A null or empty type falls back to the "normal" icon.
        Ui.typeIcon(g, c.type != null && !c.type.isEmpty() ? c.type : "normal", x + 8, y + 1, 11); // Typ
        String tag = (c.crit ? "  CRIT" : "") + (c.zMove ? "  Z" : "") + (c.maxMove ? "  MAX" : "");
        fit(g, c.atk.name + " > " + c.def.name + ":  " + c.move + tag, x + 22, y + 3,
            c.atk.enemy ? 0xFFFFB0B0 : 0xFFB8E8FF, 0.70f, 200, false);
        // Trefferbalken: farbig = KP nach dem Treffer, rot = verlorene KP
        int bx = x + 228, bw = 120, hpMax = Math.max(1, c.hpMax);
        // For example, hpMax 100, hpBefore 60 and dmg 25 give after 0.35 and before 0.6, so a
        // yellow bar of 42 and an orange lost segment from 42 to 72.
        float after = (float) Math.max(0, c.hpBefore - c.dmg) / hpMax;
        float before = (float) Math.max(0, c.hpBefore) / hpMax;
        g.method_25294(bx - 1, y + 3, bx + bw + 1, y + ROW - 4, 0xFF05070F);
        g.method_25294(bx, y + 4, bx + bw, y + ROW - 5, 0xFF1B2440);
        g.method_25294(bx, y + 4, bx + Math.round(bw * after), y + ROW - 5, Ui.argb(hpCol(after), 255));
        int lostFrom = bx + Math.round(bw * after), lostTo = bx + Math.round(bw * before);
        if (lostTo > lostFrom) g.method_25294(lostFrom, y + 4, lostTo, y + ROW - 5, 0xFFFF8A3D);
        // Super effective hits use orange, resisted ones grey and neutral ones white for the
        // damage and the effectiveness label.
        int ecol = c.eff > 1f ? 0xFFB347 : (c.eff < 1f ? 0xAAB6D4 : 0xFFFFFF);
        String dm = "-" + c.dmg;                                                     // Schaden, direkt lesbar (highlight)
        tx(g, dm, bx + bw + 6, y + 3, Ui.argb(ecol, 255), 0.75f, true);
        String pc = CalcView.pct(c.dmg, c.hpBefore);
        tx(g, pc, bx + bw + 6 + 32, y + 3, 0xFF8FA0C8, 0.62f, false);
        // eff 0 gives x0, 4 or more x4, above 1 x2, 0.25 or less x0.25, below 1 x0.5, and exactly
        // 1 gives no label.
        String ef = c.eff == 0f ? "x0" : c.eff >= 4 ? "x4" : c.eff > 1 ? "x2"
            : c.eff <= 0.25f ? "x0.25" : c.eff < 1 ? "x0.5" : "";       // Typ-Effektivität, prominent farbig
        if (!ef.isEmpty())
            tx(g, ef, x + w - 6 - tw(ef, 0.62f) - (after <= 0 ? 20 : 0), y + 4, Ui.argb(ecol, 255), 0.62f, true);
        // The badge appears when the hit took the HP to zero or below.
        if (after <= 0) { // K.O.-Badge
            int kw = tw(tr("bt_h_ko"), 0.60f) + 6;
            g.method_25294(x + w - 4 - kw, y + 2, x + w - 4, y + ROW - 3, 0xFFFF5A5A);
            tx(g, tr("bt_h_ko"), x + w - 1 - kw, y + 3, 0xFF0B0F1C, 0.60f, true);
        }
    }

    /**
     * Line spacing scales with k; with k 0.85 it is round(10.625) = 11.
     */
    private void wrapAt(class_332 g, String text, int x, int y, int w, int col, float k, int lines) {
        List<String> l = wrapTx(text, w, k, lines);
        for (int i = 0; i < l.size(); i++) tx(g, l.get(i), x, y + i * Math.round(12.5f * k), col, k, false);
    }

    /**
     * The hit boxes mirror the coordinates in drawContent and are checked in the order back, the
     * no-battle case, filter, side, rows, rematch and arena.
     */
    @Override
    protected boolean click(double mx, double my, int button) {
        if (button != 0) return false;
        int x = (int) mx, y = (int) my;
        int fy = py + ph - 32;
        if (parent != null && Ui.inside(x, y, px + pw - 14 - 130, py + 8, 130, 20)) {
            Ui.click(); field_22787.method_1507(parent); return true;
        }
        if (last == null) {
            if (Ui.inside(x, y, px + pw - 170, fy, 156, 24)) { Ui.click(); method_25419(); return true; }
            return super.click(mx, my, button);
        }
        int fyy = py + 70;
        for (int i = 0; i < 3; i++) if (Ui.inside(x, y, px + LX + i * 116, fyy, 112, 16)) {
            // Clicking the active filter consumes the click without a rebuild, so the selection
            // and scroll are kept.
            if (filter != i) { filter = i; Ui.click(); rebuild(); }
            return true;
        }
        for (int i = 0; i < 3; i++) if (Ui.inside(x, y, px + LX + LW - 110 + i * 38, fyy, 36, 16)) {
            if (side != i) { side = i; Ui.click(); rebuild(); }
            return true;
        }
        for (int i = 0; i < ROWS; i++) {
            int idx = scrollRow + i;
            if (idx >= rows.size()) break;
            // Only hit rows can be selected by clicking.
            if (rows.get(idx).kind == 1 && Ui.inside(x, y, px + LX, py + LY + i * ROW, LW - 6, ROW)) {
                sel = idx; Ui.click(); return true;
            }
        }
        if (Ui.inside(x, y, px + pw - 12 - 156 - 164, fy, 156, 24)) {
            // A rematch opens a new battle with the same team index, foes and team.
            Ui.click(); field_22787.method_1507(new TbBattleScreen(teamIdx, foesNbt, teamNbt)); return true;
        }
        if (Ui.inside(x, y, px + pw - 12 - 156, fy, 156, 24)) { Ui.click(); method_25419(); return true; }
        return super.click(mx, my, button);
    }

    @Override
    protected boolean scroll(double mx, double my, double amount) {
        // Each notch moves three rows whatever its magnitude, a positive amount scrolls up, and
        // the result is clamped to 0 through maxScroll().
        int ns = Math.max(0, Math.min(maxScroll(), scrollRow - (int) Math.signum(amount) * 3));
        if (ns != scrollRow) scrollRow = ns;
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Pfeiltasten wandern zwischen den Berechnungszeilen
        if ((keyCode == 264 || keyCode == 262) && sel >= 0) { moveSel(1); return true; } // ↓ →
        if ((keyCode == 265 || keyCode == 263) && sel >= 0) { moveSel(-1); return true; } // ↑ ←
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Searches from sel in direction dir for the next hit row and does nothing if there is none.
     */
    private void moveSel(int dir) {
        for (int i = sel + dir; i >= 0 && i < rows.size(); i += dir) {
            if (rows.get(i).kind == 1) {
                sel = i;
                // Scrolling keeps one row of context: with scrollRow 0 and a new selection at 25,
                // scrollRow becomes 2, so rows 2–26 show and 25 is second to last.
                if (i < scrollRow) scrollRow = Math.max(0, i - 1);
                else if (i >= scrollRow + ROWS) scrollRow = Math.min(maxScroll(), i - ROWS + 2);
                Ui.click();
                return;
            }
        }
    }
}
