/*
 * Builds a standings screen from a data compound for casual or ranked play. The constructor copies
 * each entry of the "Rows" list into a Row, along with the player's own totals and position.
 * drawContent then redraws everything each frame from those rows and the time since the screen
 * opened. Entries 0–2 rise onto a three-column podium, entries 3 and up fill a six-row list whose
 * scroll offset is shared by the scroll bar, drag and wheel handlers, and a bottom line shows the
 * hovered entry or else the player. Spark particles come from the podium on a timer and on clicks
 * and are drawn last.
 */
package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/**
 * Leaderboard screen for the casual or ranked standings: a podium for the top three,
 * a scrollable list for rank 4 and below, and a record line for the hovered entry
 * (or the player's own entry when nothing is hovered).
 */
public class BoardScreen extends GymScreenBase {
    @Override protected String menuTrack() { return "mirrortrainers:music.menu_ranked"; }
    /**
     * Height in pixels of one list row; each drawn row uses ROW - 2, which leaves a 2-pixel gap
     * between rows.
     */
    private static final int ROW = 17;
    /**
     * Number of list rows shown at once; together with the count of entries past the podium it
     * bounds the scroll offset.
     */
    private static final int VISIBLE = 6;
    /**
     * Colours indexed by tier 0–5; only casual rows use them, because ranked rows take their
     * colour from the data.
     */
    private static final int[] TIER_COL = {
            0x808AA8, 0xA06BFF, 0x3FA9F5, 0x4CD9A0, 0xFFD166, 0xFF6A2A
    };
    /**
     * Frame and pedestal colours for places 1, 2 and 3, indexed by entry index 0–2.
     */
    private static final int[] MEDAL = {0xFFD166, 0xC9D3E3, 0xD08A4E};

    /**
     * One board entry with wins, losses, streak (s) and b from the data, plus the ranked Elo, rank
     * text, colour and champion flag; wr() returns 0 for an entry with no games instead of
     * dividing by zero.
     */
    private static final class Row { String name; String rank = ""; UUID id; int w; int l; int s; int b; int elo; int rcol = 0xFFD166; boolean champ; boolean ranked; int games() { return w + l; } float wr() { return games() == 0 ? 0 : w / (float) games(); }
        /**
         * Casual entries use the win/loss tiers below. Ranked entries get 5 for a champion, else
         * Elo bands: for example, 2500 gives 3 and anything under 1000 gives 1, so a ranked entry
         * never reaches tier 0.
         */
        int tier() { if (!ranked) return BoardScreen.tier(w, l, s); if (champ) return 5; return elo >= 3000 ? 4 : elo >= 2000 ? 3 : elo >= 1000 ? 2 : 1; }
        int col() { return ranked ? rcol : TIER_COL[tier()]; }
        /**
         * For casual entries the aura key is built from the tier, so tier 3 looks up the key
         * ending in "aura3".
         */
        String tag() { return ranked ? rank : class_2561.method_43471("mirrortrainers.gui.casual_aura" + tier()).getString(); }
        /**
         * Decides between the stats line and the "none" text; a ranked entry with Elo but no games
         * still counts as having data.
         */
        boolean any() { return ranked ? (games() > 0 || elo > 0) : games() > 0; } }

    /**
     * Checks from the highest tier down: 0 without games, 5 for a streak of 5 or more, then
     * thresholds on game count and win rate. For example, 8–2 is 10 games at 0.8, giving 4; 2–1 is
     * about 0.67 over 3 games, giving 3; 1–3 is 0.25, giving 1.
     */
    static int tier(int w, int l, int s) {
        int g = w + l; if (g == 0) return 0; float wr = w / (float) g;
        if (s >= 5) return 5; if (g >= 10 && wr >= 0.75f) return 4;
        if (g >= 3 && wr >= 0.60f) return 3; if (wr >= 0.40f) return 2; return 1;
    }

    /**
     * Entries in the order received: index 0–2 fill the podium and index 3 and up fill the list,
     * so index + 1 is the displayed place.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * total fills the subtitle count; myPos is the player's place, printed as "-" when it is zero
     * or below.
     */
    private final int total; private final int myPos; private final boolean ranked;
    private final Row me = new Row();

