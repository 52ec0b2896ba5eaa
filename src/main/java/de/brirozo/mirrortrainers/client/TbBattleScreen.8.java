package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_332;

public class TbBattleScreen extends TbScreen {
    private final MiniBattle battle;

    private MiniBattle.Ev cur;              // aktuelles Zeit-Event
    private float t0;
    private float lastT = 0;

    private String msgText = "", lastMsg = "";
    private int mode = 0;                   // 0 Nachricht 1 Menü 2 Angriffe 3 Wechsel 4 Ende
    /**
     * A forced switch hides the back button in mode 3.
     */
    private boolean forced = false;

    // Hover
    private int hx = -1, hy = -1;

    // ── Hauptanzeige mit Tabs ──
    private int tab = 0;                       // 0 Angriff 1 Meine Angriffe 2 Gegner-Angriffe 3 Log
    private MiniBattle.Calc lastCalc;          // zuletzt gesetzter Angriffs-Check
    /**
     * Far in the past, so the first check counts as long finished.
     */
    private float calcAt = -999;                // Zeit letztes Setzen
    private final List<MiniBattle.Entry> seen = new ArrayList<>();
    // Pro Move: eigene Sicht (gegner-Typ) & gegnerische Sicht (meine Typen)
    private final MiniBattle.Calc[] estMine = new MiniBattle.Calc[4];
    private final MiniBattle.Calc[] estFoe = new MiniBattle.Calc[4];
    // Hover-Übergang je Element
    private final float[] hv = new float[20];

    // ── Gimmicks ──
    private int armed = 0;                    // 0 aus, sonst scharf gemachte Gimmick-Art (1 Tera)
    private String teraSel = "";             // gewählter Tera-Typ
    private boolean teraPick = false;        // Tera-Typ-Auswahl statt Angriffe
    /**
     * tipAt starts far in the past so no tip shows before the first tip call.
     */
    private String tipText = ""; private float tipAt = -99, tipDur = 2f;
    private void tip(String s) { tipText = s; tipAt = lastT; tipDur = 2f; }
    /** Tipp lange anzeigen (bis ersetzt) – für Blockgründe. */
    private void tipHold(String s) { tipText = s; tipAt = lastT; tipDur = 45f; }
    // Gimmick-Leiste: Art je Slot (Reihenfolge = fester Slot)
    private static final int[] GIM_KIND = {2, 3, 1, 4};

