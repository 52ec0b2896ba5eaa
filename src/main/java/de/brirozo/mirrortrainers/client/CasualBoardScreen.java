/*
 * Builds and draws a casual leaderboard screen from a snapshot compound `d`. The constructor
 * parses the row list, the total, the viewer's position and the viewer's own counts. `build` adds
 * a back button that sends "r_open". Each frame, `drawContent` draws a timed podium for rows 0–2,
 * a scrolling list for rows 3 and up, and a pinned card. `hov` is reset at the start of each
 * frame, set by the podium and list hover tests, then read by the card. `scroll` is shared by the
 * click, drag and wheel handlers and clamped again during drawing.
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
 * Casual leaderboard with a podium for the top 3 and a scrollable list with win rates.
 */
public class CasualBoardScreen extends GymScreenBase {
    @Override protected String menuTrack() { return "mirrortrainers:music.menu_ranked"; }

    /**
     * Vertical pitch of a list row in pixels; each row's box is ROW - 2 tall, which leaves a 2 px
     * gap between rows.
     */
    private static final int ROW = 17;
    /**
     * Largest number of list rows drawn at once; the scroll clamps in drawContent and scroll()
     * both subtract it from the row count.
     */
    private static final int VISIBLE = 6;
    /** Tier accent colors, indexed by tier(). */
    private static final int[] TIER_COL =
            {0x808AA8, 0xA06BFF, 0x3FA9F5, 0x4CD9A0, 0xFFD166, 0xFF6A2A};
    /** Podium medal accents (gold / silver / bronze). */
    private static final int[] MEDAL = {0xFFD166, 0xC9D3E3, 0xD08A4E};

    /** One leaderboard row, from the server snapshot. */
    private static final class Row {
        String name;
        UUID id;
        int w, l, s, b;
        int games() { return w + l; }
        /**
         * Returns 0 when there are no games, so it never divides by zero; for example w=3, l=1
         * gives 0.75.
         */
        float wr() { return games() == 0 ? 0f : (float) w / games(); }
        int tier() { return CasualBoardScreen.tier(w, l, s); }
    }

    /**
     * Casual tier from wins, losses and streak (0 = no games played).
     */
    static int tier(int w, int l, int s) {
        // Rules are checked top-down and the first match wins, so s >= 5 gives tier 5 whatever the
        // rate. Example: w=6, l=4, s=0 gives g=10 and wr=0.6, which fails the 0.75 test and lands
        // on tier 3. The result is always 0–5, so it is a valid index into TIER_COL.
        int g = w + l;
        if (g == 0) return 0;
        float wr = (float) w / g;
        if (s >= 5) return 5;
        if (g >= 10 && wr >= 0.75f) return 4;
        // The g >= 3 guard stops a single win from reaching tier 3; w=1, l=0 falls through to tier
        // 2.
        if (g >= 3 && wr >= 0.60f) return 3;
        if (wr >= 0.40f) return 2;
        return 1;
    }

    /**
     * Kept in snapshot order: indices 0–2 feed the podium and 3 and up feed the list. The
     * displayed rank is the index + 1.
     */
    private final List<Row> rows = new ArrayList<>();
    private final int total, myPos;
    /**
     * The viewer's own counts, shown on the card when no row is hovered. drawContent tells it
     * apart from board rows by reference identity.
     */
    private final Row me = new Row();
    private final Sparks fx = new Sparks(150);
    private final ScrollBar bar = new ScrollBar();
    /**
     * Origin of every entrance animation; ages are measured from here in milliseconds.
     */
    private final long born = System.currentTimeMillis();
    private long lastEmit = 0;
    /**
     * hov is an index into rows, or -1 when no row is under the mouse this frame.
     */
    private int scroll = 0, hov = -1;
    private boolean chimed = false;

