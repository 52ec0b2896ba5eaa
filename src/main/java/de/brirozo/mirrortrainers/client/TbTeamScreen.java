/*
 * Edits one team from the shared TbData.teams list, chosen by idx, and offers two views: member
 * cards with name, level, types, item, ability, nature, moves and EV/IV values, or a compact strip
 * above a type-matchup grid and an animated power bar driven by the team's average base stat
 * total. Each frame drawContent draws the name field, tabs and cards through drawSlot, then
 * drawMatchups in view 1. click reuses the same geometry helpers (card, tabRect, arrowX, arrowY),
 * so hit zones match what was drawn. Rename, clear, remove and swap write into the team tag and
 * set TbData.dirty, and leaving or closing saves first.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_7923;

public class TbTeamScreen extends TbScreen {
    /**
     * Index into TbData.teams; every read of the team goes through team() with this index rather
     * than a held reference.
     */
    private final int idx;
    private TbField nameField;
    /**
     * Slot under the cursor in the previous frame, or -1; a hover sound plays only when this
     * changes to a filled card.
     */
    private int lastHotSlot = -1;

    /**
     * Per-slot hover level from 0 to 1, eased each frame in drawSlot and used for lift and border
     * brightness.
     */
    private final float[] hov = new float[6];
    /**
     * Per-slot start time of the slide-in; with the constructor's staggering, slot 0 starts 150 ms
     * after opening and slot 5 starts 600 ms after.
     */
    private final long[] filledAt = new long[6];
    /**
     * Item stacks cached by item id, including the fallback for ids that are invalid or not
     * registered, so each id is resolved at most once.
     */
    private final Map<String, class_1799> icons = new HashMap<>();
    private final Sparks fx = new Sparks(80);
    /**
     * Reference time for the staggered filledAt values.
     */
    private final long openedAt = System.currentTimeMillis();

    private class_4185 bClear;

    public TbTeamScreen(int idx) {
        super(class_2561.method_43471("mirrortrainers.gui.tb_team_title"), 520, 290);
        this.idx = idx;
        // Records this index as the last opened team in the shared TbData state.
        TbData.lastTeam = idx;
        // Fill-Animation staffelt sich: ab 150 ms, je 90 ms pro Slot
        for (int i = 0; i < 6; i++) filledAt[i] = openedAt + 150 + i * 90L;
    }

    /**
     * Looks the team up again on every call, so it always reflects the current TbData.teams entry
     * at idx.
     */
    private class_2487 team() { return TbData.teams.get(idx); }

    @Override
    protected void build() {
        // Action row sits 28 px above the panel's bottom edge.
        int by = py + ph - 28;
        nameField = new TbField(field_22793, px + 10, py + 24, 160, 16, tr("tb_name"));
        nameField.method_1880(24);
        // Seeds the field with the stored Name before the responder is attached, so the initial
        // text is not written back.
        nameField.method_1852(team().method_10558("Name"));
        // Every edit is written back right away; an emptied field stores the tb_unnamed text
        // instead of an empty name, and the dirty flag defers the actual save.
        nameField.method_1863(s -> { team().method_10582("Name", s.isEmpty() ? tr("tb_unnamed") : s); TbData.dirty = true; });
        method_37063(nameField);

        // 5 Buttons: Clear · Export · Test · Send · Back
        int tot = pw - 20 - 16, wClear = tot * 21 / 100, wExp = tot * 29 / 100, wTest = tot * 15 / 100,
                wSend = tot * 18 / 100, wBack = tot - wClear - wExp - wTest - wSend;
        // tot is the row width minus the four 4 px gaps, and wBack takes the remainder so rounding
        // losses don't leave a hole; with tot = 484 the widths come to 101, 140, 72, 87 and 84,
        // plus 16 px of gaps, exactly pw - 20.
        int bx = px + 10;
        // Kept in a field because drawContent swaps its label and colour while a clear is pending.
        bClear = method_37063(class_4185.method_46430(class_2561.method_43470(tr("tb_clear_team")).method_27692(class_124.field_1061),
                b -> clearTeam()).method_46434(bx, by, wClear, 20).method_46431());
        bx += wClear + 4;
        method_37063(class_4185.method_46430(class_2561.method_43470(tr("tb_export")).method_27692(class_124.field_1075),
                b -> export()).method_46434(bx, by, wExp, 20).method_46431());
        bx += wExp + 4;
        method_37063(class_4185.method_46430(class_2561.method_43470("▶ " + tr("tb_test")).method_27692(class_124.field_1065),
                b -> testTeam()).method_46434(bx, by, wTest, 20).method_46431());
        bx += wTest + 4;
        method_37063(class_4185.method_46430(class_2561.method_43470("→ " + tr("tb_send")).method_27692(class_124.field_1060),
                b -> sendTeam()).method_46434(bx, by, wSend, 20).method_46431());
        bx += wSend + 4;
        method_37063(class_4185.method_46430(class_2561.method_43470(tr("back")), b -> back()).method_46434(bx, by, wBack, 20).method_46431());

        TbData.askOwn();
    }

    /**
     * Time of the first Clear click; 0 means no confirmation is pending.
     */
    private long clearAt = 0;

    /**
     * Clearing needs two clicks within 4 seconds; the first only arms it, and drawContent shows
     * the warning overlay while armed.
     */
    private void clearTeam() {
        // An empty team cannot be cleared and never arms the confirmation.
        if (mons(team()).isEmpty()) { Ui.deny(); return; }
        long now = System.currentTimeMillis();
        // Second click inside the window: disarm first so the overlay does not stay up after the
        // list is emptied.
        if (now - clearAt < 4000) {
            clearAt = 0;
            // Replaces the member list with a new empty list rather than removing entries one by
            // one.
            team().method_10566("Mons", new class_2499()); // Team komplett leeren
            TbData.dirty = true;
            Ui.deny();
            toast("✘ " + tr("tb_clear_team"), 0xFF6A6A);
        } else {
            // First click, or a click after the window expired: start a new 4 s window.
            clearAt = now;
            Ui.deny(); // erster Klick: Rückfrage
        }
    }

    private void testTeam() {
        // Testing needs at least one member.
        if (mons(team()).isEmpty()) { Ui.deny(); return; }
        // Pending edits are saved before the arena screen is opened for this team.
        if (TbData.dirty) TbData.saveTeams();
        Ui.click();
        field_22787.method_1507(new TbArenaScreen(idx));
    }

    private void sendTeam() {
        // Sending needs at least one member; pending edits are saved before TbSendScreen is
        // opened.
        if (mons(team()).isEmpty()) { Ui.deny(); return; }
        if (TbData.dirty) TbData.saveTeams();
        Ui.click();
        field_22787.method_1507(new TbSendScreen(idx));
    }

    private void export() {
        // Nothing is exported for an empty team.
        if (mons(team()).isEmpty()) { Ui.deny(); return; }
        // Text built by TbData.showdown is passed to field_1774.method_1455; any Throwable from
        // building or handing it over falls to the catch and shows no success toast.
        try { field_22787.field_1774.method_1455(TbData.showdown(team())); toast("✔ " + tr("tb_exported"), 0x6CFF9A); }
        catch (Throwable e) { Ui.deny(); }
    }

    private void back() {
        // Saves only when something changed, then sends the tb_open request.
        if (TbData.dirty) TbData.saveTeams();
        send("tb_open");
    }

    /**
     * Flushes unsaved edits before the superclass handling runs.
     */
    @Override
    public void method_25432() { if (TbData.dirty) TbData.saveTeams(); super.method_25432(); }

    /**
     * Slot count comes from teamSize, not from the number of members; slots beyond mons.size() are
     * drawn as empty add cards.
     */
    private int slots() { return teamSize(team()); }

    // ---- MATCHUPS-ANSICHT ---------------------------------------------

    private int view = 0; // 0 = Team-Karten, 1 = Stärken-Coach
    /**
     * Equal to the card height used in the three-column grid in card().
     */
    private static final int WH = 103;

    /**
     * Two 56 x 14 tabs with a 4 px gap, right-aligned to px + pw - 10: tab 0 starts at px + pw -
     * 126 and tab 1 at px + pw - 66.
     */
    private int[] tabRect(int k) {
        int w = 56;
        return new int[]{px + pw - 10 - 2 * w - 4 + k * (w + 4), py + 21, w, 14};
    }

    // ---- Karten-Layouts ---------------------------------------------------
    private boolean wide() { return view == 0 && slots() > 4; }
    /**
     * Top edge of the card area, below the name field and tabs.
     */
    private int sy() { return py + 44; }
    /**
     * Height of the card area; portrait cards and the clear-confirmation overlay both use it.
     */
    private int areaH() { return ph - 78; }

    /** {x, y, w, h} je Slot - abhängig vom Layout-Modus. */
    private int[] card(int i) {
        // Returns {x, y, w, h} for slot i in one of three layouts, picked by view and slot count.
        int n = slots();
        if (view == 1) { // Leiste
            // Strip layout: equal cells with 4 px gaps, 58 px tall; with pw = 520 and 6 slots each
            // cell is (500 - 20) / 6 = 80 px wide.
            int w = (pw - 20 - (n - 1) * 4) / n;
            return new int[]{px + 10 + i * (w + 4), sy(), w, 58};
        }
        // Grid layout for 5 or 6 slots: three columns, rows 107 px apart, so slot 4 is in column 1
        // of the second row.
        if (n > 4) { // 5er/6er-Team: Raster mit 3 Spalten - Modelle bleiben sichtbar
            int w = (pw - 20 - 12) / 3;
            // Width (pw - 32) / 3 leaves room for two 6 px gaps; with pw = 520 the columns are 162
            // px wide and start at offsets 10, 178 and 346.
            return new int[]{px + 10 + (i % 3) * (w + 6), sy() + (i / 3) * 107, w, 103};
        }
        // Portrait layout for up to 4 slots, capped at 170 px so a small team does not stretch;
        // with pw = 520 and 2 slots, w = min(170, 247) = 170.
        int w = Math.min(170, (pw - 20 - (n - 1) * 6) / n); // Vollansicht: Breite maximal nutzen
        int total = n * w + (n - 1) * 6;
        // The row is centred: for 2 slots total = 346, so the first card starts at px + 87.
        return new int[]{px + (pw - total) / 2 + i * (w + 6), sy(), w, areaH()};
    }

    /** Position der Links/Rechts-Pfeile auf der Karte. */
    private int arrowY(int[] c) { return c[1] + 44; }
    /**
     * In the grid layout both arrows sit at the card's left, at x + 4 and x + 16; in portrait they
     * sit at the right, at w - 24 and w - 12, 42 px below the remove box.
     */
    private int arrowX(int[] c, boolean left) {
        return wide() ? c[0] + (left ? 4 : 16) : c[0] + c[2] - (left ? 24 : 12);
    }

    private class_1799 icon(String id) {
        // An empty id skips the cache and the registry entirely.
        if (id.isEmpty()) return class_1799.field_8037;
        // computeAbsent stores the fallback too, so a bad id is not parsed again each frame.
        return icons.computeIfAbsent(id, k -> { try { class_2960 y = class_2960.method_60654(k);
            // An id that parses but is not registered yields the fallback; a parse exception is
            // caught and yields the same.
            return class_7923.field_41178.method_10250(y) ? new class_1799(class_7923.field_41178.method_10223(y)) : class_1799.field_8037; }
            catch (Exception e) { return class_1799.field_8037; } });
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        // Frame delta is taken from the spark system first, then passed back to fx.draw at the end
        // of the frame.
        float dt = fx.dt();
        class_2487 team = team();
        // Always true here, so drawSlot always checks ban reasons.
        boolean rk = true;
        drawField(g, nameField, mx, my, t, false);
        class_2499 mons = mons(team);
        // Shows filled members against available slots, for example "4 / 6".
        String cnt = mons.size() + " / " + slots();
        tx(g, cnt, px + 178, py + 28, 0xFFAAB6D4, 0.85f, true);
        // Number of members TbData.rankedBad counts against the team; the warning appears only
        // when it is positive.
        int bad = TbData.rankedBad(team);
        if (bad > 0) {
            // Alpha swings between 50% and 100% of 255 with t.
            float pulse = .75f + .25f * (float) Math.sin(t * .25f);
            // The warning starts 12 px after the count text, and its width is trimmed so it ends
            // 130 px before the right edge, clear of the tabs.
            int hx = px + 178 + tw(cnt, .85f) + 12;
            tx(g, "✘ " + trim(tr("tb_banned_n", bad), px + pw - 10 - 130 - hx, .8f), hx, py + 28,
                    Ui.argb(0xFF6A6A, (int) (255 * pulse)), .8f, true);
        }

        // Ansichts-Tabs
        for (int k = 0; k < 2; k++) {
            // Active tab gets a solid border; inactive ones get alpha 70, or 170 under the cursor.
            int[] r = tabRect(k); boolean on = k == view;
            boolean over = Ui.inside(mx, my, r[0], r[1], r[2], r[3]);
            g.method_25294(r[0]-1, r[1]-1, r[0]+r[2]+1, r[1]+r[3]+1, Ui.argb(0xB06CFF, on ? 255 : 70 + (over ? 100 : 0)));
            g.method_25294(r[0], r[1], r[0]+r[2], r[1]+r[3], on ? Ui.argb(0x6A3FC0, 255) : 0xFF141A2C);
            ctr(g, tr(k == 0 ? "tb_view_team" : "tb_view_match"), r[0]+r[2]/2, r[1]+3, on ? 0xFFFFFFFF : 0xFFAAB6D4, .8f, false);
        }

        // Stays -1 when the cursor is over an empty slot or a gap between cards.
        int hotSlot = -1;
        for (int i = 0; i < slots(); i++) {
            // Slots past the member list are drawn with a null member, which drawSlot renders as
            // an add card.
            drawSlot(g, i, i < mons.size() ? mons.method_10602(i) : null, mx, my, t, rk);
            int[] cr = card(i);
            if (i < mons.size() && Ui.inside(mx, my, cr[0], cr[1], cr[2], cr[3])) hotSlot = i;
        }
        // Hover-Ton NUR wenn der Cursor wirklich auf einer Karte liegt (nicht in den Rand-Zwischenräumen)
        if (hotSlot != lastHotSlot) {
            // The sound is pitched from the member's base stat total.
            if (hotSlot >= 0) hoverSound(memberBst(mons.method_10602(hotSlot)));
            lastHotSlot = hotSlot;
        }
        // Armed means the first Clear click was under 4 s ago and the team still has members; once
        // that lapses clearAt is reset so the state cannot come back.
        boolean armed = System.currentTimeMillis() - clearAt < 4000 && !mons.isEmpty();
        if (!armed) clearAt = 0;
        // The matchup panel would sit under the overlay, so it is skipped while armed.
        if (!armed && view == 1) drawMatchups(g, mons, mx, my, t); // Matchups nur ohne offene Rückfrage
        // Label and colour are set every frame, so they follow the armed state without a separate
        // timer.
        bClear.method_25355(class_2561.method_43470(armed ? tr("tb_clear_sure") : tr("tb_clear_team"))
                .method_27692(armed ? class_124.field_1068 : class_124.field_1061));
        if (armed) { // Bestätigungs-Overlay über den Karten - schützt vor Versehen
            g.method_51452(); RenderSystem.clear(256, class_310.field_1703); // Tiefenpuffer leeren, Overlay liegt oben
            // Darkens the whole card area so the confirmation box stands out.
            g.method_25294(px + 2, sy() - 4, px + pw - 2, sy() + areaH() + 4, 0xE0080A12);
            float pulse = .6f + .4f * (float) Math.sin(t * .5f);
            // Box is 80 px tall and centred in the card area, spanning the panel width minus 10 px
            // each side.
            int y1 = sy() + areaH() / 2 - 40, y2 = y1 + 80, x1 = px + 10, x2 = px + pw - 10;
            g.method_25294(x1, y1, x2, y2, 0xFF1E0A10);
            // Red wash alpha runs from 30 to 70 with the pulse.
            g.method_25294(x1, y1, x2, y2, Ui.argb(0xFF3A3A, (int) (30 + 40 * pulse)));
            // Four 1 px edges make the pulsing border, brightness 150 to 250; the 4 px strip after
            // them marks the left side.
            g.method_25294(x1, y1, x2, y1 + 1, Ui.argb(0xFF4A4A, (int) (150 + 100 * pulse)));
            g.method_25294(x1, y2 - 1, x2, y2, Ui.argb(0xFF4A4A, (int) (150 + 100 * pulse)));
            g.method_25294(x1, y1, x1 + 1, y2, Ui.argb(0xFF4A4A, (int) (150 + 100 * pulse)));
            g.method_25294(x2 - 1, y1, x2, y2, Ui.argb(0xFF4A4A, (int) (150 + 100 * pulse)));
            g.method_25294(x1, y1, x1 + 4, y2, 0xFFFF4A4A);
            int cy = (y1 + y2) / 2;
            ctr(g, "! " + tr("tb_clear_title"), px + pw / 2, cy - 12, 0xFFFFFFFF, 1.1f, true);
            ctr(g, trim(tr("tb_clear_warn"), pw - 50, .8f), px + pw / 2, cy + 3, 0xFFFFC8C8, .8f, true);
        }
        // Sparks are drawn after cards, overlay and matchups, so they sit above all of them.
        fx.draw(g, dt);
        drawEgg(g, t);
    }

    /**
     * Short stat labels in the order used by the EV/IV columns and the nature arrows.
     */
    private static final String[] ST = {"HP", "Atk", "Def", "SpA", "SpD", "Spe"};

    /** Item-Icon, leicht verkleinert gezeichnet. */
    private void itemAt(class_332 g, class_1799 it, int x, int y) {
        // Push and pop around the translate and scale, so the 0.85 scale applies only to this
        // item.
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0);
        g.method_51448().method_22905(0.85f, 0.85f, 1f);
        g.method_51427(it, 0, 0);
        g.method_51448().method_22909();
    }

    /** Feste Pixelpfeile `<` / `>`. */
    private void arrowBtn(class_332 g, int x, int y, boolean left, int mx, int my) {
        // Hover highlight uses the same 10 x 10 box that click tests for arrows.
        boolean hot = Ui.inside(mx, my, x, y, 10, 10);
        g.method_25294(x, y, x + 10, y + 10, hot ? 0xFF3A4A78 : 0xA0101420);
        int c = 0xFFFFFFFF;
        // Three stacked bars of heights 6, 4 and 2 px form the arrow; the left one is mirrored.
        if (left) { g.method_25294(x + 6, y + 2, x + 7, y + 8, c); g.method_25294(x + 5, y + 3, x + 6, y + 7, c); g.method_25294(x + 4, y + 4, x + 5, y + 6, c); }
        else      { g.method_25294(x + 3, y + 2, x + 4, y + 8, c); g.method_25294(x + 4, y + 3, x + 5, y + 7, c); g.method_25294(x + 5, y + 4, x + 6, y + 6, c); }
    }

    /**
     * Draws one card at the geometry card(i) returns, with a translated matrix that is popped on
     * each of the three return paths.
     */
    private void drawSlot(class_332 g, int i, class_2487 m, int mx, int my, float t, boolean rk) {
        int[] cr = card(i);
        int x = cr[0], y = cr[1], w = cr[2], H = cr[3];
        boolean mini = view == 1, wide = wide();
        // Hover covers the whole card, empty slots included, unlike hotSlot in drawContent.
        boolean hot = Ui.inside(mx, my, x, y, w, H);
        // Moves 30% of the way to the target each frame: from 0 the level goes 0.3, 0.51, 0.657
        // and so on.
        hov[i] += ((hot ? 1f : 0f) - hov[i]) * 0.3f; // Hover hebt die Karte sanft an
        float h = hov[i];
        // Fill-Animation: nach dem Öffnen gleitet die Karte von unten ein und rastet ein
        float in = Ui.ease(Math.max(0, Math.min(1, (System.currentTimeMillis() - filledAt[i]) / 350f)));

        g.method_51448().method_22903();
        // The card starts 14 px lower and reaches its place as the fill progress reaches 1;
        // hovering lifts it up to 2 px more.
        g.method_51448().method_46416(0, Math.round((1f - in) * 14 - h * 2), 0);

        int col = m == null ? 0x5A6482 : TbData.originColor(m);
        // Tier comes from the member's base stat total; empty slots use tier 0.
        int tr0 = m == null ? 0 : tier(memberBst(m));
        String ft = m == null ? "normal" : firstType(m);

        // The aura gets at least tier 1, even when the computed tier is 0.
        if (m != null) auraC(g, x, y, w, H, Math.max(1, tr0), h, t, 0xFF000000 | typeRgb(ft)); // Typ-Aura
        // Hover sparks appear only on full cards, not in the strip.
        if (m != null && hot && !mini) typeFx(fx, x, y, w, H, ft, tr0, t); // mehr Leben beim Drüberfahren

        // Border alpha rises from 70, or 120 for a member, by up to 110 with hover.
        g.method_25294(x - 1, y - 1, x + w + 1, y + H + 1, Ui.argb(col, (int) ((m == null ? 70 : 120) + h * 110)));
        g.method_25294(x, y, x + w, y + H, 0xFF121828);
        // Gradient covers at most the top 50 px, so short strip cards are not fully tinted.
        g.method_25296(x, y, x + w, y + Math.min(50, H), Ui.argb(col, 46), 0x121828);

        // Pulse phase is offset by the slot index, so empty slots don't blink together.
        if (m == null) { // leerer Slot: großes Pluszeichen
            int cx = x + w / 2, cy = y + H / 2 - 6;
            float pulse = .6f + .4f * (float) Math.sin(t * .15f + i);
            int a = (int) ((90 + 100 * h) * pulse);
            g.method_25294(cx - 10, cy - 1, cx + 11, cy + 2, Ui.argb(0xFFFFFF, a));
            g.method_25294(cx - 1, cy - 10, cx + 2, cy + 11, Ui.argb(0xFFFFFF, a));
            ctr(g, trim(tr("tb_add"), w - 8, .85f), cx, cy + 18, Ui.argb(0xAAB6D4, 220), .85f, false);
            // Pop before the early return to keep the matrix stack balanced.
            g.method_51448().method_22909();
            return;
        }

        // Species and info are both looked up by the Sp id; info may be null until TbData.askInfo
        // has supplied it.
        TbData.Sp s = TbData.speciesById.get(m.method_10558("Sp"));
        TbData.askInfo(m.method_10558("Sp"));
        TbData.Info info = TbData.info.get(m.method_10558("Sp"));
        TbData.Form f = TbData.formOf(m, info);
        // Fills defaults only when info is available and no ability is stored, so a member without
        // info stays as stored until its info is present.
        if (info != null && m.method_10558("Ab").isEmpty()) TbData.fillDefaults(m, info);
        String[] types = TbData.typesOf(m, f, s);
        String gen = m.method_10558("Gen");
        // Appends a male or female sign only for the exact values MALE and FEMALE.
        String lv = "Lv" + m.method_10550("Lv") + (gen.equals("MALE") ? " \u2642" : gen.equals("FEMALE") ? " \u2640" : "");
        int bs = memberBst(m);
        class_1799 it = icon(m.method_10558("Item"));
        boolean ban = rk && !TbData.bannedReasons(m).isEmpty();

        // Strip card: model, name, level, type icons and marks only; the matrix is popped before
        // the early return.
        if (mini) { // Leiste: klein & kompakt
            PokeView.drawModel(g, view(m), x + 2, y + 3, 40, 40, t, true, false, 325f, 24f);
            fit(g, speciesName(m), x + 43, y + 6, 0xFFFFFFFF, 0.8f, w - 47, true);
            tx(g, lv, x + 43, y + 17, 0xFFAAB6D4, 0.7f, false);
            for (int k = 0; k < types.length; k++) Ui.typeIcon(g, types[k], x + 43 + k * 14, y + 28, 12);
            if (TbData.altFusion(m)) Ui.altMark(g, x + 4, y + 5, 9);
            if (ban) banMark(g, x + 2, y + 3, 40, 40, 0xFF);
            g.method_51448().method_22909();
            return;
        }

        // Both branches give 54, so the model height is the same in either layout.
        int mh = wide ? 54 : 54;
        // Grid card: 52 px model on the left, text starting 58 px in, name trimmed to leave 28 px
        // for the remove box and item.
        if (wide) { // Querformat: Modell links, Infos rechts
            PokeView.drawModel(g, view(m), x + 3, y + 3, 52, 52, t, true, true, 325f, 24f);
            int rx = x + 58;
            fit(g, speciesName(m), rx, y + 5, 0xFFFFFFFF, 0.85f, w - 60 - 28, true);
            tx(g, lv, rx, y + 15, 0xFFAAB6D4, 0.75f, false);
            tx(g, "BST " + bs, rx + tw(lv, .75f) + 6, y + 15, 0xFF000000 | tierRgb(tr0, t), 0.7f, true);
            for (int k = 0; k < types.length; k++) Ui.typeIcon(g, types[k], rx + k * 14, y + 26, 12);
            if (!it.method_7960()) itemAt(g, it, x + w - 20, y + 24);
            if (TbData.altFusion(m)) Ui.altMark(g, x + 6, y + 6, 11);
            if (ban) banMark(g, x + 3, y + 3, 52, 52, 0xFF);
        } else { // Hochformat
            // Portrait card: model across the full width, then name, level line, types and item
            // below it, then the origin pill at y + 97.
            PokeView.drawModel(g, view(m), x + 4, y + 4, w - 8, mh, t, true, true, 325f, 24f);
            fit(g, speciesName(m), x + 5, y + 60, 0xFFFFFFFF, 0.9f, w - 12, true);
            tx(g, lv, x + 5, y + 71, 0xFFAAB6D4, 0.75f, false);
            tx(g, "BST " + bs, x + 8 + tw(lv, .75f) + 2, y + 71, 0xFF000000 | tierRgb(tr0, t), 0.7f, true);
            for (int k = 0; k < types.length; k++) Ui.typeIcon(g, types[k], x + 5 + k * 14, y + 82, 12);
            if (!it.method_7960()) itemAt(g, it, x + w - 20, y + 81);
            // pill returns its drawn width, which places the ban label just to its right.
            int pwid = pill(g, x + 5, y + 97, trim(tr(TbData.originKey(m)), w - 30, .75f), TbData.originColor(m));
            if (ban) tx(g, "✘ " + tr("tb_banned"), x + 5 + pwid + 6, y + 98, 0xFFFF6A6A, 0.75f, true);
            if (TbData.altFusion(m)) Ui.altMark(g, x + 8, y + 8, 12);
            if (ban) banMark(g, x + 4, y + 4, w - 8, mh, 0xFF);
        }

        // Entfernen-Knopf oben rechts
        boolean xHot = Ui.inside(mx, my, x + w - 12, y + 2, 10, 10);
        g.method_25294(x + w - 12, y + 2, x + w - 2, y + 12, xHot ? 0xFFE74C3C : 0xA0101420);
        g.method_25294(x + w - 10, y + 6, x + w - 4, y + 8, 0xFFFFFFFF);

        // Detail text starts beside the model in the grid layout and under it in portrait, from y
        // + 110.
        int bx0 = wide ? x + 58 : x + 5;
        int by = wide ? y + 40 : y + 110;
        // Block 1: Fähigkeit + Wesen; Block 2: 4 Moves; Block 3: EV/IV
        String ab = m.method_10558("Ab");
        // An empty nature is treated as serious.
        String nat = m.method_10558("Nat").isEmpty() ? "serious" : m.method_10558("Nat");
        // Indices into ST for the raised and lowered stat; a negative first index means no arrows
        // are drawn.
        int[] nm = TbData.natureMod(nat);

        // lwA narrows the ability text in the grid layout to the column right of the model.
        int lw = w - 10, lwA = wide ? w - 62 : w - 10;
        tx(g, "◆", bx0, by, 0xFFB06CFF, 0.7f, false);
        tx(g, trim(ab.isEmpty() ? "–" : TbData.capName(ab), lwA - 8, .7f), bx0 + 7, by, 0xFFD8E0F5, .7f, false);
        by += 9;
        String nn = TbData.capName(nat);
        tx(g, "✿", bx0, by, 0xFF6CFFC8, 0.7f, false);
        int nx = bx0 + 7;
        tx(g, nn, nx, by, 0xFFD8E0F5, 0.7f, false); nx += tw(nn, .7f) + 4;
        if (nm[0] >= 0) {
            tx(g, "▲" + ST[nm[0]], nx, by, 0xFF6CFF9A, 0.65f, false); nx += tw("▲" + ST[nm[0]], .65f) + 3;
            tx(g, "▼" + ST[nm[1]], nx, by, 0xFFFF8A6A, 0.65f, false);
        }
        by = wide ? y + 58 : by + 11;
        class_2499 mv = m.method_10554("Mv", 8);
        // Two columns 9 px tall in the grid layout, one column 10 px tall otherwise; for w = 162
        // in the grid, lw = 152 and cw = (152 - 3) / 2 = 74.
        int cols = wide ? 2 : 1, cw = (lw - (cols - 1) * 3) / cols, ch = wide ? 9 : 10;
        for (int k = 0; k < 4; k++) {
            // k % cols picks the column and k / cols the row, so in the grid moves 0 and 1 share
            // the first row.
            int cx = x + 5 + (k % cols) * (cw + 3), cy = by + (k / cols) * (ch + 1);
            // Four cells are always drawn; positions past the stored moves stay dim with a dash.
            TbData.Mv mo = k < mv.size() ? TbData.moves.get(mv.method_10608(k)) : null;
            int tc = mo != null && mo.type != null ? typeRgb(mo.type) : 0x5A6482;
            g.method_25294(cx, cy, cx + cw, cy + ch, k < mv.size() ? 0xFF1A2236 : 0xFF141A2A);
            g.method_25294(cx, cy, cx + 3, cy + ch, Ui.argb(tc, k < mv.size() ? 255 : 70));
            if (k < mv.size()) {
                // Unknown move ids fall back to the stored id, passed through capName.
                String mn = mo != null ? mo.name : TbData.capName(mv.method_10608(k));
                String pw2 = (mo != null && mo.pow > 0) ? String.valueOf(mo.pow) : "";
                // Power is shown only for moves with positive power and only outside the grid
                // layout; its width is reserved before the name is trimmed.
                int pwW = !pw2.isEmpty() && !wide ? tw(pw2, 0.6f) + 3 : 0; // Stärke rechtsbündig (nur Vollansicht - Platz)
                tx(g, trim(mn, cw - 7 - pwW, .7f), cx + 5, cy + (wide ? 1 : 1), 0xFFFFFFFF, 0.7f, false);
                if (pwW > 0) tx(g, pw2, cx + cw - pwW + 1, cy + 2, 0xFF8892AC, 0.6f, false);
            } else tx(g, "–", cx + 5, cy + 1, 0xFF5A6482, 0.7f, false);
        }

        by += (wide ? 2 * (ch + 1) : 4 * (ch + 1)) + 3;
        // Moves take 2 rows in the grid layout and 4 in portrait, each ch + 1 apart, plus 3 px
        // before the stat table.
        int[] ev = TbData.fix6(m.method_10561("Ev")), iv = m.method_10561("Iv");
        // Six equal columns after a 12 px label gutter, for example (152 - 12) / 6 = 23 px each.
        int c6 = (lw - 12) / 6, ex = x + 5 + 12;                    // 12 px Platz für die EV/IV-Beschriftung
        tx(g, "EV", x + 5, by + 8, 0xFF8892AC, .55f, false);
        tx(g, "IV", x + 5, by + 15, 0xFF8892AC, .55f, false);
        for (int k = 0; k < 6; k++) {
            int cx = ex + k * c6;
            ctr(g, ST[k], cx + c6 / 2, by, 0xFF000000 | TbData.STAT_COL[k], .55f, false);
            ctr(g, String.valueOf(ev[k]), cx + c6 / 2, by + 8,
                    ev[k] > 0 ? 0xFF000000 | TbData.STAT_COL[k] : 0xFF5A6482, .6f, false);
            // With fewer than six stored IVs every column shows 31; 31 is dimmed and any other
            // value is highlighted.
            int v = iv.length >= 6 ? iv[k] : 31;
            ctr(g, String.valueOf(v), cx + c6 / 2, by + 15, v == 31 ? 0xFF6A7494 : 0xFFFFC85A, .6f, false);
        }

        int ay = arrowY(cr);
        // Left arrow for every member but the first, right arrow for every member but the last;
        // empty slots never reach this point.
        if (i > 0) arrowBtn(g, arrowX(cr, true), ay, true, mx, my);                       // ⯇
        if (i < mons(team()).size() - 1) arrowBtn(g, arrowX(cr, false), ay, false, mx, my); // ⯈
        g.method_51448().method_22909();
    }

    // ---- SYNERGIE-/MATCHUP-COACH ---------------------------------------
    // 18 Angriffstypen × Teammitglieder: jede Zelle zeigt den Schaden, den das Mitglied durch den Typ nimmt.
    // Schwächen/Resistenzen werden je Typ ausgezählt; ein ★ zeigt, dass ein Move des Teams den Typ super-effektiv trifft.
    // Hoverbare Kacheln, passend zur übrigen Team Builder UI.

    private final int[] mWeak = new int[18], mRes = new int[18];
    /**
     * Per attack type: whether at least one damaging team move hits it super effectively.
     */
    private final boolean[] mCover = new boolean[18];
    private final float[][] mMul = new float[18][6]; // Schaden eines Angriffstyps gegen jedes Teammitglied
    private final String[] mName = new String[6];
    /**
     * mFrame throttles recomputation; pwLast is the average the bar last animated towards;
     * mHotLast is the hovered type tile, -1 for none.
     */
    private int mCount = 0, mFrame = 0, pwLast = -1, mHotLast = -1;
    /**
     * pwDisp is the shown value, pwStart the value the current animation began from and pwProg its
     * 0..1 progress; the a* fields smooth the summary counts.
     */
    private float pwDisp = 0, pwStart = 0, pwProg = 0, aCover = 0, aWeakN = 0, aResN = 0;
    private long pwT = 0, pwPulse = 0;
    /**
     * Time each power tier first lit during the current animation, 0 while unlit; drives the pop
     * effect.
     */
    private final long[] tierAt = new long[6];
    private boolean pwDone = false;

    /**
     * Rebuilds the per-type counts and multipliers from scratch; only the first six members are
     * considered, matching the six columns of mMul.
     */
    private void computeMatchups(class_2499 mons) {
        Arrays.fill(mWeak, 0); Arrays.fill(mRes, 0); Arrays.fill(mCover, false);
        mCount = Math.min(6, mons.size());
        for (int i = 0; i < mCount; i++) {
            class_2487 m = mons.method_10602(i);
            TbData.Sp s = TbData.speciesById.get(m.method_10558("Sp"));
            TbData.Form f = TbData.formOf(m, TbData.info.get(m.method_10558("Sp")));
            String[] types = TbData.typesOf(m, f, s);
            mName[i] = speciesName(m);
            for (int k = 0; k < 18; k++) {
                float mu = TbData.mult(TbData.TYPES[k], types);
                mMul[k][i] = mu;
                // Example: if three members take x2 from a type and one takes x0.5, mWeak is 3 and
                // mRes is 1, so the tile shows −2 in the stronger red.
                if (mu >= 2) mWeak[k]++; else if (mu < 1) mRes[k]++; // Immunität (×0) zählt als Resistenz
            }
            for (class_2520 e : m.method_10554("Mv", 8)) { // ★: trifft ein Offensivmove dieses Mitglieds den Typ super-effektiv?
                TbData.Mv mv = TbData.moves.get(e.method_10714());
                // Only moves with positive power count, and each is tested against every type as a
                // single-type target.
                if (mv != null && mv.pow > 0)
                    for (int k = 0; k < 18; k++) if (TbData.mult(mv.type, new String[]{TbData.TYPES[k]}) >= 2f) mCover[k] = true;
            }
        }
    }

    // Untergrenzen / Obergrenzen der 6 BST-Stufen
    private static final int[] PW_LO = {0, 300, 400, 500, 600, 700};
    /**
     * Tier k spans PW_LO[k] up to PW_HI[k]; the last tier starts at 700.
     */
    private static final int[] PW_HI = {300, 400, 500, 600, 700, 750};
    /**
     * Checked from the bottom up: 0 or less, then at most 0.25, then below 1; then from the top: 4
     * or more, 2 or more; anything else counts as neutral.
     */
    private static int mulColor(float mu) { // 0=immun · ¼/½=resistent · 1=neutral · 2=super · 4=zweifach super
        return mu <= 0 ? 0xFF5AB4FF : mu <= .25f ? 0xFF1FA85A : mu < 1 ? 0xFF3FD07A
                : mu >= 4 ? 0xFFFF2A2A : mu >= 2 ? 0xFFFF8A5C : 0xFF3A425C;
    }
    private static String mulText(float mu) { // ¼/½/×N
        // Exact 0.25 and 0.5 get fraction labels; values of 4 or more read x4 and values of 2 or
        // more read x2.
        return mu <= 0 ? "×0" : mu == .25f ? "×¼" : mu == .5f ? "×½" : mu >= 4 ? "×4" : mu >= 2 ? "×2" : "×1";
    }

    private void drawMatchups(class_332 g, class_2499 mons, int mx, int my, float t) {
        // Panel starts 10 px below the 58 px strip cards of view 1.
        int x0 = px + 10, y0 = sy() + 58 + 10;
        // Post-increment makes the very first call compute, then every eighth frame after it.
        if (mFrame++ % 8 == 0) computeMatchups(mons); // nur alle 8 Frames neu berechnen
        // At least 1 so the segment width divides safely with an empty team.
        int n = Math.max(1, mCount);
        tx(g, tr("tb_matchups"), x0, y0, 0xFFFFFFFF, .9f, true);
        int lx = x0 + tw(tr("tb_matchups"), .9f) + 12; // kompakte Legende neben dem Titel
        float[] key = {4, 2, 1, .5f, .25f, 0};
        for (float kv : key) {
            // Legend swatches for the six sample multipliers, each followed by its label.
            g.method_25294(lx, y0 + 1, lx + 7, y0 + 8, 0xFF000000 | mulColor(kv) & 0xFFFFFF);
            String lt = mulText(kv);
            tx(g, lt, lx + 10, y0, 0xFF9AA6C4, .7f, false); lx += 14 + tw(lt, .7f) + 5;
        }

        // 18 columns across pw - 20; with pw = 520 each column is 27 px, a 25 px tile plus a 2 px
        // gap.
        int cw = (pw - 20) / 18, th = 50, ty = y0 + 13, hot = -1;
        for (int k = 0; k < 18; k++) if (Ui.inside(mx, my, x0 + k * cw, ty, cw - 2, th)) hot = k;
        // Hover sound plays on entering a new tile, at a fixed value of 450.
        if (hot != mHotLast) { if (hot >= 0) hoverSound(450); mHotLast = hot; }
        float aw = 0, ar = 0, ac = 0;

        for (int k = 0; k < 18; k++) {
            int x = x0 + k * cw, w = cw - 2;
            boolean over = k == hot;
            // Positive means more members weak than resistant; this picks the tint and the sign of
            // the number.
            int net1 = mWeak[k] - mRes[k];
            int tint = net1 > 0 ? 0xFF6A4A : net1 < 0 ? 0x6CFF9A : 0x5A6482;
            g.method_25294(x, ty, x + w, ty + th, Ui.argb(0x0C1120, 215)); // abgedunkelte Kachel
            // Neutral tiles get a faint tint; others are stronger, and stronger again when
            // hovered.
            g.method_25294(x, ty, x + w, ty + th, Ui.argb(tint, net1 == 0 ? 10 : 24 + (over ? 26 : 0)));
            int phase = Math.max(0, Math.min(3, (int) ((t - k * 1.5f) / 3f)));
            Ui.typeIcon(g, TbData.TYPES[k], x + (w - 14) / 2, ty + 3 - (over ? 1 : 0), 14);

            // ein Segment je Teammitglied
            int sgW = (w - 4 - (n - 1)) / n;
            for (int i = 0; i < mCount; i++) {
                int sx = x + 2 + i * (sgW + 1);
                g.method_25294(sx, ty + 21, sx + sgW, ty + 29, mulColor(mMul[k][i]));
                g.method_25294(sx, ty + 21, sx + sgW, ty + 22, 0x40FFFFFF); // glänzende Oberkante
            }
            // With no members the row shows one plain placeholder bar.
            if (mCount == 0) g.method_25294(x + 2, ty + 21, x + w - 2, ty + 29, 0xFF1A2036);

            // Minus marks a net weakness, so net1 = 2 reads "−2"; net1 of 2 or more turns the text
            // deeper red.
            String ns = net1 > 0 ? "−" + net1 : net1 < 0 ? "+" + (-net1) : "0"; // Netto: − = mehr Schwächen, + = mehr Resistenzen
            ctr(g, ns, x + w / 2, ty + 33, net1 > 0 ? (net1 >= 2 ? 0xFFFF4D4D : 0xFFFF9A6A) : net1 < 0 ? 0xFF6CFF9A : 0xFF6A7494, .8f, true);

            if (mCover[k]) { // ★ Ring + Stern - ein Move deines Teams erwischt diesen Typ SUPER-EFFEKTIV
                // Gold frame alpha pulses from 80 to 220, phase-shifted per type.
                int ga = 150 + (int) (70 * Math.sin(t * .2f + k * .7f));
                g.method_25294(x, ty, x + w, ty + 1, Ui.argb(0xFFD166, ga));
                g.method_25294(x, ty + th - 1, x + w, ty + th, Ui.argb(0xFFD166, ga));
                g.method_25294(x, ty, x + 1, ty + th, Ui.argb(0xFFD166, ga));
                g.method_25294(x + w - 1, ty, x + w, ty + th, Ui.argb(0xFFD166, ga));
                ctr(g, "★", x + w / 2, ty + 41, 0xFFFFD166, .7f, false);
                ac++;
            } else if (over) g.method_25294(x, ty, x + w, ty + 1, 0x60FFFFFF);
            // Tallies this frame's covered, net-weak and net-resistant types for the summary
            // chips.
            if (net1 > 0) aw++; if (net1 < 0) ar++;
        }
        // Each count moves 20% toward this frame's value, so the rounded chips change gradually.
        aCover += (ac - aCover) * .2f; aWeakN += (aw - aWeakN) * .2f; aResN += (ar - aResN) * .2f;

        // Detail-Leiste
        int dy = ty + th + 5;
        g.method_25294(x0, dy, px + pw - 10, dy + 14, 0xFF10162A);
        // With a hovered tile the bar lists each member's multiplier and stops before a chip would
        // pass the right edge; otherwise it shows the three summary counts and a hint.
        if (hot >= 0) {
            tx(g, TbData.capName(TbData.TYPES[hot]), x0 + 4, dy + 3, 0xFF000000 | typeRgb(TbData.TYPES[hot]), .8f, true);
            int cx = x0 + 8 + tw(TbData.capName(TbData.TYPES[hot]), .8f) + 6;
            for (int i = 0; i < mCount; i++) {
                String c = mName[i] + " " + mulText(mMul[hot][i]);
                if (cx + tw(c, .7f) > px + pw - 14) break;
                g.method_25294(cx - 2, dy + 2, cx - 1, dy + 12, mulColor(mMul[hot][i]));
                tx(g, c, cx + 2, dy + 4, mMul[hot][i] == 1 ? 0xFF8892AC : 0xFFFFFFFF, .7f, false);
                cx += tw(c, .7f) + 10;
            }
            if (mCover[hot]) tx(g, "★ " + tr("tb_covered"), px + pw - 14 - tw("★ " + tr("tb_covered"), .7f), dy + 4, 0xFFFFD166, .7f, false);
        } else {
            String[] chips = {"★ " + Math.round(aCover) + "/18 " + tr("tb_covered"),
                    "▼ " + Math.round(aWeakN) + " " + tr("tb_weak"), "▲ " + Math.round(aResN) + " " + tr("tb_resist")};
            int[] cc = {0xFFFFD166, 0xFFFF8A5C, 0xFF6CFF9A};
            int cx = x0 + 6;
            for (int q = 0; q < 3; q++) { tx(g, chips[q], cx, dy + 4, cc[q], .75f, true); cx += tw(chips[q], .75f) + 16; }
            String hint = tr("tb_match_hint");
            tx(g, trim(hint, px + pw - 14 - cx, .7f), cx, dy + 4, 0xFF6A7494, .7f, false);
        }

        // --- Power-Balken: 6 Stufen, lädt animiert auf den BST-Schnitt des Teams --
        int avg = teamBst(team());
        // Cleared each frame and set only when the bar is drawn, so click never uses a stale
        // rectangle.
        pwRect = null;
        int my0 = dy + 20;
        if (avg > 0) {
            long nowN = System.nanoTime();
            // Real elapsed time, capped at 0.1 s, so a long pause can't jump the animation; 0 on
            // the first frame.
            float dtp = pwT == 0 ? 0 : Math.min(0.1f, (nowN - pwT) / 1e9f);
            pwT = nowN;
            // A changed average restarts the run from the value currently shown and clears the
            // tier pops.
            if (pwLast != avg) { pwStart = pwDisp; pwLast = avg; pwProg = 0; pwDone = false; Arrays.fill(tierAt, 0); }
            boolean wasLoading = pwProg < 1;
            // Full run takes 2.6 s; ek = 1 - (1 - p)^3, so at p = 0.5, ek = 0.875 and going from 0
            // to 520 shows 455.
            pwProg = Math.min(1, pwProg + dtp / 2.6f); // ca. 2,6 s, kubisch abbremsend
            float ek = 1 - (float) Math.pow(1 - pwProg, 3);
            pwDisp = pwStart + (avg - pwStart) * ek;
            boolean loading = pwProg < 1;
            // counterTick is fed a 0..1 fraction while loading; powerDone fires once, in the frame
            // loading ends, and starts the number bounce.
            if (loading) counterTick(pwDisp / 750f);
            else if (wasLoading && !pwDone) { pwDone = true; pwPulse = System.currentTimeMillis(); powerDone(avg); }

            int shownTier = tier(Math.round(pwDisp));
            // Six tiles with 4 px gaps fill pw - 40 plus 20 px of gaps.
            int lw2 = (pw - 20 - 20) / 6, lh = 22;
            long now = System.currentTimeMillis();
            for (int q = 0; q < 6; q++) {
                int cx = x0 + q * (lw2 + 4);
                // A tier lights once the shown value reaches its lower bound; tier 0 also needs a
                // value above 0.
                boolean lit = pwDisp >= PW_LO[q] && (q > 0 || pwDisp > 0); // ein leeres Team zündet keine Stufe
                // First frame a tier lights: stamp the time, and for tiers above 0 emit two bursts
                // of sparks.
                if (lit && tierAt[q] == 0) { // erreicht → pop
                    tierAt[q] = now;
                    if (q > 0) { // Funken beim Erreichen der Stufe
                        fx.emit(cx + lw2 / 2f, my0 + lh / 2f, 0, -14, .8f, 1.6f, 0f, 0xFF000000 | tierRgb(q, t), 3); // glimmendes Aufsteigen
                        fx.emit(cx + lw2 / 2f, my0, 0, -20, .9f, 1.5f, 40f, 0xFFFFFFFF, 2); // weißer Kern
                    }
                }
                // Pop fades from 1 to 0 over 500 ms: at 250 ms pop is 0.5 and grow rounds to 2 px.
                float pop = tierAt[q] == 0 ? 0 : Math.max(0, 1 - (now - tierAt[q]) / 500f); // Pop-Animation über 500 ms
                int rgb = tierRgb(q, t) & 0xFFFFFF;
                // The tier containing the shown value gets full border alpha; other lit tiers use
                // 140.
                boolean cur = q == shownTier;
                int grow = Math.round(pop * 3f); // wächst beim Pop um bis zu 3 px
                g.method_25294(cx - grow, my0 - grow, cx + lw2 + grow, my0 + lh + grow, Ui.argb(rgb, lit ? (cur ? 255 : 140) : 40));
                g.method_25294(cx + 1 - grow, my0 + 1 - grow, cx + lw2 - 1 + grow, my0 + lh - 1 + grow, lit ? Ui.argb(rgb, cur ? 120 : 55) : 0xFF0F1424);
                g.method_25294(cx + 1 - grow, my0 + 1 - grow, cx + lw2 - 1 + grow, my0 + 3 - grow, Ui.argb(0xFFFFFF, lit ? 50 : 8));
                ctr(g, tr("tb_pw" + q), cx + lw2 / 2, my0 + 4, lit ? 0xFFFFFFFF : 0xFF4A5470, .75f, lit);
                ctr(g, PW_LO[q] + "+", cx + lw2 / 2, my0 + 13, lit ? Ui.argb(rgb, 255) : 0xFF3A4260, .6f, false);
                if (cur && !loading) { int ba = 90 + (int) (80 * Math.sin(t * .3f)); // Puls erst nach dem Laden
                    g.method_25294(cx, my0 + lh, cx + lw2, my0 + lh + 1, Ui.argb(rgb, ba)); }
            }

            // Balken
            int bx = x0, by = my0 + lh + 7, bw = pw - 20 - 70, bh = 11;
            // Remembered for click, which resets the animation on this rectangle plus a 2 px
            // margin.
            pwRect = new int[]{bx, by, bw, bh};
            boolean over = Ui.inside(mx, my, bx - 2, by - 2, bw + 4, bh + 4);
            g.method_25294(bx - 1, by - 1, bx + bw + 1, by + bh + 1, over ? Ui.argb(tierRgb(shownTier, t) & 0xFFFFFF, 220) : 0xFF2A3350);
            g.method_25294(bx, by, bx + bw, by + bh, 0xFF0B1020);
            // Scale tops out at 750, so an average of 525 fills 70% of bw; pwDisp drives both this
            // and the number.
            int fillW = Math.round(bw * Math.min(1f, pwDisp / 750f)); // Balken UND Zahl wachsen mit EXAKT denselben Werten
            for (int c = 0; c < fillW; c += 2) {                                 // in 2-px-Kacheln fließt die Rangfarbe durch
                // Each 2 px chunk takes the tier colour of the value at its own position, so the
                // fill shows the tier bands it has passed.
                int tc = tier(Math.round(c / (float) bw * 750f));
                g.method_25294(bx + c, by, bx + Math.min(fillW, c + 2), by + bh, 0xFF000000 | tierRgb(tc, t));
            }
            g.method_25294(bx, by, bx + fillW, by + 3, Ui.argb(0xFFFFFF, 60));
            // Dark 1 px ticks at 300 to 700, the inner tier bounds.
            for (int v = 300; v <= 700; v += 100) g.method_25294(bx + Math.round(bw * v / 750f), by, bx + Math.round(bw * v / 750f) + 1, by + bh, 0x80000000); // Trennstriche an den Stufengrenzen
            if (loading) { // Glanzstreifen und Funken beim Laden
                // While loading, a 12 px highlight sweeps across the filled part; outside that it
                // is clipped away.
                int sx = bx + (int) ((t * 4) % (fillW + 18)) - 14;
                int a1 = Math.max(bx, sx), a2 = Math.min(bx + fillW, sx + 12);
                if (a2 > a1) g.method_25294(a1, by, a2, by + bh, Ui.argb(0xFFFFFF, 130));
                // Sparks come off the bar head on every other time unit while loading.
                if (t % 2f < 1f) fx.emit(bx + fillW, by + bh / 2f, (float) (Math.random() - .5f) * 30f, -20f - (float) Math.random() * 20f, .6f, 1.4f, 60f, 0xFF000000 | tierRgb(shownTier, t), 1);
            } else { // ruhender Glanz
                int sh = bx + (int) ((t * 1.6f) % (bw + 30)) - 15;
                int s1 = Math.max(bx, sh), s2 = Math.min(bx + fillW, sh + 8);
                if (s2 > s1) g.method_25294(s1, by, s2, by + bh, Ui.argb(0xFFFFFF, 55));
            }
            if (fillW > 0) g.method_25294(bx + fillW - 1, by - 2, bx + fillW + 1, by + bh + 2, 0xFFFFFFFF); // Kopf
            // For 450 ms after powerDone the number scale follows a half sine from 1.5 up to 1.85
            // at 225 ms and back.
            float pl = System.currentTimeMillis() - pwPulse < 450
                    ? 1.5f + .35f * (float) Math.sin(Math.PI * (System.currentTimeMillis() - pwPulse) / 450) : 1.5f; // Zahl federt nach dem Laden kurz auf
            String num = String.valueOf(Math.round(pwDisp));
            int nxr = bx + bw + 12;
            tx(g, num, nxr, by - 4 - (pl > 1.5f ? 2 : 0), 0xFF000000 | tierRgb(shownTier, t), pl, true);
            tx(g, tr("tb_charge"), nxr, by + 11, 0xFF6A7494, .6f, false);
        }
    }

    /**
     * Bar rectangle from the last drawMatchups frame, or null when no bar was drawn.
     */
    private int[] pwRect;

    @Override
    protected boolean click(double mx, double my, int button) {
        // Click order matters: bar first, then tabs, then cards, and the first hit returns true
        // without passing on.
        class_2499 mons = mons(team());
        // Klick auf den Balken setzt den Zähler auf 0 zurück und lädt neu
        if (view == 1 && pwRect != null && Ui.inside(mx, my, pwRect[0] - 2, pwRect[1] - 2, pwRect[2] + 4, pwRect[3] + 4)) {
            // Restarts the bar from 0 toward the same average; pwLast stays the same, so the next
            // frame keeps this restart.
            pwStart = 0; pwDisp = 0; pwProg = 0; pwDone = false; return true;
        }
        for (int k = 0; k < 2; k++) { int[] r = tabRect(k);        // Ansichts-Tabs
            // A click on the active tab is taken but changes nothing.
            if (Ui.inside(mx, my, r[0], r[1], r[2], r[3])) { if (view != k) { view = k; Ui.click(); } return true; } }
        for (int i = 0; i < slots(); i++) {
            int[] cr = card(i);
            int x = cr[0], y = cr[1], w = cr[2];
            if (!Ui.inside(mx, my, x, y, w, cr[3])) continue;

            // An empty slot opens the picker with the insertion index mons.size(), so a picked
            // member is appended after the existing ones.
            if (i >= mons.size()) { Ui.click(); field_22787.method_1507(new TbPickScreen(idx, mons.size())); return true; }

            // Remove and arrow zones are tested before the editor opens, so hitting them does not
            // also open the editor.
            if (view == 0) { // die Bearbeitungs-Werkzeugleisten gibt es NUR in der Vollansicht
                if (Ui.inside(mx, my, x + w - 12, y + 2, 10, 10)) { removeAt(i); return true; }

                int ay = arrowY(cr); // Pfeile tauschen mit dem Nachbarn
                if (i > 0 && Ui.inside(mx, my, arrowX(cr, true), ay, 10, 10)) { swap(i, i - 1); return true; }
                // Right arrow only when a member follows, the same rule drawSlot uses to show it.
                if (i < mons.size() - 1 && Ui.inside(mx, my, arrowX(cr, false), ay, 10, 10)) { swap(i, i + 1); return true; }
            }

            Ui.click();
            // Any other click on a filled card, and any card click in view 1, opens the editor for
            // that member.
            field_22787.method_1507(new TbEditScreen(idx, i));
            return true;
        }
        return super.click(mx, my, button);
    }

    private void removeAt(int i) {
        // Builds a new list without index i and stores it under Mons; later members move down one
        // place.
        class_2499 mons = mons(team()), out = new class_2499();
        for (int k = 0; k < mons.size(); k++) if (k != i) out.add(mons.method_10534(k));
        team().method_10566("Mons", out);
        TbData.dirty = true;
        Ui.deny();
    }

    private void swap(int a, int b) {
        class_2499 mons = mons(team()), out = new class_2499();
        // Builds a list with positions a and b exchanged: swap(1, 2) on [A, B, C] gives [A, C, B].
        for (int k = 0; k < mons.size(); k++) out.add(mons.method_10534(k == a ? b : k == b ? a : k));
        team().method_10566("Mons", out);
        TbData.dirty = true;
        Ui.click();
    }
}