    private void drawTabs(class_332 g, int x, int y, int cw, int h) {
        int ty = tabY();
        for (int i = 0; i < 4; i++) {
            int tx0 = tabLeft(i), tw0 = tabW();
            boolean on = tab == i, hot = inR(tx0, ty, tw0, 12);
            int c = on ? accent : 0x4A5270;
            g.method_25294(tx0 - 1, ty - 1, tx0 + tw0 + 1, ty + 13, Ui.argb(c, on ? 255 : hot ? 200 : 110));
            g.method_25294(tx0, ty, tx0 + tw0, ty + 12, on ? Ui.argb(c, 70) : 0xFF10162A);
            if (on) g.method_25294(tx0, ty + 11, tx0 + tw0, ty + 12, Ui.argb(c, 255));
            ctr(g, tr("bt_a_tab" + i), tx0 + tw0 / 2, ty + 3, on ? 0xFFFFFFFF : 0xFFC8D0E8, 0.7f, false);
        }
        // Inhaltsbereich
        int x0 = x + 5, cy = ty + 18, cwid = cw - 10, bottom = y + h - 4;
        if (tab == 0) {
            int pi = previewIdx();
            // A hovered move's estimate takes priority over the last real check. Preview gets no
            // animation, so since is pinned to 1000.
            MiniBattle.Calc c = pi >= 0 && estMine[pi] != null ? estMine[pi] : lastCalc;
            boolean prev = pi >= 0 && estMine[pi] != null;
            if (prev) { tx(g, tr("bt_a_preview"), x0, cy, 0xFFFFD166, 0.68f, true); cy += 10; }
            // Zeit seit dem letzten Check (Vorschau: keine Animation)
            float since = (!prev && c == lastCalc) ? Math.max(0, lastT - calcAt) : 1000f;
            // CalcView.limit is static, so it is reset to MAX_VALUE right after drawing. Otherwise
            // later CalcView users would stay clipped at this tab's bottom.
            CalcView.limit = bottom - 2;
            CalcView.draw(this, g, c, prev, x0, cy, cwid, 0xFF, 0.68f, since);
            CalcView.limit = Integer.MAX_VALUE;
        } else if (tab == 1 || tab == 2) {
            MiniBattle.Mon owner = tab == 1 ? battle.pa() : battle.ea();
            MiniBattle.Mon other = tab == 1 ? battle.ea() : battle.pa();
            MiniBattle.Calc[] list = tab == 1 ? estMine : estFoe;  // mein→gegen / gegen→mir
            // Dimmed while a message is playing (mode 0).
            int al = mode == 0 ? 0x82 : 0xFF;
            fit(g, tr(tab == 1 ? "bt_a_mymoves" : "bt_a_foemoves", other.name, other.hp, other.maxHp),
                    x0, cy, Ui.argb(0xFFD166, al), 0.68f, cwid, true);
            cy += 11;
            // Grid: 4 Spalten (>=440px) / 2 Spalten
            int cols = cwid >= 440 ? 4 : 2;
            // Rounded-up rows for 4 moves: 4 columns give 1 row, 2 columns give 2 rows.
            int rows = (4 + cols - 1) / cols;
            // 4 px gaps between columns. Example: cwid 300 with 2 columns gives (300 - 4) / 2 =
            // 148.
            int cellW = (cwid - (cols - 1) * 4) / cols;
            int cellH = (bottom - cy - 2 - (rows - 1) * 2) / rows;
            // Only nMv cells are drawn. Entries of list may be null, and then only name, category
            // and accuracy/PP appear.
            for (int i = 0; i < owner.nMv; i++) {
                MiniBattle.Calc c = list[i];
                TbData.Mv mo = owner.mv[i];
                int cx = x0 + (i % cols) * (cellW + 4);
                int ry = cy + (i / cols) * (cellH + 2);
                g.method_25294(cx, ry, cx + cellW, ry + cellH, Ui.argb(0x10162A, al));
                g.method_25294(cx, ry, cx + 2, ry + cellH, Ui.argb(typeRgb(mo.type), al));
                Ui.typeIcon(g, mo.type, cx + 5, ry + 2, 10);
                // Zeile 1: Name ... [Physisch · PWR] rechts
                String cat = "physical".equals(mo.cat) ? tr("bt_phys") : "special".equals(mo.cat)
                        ? tr("bt_spec") : tr("bt_status");
                String right = cat + (mo.pow > 0 ? " · " + mo.pow : "");
                int rw = tw(right, 0.6f);
                fit(g, mo.name, cx + 18, ry + 3, Ui.argb(0xFFFFFF, al), 0.76f, cellW - 26 - rw, true);
                tx(g, right, cx + cellW - 4 - rw, ry + 4, Ui.argb(0xC8D0E8, al), 0.6f, false);
                if (c != null) {
                    // Zeile 2: Schaden
                    int ecol = c.status ? 0xAAB6D4 : c.immune ? 0xFF6A6A
                            : c.eff > 1 ? 0xFFB347 : c.eff < 1 ? 0xAAB6D4 : 0xFFFFFF;
                    // Fixed damage shows one value and one percentage; otherwise it shows a
                    // min-max range, e.g. "30-36" with matching percentages.
                    String line = c.status || c.immune ? moveEst(c)
                            : (c.fixed ? String.valueOf(c.max) : c.min + "-" + c.max)
                              + "  (" + (c.fixed ? CalcView.pct(c.max, c.hpBefore)
                                    : CalcView.pct(c.min, c.hpBefore) + "-" + CalcView.pct(c.max, c.hpBefore)) + ")";
                    if (!c.status && !c.immune && c.eff != 1) line += "  " + eff(c.eff);
                    // Only cells tall enough for three description lines also get the HP bar at ry
                    // + 35.
                    boolean big = cellH >= 54;
                    if (c.status) {
                        // Status-Attacken: Beschreibung statt „keinen Schaden“
                        String d = c.desc != null && !c.desc.isEmpty() ? c.desc : tr("bt_a_status");
                        int lines = cellH >= 54 ? 3 : cellH >= 44 ? 2 : 1;
                        List<String> dl = wrapTx(d, cellW - 10, 0.62f, lines);
                        for (int q = 0; q < dl.size(); q++)
                            tx(g, dl.get(q), cx + 5, ry + 14 + q * 9, Ui.argb(0xC8D0E8, al), 0.62f, false);
                    } else {
                        fit(g, line, cx + 5, ry + 14, Ui.argb(ecol, al), 0.7f, cellW - 10, true);
                    }
                    // Zeile 3: Crit + Hits + K.O. (beim Status-Move nur Beschreibung)
                    String sub = "";
                    // Crit, hit count and K.O. apply only to variable damage. Fixed-damage moves
                    // show a single "fixed" note instead.
                    if (!c.status && !c.immune && !c.fixed) {
                        sub = tr("bt_a_critmax", c.critMax);
                        if (c.hits > 1) sub += " · " + tr("bt_a_hits",
                                c.hitsMin == c.hits ? String.valueOf(c.hits) : (c.hitsMin + "-" + c.hits));
                        // K.O. is certain when even minimum damage reaches the target's HP, and
                        // possible when only the maximum does.
                        if (c.min >= other.hp) sub += " · " + tr("bt_a_koyes");
                        else if (c.max >= other.hp) sub += " · " + tr("bt_a_komaybe");
                    } else if (c.fixed) sub = tr("bt_a_fixed");
                    if (!sub.isEmpty())
                        fit(g, sub, cx + 5, ry + 24, Ui.argb(0x8FA0C8, al), 0.6f, cellW - 10, false);
                    // HP-Balken (großes Kästchen): verbleibende HP, möglicher und sicherer Schaden
                    if (big && !c.status && !c.immune && c.hpMax > 0) {
                        int bw = cellW - 10, by = ry + 35;
                        // Fractions of hpMax, each clamped: hpF at most 1, and loF/hiF at least 0
                        // when damage exceeds the remaining HP. With hpMax 100, hpBefore 80, min
                        // 20, max 30: loF 0.5, hiF 0.6, hpF 0.8. That gives green up to 50%,
                        // orange 50–60%, and dark green 60–80%.
                        float hpF = Math.min(1f, (float) c.hpBefore / c.hpMax);
                        float loF = Math.max(0f, (float) (c.hpBefore - c.max) / c.hpMax); // max. Schaden (worst)
                        float hiF = Math.max(0f, (float) (c.hpBefore - c.min) / c.hpMax); // min. Schaden (best)
                        g.method_25294(cx + 5, by, cx + 5 + bw, by + 6, Ui.argb(0x0A0E18, al));
                        g.method_25294(cx + 5, by, cx + 5 + Math.round(bw * loF), by + 6, Ui.argb(0x4CD964, al)); // sicher
                        g.method_25294(cx + 5 + Math.round(bw * loF), by, cx + 5 + Math.round(bw * hiF), by + 6, Ui.argb(0xFFB347, al)); // möglich
                        g.method_25294(cx + 5 + Math.round(bw * hiF), by, cx + 5 + Math.round(bw * hpF), by + 6, Ui.argb(0x3A6A44, al)); // sicherer Schaden
                        String hpt = c.hpBefore + " HP";
                        tx(g, hpt, cx + 5, by + 8, Ui.argb(0x8FA0C8, al), 0.58f, false);
                    }
                }
                // Zeile 4 (unten): Genauigkeit · PP
                String acc = (mo.acc > 0 ? tr("bt_acc_s") + " " + mo.acc + "%" : tr("bt_acc_s") + " -")
                        + " · " + tr("bt_pp") + " " + owner.pp[i];
                fit(g, acc, cx + 5, ry + cellH - 10, Ui.argb(0x6F7FA8, al), 0.6f, cellW - 10, false);
            }
        } else {
            // Tab 3: Verlauf; zwei Spalten für breite Fenster
            int cols = cwid >= 440 ? 2 : 1;
            int colW = (cwid - (cols - 1) * 8) / cols;
            // At least 3 rows per column, 9 px each; 10 px are reserved for the title.
            int per = Math.max(3, (bottom - cy - 10) / 9);
            int n = Math.min(seen.size(), per * cols);
            tx(g, tr("bt_a_logtitle"), x0, cy, 0xFFFFD166, 0.68f, true);
            cy += 10;
            // Shows only the newest n entries. Example: per 5, cols 2, 12 entries gives n 10,
            // starting at index 2.
            for (int i = seen.size() - n; i < seen.size(); i++) {
                MiniBattle.Entry en = seen.get(i);
                int rel = i - (seen.size() - n);
                // Fills column by column: rel 7 with per 5 lands in column 1, row 2.
                int lx = x0 + (rel / per) * (colW + 8), ry = cy + (rel % per) * 9;
                if (en.calc != null) {
                    // Schadenseintrag: farbiger Schaden, dann Angreifer > Ziel (Move)
                    MiniBattle.Calc c = en.calc;
                    int ecol = c.eff > 1 ? 0xFFB347 : c.eff < 1 ? 0xAAB6D4 : 0xFFFFFF;
                    String d = "-" + c.dmg;
                    tx(g, d, lx, ry, Ui.argb(ecol, 255), 0.66f, true);
                    fit(g, c.atk.name + " > " + c.def.name + " (" + c.move + ")"
                                    + (c.crit ? " CRIT" : "") + (c.eff != 1 ? " " + eff(c.eff) : ""),
                            lx + tw(d, 0.66f) + 5, ry, 0xFFC8D0E8, 0.66f, colW - tw(d, 0.66f) - 5, false);
                } else {
                    // Plain entries containing "->" get the green color.
                    fit(g, en.text, lx, ry, en.text.contains("->") ? 0xFF8CE8B0 : 0xFF9AA8CC,
                            0.64f, colW, false);
                }
            }
        }
    }

