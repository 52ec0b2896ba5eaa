/*
 * Edits one member of a saved team, picked by team index and slot, across four tabs: stats, moves,
 * details and matchups. A fixed left column shows the model, final stats, form steppers and ranked
 * ban hints. Each frame, drawContent draws the left column first and then the active tab.
 * drawStats shows the final numbers that drawLeft records in lastStat that same frame, so that
 * order matters. Every edit is written straight into the member's compound and marks TbData.dirty,
 * and the teams are saved when the screen is left or torn down. The move and item lists are
 * filtered views that are rebuilt when the search text, the legal toggle or the form changes, and
 * the item catalogue is built once and cached in a static field.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import de.brirozo.mirrortrainers.ranked.RankedRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Input goes through the click, drag, release and scroll overrides, which share the dragKind and
 * dragIdx state and the scroll offsets with the draw methods.
 */
public class TbEditScreen extends TbScreen {

    /**
     * The order is the tab index: 0 stats, 1 moves, 2 details, 3 matchups. The switch in
     * drawContent and the checks in click and scroll rely on this order.
     */
    private static final String[] TAB_KEYS = {"tb_tab_stats", "tb_tab_moves", "tb_tab_details", "tb_tab_matchups"};

    /**
     * Index into TbData.teams. It is fixed for this screen; moving to another member opens a new
     * screen instead of changing it.
     */
    private final int teamIdx;
    /**
     * Position of the edited member inside the team's member list. mon() reads it on every access,
     * so every edit goes to this slot.
     */
    private int slot;
    /**
     * Active tab. Change it only through setTab, which also resets field visibility and the stat
     * bar animation.
     */
    private int tab = 0;

    // ---------- navigation / animation ----------
    private long tabAt = System.currentTimeMillis();
    /**
     * Eased hover amount (0 to 1) per tab button, moved 30% toward its target each frame.
     */
    private final float[] tabHov = new float[4];
    /**
     * A value of -1 means not placed yet, so the first drawTabs call snaps the indicator onto the
     * active tab instead of sliding in from zero.
     */
    private float tabInd = -1f;                     // animated tab indicator x
    /**
     * Created in build and added as widgets there. setTab shows the move field only on tab 1 and
     * the item field only on tab 2.
     */
    private TbField moveField, itemField;

    /**
     * Reset to zero by setTab, so the base stat bars grow again each time a tab is opened.
     */
    private final float[] bdisp = new float[6];     // base stats, eased in on tab open
    /**
     * Eased hover amount for the model panel. It sets how bright the border and the aura are.
     */
    private float leftHov = 0;
    /**
     * Hover state from the previous frame. The hover sound and burst fire only on the frame the
     * pointer enters the panel.
     */
    private boolean lastLeftHot = false;
    /**
     * Pointer position saved by drawContent so drawLeft and fusionSteppers can test hover without
     * taking the mouse as parameters.
     */
    private int mxNow, myNow;
    /**
     * Search strings already passed through Srch.norm. The filters compare them against equally
     * normalized text.
     */
    private String moveSearch = "", itemSearch = "";
    /**
     * natureOpen swaps the stats tab body for the 5x5 nature grid. It is closed by setTab and by
     * any click that reaches the stats tab while it is open.
     */
    private boolean legalOnly = true, natureOpen = false;
    private long natureAt = 0;
    /**
     * activeMove is the move slot, 0 to 3, that the next pick from the list goes into. The scroll
     * values are first-row offsets into moveRows and the item view.
     */
    private int activeMove = 0, moveScroll = 0, itemScroll = 0;
    /**
     * Number of visible list rows. The scroll clamps use these as the page size.
     */
    private static final int MV_ROWS = 4, IT_ROWS = 4;

    /**
     * The last move picked from the list. The description panel shows it when nothing is hovered.
     * Selecting a slot clears it.
     */
    private TbData.Mv descMv;
    /**
     * Start times of short animations. lvAt is set by setLevel at levels 1 and 100, and evFullAt
     * when the EV pool becomes exactly full.
     */
    private long lvAt = 0;
    private long evFullAt = 0;
    /**
     * A value of -1 means no frame drawn yet, so the pool-full sweep cannot fire on the first
     * frame of a member that is already full.
     */
    private int lastTotalEv = -1;
    /**
     * Set when the hand button finds an empty hand. The warning line shows for 2.5 seconds after
     * it.
     */
    private long handMsgAt = 0;
    /**
     * One-entry cache for itemTip: the id whose tooltip text is stored in descItemTip.
     */
    private String descItemTipId = "";
    private String descItemTip = "";

    /**
     * Filtered rows shown in the lists. They are rebuilt only by refilterMoves and refilterItems,
     * never while drawing.
     */
    private final List<TbData.Mv> moveRows = new ArrayList<>();
    private final List<ItemRow> itemRows = new ArrayList<>();

    /**
     * Final stat numbers eased toward their target in drawLeft. They drive the width of the mini
     * bars.
     */
    private final float[] disp = new float[6];      // stat numbers, smoothed
    private final long[] flash = new long[6];       // last change (single-flash)
    private final long[] deltaAt = new long[6];     // delta indicator (stacked)
    /**
     * Sum of the changes for each stat inside one 700 ms window. It is shown as a +n or -n badge.
     */
    private final int[] deltaVal = new int[6];
    /**
     * The final stats from the last frame. -1 means none seen yet, so opening the screen does not
     * count as a change. drawStats shows these values.
     */
    private final int[] lastStat = new int[6];
    private final float[] rowHovS = new float[6];
    /**
     * dragKind stays set between mouse press and release so that drag keeps moving the same
     * slider. dragIdx is the stat row being dragged.
     */
    private int dragKind = 0, dragIdx = -1;         // 1 ev, 2 iv, 3 level
    private final ScrollBar moveBar = new ScrollBar(), itemBar = new ScrollBar();
    private final Sparks fx = new Sparks(80);
    /**
     * One latch per stat row, so the burst for passing 150 fires once per crossing.
     */
    private final boolean[] broke = new boolean[6];
    /**
     * BST of the shown form, saved by drawLeft so click can pass it to pokeClick.
     */
    private int curBst = 0;
    private final float[] rowHov = new float[8];
    /**
     * Index 0 and 1 are the single-form stepper arrows. For fusions, part*2+k covers head and
     * body, left and right.
     */
    private final float[] stepHov = new float[4];

    private class_4185 bPrev, bNext;
    /**
     * null differs from every stored item string, so the first drawLeft always resolves the icon.
     * Later frames resolve it again only when the item changes.
     */
    private String leftIconId = null;
    private class_1799 leftIcon = class_1799.field_8037;
    /**
     * Fixed when the screen is built. drawLeft fades the panel border in over the first 380 ms
     * after it.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * When true, back returns to the arena screen and the to-team button is not built.
     */
    private boolean fromArena = false;
    /**
     * When set, back opens the screen this supplies, ahead of the arena or team fallback. go
     * passes it on to the neighbour's screen.
     */
    private Supplier<class_437> backTo = null;

    /**
     * Returns this, so it can be chained on the constructor, as go does.
     */
    TbEditScreen backTo(Supplier<class_437> s) { this.backTo = s; return this; }

    /**
     * Delegates to the two-argument constructor, then sets fromArena. build reads that flag later.
     */
    public TbEditScreen(int teamIdx, int slot, boolean fromArena) {
        this(teamIdx, slot);
        this.fromArena = fromArena;
    }

    /**
     * 520 and 290 are handed to the TbScreen constructor. Every layout helper below is given
     * relative to px, py, pw and ph.
     */
    public TbEditScreen(int teamIdx, int slot) {
        super(class_2561.method_43471("mirrortrainers.gui.tb_edit_title"), 520, 290);
        this.teamIdx = teamIdx;
        // Records this team as the last one used, as a side effect of opening the editor.
        TbData.lastTeam = teamIdx;
        this.slot = slot;
        // Fills lastStat with -1 so the first drawLeft has no earlier value to compare against.
        Arrays.fill(lastStat, -1);
    }

    /**
     * One catalogue entry: registry id, display name, the stack used for the icon and tooltip, and
     * low, a normalized "name path" string used both to search and to sort.
     */
    static final class ItemRow {
        String id;
        String name;
        String low;
        class_1799 st;
    }
    /**
     * Shared by every instance and filled on the first allItems call. Later screens reuse the same
     * list without scanning again.
     */
    private static List<ItemRow> ITEMS = null;

    /**
     * True when TbData ranks the current team as ranked. Only then are the ban marks and reasons
     * drawn.
     */
    private boolean rk() { return ranked(team()); }

    private class_2487 team() { return TbData.teams.get(teamIdx); }
    /**
     * Reads the slot live from the team on every call, so edits always go to the stored compound
     * and never to a copy held by the screen.
     */
    private class_2487 mon() { return mons(team()).method_10602(slot); }
    /**
     * Both lookups use the "Sp" string and can return null, for example before the species info
     * has arrived. Every caller checks for that.
     */
    private TbData.Sp sp() { return TbData.speciesById.get(mon().method_10558("Sp")); }
    private TbData.Info info() { return TbData.info.get(mon().method_10558("Sp")); }
    private TbData.Form form() { return TbData.formOf(mon(), info()); }

    /**
     * Only raises the dirty flag. Saving waits until back, the to-team button or teardown.
     */
    private void touch() {
        TbData.dirty = true; // persisted on screen close (see back/removed), not on every click
    }

    // ---------- layout ----------
    private static final int LW = 160, SH = 90, EVX = 96, EVW = 100, IVX = 226, IVW = 46, LVW = 156;
    /**
     * lx and ly place the left column. rx and rw give the right panel, which starts 176 px to the
     * right of px and ends 10 px before the right edge. ix and iw inset that panel by 6 px on each
     * side.
     */
    private int lx() { return px + 10; }
    private int ly() { return py + 22; }
    private int rx() { return px + 160 + 16; }
    private int rw() { return pw - 10 - (160 + 16); }
    private int ix() { return rx() + 6; }
    private int iw() { return rw() - 12; }
    private int cy() { return py + 46; }
    /**
     * Top of the form stepper row. fusRowY puts the head and body rows 14 px apart, starting 2 px
     * higher.
     */
    private int stepY() { return py + 220; }
    private boolean fus() { return TbData.isFusionId(mon().method_10558("Sp")); }
    /**
     * k is 0 for head and 1 for body. Fusion rows are 12 px tall against 14 for the plain stepper,
     * so two rows fit.
     */
    private int fusRowY(int k) { return stepY() - 2 + k * 14; } // head, body
    /**
     * The left column's mini stat rows, 10 px apart, starting 156 px below the panel top.
     */
    private int statRowY(int i) { return py + 156 + i * 10; }

    /**
     * Splits the panel width into four buttons with 3 px gaps. For example, if rw() is 333, each
     * button is (333-9)/4 = 81 px wide and button i starts at rx()+i*84.
     */
    private int[] tabRect(int i) {
        int w = (rw() - 9) / 4;
        return new int[]{rx() + i * (w + 3), py + 24, w, 15};
    }

    /**
     * The stats tab rows are 24 px apart. The first one sits 14 px under the header line.
     */
    private int rowY(int i) { return cy() + 14 + i * 24; }

    @Override
    protected void build() {
        // Search boxes sit inside the relevant list panel.
        moveField = new TbField(this.field_22793, ix(), cy() + 66, 204, 14, tr("search"));
        // Each keystroke normalizes the text and moves the list back to the top before filtering,
        // so the old offset never points past a shorter result.
        moveField.method_1863(s -> { moveSearch = Srch.norm(s); moveScroll = 0; refilterMoves();
            eggBox(ix(), cy() + 66, 204, 14); eggCheck(s); });
        method_37063(moveField);
        itemField = new TbField(this.field_22793, ix() + 166, cy() + 12, 148 + 8, 14, tr("search"));
        itemField.method_1863(s -> { itemSearch = Srch.norm(s); itemScroll = 0; refilterItems();
            eggBox(ix() + 166, cy() + 12, 148 + 8, 14); eggCheck(s); });
        method_37063(itemField);

        // The bottom button row sits 28 px above the panel's bottom edge.
        int by = py + ph - 28;
        // The stored buttons are kept so drawContent can turn them off at the first and last slot.
        bPrev = method_37063(class_4185.method_46430(class_2561.method_43470("◀"),
                        b -> go(-1)).method_46434(px + 10, by, 30, 20).method_46431());
        bNext = method_37063(class_4185.method_46430(class_2561.method_43470("▶"),
                        b -> go(1)).method_46434(px + 44, by, 30, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(tr("back")), b -> back())
                .method_46434(px + pw - 76, by, 66, 20).method_46431());
        // Saves pending edits before switching screens.
        if (!fromArena) method_37063(class_4185.method_46430(class_2561.method_43470(tr("tb_to_team")),
                b -> { if (TbData.dirty) TbData.saveTeams(); field_22787.method_1507(new TbTeamScreen(teamIdx)); })
                .method_46434(px + pw - 76 - 6 - 130, by, 130, 20).method_46431());
        // apply tab→field visibility without re-triggering the slide/sfx
        setTab(tab, false);

        // Requests the species info for the current member. tbRefresh fills defaults once it is
        // present.
        TbData.askInfo(mon().method_10558("Sp"));
        refilterMoves();
        refilterItems();
    }

    /**
     * Opens a fresh editor on the neighbouring slot and keeps the arena flag and the back target.
     * A step past either end of the team is ignored without sound.
     */
    private void go(int d) {
        int n = mons(team()).size();
        int ns = slot + d;
        if (ns < 0 || ns >= n) return;
        Ui.click();
        field_22787.method_1507(new TbEditScreen(teamIdx, ns, fromArena).backTo(backTo));
    }