    public CasualBoardScreen(class_2487 d) {
        super(class_2561.method_43471("mirrortrainers.gui.casual_board_title"), 440, 300);
        this.accent = 0xFFD166; // Casual gold
        // Each element is cast to class_2487 without a check.
        for (class_2520 e : d.method_10554("Rows", 10)) {
            class_2487 c = (class_2487) e;
            Row r = new Row();
            r.name = c.method_10558("Name");
            // If reading Id throws, a random UUID is used instead, so head() still gets a non-null
            // id.
            try { r.id = c.method_25926("Id"); } catch (Throwable t) { r.id = UUID.randomUUID(); }
            r.w = c.method_10550("W"); r.l = c.method_10550("L"); r.s = c.method_10550("S"); r.b = c.method_10550("B");
            rows.add(r);
        }
        total = d.method_10550("Total");
        myPos = d.method_10550("MyPos");
        me.w = d.method_10550("MyW"); me.l = d.method_10550("MyL"); me.s = d.method_10550("MyS"); me.b = d.method_10550("MyB");
        // With no local player, the card uses an empty name and a random id.
        class_746 pl = class_310.method_1551().field_1724;
        me.name = pl == null ? "" : pl.method_7334().getName();
        me.id = pl == null ? UUID.randomUUID() : pl.method_5667();
    }

