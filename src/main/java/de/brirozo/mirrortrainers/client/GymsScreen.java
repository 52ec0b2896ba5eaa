/*
 * Client screen that shows the gyms listed in a compound tag sent to it. The constructor tallies
 * per-type gym totals, online counts and open rewards. `build` adds the bottom buttons and calls
 * `rebuildRows`, which creates one teleport button per visible row from the filtered, sorted list
 * that `rows()` produces and caches. `drawContent` paints the type tiles, the summary panel and
 * the same visible slice of rows. `click` changes the type filter and `scroll` moves the window,
 * and both call `rebuildRows` so the buttons stay lined up with the drawn rows.
 */
package de.brirozo.mirrortrainers.client;

import de.brirozo.mirrortrainers.gym.GymTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_746;

/** Gym overview: gym-type grid + sorted gym rows with teleport. */
public class GymsScreen extends GymScreenBase {
    @Override protected String menuTrack() { return "mirrortrainers:music.menu_gyms"; }

    /**
     * TILE and GAP give a grid pitch of 33 px, so six columns span 6*33-3 = 195 px; ROW is the
     * height of one gym row and VISIBLE how many rows fit on screen.
     */
    private static final int TILE = 30, GAP = 3, COLS = 6, ROW = 32, VISIBLE = 5;

    private final List<class_2487> gyms = new ArrayList<>();
    /**
     * Both arrays are indexed like GymTypes.ALL: total counts every gym of a known type, while
     * online counts only those flagged both Online and Enabled.
     */
    private final int[] online = new int[GymTypes.ALL.length];
    private final int[] total = new int[GymTypes.ALL.length];
    /**
     * totalOnline only includes gyms of known types; rewardsLeft counts enabled gyms with an
     * unclaimed reward that are not the viewer's own, whatever their type.
     */
    private int totalOnline, rewardsLeft;
    /**
     * Hover values eased toward 0 or 1 each frame, giving fade animations for tiles and row slots.
     */
    private final float[] tileHov = new float[GymTypes.ALL.length];
    private final float[] rowHov = new float[VISIBLE];
    private final boolean op, needOnline;
    /**
     * selected is an index into GymTypes.ALL, or -1 for all types; scroll is the list index of the
     * first visible row.
     */
    private int selected = -1, scroll = 0;
    /**
     * Teleport buttons currently on screen, removed and recreated whenever the visible slice
     * changes.
     */
    private final List<class_4185> tpButtons = new ArrayList<>();

    public GymsScreen(class_2487 data) {
        super(class_2561.method_43471("mirrortrainers.gui.gyms_title"), 500, 250);
        // Tag type 10 requests a list of compound tags, which is why the cast below holds.
        for (class_2520 t : data.method_10554("Gyms", 10)) {
            class_2487 g = (class_2487) t;
            gyms.add(g);
            // A negative index means an unknown type: such a gym is still listed but not counted
            // in any tile.
            int i = GymTypes.indexOf(g.method_10558("Type"));
            if (i >= 0) total[i]++;
            if (i >= 0 && g.method_10577("Online") && g.method_10577("Enabled")) { online[i]++; totalOnline++; }
            if (g.method_10577("Reward") && !g.method_10577("Claimed") && !g.method_10577("Mine") && g.method_10577("Enabled")) rewardsLeft++;
        }
        this.op = data.method_10577("Op");
        this.needOnline = data.method_10577("NeedOnline");
    }

