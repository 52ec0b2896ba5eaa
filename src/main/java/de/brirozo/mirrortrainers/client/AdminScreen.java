/*
 * Builds a tabbed admin console from the one class_2487 record passed to the constructor. The
 * constructor copies its Gyms, Players, Managers, Settings and Ladder lists into local lists, and
 * only the constructor fills them. build() adds the widgets for the current tab, drawContent()
 * paints that tab's body, and click/drag/scroll route input by tab. The click hit boxes repeat the
 * geometry used for drawing, so layout changes must be made in both places. The tab, the gym
 * filter and mode, the selections and the animation choices are static fields, so they outlive
 * rebuildUi() and later instances of the screen. Every action leaves through send() with an action
 * name and a small payload.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import de.brirozo.mirrortrainers.gym.GymTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

/** Admin console: tabbed gym management, quick controls, settings sections and scroll bars. */
public class AdminScreen extends GymScreenBase {

    @Override protected String menuTrack() { return "mirrortrainers:music.menu_gyms"; }

    /**
     * ROW is the gym-list row pitch in pixels and GV is how many gym rows are drawn at once, so
     * the list box is GV*ROW = 176 pixels tall.
     */
    private static final int ROW = 22, VISIBLE = 6, GV = 8;
    /**
     * Static, so the detail page survives rebuildUi() and reopening; detailPage() also needs tab 0
     * and a valid selection before it takes effect.
     */
    private static boolean detail = false;
    /**
     * Static search text, written by the search field's responder; refilter() passes it through
     * Srch.norm before matching.
     */
    private static String filter = "";
    /**
     * Chip index k in click() sets mode k directly; clicking the active chip again returns to 0,
     * and chip 4 switches tab instead.
     */
    private static int mode = 0;                       // 0 all 1 active 2 off 3 placed
    /**
     * Indexes into gyms, not copies, for the gyms that pass the current mode and filter; list row
     * i shows gyms.get(shown.get(scroll + i)).
     */
    private final List<Integer> shown = new ArrayList<>();
    /**
     * Counted once in the constructor from the Enabled and Placed flags, for the filter chips.
     */
    private int nActive, nOff, nPlaced;
    /**
     * Hit rectangle {x, y, w, h} per chip, recorded by chip() while drawing so click() tests the
     * same boxes; a width of 0 disables a chip, and all are 0 until the first frame.
     */
    private final int[][] chipR = new int[5][4];
    /**
     * Eased hover amounts from 0 to 1, moved 30% of the way toward their target on each frame.
     */
    private final float[] rowHov = new float[GV], chipHov = new float[5];
    private class_342 searchField;

    /**
     * Tab ids: 0 gyms, 1 requests, 2 give, 3 gym settings, 4 permissions, 5 Elo, 6 ranked
     * settings, 7 modules, 8 animations.
     */
    private static int tab = 0;
    /**
     * An index into gyms, not into shown; because it is static it may exceed a smaller gyms list
     * later, which sel() guards against.
     */
    private static int selectedRow = 0;
    /**
     * First visible row of the settings list; SROW is its row pitch and SVIS the number of rows
     * drawn.
     */
    private static int setScroll = 0;
    private static final int SROW = 16, SVIS = 11;

    /**
     * One scroll bar serves both the gym list and the settings list; drag() writes to scroll on
     * tab 0 and to setScroll otherwise.
     */
    private final ScrollBar bar = new ScrollBar();

    /**
     * Setting entries carry Key, Group, Sec, Type ("t" text, "b" on/off, "d" decimal, anything
     * else integer), Val, Sval, Step, Max and an optional Label.
     */
    private final List<class_2487> settings = new ArrayList<>();
    /**
     * Read once; the emergency buttons send the opposite of these values.
     */
    private final boolean gymOff, rankedOff;
    private final String ffWarn;
    private final List<class_2487> gyms = new ArrayList<>(), players = new ArrayList<>(), managers = new ArrayList<>();
    /**
     * Prefills the list view's cooldown field and is the fallback in sendCd() when no field
     * exists.
     */
    private final int defaultCd;
    /**
     * First visible gym row within shown; reset by refilter() and tab switches, and clamped on
     * each draw in drawGyms().
     */
    private int scroll = 0;
    /**
     * Recreated on every build; the list view and the detail page both assign cdField, so sendCd()
     * reads whichever of the two was built last.
     */
    private class_342 cmdField, cdField, eloField;
    /**
     * Static index into players, with -1 meaning none; every use bounds-checks it because the
     * player list can change between instances.
     */
    private static int eloSel = -1;
    private final List<class_2487> ladder = new ArrayList<>();
    /**
     * animRankSel starts at ladder slot 3 and is clamped into the ladder range by the constructor
     * when the ladder has at least two entries.
     */
    private static boolean animRankOn = true; private static int animRankSel = 3;
    /**
     * Two-step guard for ending a season: the first click arms it, the second sends, and changing
     * the count disarms it.
     */
    private boolean seasonConfirm = false;

    /**
     * Wraps msg to the width left of the back button and draws at most two lines, so the last line
     * always ends just above the panel bottom.
     */
    private void bottomHint(class_332 g, class_2561 msg, int x) {
        int bwid = this.field_22793.method_27525(class_2561.method_43471("mirrortrainers.gui.back")) + 24;
        // The text width is px+pw minus 20 margin, the back-button width and 14 more, but never
        // below 60.
        int maxW = Math.max(60, this.pw - 20 - bwid - 14);
        List<class_5481> lines = this.field_22793.method_1728(msg, maxW);
        int n = Math.min(2, lines.size());
        // y = py+ph-10-(n-k)*10+4: for two lines k=0 lands at py+ph-26 and k=1 at py+ph-16, and a
        // single line also lands at py+ph-16.
        for (int k = 0; k < n; k++)
            g.method_51430(this.field_22793, lines.get(k), x, this.py + this.ph - 10 - (n - k) * 10 + 4 - (n == 1 ? 0 : 0), 0x888899, false);
    }

    /**
     * Number of seasons the season-end action covers, kept between 1 and 50; it is an instance
     * field, so it resets to 1 for each new screen.
     */
    private int skipN = 1;
    /**
     * Positions of the modules and animations buttons, stored by build() so drawContent() can draw
     * their glowing plates under them.
     */
    private int modX, modW, anX, anW;
    private boolean modRow;

    /**
     * Fills the lists in the order they appear in data and derives the counters; every list
     * element is cast to class_2487.
     */
    public AdminScreen(class_2487 data) {
        super(class_2561.method_43471("mirrortrainers.gui.admin_title"), 540, 270);
        this.accent = 0xFFB020;
        for (class_2520 t : data.method_10554("Gyms", 10)) gyms.add((class_2487) t);
        for (class_2520 t : data.method_10554("Players", 10)) players.add((class_2487) t);
        for (class_2520 t : data.method_10554("Managers", 10)) managers.add((class_2487) t);
        this.defaultCd = data.method_10550("DefaultCooldown");
        for (class_2520 t : data.method_10554("Settings", 10)) settings.add((class_2487) t);
        gymOff = data.method_10577("GymOff"); ffWarn = data.method_10558("FfWarn"); rankedOff = data.method_10577("RankedOff");
        for (class_2520 t : data.method_10554("Ladder", 10)) ladder.add((class_2487) t);
        // Example: with 3 ladder entries a stored selection of 3 becomes 2; with fewer than two
        // entries the picker is hidden and the value is left as it is.
        if (ladder.size() >= 2) animRankSel = Math.max(0, Math.min(ladder.size() - 1, animRankSel));
        // Each gym counts as either active or off, so nActive + nOff equals gyms.size(); placed is
        // counted independently of both.
        for (class_2487 g : gyms) {
            if (g.method_10577("Enabled")) nActive++; else nOff++;
            if (g.method_10577("Placed")) nPlaced++;
        }
        // Fills shown for the first draw using the static filter and mode kept from earlier.
        refilter();
    }

    /**
     * Applies the mode test first, then the text test; the text must occur in the lowercased
     * OwnerName or Type. Example: mode 1 with filter "fi" keeps an enabled gym whose Type is
     * "Fire" and drops a disabled one.
     */
    private void refilter() {
        shown.clear();
        String f = Srch.norm(filter);
        for (int i = 0; i < gyms.size(); i++) {
            class_2487 g = gyms.get(i);
            if (mode == 1 && !g.method_10577("Enabled")) continue;
            if (mode == 2 && g.method_10577("Enabled")) continue;
            if (mode == 3 && !g.method_10577("Placed")) continue;
            // An empty normalised filter skips the text test, so every gym that passes the mode
            // test is kept.
            if (!f.isEmpty() && !g.method_10558("OwnerName").toLowerCase(Locale.ROOT).contains(f) && !g.method_10558("Type").toLowerCase(Locale.ROOT).contains(f)) continue;
            shown.add(i);
        }
        // Resetting scroll keeps the view from starting past the end of a list that just got
        // shorter.
        scroll = 0;
    }

    /**
     * Gyms with a non-empty Pending value, in gyms order; recomputed on each call, so the tab
     * label, request rows and chip all show the same count.
     */
    private List<class_2487> requests() {
        List<class_2487> out = new ArrayList<>();
        for (class_2487 g : gyms) if (!g.method_10558("Pending").isEmpty()) out.add(g);
        return out;
    }

    /**
     * Returns null when the static selection is out of range, which keeps detailPage() false.
     */
    private class_2487 sel() {
        return (selectedRow >= 0 && selectedRow < gyms.size()) ? gyms.get(selectedRow) : null;
    }

    /**
     * Per-gym payload holding only the gym's Owner string; callers add their own fields to the
     * returned record.
     */
    private static class_2487 owner(class_2487 g) { class_2487 t = new class_2487(); t.method_10582("Owner", g.method_10558("Owner")); return t; }