    @Override
    protected void build() {
        // Placed at the panel's lower-left corner, measured from px, py and ph.
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"), b -> send("r_open"))
                .method_46434(px + 10, py + ph - 26, 80, 20).method_46431());
    }

    // ---- drawing helpers ----
    private static float ease(float x) { x = Math.max(0f, Math.min(1f, x)); float k = 1f - x; return 1f - k * k * k; }

    /**
     * Translating before scaling makes (x, y) the pivot, so scaled text starts exactly at that
     * point. The pop at the end must match this push.
     */
    private void tx(class_332 g, String s, int x, int y, int col, float sc, boolean shadow) {
        g.method_51448().method_22903(); g.method_51448().method_46416(x, y, 0.0F); g.method_51448().method_22905(sc, sc, 1f);
        g.method_51439(field_22793, class_2561.method_43470(s), 0, 0, col, shadow);
        g.method_51448().method_22909();
    }

    /**
     * Dividing by the scale turns an on-screen width into unscaled font width: maxW 90 at scale
     * 0.9 allows 100 font pixels.
     */
    private String fit(String s, float maxW, float sc) { return field_22793.method_27523(s, (int) (maxW / sc)); }

    /** Radial glow drawn as banded quads. Pulse comes from the caller's time. */
    private static void glow(class_332 g, int cx, int cy, int r, int col, int a) {
        // Any alpha below 4 is raised to 4.
        int c = Ui.argb(col, Math.max(4, a));
        for (int dy = -r; dy < r; dy += 2) {
            // Each 2 px band spans the circle's chord at that height: r=26 and dy=-10 give
            // half=24, so the band is 48 px wide.
            int half = (int) Math.sqrt((double) r * r - (double) dy * dy);
            g.method_25294(cx - half, cy + dy, cx + half, cy + dy + 2, c);
        }
    }

    /** Player head with a colored frame, resolved by UUID (live entry if online, default skin otherwise). */
    private void head(class_332 g, UUID id, int x, int y, int size, int frame) {
        // A 2 px outer border in the frame color, then a 1 px dark inner border, then the skin
        // fills size × size.
        g.method_25294(x - 2, y - 2, x + size + 2, y + size + 2, Ui.argb(frame, 255));
        g.method_25294(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF0A0E18);
        // Any failure while finding or drawing the skin is swallowed, so the frame is still drawn.
        try {
            class_634 nh = class_310.method_1551().method_1562();
            class_640 e = nh == null ? null : nh.method_2871(id);
            class_8685 st = e != null ? e.method_52810() : class_1068.method_4648(id);
            class_7532.method_52722(g, st, x, y, size);
        } catch (Throwable ignored) {}
    }

    /** Gilded crown over the champion's pedestal with a gentle vertical bob. */
    private void crown(class_332 g, int cx, int y, float t) {
        // Math.round of ±1.5 gives an offset from -1 to 2 px.
        int by = y + Math.round((float) Math.sin(t * 0.10f) * 1.5f);   // slow, smooth float
        int gold = 0xFFFFD166;
        // base band + three points
        g.method_25294(cx - 8, by + 6, cx + 8, by + 9, gold);                       // brim
        // Draws three points, each 3 px wide, starting at cx-8, cx-1 and cx+6; the tips below line
        // up with them.
        for (int i = 0; i < 3; i++)
            g.method_25294(cx - 8 + i * 7, by + 1, cx - 6 + i * 7 + 1, by + 6, gold);   // points
        // brighter tips so the points read as a crown, and a single gem under the center
        g.method_25294(cx - 8, by, cx - 6, by + 2, 0xFFFFF2B0);
        g.method_25294(cx - 1, by - 1, cx + 1, by + 1, 0xFFFFF2B0);
        g.method_25294(cx + 6, by, cx + 8, by + 2, 0xFFFFF2B0);
        g.method_25294(cx - 1, by + 7, cx + 1, by + 8, 0xFFFF6A6A);             // gem
    }

    /** Continuous particles from a podium entry, styled by tier (higher = stars, top = fire). */
    private void emit(Row r, int cx, int cy, long now) {
        int tr = r.tier();
        // Horizontal jitter is within ±13 px, centered on the head.
        float ox = (float) (Math.random() - 0.5) * 26;
        switch (tr) {
            case 1 -> fx.emit(cx + ox, cy - 6, (float) (Math.random() - 0.5) * 6, 9f, 1f, 0.7f, 0f,
                    Math.random() < 0.5 ? 0xA06BFF : 0x5B3FA0, 2);                 // gentle falling dust
            case 2 -> fx.emit(cx + ox, cy + 12, (float) (Math.random() - 0.5) * 6, -12f, 1f, 0.9f, 0f, 0x3FA9F5, 2);   // slow embers
            case 3 -> fx.emit(cx + ox, cy + 12, (float) (Math.random() - 0.5) * 8, -22f, 1f, 1.0f, 0f, 0x4CD9A0, 2);   // fast embers
            case 4 -> fx.emit(cx + ox, cy + (float) (Math.random() - 0.5) * 20, (float) (Math.random() - 0.5) * 12, -14f,
                    1f, 0.9f, 0f, Math.random() < 0.5 ? 0xFFD166 : 0xFFF2B0, 2);  // stars
            // Fire rises at a speed between 40 and 65 and picks among three colors with a 1/2, 1/4
            // and 1/4 split. Tier 0 falls to default and emits nothing.
            case 5 -> fx.emit(cx + ox, cy + 10, (float) (Math.random() - 0.5) * 10, -40f - (float) Math.random() * 25f,
                    1f, 1.1f, -8f, Math.random() < 0.5 ? 0xFF6A2A : (Math.random() < 0.5 ? 0xFFB040 : 0xFF3A1A), 2); // fire
            default -> {}
        }
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        // dt is read once at the start of the frame and handed to fx.draw at the end.
        float dt = fx.dt();
        long now = System.currentTimeMillis();
        long age = now - born;
        // Cleared every frame so that a hover from the previous frame can't stick to the card.
        hov = -1;

        // Subtitle with the total player count.
        g.method_27534(field_22793, class_2561.method_43470(fit(class_2561.method_43469("mirrortrainers.gui.casual_board_sub", total).getString(), pw - 40, 1f)),
                px + pw / 2, py + 22, Ui.argb(0xAEB8D0, 230));

        // throttled ember emission from the top-3 entries
        boolean emitNow = age > 700 && now - lastEmit > 110;
        // Emission starts after 700 ms and then happens at most once per 110 ms. All three podium
        // entries share the same tick.
        if (emitNow) lastEmit = now;

        // ---- podium (smooth rise) ----
        int floor = py + 140;
        // With no rows, this placeholder is shown and the podium loop below skips every slot,
        // because idx >= rows.size().
        if (rows.isEmpty()) {
            float p = 0.6f + 0.4f * (float) Math.sin(t * 0.08f);
            glow(g, px + pw / 2, py + 84, 26, 0xFFD166, (int) (22 * p));
            g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.casual_board_empty"), px + pw / 2, py + 78, Ui.argb(0xFFE08A, 255));
            g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.casual_board_empty2"), px + pw / 2, py + 96, Ui.argb(0xAEB8D0, 210));
        }
        // order maps each screen slot (left, center, right) to a row index. delay is indexed by
        // slot, but pedH is indexed by row. So row 0 sits in the center with height 38 and delay
        // 550, row 1 on the left, and row 2 on the right.
        int[] order = {1, 0, 2};                                  // silver | gold-center | bronze
        long[] delay = {250, 550, 0};
        int[] pedH = {38, 30, 26};
        for (int slot = 0; slot < 3; slot++) {
            int idx = order[slot];
            if (idx >= rows.size()) continue;
            Row r = rows.get(idx);
            // Example: slot 0 at age 510 gives (510-250)/520 = 0.5, and ease turns that into 1 -
            // 0.5³ = 0.875. Before its delay a slot is skipped completely.
            float kk = ease((age - delay[slot]) / 520f);          // staggered rise, center last
            if (kk <= 0f) continue;
            // Slot centers sit at -128, 0 and +128 px from the panel's middle.
            int cx = px + pw / 2 + (slot - 1) * 128;
            // Pedestal height grows with kk; row 0 at kk=0.5 is round(19) = 19 px tall.
            int pw2 = 112, ph2 = Math.round(pedH[idx] * kk);
            int top = floor - ph2;
            int tr = r.tier(), col = TIER_COL[tr];
            int hs = (idx == 0) ? 34 : 28;                        // bigger head for the leader
            int hy = top - hs - 3;
            // Tier 5 pulses faster, and adding idx puts each entry's pulse out of phase.
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * (tr == 5 ? 0.35f : 0.10f) + idx);
            int hcx = cx, hcy = hy + hs / 2;

            // hover rect over head + pedestal
            boolean over = Ui.inside(mx, my, cx - pw2 / 2, hy - 8, pw2, floor - hy + 8);
            if (over) hov = idx;

            // pulsing halo around the head, brighter on hover, none for tier 0
            int rad = hs / 2 + 14;
            // Three stacked rings get smaller and stronger: k=0 has radius rad+10 and base alpha
            // 9, k=2 has radius rad and base alpha 21. Hover adds 6, and the total is scaled by kk
            // and multiplied by 0 for tier 0.
            for (int k = 0; k < 3; k++)
                glow(g, hcx, hcy, rad + (2 - k) * 5 + Math.round(pulse * 3), col,
                        Math.round((9 + k * 6 + (over ? 6 : 0)) * kk * (tr == 0 ? 0 : 1)));

            // embers once the rise has nearly finished
            if (emitNow && kk > 0.95f) emit(r, hcx, hcy, now);

            // head and crown slide down into place during the rise
            g.method_51448().method_22903();
            // The offset shrinks from -22 px at kk=0 to 0 at kk=1; at kk=0.5 the head is drawn 11
            // px high.
            g.method_51448().method_46416(0, -(1f - kk) * 22f, 0);
            head(g, r.id, cx - hs / 2, hy, hs, MEDAL[idx]);
            if (idx == 0) crown(g, cx, hy - 10, t);
            g.method_51448().method_22909();

            // pedestal
            g.method_25294(cx - pw2 / 2 - 1, top - 1, cx + pw2 / 2 + 1, floor, Ui.argb(MEDAL[idx], 0xE0));
            g.method_25294(cx - pw2 / 2, top, cx + pw2 / 2, floor, 0xFF141A2C);
            // tier-colored tint, brighter on hover
            g.method_25294(cx - pw2 / 2, top, cx + pw2 / 2, floor, Ui.argb(col, over ? 80 : 48));
            // Labels wait until the pedestal is over 24 px tall. Row 2 (pedH 26) crosses that only
            // when kk is about 0.94.
            if (ph2 > 24) {
                // Centered by taking the trimmed name's width at scale 0.85 and shifting left by
                // half of it.
                tx(g, fit(r.name, pw2 - 8, 0.85f), cx - Math.round(field_22793.method_1727(fit(r.name, pw2 - 8, 0.85f)) * 0.85f / 2f), top + 4, 0xFFFFFFFF, 0.85f, true);
                String rec = class_2561.method_43469("mirrortrainers.gui.casual_board_rec", r.w, r.l).getString();
                tx(g, rec, cx - Math.round(field_22793.method_1727(rec) * 0.75f / 2f), top + 15, Ui.argb(col, 255), 0.75f, false);
            }
            String rk = "#" + (idx + 1);
            tx(g, rk, cx - pw2 / 2 + 3, top + 2, Ui.argb(MEDAL[idx], 255), 0.7f, false);
        }
        // floor line under the pedestals
        g.method_25294(px + 14, floor, px + pw - 14, floor + 1, Ui.argb(0xFFD166, 96));

        // Plays once per screen, 560 ms after opening, and only if the board has rows.
        if (!chimed && age > 560 && !rows.isEmpty()) { chimed = true; Ui.chime(); }

        // ---- ranks 4+ (staggered slide) ----
        int x0 = px + 14;
        int y0 = py + 146;
        int w = pw - 40;
        // Rows beyond the podium; 0 when there are three rows or fewer.
        int listN = Math.max(0, rows.size() - 3);
        // Clamped every frame. For example, 12 rows give listN=9 and a highest scroll of 3.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, listN - VISIBLE)));
        // Hint when there are no ranks beyond the podium.
        if (listN == 0 && !rows.isEmpty()) {
            g.method_27534(field_22793, class_2561.method_43470(fit(class_2561.method_43471("mirrortrainers.gui.casual_board_more").getString(), pw - 40, 1f)),
                    px + pw / 2, y0 + 40, Ui.argb(0x8890A8, 160 + (int) (64.0 * Math.sin(t * 0.10f))));
        }
        // Visible row i shows rows[3 + scroll + i].
        for (int i = 0; i < VISIBLE && scroll + i < listN; i++) {
            int idx = 3 + scroll + i;
            Row r = rows.get(idx);
            // Rows enter 70 ms apart, starting at 650 ms, each over 380 ms, and slide in from as
            // far as 36 px to the right.
            float kk = ease((age - 650 - i * 70L) / 380f);
            if (kk <= 0f) continue;
            int yy = y0 + i * ROW, xo = Math.round((1f - kk) * 36);
            int tr = r.tier(), col = TIER_COL[tr];
            // The hover test uses x0 rather than the sliding xx, so the hit area doesn't move
            // during the slide.
            boolean over = Ui.inside(mx, my, x0, yy, w, ROW - 2);
            if (over) hov = idx;
            int xx = x0 + xo;
            g.method_25294(xx, yy, xx + w, yy + ROW - 2, over ? Ui.argb(col, 64) : 0x60141A2C);
            // Slow tier shimmer.
            if (tr >= 4) g.method_25294(xx, yy, xx + w, yy + ROW - 2, Ui.argb(col, 10 + (int) (10 * (0.5 + 0.5 * Math.sin(t * (tr == 5 ? 0.30f : 0.10f) + idx)))));
            g.method_25294(xx, yy, xx + 3, yy + ROW - 2, Ui.argb(col, 255));
            // rank
            tx(g, "#" + (idx + 1), xx + 7, yy + 5, 0xFFAEB8D0, 0.8f, false);
            head(g, r.id, xx + 30, yy + 2, 11, col);                 // player head (frame = tier color)
            tx(g, fit(r.name, 100, 0.9f), xx + 46, yy + 4, 0xFFFFFFFF, 0.9f, true);
            // win-rate bar
            int bx = xx + 158, bw = 80;
            g.method_25294(bx, yy + 6, bx + bw, yy + 10, 0xFF0A0E18);
            // Fill width is bw × win rate × kk: a 0.75 rate at kk=1 gives 60 px.
            g.method_25294(bx, yy + 6, bx + Math.round(bw * r.wr() * kk), yy + 10, Ui.argb(col, 255));
            String rec = class_2561.method_43469("mirrortrainers.gui.casual_board_rec", r.w, r.l).getString();
            tx(g, rec, bx + bw + 8, yy + 5, 0xFFDDE3F0, 0.8f, false);
            // The flame and "x" count appear only for s >= 2.
            if (r.s >= 2) {                                          // win streak flame
                int fx0 = xx + w - 38;
                int c5 = Ui.argb(0xFF6A2A, 255);
                g.method_25294(fx0, yy + 7, fx0 + 5, yy + 12, c5); g.method_25294(fx0 + 1, yy + 4, fx0 + 3, yy + 8, c5);
                g.method_25294(fx0 + 2, yy + 8, fx0 + 4, yy + 11, 0xFFFFD166);
                tx(g, "x" + r.s, fx0 + 8, yy + 5, Ui.argb(0xFFB070, 255), 0.8f, false);
            }
        }
        // Set again each frame from the current listN, so the bar follows the row count before it
        // is drawn at the current scroll.
        bar.set(x0 + w + 4, y0, 100, listN, VISIBLE);
        bar.draw(g, scroll, 0xFFFFD166);

        // ---- pinned player card (always visible) ----
        Row show = (hov >= 0 && hov < rows.size()) ? rows.get(hov) : me;
        boolean mine = show == me;
        // A board row's rank is hov + 1, the same as its "#" label. A myPos of 0 or less is
        // printed as "-".
        int pos = mine ? myPos : hov + 1;          // me -> true rank; board row -> its index
        int cy = py + 250;
        int ct = show.tier();
        int cc = TIER_COL[ct];
        g.method_25294(px + 10, cy, px + pw - 10, cy + 20, 0x90141A2C);
        g.method_25294(px + 10, cy, px + 13, cy + 20, Ui.argb(cc, 255));
        g.method_25294(px + 13, cy, px + pw - 10, cy + 20, Ui.argb(cc, 28 + (int) (16 * Math.sin(t * 0.12f))));
        String who = mine ? class_2561.method_43471("mirrortrainers.gui.casual_board_you").getString() : show.name;
        String line;
        // With no games, a fixed message is shown and the position is not used.
        if (show.games() == 0) {
            line = class_2561.method_43471("mirrortrainers.gui.casual_board_none").getString();
        } else {
            // The win rate is shown as a rounded percent (w=3, l=1 gives 75). The aura key suffix
            // is the tier, 0–5.
            line = class_2561.method_43469("mirrortrainers.gui.casual_board_line",
                    pos <= 0 ? "-" : String.valueOf(pos), show.w, show.l, Math.round(show.wr() * 100), show.b,
                    class_2561.method_43471("mirrortrainers.gui.casual_aura" + ct).getString()).getString();
        }
        head(g, show.id, px + 18, cy + 4, 12, cc);
        tx(g, fit(who, 90, 0.9f), px + 36, cy + 6, 0xFFFFFFFF, 0.9f, true);
        tx(g, fit(line, pw - 20 - 130 - 8, 0.75f), px + 130, cy + 7, Ui.argb(cc, 255), 0.75f, false);

        // Particles are drawn last so they sit on top of the podium, the list and the card.
        if (!fx.isEmpty()) fx.draw(g, dt);
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        // A non-negative result from the bar is taken as the new scroll position and consumes the
        // click.
        int nb = bar.press(mx, my, scroll);
        if (nb >= 0) { scroll = nb; return true; }
        // Clicking the leader's podium spot fires a burst.
        if (!rows.isEmpty() && Ui.inside((int) mx, (int) my, px + pw / 2 - 56, py + 56, 112, 84)) {
            Row r = rows.get(0);
            int col = TIER_COL[r.tier()];
            // The burst uses the leader's tier color at the halo's height, py+84.
            fx.burst(px + pw / 2f, py + 84, col, 26, 110f);     // tier-colored, matches the halo
            fx.ring(px + pw / 2f, py + 84, 0xFFFFD166, 20, 70f);
            Ui.chime();
            return true;
        }
        return super.click(mx, my, button);
    }

    /**
     * Drags are handled only while the bar is being dragged; its value is clamped again on the
     * next frame.
     */
    @Override protected boolean drag(double mx, double my) { if (!bar.dragging()) return false; scroll = bar.to(my); return true; }
    @Override protected void release() { bar.release(); }
    @Override protected boolean scroll(double mx, double my, double v) {
        // Uses the same upper bound as the clamp in drawContent. It returns false when there is
        // nothing to scroll.
        int max = Math.max(0, rows.size() - 3 - VISIBLE);
        if (max <= 0) return false;
        // Moves one row per wheel event against the sign of v, so a positive v scrolls up.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(v)));
        return true;
    }
}