    private final Sparks fx = new Sparks(150);
    private final ScrollBar bar = new ScrollBar();
    /**
     * Opening time; the age measured from it drives every intro animation as well as the emit and
     * chime gates.
     */
    private final long born = System.currentTimeMillis();
    /**
     * Time of the last podium emission, which keeps batches at least 110 ms apart.
     */
    private long lastEmit = 0;
    /**
     * scroll is the first list row shown, counted after the podium; hov is the hovered entry
     * index, or -1 for none, and is reset every frame.
     */
    private int scroll = 0, hov = -1;
    private boolean chimed = false;

    public BoardScreen(class_2487 data, boolean ranked) {
        super(class_2561.method_43471(ranked ? "mirrortrainers.gui.ranked_board_title" : "mirrortrainers.gui.casual_board_title"), 440, 300);
        this.ranked = ranked;
        this.accent = ranked ? 0xFF6A88 : 0xFFD166;
        // Ranked fields are read only for ranked boards, and the colour string is parsed by Ui.hex
        // and masked to its low 24 bits. If reading "Id" throws, a random UUID is used, so the
        // head still draws with some skin.
        for (class_2520 t : data.method_10554("Rows", 10)) { class_2487 c = (class_2487) t; Row r = new Row(); r.ranked = ranked; r.name = c.method_10558("Name"); if (ranked) { r.elo = c.method_10550("Elo"); r.rank = c.method_10558("Rank"); r.rcol = Ui.hex(c.method_10558("Color")) & 0xFFFFFF; r.champ = c.method_10577("Champ"); } try { r.id = c.method_25926("Id"); } catch (Throwable e) { r.id = UUID.randomUUID(); } r.w = c.method_10550("W"); r.l = c.method_10550("L"); r.s = c.method_10550("S"); r.b = c.method_10550("B"); rows.add(r); }
        total = data.method_10550("Total"); myPos = data.method_10550("MyPos");
        // The player's totals come from separate My* keys rather than from the rows, so they show
        // even when the player is not among the listed entries.
        me.ranked = ranked; me.w = data.method_10550("MyW"); me.l = data.method_10550("MyL"); me.s = data.method_10550("MyS"); me.b = data.method_10550("MyB"); if (ranked) { me.elo = data.method_10550("MyElo"); me.rank = data.method_10558("MyRank"); me.rcol = Ui.hex(data.method_10558("MyColor")) & 0xFFFFFF; me.champ = data.method_10577("MyChamp"); }
        // The name and id come from the local player; without one, the name is empty and the id is
        // random.
        class_746 pl = class_310.method_1551().field_1724;
        me.name = pl == null ? "" : pl.method_7334().getName();
        me.id = pl == null ? UUID.randomUUID() : pl.method_5667();
    }

