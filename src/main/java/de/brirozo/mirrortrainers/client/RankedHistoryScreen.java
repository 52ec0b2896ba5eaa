/*
 * Shows past matches from a compound given to the constructor, which fills four lists: own and
 * everyone's, each for ranked and casual. The flags casual and everyone pick which list
 * drawContent renders. Clicks flip those flags and reset the selection, the scroll and the
 * animation start times, so the cascades play again. Each frame drawContent clamps sel and scroll,
 * draws the tabs, the mode pills, up to eight rows and the scroll bar, then the form strip and the
 * detail panel for the selected entry, which draws both teams. The scroll bar state is shared by
 * click, drag and release.
 */
package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * Ranked history: a list of past matches with the selected match's teams in a
 * detail panel, a recent-form strip under your own list, a Mine/Everyone toggle
 * and Ranked/Casual mode pills.
 */
public class RankedHistoryScreen extends GymScreenBase {
    /**
     * Row pitch in pixels; rows are painted ROW - 2 tall, which leaves a 2px gap, and drawing and
     * click hit tests use the same spacing.
     */
    private static final int ROW = 20;
    /**
     * Rows shown at once; the detail panel height is also derived from it as VISIBLE * 25.
     */
    private static final int VISIBLE = 8;
    /**
     * Width of the match list; the Mine and Everyone tabs each take half of it.
     */
    private static final int LISTW = 190;

    @Override protected String menuTrack() { return "mirrortrainers:music.menu_ranked"; }

    /**
     * R lists hold ranked entries and C lists casual ones; they are filled once in the constructor
     * and are not changed anywhere else in this class.
     */
    private final List<class_2487> mineR = new ArrayList<>();
    private final List<class_2487> allR  = new ArrayList<>();
    private final List<class_2487> mineC = new ArrayList<>();
    private final List<class_2487> allC  = new ArrayList<>();
    private boolean casual = false;
    /**
     * Start of the pill underline animation; 0 makes the elapsed time huge, so ease clamps to 1
     * and the underline is fully grown on first open.
     */
    private long modeAt = 0;
    private class_4185 seasonsBtn;
    private final ScrollBar bar = new ScrollBar();
    private boolean everyone = false;
    private long tabAt = System.currentTimeMillis(); // entry animations restart on tab switch
    private long selAt = System.currentTimeMillis(); // detail panel animation start
    /**
     * Index of the selected entry in the current list; it is reset to 0 on every mode or tab
     * switch and clamped in drawContent before use.
     */
    private int sel = 0;
    /**
     * Index of the first visible row; the wheel handler changes it without bounds, and drawContent
     * clamps it each frame.
     */
    private int scroll = 0;

    public RankedHistoryScreen(class_2487 data) {
        super(class_2561.method_43471("mirrortrainers.gui.history_title"), 474, 262);
        accent = 0xFF8A3D;
        // Each list is read from its own key: Entries, All, CEntries and CAll.
        for (class_2520 t : data.method_10554("Entries", 10)) mineR.add((class_2487) t);
        for (class_2520 t : data.method_10554("All", 10)) allR.add((class_2487) t);
        for (class_2520 t : data.method_10554("CEntries", 10)) mineC.add((class_2487) t);
        for (class_2520 t : data.method_10554("CAll", 10)) allC.add((class_2487) t);
        // Opens on Everyone only when the own ranked list is empty but the shared ranked list is
        // not, so the first view avoids the empty state when other data exists.
        everyone = mineR.isEmpty() && !allR.isEmpty();
    }

    /**
     * Own list for the current mode; the form strip reads mineR directly instead.
     */
    private List<class_2487> mine() { return casual ? mineC : mineR; }
    /**
     * List that is drawn and clicked: everyone's for the current mode, or the own one.
     */
    private List<class_2487> list() { return everyone ? (casual ? allC : allR) : mine(); }

    /** Ease-out cubic, clamped to [0, 1]. */
    private static float ease(float p) { p = Math.max(0, Math.min(1, p)); float v = 1 - p; return 1 - v * v * v; }