    /**
     * Adds the tab row and the two top buttons on every rebuild, then only the controls that
     * belong to the current tab.
     */
    @Override protected void build() {
        String[] names = {"mirrortrainers.gui.tab_gyms", "mirrortrainers.gui.tab_requests", "mirrortrainers.gui.tab_give", "mirrortrainers.gui.tab_settings",
                "mirrortrainers.gui.tab_perms", "mirrortrainers.gui.tab_elo", "mirrortrainers.gui.tab_ranked_settings"};
        // names is indexed by tab id and order by screen position, so ranked settings (6) sits
        // after gym settings (3) and before permissions and Elo.
        int[] order = {0, 1, 2, 3, 6, 4, 5};
        int tx = this.px + 10;
        for (int oi = 0; oi < order.length; oi++) {
            int i = order[oi];
            // A final copy of the tab id for the lambda below.
            final int idx = i;
            // The requests tab shows the live count, such as "(2)" after the translated label.
            class_2561 label = i == 1
                    ? class_2561.method_43471(names[i]).method_10852(class_2561.method_43470(" (" + requests().size() + ")"))
                    : class_2561.method_43471(names[i]);
            int bw = this.field_22793.method_27525(label) + 12;
            // Switching tabs resets both scroll positions and rebuilds, so the old tab's widgets
            // are replaced by the new tab's.
            class_4185 tabButton = class_4185.method_46430(label, button -> { tab = idx; scroll = 0; setScroll = 0; rebuildUi(); })
                    .method_46434(tx, this.py + 22, bw, 18).method_46431();
            // Buttons sit left to right from px+10 with a 2-pixel gap.
            tx += bw + 2;
            // The current tab's button gets field_22763 false and is passed true to sel(); all
            // other tab buttons get the opposite.
            tabButton.field_22763 = tab != i;
            sel(tabButton, tab == i);
            this.method_37063(tabButton);
        }
        // Modules tab: prominent top-right row (above the tab bar)
        class_2561 modL = class_2561.method_43471("mirrortrainers.gui.tab_modules")
                .method_27695(new class_124[]{class_124.field_1065, class_124.field_1067});
        int mw = this.field_22793.method_27525(modL) + 22;
        // modInRow is false here, so the modules button sits at py+4 with height 14, right-aligned
        // 16 pixels in from px+pw.
        boolean modInRow = false;
        modRow = modInRow;
        modX = this.px + pw - 16 - mw; modW = mw;
        // Opens tab 7, which has no entry in names and is reached only through this button.
        class_4185 modB = class_4185.method_46430(modL, b -> { tab = 7; scroll = 0; setScroll = 0; rebuildUi(); })
                .method_46434(modX, modInRow ? this.py + 22 : this.py + 4, mw, modInRow ? 18 : 14).method_46431();
        modB.field_22763 = (tab != 7); sel(modB, tab == 7); this.method_37063(modB);
        class_2561 anL = class_2561.method_43471("mirrortrainers.gui.tab_anims")
                .method_27695(new class_124[]{class_124.field_1076, class_124.field_1067});
        int aw = this.field_22793.method_27525(anL) + 22;
        anX = this.px + 16; anW = aw;
        // Opens tab 8, the animations page, from a button at the top-left that mirrors the modules
        // button.
        class_4185 anB = class_4185.method_46430(anL, b -> { tab = 8; scroll = 0; setScroll = 0; rebuildUi(); })
                .method_46434(anX, this.py + 4, aw, 14).method_46431();
        anB.field_22763 = (tab != 8); sel(anB, tab == 8); this.method_37063(anB);
        // The back button is left out on the gym detail page, whose own back button sits in the
        // same corner; its width (label + 24) is what bottomHint() leaves free.
        if (!detailPage()) this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"), b -> send("open_main"))
                .method_46434(this.px + this.pw - 10 - (this.field_22793.method_27525(class_2561.method_43471("mirrortrainers.gui.back")) + 24), this.py + this.ph - 26, this.field_22793.method_27525(class_2561.method_43471("mirrortrainers.gui.back")) + 24, 18).method_46431());

