/*
 * Browses past seasons from the "Seasons" list of the tag, using a clickable list on the left and
 * the selected season's "Players" table on the right. The state is sel, the selected index, plus
 * one scroll offset for each side. click sets sel and resets the table scroll, and scroll only
 * nudges the offsets. drawContent clamps both offsets before drawing, so out-of-range values from
 * scroll are corrected each frame. With no seasons, only an empty message and the current season
 * number are drawn. Back sends "r_history".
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
 * All past seasons: left list, right the selected season's final standings.
 */
public class RankedSeasonsScreen extends GymScreenBase {

    /**
     * Row height and visible row count for the season list (20, 9), the same pair for the
     * standings table (13, 13), and the list width.
     */
    private static final int SROW = 20, SVIS = 9, TROW = 13, TVIS = 13, LISTW = 120;

    @Override
    protected String menuTrack() {
        return "mirrortrainers:music.menu_ranked";
    }

    private final List<class_2487> seasons = new ArrayList<>();
    /**
     * The current season number, used only in the empty-state message.
     */
    private final int current;
    /**
     * sel indexes seasons; sScroll and tScroll are the first visible season row and the first
     * visible player row.
     */
    private int sel = 0, sScroll = 0, tScroll = 0;

    public RankedSeasonsScreen(class_2487 data) {
        super(class_2561.method_43471("mirrortrainers.gui.seasons_title"), 474, 262);
        this.accent = 0xFFD700;
        this.current = data.method_10550("Current");
        // List type 10 requests compound entries, and the cast to class_2487 relies on that.
        for (class_2520 t : data.method_10554("Seasons", 10))
            seasons.add((class_2487) t);
    }