    @Override protected void build() {
        // Bottom button row sits 26px above the panel's bottom; the pills and their click test use
        // the same y, so everything shares one row.
        int by = py + ph - 26;
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"),
                b -> send("r_open")).method_46434(px + 10, by, 80, 20).method_46431());
        class_2561 sl = class_2561.method_43471("mirrortrainers.gui.seasons_btn");
        // The button is sized to its label text plus 20px of padding.
        seasonsBtn = method_37063(class_4185.method_46430(sl,
                b -> send("r_seasons")).method_46434(px + 96, by, field_22793.method_27525(sl) + 20, 20).method_46431());
        seasonsBtn.field_22764 = !casual; // hidden in casual mode
    }

    // Ranked/Casual mode pills.
    private static final int PILL_W = 84;
    /**
     * Pills are right-aligned with a 4px gap: p = 0 starts at px + pw - 182, p = 1 at px + pw -
     * 94, and the second ends 10px inside the right edge.
     */
    private int pillX(int p) { return px + pw - 10 - 2 * PILL_W - 4 + p * (PILL_W + 4); }
    private void modePills(class_332 gfx, int mx, int my, long now) {
        int y = py + ph - 26;
        // The underline grows from 0 to full over 260ms after modeAt.
        float slide = ease((now - modeAt) / 260f);
        for (int p = 0; p < 2; p++) {
            // Pill 1 is Casual, so a pill is active when its index agrees with the casual flag.
            boolean on = (p == 1) == casual;
            boolean hov = Ui.inside(mx, my, pillX(p), y, PILL_W, 20);
            int c = p == 0 ? 0xFF6A88 : 0x4CD9A0; // ranked rose / casual mint
            gfx.method_25294(pillX(p), y, pillX(p) + PILL_W, y + 20,
                    on ? Ui.argb(c, 96) : hov ? 0x80303850 : 0x70202840);
            gfx.method_25294(pillX(p), y, pillX(p) + 3, y + 20, Ui.argb(c, on ? 0xFF : 0x80));
            class_2561 t = class_2561.method_43471(p == 0
                    ? "mirrortrainers.gui.hist_mode_ranked" : "mirrortrainers.gui.hist_mode_casual")
                    .method_27692(on ? class_124.field_1067 : class_124.field_1080);
            gfx.method_27534(field_22793, t, pillX(p) + PILL_W / 2 + 1, y + 6, on ? 0xFFFFFF : 0xAAAAAA);
            if (on) {
                int w = Math.round(PILL_W * slide); // underline grows out from the centre
                gfx.method_25294(pillX(p) + (PILL_W - w) / 2, y + 18, pillX(p) + (PILL_W + w) / 2, y + 20, Ui.argb(c, 0xFF));
                // The sine makes the overlay alpha pulse between 8 and 32.
                gfx.method_25294(pillX(p), y, pillX(p) + PILL_W, y + 20, Ui.argb(c, (int) (20 + 12 * Math.sin(now / 300.0))));
            }
        }
    }

    private void tabs(class_332 gfx, int mx, int my, long now) {
        // Each tab is LISTW / 2 = 95px wide; the left one is drawn 2px narrower to leave a gap
        // between them.
        int x = px + 10, y = py + 26, w = LISTW / 2;
        for (int t = 0; t < 2; t++) {
            boolean on = (t == 1) == everyone;
            boolean hov = Ui.inside(mx, my, x + t * w, y, w, 14);
            int c = t == 0 ? 0x3FA9F5 : 0xFF8A3D;
            gfx.method_25294(x + t * w, y, x + (t + 1) * w - (t == 0 ? 2 : 0), y + 14,
                    on ? Ui.argb(c, 112) : hov ? 0x80303850 : 0x70202840);
            if (on) gfx.method_25294(x + t * w, y + 12, x + (t + 1) * w - (t == 0 ? 2 : 0), y + 14, 0xFF000000 | c);
            class_2561 t2 = class_2561.method_43471(t == 0 ? "mirrortrainers.gui.hist_tab_mine"
                    : "mirrortrainers.gui.hist_tab_all").method_27692(on ? class_124.field_1067 : class_124.field_1080);
            // The label is centred on the tab's drawn width, which includes the 2px cut on the
            // left tab.
            gfx.method_27534(field_22793, t2, x + t * w + (w - (t == 0 ? 2 : 0)) / 2, y + 3,
                    on ? 0xFFFFFF : 0xAAAAAA);
        }
    }

    @Override protected void drawContent(class_332 gfx, int mx, int my, float pt) {
        long now = System.currentTimeMillis();
        int x = px + 10, y0 = py + 44;
        tabs(gfx, mx, my, now);
        modePills(gfx, mx, my, now);
        List<class_2487> L = list();
        if (L.isEmpty()) { // empty state
            gfx.method_27534(field_22793, class_2561.method_43471(casual
                    ? "mirrortrainers.gui.no_casual_history"
                    : "mirrortrainers.gui.no_history").method_27692(class_124.field_1080),
                    px + pw / 2, py + 110, 0xAAAAAA);
            return;
        }
        // L is non-empty here, so the clamp keeps sel between 0 and size - 1.
        sel = Math.min(sel, L.size() - 1);
        // The largest first row is size - VISIBLE; for example 12 entries allow 0 to 4, and 5
        // entries force 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, L.size() - VISIBLE)));
        for (int i = 0; i < VISIBLE && scroll + i < L.size(); i++) { // cascade reveal
            int idx = scroll + i;
            class_2487 e = L.get(idx);
            // Each row starts 45ms after the one above it and takes 260ms; for example, row 3
            // begins at 135ms and is fully shown at 395ms.
            float in = ease((now - tabAt - i * 45L) / 260f);
            if (in <= 0) continue; // not revealed yet
            // Alpha is floored at 8 so partly revealed rows never get a zero alpha byte.
            int A = Math.max(8, (int) (255 * in));
            // Rows rise into place from 6px below as in goes to 1.
            int y = y0 + i * ROW - (int) ((1 - in) * 6);
            boolean won = e.method_10577("Won");
            // Hover uses the row's resting position rather than the sliding one, which matches the
            // click test in click.
            boolean hover = Ui.inside(mx, my, x, y0 + i * ROW, LISTW, ROW - 2);
            int col = won ? 0x2EAD4B : 0xC0392B;
            if (everyone) col = 0x2EAD4B; // everyone list: neutral green
            int fa = (int) (0x90 * in); // row fade tracks the cascade
            gfx.method_25294(x, y, x + LISTW, y + ROW - 2,
                    idx == sel ? Ui.argb(col, fa) : hover ? Ui.argb(0x303850, (int) (0x80 * in)) : Ui.argb(0x202840, (int) (0x70 * in)));
            gfx.method_25294(x, y, x + 3, y + ROW - 2, (A << 24) | col); // win/loss stripe (fades in)
            if (idx == sel) { // shimmer sweeping the selected row
                // The band moves one pixel every 14ms and wraps every (190 + 26) * 14 = 3024ms; l
                // and r clip it between the stripe and the row's right edge.
                int sw = 26, sx = x - sw + (int) ((now / 14) % (LISTW + sw)), l = Math.max(x + 3, sx), r = Math.min(x + LISTW, sx + sw);
                if (r > l) gfx.method_25294(l, y, r, y + ROW - 2, 0x22FFFFFF);
            }
            // Own matches: win/loss badge, then the opponent;
            // everyone: a star, then "winner beat loser".
            int tw = 0, tx = x + 7;
            String l1;
            if (everyone) {
                l1 = class_2561.method_43469("mirrortrainers.gui.hist_beat",
                        e.method_10558("MyName"), e.method_10558("Opp")).getString();
                gfx.method_51439(field_22793, class_2561.method_43470("\u2605").method_27692(class_124.field_1065), tx, y + 2, (A << 24) | 0xFFD700, true); // gold star marks the everyone list
                tx += 10;
            } else {
                class_2561 tag = class_2561.method_43471(won ? "mirrortrainers.gui.hist_win"
                        : "mirrortrainers.gui.hist_loss")
                        .method_27695(class_124.field_1067, won ? class_124.field_1060 : class_124.field_1061);
                gfx.method_51439(field_22793, tag, tx, y + 2, (A << 24) | 0xFFFFFF, true);
                tw = field_22793.method_27525(tag) + 4;
                l1 = class_2561.method_43469("mirrortrainers.gui.hist_vs", e.method_10558("Opp")).getString();
            }
            // Rating delta, hidden in casual mode.
            int dl = e.method_10550("Delta");
            // Non-negative deltas get a plus sign: 0 becomes "+0" and -12 stays "-12".
            String ds = casual ? "" : (dl >= 0 ? "+" : "") + dl;
            int dw = casual ? 0 : field_22793.method_1727(ds);
            // The text width budget subtracts the left padding of 7, the star offset (10 on
            // Everyone), the badge width, the delta width and a 4px gap.
            gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(l1, LISTW - 7 - (tx - x) - tw - dw - 4)),
                    tx + tw, y + 2, (A << 24) | 0xFFFFFF, true);
            if (!casual) {
                gfx.method_51439(field_22793, class_2561.method_43470(ds), x + LISTW - 6 - dw, y + 2,
                        (A << 24) | (dl >= 0 ? 0x55FF55 : 0xFF5555), true);
            }
            // Casual mode always shows "Casual"; otherwise a Mode of "doubles" shows Doubles and
            // any other value shows Singles.
            gfx.method_51439(field_22793, class_2561.method_43470((casual ? "Casual" : e.method_10558("Mode").equals("doubles")
                    ? "Doubles" : "Singles") + " \u00b7 " + Ui.ago(System.currentTimeMillis() - e.method_10537("Time"))),
                    x + 7, y + 11, (A << 24) | 0x999999, false);
        }
        // The bar is reconfigured every frame from the current list size.
        bar.set(x + LISTW + 3, y0, VISIBLE * ROW - 2, L.size(), VISIBLE);
        bar.draw(gfx, scroll, 0xFFFF8A3D);

        if (!everyone && !casual) form(gfx, x, py + 210, now); // under own ranked list only

        // sel was clamped above, so it is a valid index into L.
        detail(gfx, L.get(sel), pt, now);
    }

    /** Recent form under the list: up to ten tiles (newest first) and a streak note. */
    private void form(class_332 gfx, int x, int y, long now) {
        // Up to ten tiles; w counts wins among the first ten, and streak counts wins from index 0
        // until the first loss. For example, W, W, L, W gives w = 3 and streak = 2.
        int n = Math.min(10, mineR.size()), w = 0, streak = 0; // form/streak = ranked only
        boolean run = true; // streak runs across ALL mine, not just the ten shown
        for (int i = 0; i < mineR.size(); i++) {
            boolean won = mineR.get(i).method_10577("Won");
            if (i < 10 && won) w++;
            // After the first loss, run stays false, so later wins no longer extend the streak.
            if (run && won) streak++; else run = false;
        }
        for (int i = 0; i < n; i++) {
            boolean won = mineR.get(i).method_10577("Won");
            int c = won ? 0x2EAD4B : 0xC0392B;
            // Tiles start 200ms after tabAt, 40ms apart, each taking 240ms.
            float in = ease((now - tabAt - 200L - i * 40L) / 240f);
            if (in <= 0) continue;
            int s = 8, dx = x + i * 11, dy = y + (int) ((1 - in) * 5);
            // Two overlapping rectangles, one inset vertically and one horizontally, make a tile
            // with notched corners.
            gfx.method_25294(dx, dy + 1, dx + s, dy + s - 1, (Math.max(8, (int) (0xFF * in)) << 24) | c);
            gfx.method_25294(dx + 1, dy, dx + s - 1, dy + s, (Math.max(8, (int) (0xFF * in)) << 24) | c);
            if (i == 0) { // pulsing ring on the newest tile
                int a = 0x30 + (int) (0x30 * Math.sin(now / 260.0));
                gfx.method_25294(dx - 1, dy - 1, dx + s + 1, dy + s + 1, Ui.argb(c, Math.max(0, a)));
                gfx.method_25294(dx + 1, dy, dx + s - 1, dy + s, 0xFF000000 | c); // redraw crest on top
                gfx.method_25294(dx, dy + 1, dx + s, dy + s - 1, 0xFF000000 | c);
            }
        }
        // With no ranked entries there is no summary, which also avoids dividing by n = 0 below.
        if (n == 0) return;
        // Wins, losses and win rate; for example, 7 wins in 10 gives 7, 3 and 70.
        String st = class_2561.method_43469("mirrortrainers.gui.hist_form", w, n - w,
                Math.round(100f * w / n)).getString();
        // A streak note is shown only for two or more wins in a row.
        if (streak >= 2) st += " \u00b7 " + class_2561.method_43469("mirrortrainers.gui.hist_streak", streak).getString();
        gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(st, LISTW)), x, y + 12, 0xFFBBBBBB, false);
    }

    private void detail(class_332 gfx, class_2487 e, float pt, long now) {
        // The panel starts 12px right of the list, clearing the scroll bar at LISTW + 3, and runs
        // to 10px inside the screen's right edge.
        int y0 = py + 28, rx = px + 10 + LISTW + 12, rw = pw - (rx - px) - 10;
        long age = now - selAt; // the panel pops in: header fills, teams cascade
        gfx.method_25294(rx - 1, y0 - 1, rx + rw + 1, y0 + VISIBLE * 25, 0x60303850); // frame
        gfx.method_25294(rx, y0, rx + rw, y0 + VISIBLE * 25 - 1, 0xFF141A2C); // panel extends under both team rows
        boolean won = e.method_10577("Won");
        // The rating after the match is floored at 0, so a large loss from a low rating shows 0.
        int dl = e.method_10550("Delta"), before = e.method_10550("MyElo"), after = Math.max(0, before + dl);
        String me = e.method_10558("MyName"), opp = e.method_10558("Opp");
        int col = won ? 0x2EAD4B : 0xC0392B;
        // The header fill sweeps across over 380ms from selAt.
        float hi = ease(age / 380f);
        gfx.method_25294(rx, y0, rx + (int) (rw * hi), y0 + 28, Ui.argb(col, 64)); // header fills in L-to-R
        gfx.method_25294(rx, y0, rx + 3, y0 + 28, 0xFF000000 | col);
        class_2561 res = everyone
                ? class_2561.method_43471("mirrortrainers.gui.hist_match")
                        .method_27695(class_124.field_1067, class_124.field_1065)
                : class_2561.method_43471(won ? "mirrortrainers.result.victory" : "mirrortrainers.result.defeat")
                        .method_27695(class_124.field_1067, won ? class_124.field_1060 : class_124.field_1061);
        gfx.method_51439(field_22793, res, rx + 8, y0 + 4, 0xFFFFFF, true);
        // Rating counts up from before to after and the delta with it; both hidden in casual mode.
        int shown = before + Math.round((after - before) * ease(age / 700f));
        class_2561 eloT = class_2561.method_43469("mirrortrainers.gui.hist_elo", before, shown)
                .method_27692(class_124.field_1080);
        // The delta text counts up on the same 700ms curve, but its colour uses the final sign of
        // dl.
        int shownD = Math.round(dl * ease(age / 700f));
        String ds = (shownD >= 0 ? "+" : "") + shownD;
        int dw = field_22793.method_1727(ds);
        if (!casual) {
            gfx.method_51439(field_22793, class_2561.method_43470(ds), rx + rw - 8 - dw, y0 + 4, dl >= 0 ? 0x55FF55 : 0xFF5555, true);
            // The rating text follows the result label with an 8px gap, and its width leaves room
            // for the delta on the right.
            gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(eloT.getString(), rw - 24 - dw - field_22793.method_27525(res))), rx + 8 + field_22793.method_27525(res) + 8, y0 + 4, 0xAAAAAA, false);
        }
        // The winner is the own name when Won is true, otherwise the opponent.
        String line = class_2561.method_43469("mirrortrainers.gui.hist_winner", won ? me : opp).getString();
        gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(line, rw - 16)), rx + 8, y0 + 16, 0xFFD966, false);
        // Both teams (sprites cascade in; the winner's label gets the crown).
        drawTeam(gfx, e.method_10554("My", 10), class_2561.method_43470(casual ? me : me + " (" + before + ")"),
                rx + 6, y0 + 34, rw, pt, 0x3FA9F5, won, age, 120);
        drawTeam(gfx, e.method_10554("OppTeam", 10), class_2561.method_43470(casual ? opp : opp + " (" + e.method_10550("OppElo") + ")"),
                rx + 6, y0 + 114, rw, pt, 0xFF8A3D, !won, age, 420);
    }

    /** One team line: colored label (winner gets a crown), up to six slots. */
    private void drawTeam(class_332 gfx, class_2499 team, class_2561 label, int x, int y,
                          int panelW, float pt, int col, boolean winner, long age, int delay) {
        class_2561 tt = label.method_27661().method_27692(class_124.field_1067);
        // The label starts fading in 80ms before the team's delay and takes 220ms.
        float tin = ease((age - delay + 80) / 220f);
        if (tin > 0) {
            int A = Math.max(8, (int) (255 * tin));
            gfx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(tt.getString(), panelW - 60))
                    .method_27692(class_124.field_1067), x, y, (A << 24) | col, true);
            if (winner) gfx.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.hist_crown")
                    .method_27692(class_124.field_1065), x + Math.min(field_22793.method_27525(tt), panelW - 60) + 6, y,
                    (A << 24) | 0xFFD700, true);
        }
        // n is kept between 1 and 6 so the size division never uses zero; an empty team still
        // draws no slots because the loop also checks team.size().
        int n = Math.max(1, Math.min(team.size(), 6));
        // Slots share the width minus 12px and 5px gaps, capped at 52; for example, panelW 250
        // with six members gives (250 - 12 - 25) / 6 = 35.
        int size = Math.min(52, (panelW - 12 - (n - 1) * 5) / n);
        for (int i = 0; i < n && i < team.size(); i++) {
            int sx = x + i * (size + 5);
            // Slot i shows a framed placeholder until delay + 90ms * i has passed since selAt.
            if (age < delay + i * 90L) { // placeholder until this slot's turn
                gfx.method_25294(sx - 1, y + 11, sx + size + 1, y + 11 + size + 11, Ui.argb(col, 64));
                gfx.method_25294(sx, y + 12, sx + size, y + 12 + size + 9, 0xFF0C101C);
                continue;
            }
            PokeView.drawBrief(gfx, team.method_10602(i), sx, y + 12, size, pt, col);
        }
    }

    @Override protected boolean click(double mx, double my, int button) {
        int x = px + 10, y0 = py + 44;
        for (int p = 0; p < 2; p++) { // mode pills (Ranked | Casual)
            // Pills are tested first, and a click on the already active pill is still consumed.
            if (Ui.inside(mx, my, pillX(p), py + ph - 26, PILL_W, 20)) {
                if ((p == 1) != casual) {
                    casual = p == 1; sel = 0; scroll = 0;
                    // All three timestamps restart, so the list, detail and underline animations
                    // replay together.
                    tabAt = selAt = modeAt = System.currentTimeMillis();
                    // seasonsBtn is assigned only in build, hence the null check.
                    if (seasonsBtn != null) seasonsBtn.field_22764 = !casual;
                    Ui.click();
                }
                return true;
            }
        }
        // A non-negative result from the bar is taken as the new scroll position.
        int nb = bar.press(mx, my, scroll);
        if (nb >= 0) { scroll = nb; return true; }
        // A click in the tab strip picks Everyone when it lands on the right half.
        if (Ui.inside(mx, my, x, py + 26, LISTW, 14)) {
            boolean e = mx >= x + LISTW / 2;
            if (e != everyone) { everyone = e; sel = 0; scroll = 0;
                tabAt = selAt = System.currentTimeMillis(); Ui.click(); } // tab switch: restart animations
            return true;
        }
        List<class_2487> L = list();
        // Row hit tests use the same resting rows as the hover test in drawContent.
        for (int i = 0; i < VISIBLE && scroll + i < L.size(); i++) {
            if (Ui.inside(mx, my, x, y0 + i * ROW, LISTW, ROW - 2)) {
                // selAt restarts only when the selection changes, so clicking the selected row
                // does not replay the detail animation.
                if (sel != scroll + i) { sel = scroll + i; selAt = System.currentTimeMillis(); } // re-pop detail
                Ui.click();
                return true;
            }
        }
        return super.click(mx, my, button);
    }

    // Scroll bar dragging.
    @Override protected boolean drag(double mx, double my) {
        // Drags are handled only while the bar reports one in progress; otherwise they are left
        // unhandled.
        if (!bar.dragging()) return false;
        scroll = bar.to(my);
        return true;
    }

    @Override protected void release() { bar.release(); }

    @Override protected boolean scroll(double mx, double my, double v) {
        // wheel up (positive) scrolls toward the top of the list
        scroll -= (int) Math.signum(v);
        return true;
    }
}