    /**
     * Saves first, because the next screen is built from the stored teams.
     */
    private void back() {
        if (TbData.dirty) TbData.saveTeams();
        // Priority: the backTo supplier, then the arena screen if this editor came from one,
        // otherwise the team screen.
        field_22787.method_1507(backTo != null ? backTo.get()
            : fromArena ? new TbArenaScreen(teamIdx) : new TbTeamScreen(teamIdx));
    }

    /**
     * Saves any pending edits when the screen is torn down, then lets the parent finish its own
     * cleanup.
     */
    @Override public void method_25432() { if (TbData.dirty) TbData.saveTeams(); super.method_25432(); }

    /**
     * sound is false when build calls this only to restore field visibility. Picking the tab that
     * is already open restarts no slide.
     */
    private void setTab(int t, boolean sound) {
        if (t != tab) { tabAt = System.currentTimeMillis(); if (sound) Ui.click(); } // reopening current tab = no sfx
        tab = t;
        natureOpen = false;
        // Focus is dropped from both fields, so typing never reaches a field that is hidden.
        if (moveField != null) { moveField.field_22764 = tab == 1; moveField.method_25365(false); }
        if (itemField != null) { itemField.field_22764 = tab == 2; itemField.method_25365(false); }
        if (tab == 1 && moveField != null) moveField.reveal();
        if (tab == 2 && itemField != null) itemField.reveal();
        // Zeroing the eased bars and the break latches makes the stats bars grow from empty each
        // time, with a fresh burst when 150 is passed.
        Arrays.fill(bdisp, 0);
        Arrays.fill(broke, false);
    }

    /**
     * Runs when TbScreen signals a refresh. It stops early while the species info is still
     * missing, because fillDefaults needs it.
     */
    @Override
    public void tbRefresh() {
        TbData.Info in = info();
        // Without info there is nothing to fill the defaults from, so the member is left as it is.
        if (in == null) return;
        class_2487 m = mon();
        // Defaults filled here count as an edit, so the member is saved with them.
        if (m.method_10558("Ab").isEmpty() || m.method_10554("Mv", 8).isEmpty()) touch();
        // Refiltered afterwards because the form's legal set may only now be known.
        TbData.fillDefaults(m, in);
        refilterMoves();
    }

    // ---------- data ----------

    private void refilterMoves() {
        // A move is kept when the search text is a substring of its hay, type or category, and,
        // with legalOnly on, when the form's legal set lists it. An empty or missing legal set
        // lets every move through.
        moveRows.clear();
        TbData.Form f = form();
        for (TbData.Mv m : TbData.moveList) {
            if (!moveSearch.isEmpty() && !m.hay.contains(moveSearch) && !m.type.contains(moveSearch)
                    && !m.cat.contains(moveSearch)) continue;
            if (legalOnly && f != null && !f.legal.isEmpty() && !f.legal.contains(m.id)) continue;
            moveRows.add(m);
        }
        // Keeps moveScroll within [0, size-4]. For example, with 10 rows and a scroll of 8 it
        // becomes 6. With fewer than 4 rows it becomes 0.
        moveScroll = Math.max(0, Math.min(moveScroll, Math.max(0, moveRows.size() - MV_ROWS)));
    }

    /**
     * Returns the cached list on every call after the first.
     */
    static List<ItemRow> allItems() {
        if (ITEMS != null) return ITEMS;
        List<ItemRow> out = new ArrayList<>();
        try {
            // Allowed items are derived from the item texture folders.
            Set<String> ok = new HashSet<>();
            // Item ids are gathered from texture paths: the file name without ".png" is joined to
            // the resource namespace.
            class_3300 rm = class_310.method_1551().method_1478();
            // held items + type gems + berries (all under item/ in their own folders)
            for (String dir : new String[]{"textures/item/held_items", "textures/item/type_gem", "textures/item/berries"}) {
                // The file name is taken after the last slash and without its 4-character ".png"
                // suffix. For example, "textures/item/berries/foo_berry.png" gives "foo_berry".
                for (class_2960 rid : rm.method_14488(dir, i -> i.method_12832().endsWith(".png")).keySet()) {
                    String pa = rid.method_12832();
                    String nm = pa.substring(pa.lastIndexOf('/') + 1, pa.length() - 4);
                    if (dir.endsWith("berries") && !nm.endsWith("_berry")) continue; // only *_berry textures
                    ok.add(rid.method_12836() + ":" + nm);
                }
            }
            // mega stones + Z-crystals found anywhere under textures/item
            for (class_2960 rid : rm.method_14488("textures/item", i -> i.method_12832().endsWith(".png")).keySet()) {
                // A second pass over all item textures keeps a name only when it is a registered
                // item that RankedRules marks as a mega stone or a Z crystal.
                String pa = rid.method_12832();
                String nm = pa.substring(pa.lastIndexOf('/') + 1, pa.length() - 4);
                class_2960 cand = class_2960.method_12829(rid.method_12836() + ":" + nm);
                if (cand != null && class_7923.field_41178.method_10250(cand)
                        && (RankedRules.isMegaStone(cand) || RankedRules.isZCrystal(cand))) ok.add(cand.toString());
            }
            // Builds the rows from the item registry. The "minecraft" namespace is always skipped.
            for (class_2960 id : class_7923.field_41178.method_10235()) {
                // Stones always pass. Otherwise, if the texture scan found anything, an id must be
                // in that set or in one named namespace. If the scan found nothing, the fallback
                // drops paths with "ball" (except iron_ball), "apricorn" or "spawn".
                String ns = id.method_12836();
                String p = id.method_12832();
                if (ns.equals("minecraft")) continue;
                boolean stone = RankedRules.isMegaStone(id) || RankedRules.isZCrystal(id);
                if (!stone && (!ok.isEmpty() ? !(ok.contains(id.toString()) || ns.equals("mega_showdown"))
                        : (p.contains("ball") && !p.equals("iron_ball")) || p.contains("apricorn") || p.contains("spawn")))
                    continue;
                ItemRow r = new ItemRow();
                r.id = id.toString();
                r.st = new class_1799(class_7923.field_41178.method_10223(id));
                r.name = r.st.method_7964().getString();
                // searchable by name and item path
                r.low = Srch.norm(r.name + " " + p);
                out.add(r);
            }
            // Sorted by the normalized key, so the list reads in name order and then by path.
            out.sort((a, b) -> a.low.compareTo(b.low));
        } catch (Throwable ignored) {}
        // If anything threw, the rows gathered so far are cached as they stand, and later calls
        // return them without another scan.
        return ITEMS = out;
    }

    private void refilterItems() {
        // With an empty search every catalogue row is kept. Otherwise the normalized search must
        // be a substring of low, which holds both the name and the path.
        itemRows.clear();
        for (ItemRow r : allItems()) {
            if (!itemSearch.isEmpty() && !r.low.contains(itemSearch)) continue;
            itemRows.add(r);
        }
        // Clamped like the move offset, against the number of filtered rows.
        itemScroll = Math.max(0, Math.min(itemScroll, Math.max(0, itemRows.size() - IT_ROWS)));
    }

    // ---------- render ----------

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        // Frame time from the particle system. It drives the exponential easing that does not
        // depend on frame rate.
        float dt = fx.dt();
        class_2487 m = mon();
        TbData.Sp s = sp();
        TbData.Info in = info();
        // Asked again every frame, so the species info is requested even if it was missing when
        // build ran.
        TbData.askInfo(m.method_10558("Sp"));
        // untouched ("wish") mons get their empty ability/moves filled once the species info is there
        if (in != null && (m.method_10558("Ab").isEmpty() || m.method_10554("Mv", 8).isEmpty())
                && "wish".equals(m.method_10558("Org"))) { TbData.fillDefaults(m, in); touch(); }
        // Re-read after the default fill above, because that fill can change the data form()
        // depends on.
        TbData.Form f = form();

        // The previous and next buttons turn off at the ends of the team, matching the bounds that
        // go checks.
        bPrev.field_22763 = slot > 0;
        bNext.field_22763 = slot < mons(team()).size() - 1;
        mxNow = mx; myNow = my;
        // Computed but not read later in this method.
        boolean pick = tab == 0 && natureOpen;

        // drawLeft has to run before the tab body, because drawStats shows the final stats
        // drawLeft stores in lastStat this frame.
        drawLeft(g, m, s, f, t, dt);
        drawTabs(g, mx, my, t);

        // right panel, slides in on tab change
        int x = rx(), y = cy();
        // Slide-in progress over 260 ms after the last tab change. The matrix offset below goes
        // from 14 px to 0 as it eases toward 1.
        float tin = Ui.ease(Math.min(1f, (System.currentTimeMillis() - tabAt) / 260f));
        g.method_25294(x - 1, y - 5, x + rw() + 1, py + ph - 33, Ui.argb(accent, 70));
        g.method_25294(x, y - 4, x + rw(), py + ph - 34, 0xFF0F1524);
        g.method_25296(x, y - 4, x + rw(), y + 10, Ui.argb(accent, 22), 0x0F1524);
        g.method_51448().method_22903();
        g.method_51448().method_46416(Math.round((1f - tin) * 14), 0, 0);
        // Tab 3, and any other value, draws the matchup charts.
        switch (tab) {
            case 0 -> drawStats(g, m, s, f, mx, my, t, dt, tin);
            case 1 -> drawMoves(g, m, mx, my, tin);
            case 2 -> drawDetails(g, m, f, mx, my, tin);
            default -> drawMatchups(g, m, s, f, tin);
        }
        // search boxes are drawn on top of the panel (tabs 1/2)
        if (tab == 1) drawField(g, moveField, mx, my, t, true);
        else if (tab == 2) drawField(g, itemField, mx, my, t, true);