    @Override
    protected void build() {
        int by = py + ph - 26;
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"),
                b -> send("r_history")).method_46434(px + 10, by, 80, 20).method_46431());
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float pt) {
        int x = px + 10, y0 = py + 28;
        // The early return matters, because everything below calls seasons.get and would fail on
        // an empty list.
        if (seasons.isEmpty()) {
            g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.no_seasons")
                    .method_27692(class_124.field_1080), px + pw / 2, py + 110, 0xAAAAAA);
            g.method_27534(field_22793, class_2561.method_43469("mirrortrainers.gui.seasons_current", current)
                    .method_27692(class_124.field_1063), px + pw / 2, py + 126, 0x888888);
            return;
        }

        // --- left: season list ------------------------------------------------
        sScroll = Math.max(0, Math.min(sScroll, Math.max(0, seasons.size() - SVIS)));
        // After the clamp above, sScroll lies in 0..size-9. For example, 12 seasons allow offsets
        // 0..3, while 5 seasons force 0. The loop stops at 9 rows or the list end.
        for (int i = 0; i < SVIS && sScroll + i < seasons.size(); i++) {
            int idx = sScroll + i;
            class_2487 s = seasons.get(idx);
            int y = y0 + i * SROW;
            boolean hover = Ui.inside(mx, my, x, y, LISTW, SROW - 2);
            // The selected fill takes precedence over the hover fill; other rows get the plain
            // background.
            g.method_25294(x, y, x + LISTW, y + SROW - 2, idx == sel ? 0xA0604818 : hover ? 0x80303850 : 0x70202840);
            g.method_25294(x, y, x + 3, y + SROW - 2, 0xFFFFD700);
            g.method_51439(field_22793, class_2561.method_43469("mirrortrainers.gui.season_n", s.method_10550("Season")),
                    x + 8, y + 2, 0xFFFFFF, true);
            // The second line shows the player count and the time elapsed since the season's "End"
            // timestamp in milliseconds.
            g.method_51439(field_22793, class_2561.method_43470(s.method_10554("Players", 10).size() + " · "
                    + Ui.ago(System.currentTimeMillis() - s.method_10537("End"))), x + 8, y + 11, 0x999999, false);
        }

        // --- right: standings of selected season -----------------------------
        class_2487 s = seasons.get(Math.min(sel, seasons.size() - 1));
        // The lookup above caps sel at the last index as a guard against a selection past the list
        // end.
        class_2499 ps = s.method_10554("Players", 10);
        // The table starts 12 px right of the list and stretches to 10 px from the panel edge;
        // with pw 474, rx is px+142 and rw is 322.
        int rx = x + LISTW + 12, rw = pw - (rx - px) - 10;
        g.method_25294(rx - 1, y0 - 1, rx + rw + 1, y0 + 199, 0x60303850);
        // The outer 1 px border and the inner background form a 200 px tall frame.
        g.method_25294(rx, y0, rx + rw, y0 + 199, 0xFF141A2C);
        int hy = y0 + 3;
        // The name and rank columns are left anchors, while cElo and cWl are right edges, so their
        // text is drawn at the edge minus its width.
        int cName = rx + 26, cRank = rx + 140, cElo = rx + rw - 70, cWl = rx + rw - 6;
        g.method_51439(field_22793, class_2561.method_43470("#").method_27692(class_124.field_1080), rx + 6, hy, 0xAAAAAA, false);
        g.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.col_player").method_27692(class_124.field_1080), cName, hy, 0xAAAAAA, false);
        g.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.col_rank").method_27692(class_124.field_1080), cRank, hy, 0xAAAAAA, false);
        class_2561 eh = class_2561.method_43470("Elo").method_27692(class_124.field_1080);
        g.method_51439(field_22793, eh, cElo - field_22793.method_27525(eh), hy, 0xAAAAAA, false);
        class_2561 wh = class_2561.method_43470("W-L").method_27692(class_124.field_1080);
        g.method_51439(field_22793, wh, cWl - field_22793.method_27525(wh), hy, 0xAAAAAA, false);
        g.method_25294(rx + 4, y0 + 14, rx + rw - 4, y0 + 15, 0x60FFFFFF);

        // The table offset is clamped the same way; for example, 20 players allow tScroll 0..7.
        tScroll = Math.max(0, Math.min(tScroll, Math.max(0, ps.size() - TVIS)));
        for (int i = 0; i < TVIS && tScroll + i < ps.size(); i++) {
            class_2487 p = ps.method_10602(tScroll + i);
            int y = y0 + 18 + i * TROW;
            // Stripes follow the visible row index, not the player index, so they stay fixed on
            // screen while the table scrolls.
            if (i % 2 == 0) g.method_25294(rx + 2, y - 1, rx + rw - 2, y + TROW - 2, 0x30FFFFFF);
            // Position is 1-based over the whole list, so the list's order is taken as the
            // standings order.
            int pos = tScroll + i + 1;
            // The first three positions get distinct colors and everyone else gets white.
            int pc = pos == 1 ? 0xFFD700 : pos == 2 ? 0xC0C0C0 : pos == 3 ? 0xCD7F32 : 0xFFFFFF;
            g.method_51439(field_22793, class_2561.method_43470(String.valueOf(pos)), rx + 6, y, pc, true);
            // Names are trimmed to cRank - cName - 6 = 108 px so they cannot run into the rank
            // column.
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(p.method_10558("Name"), cRank - cName - 6)), cName, y, 0xFFFFFF, true);
            int rc = Ui.hex(p.method_10558("Color"));
            // Ranks are trimmed to cElo - 40 - cRank; with rw 322 that is 252 - 40 - 140 = 72 px.
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(p.method_10558("Rank"), cElo - 40 - cRank)), cRank, y, rc, true);
            String es = String.valueOf(p.method_10550("Elo"));
            g.method_51439(field_22793, class_2561.method_43470(es), cElo - field_22793.method_1727(es), y, 0xFFFFFF, true);
            String ws = p.method_10550("Wins") + "-" + p.method_10550("Losses");
            g.method_51439(field_22793, class_2561.method_43470(ws), cWl - field_22793.method_1727(ws), y, 0xBBBBBB, false);
        }
        // The range label appears only when the table overflows; for example, tScroll 7 with 20
        // players reads "8-20 / 20". It sits just below the frame.
        if (ps.size() > TVIS) {
            class_2561 more = class_2561.method_43470((tScroll + 1) + "-" + Math.min(ps.size(), tScroll + TVIS)
                    + " / " + ps.size()).method_27692(class_124.field_1063);
            g.method_51439(field_22793, more, rx + rw - 6 - field_22793.method_27525(more), y0 + 202, 0x777777, false);
        }

    }

    @Override
    protected boolean click(double mx, double my, int btn) {
        // The geometry here must match drawContent's list rows, or clicks would select a different
        // season than the one drawn.
        int x = px + 10, y0 = py + 28;
        for (int i = 0; i < SVIS && sScroll + i < seasons.size(); i++) {
            if (Ui.inside(mx, my, x, y0 + i * SROW, LISTW, SROW - 2)) {
                sel = sScroll + i;
                // The table scroll resets so the newly chosen season's standings start at the top.
                tScroll = 0;
                Ui.click();
                return true;
            }
        }
        return super.click(mx, my, btn);
    }

    /** left list scrolls the season picker, otherwise the standings table. */
    @Override
    protected boolean scroll(double mx, double my, double dY) {
        // The list/table boundary repeats drawContent's rx. Left of it, one notch moves the list
        // by one row; otherwise the table moves by two rows. A positive dY lowers the offset, and
        // drawContent's clamps absorb any overshoot.
        int rx = px + 10 + LISTW + 12;
        if (mx < rx) sScroll -= (int) Math.signum(dY);
        else tScroll -= (int) Math.signum(dY) * 2;
        return true;
    }
}