        // Shared y of the bottom button row, 26 pixels above the panel bottom.
        int by = this.py + this.ph - 26;
        if (tab == 5) {
            // Elo tab: value field, set, quick deltas, unban and champion
            class_2487 sp = eloSel >= 0 && eloSel < players.size() ? players.get(eloSel) : null;
            eloField = new class_342(this.field_22793, this.px + 10, by, 60, 18, class_2561.method_43473());
            eloField.method_1880(6); eloField.method_1852(sp == null ? "" : String.valueOf(sp.method_10550("Elo")));
            this.method_37063(eloField);
            class_2561 setL = class_2561.method_43471("mirrortrainers.gui.elo_set");
            this.method_37063(class_4185.method_46430(setL, b -> sendElo(null)).method_46434(this.px + 74, by, this.field_22793.method_27525(setL) + 14, 18).method_46431());
            // Quick-delta buttons start 8 pixels after the Set button and each takes its label
            // width + 12 plus a 2-pixel gap.
            int bx = this.px + 74 + this.field_22793.method_27525(setL) + 14 + 8;
            // Each lambda captures its own delta; sendElo() adds it to the player's stored Elo,
            // not to the field's text.
            for (int dlt : new int[]{-500, -100, 100, 500}) {
                class_2561 l = class_2561.method_43470((dlt > 0 ? "+" : "") + dlt);
                int bw = this.field_22793.method_27525(l) + 12; final int dd = dlt;
                this.method_37063(class_4185.method_46430(l, b -> sendElo(dd)).method_46434(bx, by, bw, 18).method_46431());
                bx += bw + 2;
            }
            class_2561 unL = class_2561.method_43471("mirrortrainers.gui.elo_unban");
            this.method_37063(class_4185.method_46430(unL, b -> sendUnban()).method_46434(bx + 6, by, this.field_22793.method_27525(unL) + 14, 18).method_46431());
            class_2561 chL = class_2561.method_43471("mirrortrainers.gui.elo_champion").method_27692(class_124.field_1076);
            // The champion button goes after the unban button and is added only if it ends at
            // least 6 pixels inside the panel's right edge; otherwise it is left out.
            int chx = bx + 6 + this.field_22793.method_27525(unL) + 14 + 8, chw = this.field_22793.method_27525(chL) + 14;
            if (chx + chw <= this.px + this.pw - 6) this.method_37063(class_4185.method_46430(chL, b -> {
                // Sends the selected player's Id; with no valid selection it calls Ui.deny()
                // instead.
                if (eloSel >= 0 && eloSel < players.size()) { class_2487 p = new class_2487(); p.method_10582("Player", players.get(eloSel).method_10558("Id")); send("admin_champion", p); Ui.chime(); return; }
                Ui.deny();
            }).method_46434(chx, by, chw, 18).method_46436(class_7919.method_47407(class_2561.method_43471("mirrortrainers.gui.elo_champion.tip"))).method_46431());
        }
        if (tab == 3) {
            // The label reflects the current state and the click sends the opposite, so a gym-off
            // state produces a request to switch on.
            class_2561 l = class_2561.method_43471(gymOff ? "mirrortrainers.gui.emg_gym_off" : "mirrortrainers.gui.emg_gym_on");
            this.method_37063(class_4185.method_46430(l, b -> emergency("gym", !gymOff)).method_46434(this.px + 10, this.py + 44, this.field_22793.method_27525(l) + 20, 18).method_46431());
        }
        if (tab == 6) {
            class_2561 l = class_2561.method_43471(rankedOff ? "mirrortrainers.gui.emg_ranked_off" : "mirrortrainers.gui.emg_ranked_on");
            int ew = this.field_22793.method_27525(l) + 20;
            this.method_37063(class_4185.method_46430(l, b -> emergency("ranked", !rankedOff)).method_46434(this.px + 10, this.py + 44, ew, 18).method_46431());
            // season end (right side): N selector + confirm
            class_2561 seL = class_2561.method_43469(seasonConfirm ? "mirrortrainers.gui.season_end_sure" : (skipN > 1 ? "mirrortrainers.gui.season_end_n" : "mirrortrainers.gui.season_end"), new Object[]{skipN})
                    .method_27692(seasonConfirm ? class_124.field_1061 : class_124.field_1065);
            int sw = this.field_22793.method_27525(seL) + 14;
            // The season button is right-aligned, and "+", the count and "−" are laid out leftward
            // from it at sx-20, sx-52 (30 wide) and sx-72.
            int sx = this.px + this.pw - 10 - sw;
            this.method_37063(class_4185.method_46430(seL, b -> {
                // The first click only arms and rebuilds to show the confirm label; the second
                // sends Count = skipN and disarms.
                if (!seasonConfirm) { seasonConfirm = true; rebuildUi(); }
                else { seasonConfirm = false; class_2487 p = new class_2487(); p.method_10569("Count", skipN); send("admin_season_end", p); Ui.chime(); }
            }).method_46434(sx, this.py + 44, sw, 18).method_46431());
            // Steps by 5 when method_25442() is true, otherwise by 1, capped at 50; for example 48
            // becomes 50, not 53.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("+"), b -> { skipN = Math.min(50, skipN + (method_25442() ? 5 : 1)); seasonConfirm = false; rebuildUi(); }).method_46434(sx - 20, this.py + 44, 18, 18).method_46431());
            // The count label is a button with an empty action and field_22763 false, used only to
            // show skipN.
            class_4185 num = class_4185.method_46430(class_2561.method_43470(skipN + "×"), b -> {}).method_46434(sx - 20 - 32, this.py + 44, 30, 18).method_46431(); num.field_22763 = false; this.method_37063(num);
            // Floors at 1, with the same step rule as "+".
            this.method_37063(class_4185.method_46430(class_2561.method_43470("−"), b -> { skipN = Math.max(1, skipN - (method_25442() ? 5 : 1)); seasonConfirm = false; rebuildUi(); }).method_46434(sx - 20 - 32 - 20, this.py + 44, 18, 18).method_46431());
        }
        if (tab == 1) {
            List<class_2487> reqs = requests();
            // Up to six approve/deny pairs at a 26-pixel pitch; the +3 lines the 18-tall buttons
            // up inside the 24-tall rows drawn in drawContent().
            for (int i = 0; i < Math.min(6, reqs.size()); i++) {
                class_2487 g = reqs.get(i);
                int y = this.py + 50 + i * 26 + 3;
                // Each lambda captures its own gym, so the payload is that gym's Owner plus Yes
                // true or false.
                this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.approve").method_27692(class_124.field_1060),
                        b -> { class_2487 p = owner(g); p.method_10556("Yes", true); send("admin_decide", p); }).method_46434(this.px + pw - 10 - 134, y, 64, 18).method_46431());
                this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.deny").method_27692(class_124.field_1061),
                        b -> { class_2487 p = owner(g); p.method_10556("Yes", false); send("admin_decide", p); }).method_46434(this.px + pw - 10 - 66, y, 64, 18).method_46431());
            }
        }
        // The detail page replaces the whole list view, including the search field and the bulk
        // buttons.
        if (tab == 0 && detailPage()) {
            buildDetail();
        } else if (tab == 0) {
            // gyms-tab quick controls: search, all on/off, cooldown for all
            searchField = new class_342(this.field_22793, this.px + this.pw - 10 - 120, this.py + 43, 120, 14, class_2561.method_43473());
            searchField.method_1880(24); searchField.method_1852(filter);
            // The placeholder shows only while the text is empty; the responder updates filter,
            // the placeholder and shown on every edit.
            searchField.method_1887(filter.isEmpty() ? "🔍 name / type" : "");
            searchField.method_1863(v -> { filter = v; searchField.method_1887(v.isEmpty() ? "🔍 name / type" : ""); refilter(); });
            this.method_37063(searchField);
            // Both bulk buttons send admin_all with just the Enabled flag and no Owner.
            this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.all_on"), b -> { class_2487 t = new class_2487(); t.method_10556("Enabled", true); send("admin_all", t); }).method_46434(this.px + 10, by, 84, 18).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.all_off"), b -> { class_2487 t = new class_2487(); t.method_10556("Enabled", false); send("admin_all", t); }).method_46434(this.px + 98, by, 84, 18).method_46431());
            // Prefilled with defaultCd; the cd_all button calls sendCd(null), so the payload
            // carries Sec without an Owner.
            cdField = new class_342(this.field_22793, this.px + 190, by + 1, 46, 16, class_2561.method_43473());
            cdField.method_1880(6); cdField.method_1852(String.valueOf(defaultCd));
            cdField.method_47400(class_7919.method_47407(class_2561.method_43471("mirrortrainers.gui.cd_label")));
            this.method_37063(cdField);
            this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.cd_all"), b -> sendCd(null)).method_46434(this.px + 240, by, this.field_22793.method_27525(class_2561.method_43471("mirrortrainers.gui.cd_all")) + 16, 18).method_46431());
        }
    }

    /**
     * True only when the gyms tab is open, detail is set and selectedRow points at an existing
     * gym.
     */
    private boolean detailPage() { return tab == 0 && detail && sel() != null; }
    /**
     * Adds the detail page's widgets; the reward block starts at py+148, the same y that
     * drawGymDetail() uses for its labels.
     */
    private void buildDetail() {
        class_2487 g = sel(); if (g == null) return;
        int dx = this.px + 10, by = this.py + this.ph - 26;
        // Clears detail and rebuilds, which brings the list view back with the filter and scroll
        // state unchanged.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.gd_back"), b -> { detail = false; rebuildUi(); }).method_46434(this.px + this.pw - 10 - 130, by, 130, 18).method_46431());
        // en is read at build time: switching off goes through a ConfirmScreen, while switching on
        // is sent at once.
        boolean en = g.method_10577("Enabled");
        this.method_37063(class_4185.method_46430(class_2561.method_43471(en ? "mirrortrainers.gui.switch_off" : "mirrortrainers.gui.switch_on").method_27692(en ? class_124.field_1065 : class_124.field_1060), b -> {
            if (en) this.field_22787.method_1507(new ConfirmScreen(this, accent, "mirrortrainers.gui.confirm_off_title", "mirrortrainers.gui.confirm_off_text", "mirrortrainers.gui.confirm_off_yes", () -> send("admin_toggle", owner(g))));
            else send("admin_toggle", owner(g));
        }).method_46434(dx, by, 120, 18).method_46431());
        // Removal always asks for confirmation first; the confirm callback sends admin_remove with
        // the gym's Owner.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.remove_clone").method_27692(class_124.field_1061), b ->
                this.field_22787.method_1507(new ConfirmScreen(this, accent, "mirrortrainers.gui.confirm_rm_title", "mirrortrainers.gui.confirm_rm_text", "mirrortrainers.gui.confirm_rm_yes", () -> send("admin_remove", owner(g))))
        ).method_46434(dx + 126, by, 120, 18).method_46431());

        int ry = this.py + 148;   // reward controls block
        this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.reward_hand"), b -> send("admin_reward_hand", owner(g)))
                .method_46434(dx, ry, 160, 18).method_46436(class_7919.method_47407(class_2561.method_43471("mirrortrainers.gui.reward_hand.tip"))).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.reward_clear"), b -> send("admin_reward_clear", owner(g))).method_46434(dx + 166, ry, 110, 18).method_46431());
        // Prefilled with the gym's current RewardCmd; Set sends whatever text the field holds at
        // click time as Cmd.
        cmdField = new class_342(this.field_22793, dx, ry + 24, 400, 16, class_2561.method_43473());
        cmdField.method_1880(200); cmdField.method_1852(g.method_10558("RewardCmd"));
        cmdField.method_1887(class_2561.method_43471("mirrortrainers.gui.cmd_hint").getString()); this.method_37063(cmdField);
        this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.set_cmd"), b -> { class_2487 p = owner(g); p.method_10582("Cmd", cmdField.method_1882()); send("admin_reward_cmd", p); })
                .method_46434(dx + 406, ry + 23, 80, 18).method_46431());
        // This replaces any earlier cdField, so the OK button's sendCd(g) reads this gym's value
        // and sends it along with the Owner.
        cdField = new class_342(this.field_22793, dx, ry + 58, 70, 16, class_2561.method_43473());
        cdField.method_1880(6); cdField.method_1852(String.valueOf(g.method_10550("Cooldown")));
        this.method_37063(cdField);
        this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.ok"), b -> sendCd(g)).method_46434(dx + 76, ry + 57, 40, 18).method_46431());
    }

    /** Full-width detail card for the selected gym. */
    private void drawGymDetail(class_332 g, int mx, int my, float tick, int x, int w) {
        // Draws a 38-tall header card, four stat tiles and the reward line for the selected gym;
        // returns at once when there is no selection.
        class_2487 gv = sel(); if (gv == null) return;
        // The mask drops the alpha of the type color so Ui.argb can apply its own alpha per layer.
        int tcol = GymTypes.color(gv.method_10558("Type")); int tint = tcol & 0xFFFFFF;
        boolean en = gv.method_10577("Enabled"), on = gv.method_10577("Online");
        int hy = this.py + 44, hh = 38;
        // Layers: a 1-pixel tinted border, a dark fill, a faded tint gradient and a solid 4-pixel
        // type stripe on the left.
        g.method_25294(x - 1, hy - 1, x + w + 1, hy + hh + 1, Ui.argb(tint, 140));
        g.method_25294(x, hy, x + w, hy + hh, 0xFF141A2C);
        g.method_25296(x, hy, x + w, hy + hh, Ui.argb(tint, 60), 0x141A2C);
        g.method_25294(x, hy, x + 4, hy + hh, Ui.argb(tint, 0xFF));
        Ui.typeIcon(g, gv.method_10558("Type"), x + 12, hy + 7, 24);
        g.method_51439(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(gv.method_10558("OwnerName"), 200)).method_27692(class_124.field_1067), x + 44, hy + 8, -1, true);
        String loc = gv.method_10577("Placed") ? (gv.method_10550("X") + "  " + gv.method_10550("Y") + "  " + gv.method_10550("Z")) : "not placed";
        g.method_51439(this.field_22793, class_2561.method_43470(Ui.cap(gv.method_10558("Type")) + " · " + loc), x + 44, hy + 22, 0xFF8FA0C8, false);
        String st = on ? "● online" : "○ offline";
        // The online text is right-aligned with a 60-pixel gap reserved for the ON/OFF pill drawn
        // after it.
        g.method_51439(this.field_22793, class_2561.method_43470(st), x + w - 14 - this.field_22793.method_1727(st) - 60, hy + 8, on ? 0xFF6CFF9A : 0xFF8892AC, false);
        String pill = en ? "ON" : "OFF"; int pw2 = this.field_22793.method_1727(pill) + 14;
        g.method_25294(x + w - 10 - pw2, hy + 8, x + w - 10, hy + 22, en ? 0xFF1F7A48 : 0xFF8A2E2E);
        g.method_51439(this.field_22793, class_2561.method_43470(pill), x + w - 10 - pw2 + 7, hy + 12, -1, true);

        // vmax is at least 1, which avoids dividing by zero; for example vault 30 of 120 gives a
        // 25% bar, and anything over vmax is capped at 100%.
        long vault = gv.method_10537("Vault"), vmax = Math.max(1L, gv.method_10537("VaultMax"));
        // Four tiles with three 6-pixel gaps: tw = (w-18)/4, so a width of 520 gives 125-pixel
        // tiles.
        int ty = this.py + 88, th = 44, gap = 6, tw = (w - 3 * gap) / 4;
        tile(g, x, ty, tw, th, "stat_wins", String.valueOf(gv.method_10550("Wins")), 0x6CFF9A, -1);
        tile(g, x + (tw + gap), ty, tw, th, "stat_losses", String.valueOf(gv.method_10550("Losses")), 0xFF6A6A, -1);
        tile(g, x + 2 * (tw + gap), ty, tw, th, "stat_vault_t", vault + " / " + vmax, 0xFFD166, (int) (100 * Math.min(1.0, (double) vault / vmax)));
        tile(g, x + 3 * (tw + gap), ty, tw, th, "stat_claimed", String.valueOf(gv.method_10550("Claimed")), 0x9AD0FF, -1);

        int ry = this.py + 138;
        g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui.gd_reward").method_27692(class_124.field_1065), x, ry, 0xFFFFAA00, true);
        // An item name wins over a command; only a command shows the word "command", and neither
        // shows an empty star.
        boolean hasRw = !gv.method_10558("RewardItem").isEmpty() || !gv.method_10558("RewardCmd").isEmpty();
        String rw = hasRw ? "★ " + (!gv.method_10558("RewardItem").isEmpty() ? gv.method_10558("RewardItem") : "command") : "☆ –";
        g.method_51439(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(rw, w - 120)), x + 70, ry, hasRw ? 0xFFFFD700 : 0xFF666C80, false);
        // The cooldown label sits at py+195, just above the detail page's cooldown field at
        // py+206.
        g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui.cd_label").method_27692(class_124.field_1080), x, this.py + 148 + 47, 0xFFAAB6D4, false);
    }

    /**
     * Draws a stat tile with a colored edge, a label and a value drawn 1.2 times larger; pct -1
     * leaves out the progress bar.
     */
    private void tile(class_332 g, int x, int y, int w, int h, String labelKey, String value, int rgb, int pct) {
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(rgb, 110));
        g.method_25294(x, y, x + w, y + h, 0xFF101626);
        g.method_25294(x, y, x + 3, y + h, Ui.argb(rgb, 0xFF));
        g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui." + labelKey), x + 9, y + 5, 0xFF8892AC, false);
        // value drawn at 1.2x, trimmed to fit the tile width
        String fitted = this.field_22793.method_27523(value, (int) ((w - 14) / 1.2f));
        // The paired calls on method_51448() bracket the scaled draw, so the 1.2 scale applies
        // only to this text.
        g.method_51448().method_22903();
        g.method_51448().method_46416(x + 9, y + 18, 0);
        g.method_51448().method_22905(1.2f, 1.2f, 1f);
        g.method_51439(this.field_22793, class_2561.method_43470(fitted), 0, 0, 0xFF000000 | rgb, true);
        g.method_51448().method_22909();
        if (pct >= 0) {
            g.method_25294(x + 9, y + h - 6, x + w - 8, y + h - 4, 0xFF2A3050);
            // Fill width is (w-17)*pct/100, so 25% of a 125-wide tile is 27 pixels.
            g.method_25294(x + 9, y + h - 6, x + 9 + (int) ((w - 17) * pct / 100f), y + h - 4, Ui.argb(rgb, 0xFF));
        }
    }

    /**
     * Draws the glowing plate behind a top-row button; row is not read in this body.
     */
    private void plate(class_332 g, int x, int w, int rgb, boolean on, float tick, boolean row, boolean hover) {
        int y = this.py + 3, h = 16;
        // Full strength when active, 0.95 when hovered, otherwise a slow pulse between 0.32 and
        // 0.68.
        float pulse = on ? 1.0f : (hover ? 0.95f : 0.5f + 0.18f * (float) Math.sin(tick * 0.08f));
        g.method_25294(x - 3, y - 1, x + w + 3, y + h + 1, Ui.argb(rgb, (int) (28 * pulse)));
        g.method_25294(x - 2, y, x + w + 2, y + h, Ui.argb(rgb, (int) (80 * pulse)));
        g.method_25296(x - 2, y, x + w + 2, y + h, Ui.argb(rgb, (int) (110 * pulse)), Ui.argb(rgb, (int) (22 * pulse)));
        // outer glow border
        int ba = (int) (150 + 100 * pulse);
        g.method_25294(x - 2, y, x + w + 2, y + 1, Ui.argb(rgb, ba)); g.method_25294(x - 2, y + h - 1, x + w + 2, y + h, Ui.argb(rgb, 0xFF));
        g.method_25294(x - 2, y, x - 1, y + h, Ui.argb(rgb, ba)); g.method_25294(x + w + 1, y, x + w + 2, y + h, Ui.argb(rgb, ba));
        // always-moving sheen along the edges; dimmer when idle
        int span = w + 4, sweep = (int) ((tick * 1.6f + x * 0.3f) % (span + 40)) - 20;
        // A 14-pixel trail whose alpha falls from 200 by 14 per pixel (k=13 gives 18), scaled by
        // 0.7 when idle; pixels outside the plate are skipped.
        for (int k = 0; k < 14; k++) { int sx = x - 2 + sweep - k; if (sx >= x - 2 && sx < x + w + 2) { int a = (int) ((200 - k * 14) * (on || hover ? 1.0f : 0.7f)); g.method_25294(sx, y, sx + 1, y + 1, Ui.argb(0xFFFFFF, Math.max(0, a))); g.method_25294(sx, y + h - 1, sx + 1, y + h, Ui.argb(0xFFFFFF, Math.max(0, a))); } }
        if (hover) g.method_25294(x - 2, y, x + w + 2, y + h, Ui.argb(0xFFFFFF, 26)); // hover lift
    }

    /**
     * Name and color arrays are index-aligned; each name also picks the label key anim_<name> and
     * the description key anim_<name>_d.
     */
    private static final String[] RANKED_ANIMS = {"win", "loss", "intro", "spec1", "spec2"};
    private static final int[] RANKED_COL = {0x55E08A, 0xFF6A6A, 0x66D9FF, 0xC77DFF, 0xFF8AD8};
    private static final String[] CASUAL_ANIMS = {"cintro", "cwin", "closs", "cdraw"};
    private static final int[] CASUAL_COL = {0x66D9FF, 0x2EE6C8, 0xFF6A6A, 0xFFC857};
    /**
     * Static choice between the ranked and casual animation lists; h 0 and h 1 of the switch set
     * it.
     */
    private static boolean animCasual = false;
    /**
     * The animation rows shrink to this width only while rankPicker() is true, leaving the right
     * column for the picker.
     */
    private static final int ANIM_LW = 318; // animation row width while the ladder picker is shown
    private static final int TILE_W = 44, TILE_H = 50, TILE_GAP = 3;
    private static String[] anims() { return animCasual ? CASUAL_ANIMS : RANKED_ANIMS; }
    private static int[] animCols() { return animCasual ? CASUAL_COL : RANKED_COL; }
    /**
     * Rectangle {x, y, w, h} of the ranked/casual switch, split into two 62-pixel halves; used by
     * both drawing and clicks.
     */
    private int[] animSwitch() { return new int[]{this.px + this.pw - 10 - 124, this.py + 42, 124, 14}; }
    /**
     * The rank picker shows only in ranked mode and only when the ladder has at least two entries.
     */
    private boolean rankPicker() { return !animCasual && ladder.size() >= 2; }
    /** Wrap text into at most two lines of maxW; the second line is cut with an ellipsis. */
    private String[] wrap2(String text, int maxW) {
        String[] out = {"", ""};
        int line = 0;
        for (String word : text.split(" ")) {
            String cand = out[line].isEmpty() ? word : out[line] + " " + word;
            if (this.field_22793.method_1727(cand) <= maxW) out[line] = cand;
            else if (line == 0) { line = 1; out[1] = word; }
            else { out[1] = out[1] + " " + word; break; }
        }
        if (this.field_22793.method_1727(out[1]) > maxW) out[1] = this.field_22793.method_27523(out[1], maxW - this.field_22793.method_1727("…")) + "…";
        if (this.field_22793.method_1727(out[0]) > maxW) out[0] = this.field_22793.method_27523(out[0], maxW);
        return out;
    }

    /** Right-column geometry for the ladder picker: {boxX, boxW, boxY, boxH, gridX, gridY}. */
    private int[] rankGeom() {
        // The box starts 8 pixels right of the animation column (px+336); with a 540-wide panel it
        // is 194 wide.
        int bx = this.px + 10 + ANIM_LW + 8, bw = this.pw - 10 - (bx - this.px);
        // Its height is 5*34-3 = 167, which matches the five ranked rows beside it.
        int by = this.py + 60, bh = RANKED_ANIMS.length * 34 - 3;
        int total = 4 * 47 - 3; // grid width
        // The 4-column grid (4*47-3 = 185 wide) is centred, so a 194-wide box gives gridX = bx+4,
        // and it starts 42 pixels below the box top.
        return new int[]{bx, bw, by, bh, bx + (bw - total) / 2, by + 42};
    }
    /** Image slot 0..7 for ladder entry i (champion always slot 7; others map evenly). */
    private int emblemIdx(int i) {
        // Spreads up to 8 entries over slots 0 to 7 by rounding i*7/(n-1); for n=5 the slots are
        // 0, 2, 4, 5 and 7. A Champ entry always gets slot 7.
        int n = Math.min(8, ladder.size());
        if (ladder.get(i).method_10577("Champ")) return 7;
        return n <= 1 ? 0 : Math.max(0, Math.min(7, Math.round(i * 7f / (n - 1))));
    }

    private void drawAnims(class_332 g, int mx, int my) {
        // The rows take the full width unless the rank picker needs the right column.
        int x = this.px + 10, w = rankPicker() ? ANIM_LW : this.pw - 20;
        // The hint is trimmed to the panel width minus the 124-pixel switch and an 8-pixel gap.
        g.method_51439(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(class_2561.method_43471("mirrortrainers.gui.anim_hint").getString(), this.pw - 20 - 124 - 8)).method_27692(class_124.field_1065), x, this.py + 46, 0xFFAA00, true);
        int[] sw = animSwitch();
        for (int h = 0; h < 2; h++) {
            // A half is on when it matches the mode: h 0 is ranked and h 1 is casual.
            boolean on = (h == 1) == animCasual, hov = Ui.inside(mx, my, sw[0] + h * 62, sw[1], 62, sw[3]);
            int switchCol = h == 0 ? 0xFFC857 : 0x2EE6C8;
            g.method_25294(sw[0] + h * 62, sw[1], sw[0] + h * 62 + 62, sw[1] + sw[3], Ui.argb(switchCol, on ? 0xFF : (hov ? 150 : 90)));
            g.method_25294(sw[0] + h * 62 + 1, sw[1] + 1, sw[0] + h * 62 + 61, sw[1] + sw[3] - 1, on ? Ui.argb(switchCol, 70) : 0xFF10162A);
            g.method_27534(this.field_22793, class_2561.method_43471(h == 0 ? "mirrortrainers.gui.anim_mode_ranked" : "mirrortrainers.gui.anim_mode_casual"),
                    sw[0] + h * 62 + 31, sw[1] + 3, on ? -1 : 0xFFAAB6D0);
        }
        String[] ANIMS = anims(); int[] ANIM_COL = animCols();
        for (int i = 0; i < ANIMS.length; i++) {
            // Rows are 31 tall at a 34-pixel pitch from py+60; click() tests the same boxes.
            int y = this.py + 60 + i * 34, col = ANIM_COL[i], ch = 31;
            boolean hot = Ui.inside(mx, my, x, y, w, ch);
            g.method_25294(x - 1, y - 1, x + w + 1, y + ch + 1, Ui.argb(col, hot ? 0xFF : 150));
            g.method_25294(x, y, x + w, y + ch, 0xFF141A2C);
            g.method_25296(x, y, x + w, y + ch, Ui.argb(col, hot ? 70 : 34), 0x141A2C);
            g.method_25294(x, y, x + 4, y + ch, Ui.argb(col, 0xFF));
            class_2561 pl = class_2561.method_43471("mirrortrainers.gui.anim_play");
            // The play button is only drawn; click() treats the whole row as the button.
            int bw = this.field_22793.method_27525(pl) + 16, bx = x + w - bw - 8, by2 = y + 5;
            g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui.anim_" + ANIMS[i]).method_27692(class_124.field_1067), x + 12, y + 3, 0xFFFFFF, true);
            // Descriptions are drawn at 0.78 scale, so the wrap width is divided by ds; 200 free
            // pixels allow 256 unscaled pixels.
            float ds = 0.78f; String[] ln = wrap2(class_2561.method_43471("mirrortrainers.gui.anim_" + ANIMS[i] + "_d").getString(), (int) ((bx - 8 - (x + 12)) / ds));
            g.method_51448().method_22903(); g.method_51448().method_46416(x + 12, y + 14, 0); g.method_51448().method_22905(ds, ds, 1f);
            g.method_51439(this.field_22793, class_2561.method_43470(ln[0]), 0, 0, 0xFF9AA4C4, false);
            if (!ln[1].isEmpty()) g.method_51439(this.field_22793, class_2561.method_43470(ln[1]), 0, 10, 0xFF9AA4C4, false);
            g.method_51448().method_22909();
            g.method_25294(bx - 1, by2 - 1, bx + bw + 1, by2 + 21, Ui.argb(col, hot ? 0xFF : 190));
            g.method_25294(bx, by2, bx + bw, by2 + 20, 0xFF10162A);
            g.method_25296(bx, by2, bx + bw, by2 + 20, Ui.argb(col, hot ? 140 : 80), Ui.argb(col, hot ? 70 : 30));
            g.method_27534(this.field_22793, pl, bx + bw / 2, by2 + 6, -1);
        }
        if (rankPicker()) drawRankPicker(g, mx, my);
    }

    /** Right ladder picker (ranked mode only): pick a rank theme to preview, or "no rank animation" for the default look. */
    private void drawRankPicker(class_332 g, int mx, int my) {
        // Unpacks rankGeom(): box x, width, y and height, then the grid origin.
        int[] G = rankGeom(); int rx = G[0], rw = G[1], ry = G[2], rh = G[3], gx = G[4], gy = G[5];
        int col = 0xFFD166;
        g.method_25294(rx - 1, ry - 1, rx + rw + 1, ry + rh + 1, Ui.argb(col, 150));
        g.method_25294(rx, ry, rx + rw, ry + rh, 0xFF141A2C);
        g.method_25296(rx, ry, rx + rw, ry + 34, Ui.argb(col, 40), 0x141A2C);
        g.method_25294(rx, ry, rx + rw, ry + 2, Ui.argb(col, 0xFF));
        g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui.anim_rank_title").method_27692(class_124.field_1067), rx + 8, ry + 8, 0xFFFFFF, true);
        class_2561 sw = class_2561.method_43471(animRankOn ? "mirrortrainers.gui.anim_rank_on" : "mirrortrainers.gui.anim_rank_off");
        // The on/off toggle is 46x14 at the box's top-right; click() uses the same rectangle.
        int tw = 46, tx = rx + rw - 8 - tw, ty = ry + 6; boolean tHot = Ui.inside(mx, my, tx, ty, tw, 14);
        int sc = animRankOn ? 0x55E08A : 0x7A8299;
        g.method_25294(tx - 1, ty - 1, tx + tw + 1, ty + 15, Ui.argb(sc, tHot ? 0xFF : 190)); g.method_25294(tx, ty, tx + tw, ty + 14, 0xFF10162A);
        g.method_25296(tx, ty, tx + tw, ty + 14, Ui.argb(sc, tHot ? 120 : 70), Ui.argb(sc, 25));
        g.method_27534(this.field_22793, sw, tx + tw / 2, ty + 3, -1);
        float hs = 0.78f; String[] hl = wrap2(class_2561.method_43471("mirrortrainers.gui.anim_rank_hint").getString(), (int) ((rw - 16) / hs));
        g.method_51448().method_22903(); g.method_51448().method_46416(rx + 8, ry + 24, 0); g.method_51448().method_22905(hs, hs, 1f);
        g.method_51439(this.field_22793, class_2561.method_43470(hl[0]), 0, 0, 0xFF9AA4C4, false);
        if (!hl[1].isEmpty()) g.method_51439(this.field_22793, class_2561.method_43470(hl[1]), 0, 10, 0xFF9AA4C4, false);
        g.method_51448().method_22909();
        // At most 8 tiles in a 4x2 grid at a 47x54 pitch; when the rank animation is off the tiles
        // draw at 35% alpha and cannot show hover or selection.
        int n = Math.min(8, ladder.size()); float dim = animRankOn ? 1 : 0.35f;
        for (int i = 0; i < n; i++) {
            int x = gx + (i % 4) * 47, y = gy + (i / 4) * 54; boolean selT = animRankOn && i == animRankSel, hot = animRankOn && Ui.inside(mx, my, x, y, 44, 50);
            int rc = Ui.hex(ladder.get(i).method_10558("Color"));
            g.method_25294(x - 1, y - 1, x + 45, y + 51, selT ? Ui.argb(rc, 0xFF) : Ui.argb(0x3A4260, hot ? 0xFF : 170));
            g.method_25294(x, y, x + 44, y + 50, 0xFF10162A);
            if (selT || hot) g.method_25296(x, y, x + 44, y + 50, Ui.argb(rc, selT ? 90 : 40), Ui.argb(rc, 12));
            // The dim alpha goes into the shader color only for the emblem and is set back to
            // opaque at once, so later draws are not faded.
            RenderSystem.enableBlend(); RenderSystem.setShaderColor(1, 1, 1, dim);
            g.method_25293(Ui.rankTex(emblemIdx(i), false), x + 6, y + 3, 32, 32, 0.0f, 0.0f, 48, 48, 48, 48);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Names are cut to 40 on-screen pixels (40/0.7, about 57 unscaled) and centred under
            // the tile by a negative half-width offset.
            float ns = 0.7f; String nm = this.field_22793.method_27523(ladder.get(i).method_10558("Name"), (int) (40 / ns));
            g.method_51448().method_22903(); g.method_51448().method_46416(x + 22.0f, y + 38, 0); g.method_51448().method_22905(ns, ns, 1f);
            g.method_51439(this.field_22793, class_2561.method_43470(nm), -this.field_22793.method_1727(nm) / 2, 0, Ui.argb(selT ? 0xFFFFFF : 0xC8CEE0, (int) (255 * dim)), false);
            g.method_51448().method_22909();
        }
        // The footer goes at gy+111, below the second tile row, which ends at gy+104.
        int fy = gy + 100 + 4 + 7; // single line under the grid
        if (animRankOn) {
            // Math.min keeps the stored selection inside the ladder before its name and Color are
            // read.
            String nm = ladder.get(Math.min(animRankSel, ladder.size() - 1)).method_10558("Name");
            class_2561 f = class_2561.method_43471("mirrortrainers.gui.anim_rank_sel").method_10852(
                    class_2561.method_43470(nm).method_27694(st -> st.method_36139(Ui.hex(ladder.get(Math.min(animRankSel, ladder.size() - 1)).method_10558("Color"))).method_10982(true)));
            // fw is capped only for centring; the footer text itself is not trimmed.
            int fw = Math.min(this.field_22793.method_27525(f), rw - 8);
            g.method_51439(this.field_22793, f, rx + (rw - fw) / 2, fy, -1, true);
        } else {
            String[] fl = wrap2(class_2561.method_43471("mirrortrainers.gui.anim_rank_none").getString(), (int) ((rw - 16) / hs));
            g.method_51448().method_22903(); g.method_51448().method_46416(rx + 8, fy - 2, 0); g.method_51448().method_22905(hs, hs, 1f);
            g.method_51439(this.field_22793, class_2561.method_43470(fl[0]), 0, 0, 0xFF9AA4C4, false);
            if (!fl[1].isEmpty()) g.method_51439(this.field_22793, class_2561.method_43470(fl[1]), 0, 10, 0xFF9AA4C4, false);
            g.method_51448().method_22909();
        }
    }
    /**
     * In casual mode the row index goes out as Kind; in ranked mode 0 and 1 test win and loss, 2
     * the intro, and 3 or 4 spectating, with Doubles true only for 4.
     */
    private void playAnim(int i) {
        if (animCasual) { class_2487 p = new class_2487(); p.method_10569("Kind", i); send("admin_test_casual", p); Ui.click(); return; }
        switch (i) {
            case 0 -> testAnim(true);
            case 1 -> testAnim(false);
            case 2 -> send("admin_test_intro");
            default -> { class_2487 p = new class_2487(); p.method_10556("Doubles", i == 4); send("admin_test_spectate", p); }
        }
        Ui.click();
    }
    /**
     * RankTest is true only when the rank toggle is on and the picker is available; RankIdx is
     * always sent.
     */
    private void testAnim(boolean won) {
        class_2487 p = new class_2487(); p.method_10556("Won", won); p.method_10556("RankTest", animRankOn && rankPicker()); p.method_10569("RankIdx", animRankSel); send("admin_test_anim", p);
    }

    /**
     * A single payload shape serves both the gym and the ranked emergency switches, with Scope
     * telling them apart.
     */
    private void emergency(String scope, boolean on) { class_2487 t = new class_2487(); t.method_10582("Scope", scope); t.method_10556("On", on); send("admin_emergency", t); }

    /**
     * Builds a mixed list of String headers and setting entries for tabs 3 and 6; a header is
     * inserted whenever the header key changes from the previous entry.
     */
    private List<Object> settingRows() {
        List<Object> rows = new ArrayList<>();
        String last = "";
        for (class_2487 s : settings) {
            if (s.method_10558("Group").equals("mod")) continue;   // handled in Module tab
            if (s.method_10558("Group").equals("gym") != (tab == 3)) continue; // gym group on tab 3, the rest on tab 6
            // Groups starting with "rk:" use the group alone as the header; the others use
            // Group_Sec, so each section gets its own header. Example: gym/a, gym/a, gym/b give
            // headers gym_a and gym_b.
            String hdr = s.method_10558("Group").startsWith("rk:") ? s.method_10558("Group") : s.method_10558("Group") + "_" + s.method_10558("Sec");
            if (!hdr.equals(last)) { last = hdr; rows.add(last); }
            rows.add(s);
        }
        return rows;
    }

    /**
     * Maps money, wish and season to their label setting keys and returns that setting's Sval, or
     * an empty string when no setting's Key matches.
     */
    private String rewardName(String f) { // configured display label for a reward field
        String key = f.equals("money") ? "moneyLabel" : f.equals("wish") ? "rewardLabel" : f.equals("season") ? "seasonLabel" : "";
        for (class_2487 s : settings) if (s.method_10558("Key").equals(key)) return s.method_10558("Sval");
        return "";
    }

    /**
     * Type "d" shows two decimals in the root locale and everything else is truncated to a whole
     * number: 2.5 becomes "2.50" or "2".
     */
    private static String fmt(class_2487 s) { double v = s.method_10574("Val"); return s.method_10558("Type").equals("d") ? String.format(Locale.ROOT, "%.2f", v) : String.valueOf((long) v); }

    /**
     * Sends the current Val plus delta as a new absolute value without changing the local Val; for
     * non-boolean types delta is multiplied by 10 when method_25441() is true.
     */
    private void change(class_2487 s, double delta) {
        if (!s.method_10558("Type").equals("b") && method_25441()) delta *= 10;
        // Example: Val 5 with step 1 sends 6, or 15 with the multiplier; click() may already have
        // multiplied the step by 10, so the two can combine to 100 times.
        class_2487 p = new class_2487(); p.method_10582("Key", s.method_10558("Key")); p.method_10549("Val", s.method_10574("Val") + delta); send("admin_set", p); Ui.click();
    }

    /**
     * Parses the cooldown field, falling back to defaultCd when no field exists; text that does
     * not parse sends nothing.
     */
    private void sendCd(class_2487 g) {
        int sec;
        try { sec = Integer.parseInt(cdField != null ? cdField.method_1882().trim() : String.valueOf(defaultCd)); }
        catch (NumberFormatException e) { return; }
        // With g null the payload has no Owner and carries only Sec.
        class_2487 p = g == null ? new class_2487() : owner(g); p.method_10569("Sec", sec); send("admin_cooldown", p);
    }

    /**
     * Calls method_37067 and then method_25426, so build() runs again with the current static
     * state.
     */
    private void rebuildUi() { this.method_37067(); this.method_25426(); }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float tick) {
        int x = this.px + 10, w = this.pw - 20;
        // The plates are drawn before any tab body; tab 7 and tab 8 light up their own plate.
        plate(g, modX, modW, 0xFFC93D, tab == 7, tick, false, Ui.inside(mx, my, modX - 2, this.py + 3, modW + 4, 16));
        plate(g, anX, anW, 0xC77DFF, tab == 8, tick, false, Ui.inside(mx, my, anX - 2, this.py + 3, anW + 4, 16));
        if (tab == 0) { drawGyms(g, mx, my, tick, x, w); }
        else if (tab == 1) {
            List<class_2487> reqs = requests();
            // The empty message is centred at py+110; the request rows share y with the approve
            // and deny buttons added by build().
            if (reqs.isEmpty()) g.method_27534(this.field_22793, class_2561.method_43471("mirrortrainers.gui.no_requests").method_27692(class_124.field_1080), this.px + this.pw / 2, this.py + 110, 0xAAAAAA);
            for (int i = 0; i < Math.min(6, reqs.size()); i++) {
                class_2487 gym = reqs.get(i);
                int y = this.py + 50 + i * 26;
                g.method_25294(x, y, x + w, y + 24, 0x80283050);
                g.method_51439(this.field_22793, class_2561.method_43470(gym.method_10558("OwnerName")), x + 6, y + 8, 0xFFFFFF, true);
                // Type icons show the current type, an arrow, then the pending type.
                Ui.typeIcon(g, gym.method_10558("Type"), x + 130, y + 4, 16); g.method_51439(this.field_22793, class_2561.method_43470("→"), x + 152, y + 8, 0xFFFFFF, false);
                Ui.typeIcon(g, gym.method_10558("Pending"), x + 166, y + 4, 16);
                g.method_51439(this.field_22793, class_2561.method_43470(Ui.cap(gym.method_10558("Type")) + " → " + Ui.cap(gym.method_10558("Pending"))), x + 188, y + 8, 0xDDDDDD, false);
            }
        }
        else if (tab == 7) { drawModules(g, mx, my); }
        else if (tab == 8) { drawAnims(g, mx, my); }
        else if (tab == 3 || tab == 6) { drawSettings(g, mx, my); }
        else if (tab == 4) { drawPerms(g, mx, my); }
        else if (tab == 5) {
            g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui.elo_hint").method_27692(class_124.field_1065), x, this.py + 46, 0xFFAA00, true);
            // Up to 9 players at an 18-pixel pitch; the selected row is highlighted, and click()
            // uses the same rows to select.
            for (int i = 0; i < Math.min(9, players.size()); i++) {
                class_2487 tPl = players.get(i); int y = this.py + 60 + i * 18;
                boolean sel = i == eloSel;
                g.method_25294(x, y, x + w, y + 16, sel ? 0xA0405880 : (Ui.inside(mx, my, x, y, w, 16) ? 0x80304058 : 0x80283050));
                g.method_51439(this.field_22793, class_2561.method_43470(tPl.method_10558("Name")), x + 5, y + 4, 0xFFFFFF, true);
                // A ban prefix with Ui.clock(BanMs) appears only when BanMs is positive.
                String info = (tPl.method_10537("BanMs") > 0 ? "⛔ " + Ui.clock(tPl.method_10537("BanMs")) + " · " : "") + tPl.method_10550("Elo") + " Elo · " + tPl.method_10558("Rank");
                g.method_51439(this.field_22793, class_2561.method_43470(info), x + w - 8 - this.field_22793.method_1727(info), y + 4, 0xFFD966, false);
            }
        }
        else {
            g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui.give_hint").method_27692(class_124.field_1065), x, this.py + 46, 0xFFAA00, true);
            // Up to 10 rows at a 20-pixel pitch; the give button is only drawn, and click()
            // rebuilds its box from the same label width.
            for (int i = 0; i < Math.min(10, players.size()); i++) {
                class_2487 pl = players.get(i); int y = this.py + 60 + i * 20;
                boolean rowHot = Ui.inside(mx, my, x, y, w, 18);
                g.method_25294(x, y, x + w, y + 18, rowHot ? 0x90304058 : 0x80283050);
                g.method_51439(this.field_22793, class_2561.method_43470(pl.method_10558("Name")), x + 6, y + 5, 0xFFFFFF, true);
                class_2561 gl = class_2561.method_43471("mirrortrainers.gui.give_btn");
                int gbw = this.field_22793.method_27525(gl) + 18, gbx = x + w - gbw - 3; boolean gh = Ui.inside(mx, my, gbx, y + 1, gbw, 16);
                g.method_25294(gbx, y + 1, gbx + gbw, y + 17, gh ? 0xFFE0A030 : 0xFF8A6418); g.method_25294(gbx, y + 1, gbx + gbw, y + 2, 0x60FFFFFF);
                g.method_27534(this.field_22793, gl, gbx + gbw / 2, y + 5, 0xFFFFFF);
            }
        }
    }

    /**
     * Draws a filter chip, records its rectangle in chipR and returns its width plus 4, so calls
     * can be chained left to right.
     */
    private int chip(class_332 g, int idx, int x, int y, int num, String label, int rgb, boolean on, int mx, int my) {
        String n = String.valueOf(num); int cw = this.field_22793.method_1727(n) + this.field_22793.method_1727(label) + 20;
        boolean hot = Ui.inside(mx, my, x, y, cw, 14);
        // Eases the hover amount 30% of the way toward its target on each frame.
        chipHov[idx] += ((hot ? 1f : 0f) - chipHov[idx]) * 0.3f;
        chipR[idx][0] = x; chipR[idx][1] = y; chipR[idx][2] = cw; chipR[idx][3] = 14;
        g.method_25294(x - 1, y - 1, x + cw + 1, y + 15, Ui.argb(rgb, on ? 0xE6 : (int) (70 + 110 * chipHov[idx])));
        g.method_25294(x, y, x + cw, y + 14, on ? Ui.argb(rgb, 0x55) : 0xFF141A2C);
        g.method_25294(x + 4, y + 5, x + 8, y + 9, Ui.argb(rgb, 0xFF));
        g.method_51439(this.field_22793, class_2561.method_43470(n), x + 12, y + 3, 0xFF000000 | rgb, true);
        g.method_51439(this.field_22793, class_2561.method_43470(label), x + 14 + this.field_22793.method_1727(n), y + 3, on ? -1 : 0xFFAAB6D4, false);
        return cw + 4;
    }

    /**
     * Draws the chips, the optional warning and the 8-row list, or the detail card when
     * detailPage() is true.
     */
    private void drawGyms(class_332 g, int mx, int my, float tick, int x, int w) {
        if (detailPage()) { drawGymDetail(g, mx, my, tick, x, w); return; }
        int cy = this.py + 43, cx = x;
        cx += chip(g, 0, cx, cy, gyms.size(), "Gyms", 0xFFB020, mode == 0, mx, my);
        cx += chip(g, 1, cx, cy, nActive, "active", 0x3DDC84, mode == 1, mx, my);
        cx += chip(g, 2, cx, cy, nOff, "off", 0xFF5555, mode == 2, mx, my);
        cx += chip(g, 3, cx, cy, nPlaced, "placed", 0x55CCFF, mode == 3, mx, my);
        int rq = requests().size();
        // With no requests the fifth chip is not drawn and its width is zeroed, so click() cannot
        // hit an old rectangle.
        if (rq > 0) chip(g, 4, cx, cy, rq, "requests", 0xFF9A3D, false, mx, my);
        else chipR[4][2] = 0;

        // sfx is the left edge kept free for the search field; the warning shows only when more
        // than 30 pixels remain before it.
        int sfx = this.px + this.pw - 130;
        if (!ffWarn.isEmpty() && sfx - cx - 6 > 30) g.method_51439(this.field_22793, class_2561.method_43470(this.field_22793.method_27523("⚠ " + ffWarn, sfx - cx - 6)), cx + 2, cy + 3, 0xFFFF5555, true);

        int ly = this.py + 60;
        // Rows narrow by 8 pixels only when there are more gyms than GV, leaving room for the
        // scroll bar.
        int lw = shown.size() > GV ? w - 8 : w;
        // Example: 12 shown gyms allow scroll values 0 to 4; this also pulls back values the wheel
        // pushed out of range.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - GV)));
        g.method_25294(x - 1, ly - 1, x + lw + 1, ly + GV * ROW, 0x60101520);
        for (int i = 0; i < GV; i++) {
            int si = scroll + i;
            // Empty slots reset their hover amount, so a row filled later does not start half lit.
            if (si >= shown.size()) { rowHov[i] = 0; continue; }
            int idx = shown.get(si);
            class_2487 gg = gyms.get(idx);
            int y = ly + i * ROW, rh = ROW - 2;
            // Both sides are gyms indexes, so the highlight follows the gym when the filter
            // changes.
            boolean s = idx == selectedRow;
            boolean hot = Ui.inside(mx, my, x, y, lw, rh);
            rowHov[i] += ((hot ? 1f : 0f) - rowHov[i]) * 0.30f;
            float h = rowHov[i];
            int tcol = GymTypes.color(gg.method_10558("Type"));
            int tint = tcol & 0xFFFFFF;
            boolean en = gg.method_10577("Enabled");

            // row: dark base + soft vertical type tint + hover lift + left TYPE stripe
            g.method_25294(x, y, x + lw, y + rh, 0xFF141A2C);
            // A selected row gets full tint; otherwise the tint runs from 18 to 66 alpha with the
            // hover amount.
            g.method_25296(x, y, x + lw, y + rh, Ui.argb(tint, s ? 0x66 : (int) (18 + 48 * h)), Ui.argb(tint, 4));
            if (s) {
                int o = 0xFFFFB020; g.method_25294(x - 1, y - 1, x + lw + 1, y, o); g.method_25294(x - 1, y + rh, x + lw + 1, y + rh + 1, o);
                g.method_25294(x - 1, y, x, y + rh, o); g.method_25294(x + lw, y, x + lw + 1, y + rh, o);
            }
            g.method_25294(x, y, x + 3, y + rh, Ui.argb(tint, en ? 0xFF : 90)); // type stripe (dim when off)
            // A 10-pixel light band sweeps across the row while it is hovered, clipped to the
            // row's edges.
            if (h > 0.05f) { int bx = x + (int) ((tick * 2.2f + i * 11) % (lw + 24)) - 12; // shine sweep on hover
                int a1 = Math.max(x, bx), a2 = Math.min(x + lw, bx + 10); if (a2 > a1) g.method_25294(a1, y, a2, y + rh, Ui.argb(0xFFFFFF, (int) (26 * h))); }

            Ui.typeIcon(g, gg.method_10558("Type"), x + 7, y + 2, 16);
            boolean on = gg.method_10577("Online");
            g.method_25294(x + 26, y + 4, x + 29, y + 7, on ? 0xFF3DDC84 : 0xFF555B70); // online dot
            g.method_51439(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(gg.method_10558("OwnerName"), 100)), x + 32, y + 2, on ? -1 : 0xFF9AA2B8, true);
            String loc = gg.method_10577("Placed") ? (gg.method_10550("X") + "  " + gg.method_10550("Y") + "  " + gg.method_10550("Z")) : "not placed";
            g.method_51439(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(Ui.cap(gg.method_10558("Type")) + " · " + loc, 150)), x + 32, y + 11, gg.method_10577("Placed") ? 0xFF8FA0C8 : 0xFF666C80, false);

            // right side, right→left: ON pill, reward status, claimed, cd
            int rx = x + lw - 5;
            String st = en ? "ON" : "OFF"; int pw2 = this.field_22793.method_1727(st) + 10; rx -= pw2;
            g.method_25294(rx, y + 4, rx + pw2, y + rh - 4, en ? 0xFF1F7A48 : 0xFF8A2E2E);
            g.method_25294(rx, y + 4, rx + pw2, y + 5, Ui.argb(en ? 0x6CFF9A : 0xFF8A8A, 120));
            g.method_51439(this.field_22793, class_2561.method_43470(st), rx + 5, y + 6, -1, true);

            boolean hasRw = !gg.method_10558("RewardItem").isEmpty() || !gg.method_10558("RewardCmd").isEmpty();
            String rw = hasRw ? "★ " + (!gg.method_10558("RewardItem").isEmpty() ? gg.method_10558("RewardItem") : "cmd") : "☆ –";
            rw = this.field_22793.method_27523(rw, 84);
            int rwW = this.field_22793.method_1727(rw); rx -= (rwW + 12);
            g.method_51439(this.field_22793, class_2561.method_43470(rw), rx + 6, y + 6, hasRw ? 0xFFFFD700 : 0xFF555B70, false);

            String won = "✔" + gg.method_10550("Claimed"), cd = "⏱" + gg.method_10550("Cooldown") + "s";
            rx -= (this.field_22793.method_1727(won) + 10); g.method_51439(this.field_22793, class_2561.method_43470(won), rx + 5, y + 6, 0xFF9AD0FF, false);
            rx -= (this.field_22793.method_1727(cd) + 10); g.method_51439(this.field_22793, class_2561.method_43470(cd), rx + 5, y + 6, 0xFFB8C0D8, false);
            // The request marker sits just left of the pill, using this row's pill width.
            if (!gg.method_10558("Pending").isEmpty()) g.method_25294(x + lw - 5 - pw2 - 2, y, x + lw - 5 - pw2 + 2, y + 4, 0xFFFF9A3D); // request dot
        }
        if (shown.isEmpty()) g.method_27534(this.field_22793, class_2561.method_43471("mirrortrainers.gui.no_gyms").method_27692(class_124.field_1080), this.px + this.pw / 2, ly + 50, 0xAAAAAA);
        // The bar is reconfigured on every frame with the current shown count, so click() and
        // drag() see current values.
        bar.set(x + w - 5, ly, GV * ROW - 2, shown.size(), GV);
        bar.draw(g, scroll, 0xFFFFB020);
        // The "shown / total" counter appears only while a filter hides some gyms.
        String ct = shown.size() == gyms.size() ? "" : (shown.size() + " / " + gyms.size());
        if (!ct.isEmpty()) g.method_51439(this.field_22793, class_2561.method_43470(ct), sfx - 4 - this.field_22793.method_1727(ct), cy + 3, 0xFF8892AC, false);
    }

    private static String tr2(String key, Object... a) { return class_2561.method_43469("mirrortrainers.gui." + key, a).getString(); }

    /**
     * With no valid selection nothing is sent, and unlike the champion button no deny sound plays.
     */
    private void sendUnban() { if (eloSel >= 0 && eloSel < players.size()) { class_2487 p = new class_2487(); p.method_10582("Player", players.get(eloSel).method_10558("Id")); send("admin_unban", p); Ui.chime(); } }

    /**
     * Sends the Elo for the selected player: the field's number when delta is null, otherwise the
     * stored Elo plus delta.
     */
    private void sendElo(Integer delta) { // null = absolute from field
        if (eloSel < 0 || eloSel >= players.size()) return;
        class_2487 pl = players.get(eloSel); int v;
        // Deltas start from the stored Elo, not from the field, so repeated clicks before new data
        // arrives send the same value.
        try { v = delta == null ? Integer.parseInt(eloField.method_1882().trim()) : pl.method_10550("Elo") + delta; }
        catch (NumberFormatException e) { Ui.deny(); return; }
        // Clamped to 0 to 20000; for example 19800 + 500 sends 20000.
        class_2487 p = new class_2487(); p.method_10582("Player", pl.method_10558("Id")); p.method_10569("Elo", Math.max(0, Math.min(20000, v))); send("admin_elo", p); Ui.chime();
    }

    /**
     * A linear scan of managers by Id.
     */
    private boolean isManager(String id) { for (class_2487 m : managers) if (m.method_10558("Id").equals(id)) return true; return false; }

    /**
     * Two equal columns of (pw-30)/2: players on the left with a check mark or "+", managers on
     * the right with a cross.
     */
    private void drawPerms(class_332 g, int mx, int my) {
        int x = this.px + 10, w = (this.pw - 30) / 2, x2 = x + w + 10;
        g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui.perm_online").method_27692(class_124.field_1065), x, this.py + 46, 0xFFAA00, true);
        g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui.perm_list").method_27692(class_124.field_1065), x2, this.py + 46, 0xFFAA00, true);
        // Each column shows up to 11 rows at an 18-pixel pitch, matching the hit boxes in click().
        for (int i = 0; i < Math.min(11, players.size()); i++) {
            class_2487 player = players.get(i); int y = this.py + 60 + i * 18; boolean has = isManager(player.method_10558("Id"));
            g.method_25294(x, y, x + w, y + 16, Ui.inside(mx, my, x, y, w, 16) ? 0x80304058 : 0x80283050);
            g.method_51439(this.field_22793, class_2561.method_43470(player.method_10558("Name")), x + 5, y + 4, 0xFFFFFF, true);
            g.method_51439(this.field_22793, has ? class_2561.method_43470("✔") : class_2561.method_43470("+"), x + w - 14, y + 4, has ? 0x55FF55 : 0xAAAAAA, false);
        }
        if (managers.isEmpty()) g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui.perm_none").method_27692(class_124.field_1080), x2, this.py + 64, 0x888888, false);
        for (int i = 0; i < Math.min(11, managers.size()); i++) {
            class_2487 mg = managers.get(i); int y = this.py + 60 + i * 18;
            g.method_25294(x2, y, x2 + w, y + 16, Ui.inside(mx, my, x2, y, w, 16) ? 0x80603030 : 0x80283050);
            g.method_51439(this.field_22793, class_2561.method_43470(mg.method_10558("Name")), x2 + 5, y + 4, 0xFFFFFF, true);
            g.method_51439(this.field_22793, class_2561.method_43470("✖"), x2 + w - 14, y + 4, 0xFF5555, false);
        }
        bottomHint(g, class_2561.method_43471("mirrortrainers.gui.perm_hint"), x);
    }

    /**
     * Add true grants manager status and false removes it; both send admin_banmgr.
     */
    private void sendPerm(String id, boolean add) { class_2487 p = new class_2487(); p.method_10582("Player", id); p.method_10556("Add", add); send("admin_banmgr", p); Ui.click(); }

    /**
     * Module setting keys, index-aligned with their colors and used to build the mod_<key> label
     * keys.
     */
    private static final String[] MODS = {"gymEnabled", "teamBuilderEnabled", "rankedEnabled"};
    private static final int[] MOD_COL = {0x3FA9F5, 0xB06CFF, 0xFF8A3D};

    /**
     * Returns the first setting with that Key, or null; a missing module is skipped, but its
     * 52-pixel slot stays empty.
     */
    private class_2487 modSetting(String key) { for (class_2487 s : settings) if (s.method_10558("Key").equals(key)) return s; return null; }

    private void drawModules(class_332 g, int mx, int my) {
        int x = this.px + 10, w = this.pw - 20;
        g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui.mod_hint").method_27692(class_124.field_1065), x, this.py + 46, 0xFFAA00, true);
        for (int i = 0; i < MODS.length; i++) {
            class_2487 s = modSetting(MODS[i]); if (s == null) continue;
            // A module counts as on when Val > 0; cards are 46 tall at a 52-pixel pitch from
            // py+62.
            boolean on = s.method_10574("Val") > 0; int y = this.py + 62 + i * 52, col = MOD_COL[i];
            boolean hot = Ui.inside(mx, my, x, y, w, 46);
            g.method_25294(x - 1, y - 1, x + w + 1, y + 47, Ui.argb(on ? col : 0x5A6178, hot ? 0xFF : 170));
            g.method_25294(x, y, x + w, y + 46, 0xFF141A2C);
            g.method_25296(x, y, x + w, y + 46, Ui.argb(col, on ? 60 : 14), 0x141A2C);
            g.method_25294(x, y, x + 4, y + 46, Ui.argb(on ? col : 0x5A6178, 0xFF));
            g.method_51439(this.field_22793, class_2561.method_43471("mirrortrainers.gui.mod_" + MODS[i]).method_27692(class_124.field_1067), x + 12, y + 8, 0xFFFFFF, true);
            g.method_51439(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(class_2561.method_43471("mirrortrainers.gui.mod_" + MODS[i] + "_d").getString(), w - 110)), x + 12, y + 24, 0xFF9AA4C4, false);
            // The ON/OFF badge is only drawn; click() treats the whole card as the toggle.
            int bx = x + w - 80;
            g.method_25294(bx, y + 11, bx + 70, y + 35, on ? 0xFF237A4A : 0xFF8A2E2E);
            g.method_27534(this.field_22793, class_2561.method_43470(on ? "ON" : "OFF"), bx + 35, y + 19, 0xFFFFFF);
        }
        bottomHint(g, class_2561.method_43471("mirrortrainers.gui.mod_note"), x);
    }

    private void drawSettings(class_332 g, int mx, int my) {
        // w leaves 18 pixels on the right, and the scroll bar goes at x+w+4.
        int x = this.px + 10, w = this.pw - 28, y0 = this.py + 68; // columns shifted right for scrollbar room
        List<Object> rows = settingRows();
        // Clamps setScroll to the last full page; the wheel can push it out of range.
        setScroll = Math.max(0, Math.min(setScroll, Math.max(0, rows.size() - SVIS)));
        for (int i = 0; i < SVIS && setScroll + i < rows.size(); i++) {
            Object item = rows.get(setScroll + i); int y = y0 + i * SROW;
            // String rows are headers: "rk:" groups show their raw name after the prefix, and the
            // others use the group_<header> key.
            if (item instanceof String grp) {
                g.method_25294(x, y, x + w, y + SROW - 2, 0x90402810);
                class_2561 gt = grp.startsWith("rk:") ? class_2561.method_43470(grp.substring(3)) : class_2561.method_43471("mirrortrainers.gui.group_" + grp);
                g.method_51439(this.field_22793, gt.method_27661().method_27692(class_124.field_1067), x + 5, y + 3, grp.startsWith("rk:") ? 0xFFD966 : 0xFFB020, true);
                continue;
            }
            class_2487 s = (class_2487) item;
            g.method_25294(x, y, x + w, y + SROW - 2, Ui.inside(mx, my, x, y, w, 14) ? 0x80303850 : 0x70202840);
            // Entries with a Label use the rk key with the configured reward name as an argument;
            // the others use set.<Key>.
            class_2561 label = s.method_10545("Label")
                    ? class_2561.method_43469("mirrortrainers.rk." + s.method_10558("Label"), new Object[]{rewardName(s.method_10558("Label"))})
                    : class_2561.method_43471("mirrortrainers.set." + s.method_10558("Key"));
            g.method_51439(this.field_22793, label, x + 5, y + 3, 0xFFFFFF, false);
            if (s.method_10558("Type").equals("t")) { // text value: shown to the right of the label, edited on click
                // The text box is 228 wide at x+w-230; click() opens the editor for a 230-wide
                // area there.
                int bx = x + w - 230;
                boolean hov = Ui.inside(mx, my, bx, y + 1, 228, SROW - 3);
                g.method_25294(bx, y + 1, bx + 228, y + SROW - 3, hov ? 0xFF4A5478 : 0xFF3A4260);
                String sv = s.method_10558("Sval");
                g.method_51439(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(sv.isEmpty() ? "-" : sv, 206)), bx + 4, y + 3, 0xFFFF88, false);
                g.method_51439(this.field_22793, class_2561.method_43470("✎"), bx + 228 - 11, y + 3, 0xFFBBBBBB, false);
            } else if (s.method_10558("Type").equals("b")) { // boolean: ON/OFF toggle
                boolean on = s.method_10574("Val") > 0;
                g.method_25294(x + w - 46, y + 1, x + w - 2, y + SROW - 3, on ? 0xFF237A4A : 0xFF8A2E2E);
                g.method_27534(this.field_22793, class_2561.method_43470(on ? "ON" : "OFF"), x + w - 24, y + 3, 0xFFFFFF);
            } else { // number: [-] value [+]
                // The minus box spans w-110 to w-94 and the plus box w-34 to w-18 from x; click()
                // uses 16-wide boxes at the same x.
                g.method_25294(x + w - 110, y + 1, x + w - 94, y + SROW - 3, 0xFF3A4260); g.method_27534(this.field_22793, class_2561.method_43470("-"), x + w - 102, y + 3, 0xFFFFFF);
                g.method_27534(this.field_22793, class_2561.method_43470(fmt(s)), x + w - 64, y + 3, 0xFFFF88);
                g.method_25294(x + w - 34, y + 1, x + w - 18, y + SROW - 3, 0xFF3A4260); g.method_27534(this.field_22793, class_2561.method_43470("+"), x + w - 26, y + 3, 0xFFFFFF);
            }
        }
        // The settings list configures the shared bar with its own row count and page size.
        bar.set(x + w + 4, y0, SVIS * SROW - 2, rows.size(), SVIS);
        bar.draw(g, setScroll, 0xFFFFB020);
        bottomHint(g, class_2561.method_43471("mirrortrainers.gui.set_hint"), x);
    }

    /**
     * Acts only while the bar is being dragged; the target is chosen by the current tab.
     */
    @Override protected boolean drag(double mx, double my) {
        if (!bar.dragging()) return false;
        if (tab == 0) scroll = bar.to(my); else setScroll = bar.to(my); return true;
    }
    @Override protected void release() { bar.release(); }

    /**
     * Checks tab-specific areas first; anything that returns false on the way ends up in
     * super.click().
     */
    @Override
    protected boolean click(double mx, double my, int button) {
        if (tab == 8) {
            int lw = rankPicker() ? ANIM_LW : this.pw - 20;
            int[] sw = animSwitch();
            // The switch flips without a rebuild because build() adds no widgets that depend on
            // the mode.
            for (int h = 0; h < 2; h++) if (Ui.inside(mx, my, sw[0] + h * 62, sw[1], 62, sw[3])) { animCasual = (h == 1); Ui.click(); return true; }
            // The whole row plays its animation, using the same rectangle drawAnims() draws.
            for (int i = 0; i < anims().length; i++) if (Ui.inside(mx, my, this.px + 10, this.py + 60 + i * 34, lw, 31)) { playAnim(i); return true; }
            if (rankPicker()) {
                int[] G = rankGeom();
                // Uses the toggle rectangle drawRankPicker() draws at the box's top-right.
                if (Ui.inside(mx, my, G[0] + G[1] - 8 - 46, G[2] + 6, 46, 14)) { animRankOn = !animRankOn; Ui.click(); return true; }
                // Tiles respond only while the rank animation is on, matching their dimmed
                // drawing.
                if (animRankOn) for (int i = 0; i < Math.min(8, ladder.size()); i++)
                    if (Ui.inside(mx, my, G[4] + (i % 4) * 47, G[5] + (i / 4) * 54, 44, 50)) { animRankSel = i; Ui.click(); return true; }
            }
        }
        if (tab == 7) {                                            // module on/off toggle rows
            for (int i = 0; i < MODS.length; i++) {
                class_2487 s = modSetting(MODS[i]); if (s == null) continue;
                // The whole card toggles: it sends -1 when on and +1 when off through change().
                if (Ui.inside(mx, my, this.px + 10, this.py + 62 + i * 52, this.pw - 20, 46))
                { change(s, s.method_10574("Val") > 0 ? -1 : 1); return true; }
            }
        }
        if (tab == 3 || tab == 6) {
            // The bar gets the click first; a negative result means the bar was missed.
            int nb = bar.press(mx, my, setScroll);
            if (nb >= 0) { setScroll = nb; return true; }
            int x = this.px + 10, w = this.pw - 28, y0 = this.py + 68; List<Object> rows = settingRows();
            for (int i = 0; i < SVIS && setScroll + i < rows.size(); i++) {
                // Header rows are skipped, so the loop goes on to the next visible row.
                if (!(rows.get(setScroll + i) instanceof class_2487 s)) continue;
                int y = y0 + i * SROW; if (!Ui.inside(mx, my, x, y, w, SROW - 2)) continue;
                // The step is 10 times Step when method_25442() is true.
                double step = s.method_10574("Step") * (method_25442() ? 10 : 1);
                // Text rows open the editor only inside the value box, with Max raised to at least
                // 8; a click elsewhere on the row is still consumed.
                if (s.method_10558("Type").equals("t")) { if (Ui.inside(mx, my, x + w - 230, y, 230, SROW)) {
                    Ui.click();
                    this.field_22787.method_1507(new TextPromptScreen(
                            class_2561.method_43471("mirrortrainers.set." + s.method_10558("Key")),
                            class_2561.method_43471("mirrortrainers.sethint." + s.method_10558("Key")),
                            s.method_10558("Key"), s.method_10558("Sval"), Math.max(8, s.method_10550("Max"))));
                } return true; }
                // For on/off rows a click anywhere on the row toggles.
                if (s.method_10558("Type").equals("b")) { change(s, s.method_10574("Val") > 0 ? -1 : 1); return true; }
                if (Ui.inside(mx, my, x + w - 110, y, 16, SROW)) { change(s, -step); return true; }
                if (Ui.inside(mx, my, x + w - 34, y, 16, SROW)) { change(s, step); return true; }
                // A click on a number row outside both buttons is consumed and does nothing.
                return true;
            }
        }
        int x = this.px + 10, w = this.pw - 20;
        if (tab == 0) {
            // The bar is ignored on the detail page.
            int nb0 = detailPage() ? -1 : bar.press(mx, my, scroll); if (nb0 >= 0) { scroll = nb0; return true; }
            // Chip boxes come from the last draw; clicking the active chip again clears the mode
            // back to all gyms.
            for (int k = 0; k < 5 && !detailPage(); k++) {
                if (chipR[k][2] > 0 && Ui.inside(mx, my, chipR[k][0], chipR[k][1], chipR[k][2], chipR[k][3])) {
                    Ui.click();
                    // The requests chip opens the requests tab instead of filtering.
                    if (k == 4) { tab = 1; scroll = 0; rebuildUi(); return true; }  // REQUESTS chip -> tab
                    mode = (mode == k && k != 0) ? 0 : k; refilter(); return true;
                }
            }
            for (int i = 0; i < GV && scroll + i < shown.size() && !detailPage(); i++) {
                // The pill position repeats drawGyms() (x+lw-5-pw), so the toggle box matches the
                // drawn pill.
                int lw0 = shown.size() > GV ? w - 8 : w;
                class_2487 rc = gyms.get(shown.get(scroll + i));
                int pw0 = this.field_22793.method_1727(rc.method_10577("Enabled") ? "ON" : "OFF") + 10;
                int rx0 = x + lw0 - 5 - pw0, ry0 = this.py + 60 + i * ROW;
                if (Ui.inside(mx, my, rx0, ry0 + 2, pw0, 16)) {           // fast ON/OFF toggle (off confirms)
                    Ui.click();
                    // Switching off asks for confirmation, and switching on is sent straight away,
                    // as on the detail page.
                    if (rc.method_10577("Enabled")) this.field_22787.method_1507(new ConfirmScreen(this, accent, "mirrortrainers.gui.confirm_off_title", "mirrortrainers.gui.confirm_off_text", "mirrortrainers.gui.confirm_off_yes", () -> send("admin_toggle", owner(rc))));
                    else send("admin_toggle", owner(rc));
                    return true;
                }
                // The row pitch is ROW, as in drawGyms.
                if (Ui.inside(mx, my, x, this.py + 60 + i * ROW, lw0, ROW - 2)) {
                    // Stores the gyms index, not the list position, then opens the detail page.
                    selectedRow = shown.get(scroll + i); detail = true; Ui.click(); rebuildUi(); return true;
                }
            }
        } else if (tab == 4) {
            // Left rows toggle the player's manager status; right rows always remove that manager.
            int w4 = (this.pw - 30) / 2, x2 = x + w4 + 10;
            for (int i = 0; i < Math.min(11, players.size()); i++)
                if (Ui.inside(mx, my, x, this.py + 60 + i * 18, w4, 16)) { String id = players.get(i).method_10558("Id"); sendPerm(id, !isManager(id)); return true; }
            for (int i = 0; i < Math.min(11, managers.size()); i++)
                if (Ui.inside(mx, my, x2, this.py + 60 + i * 18, w4, 16)) { sendPerm(managers.get(i).method_10558("Id"), false); return true; }
        }
        else if (tab == 5) {
            for (int i = 0; i < Math.min(9, players.size()); i++)
                if (Ui.inside(mx, my, x, this.py + 60 + i * 18, w, 16)) { eloSel = i; Ui.click(); rebuildUi(); return true; }
        } else if (tab == 2) {
            for (int i = 0; i < Math.min(10, players.size()); i++) {
                // The give button box repeats the width used when drawing: label + 18, placed 3
                // pixels from the right.
                int gbw = this.field_22793.method_27525(class_2561.method_43471("mirrortrainers.gui.give_btn")) + 18;
                if (Ui.inside(mx, my, x + w - gbw - 3, this.py + 60 + i * 20 + 1, gbw, 16)) {
                    class_2487 t = new class_2487(); t.method_10582("Player", players.get(i).method_10558("Id"));
                    send("admin_give", t); Ui.chime(); return true;
                }
            }
        }
        // Clicks no tab handled, and tab-specific misses, go to the base class.
        return super.click(mx, my, button);
    }

    /**
     * The wheel moves one row per notch on the gym list and two on the settings list; the next
     * draw clamps the result, and the event is always consumed.
     */
    @Override protected boolean scroll(double mx, double my, double v) {
        if (tab == 0) scroll -= (int) Math.signum(v);
        if (tab == 3 || tab == 6) setScroll -= (int) Math.signum(v) * 2;
        return true;
    }
}