    @Override protected void build() {
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"), b -> send("r_open"))
                .method_46434(px + 10, py + ph - 26, 80, 20).method_46431());
    }

    // --- Allgemeines ---------------------------------------------------------------------

    // cubic ease-out with the input clamped to [0, 1]
    private static float ease(float t) { t = Math.max(0, Math.min(1, t)); float u = 1 - t; return 1 - u * u * u; }

    /** Draws text at (x, y), scaled by {@code sc} around that point. */
    private void tx(class_332 g, String s, int x, int y, int col, float sc, boolean shadow) {
        // Push before and pop after, so the translate and scale affect only this text.
        g.method_51448().method_22903();
        g.method_51448().method_46416((float) x, (float) y, 0.0f);
        g.method_51448().method_22905(sc, sc, 1.0f);   // scale about the translated origin -> lands at (x,y)
        // Drawn at the origin because the translation has already moved it to (x, y).
        g.method_51439(field_22793, class_2561.method_43470(s), 0, 0, col, shadow);
        g.method_51448().method_22909();
    }

    /** Truncates {@code s} so that it fits {@code maxW} once drawn at scale {@code sc}. */
    private String fit(String s, float maxW, float sc) { return field_22793.method_27523(s, (int) (maxW / sc)); }

    /**
     * Fills an approximate disc of radius rr with 2-pixel-high strips whose half-width is sqrt(rr²
     * - y²), raising alpha to at least 4. Example: rr 26 at y = -10 gives a half-width of 24.
     */
    private static void glow(class_332 g, int cx, int cy, int rr, int col, int op) {
        int c = Ui.argb(col, Math.max(4, op));
        for (int y = -rr; y < rr; y += 2) { int wd = (int) Math.sqrt((double) rr * rr - (double) y * y); g.method_25294(cx - wd, cy + y, cx + wd, cy + y + 2, c); }
    }

    // --- Podium ---------------------------------------------------------------------

    // framed skin face
    private void head(class_332 g, UUID id, int x, int y, int size, int frame) {
        // The outer 2-pixel frame uses the given colour; the dark rectangle after it leaves a
        // 1-pixel inset behind the face.
        g.method_25294(x - 2, y - 2, x + size + 2, y + size + 2, Ui.argb(frame, 0xFF));
        g.method_25294(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF0A0E18);
        // Any failure while finding or drawing the skin is swallowed, which leaves only the frame.
        try {
            class_634 conn = class_310.method_1551().method_1562();
            // Without a connection, info is null and the default skin for the id is chosen.
            class_640 info = conn == null ? null : conn.method_2871(id);
            // fall back to the default skin when the player is not in the player list
            class_8685 st = info != null ? info.method_52810() : class_1068.method_4648(id);
            class_7532.method_52722(g, st, x, y, size);
        } catch (Throwable ignored) { }
    }

    // the #1 crown: a drawn gold band above the head - no font, no asset
    private void crown(class_332 g, int cx, int y, float t) {
        // Bobs by at most 1.5 pixels, rounded, as time advances.
        int bob = y + Math.round((float) Math.sin(t * 0.1f) * 1.5f);
        int gold = 0xFFFFD166, hi = 0xFFFFF2B0, jewel = 0xFFFF6A6A;
        g.method_25294(cx - 8, bob + 6, cx + 8, bob + 9, gold);                 // the band
        // Each point is 3 pixels wide and starts 7 pixels after the previous one, at cx-8, cx-1
        // and cx+6, under the tips drawn next.
        for (int i = 0; i < 3; i++) g.method_25294(cx - 8 + i * 7, bob + 1, cx - 6 + i * 7 + 1, bob + 6, gold);  // 3 points
        g.method_25294(cx - 8, bob, cx - 6, bob + 2, hi); g.method_25294(cx - 1, bob - 1, cx + 1, bob + 1, hi);         // point tips
        g.method_25294(cx + 6, bob, cx + 8, bob + 2, hi); g.method_25294(cx - 1, bob + 7, cx + 1, bob + 8, jewel);      // centre jewel
    }

    /**
     * Adds one particle near a head centre, styled by board type and tier. Ranked entries always
     * drift upward in mostly their rank colour, faster for tiers 4 and 5; casual tiers 1–5 each
     * have a fixed motion and palette, and tier 0 adds nothing.
     */
    private void emit(Row r, int cx, int cy, long now) {
        int tr = r.tier();
        if (ranked) {  // continuous rising drift
            // Horizontal start offset spread over ±13 pixels.
            float ox = (float) (Math.random() - 0.5) * 26;
            int pc = Math.random() < 0.7 ? r.rcol : 0xFFFFFF; // mostly rank-coloured
            float vy = tr >= 4 ? -34 - (float) Math.random() * 20 : -16 - (float) Math.random() * 8;
            fx.emit(cx + ox, cy + 12, (float) (Math.random() - 0.5) * 10, vy, 1f, tr >= 4 ? 1.1f : 0.9f, tr >= 4 ? -6 : 0, pc, 2);
            return;
        }
        float ox = (float) (Math.random() - 0.5) * 26;
        switch (tr) {
            // Tier 1 is the only case that starts above the centre and falls, with a positive vy.
            case 1 -> fx.emit(cx + ox, cy - 6, (float) (Math.random() - 0.5) * 6, 9, 1f, 0.7f, 0, Math.random() < 0.5 ? 0xA06BFF : 0x5B3FA0, 2);
            case 2 -> fx.emit(cx + ox, cy + 12, (float) (Math.random() - 0.5) * 6, -12, 1f, 0.9f, 0, 0x3FA9F5, 2);
            case 3 -> fx.emit(cx + ox, cy + 12, (float) (Math.random() - 0.5) * 8, -22, 1f, 1f, 0, 0x4CD9A0, 2);
            // Tier 4 also spreads the start height by ±10 pixels.
            case 4 -> fx.emit(cx + ox, cy + (float) (Math.random() - 0.5) * 20, (float) (Math.random() - 0.5) * 12, -14, 1f, 0.9f, 0, Math.random() < 0.5 ? 0xFFD166 : 0xFFF2B0, 2);
            // Tier 5 is the fastest riser, with vy between -40 and -65, and picks one of three
            // fire colours.
            case 5 -> fx.emit(cx + ox, cy + 10, (float) (Math.random() - 0.5) * 10, -40 - (float) Math.random() * 25, 1f, 1.1f, -8,
                    (Math.random() < 0.5 ? 0xFF6A2A : (Math.random() < 0.5 ? 0xFFB040 : 0xFF3A1A)), 2);
            default -> { }
        }
    }

    // --- Rendering ---------------------------------------------------------------------

    @Override protected void drawContent(class_332 g, int mx, int my, float time) {
        // Read once per frame; this step is the one passed to fx.draw at the end.
        float dt = fx.dt();                                       // one frame clock for fx
        long now = System.currentTimeMillis(); long age = now - born;
        // Cleared first; only the podium and list loops below set it, and the record line reads it
        // later in this same frame.
        hov = -1;

        String sub = class_2561.method_43469("mirrortrainers.gui.board_sub", total).getString();
        g.method_27534(field_22793, class_2561.method_43470(fit(sub, pw - 40, 1f)), px + pw / 2, py + 22, Ui.argb(0xAEB8D0, 230));

        // Particles start 700 ms after opening and then come in at most one batch per 110 ms, with
        // each fully risen head adding one particle.
        boolean emitNow = age > 700 && now - lastEmit > 110;
        if (emitNow) lastEmit = now;

        // With no rows, the podium and list draw nothing, so an empty-board message appears
        // instead; its glow alpha pulses between 0.2 and 1.0 of 22.
        if (rows.isEmpty()) {
            float p = 0.6f + 0.4f * (float) Math.sin(time * 0.08f);
            glow(g, px + pw / 2, py + 84, 26, ranked ? 0xFF6A88 : 0xFFD166, (int) (22 * p));
            g.method_27534(field_22793, class_2561.method_43471(ranked ? "mirrortrainers.gui.no_ranked_yet" : "mirrortrainers.gui.casual_board_empty"), px + pw / 2, py + 78, Ui.argb(0xFFE08A, 0xFF));
            g.method_27534(field_22793, class_2561.method_43471(ranked ? "mirrortrainers.gui.ranked_board_empty2" : "mirrortrainers.gui.casual_board_empty2"), px + pw / 2, py + 96, Ui.argb(0xAEB8D0, 210));
        }
        // podium: table + medal ring + name + W/L
        int[] order = {1, 0, 2};                                    // columns: second - first - third
        // delay and the column x are indexed by slot, while pedH and MEDAL are indexed by entry,
        // so first place rises last (550 ms) on the tallest 38-pixel table in the middle.
        long[] delay = {250, 550, 0};                               // the one-shot intro stagger
        int[] pedH = {38, 30, 26};                                  // table height per rank
        int floor = py + 140;                                       // the table stands on the divider
        for (int slot2 = 0; slot2 < 3; slot2++) {
            int idx = order[slot2];
            // With fewer than three entries, the matching slots stay empty.
            if (idx >= rows.size()) continue;
            Row q = rows.get(idx);
            // Example: the centre slot at age 810 ms gives (810 - 550) / 520 = 0.5, so kk = 0.875
            // and the table is round(38 × 0.875) = 33 pixels tall.
            float kk = ease((age - delay[slot2]) / 520f);
            if (kk <= 0) continue;                                  // not risen yet
            // Slots 0, 1 and 2 sit 128 pixels left of, at, and right of the panel centre.
            int cx = px + pw / 2 + (slot2 - 1) * 128;
            int pw2 = 112;
            int ph2 = Math.round(pedH[idx] * kk);                   // the table RISES out of the floor
            int top = floor - ph2;
            int tr = q.tier(), col = q.col();
            // First place gets a 34-pixel head and the others 28, each placed 3 pixels above its
            // table top.
            int hs = idx == 0 ? 34 : 28;
            int hy = top - hs - 3;
            // Tier 5 pulses faster, and adding idx offsets the phase per column.
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * (tr == 5 ? 0.35f : 0.10f) + idx);
            int hcx = cx, hcy = hy + hs / 2;
            // The hover area spans the table width, from 8 pixels above the head down to the
            // floor.
            boolean over = Ui.inside(mx, my, cx - pw2 / 2, hy - 8, pw2, floor - hy + 8);
            if (over) hov = idx;

            int rad = hs / 2 + 14;                                  // three glow rings in the entry colour
            // Rings are drawn largest and faintest first, with alpha scaled by kk; tier 0
            // multiplies alpha to 0, which glow then raises to its minimum of 4.
            for (int kr = 0; kr < 3; kr++)
                glow(g, hcx, hcy, rad + (2 - kr) * 5 + Math.round(pulse * 3), col,
                        Math.round((9 + kr * 6 + (over ? 6 : 0)) * kk * (tr == 0 ? 0 : 1)));
            // Only podiums that have almost finished rising emit particles.
            if (emitNow && kk > 0.95f) emit(q, hcx, hcy, now);

            g.method_51448().method_22903();                        // head and crown drop into place
            // The head starts 22 pixels above its place and settles as kk reaches 1; the push/pop
            // keeps this offset off the table.
            g.method_51448().method_46416(0.0f, -(1f - kk) * 22, 0.0f);
            head(g, q.id, cx - hs / 2, hy, hs, MEDAL[idx]);
            if (idx == 0) crown(g, cx, hy - 10, time);              // the highest podium wears the drawn crown
            g.method_51448().method_22909();

            // Border in the medal colour, then a dark fill, then a tint in the entry colour that
            // brightens on hover.
            g.method_25294(cx - pw2 / 2 - 1, top - 1, cx + pw2 / 2 + 1, floor, Ui.argb(MEDAL[idx], 224));
            g.method_25294(cx - pw2 / 2, top, cx + pw2 / 2, floor, 0xFF141A2C);
            g.method_25294(cx - pw2 / 2, top, cx + pw2 / 2, floor, Ui.argb(col, over ? 80 : 48));
            if (ph2 > 24) { // label: name 0.85 + record 0.75, visible once the table is tall enough
                // The name is centred by subtracting half of its width scaled by 0.85.
                tx(g, fit(q.name, pw2 - 8, 0.85f), cx - Math.round(field_22793.method_1727(fit(q.name, pw2 - 8, 0.85f)) * 0.85f / 2), top + 4, 0xFFFFFFFF, .85f, true);
                String rec = ranked ? class_2561.method_43469("mirrortrainers.gui.ranked_board_elo", q.elo).getString()
                        : class_2561.method_43469("mirrortrainers.gui.casual_board_rec", q.w, q.l).getString();
                tx(g, rec, cx - Math.round(field_22793.method_1727(rec) * 0.75f / 2),
                        top + 15, Ui.argb(col, 0xFF), .75f, false);
            }
            // Place label in the top-left corner of the table, drawn even while the name is
            // hidden.
            String rk = "#" + (idx + 1);
            tx(g, rk, cx - pw2 / 2 + 3, top + 2, Ui.argb(MEDAL[idx], 0xFF), .7f, false);
        }
        g.method_25294(px + 14, floor, px + pw - 14, floor + 1, Ui.argb(0xFFD166, 96));
        // Chimes once, after 560 ms, and only when there is at least one entry.
        if (!chimed && age > 560 && !rows.isEmpty()) { chimed = true; Ui.chime(); }

        // --- rank 4+ as a compact list, fade + slide-in + scroll ---
        int x0 = px + 14; int y0 = py + 146; int w = pw - 40;
        // Entries past the podium. scroll is clamped to [0, listN - VISIBLE] every frame, so
        // shrinking data cannot leave it out of range; for example, 12 rows give listN 9 and a
        // maximum scroll of 3.
        int listN = Math.max(0, rows.size() - 3);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, listN - VISIBLE)));
        // With one to three entries, the list area shows the "more" hint instead, its alpha
        // swinging between 96 and 224.
        if (listN == 0 && !rows.isEmpty()) g.method_27534(field_22793, class_2561.method_43470(fit(class_2561.method_43471("mirrortrainers.gui.casual_board_more").getString(),
                pw - 40, 1f)), px + pw / 2, y0 + 40, Ui.argb(0x888EA8, 160 + (int) (64 * Math.sin(time * 0.1f))));
        for (int i = 0; i < VISIBLE; i++) {
            // The entry index is the three podium places plus the scroll offset plus the visible
            // row; the loop stops after the last entry.
            int idx = 3 + scroll + i;
            if (scroll + i >= listN) break;
            Row r = rows.get(idx);
            // Visible row i starts 650 + 70·i ms after opening and takes 380 ms, so the delay
            // belongs to the slot, not to the entry.
            float keach = ease((age - (650 + i * 70)) / 380f);        // each row ramps in at its own delay
            if (keach <= 0) continue;
            int yy = y0 + i * ROW; int xo = Math.round((1f - keach) * 36);  // fade + slide in from the right
            // The hit test uses the unshifted row position, so the hover area does not slide with
            // the row.
            int tr = r.tier(), col = r.col(); boolean over = Ui.inside(mx, my, x0, yy, w, ROW - 2);
            if (over) hov = idx;
            int xx = x0 + xo;
            g.method_25294(xx, yy, xx + w, yy + ROW - 2, over ? Ui.argb(col, 64) : 0x60141A2C);
            // Tier 4 and 5 rows get an extra pulsing tint whose alpha swings between 10 and 20.
            if (tr >= 4) g.method_25294(xx, yy, xx + w, yy + ROW - 2, Ui.argb(col, 10 + (int) (10 * (0.5 + 0.5 * Math.sin(time * (tr == 5 ? 0.3f : 0.1f) + idx)))));
            g.method_25294(xx, yy, xx + 3, yy + ROW - 2, Ui.argb(col, 0xFF));

            tx(g, "#" + (idx + 1), xx + 7, yy + 5, 0xFFAEB8D0, .8f, false);

            head(g, r.id, xx + 30, yy + 2, 11, col);

            tx(g, fit(r.name, 100, .9f), xx + 46, yy + 4, 0xFFFFFFFF, .9f, true);
            // win-rate bar
            int bx = xx + 158, bw = 80;
            g.method_25294(bx, yy + 6, bx + bw, yy + 10, 0xFF0A0E18);
            // Bar length is the win rate times 80, grown with the row's fade-in; a 0.6 win rate
            // when fully in gives 48 pixels.
            g.method_25294(bx, yy + 6, bx + Math.round(bw * r.wr() * keach), yy + 10, Ui.argb(col, 0xFF));

            String rec = ranked ? class_2561.method_43469("mirrortrainers.gui.ranked_board_elo", r.elo).getString()
                    : class_2561.method_43469("mirrortrainers.gui.casual_board_rec", r.w, r.l).getString();
            // Ranked Elo takes the entry colour; casual records stay a fixed light grey.
            tx(g, rec, bx + bw + 8, yy + 5, ranked ? Ui.argb(col, 0xFF) : 0xFFDDE3F0, .8f, false);
            if (r.s >= 2) { // streak flame with its count
                // The flame is built from three rectangles placed 38 pixels before the row end,
                // with the count just after it.
                int fx0 = xx + w - 38; int c5 = Ui.argb(0xFF6A2A, 0xFF);
                g.method_25294(fx0, yy + 7, fx0 + 5, yy + 12, c5);
                g.method_25294(fx0 + 1, yy + 4, fx0 + 3, yy + 8, c5);
                g.method_25294(fx0 + 2, yy + 8, fx0 + 4, yy + 11, 0xFFFFD166);
                tx(g, "x" + r.s, fx0 + 8, yy + 5, Ui.argb(0xFFB070, 0xFF), .8f, false);
            }
        }
        // The bar receives the track position, a height of 100, listN and VISIBLE every frame,
        // then draws at the current offset.
        bar.set(x0 + w + 4, y0, 100, listN, VISIBLE);
        bar.draw(g, scroll, 0xFFFFD166);

        // --- record line for the hovered entry or the player, tier-coloured ---
        Row show = hov >= 0 && hov < rows.size() ? rows.get(hov) : me; boolean mine = show == me;
        // show is the hovered entry or else the player; pos is hov + 1 for hovered entries and
        // myPos for the player.
        int pos = mine ? myPos : hov + 1;
        int cy = py + 250; int ct = show.tier(), cc = show.col();
        g.method_25294(px + 10, cy, px + pw - 10, cy + 20, 0x90141A2C);
        g.method_25294(px + 10, cy, px + 13, cy + 20, Ui.argb(cc, 0xFF));
        g.method_25294(px + 13, cy, px + pw - 10, cy + 20, Ui.argb(cc, 28 + (int) (16 * Math.sin(time * 0.12f))));
        String who = mine ? class_2561.method_43471("mirrortrainers.gui.casual_board_you").getString() : show.name;
        // The ranked and casual lines pass different fields. The casual one includes the win rate
        // as a rounded percentage (7–3 gives 70) and the aura name for the tier.
        String line = !show.any() ? class_2561.method_43471("mirrortrainers.gui.casual_board_none").getString()
                : ranked ? class_2561.method_43469("mirrortrainers.gui.ranked_board_line", pos <= 0 ? "-" : String.valueOf(pos),
                        show.elo, show.rank, show.w, show.l, show.b).getString()
                : class_2561.method_43469("mirrortrainers.gui.casual_board_line", pos <= 0 ? "-" : String.valueOf(pos), show.w, show.l,
                        Math.round(show.wr() * 100), show.b, class_2561.method_43471("mirrortrainers.gui.casual_aura" + ct).getString()).getString();
        head(g, show.id, px + 18, cy + 4, 12, cc);
        tx(g, fit(who, 90, .9f), px + 36, cy + 6, 0xFFFFFFFF, .9f, true);
        // The stats start 130 pixels in, so their width is the panel minus 20 of margins, the 130
        // offset and 8 spare pixels, before fit divides it by 0.75.
        tx(g, fit(line, pw - 20 - 130 - 8, .75f), px + 130, cy + 7, Ui.argb(cc, 255), .75f, false);

        // Drawn last, so particles sit above the podium, the list and the record line.
        if (!fx.isEmpty()) fx.draw(g, dt);
    }

    @Override protected boolean click(double mx, double my, int button) {
        // The scroll bar gets the first claim on a press; a non-negative result is the new offset.
        int nb = bar.press(mx, my, scroll);
        if (nb >= 0) { scroll = nb; return true; }
        // clicking the podium bursts sparks in the leader's colour
        if (!rows.isEmpty() && Ui.inside((int) mx, (int) my, px + pw / 2 - 56, py + 56, 112, 84)) {
            // The box covers the centre pedestal up to the floor at py + 140, and the burst always
            // uses entry 0's colour.
            Row q = rows.get(0); int col = q.col();
            fx.burst(px + pw / 2f, py + 84, col, 26, 110f);
            fx.ring(px + pw / 2f, py + 84, 0xFFFFD166, 20, 70f);
            Ui.chime(); return true;
        }
        // Other presses fall through to the base class.
        return super.click(mx, my, button);
    }

    @Override protected boolean drag(double mx, double my) {
        // Only consumes drags the bar is tracking; scroll then follows bar.to for the pointer's y.
        if (!bar.dragging()) return false;
        scroll = bar.to(my); return true;
    }
    @Override protected void release() { bar.release(); }
    @Override protected boolean scroll(double mx, double my, double v) {
        // Same bound as the clamp in drawContent (entries minus 3 podium minus 6 visible). With
        // nothing to scroll, the wheel event is declined; otherwise each event moves one row
        // against the sign of v.
        int max = Math.max(0, rows.size() - 3 - VISIBLE);
        if (max <= 0) return false;
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(v)));
        return true;
    }
}