    // ═════════════════════════ gemeinsame Bausteine ════════════════════════

    // Battle-HUD-Button mit Hover-Lift und farbigem Rand.
    private void dsBtn(class_332 g, int x, int y, int w, int h, int rgb, float hov, boolean on) {
        // Only enabled buttons lift by one pixel once hover passes halfway.
        if (on && hov > 0.5f) y--;                                  // sanftes Anheben
        int c = on ? rgb : 0x4A5270;
        // Border alpha runs from 120 to 255 with hover; disabled buttons stay at 60.
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(c, on ? 120 + (int) (hov * 135) : 60));
        if (on) {
            g.method_25296(x, y, x + w, y + h,
                    mix(0x2B3556, c, 0.30f + hov * 0.30f), mix(0x0E1325, c, 0.08f + hov * 0.16f));
        } else {
            g.method_25296(x, y, x + w, y + h, 0xFF1A2036, 0xFF0E1322);
        }
        g.method_25294(x, y, x + w, y + 1, 0x38FFFFFF);
        g.method_25294(x, y + h - 1, x + w, y + h, 0x55000000);
        g.method_25294(x, y, x + 4, y + h, Ui.argb(c, on ? 255 : 80));            // farbiger Akzent
        if (on) {                                                  // Unterkante füllt sich beim Hover
            // The underline grows from 15% to the full inner width (w - 8) as hover goes from 0 to
            // 1.
            int gw = Math.round((w - 8) * (0.15f + 0.85f * hov));
            g.method_25294(x + 4, y + h - 2, x + 4 + gw, y + h - 1, Ui.argb(c, 255));
        }
    }

    /** Hover-Übergang für ein Element abholen (nähert sich dem Ziel). */
    private float hov(int i, boolean hot) {
        // Moves 30% of the remaining way toward 1 (hot) or 0 per call, so it depends on frame
        // rate. Starting from 0: 0.3, 0.51, 0.657. Indices must stay below 20.
        hv[i] += ((hot ? 1f : 0f) - hv[i]) * 0.30f;
        return hv[i];
    }

    /**
     * Tests against the last stored hover position hx/hy, which stays -1 until set.
     */
    private boolean in(int x, int y, int w, int h) {
        return Ui.inside(hx, hy, x, y, w, h);
    }

    // ══════════════════════════ untere Leiste ══════════════════════════════

    /** Untere Leiste: dunkles Info-Panel mit Akzent-Rand. */
    private void drawBottomFrame(class_332 g) {
        int x = px + 10, y = py + 184;
        g.method_25294(x - 2, y - 2, x + 500 + 2, y + 98 + 2, Ui.argb(accent, 0xA0));  // Rand (sanfter)
        g.method_25294(x - 1, y - 1, x + 500 + 1, y + 99, 0xFF05070F);
        g.method_25296(x, y, x + 500, y + 98, 0xFF121A30, 0xFF0A0F1E);
    }

    /** Nachrichten-Kasten mit Schreibmaschinen-Effekt und Weiter-Pfeil. */
    private void drawMessage(class_332 g, float t, String txt, boolean typing, int col, int areaH) {
        int x = px + 20, y = py + 192, w = 480;
        g.method_25294(x - 2, y - 2, x + w + 2, y + areaH + 2, 0xFFDCE2F2);
        g.method_25294(x - 1, y - 1, x + w + 1, y + areaH + 1, 0xFF1B2440);
        g.method_25294(x, y, x + w, y + areaH, 0xFF0F1530);
        // Mehrzeiliger Text (Typewriter über alle Zeichen)
        List<String> lines = wrapTx(txt, w - 28, 1.15f, areaH > 60 ? 3 : 2);
        // Typewriter reveal: n is the number of characters shown so far, at 1.8 per time unit
        // since t0. For example, t - t0 = 10 reveals 18 characters. When not typing, everything is
        // shown at once.
        int n = typing ? (int) ((t - t0) * 1.8f) : Integer.MAX_VALUE, left = n;
        for (int i = 0; i < lines.size() && left > 0; i++) {
            String ln = lines.get(i);
            String part = ln.substring(0, Math.min(ln.length(), left));
            // The +1 counts the break that wrapping removed between lines, so the running count
            // stays in step with positions in txt.
            left -= ln.length() + 1;
            tx(g, part, x + 12, y + 12 + i * 16, col, 1.15f, true);
        }
        boolean complete = !typing || n >= txt.length();
        // blinkender „weiter ▶"-Pfeil (nur nach abgeschlossenem Text)
        if (complete && typing && (int) (t / 5f) % 2 == 0) {
            // The arrow shows only in typing mode once every character is revealed, and blinks on
            // and off every 5 time units.
            int ax = x + w - 18, ay = y + areaH - 16;
            for (int i = 0; i < 5; i++)
                g.method_25294(ax + i, ay + i, ax + 10 - i, ay + i + 1, 0xFFFFD166);
        }
    }

    private void drawBottom(class_332 g, float t) {
        drawBottomFrame(g);
        MiniBattle.Mon pa = battle.pa();
        if (mode == 0) {
            // Nachrichtenmodus: nur der Textkasten
            boolean typing = cur != null && cur.type == 0;
            // Only a time event of type 0 types out msgText; otherwise lastMsg is shown complete.
            drawMessage(g, t, typing ? msgText : lastMsg, typing, 0xFFFFFFFF, 82);
            return;
        }
        if (mode == 4) {                    // Ende: Ergebnis + Buttons
            drawMessage(g, t, lastMsg, false, battle.won ? 0xFFFFE08A : 0xFFFFB0B0, 50);
            buttonsResult(g, t);
            return;
        }

        int sx = px + 20, sy = py + 188;
        // In menu and move modes the prompt is limited to 100 px so it stays clear of the gimmick
        // buttons starting at px + 128.
        boolean gm = mode == 1 || mode == 2;       // Menü/Angriffe: Frage schmal, Gimmick-Buttons rechts
        int pwid = gm ? 100 : 380;
        if (mode == 1) fit(g, tr("bt_prompt", pa.name), sx + 2, sy + 4, 0xFFDDE4FF, 0.95f, pwid, true);
        else if (mode == 2) fit(g, tr(teraPick ? "bt_tera_pick" : "bt_choose_move"), sx + 2, sy + 4,
                0xFFDDE4FF, 0.95f, pwid, true);
        else fit(g, tr("bt_choose_mon"), sx + 2, sy + 4, 0xFFDDE4FF, 0.95f, pwid, true);

        if (gm) gimButtons(g);
        // Zurück-Button (nicht beim erzwungenen Wechsel)
        if (mode == 2 || (mode == 3 && !forced)) {
            // Hidden during a forced switch, so the player cannot back out of choosing a
            // replacement.
            int bx = px + 426, by = py + 187;
            boolean hot0 = in(bx, by, 74, 17);
            float h0 = hov(13, hot0);
            dsBtn(g, bx, by, 74, 17, 0x8892AC, h0, true);
            ctr(g, tr("bt_return"), bx + 39, by + 5, 0xFFFFFFFF, 0.8f, true);
        }
        if (mode == 1) buttonsCmd(g, t);
        else if (mode == 2) { if (teraPick) buttonsTera(g, t); else buttonsFight(g, t); }
        else buttonsParty(g, t);
        drawTip(g, t);                        // Gimmick-Tooltip nahe der Leiste
    }

    // Gimmick-Buttons zwischen Frage und Aktionen: Toggle scharf/aus.
    private int gimX(int i) { return px + 128 + i * 72; }
    private int gimY() { return py + 186; }
    /**
     * Tera color follows the chosen type, else the first original type, else "normal".
     */
    private int gimCol(int kind) {
        return kind == 2 ? 0xFF6AD5 : kind == 3 ? 0xFFD166 : kind == 1
                ? typeRgb(teraSel.isEmpty() && battle.pa().origTypes.length > 0 ? battle.pa().origTypes[0]
                : (teraSel.isEmpty() ? "normal" : teraSel)) : 0xFF3D5A;
    }
    private void gimButtons(class_332 g) {
        for (int i = 0; i < 4; i++) {
            int kind = GIM_KIND[i], x = gimX(i), y = gimY();
            // Non-zero values select the block-reason tooltip key bt_gb_<blk>.
            int blk = battle.gimBlock(kind);
            boolean armedNow = armed == kind;
            // An armed gimmick stays clickable even if now blocked, so it can be disarmed.
            // Otherwise it is enabled only when gimBlock returns 0.
            boolean on = blk == 0 || armedNow;
            boolean hot = in(x, y, 69, 17);
            float h = hov(16 + i, hot);
            int col = gimCol(kind);
            dsBtn(g, x, y, 69, 17, col, h, on);
            if (armedNow) {   // pulsierender Leuchtrand = „scharf"
                // Alpha oscillates between 0xAA - 70 and 0xAA + 70, i.e. 100 to 240.
                int pulse = 0xAA + (int) (Math.sin(lastT * 0.25f) * 70);
                g.method_25294(x - 2, y - 2, x + 71, y - 1, Ui.argb(0xFFFFFF, pulse));
                g.method_25294(x - 2, y + 18, x + 71, y + 19, Ui.argb(0xFFFFFF, pulse));
                g.method_25294(x - 2, y - 2, x - 1, y + 19, Ui.argb(0xFFFFFF, pulse));
                g.method_25294(x + 70, y - 2, x + 71, y + 19, Ui.argb(0xFFFFFF, pulse));
            }
            String lab = tr("bt_gim_" + kind);
            // Once armed with a chosen type, the Tera button shows that type's name.
            if (kind == 1 && armedNow && !teraSel.isEmpty()) lab = TbData.capName(teraSel).toUpperCase();
            ctr(g, lab, x + 36, y + 5, on ? 0xFFFFFFFF : 0xFF7F88A8, 0.74f, on);
            if (hot) tip(armedNow ? tr("bt_gb_off")
                    : blk == 0 ? tr("bt_gh_" + kind) : tr("bt_gb_" + blk));
        }
    }
    /** Hat das aktive Pokémon noch einen Angriff mit PP? */
    private boolean anyPp() {
        MiniBattle.Mon p = battle.pa();
        // False also when nMv is 0.
        for (int i = 0; i < p.nMv; i++) if (p.pp[i] > 0) return true;
        return false;
    }

    /** Tooltip-Chip direkt über der unteren Leiste. */
    private void drawTip(class_332 g, float t) {
        // Expires tipDur after being set: 2 for tip, 45 for tipHold. An empty text is never drawn.
        if (t - tipAt > tipDur || tipText.isEmpty()) return;
        int w = tw(tipText, 0.8f) + 12;
        // Starts at px + 128 unless the chip would overflow the panel's right edge at px + 510;
        // then it shifts left. Width 420 gives px + 90.
        int x = Math.min(px + 10 + 500 - w, Math.max(px + 10 + 4, px + 128));
        int y = py + 164;   // über der unteren Leiste
        g.method_25294(x - 1, y - 1, x + w + 1, y + 14, 0xFFFFD166);
        g.method_25294(x, y, x + w, y + 13, 0xFF0E1325);
        tx(g, tipText, x + 6, y + 3, 0xFFFFFFFF, 0.8f, true);
    }

    // ── Tera-Typ-Auswahl: alle 18 Typen, eigene Typen mit Stern markiert.
    private void buttonsTera(class_332 g, float t) {
        MiniBattle.Mon p = battle.pa();
        for (int i = 0; i < 18; i++) {
            // 9 buttons per row, two rows for the 18 types.
            int x = px + 20 + (i % 9) * 54, y = py + 208 + (i / 9) * 35, w = 51, h = 32;
            String ty = TbData.TYPES[i];
            boolean own = false;
            for (String o : p.origTypes) if (o.equals(ty)) own = true;
            // i % 16 keeps the 18 type buttons below the gimmick slots 16–19 in hv.
            float hh = hov(i % 16, in(x, y, w, h));
            dsBtn(g, x, y, w, h, typeRgb(ty), hh, true);
            Ui.typeIcon(g, ty, x + w / 2 - 7, y + 4, 14);
            ctr(g, TbData.capName(ty), x + w / 2 + 2, y + 21, 0xFFFFFFFF, 0.58f, true);
            if (own) tx(g, "*", x + w - 9, y + 3, 0xFFFFD166, 0.9f, true);   // eigener Typ
        }
    }

    // ── Befehl: Kampf groß links, Pokemon / Flucht rechts ──
    private void buttonsCmd(class_332 g, float t) {
        int x = px + 20, y = py + 208;
        float hFight = hov(0, in(x, y, 290, 68));
        dsBtn(g, x, y, 290, 68, 0xFF5A3D, hFight, true);
        ctr(g, tr("bt_fight"), x + 150, y + 25, 0xFFFFFFFF, 1.9f, true);
        float hPokemon = hov(1, in(px + 318, y, 182, 32));
        dsBtn(g, px + 318, y, 182, 32, 0x4CD964, hPokemon, true);
        ctr(g, tr("bt_pokemon"), px + 318 + 94, y + 11, 0xFFFFFFFF, 1.10f, true);
        float hRun = hov(2, in(px + 318, y + 36, 182, 32));
        dsBtn(g, px + 318, y + 36, 182, 32, 0x4FA3FF, hRun, true);
        ctr(g, tr("bt_run"), px + 318 + 94, y + 47, 0xFFFFFFFF, 1.10f, true);
    }

    /** Wirksamkeits-Text (x0 … x4). */
    private static String eff(float e) {
        // Exact float comparison. Any multiplier other than these five yields an empty string.
        return e == 0 ? "x0" : e == 4 ? "x4" : e == 2 ? "x2" : e == 0.5f ? "x0.5" : e == 0.25f ? "x0.25" : "";
    }

}