        // Pops the slide offset. The slot counter, particles and drawEgg are drawn without it.
        g.method_51448().method_22909();
        // The slot is shown 1-based: slot 0 of 6 reads as 1/6.
        String cnt = tr("tb_ed_slot", slot + 1, mons(team()).size());
        tx(g, cnt, px + 82, py + ph - 22, 0xFF8892AC, 0.8f, false);
        fx.draw(g, dt);
        drawEgg(g, t);
    }

    // ---------- tabs ----------

    private void drawTabs(class_332 g, int mx, int my, float t) {
        // Unselected tabs brighten their border with hover (alpha 60 up to 190) and lift their
        // label by up to 1 px. The active tab gets a full border, a gradient and white bold text.
        for (int i = 0; i < 4; i++) {
            int[] r = tabRect(i);
            boolean on = i == tab;
            boolean over = Ui.inside(mx, my, r[0], r[1], r[2], r[3]);
            tabHov[i] += ((over ? 1f : 0f) - tabHov[i]) * 0.3f;
            float h = tabHov[i];
            g.method_25294(r[0] - 1, r[1] - 1, r[0] + r[2] + 1, r[1] + r[3] + 1,
                    Ui.argb(accent, on ? 255 : (int) (60 + h * 130)));
            g.method_25294(r[0], r[1], r[0] + r[2], r[1] + r[3],
                    on ? 0xFF2A1F4E : (h > 0.5f ? 0xFF1E2744 : 0xFF141A2C));
            if (on) g.method_25296(r[0], r[1], r[0] + r[2], r[1] + r[3], Ui.argb(accent, 90), Ui.argb(accent, 10));
            ctr(g, trim(tr(TAB_KEYS[i]), r[2] - 6, 0.85f), r[0] + r[2] / 2, r[1] + 4 - (on ? 0 : Math.round(h)),
                    on ? 0xFFFFFFFF : 0xFFAAB6D4, 0.85f, on);
        }
        // animated underline
        int[] tr0 = tabRect(tab);
        // The underline moves 30% of the remaining distance each frame and snaps once within half
        // a pixel, so it stops at an exact pixel.
        if (tabInd < 0) tabInd = tr0[0];
        tabInd += (tr0[0] - tabInd) * 0.3f;
        if (Math.abs(tr0[0] - tabInd) < 0.5f) tabInd = tr0[0];
        // Alpha breathes between 145 and 255 with the tick value t.
        int a = (int) (200 + 55 * Math.sin(t * 0.2f));
        g.method_25294(Math.round(tabInd), py + 39, Math.round(tabInd) + tr0[2], py + 41, Ui.argb(0xFFFFFF, a));
    }

    // ---------- left column ----------

    private void drawLeft(class_332 g, class_2487 m, TbData.Sp s, TbData.Form f, float t, float dt) {
        // The current form's base stats are used before the species' own, and an all-zero array
        // when neither is known. Everything below is drawn from that base.
        int x = lx(), y = ly();
        int col = TbData.originColor(m);
        int[] base = f != null ? f.base : s != null ? s.base : new int[6];
        int bsT = bst(base);
        curBst = bsT;
        int trT = tier(bsT);
        // Fades the panel border in over the first 380 ms after opening.
        float in = Ui.ease(Math.max(0, Math.min(1, (System.currentTimeMillis() - openedAt) / 380f)));

        // hover burst, scaled by BST tier
        boolean hotL = Ui.inside(mxNow, myNow, x, y, LW, SH);
        // On the frame the pointer enters, the sound, the burst and (from tier 3) a ring grow with
        // the BST tier. For example, tier 2 gives 16 particles at speed 86.
        leftHov += ((hotL ? 1f : 0f) - leftHov) * 0.25f;
        if (hotL && !lastLeftHot) {
            hoverSound(bsT);
            int pc = tierRgb(trT, t);
            fx.burst(x + LW / 2f, y + SH / 2f, pc, 6 + trT * 5, 50f + trT * 18f);
            if (trT >= 3) fx.ring(x + LW / 2f, y + SH / 2f, pc, 10 + trT * 3, 50f + trT * 12f);
        }
        lastLeftHot = hotL;
        // aura in the colour of the first type
        String[] types = TbData.typesOf(m, f, s);
        // The aura uses firstType(m), while the pedestal glow uses the colour of the first listed
        // type, or the accent when there is none.
        String ftL = firstType(m);
        int fc = types.length > 0 && !types[0].isEmpty() ? typeRgb(types[0]) : accent;
        auraC(g, x, y, LW, SH, Math.max(1, trT), leftHov, t, 0xFF000000 | typeRgb(ftL));
        if (hotL) typeFx(fx, x, y, LW, SH, ftL, trT, t);
        // Shiny members emit a rising spark on about 7% of frames, at a random spot inside the
        // panel.
        if (m.method_10577("Shiny") && Math.random() < 0.07) {
            fx.emit(x + 4 + (float) Math.random() * (LW - 10), y + 4 + (float) Math.random() * (SH - 10),
                    0f, -9f, 0.8f, 1.5f, 0f, 0xFFE680, 2);
        }
        // panel: origin-coloured border, brighter on hover
        g.method_25294(x - 1, y - 1, x + LW + 1, y + SH + 1, Ui.argb(col, (int) ((130 + leftHov * 110) * in)));
        // The border colour comes from the member's origin. Its alpha scales from 130 to 240 with
        // hover and with the opening fade.
        g.method_25296(x, y, x + LW, y + SH, 0xFF1B2338, 0xFF0A0E18);
        // model stage: pedestal glow breathing behind the pokemon
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.16f);
        // The glow bar is between 93 and 110 px wide, following a sine on t.
        int gw = (int) (110 * (0.85f + 0.15f * pulse));
        g.method_25294(x + LW / 2 - gw / 2, y + SH - 7, x + LW / 2 + gw / 2, y + SH - 4, Ui.argb(fc, 70));
        g.method_25294(x + LW / 2 - gw / 3, y + SH - 9, x + LW / 2 + gw / 3, y + SH - 7, Ui.argb(fc, 40));
        // Renders the model into the panel.
        PokeView.drawModel(g, view(m), x, y, LW, SH, t, true, false, 325f, 28f, 8);
        // The buffered draws are flushed and the depth buffer (256) is cleared after the model, so
        // the 2D overlays drawn next are not hidden by the model's depth.
        g.method_51452();
        RenderSystem.clear(256, class_310.field_1703);
        if (m.method_10577("Shiny")) tx(g, "★", x + LW - 12, y + 3, 0xFFFFD166, 1f, true);
        if (TbData.altFusion(m)) Ui.altMark(g, x + 5, y + 5, 14);

        // name · level · types · gender — fit so long localized names can't overflow the card
        fit(g, speciesName(m), x, y + SH + 4, 0xFFFFFFFF, 1f, LW - 44, true);
        // The level label turns gold at 100 and plays its animation from lvAt, which setLevel
        // stamps at levels 1 and 100.
        animText(g, "Lv" + m.method_10550("Lv"), x + LW - tw("Lv" + m.method_10550("Lv"), 0.9f), y + SH + 5,
                m.method_10550("Lv") == 100 ? 0xFFFFD166 : 0xFFDDE4FF, 0.9f, lvAt, 7, true);
        int ty = y + SH + 17;
        for (int k = 0; k < Math.min(2, types.length); k++) Ui.typeIcon(g, types[k], x + k * 15, ty, 13);
        int gx = x + Math.min(2, types.length) * 15 + 3;
        String gen = m.method_10558("Gen");
        if (!gen.isEmpty() && !gen.equals("GENDERLESS")) {
            tx(g, gen.equals("MALE") ? "♂" : "♀", gx, ty + 2, gen.equals("MALE") ? 0xFF6AB4FF : 0xFFFF8AC8, 1f, true);
            gx += 10;
        }
        // The item icon is resolved only when the stored item string changes. It looks in the
        // catalogue first and falls back to building a stack from the id, so items outside the
        // catalogue still get an icon.
        String item = m.method_10558("Item");
        if (!item.equals(leftIconId)) {
            leftIconId = item;
            leftIcon = class_1799.field_8037;
            if (!item.isEmpty())
                for (ItemRow r : allItems()) if (r.id.equals(item)) { leftIcon = r.st; break; }
            if (leftIcon.method_7960() && !item.isEmpty()) leftIcon = stackOf(item);
        }
        if (!leftIcon.method_7960()) {
            g.method_51448().method_22903();
            g.method_51448().method_46416(x + LW - 14, ty - 1, 0);
            g.method_51448().method_22905(0.8f, 0.8f, 1f);
            g.method_51427(leftIcon, 0, 0);
            g.method_51448().method_22909();
        }

        // final stat mini-bars, eased each frame
        int[] ev = fix6(m.method_10561("Ev"));
        // Missing EVs are padded with 0 and missing IVs with 31 before the final stats are
        // computed.
        int[] iv = ivs(m);
        // Final stats at the member's level with its nature. These values feed the mini bars and,
        // through lastStat, the stats tab.
        int[] fin = TbData.calc(base, m.method_10550("Lv"), ev, iv, m.method_10558("Nat"));
        int[] nm = TbData.natureMod(m.method_10558("Nat"));
        int sy = py + 146;
        tx(g, tr("dm_stats"), x, sy, 0xFF8892AC, 0.7f, false);
        // BST with delta to the base form
        int refB = info() != null && !info().forms.isEmpty() ? bst(info().forms.get(0).base) : bsT;
        // The BST is compared with the first listed form. For example, a form with BST 600 against
        // 500 shows "(+100)".
        String delta = bsT != refB ? " (" + (bsT > refB ? "+" : "−") + Math.abs(bsT - refB) + ")" : "";
        String bs = "BST " + bstShown(bsT) + delta;
        animText(g, bs, x + LW - tw(bs, 0.7f), sy, 0xFF000000 | tierRgb(trT, t), 0.7f, bstAt, bstSt, true);

        // Everything below is timed from one time stamp taken per frame.
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            int ry = statRowY(i);
            // Closes a 1-exp(-12*dt) share of the gap each frame and snaps within 0.6, so the bar
            // settles on the exact value.
            disp[i] += (fin[i] - disp[i]) * (1f - (float) Math.exp(-dt * 12));
            if (Math.abs(fin[i] - disp[i]) < 0.6f) disp[i] = fin[i];
            // A change only counts after the first frame. lastStat starts at -1 so that opening
            // does not look like a change.
            if (lastStat[i] >= 0 && lastStat[i] != fin[i]) {
                int dl = fin[i] - lastStat[i];
                // Changes less than 700 ms apart add up. For example, +4 followed 300 ms later by
                // +4 shows +8 and restarts the timer.
                deltaVal[i] = now - deltaAt[i] < 700 ? deltaVal[i] + dl : dl; // stack quick changes
                deltaAt[i] = now;
                flash[i] = now;
            }
            lastStat[i] = fin[i];
            // The value flashes white for 400 ms after a change.
            long fl = now - flash[i];
            boolean pop = fl >= 0 && fl < 400;

            int sc = TbData.STAT_COL[i];
            int bx = x + 26, bw = 106;
            tx(g, TbData.STAT[i], x, ry + 1, Ui.argb(sc, 255), 0.7f, false);
            if (nm[0] == i) tx(g, "▲", x + 15, ry + 1, 0xFF6CFF9A, 0.55f, false);
            if (nm[1] == i) tx(g, "▼", x + 15, ry + 1, 0xFFFF6A6A, 0.55f, false);
            // Bar scale: HP is measured against 720 and the other stats against 520. Larger values
            // fill the bar fully.
            float cap = i == 0 ? 720f : 520f;
            g.method_25294(bx, ry + 2, bx + bw, ry + 6, 0xFF0A0E1A);
            g.method_25294(bx, ry + 2, bx + Math.round(bw * Math.min(1f, disp[i] / cap)), ry + 6,
                    Ui.argb(sc, 255)); // bar = pure stat color
            if (pop) g.method_25294(bx, ry + 2, bx + bw, ry + 6, Ui.argb(0xFFFFFF, (int) (90 * (1f - fl / 400f))));
            String v = String.valueOf(fin[i]);
            int vc = nm[0] == i ? 0xFF6CFF9A : nm[1] == i ? 0xFFFF8A8A : 0xFFDDE4FF;
            tx(g, v, x + LW - tw(v, 0.75f), ry, pop ? mix(vc, 0xFFFFFFFF, 1f - fl / 400f) : vc, 0.75f, true);
            // The delta badge lasts 1 s and fades out over its last 300 ms.
            long da = now - deltaAt[i];
            if (da >= 0 && da < 1000 && deltaVal[i] != 0) {
                String ds = (deltaVal[i] > 0 ? "+" : "") + deltaVal[i];
                int dc = deltaVal[i] > 0 ? 0x6CFF9A : 0xFF6A6A;
                int al = da > 700 ? (int) (255 * (1f - (da - 700) / 300f)) : 255;
                int dx = bx + bw - tw(ds, 0.7f) - 2;
                g.method_25294(dx - 2, ry, dx + tw(ds, 0.7f) + 2, ry + 8, Ui.argb(0x05070F, al * 3 / 4));
                tx(g, ds, dx, ry + 1, Ui.argb(dc, al), 0.7f, true);
            }
        }

        // form stepper (two part steppers for fusions)
        TbData.Info info = info();
        // The arrows are drawn dim and do not react to hover when the species has fewer than two
        // forms.
        int n = info == null ? 0 : info.forms.size();
        boolean multi = n > 1;
        int fy = stepY();
        boolean fusion = fus();
        // Fused members get two stepper rows instead of one.
        if (fusion) {
            fusionSteppers(g, m);
        } else {
            for (int k = 0; k < 2; k++) {
                int ax = k == 0 ? x : x + LW - 16;
                boolean hot = multi && Ui.inside(mxNow, myNow, ax, fy, 16, 14);
                stepHov[k] += ((hot ? 1f : 0f) - stepHov[k]) * 0.3f;
                g.method_25294(ax - 1, fy - 1, ax + 17, fy + 15, Ui.argb(multi ? accent : 0x4A5270, multi ? (int) (100 + stepHov[k] * 130) : 90));
                g.method_25294(ax, fy, ax + 16, fy + 14, stepHov[k] > 0.5f ? 0xFF2A3354 : 0xFF181F36);
                ctr(g, k == 0 ? "◀" : "▶", ax + 8, fy + 3, multi ? 0xFFFFFFFF : 0xFF4A5270, 0.85f, false);
            }
            // indexOf gives -1 when the current form is not in the list, and the max clamps that
            // to 0, so the counter shows 1/n.
            int fi = Math.max(0, n == 0 || f == null ? 0 : info.forms.indexOf(f));
            String fn = f != null && !f.name.isEmpty() ? TbData.capName(f.name) : tr("dm_form_std");
            String ftxt = tr("dm_form") + ": " + fn + (multi ? "  " + (fi + 1) + "/" + n : "");
            ctr(g, trim(ftxt, LW - 40, 0.75f), x + LW / 2, fy + 3, multi ? 0xFFFFFFFF : 0xFF8892AC, 0.75f, false);
        }

        // origin pill + ban / modified hint
        int py0 = fy + (fusion ? 27 : 20);
        // The pill width is returned so the ban pill and the modified hint can sit just to its
        // right.
        int w = pill(g, x, py0, tr(TbData.originKey(m)), col);
        // Ban reasons are only looked up for ranked teams. The first reason is printed under the
        // row, except for fusions, whose second stepper row uses that space.
        List<String> bad = rk() ? TbData.bannedReasons(m) : List.of();
        if (!bad.isEmpty()) {
            pill(g, x + w + 3, py0, "✘ " + tr("tb_banned"), 0xFF4D4D);
            if (!fusion) tx(g, "• " + trim(bad.get(0), 156, 0.6f), x, fy + 33, 0xFFFF8A8A, 0.6f, false);
        } else if (TbData.modified(m)) {
            tx(g, trim(tr("tb_modified_hint"), LW - w - 8, 0.6f), x + w + 5, py0 + 1, 0xFFFFA23D, 0.6f, false);
        }
    }

    /** Two per-part steppers (head = "Form", body = "BForm") for a fused mon. */
    private void fusionSteppers(class_332 g, class_2487 m) {
        // The head row reads the "Form" key and the body row the "BForm" key. The form list for
        // each row comes from that part's own info.
        int x = lx();
        String id = m.method_10558("Sp");
        // A part whose info is not loaded yet has n = 0 and shows "…" as its form name.
        for (int part = 0; part < 2; part++) {
            TbData.Info pi = TbData.partInfo(part == 0 ? TbData.fusionHead(id) : TbData.fusionBody(id));
            int n = pi == null ? 0 : pi.forms.size();
            boolean multi = n > 1;
            TbData.Form cur = TbData.pickForm(pi, m.method_10558(part == 0 ? "Form" : "BForm"));
            int fi = cur == null ? 0 : Math.max(0, pi.forms.indexOf(cur));
            int y = fusRowY(part);
            int pc = part == 0 ? 0xFF8A5C : 0x5CC8FF;
            for (int k = 0; k < 2; k++) {
                int ax = k == 0 ? x : x + LW - 16;
                // hi = part*2 + k keeps a separate hover value for each of the four arrows.
                int hi = part * 2 + k;
                boolean hot = multi && Ui.inside(mxNow, myNow, ax, y, 16, 12);
                stepHov[hi] += ((hot ? 1f : 0f) - stepHov[hi]) * 0.3f;
                g.method_25294(ax - 1, y - 1, ax + 17, y + 13, Ui.argb(multi ? pc : 0x4A5270, multi ? (int) (100 + stepHov[hi] * 130) : 90));
                g.method_25294(ax, y, ax + 16, y + 12, stepHov[hi] > 0.5f ? 0xFF2A3354 : 0xFF181F36);
                ctr(g, k == 0 ? "◀" : "▶", ax + 8, y + 2, multi ? 0xFFFFFFFF : 0xFF4A5270, 0.75f, false);
            }
            String fn = n == 0 ? "…" : (cur != null && !cur.name.isEmpty() ? TbData.capName(cur.name) : tr("dm_form_std"));
            String txt = tr(part == 0 ? "tb_fusion_head" : "tb_fusion_body") + ": " + fn
                    + (multi ? "  " + (fi + 1) + "/" + n : "");
            ctr(g, trim(txt, LW - 40, 0.7f), x + LW / 2, y + 3, multi ? 0xFFFFFFFF : 0xFF8892AC, 0.7f, false);
        }
    }

    /** Cycles the form of one fusion part (0 = head, 1 = body). */
    private void stepFusion(int part, int d) {
        // Same cycling as stepForm, but only the chosen part's key changes, and only the head part
        // rewrites the aspects.
        class_2487 m = mon();
        String id = m.method_10558("Sp");
        TbData.Info pi = TbData.partInfo(part == 0 ? TbData.fusionHead(id) : TbData.fusionBody(id));
        // A part with fewer than two forms refuses the step with the deny sound.
        if (pi == null || pi.forms.size() < 2) { Ui.deny(); return; }
        int n = pi.forms.size();
        String key = part == 0 ? "Form" : "BForm";
        TbData.Form cur = TbData.pickForm(pi, m.method_10558(key));
        // Wraps both ways. For example, with n = 3, from index 0 and d = -1 the sum is -1, -1 % 3
        // is -1, and (-1 + 3) % 3 = 2.
        int i = (Math.max(0, pi.forms.indexOf(cur)) + d) % n;
        i = (i + n) % n;
        // The combined form is read before the change, so the BST difference can be shown
        // afterwards.
        TbData.Form prev = form();
        int prevBst = prev == null ? 0 : bst(prev.base);
        TbData.Form f = pi.forms.get(i);
        // Index 0 is stored as an empty string, which stands for the part's base form.
        m.method_10582(key, i == 0 ? "" : f.name);
        // Aspects are cleared for the base form and otherwise replaced with the new form's aspect
        // strings.
        if (part == 0) { // the head part sets the aspects
            class_2499 asp = new class_2499();
            if (i > 0) for (String a : f.aspects) asp.add(class_2519.method_23256(a));
            m.method_10566("Asp", asp);
        }
        TbData.Form now = form();
        boolean abOk = false;
        if (now != null) for (TbData.Ab a : now.abilities) if (a.id.equals(m.method_10558("Ab"))) abOk = true;
        if (!abOk) m.method_10582("Ab", "");
        // Only members whose Org is "wish" get their moves cleared, so fillDefaults refills them
        // for the new parts. An ability the new form does not offer is cleared in every case.
        if ("wish".equals(m.method_10558("Org"))) m.method_10566("Mv", new class_2499()); // defaults follow the new parts
        // fillDefaults receives info() of the whole fused species, not the part info.
        TbData.fillDefaults(m, info());
        touch();
        refilterMoves();
        // The BST effects only run when the new combined form resolves. The delta is 0 when there
        // was no previous form.
        if (now != null) {
            formPop(prev == null ? 0 : bst(now.base) - prevBst, lx(), ly(), LW, SH);
            if (prev != null) bstFx(prevBst, bst(now.base));
        }
        Ui.click();
    }

    // ---------- STATS ----------

    private static int[] fix6(int[] a) { return a.length >= 6 ? a : Arrays.copyOf(a, 6); }

    /**
     * Missing IV entries default to 31 and existing ones are kept. For example, [10, 20] becomes
     * [10, 20, 31, 31, 31, 31]. An array of 6 or more is returned as it is.
     */
    private static int[] ivs(class_2487 m) {
        int[] iv = m.method_10561("Iv");
        if (iv.length >= 6) return iv;
        int[] n = new int[6];
        Arrays.fill(n, 31);
        for (int k = 0; k < iv.length; k++) n[k] = iv[k];
        return n;
    }

    /**
     * Returns the empty stack for an id that does not parse or is not registered, so callers only
     * need to test for empty.
     */
    private static class_1799 stackOf(String id) {
        try {
            class_2960 i = class_2960.method_60654(id);
            return class_7923.field_41178.method_10250(i)
                    ? new class_1799(class_7923.field_41178.method_10223(i)) : class_1799.field_8037;
        } catch (Exception ex) { return class_1799.field_8037; }
    }

    /**
     * Draws the per-stat rows of base bar, EV slider, IV slider and final value, then the nature
     * box and the five preset buttons. When the nature picker is open, only the picker is drawn.
     */
    private void drawStats(class_332 g, class_2487 m, TbData.Sp s, TbData.Form f, int mx, int my, float t, float dt, float in) {
        int x = ix();
        int[] base = f != null ? f.base : s != null ? s.base : new int[6];
        int[] ev = fix6(m.method_10561("Ev"));
        int[] iv = ivs(m);
        int[] nm = TbData.natureMod(m.method_10558("Nat"));
        int y0 = cy();
        // Returns early, so while the picker is open the rows and presets are neither drawn nor
        // hit-tested.
        if (natureOpen) { drawNature(g, m, mx, my); return; }

        // header with EV pool remaining
        int totalEv = 0;
        // The pool is 510. For example, EVs of 252 and 252 leave 6.
        for (int i = 0; i < 6; i++) totalEv += ev[i];
        int left = 510 - totalEv;
        // The full-pool sweep fires only on the frame the total reaches exactly 510 from below.
        if (lastTotalEv >= 0 && lastTotalEv < 510 && totalEv == 510) evFullAt = System.currentTimeMillis();
        lastTotalEv = totalEv;

        tx(g, tr("tb_base"), x + 28, y0 + 1, 0xFF8892AC, 0.7f, false);
        tx(g, "EV", x + EVX, y0 + 1, 0xFF8892AC, 0.7f, false);
        animText(g, left == 0 ? tr("tb_ed_evfull") : tr("tb_ed_evleft", left), x + EVX + 2 + 12, y0 + 1,
                left == 0 ? 0xFF6CFF9A : 0xFFAAB6D4, 0.7f, evFullAt, 6, false);
        tx(g, "IV", x + IVX, y0 + 1, 0xFF8892AC, 0.7f, false);
        String fh = tr("tb_final");
        tx(g, fh, x + iw() - tw(fh, 0.7f), y0 + 1, 0xFF8892AC, 0.7f, false);

        // Seconds since the tab opened, used to stagger when each row's bar starts to grow.
        float since = (System.currentTimeMillis() - tabAt) / 1000f;
        // The same share of the gap is closed per second whatever the frame rate.
        float rate = 1f - (float) Math.exp(-12 * dt); // dt-corrected tween
        for (int i = 0; i < 6; i++) {
            int y = rowY(i);
            int sc = TbData.STAT_COL[i];
            boolean rowHot = Ui.inside(mx, my, x, y, iw(), 22);
            rowHovS[i] += ((rowHot ? 1f : 0f) - rowHovS[i]) * 0.3f;
            g.method_25294(x, y, x + iw(), y + 22, Ui.argb(0xFFFFFF, (int) ((i % 2 == 0 ? 10 : 4) + rowHovS[i] * 14)));
            g.method_25294(x, y, x + 2, y + 22, Ui.argb(sc, (int) (90 + rowHovS[i] * 165))); // accent strip
            tx(g, TbData.STAT[i], x + 6, y + 4, Ui.argb(sc, 255), 0.85f, true);
            if (nm[0] == i) tx(g, "▲", x + 6, y + 13, 0xFF6CFF9A, 0.6f, false);
            if (nm[1] == i) tx(g, "▼", x + 6, y + 13, 0xFFFF6A6A, 0.6f, false);

            // base stat bar grows in as the tab opens, staggered per row
            if (since > i * 0.07f) bdisp[i] += (base[i] - bdisp[i]) * rate;
            // Row i starts to grow 0.07*i seconds after the tab opens, so the bars cascade from
            // top to bottom.
            statBar(g, x + 28, y + 8, 40, 6, bdisp[i], sc, 10, t);
            // Fires once when the eased value reaches 150.5. The latch resets only below 144, so a
            // value hovering near 150 does not fire again and again.
            if (bdisp[i] >= 150f + 0.5f && !broke[i]) { // breaking the cap → burst at the bar's end
                broke[i] = true;
                breakPop(x + 28, y + 8, 40f, 6f, sc, rx() + 50f, py + 27f);
            } else if (bdisp[i] < 150f - 6f) broke[i] = false;
            // A white tip marker shows at the bar's growing end while it is more than 1.5 away
            // from its target and still under 150.
            if (Math.abs(bdisp[i] - base[i]) > 1.5f && bdisp[i] < 150f) { // tip marker while the bar animates
                int tip = x + 28 + Math.round(40f * Math.min(1f, bdisp[i] / 150f));
                g.method_25294(tip - 1, y + 7, tip + 1, y + 15, 0xCCFFFFFF);
            }
            tx(g, String.valueOf(Math.round(bdisp[i])), x + 72, y + 7, 0xFFFFFFFF, 0.75f, false);

            // EV slider
            slider(g, x + EVX, y + 7, EVW, ev[i] / 252f, sc, mx, my);
            // The EV and IV numbers and the sweeps read statAt, which holds the animation start
            // per kind (0 EV, 1 IV) and stat.
            animText(g, String.valueOf(ev[i]), x + EVX + EVW + 6, y + 7, ev[i] > 0 ? 0xFFFFFFFF : 0xFF6A7288, 0.75f,
                    statAt[0][i], 5, false);
            sweepRect(g, x + EVX - 2, y + 4, EVW + 4, 13, statAt[0][i], 0xFF7A2D);

            // IV slider
            slider(g, x + IVX, y + 7, IVW, iv[i] / 31f, 0x9AE6FF, mx, my);
            // IVs below 31 are tinted amber.
            animText(g, String.valueOf(iv[i]), x + IVX + IVW + 5, y + 7, iv[i] < 31 ? 0xFFFFC85A : 0xFFFFFFFF, 0.75f,
                    statAt[1][i], 5, false);
            sweepRect(g, x + IVX - 2, y + 4, IVW + 4, 13, statAt[1][i], 0x7FE8FF);

            // final stat, flashes on change
            long fl = System.currentTimeMillis() - flash[i];
            // Shows the value drawLeft stored this frame, or 0 before it has stored one. It
            // flashes toward gold for 300 ms after the value changes.
            int val = lastStat[i] >= 0 ? lastStat[i] : 0;
            int colv = nm[0] == i ? 0xFF6CFF9A : nm[1] == i ? 0xFFFF8A8A : 0xFFFFFFFF;
            String vs = String.valueOf(val);
            tx(g, vs, x + iw() - tw(vs, 1f) - 3, y + 6, fl >= 0 && fl < 300 ? mix(colv, 0xFFFFE680, 1f - fl / 300f) : colv, 1f, true);

        }

        // ---- nature ----
        int ny = y0 + 166;
        // The hit box here, 168 by 16 at 166 px below the content top, must match the box click
        // uses to open the picker.
        boolean hot = Ui.inside(mx, my, x, ny, 168, 16);
        g.method_25294(x - 1, ny - 1, x + 169, ny + 17, Ui.argb(accent, hot ? 230 : 110));
        g.method_25294(x, ny, x + 168, ny + 16, hot ? 0xFF2A3354 : 0xFF181F36);
        String nat = m.method_10558("Nat");
        // Natures where natureMod gives a negative first index count as neutral. Others show their
        // raised and lowered stats.
        String eff = nm[0] < 0 ? tr("tb_neutral") : "+" + TbData.STAT[nm[0]] + " −" + TbData.STAT[nm[1]];
        fit(g, tr("tb_nature") + ": " + TbData.capName(nat) + "  " + eff, x + 6, ny + 4, 0xFFFFFFFF, 0.8f, 150, true);
        tx(g, "▾", x + 157, ny + 3, 0xFFFFFFFF, 0.9f, false);
        // hint text, wrapped to the space beside the nature box
        List<String> hl = wrapTx(tr("tb_ed_hint"), iw() - 178, 0.6f, 2);
        // At most two lines of hint, fitted into the width left of the nature box.
        for (int k = 0; k < hl.size(); k++) tx(g, hl.get(k), x + 178, ny + 2 + k * 8, 0xFF6A7494, 0.6f, false);

        // ---- presets ----
        int py2 = y0 + 190;
        // The label order must match preset(): reset, physical, special, bulk, then all IVs 31.
        String[] pk = {"tb_p_reset", "tb_p_phys", "tb_p_spec", "tb_p_bulk", "tb_p_iv31"};
        // Five buttons share the width with 4 px gaps. Click uses the same formula.
        int cw = (iw() - 16) / 5;
        for (int i = 0; i < 5; i++) {
            int bx = x + i * (cw + 4);
            boolean h2 = Ui.inside(mx, my, bx, py2, cw, 14);
            g.method_25294(bx - 1, py2 - 1, bx + cw + 1, py2 + 15, Ui.argb(accent, h2 ? 230 : 100));
            g.method_25294(bx, py2, bx + cw, py2 + 14, h2 ? 0xFF2A3354 : 0xFF181F36);
            ctr(g, trim(tr(pk[i]), cw - 4, 0.72f), bx + cw / 2, py2 + 3, 0xFFFFFFFF, 0.72f, false);
        }
    }

    /**
     * f is clamped to 0..1. For example, an EV of 126 gives f = 0.5 and fills half the width. The
     * knob is centred on the fill's end and turns white on hover.
     */
    private void slider(class_332 g, int x, int y, int w, float f, int rgb, int mx, int my) {
        boolean hot = Ui.inside(mx, my, x - 2, y - 3, w + 4, 14);
        g.method_25294(x, y + 3, x + w, y + 5, 0xFF2A3350);
        int fw = Math.round(w * Math.max(0, Math.min(1, f)));
        if (fw > 0) g.method_25294(x, y + 3, x + fw, y + 5, Ui.argb(rgb, 255));
        int kx = x + fw;
        g.method_25294(kx - 2, y, kx + 2, y + 8, hot ? 0xFFFFFFFF : Ui.argb(0xDDE4FF, 235));
        g.method_25294(kx - 1, y + 1, kx + 1, y + 7, Ui.argb(rgb, 255));
    }

    // ---------- nature picker ----------

    private void drawNature(class_332 g, class_2487 m, int mx, int my) {
        // The grid pops in over 200 ms, scaled from 85% to 100% around its own centre.
        float k = Ui.ease(Math.min(1f, (System.currentTimeMillis() - natureAt) / 200f));
        int x = ix(), y = cy() + 2;
        int cw = 64, ch = 33;
        g.method_51448().method_22903();
        // Translates to the grid centre, scales, and translates back, so the scale is centred on
        // the grid and not on the screen origin.
        g.method_51448().method_46416(x + 5 * cw / 2, y + 5 * ch / 2, 0);
        g.method_51448().method_22905(0.85f + 0.15f * k, 0.85f + 0.15f * k, 1f);
        g.method_51448().method_46416(-(x + 5 * cw / 2), -(y + 5 * ch / 2), 0);
        g.method_25294(x - 3, y - 3, x + 5 * cw + 3, y + 5 * ch + 3, Ui.argb(accent, 230));
        g.method_25294(x - 2, y - 2, x + 5 * cw + 2, y + 5 * ch + 2, 0xFF0C1120);
        String cur = m.method_10558("Nat");
        // 25 cells in a 5 x 5 grid of 64 x 33 px. Click tests the same cells with a 2 px gap.
        for (int i = 0; i < 25; i++) {
            int bx = x + (i % 5) * cw, by = y + (i / 5) * ch;
            boolean hot = Ui.inside(mx, my, bx, by, cw - 2, ch - 2);
            boolean on = TbData.NATURES[i].equalsIgnoreCase(cur);
            int[] nm = TbData.natureMod(TbData.NATURES[i]);
            // Neutral natures use grey. Others take the colour of the stat they raise.
            int c = nm[0] < 0 ? 0x8892AC : TbData.STAT_COL[nm[0]];
            g.method_25294(bx, by, bx + cw - 2, by + ch - 2, on ? Ui.argb(c, 150) : hot ? 0xFF2A3354 : 0xFF161C30);
            g.method_25294(bx, by, bx + 2, by + ch - 2, Ui.argb(c, 255));
            tx(g, TbData.capName(TbData.NATURES[i]), bx + 6, by + 4, 0xFFFFFFFF, 0.8f, true);
            if (nm[0] < 0) tx(g, "—", bx + 6, by + 17, 0xFF8892AC, 0.7f, false);
            else {
                tx(g, "+" + TbData.STAT[nm[0]], bx + 6, by + 17, 0xFF6CFF9A, 0.7f, false);
                tx(g, "−" + TbData.STAT[nm[1]], bx + 34, by + 17, 0xFFFF6A6A, 0.7f, false);
            }
        }
        g.method_51448().method_22909();
    }

    // ---------- MOVES ----------

    private int cardW() { return (iw() - 6) / 2; }
    /**
     * Move slots form a 2 x 2 grid. Slot i sits in column i%2 and row i/2, 30 px apart.
     */
    private int[] moveCard(int i) {
        return new int[]{ix() + (i % 2) * (cardW() + 6), cy() + (i / 2) * 30, cardW(), 27};
    }
    private int mlW() { return iw() - 10; }
    /**
     * Keeps only the last item asked for, so a tooltip is built once while that item stays hovered
     * or selected.
     */
    private String itemTip(ItemRow r) { // in-game description via the tooltip pipeline
        // If the tooltip call throws, the lines gathered so far are kept.
        if (r.id.equals(descItemTipId)) return descItemTip;
        StringBuilder sb = new StringBuilder();
        try {
            List<class_2561> tt = r.st.method_7950(class_1792.class_9635.field_51353,
                    field_22787 != null ? field_22787.field_1724 : null, class_1836.field_41070);
            // Skips the first tooltip line and joins the other non-blank lines with spaces. With
            // no lines the text is "—".
            for (int i = 1; i < tt.size(); i++) {
                String l = tt.get(i).getString().trim(); // line 0 is the item name
                if (!l.isEmpty()) sb.append(l).append(' ');
            }
        } catch (Throwable ignored) {}
        descItemTipId = r.id;
        descItemTip = sb.length() == 0 ? "—" : sb.toString().trim();
        return descItemTip;
    }

    /**
     * For example, power 90, accuracy 100, 15 PP and priority 1 give "90 <pow> · 100% · 15PP ·
     * +1". Zero power shows the status label, and accuracy 0 shows "—".
     */
    private String powTxt(TbData.Mv m) {
        return (m.pow > 0 ? m.pow + " " + tr("tb_pow") : tr("tb_status_move")) + " · "
                + (m.acc > 0 ? m.acc + "%" : "—") + " · " + m.pp + "PP"
                + (m.pri != 0 ? " · " + (m.pri > 0 ? "+" : "") + m.pri : "");
    }

    /** Tiny category icon: orange cross (physical), blue orb (special), grey bars (status). */
    private static void catIcon(class_332 g, int x, int y, String cat) {
        if (cat.equals("physical")) {                          // ✸ striking fist
            g.method_25294(x + 3, y, x + 5, y + 8, 0xFFFF8A3D);
            g.method_25294(x, y + 3, x + 8, y + 5, 0xFFFF8A3D);
        } else if (cat.equals("special")) {                    // ◉ energy orb
            g.method_25294(x + 2, y, x + 6, y + 8, 0xFF5CA8FF);
            g.method_25294(x, y + 2, x + 8, y + 6, 0xFF5CA8FF);
            g.method_25294(x + 3, y + 2, x + 5, y + 4, 0xFFFFFFFF);
        } else {                                               // ‒ status rune
            g.method_25294(x, y + 1, x + 8, y + 3, 0xFFA8B2C8);
            g.method_25294(x, y + 5, x + 8, y + 7, 0xFFA8B2C8);
        }
    }

    /**
     * Level slider origin on the details tab. click and scroll use these helpers, so the bar and
     * the hit area stay in line.
     */
    private int lvX() { return ix(); }                  // slider sits under the Level label
    private int lvY() { return cy() + 168; }

    /**
     * Draws the four slots, the legal toggle, the filtered list with its scrollbar, and a
     * description panel. A hovered slot or row takes priority in the description over the last
     * pick.
     */
    private void drawMoves(class_332 g, class_2487 m, int mx, int my, float in) {
        int x = ix(), y = cy();
        // Set by hovering a filled slot or a list row. Later hits in drawing order win.
        TbData.Mv hovMv = null;
        class_2499 mv = m.method_10554("Mv", 8);
        // current move slots
        for (int i = 0; i < 4; i++) {
            // c holds x, y, width and height. The cards' hit test in click uses the same
            // rectangle.
            int[] c = moveCard(i);
            int bx = c[0], by = c[1], cw = c[2];
            boolean on = i == activeMove;
            boolean hot = Ui.inside(mx, my, bx, by, cw, 27);
            // Ids not found in TbData.moves give mo = null. Such a slot prints its raw id,
            // capitalized, in grey and has no remove cross.
            TbData.Mv mo = i < mv.size() ? TbData.moves.get(mv.method_10608(i)) : null;
            if (hot && mo != null) hovMv = mo;
            int tcol = mo == null ? 0x5A6482 : GymTypeColor.of(mo.type);
            g.method_25294(bx - 1, by - 1, bx + cw + 1, by + 28, Ui.argb(on ? 0xFFFFFF : tcol, on ? 230 : 110 + (hot ? 80 : 0)));
            g.method_25294(bx, by, bx + cw, by + 27, 0xFF141A2C);
            g.method_25294(bx, by, bx + cw, by + 27, Ui.argb(tcol, on ? 60 : 28)); // faint type tint
            g.method_25294(bx, by, bx + 3, by + 27, Ui.argb(tcol, 255));
            if (mo == null) {
                tx(g, i < mv.size() ? TbData.capName(mv.method_10608(i)) : tr("tb_empty_move"),
                        bx + 8, by + 9, 0xFF6A7288, 0.85f, false);
            } else {
                Ui.typeIcon(g, mo.type, bx + 6, by + 6, 14);
                tx(g, trim(mo.name, cw - 66, 0.9f), bx + 24, by + 4, 0xFFFFFFFF, 0.9f, true);
                tx(g, trim(powTxt(mo), cw - 50, 0.7f), bx + 24, by + 16, 0xFFAAB6D4, 0.7f, false);
                // category icon
                catIcon(g, bx + cw - 42, by + 6, mo.cat);
                // Ban marks are only shown for ranked teams and are matched on "move:" plus the
                // id.
                if (rk() && TbData.bans.contains("move:" + mo.id)) pill(g, bx + cw - 30, by + 2, "✘", 0xFF4D4D);
                // The remove cross sits at the card's bottom-right. Click tests the same 10 x 9
                // box.
                boolean xHot = Ui.inside(mx, my, bx + cw - 12, by + 16, 10, 9);
                tx(g, "✕", bx + cw - 12, by + 17, xHot ? 0xFFFF5A5A : 0xFF8892AC, 0.8f, false);
            }
        }

        // legal-only toggle
        int ty = y + 66;
        // The toggle takes the width right of the search field, starting 210 px in.
        boolean hot = Ui.inside(mx, my, x + 210, ty, iw() - 210, 14);
        g.method_25294(x + 210, ty, x + iw(), ty + 14, legalOnly ? Ui.argb(0x4CD964, hot ? 190 : 120) : Ui.argb(0xFFA23D, hot ? 190 : 120));
        ctr(g, trim(tr(legalOnly ? "tb_legal_only" : "tb_all_moves"), iw() - 216, 0.8f), x + 210 + (iw() - 210) / 2, ty + 3, 0xFFFFFFFF, 0.8f, true);

        // move list
        TbData.Form f = form();
        int ly = y + 84;
        // The scrollbar gets the full row count and the page size of 4.
        moveBar.set(x + iw() - 6, ly, MV_ROWS * 20 - 2, moveRows.size(), MV_ROWS);
        for (int i = 0; i < MV_ROWS; i++) {
            int idx = moveScroll + i;
            // Stops early when the list has fewer rows than fit.
            if (idx >= moveRows.size()) break;
            TbData.Mv mo = moveRows.get(idx);
            int by = ly + i * 20;
            int lw = mlW();
            boolean h2 = Ui.inside(mx, my, x, by, lw, 18);
            if (h2) hovMv = mo;
            rowHov[i] += ((h2 ? 1f : 0f) - rowHov[i]) * 0.3f;
            int tcol = GymTypeColor.of(mo.type);
            // Same legality rule as the filter. When legalOnly is off, illegal moves are still
            // listed, with orange text and a note.
            boolean legal = f == null || f.legal.isEmpty() || f.legal.contains(mo.id);
            // Moves already in a slot get a type-coloured background, because pickMove refuses
            // duplicates.
            boolean picked = TbData.containsStr(mv, mo.id);
            g.method_25294(x, by, x + lw, by + 18, picked ? Ui.argb(tcol, 90) : 0xFF141A2C);
            g.method_25294(x, by, x + lw, by + 18, Ui.argb(tcol, (int) (rowHov[i] * 40))); // hover tint
            g.method_25294(x, by, x + 3, by + 18, Ui.argb(tcol, 255));                  // type strip
            Ui.typeIcon(g, mo.type, x + 6, by + 3, 12);
            tx(g, trim(mo.name, 120, 0.85f), x + 22, by + 5, legal ? 0xFFFFFFFF : 0xFFFF9A6A, 0.85f, false);
            catIcon(g, x + 148, by + 5, mo.cat);
            tx(g, mo.pow > 0 ? String.valueOf(mo.pow) : "—", x + 160, by + 5, 0xFFFFC85A, 0.8f, false);
            tx(g, mo.acc > 0 ? mo.acc + "%" : "—", x + 184, by + 5, 0xFFAAB6D4, 0.8f, false);
            tx(g, mo.pp + "PP", x + 212, by + 5, 0xFF8892AC, 0.75f, false);
            if (!legal) tx(g, trim(tr("tb_not_legal"), lw - 240 - 26, 0.65f), x + 240, by + 6, 0xFFFF9A6A, 0.65f, false);
            if (rk() && TbData.bans.contains("move:" + mo.id)) pill(g, x + lw - 22, by + 4, "✘", 0xFF4D4D);
        }
        moveBar.draw(g, moveScroll, Ui.argb(accent, 200));
        // The empty-state text shows when no move matches the filters.
        if (moveRows.isEmpty()) ctr(g, tr("tb_no_match"), x + iw() / 2, ly + 40, 0xFF8892AC, 0.9f, false);

        // move description panel (empty state explains the interaction)
        TbData.Mv dm = hovMv != null ? hovMv : descMv;
        // Priority for the description: hovered move, then the last pick, then the move in the
        // active slot.
        if (dm == null && activeMove < mv.size()) dm = TbData.moves.get(mv.method_10608(activeMove));
        // The panel sits right under the visible rows.
        int dy = ly + MV_ROWS * 20 + 3;
        int dcol = dm == null ? 0x5A6482 : GymTypeColor.of(dm.type);
        int dw = iw();
        g.method_25294(x - 1, dy - 1, x + dw + 1, dy + 37, Ui.argb(dcol, 130));
        g.method_25294(x, dy, x + dw, dy + 36, 0xFF141A2C);
        g.method_25294(x, dy, x + 3, dy + 36, Ui.argb(dcol, 255));
        // An empty panel shows a hint. Otherwise the name is cut so it fits left of the
        // right-aligned power, accuracy and PP text.
        if (dm == null) tx(g, trim(tr("tb_move_desc_hint"), dw - 16, 0.75f), x + 9, dy + 14, 0xFF6A7288, 0.75f, false);
        else {
            Ui.typeIcon(g, dm.type, x + 7, dy + 3, 11);
            String st = powTxt(dm);
            int stw = tw(st, 0.7f);
            tx(g, trim(dm.name, dw - stw - 40, 0.85f), x + 21, dy + 4, 0xFFFFFFFF, 0.85f, true);
            tx(g, st, x + dw - 4 - stw, dy + 5, 0xFFAAB6D4, 0.7f, false); // stats stay right-aligned
            // description starts BELOW the header line so long names can't overlap it
            String ds = TbData.moveDesc(dm.id);
            // The move text is wrapped into at most two lines.
            List<String> ls = wrapTx(ds.isEmpty() ? "—" : ds, dw - 16, 0.7f, 2);
            for (int k = 0; k < ls.size(); k++) tx(g, ls.get(k), x + 9, dy + 16 + k * 9, 0xFFC9D2E8, 0.7f, false);
        }
    }

    // ---------- DETAILS ----------

    private void drawDetails(class_332 g, class_2487 m, TbData.Form f, int mx, int my, float in) {
        // Left half holds ability cards, the gender and shiny toggles, and the level slider. Right
        // half holds the item list, its description and the hand button.
        int x = ix(), y = cy();
        // Click uses the literal 158, so the two have to be changed together.
        int hw = 158;   // ability card width
        // ---- ability cards ----
        tx(g, tr("tb_ability"), x, y, 0xFFFFFFFF, 0.9f, true);
        // At most four abilities are shown. Without a resolved form only a loading label appears.
        if (f != null) for (int i = 0; i < Math.min(4, f.abilities.size()); i++) {
            TbData.Ab a = f.abilities.get(i);
            int by = y + 12 + i * 28;
            boolean on = a.id.equals(m.method_10558("Ab"));
            boolean hot = Ui.inside(mx, my, x, by, hw, 26);
            // Hidden abilities use gold and keep their name to 84 px, leaving room for the pill at
            // the top right.
            int col = a.hidden ? 0xFFC857 : 0x6AB4FF;
            g.method_25294(x - 1, by - 1, x + hw + 1, by + 27, Ui.argb(col, on ? 230 : 70 + (hot ? 90 : 0)));
            g.method_25294(x, by, x + hw, by + 26, 0xFF141A2C);
            g.method_25294(x, by, x + hw, by + 26, Ui.argb(col, on ? 60 : 14));
            g.method_25294(x, by, x + 3, by + 26, Ui.argb(col, 255));
            tx(g, trim(a.name, a.hidden ? 84 : 140, 0.85f), x + 8, by + 3, 0xFFFFFFFF, 0.85f, true);
            if (a.hidden) pill(g, x + hw - 52, by + 2, tr("tb_hidden"), 0xFFC857);
            String d = a.desc == null ? "" : a.desc;
            // two-line description
            List<String> dl = wrapTx(d, hw - 14, 0.62f, 2);
            // Two lines of description at 7 px spacing fill the lower part of the 26 px card.
            for (int k = 0; k < dl.size(); k++)
                tx(g, dl.get(k), x + 8, by + 13 + k * 7, 0xFFAAB6D4, 0.62f, false); // bottom zone; pill sits top-right
            // Ability bans are matched on the lowercase id.
            if (rk() && TbData.bans.contains("ability:" + a.id.toLowerCase(Locale.ROOT)))
                pill(g, x + hw - 16, by + 2, "✘", 0xFF4D4D);
        } else tx(g, tr("tb_loading"), x, y + 14, 0xFF8892AC, 0.85f, false);

        // gender + shiny
        int gy = y + 128;
        String gen = m.method_10558("Gen");
        // The first column must match the strings click stores under "Gen". drawLeft shows a
        // symbol only for MALE and FEMALE.
        String[][] gs = {{"MALE", "♂"}, {"FEMALE", "♀"}, {"GENDERLESS", "—"}};
        for (int i = 0; i < 3; i++) {
            int bx = x + i * 26;
            boolean on = gs[i][0].equals(gen);
            boolean hot = Ui.inside(mx, my, bx, gy, 24, 16);
            int c = i == 0 ? 0x6AB4FF : i == 1 ? 0xFF8AC8 : 0xA8B2C8;
            g.method_25294(bx - 1, gy - 1, bx + 25, gy + 17, Ui.argb(c, on ? 230 : 80 + (hot ? 90 : 0)));
            g.method_25294(bx, gy, bx + 24, gy + 16, on ? Ui.argb(c, 90) : 0xFF141A2C);
            ctr(g, gs[i][1], bx + 12, gy + 4, 0xFFFFFFFF, 0.9f, true);
        }
        // The shiny button fills the width from x+80 to hw. Click tests the same 78 px.
        boolean shiny = m.method_10577("Shiny");
        boolean sh = Ui.inside(mx, my, x + 80, gy, hw - 80, 16);
        g.method_25294(x + 79, gy - 1, x + hw + 1, gy + 17, Ui.argb(0xFFD166, shiny ? 230 : 80 + (sh ? 90 : 0)));
        g.method_25294(x + 80, gy, x + hw, gy + 16, shiny ? Ui.argb(0xFFD166, 90) : 0xFF141A2C);
        ctr(g, "★ " + tr("tb_shiny"), x + 80 + (hw - 80) / 2, gy + 4, 0xFFFFFFFF, 0.85f, true);
        // The sweep runs from shinyAt.
        sweepRect(g, x + 79, gy - 1, hw - 78, 18, shinyAt, 0xFFE680);

        // level slider
        int lv = m.method_10550("Lv");
        // Level label row. The bar itself sits lower, at lvY().
        int ly = y + 150;
        tx(g, tr("tb_level"), x, ly, 0xFFFFFFFF, 0.9f, true);
        String lvs = String.valueOf(lv);
        animText(g, lvs, x + hw - tw(lvs, 1.2f), ly - 2, lv == 100 ? 0xFFFFD166 : 0xFFFFFFFF, 1.2f, lvAt, 7, true);
        int sy = lvY();
        // The knob stays highlighted while it is being dragged, even when the pointer leaves the
        // bar.
        boolean lh = Ui.inside(mx, my, x - 3, sy - 4, LVW + 6, 16) || dragKind == 3;
        g.method_25294(x, sy + 2, x + LVW, sy + 6, 0xFF0A0E1A);
        // Levels 1..100 map onto 0..1. For example, level 50 gives 49/99, about 0.495, so the fill
        // is 77 px of 156.
        float lf = (lv - 1) / 99f;
        int lw = Math.round(LVW * lf);
        g.method_25296(x, sy + 2, x + Math.max(0, lw), sy + 6, Ui.argb(accent, 255), Ui.argb(accent, 140));
        // tick labels, clamped inside the bar's width
        for (int q = 0; q < 5; q++) {
            // Ticks at 1, 25, 50, 75 and 100, placed with the same (level-1)/99 mapping as the
            // fill.
            int tk = q == 0 ? 1 : q * 25;
            // Labels are centred on their tick but clamped inside the bar, so "1" and "100" do not
            // hang past its ends.
            int tx0 = x + Math.round(LVW * (tk - 1) / 99f);
            g.method_25294(tx0, sy + 7, tx0 + 1, sy + 10, 0x66FFFFFF);
            String tl = String.valueOf(tk);
            int tlx = Math.max(x, Math.min(x + LVW - tw(tl, 0.55f), tx0 - tw(tl, 0.55f) / 2));
            tx(g, tl, tlx, sy + 11, 0xFF6A7494, 0.55f, false);
        }
        // The knob is centred on the end of the fill.
        int kx = x + lw;
        g.method_25294(kx - 3, sy - 1, kx + 3, sy + 9, lh ? 0xFFFFFFFF : Ui.argb(0xDDE4FF, 240));
        g.method_25294(kx - 2, sy, kx + 2, sy + 8, Ui.argb(accent, 255));


        // ---- held item (right half) ----
        int ix2 = x + 166;
        // The list starts 32 px under the header. click computes the hand button position from the
        // same iy.
        int iy = y + 32;
        int iw2 = 148;
        tx(g, tr("tb_item"), ix2, y, 0xFFFFFFFF, 0.9f, true);
        // The view is the filtered list. A held item that the search hides is not found in it.
        List<ItemRow> rows = itemRows; // only relevant items survive the filters
        ItemRow hovItem = null;
        // The scrollbar counts one extra row, because row 0 is the "no item" entry.
        itemBar.set(ix2 + iw2 + 2, iy, IT_ROWS * 24 - 2, rows.size() + 1, IT_ROWS);
        // View index idx maps to rows[idx-1]. Index 0 is "no item". So the view has rows.size()+1
        // entries, and the break allows idx to reach rows.size().
        for (int i = 0; i < IT_ROWS; i++) {
            int idx = itemScroll + i;
            if (idx > rows.size()) break;
            int by = iy + i * 24;
            // The "no item" row is highlighted when the stored item string is empty.
            boolean none = idx == 0;
            ItemRow r = none ? null : rows.get(idx - 1);
            boolean on = none ? m.method_10558("Item").isEmpty() : r.id.equals(m.method_10558("Item"));
            boolean hot = Ui.inside(mx, my, ix2, by, iw2, 22);
            if (hot) hovItem = r;
            g.method_25294(ix2 - 1, by - 1, ix2 + iw2 + 1, by + 23, Ui.argb(0x4CD964, on ? 230 : 40 + (hot ? 90 : 0)));
            g.method_25294(ix2, by, ix2 + iw2, by + 22, 0xFF141A2C);
            g.method_25294(ix2, by, ix2 + iw2, by + 22, Ui.argb(0x4CD964, on ? 50 : 0));
            if (none) tx(g, tr("tb_no_item"), ix2 + 8, by + 7, 0xFFAAB6D4, 0.85f, false);
            else {
                g.method_51427(r.st, ix2 + 3, by + 3);
                tx(g, trim(r.name, iw2 - 50, 0.8f), ix2 + 24, by + 7, 0xFFFFFFFF, 0.8f, false);
                if (rk() && TbData.bans.contains("item:" + r.id)) pill(g, ix2 + iw2 - 20, by + 6, "✘", 0xFF4D4D);
            }
        }
        itemBar.draw(g, itemScroll, Ui.argb(accent, 200));

        // item description below the list
        ItemRow di = hovItem;
        // Without hover, the description falls back to the held item, but only if it is in the
        // filtered list.
        if (di == null) for (ItemRow r : rows) if (r.id.equals(m.method_10558("Item"))) di = r;
        int dy2 = iy + IT_ROWS * 24 + 3;
        g.method_25294(ix2 - 1, dy2 - 1, ix2 + iw2 + 1, dy2 + 35, Ui.argb(0x4CD964, 110));
        g.method_25294(ix2, dy2, ix2 + iw2, dy2 + 34, 0xFF141A2C);
        // Without an item to describe, the panel shows a hint instead.
        if (di == null) {
            tx(g, trim(tr("tb_item_desc_hint"), iw2 - 8, 0.7f), ix2 + 5, dy2 + 13, 0xFF6A7288, 0.7f, false);
        } else {
            tx(g, trim(di.name, iw2 - 8, 0.8f), ix2 + 5, dy2 + 3, 0xFFFFFFFF, 0.8f, true);
            // Tooltip text is wrapped into at most three lines.
            List<String> ls = wrapTx(itemTip(di), iw2 - 10, 0.65f, 3);
            for (int k = 0; k < ls.size(); k++) tx(g, ls.get(k), ix2 + 5, dy2 + 13 + k * 7, 0xFFC9D2E8, 0.65f, false);
        }

        // ---- hand button: take the item in the player's main hand ----
        int hy = dy2 + 38;
        // The button sits 38 px below the description panel. click computes the same y from iy.
        boolean hh = Ui.inside(mx, my, ix2, hy, 92, 15);
        g.method_25294(ix2 - 1, hy - 1, ix2 + 93, hy + 16, Ui.argb(0x4CD964, 70 + (hh ? 120 : 0)));
        g.method_25294(ix2, hy, ix2 + 92, hy + 15, hh ? 0xFF1F3A2C : 0xFF141A2C);
        ctr(g, trim(tr("tb_item_hand"), 88, 0.7f), ix2 + 46, hy + 4, 0xFFFFFFFF, 0.7f, false);
        // The current item is shown beside the button, built from its id, so items outside the
        // catalogue are shown too.
        String cur = m.method_10558("Item");
        if (!cur.isEmpty()) {
            class_1799 cs = stackOf(cur);
            if (!cs.method_7960()) {
                g.method_51427(cs, ix2 + 96, hy - 1);
                tx(g, trim(cs.method_7964().getString(), 34, 0.6f), ix2 + 114, hy + 4, 0xFFAAB6D4, 0.6f, false);
            }
        }
        // The empty-hand warning stays for 2.5 s after a failed press.
        if (System.currentTimeMillis() - handMsgAt < 2500)
            tx(g, trim(tr("tb_item_hand_none"), iw2, 0.7f), ix2, hy + 19, 0xFFFF8A8A, 0.7f, false);

    }

    // ---------- MATCHUPS ----------

    private void drawMatchups(class_332 g, class_2487 m, TbData.Sp s, TbData.Form f, float in) {
        // Defensive chart: the multiplier for each of the 18 attacking types against the member's
        // types, in a 6 x 3 grid of 54 x 34 px.
        int x = ix(), y = cy();
        String[] types = TbData.typesOf(m, f, s);
        tx(g, tr("tb_def_chart"), x, y, 0xFFFFFFFF, 0.9f, true);
        int weak = 0, res = 0, imm = 0;
        // Cell colours: grey for 0, red for 4 or more, orange for 2 or more, dark green for 0.25
        // or less, light green for below 1, and neutral otherwise.
        for (int k = 0; k < 18; k++) {
            int bx = x + (k % 6) * 54, by = y + 14 + (k / 6) * 34;
            float mu = TbData.mult(TbData.TYPES[k], types);
            // Neutral cells are drawn fainter (alpha 40 against 110).
            int c = mu == 0 ? 0x5A6482 : mu >= 4 ? 0xFF3030 : mu >= 2 ? 0xFF8A5C : mu <= 0.25f ? 0x2E9E4F : mu < 1 ? 0x6CFF9A : 0x3A4466;
            // Cells fade in one after another: cell k lags 0.02 behind the one before, and every
            // cell is full once in*1.4 - k*0.02 reaches 1.
            float a = Math.min(1f, in * 1.4f - k * 0.02f);
            g.method_25294(bx, by, bx + 52, by + 30, Ui.argb(c, (int) ((mu == 1f ? 40 : 110) * a)));
            g.method_25294(bx, by, bx + 52, by + 30, Ui.argb(0x0C1120, 120));
            g.method_25294(bx, by, bx + 2, by + 30, Ui.argb(c, 255));
            Ui.typeIcon(g, TbData.TYPES[k], bx + 6, by + 7, 16);
            // Only the values 0, ¼, ½, 1, 2 and 4 have labels. Any other multiplier falls through
            // to "4".
            String txt = mu == 0 ? "0" : mu == 0.25f ? "¼" : mu == 0.5f ? "½" : mu == 1f ? "1" : mu == 2f ? "2" : "4";
            tx(g, "×" + txt, bx + 26, by + 9, mu == 1f ? 0xFFAAB6D4 : Ui.argb(c, 255) | 0xFF000000, 1.15f, true);
            // The weak count covers 2 and above, immune covers exactly 0, and resist covers
            // everything else below 1.
            if (mu >= 2) weak++; else if (mu == 0) imm++; else if (mu < 1) res++;
        }
        // The summary line sits 102 px under the grid top, past its three 34 px rows.
        int sy = y + 14 + 102 + 2;
        tx(g, "▼ " + tr("tb_weak") + " " + weak, x, sy, 0xFFFF8A5C, 0.85f, true);
        tx(g, "▲ " + tr("tb_resist") + " " + res, x + 100, sy, 0xFF6CFF9A, 0.85f, true);
        tx(g, "✖ " + tr("tb_immune") + " " + imm, x + 200, sy, 0xFFA8B2C8, 0.85f, true);

        // offensive chart per move
        tx(g, tr("tb_off_chart"), x, sy + 14, 0xFFFFFFFF, 0.9f, true);
        // Offensive chart: for each damaging move among the first four, the types it hits for 2 or
        // more, each tested alone.
        class_2499 mv = m.method_10554("Mv", 8);
        for (int i = 0; i < Math.min(4, mv.size()); i++) {
            TbData.Mv mo = TbData.moves.get(mv.method_10608(i));
            if (mo == null) continue;
            int by = sy + 26 + i * 15;
            tx(g, trim(mo.name, 90, 0.8f), x, by + 2, 0xFFFFFFFF, 0.8f, false);
            // Moves with no power count as status moves and get no type list.
            if (mo.pow <= 0) tx(g, tr("tb_status_move"), x + 96, by + 2, 0xFF8892AC, 0.75f, false);
            else {
                int n = 0;
                // The icons sit 14 px apart in the order of TbData.TYPES. A move that hits nothing
                // super effectively shows "—".
                for (int k = 0; k < 18; k++) {
                    float mu = TbData.mult(mo.type, new String[]{TbData.TYPES[k]});
                    if (mu >= 2) {
                        Ui.typeIcon(g, TbData.TYPES[k], x + 96 + n * 14, by, 12);
                        n++;
                    }
                }
                if (n == 0) tx(g, "—", x + 96, by + 2, 0xFF8892AC, 0.8f, false);
            }
        }
    }

    // ---------- interaction ----------

    private void setEv(int i, int v) {
        // Sets one EV within both the 252 per-stat cap and the 510 pool.
        class_2487 m = mon();
        // Copied to six entries, so a short array is padded with zeros before it is summed.
        int[] ev = java.util.Arrays.copyOf(m.method_10561("Ev"), 6);
        int others = 0;
        for (int k = 0; k < 6; k++) if (k != i) others += ev[k];
        // Clamped to 0..252 first, then to the pool left by the other five stats.
        v = Math.max(0, Math.min(252, v));
        int room = Math.max(0, 510 - others);
        // A value cut to the remaining pool is stored unsnapped. For example, with 300 in the
        // other stats, a request for 252 stores 210. Values under 252 below the pool are snapped
        // down, e.g. 130 becomes 128.
        if (v > room) v = room;
        else if (v < 252 && v % 4 != 0) v = (v / 4) * 4; // snap to multiples of 4
        // Nothing is written or played when the value does not change.
        if (ev[i] != v) {
            int old = ev[i];
            ev[i] = v;
            m.method_10539("Ev", ev);
            touch();
            counterTick(v / 252f);
            // Pops fire when the EV first reaches 252 (major) or first passes 202 (minor).
            if (old < 252 && v == 252) statPop(i, false, true);
            else if (old < 202 && v >= 202) statPop(i, false, false);
        }
    }

    private void setIv(int i, int v) {
        class_2487 m = mon();
        int[] iv = m.method_10561("Iv");
        // A short array is padded with 31s, the same default ivs() uses.
        if (iv.length < 6) {
            int[] n = new int[6];
            java.util.Arrays.fill(n, 31);
            for (int k = 0; k < iv.length; k++) n[k] = iv[k];
            iv = n;
        }
        // IVs are clamped to 0..31. Pops fire on reaching 31, or on passing 25.
        v = Math.max(0, Math.min(31, v));
        if (iv[i] != v) {
            int old = iv[i];
            iv[i] = v;
            m.method_10539("Iv", iv);
            touch();
            counterTick(v / 31f);
            if (old < 31 && v == 31) statPop(i, true, true);
            else if (old < 25 && v >= 25) statPop(i, true, false);
        }
    }

    /**
     * Clamps the level to 1..100. A repeat of the current level is ignored, which keeps a drag
     * from repeating the tick sound.
     */
    private void setLevel(int lv) {
        class_2487 m = mon();
        lv = Math.max(1, Math.min(100, lv));
        int old = m.method_10550("Lv");
        if (old == lv) return;
        m.method_10569("Lv", lv);
        touch();
        counterTick(lv / 100f);
        // Only the two ends stamp lvAt and play the special sound, which also restarts the level
        // label's animation.
        if (lv == 100 || lv == 1) { lvAt = System.currentTimeMillis(); play100(lv); } // sweep + chime/blip
    }

    private void applySlider(double mx) {
        int x = ix();
        // Turns the pointer's x into a value for the slider being dragged. Positions outside the
        // bar clamp in the setters.
        if (dragKind == 1) {
            // For example, 50 px into the 100 px EV bar gives 126. 126/4 = 31.5 rounds to 32, so
            // 128 is passed to setEv.
            double v = (mx - (x + EVX)) / (double) EVW * 252.0;
            setEv(dragIdx, (int) Math.round(v / 4) * 4);
        } else if (dragKind == 2) {
            // For example, 23 px into the 46 px IV bar gives 15.5, which rounds to 16.
            setIv(dragIdx, (int) Math.round((mx - (x + IVX)) / (double) IVW * 31.0));
        } else if (dragKind == 3) {
            // For example, 78 px into the 156 px level bar gives 49.5, which rounds to 50, so
            // level 51.
            setLevel(1 + (int) Math.round((mx - lvX()) / (double) LVW * 99.0));
        }
    }

    /**
     * For example, with 3 forms and the current index 0, d = -1 gives ((-1 % 3) + 3) % 3 = 2, the
     * last form.
     */
    private void stepForm(int d) {
        TbData.Info fi = info();
        // A species with fewer than two forms refuses the step.
        if (fi == null || fi.forms.size() < 2) { Ui.deny(); return; }
        int n = fi.forms.size();
        int cur = Math.max(0, fi.forms.indexOf(form()));
        setForm(fi, ((cur + d) % n + n) % n);
        Ui.click();
    }

    /**
     * Hit tests go in priority order: tabs, then the form steppers, then the model panel, then the
     * active tab's controls. Anything not handled goes to the parent.
     */
    @Override
    protected boolean click(double mx, double my, int button) {
        // tabs
        for (int i = 0; i < 4; i++) {
            // Clicking the open tab still goes through setTab, which closes the nature picker and
            // replays the bar animation.
            int[] r = tabRect(i);
            if (Ui.inside(mx, my, r[0], r[1], r[2], r[3])) {
                setTab(i, true);
                return true;
            }
        }
        // form / fusion-part steppers under the left column
        if (fus()) {
            // The hit boxes match fusRowY rows 12 px tall. The left arrow steps back and the right
            // arrow steps forward.
            for (int part = 0; part < 2; part++) {
                if (Ui.inside(mx, my, lx(), fusRowY(part), 16, 12)) { stepFusion(part, -1); return true; }
                if (Ui.inside(mx, my, lx() + LW - 16, fusRowY(part), 16, 12)) { stepFusion(part, 1); return true; }
            }
        } else {
            if (Ui.inside(mx, my, lx(), stepY(), 16, 14)) { stepForm(-1); return true; }
            if (Ui.inside(mx, my, lx() + LW - 16, stepY(), 16, 14)) { stepForm(1); return true; }
        }
        // Fetched once here because most of the branches below edit it.
        class_2487 m = mon();
        // click on the model panel
        if (Ui.inside(mx, my, lx(), ly(), LW, SH)) {
            // Clicks on the model are handed to pokeClick with the BST drawLeft last recorded.
            pokeClick(curBst, (float) mx, (float) my);
            return true;
        }

        int x = ix(), y = cy();
        // Stats tab controls.
        if (tab == 0) {
            // While the picker is open, a click on a cell sets that nature. Any other click that
            // gets this far closes the picker without a change.
            if (natureOpen) {
                int nx = x, ny = y + 2;
                // Cells are 64 x 33 with a 62 x 31 hit box, so a click in the 2 px gutter picks
                // nothing.
                for (int i = 0; i < 25; i++) {
                    if (Ui.inside(mx, my, nx + (i % 5) * 64, ny + (i / 5) * 33, 62, 31)) {
                        m.method_10582("Nat", TbData.NATURES[i]);
                        touch();
                        Ui.chime();
                        fx.burst((float) mx, (float) my, accent, 10, 40f);
                        break;
                    }
                }
                natureOpen = false;
                return true;
            }
            // sliders (right-click an IV = zero it / restore)
            for (int i = 0; i < 6; i++) {
                // The slider hit boxes are wider than the bars by 3 px on the left and 4 on the
                // right, matching scroll. A press starts a drag and applies the value at once.
                int ry = rowY(i);
                if (Ui.inside(mx, my, x + EVX - 3, ry + 3, EVW + 7, 16)) {
                    dragKind = 1;
                    dragIdx = i;
                    applySlider(mx);
                    return true;
                }
                if (Ui.inside(mx, my, x + IVX - 3, ry + 3, IVW + 7, 16)) {
                    // Right-clicking an IV switches it between 0 and 31: 0 becomes 31, any other
                    // value becomes 0.
                    if (button == 1) {
                        setIv(i, ivs(m)[i] == 0 ? 31 : 0);
                        return true;
                    }
                    dragKind = 2;
                    dragIdx = i;
                    applySlider(mx);
                    return true;
                }
            }
            // Same box as the nature button drawn by drawStats.
            if (Ui.inside(mx, my, x, y + 166, 168, 16)) {
                natureOpen = true;
                natureAt = System.currentTimeMillis();
                Ui.click();
                return true;
            }
            // Same button widths as drawStats.
            int cw = (iw() - 16) / 5;
            for (int i = 0; i < 5; i++) {
                if (Ui.inside(mx, my, x + i * (cw + 4), y + 190, cw, 14)) {
                    preset(i);
                    Ui.click();
                    return true;
                }
            }
        } else if (tab == 1) {
            // move slots: click the cross to REMOVE the move (you can have empty slots), else select-to-replace
            class_2499 mv = m.method_10554("Mv", 8);
            // Clicking the cross of a filled slot removes that move. Anywhere else on a card makes
            // it the active slot and clears the last-pick description.
            for (int i = 0; i < 4; i++) {
                int[] c = moveCard(i);
                if (Ui.inside(mx, my, c[0], c[1], c[2], 27)) {
                    if (i < mv.size() && Ui.inside(mx, my, c[0] + c[2] - 12, c[1] + 16, 10, 9)) {
                        removeMove(i); return true;
                    }
                    // An empty card can be made active too, so the next pick fills it.
                    activeMove = i; descMv = null; Ui.click(); return true;
                }
            }
            // legal toggle
            if (Ui.inside(mx, my, x + 210, y + 66, iw() - 210, 14)) {
                // Flipping the toggle refilters at once, which also clamps the scroll.
                legalOnly = !legalOnly;
                refilterMoves();
                Ui.click();
                return true;
            }
            // The scrollbar gets the press before the rows. A result of 0 or more is the new
            // offset.
            int s = moveBar.press(mx, my, moveScroll);
            if (s >= 0) { moveScroll = s; return true; }
            int ly = y + 84;
            if (Ui.inside(mx, my, x, ly, mlW(), MV_ROWS * 20)) {
                // Rows are 20 px tall. For example, a click 45 px under the list top with a scroll
                // of 6 hits index 6 + 2 = 8.
                int idx = moveScroll + (int) ((my - ly) / 20);
                if (idx < moveRows.size()) {
                    descMv = moveRows.get(idx); // the pick below replaces the move in the active slot
                    pickMove(moveRows.get(idx));
                    return true;
                }
            }
        } else if (tab == 2) {
            // abilities
            TbData.Form f = form();
            // Ability cards use the same 28 px spacing and 158 x 26 box as drawDetails.
            if (f != null) for (int i = 0; i < Math.min(4, f.abilities.size()); i++) {
                if (Ui.inside(mx, my, x, y + 12 + i * 28, 158, 26)) {
                    m.method_10582("Ab", f.abilities.get(i).id);
                    touch();
                    Ui.chime();
                    fx.burst((float) mx, (float) my, 0x6AB4FF, 8, 36f);
                    return true;
                }
            }
            // Gender buttons are 26 px apart. The shiny toggle follows in the same row.
            int gy = y + 128;
            String[] gs = {"MALE", "FEMALE", "GENDERLESS"};
            for (int i = 0; i < 3; i++) {
                if (Ui.inside(mx, my, x + i * 26, gy, 24, 16)) {
                    m.method_10582("Gen", gs[i]);
                    touch();
                    Ui.click();
                    return true;
                }
            }
            // Toggles shiny. The sparkle burst plays only when it is turned on.
            if (Ui.inside(mx, my, x + 80, gy, 78, 16)) {
                m.method_10556("Shiny", !m.method_10577("Shiny"));
                touch();
                Ui.chime();
                if (m.method_10577("Shiny")) shinyPop(lx() + LW / 2f, ly() + SH / 2f);
                return true;
            }
            // level slider, with a larger hit area than the bar
            if (Ui.inside(mx, my, x - 3, lvY() - 4, LVW + 6, 16)) {
                // dragIdx is not needed for the level, so only dragKind is set.
                dragKind = 3;
                applySlider(mx);
                return true;
            }
            // held item list
            int ix2 = x + 166;
            // The item list's top, as drawDetails uses.
            int iy = y + 32;
            // hand button: take the held item straight from your hand
            int hy = iy + IT_ROWS * 24 + 3 + 38;
            // Takes the main hand's item by its registry id. An empty hand keeps the current item
            // and shows the warning for 2.5 s.
            if (Ui.inside(mx, my, ix2, hy, 92, 15)) {
                class_1799 hs = field_22787 != null && field_22787.field_1724 != null
                        ? field_22787.field_1724.method_6047() : class_1799.field_8037;
                if (hs.method_7960()) { handMsgAt = System.currentTimeMillis(); Ui.deny(); }
                else { m.method_10582("Item", class_7923.field_41178.method_10221(hs.method_7909()).toString()); touch(); Ui.chime(); }
                return true;
            }
            // The item scrollbar gets the press before the rows.
            int s = itemBar.press(mx, my, itemScroll);
            if (s >= 0) { itemScroll = s; return true; }
            // Rows are 24 px tall. View index 0 clears the item, and index idx picks
            // itemRows[idx-1].
            if (Ui.inside(mx, my, ix2, iy, 148, IT_ROWS * 24)) {
                int idx = itemScroll + (int) ((my - iy) / 24);
                if (idx == 0) { m.method_10582("Item", ""); touch(); Ui.click(); return true; }
                if (idx - 1 < itemRows.size()) {
                    m.method_10582("Item", itemRows.get(idx - 1).id);
                    touch();
                    Ui.chime();
                    fx.burst((float) mx, (float) my, 0x4CD964, 8, 36f);
                    return true;
                }
            }
        }
        // Clicks outside every control go to the parent.
        return super.click(mx, my, button);
    }

    /**
     * Presets 0 to 3 replace all EVs. Any other index resets every IV to 31 and leaves the EVs as
     * they are.
     */
    private void preset(int i) {
        class_2487 m = mon();
        // EV presets stay within the 510 total
        switch (i) {
            // All zero, which leaves the full 510 pool.
            case 0:
                m.method_10539("Ev", new int[6]);
                break;
            // 6 + 252 + 252 = 510, so the full pool is used.
            case 1:
                m.method_10539("Ev", new int[]{6, 252, 0, 0, 0, 252});
                break;
            case 2:
                m.method_10539("Ev", new int[]{6, 0, 0, 252, 0, 252});
                break;
            // 252 + 130 + 128 = 510, the full pool.
            case 3:
                m.method_10539("Ev", new int[]{252, 0, 130, 0, 128, 0});
                break; // bulk spread
            default:
                m.method_10539("Iv", new int[]{31, 31, 31, 31, 31, 31});
                break;
        }
        // A preset fires no stat pops. The eased numbers and delta badges in drawLeft still show
        // the change.
        touch();
    }

    /**
     * Removes the move and closes the gap, so the list stays contiguous with no holes.
     */
    private void removeMove(int i) {
        class_2487 m = mon();
        class_2499 mv = m.method_10554("Mv", 8), out = new class_2499();
        for (int k = 0; k < mv.size(); k++) if (k != i) out.add(mv.method_10534(k)); // close the gap
        m.method_10566("Mv", out);
        // The active slot moves to the removed position, or the new end of the list. For example,
        // removing index 2 of 3 leaves 2 moves and makes slot 2, now empty, active.
        activeMove = Math.min(i, out.size());
        touch();
        Ui.deny(); // removal feedback
    }

    /**
     * Puts a move in the active slot. A move already known is refused with the deny sound.
     */
    private void pickMove(TbData.Mv mo) {
        class_2487 m = mon();
        class_2499 mv = m.method_10554("Mv", 8);
        if (TbData.containsStr(mv, mo.id)) {
            Ui.deny();
            return;
        }
        // grow the list if the chosen slot is empty, then place into the active slot
        class_2499 out = new class_2499();
        // A fresh list is built from the old entries, then changed and stored back.
        for (int k = 0; k < mv.size(); k++) out.add(mv.method_10534(k));
        // An occupied active slot is replaced. An empty one is filled by appending, so the list
        // stays contiguous: with 2 moves and slot 3 active, the move goes in at index 2. A full
        // list replaces slot 3.
        if (activeMove < out.size()) out.method_10606(activeMove, class_2519.method_23256(mo.id));
        else if (out.size() < 4) out.add(class_2519.method_23256(mo.id));
        else out.method_10606(3, class_2519.method_23256(mo.id));
        m.method_10566("Mv", out);
        // The active slot moves on by one and stays at 3 once it gets there.
        activeMove = Math.min(3, Math.max(activeMove + 1, 0)); // advance to the next slot
        if (activeMove >= 4) activeMove = 0;
        touch();
        Ui.chime();
        // The burst is placed near the slot cards and coloured by the move's type.
        fx.burst(ix() + 80, cy() + 14, GymTypeColor.of(mo.type), 10, 44f);
    }

    /**
     * Switches to form index i of info and keeps the rest of the member in line with it. Stored
     * form, aspects, ability and moves are updated before the BST effects play.
     */
    private void setForm(TbData.Info info, int i) {
        class_2487 m = mon();
        TbData.Form f = info.forms.get(i);
        TbData.Form prev = form();
        // Picking the form that is already shown does nothing.
        if (prev == f) return;
        int prevBst = prev == null ? 0 : bst(prev.base);
        // Index 0 is stored as an empty string, which stands for the base form. The aspects are
        // cleared for it as well.
        m.method_10582("Form", i == 0 ? "" : f.name);
        class_2499 asp = new class_2499();
        if (i > 0) for (String a : f.aspects) asp.add(class_2519.method_23256(a));
        m.method_10566("Asp", asp);
        // keep ability/moves coherent with the new form
        boolean abOk = false;
        // The ability is kept only if the new form offers it. Otherwise it is cleared, so
        // fillDefaults can choose one.
        for (TbData.Ab a : f.abilities) if (a.id.equals(m.method_10558("Ab"))) abOk = true;
        if (!abOk) m.method_10582("Ab", "");
        // untouched ("wish") mons get fresh default moves for the new form
        if ("wish".equals(m.method_10558("Org"))) m.method_10566("Mv", new class_2499());
        // Refills whatever was cleared above. Moves are cleared only for members whose Org is
        // "wish".
        TbData.fillDefaults(m, info);
        touch();
        refilterMoves();
        // The delta is 0 when there was no previous form.
        formPop(prev == null ? 0 : bst(f.base) - prevBst, lx(), ly(), LW, SH);
        if (prev != null) bstFx(prevBst, bst(f.base));
    }

    @Override
    protected boolean drag(double mx, double my) {
        // A slider drag takes priority over the scrollbars.
        if (dragKind != 0) {
            applySlider(mx);
            return true;
        }
        // The scrollbar's target offset is clamped like refilterMoves does.
        if (moveBar.dragging()) {
            moveScroll = Math.max(0, Math.min(Math.max(0, moveRows.size() - MV_ROWS), moveBar.to(my)));
            return true;
        }
        // The clamp includes the extra "no item" row, so the last catalogue row can scroll into
        // view.
        if (itemBar.dragging()) {
            itemScroll = Math.max(0, Math.min(Math.max(0, itemRows.size() + 1 - IT_ROWS), itemBar.to(my)));
            return true;
        }
        return false;
    }

    /**
     * Ends every drag. It must clear dragKind, or the next drag event would keep moving the last
     * slider.
     */
    @Override
    protected void release() {
        dragKind = 0;
        dragIdx = -1;
        moveBar.release();
        itemBar.release();
    }

    /**
     * The wheel goes to the form steppers first, then to whatever sits under the pointer in the
     * active tab. Events not handled return false.
     */
    @Override
    protected boolean scroll(double mx, double my, double amount) {
        // Only the wheel's direction counts. A notch of any size moves one step.
        int d = (int) Math.signum(amount);
        int x = ix();
        // wheel over the stepper rows cycles forms
        if (fus()) {
            // Wheel up (d > 0) goes to the previous form and wheel down to the next, over the
            // whole row width.
            for (int part = 0; part < 2; part++) {
                if (Ui.inside(mx, my, lx(), fusRowY(part), LW, 12)) { stepFusion(part, d > 0 ? -1 : 1); return true; }
            }
        } else if (Ui.inside(mx, my, lx(), stepY(), LW, 14)) { stepForm(d > 0 ? -1 : 1); return true; }
        // With the nature picker open, the stats tab ignores the wheel.
        if (tab == 0 && !natureOpen) {
            // wheel over a slider adjusts EV (steps of 4) or IV (steps of 1)
            for (int i = 0; i < 6; i++) {
                // One notch over an EV slider changes it by 4, and setEv still applies the pool
                // limit. Over an IV slider it changes by 1.
                int ry = rowY(i);
                if (Ui.inside(mx, my, x + EVX - 3, ry + 3, EVW + 7, 16)) { setEv(i, fix6(mon().method_10561("Ev"))[i] + d * 4); return true; }
                if (Ui.inside(mx, my, x + IVX - 3, ry + 3, IVW + 7, 16)) { setIv(i, ivs(mon())[i] + d); return true; }
            }
        } else if (tab == 1) {
            // Two rows per notch, clamped to the last full page.
            moveScroll = Math.max(0, Math.min(Math.max(0, moveRows.size() - MV_ROWS), moveScroll - d * 2));
            return true;
        } else if (tab == 2) {
            // Over the item half, the wheel scrolls the list two rows per notch. The list's range
            // includes the "no item" row.
            if (mx > x + 166) {
                itemScroll = Math.max(0, Math.min(Math.max(0, itemRows.size() + 1 - IT_ROWS), itemScroll - d * 2));
                return true;
            }
            // level slider: wheel steps ±1
            if (Ui.inside(mx, my, x - 3, lvY() - 14, LVW + 6, 34)) { setLevel(mon().method_10550("Lv") + d); return true; }
        }
        // The wheel was not over anything this screen handles.
        return false;
    }
}