    @Override protected void build() {
        // All bottom buttons share one row 26 px above the panel's bottom edge.
        int by = py + ph - 26;
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.my_gym"), b -> send("open_main"))
                .method_46434(px + 10, by, 110, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.refresh"), b -> send("open_gyms"))
                .method_46434(px + 126, by, 90, 20).method_46431());
        method_37063(class_4185.method_46430(sortLabel(), b -> {
            // Cycles 0, 1, 2, 0, and nulls the cache so rows() re-sorts; scroll resets so the new
            // order starts at the top.
            sort = (sort + 1) % 3; rowsCache = null; scroll = 0;
            b.method_25355(sortLabel()); rebuildRows(); Ui.click();
        }).method_46434(px + 222, by, 130, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.close"), b -> method_25419())
                .method_46434(px + pw - 100, by, 90, 20).method_46431());
        // Teleport buttons are created here and not in the constructor, since they depend on the
        // panel position.
        rebuildRows();
    }

    /**
     * Horizontal distance in the XZ plane only, ignoring Y, e.g. player at X 10, Z 20 and gym at
     * 13, 24 gives 5. Returns -1 when there is no player or the gym's Dim differs from the
     * player's dimension.
     */
    private double dist(class_2487 g) {
        class_746 pl = class_310.method_1551().field_1724;
        if (pl == null || !pl.method_37908().method_27983().method_29177().toString().equals(g.method_10558("Dim"))) return -1;
        double dx = pl.method_23317() - g.method_10550("X"), dz = pl.method_23321() - g.method_10550("Z");
        return Math.sqrt(dx * dx + dz * dz);
    }

    private int sort = 0; // 0=online then nearest, 1=alphabetical, 2=rewards first
    private List<class_2487> rowsCache;

    private class_2561 sortLabel() {
        String[] names = {"sort_near", "sort_az", "sort_reward"};
        return class_2561.method_43469("mirrortrainers.gui.sort",
                class_2561.method_43471("mirrortrainers.gui." + names[sort])).method_27692(class_124.field_1075);
    }

    /**
     * Starts at -2, which no value of selected can equal, so the cache never matches by accident.
     */
    private int rowsCacheSel = -2;

    private List<class_2487> rows() {
        // The cache stays valid while the filter is unchanged; the sort button nulls it. Distances
        // are therefore captured when the list is built and do not follow the player until the
        // order is rebuilt.
        if (rowsCache != null && rowsCacheSel == selected) return rowsCache;
        List<class_2487> out = new ArrayList<>();
        for (class_2487 g : gyms) {
            if (selected >= 0 && !g.method_10558("Type").equals(GymTypes.ALL[selected])) continue;
            out.add(g);
        }
        // Distances are computed once per gym rather than on every comparison; identity keys keep
        // two gyms with equal tag contents as separate entries.
        Map<class_2487, Double> dd = new IdentityHashMap<>();
        for (class_2487 g : out) dd.put(g, dist(g));
        // False sorts before true, so negating Online puts online gyms first. Gyms in another
        // dimension (distance -1) then sort last via MAX_VALUE, and ties fall to the owner name
        // compared case-insensitively.
        var near = Comparator.<class_2487, Boolean>comparing(g -> !g.method_10577("Online"))
                .thenComparing(g -> dd.get(g) < 0 ? Double.MAX_VALUE : dd.get(g))
                .thenComparing(g -> g.method_10558("OwnerName").toLowerCase());
        if (sort == 1) out.sort(Comparator.comparing(g -> g.method_10558("OwnerName").toLowerCase()));
        else if (sort == 2) out.sort(Comparator.<class_2487, Boolean>comparing(g -> !g.method_10577("Reward") || g.method_10577("Claimed") || g.method_10577("Mine")).thenComparing(near));
        else out.sort(near);
        rowsCache = out; rowsCacheSel = selected;
        return out;
    }

    private void rebuildRows() {
        for (class_4185 b : tpButtons) method_37066(b);
        tpButtons.clear();
        List<class_2487> list = rows();
        // Clamps scroll to 0..size-VISIBLE, e.g. 8 rows allow scroll 0 to 3 and 3 rows force 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - VISIBLE)));
        int rx = px + 10 + COLS * (TILE + GAP) + 7;
        for (int i = 0; i < VISIBLE && scroll + i < list.size(); i++) {
            class_2487 g = list.get(scroll + i);
            // Each button captures its own gym tag, sends a tp request carrying that gym's Owner
            // and then closes the screen.
            class_4185 tp = class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.teleport"),
                    b -> { class_2487 t = new class_2487(); t.method_10582("Owner", g.method_10558("Owner")); send("tp", t); Ui.chime(); method_25419(); })
                    .method_46434(px + pw - 85, py + 52 + i * ROW + 5, 64, 18).method_46431();
            // Offline gyms can be teleported to only when the server data does not set NeedOnline.
            tp.field_22763 = g.method_10577("Online") || !needOnline;
            method_37063(tp);
            tpButtons.add(tp);
        }
    }
    private int gridX() { return px + 10; }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float a) {
        int gw = COLS * (TILE + GAP) - GAP;
        // section label
        g.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.types").method_27692(class_124.field_1075), gridX(), py + 24, 0x55FFFF, true);
        // Drawn right-aligned so it ends at the right edge of the tile grid.
        String summary = totalOnline + " online · " + gyms.size();
        g.method_51439(field_22793, class_2561.method_43470(summary), gridX() + gw - field_22793.method_1727(summary), py + 24,
                totalOnline > 0 ? 0xFF6CFF9A : 0xFF8892AC, false);

        // type tiles
        for (int i = 0; i < GymTypes.ALL.length; i++) {
            int x = gridX() + (i % COLS) * (TILE + GAP);
            int y = py + 38 + (i / COLS) * (TILE + GAP);
            boolean hov = Ui.inside(mx, my, x, y, TILE, TILE);
            boolean sel = i == selected;
            // Moves 30% of the remaining gap toward the target each frame, e.g. 0 to 0.3 to 0.51
            // while hovered.
            tileHov[i] += ((hov ? 1f : 0f) - tileHov[i]) * 0.3f;
            float p = tileHov[i];
            boolean empty = total[i] == 0;
            // Hovered or selected tiles bob up to 2 px along a sine of a; adding i offsets the
            // phase so tiles don't move in step.
            float bob = (hov || sel) ? (float) (Math.sin(a * 0.35f + i) * 2) : 0f;
            // The push/pop pair keeps the bob translation from leaking into later tiles.
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, bob, 0);
            // soft glow behind selected/hovered
            g.method_25294(x - 1, y - 1, x + TILE + 1, y + TILE + 1, Ui.argb(GymTypes.COLORS[i], sel ? 255 : (int)((empty ? 32 : 64) + 144 * p)));
            g.method_25294(x, y, x + TILE, y + TILE, 0xFF181C2A);
            if (sel || p > 0.05f) g.method_25296(x, y, x + TILE, y + TILE, Ui.argb(GymTypes.COLORS[i], sel ? 96 : (int)(64 * p)), Ui.argb(GymTypes.COLORS[i], 8));
            Ui.typeIcon(g, GymTypes.ALL[i], x + (TILE - 16) / 2, y + 3, 16);
            if (empty) g.method_25294(x + 1, y + 1, x + TILE - 1, y + TILE - 1, 0x66101420);
            // shine sweep on hover
            if (p > 0.3f) {
                // The 6 px stripe cycles over TILE+16 = 46 px starting 8 px left of the tile, and
                // is clipped to the tile's edges.
                int sx = x + (int)((a * 2.2f) % (TILE + 16)) - 8;
                int x1 = Math.max(x, sx), x2 = Math.min(x + TILE, sx + 6);
                if (x2 > x1) g.method_25294(x1, y, x2, y + TILE, 0x22FFFFFF);
            }
            // online badge
            int on = online[i];
            int bg = on > 0 ? 0xFF2EAD4B : 0xFF555566;
            String t = String.valueOf(on);
            int bw = field_22793.method_1727(t) + 5;
            g.method_25294(x + TILE - bw, y + TILE - 10, x + TILE, y + TILE, bg);
            g.method_51433(field_22793, t, x + TILE - bw + 3, y + TILE - 9, 0xFFFFFF, false);
            // pulsing "go now" dot for active gyms
            if (on > 0) {
                // Alpha swings from 0 to 180 and is floored at 20 so the dot never vanishes.
                int pa = (int)(90 + 90 * Math.sin(a * 0.2f + i));
                g.method_25294(x + 1, y + 1, x + 4, y + 4, Ui.argb(0x55FF55, Math.max(20, pa)));
            }
            g.method_51448().method_22909();
        }

        // summary panel
        int gy = py + 38 + 3 * (TILE + GAP) + 4;
        g.method_25294(gridX(), gy, gridX() + gw, gy + 60, 0x50202030);
        if (selected >= 0) {
            int col = GymTypes.COLORS[selected];
            g.method_25294(gridX(), gy, gridX() + 2, gy + 60, Ui.argb(col, 255));
            Ui.typeIcon(g, GymTypes.ALL[selected], gridX() + 8, gy + 6, 32);
            g.method_51439(field_22793, class_2561.method_43470(Ui.cap(GymTypes.ALL[selected]) + " Gym").method_27694(s -> s.method_36139(col).method_10982(true)), gridX() + 46, gy + 6, 0xFFFFFF, true);
            g.method_51439(field_22793, class_2561.method_43469("mirrortrainers.gui.online_short", online[selected]), gridX() + 46, gy + 18, 0xCCCCCC, false);
            g.method_51439(field_22793, class_2561.method_43470(total[selected] + " total"), gridX() + 46, gy + 29, 0xFF8892AC, false);
            // This show-all line lies inside the strip at gy+44 to gy+60 that click() treats as
            // clearing the filter.
            g.method_51439(field_22793, class_2561.method_43470("↺ " + class_2561.method_43471("mirrortrainers.gui.show_all").getString()), gridX() + 8, gy + 47, 0xFF6A7288, false);
        } else {
            g.method_25294(gridX(), gy, gridX() + 2, gy + 60, 0xFF7C5CFF);
            g.method_51439(field_22793, class_2561.method_43470("All gyms").method_27692(class_124.field_1067), gridX() + 10, gy + 6, 0xFFFFFFFF, true);
            g.method_51439(field_22793, class_2561.method_43470(totalOnline + " online · " + gyms.size() + " total"), gridX() + 10, gy + 18, 0xFFCCCCCC, false);
            if (rewardsLeft > 0)
                g.method_51439(field_22793, class_2561.method_43470("★ " + rewardsLeft + " rewards to win"), gridX() + 10, gy + 29, 0xFFFFD700, false);
            g.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.choose_type").method_27692(class_124.field_1080), gridX() + 10, gy + 46, 0xAAAAAA, false);
        }

        // ---- gym rows ----
        int rx = gridX() + COLS * (TILE + GAP) + 7;
        // Row area width is what remains to the panel's right side after a 10 px margin.
        int rw = pw - (rx - px) - 10;
        g.method_25294(rx, py + 34, rx + rw, py + 52 + VISIBLE * ROW, 0x50202030);
        List<class_2487> list = rows();

        if (selected >= 0) {
            String type = GymTypes.ALL[selected];
            Ui.typeIcon(g, type, rx + 2, py + 36, 16);
            String head = class_2561.method_43469("mirrortrainers.gui.online_count", Ui.cap(type), online[selected]).getString();
            // The header is trimmed to the row width minus the 28 px taken by the icon and
            // padding.
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(head, rw - 28))
                    .method_27694(s -> s.method_36139(GymTypes.COLORS[selected])), rx + 22, py + 40, 0xFFFFFF, true);
        } else {
            g.method_51439(field_22793, class_2561.method_43470("All gyms – " + totalOnline + " online").method_27692(class_124.field_1068), rx + 6, py + 40, 0xFFFFFF, true);
        }

        if (list.isEmpty()) g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.no_gyms").method_27692(class_124.field_1080), rx + rw / 2, py + 110, 0xAAAAAA);

        for (int i = 0; i < VISIBLE; i++) {
            // Empty slots drop their hover value so a later row there does not start highlighted.
            if (scroll + i >= list.size()) { rowHov[i] = 0; continue; }
            class_2487 g2 = list.get(scroll + i);
            int y = py + 52 + i * ROW;
            boolean on = g2.method_10577("Online");
            boolean hov = Ui.inside(mx, my, rx + 3, y, rw - 6, ROW - 4);
            rowHov[i] += ((hov ? 1f : 0f) - rowHov[i]) * 0.3f;
            float p = rowHov[i];
            // Row i starts 16 px to the right and slides in as a grows, e.g. row 0 at a=2 is
            // offset 16-6 = 10 px and row 2 starts moving only after a passes 4.
            int slide = (int) Math.max(0, 16 - (a - i * 2) * 3); // staggered slide-in

            int typeIdx = GymTypes.indexOf(g2.method_10558("Type"));
            int typeCol = typeIdx >= 0 ? GymTypes.COLORS[typeIdx] : 0x8890A8;
            g.method_25294(rx + 3 + slide, y, rx + rw - 3, y + ROW - 4, 0xFF171D31);
            // glass highlight sweep
            g.method_25296(rx + 3 + slide, y, rx + rw - 3, y + ROW - 4, Ui.argb(typeCol, (int)((on ? 28 : 8) + 48 * p)), Ui.argb(typeCol, 4));
            g.method_25294(rx + 3 + slide, y, rx + 5 + slide, y + ROW - 4, Ui.argb(typeCol, on ? 255 : 90)); // type accent bar
            // status lamp with breathing glow
            int pa = on ? (int)(255 * (0.6 + 0.4 * Math.sin(a * 0.25f))) : 0x66;
            int cx = rx + 9 + slide, cy = y + 14;
            g.method_25294(cx, cy - 2, cx + 5, cy + 3, on ? Ui.argb(0x55FF55, pa) : 0xFF555555);

            // type icon when all types are listed
            int hx = rx + 19 + slide;
            if (selected < 0 && typeIdx >= 0) {
                Ui.typeIcon(g, g2.method_10558("Type"), hx, y + 4, 18);
                hx += 23;
            }
            // reserve space for owner name first, then badges drawn right-to-left above it
            boolean mine = g2.method_10577("Mine");
            // Matches the x of the teleport buttons placed in rebuildRows.
            int btnL = px + pw - 85;           // teleport button left edge
            int infoR = btnL - 8;              // right edge for name/position area
            int ry = y + 20;                   // badge row (right-hand side of row 2)
            // bx walks leftward as the distance, off and reward badges are drawn, and the final
            // value bounds the location text.
            int bx = infoR;
            double d = dist(g2);
            if (d >= 0) {
                // From 1000 m the distance is shown in km with one decimal, e.g. 1530 becomes 1.5
                // km; below that, whole meters.
                String ds = d >= 1000 ? String.format("%.1f km", d / 1000) : (int) d + " m";
                int w = field_22793.method_1727(ds) + 8;
                g.method_25294(bx - w, ry - 6, bx, ry + 6, 0xFF0E1324);
                g.method_25294(bx - w, ry - 6, bx - w + 1, ry + 6, Ui.argb(typeCol, 160)); // accent spine
                g.method_51439(field_22793, class_2561.method_43470(ds), bx - w + 5, ry - 4, 0xFF9FB0D8, false);
                bx -= w + 6;
            }
            if (!g2.method_10577("Enabled")) {
                String off = class_2561.method_43471("mirrortrainers.gui.off").getString();
                bx -= field_22793.method_1727(off);
                g.method_51439(field_22793, class_2561.method_43470(off), bx, ry - 4, 0xFFFF5555, false);
                bx -= 6;
            }
            if (g2.method_10577("Reward")) {
                boolean claimed = g2.method_10577("Claimed");
                String rmark = claimed ? "✔" : "★";
                bx -= field_22793.method_1727(rmark);
                g.method_51439(field_22793, class_2561.method_43470(rmark), bx, ry - 4, claimed ? 0xFF6CFF9A : 0xFFFFD700, true);
                bx -= 6;
            }
            // owner name gets what's left above the badge row
            String name = g2.method_10558("OwnerName");
            // Space for the "you" tag is taken from the name width only for the viewer's own gym.
            int ownerW = mine ? field_22793.method_1727("you") + 14 : 0;
            // The name gets at least 24 px even if the badges leave less.
            String ns = field_22793.method_27523(name, Math.max(24, infoR - hx - ownerW));
            g.method_51439(field_22793, class_2561.method_43470(ns), hx, y + 4, on ? 0xFFFFFF : 0x888888, true);
            if (mine) {
                int nx = hx + field_22793.method_1727(ns) + 6;
                int tagW = field_22793.method_1727("you") + 6;
                g.method_25294(nx, y + 3, nx + tagW, y + 13, 0xFF5A4410);     // accent tag pill
                g.method_25294(nx, y + 3, nx + 2, y + 13, 0xFFFFD166);
                g.method_51439(field_22793, class_2561.method_43470("you"), nx + 4, y + 4, 0xFFFFD166, false);
            }
            // The minecraft: namespace is dropped from the dimension to save space.
            String loc = g2.method_10558("Dim").replace("minecraft:", "") + "  " + g2.method_10550("X") + " " + g2.method_10550("Y") + " " + g2.method_10550("Z");
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(loc, Math.max(20, bx - 4 - hx))), hx, y + ROW / 2, 0xFF8A93AD, false);
        }
        if (list.size() > VISIBLE) {
            int trackH = VISIBLE * ROW;
            // The thumb height is proportional to the visible share, e.g. 10 rows give 160*5/10 =
            // 80 px, and never drops below 14.
            int bh = Math.max(14, trackH * VISIBLE / list.size());
            // The thumb travels over the free track by scroll fraction, e.g. scroll 3 of max 5
            // with an 80 px thumb gives 80*3/5 = 48 px; Math.max guards the division.
            int bar = py + 52 + (trackH - bh) * scroll / Math.max(1, list.size() - VISIBLE);
            g.method_25294(rx + rw - 2, py + 52, rx + rw, py + 52 + trackH, 0x40FFFFFF);
            g.method_25294(rx + rw - 2, bar, rx + rw, bar + bh, 0xFFFFFFFF);
        }
    }

    @Override
    protected boolean click(double mx, double my, int b) {
        int gy = py + 38 + 3 * (TILE + GAP) + 4, gw = COLS * (TILE + GAP) - GAP;
        // Clicking the show-all strip clears the filter; it is only active while a type is
        // selected.
        if (selected >= 0 && Ui.inside(mx, my, gridX(), gy + 44, gw, 16)) { selected = -1; scroll = 0; rebuildRows(); Ui.click(); return true; }
        for (int i = 0; i < GymTypes.ALL.length; i++) {
            int x = gridX() + (i % COLS) * (TILE + GAP);
            int y = py + 38 + (i / COLS) * (TILE + GAP);
            // Clicking the selected tile again toggles back to all types.
            if (Ui.inside(mx, my, x, y, TILE, TILE)) { selected = selected == i ? -1 : i; scroll = 0; rebuildRows(); Ui.click(); return true; }
        }
        // Clicks outside the tiles and the strip go to the base class.
        return super.click(mx, my, b);
    }

    @Override
    protected boolean scroll(double mx, double my, double dy) {
        // One row per wheel notch; positive dy scrolls toward the top, and rebuildRows clamps the
        // result.
        scroll -= (int) Math.signum(dy);
        rebuildRows();
        return true;
    }
}
