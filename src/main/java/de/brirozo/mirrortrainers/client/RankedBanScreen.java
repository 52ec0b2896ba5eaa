/*
 * Ban editor screen. It loads a ban set from a compound tag, builds rows for one of six tabs,
 * filters them by search (and, for non-ops, by banned state), and draws a scrolling list beside a
 * detail pane. Every change is only sent out through send (toggle, clear, ban-hand); no method
 * here but setBans writes to bans, so a click shows its effect only once fresh data comes back
 * through setBans. Species rows fold in form-level bans keyed "form:<species>#<form>". drawDetail
 * and click each work out the same coordinates themselves, so any layout change must be made in
 * both. While the clear-all question is up, it takes every click, wheel turn and key.
 */
package de.brirozo.mirrortrainers.client;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import de.brirozo.mirrortrainers.util.SpeciesCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1074;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

/**
 * The ban editor. Non-ops see only what is banned; only ops get the Ban/Unban buttons and the
 * add-by-ID row.
 */
public class RankedBanScreen extends GymScreenBase {

    @Override protected String menuTrack() { return "mirrortrainers:music.menu_ranked"; }

    /**
     * ROW is the row pitch; rows are drawn ROW - 2 tall, leaving a 2 px gap. The list body is 9 *
     * 19 - 2 = 169 px high, the same height given to the scrollbar in drawContent.
     */
    private static final int ROW = 19, VISIBLE = 9, LISTW = 226;
    /** Offset of the ban button below the top of the detail pane; descriptions stop above it. */
    private static final int ACT_Y = 144;
    /** Tabs. pokemon/moves/abilities/items come from the registries; gimmicks/fusions are fixed
     *  entries. */
    private static final String[] TABS = {"pokemon", "moves", "abilities", "items", "gimmicks", "fusions"};

    /**
     * Immutable list entry. The runtime type of ref decides which detail layout drawDetail and
     * drawInfo pick and whether iconFor finds an icon. key is both the lookup in bans and the
     * value toggle sends.
     */
    private static final class Row {
        final String key;   // what gets toggled: "species:x", "move:x", "item:x", ...
        final String label; // what's shown and matched against search
        final Object ref;   // Species, MoveTemplate, AbilityTemplate, item id, or null for gimmicks, fusion and unknown ids
        Row(String key, String label, Object ref) { this.key = key; this.label = label; this.ref = ref; }
    }

    /**
     * Insertion order follows the received "Bans" list. It is queried for every visible row each
     * frame.
     */
    private final Set<String> bans = new LinkedHashSet<>();
    /**
     * Every row of the current tab, rebuilt from scratch by switchTab.
     */
    private final List<Row> all = new ArrayList<>();
    /**
     * The subset of all that passes refilter, plus any custom-id row. scroll and sel are indices
     * into this list.
     */
    private final List<Row> shown = new ArrayList<>();
    /**
     * tab indexes TABS and tabButtons. scroll is the first visible index in shown; sel is the
     * selected index in shown, clamped by refilter and checked again by drawDetail before use.
     */
    private int tab = 0, scroll = 0, sel = 0;
    /** Detail-pane state for species: which form is in focus and where its grid is scrolled. */
    private int formSel = 0, formScroll = 0;
    /**
     * Refreshed on every setBans. refilter, the hit tests and drawing read it live, but build
     * reads it only when it creates the widgets.
     */
    private boolean op;   // can this player edit?
    /**
     * Positioned and sized anew every frame in drawContent, because the length of shown changes
     * with search and tab.
     */
    private final ScrollBar bar = new ScrollBar();
    /**
     * Already passed through Srch.norm; an empty string turns off the text filter.
     */
    private String search = "";
    private class_342 field;
    /**
     * Kept in the same order as TABS, so switchTab can disable the button of the active tab by
     * index.
     */
    private final List<class_4185> tabButtons = new ArrayList<>();
    /**
     * Null until build runs; updateHand checks for that.
     */
    private class_4185 handBtn;

    /**
     * Runs setBans while all is still empty, so no filtering happens until build calls switchTab.
     */
    public RankedBanScreen(class_2487 s) {
        super(class_2561.method_43471(s.method_10577("Op") ? "mirrortrainers.gui.bans_title" : "mirrortrainers.gui.banlist_title"), 474, 262);
        this.accent = 0xE74C3C;
        setBans(s);
    }

    /**
     * Replaces the whole set with the string values of the "Bans" list. The selection indices are
     * left as they are and corrected by refilter.
     */
    public void setBans(class_2487 s) {
        bans.clear();
        op = s.method_10577("Op");
        for (class_2520 t : s.method_10554("Bans", 8))
            bans.add(t.method_10714());
        // Before the first tab is loaded there is nothing to filter, so data arriving early is
        // only stored; the first switchTab filters it.
        if (!all.isEmpty()) refilter();
    }

    /**
     * The six tab buttons sit 77 px apart (74 wide plus a 3 px gap), so the last starts at px +
     * 395. The final switchTab(tab) reloads the rows and reapplies tab-button and hand-button
     * state. Because tab outlives a rebuild, the active tab is kept, but scroll and selection
     * reset.
     */
    @Override protected void build() {
        tabButtons.clear();
        for (int i = 0; i < TABS.length; i++) {
            final int ti = i;
            tabButtons.add(method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.tab_" + TABS[i]),
                            x -> switchTab(ti))
                    .method_46434(px + 10 + i * 77, py + 20, 74, 16).method_46431()));
        }
        // Everyone can search the list; only ops act on it.
        field = new class_342(field_22793, px + 10, py + 40, LISTW, 16, class_2561.method_43471("mirrortrainers.gui.search"));
        field.method_47404(class_2561.method_43471("mirrortrainers.gui.search"));
        // A new query resets scroll and sel, so the selection cannot point past the end of the
        // shorter filtered list.
        field.method_1863(s -> { search = Srch.norm(s); scroll = 0; sel = 0; refilter(); });
        method_37063(field);

        // The bottom button row sits 26 px above the panel's lower edge; the summary text in
        // drawContent shares this band.
        int by = py + ph - 26;
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"),
                btn -> send("r_open")).method_46434(px + 10, by, 70, 20).method_46431());
        // The clear-all button exists only if op was set when build ran.
        if (op) {
            method_37063(class_4185.method_46430(
                            class_2561.method_43471("mirrortrainers.gui.clear_bans").method_27692(class_124.field_1061),
                            btn -> askClear()).method_46434(px + 86, by, 110, 20).method_46431());
        }
        // Bans the item in the player's hand; only shown to ops on the items tab.
        handBtn = method_37063(class_4185.method_46430(
                class_2561.method_43471("mirrortrainers.gui.ban_hand"),
                btn -> send("r_ban_hand"))
                .method_46434(px + 202, by, 150, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("mirrortrainers.gui.ban_hand.tip")))
                .method_46431());
        switchTab(tab);
    }

    /** Clearing all bans asks first; the question is drawn on this screen and hides the widgets. */
    private boolean confirm = false;

    private void askClear() { setConfirm(true); }

    /**
     * Hides every widget child while the question is up and shows them all again afterwards.
     * updateHand then reapplies the hand button's own rule; without it the blanket restore would
     * show that button to non-ops and on other tabs.
     */
    private void setConfirm(boolean on) {
        confirm = on;
        for (class_364 c : method_25396())
            if (c instanceof class_339 w)
                w.field_22764 = !on;
        updateHand();
    }

    /** The box the question lives in, centered in the panel. */
    private int[] confirmBox() {
        // With a 474-wide panel the box starts (474 - 320) / 2 = 77 px in from the left.
        int w = 320, h = 104;
        return new int[]{px + (pw - w) / 2, py + (ph - h) / 2, w, h};
    }

    private void drawConfirm(class_332 g, int mx, int my) {
        // Drawn over everything drawContent painted earlier, so the overlay sits on top of the
        // list.
        g.method_25294(px, py, px + pw, py + ph, 0xC0080A12); // dim what's behind, so the box owns the eye
        int[] b = confirmBox();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(0xE74C3C, 224));
        g.method_25294(x, y, x + w, y + h, 0xFF141A2C);

        g.method_27534(field_22793,
                class_2561.method_43471("mirrortrainers.gui.clear_bans_title").method_27695(class_124.field_1061, class_124.field_1067),
                x + w / 2, y + 8, 0xFFFFFF);
        // Only the first three wrapped lines are drawn, 10 px apart from y + 24, which keeps the
        // text clear of the buttons at y + 76.
        var lines = field_22793.method_1728(class_2561.method_43471("mirrortrainers.gui.clear_bans_text"), w - 24);
        for (int k = 0; k < Math.min(3, lines.size()); k++)
            g.method_51430(field_22793, lines.get(k), x + 12, y + 24 + k * 10, 0xC8C8D8, false);

        // Two buttons with 12 px margins: bw = (320 - 36) / 2 = 142, so Yes spans x + 12 to x +
        // 154 and No spans x + 166 to x + 308.
        int by = y + h - 28, bw = (w - 36) / 2;
        boolean h1 = Ui.inside(mx, my, x + 12, by, bw, 20), h2 = Ui.inside(mx, my, x + 24 + bw, by, bw, 20);
        g.method_25294(x + 12, by, x + 12 + bw, by + 20, h1 ? 0xFFD94A3D : 0xFFB03A2E);
        g.method_25294(x + 24 + bw, by, x + 24 + 2 * bw, by + 20, h2 ? 0xFF59607A : 0xFF3F465E);
        g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.clear_bans_yes"), x + 12 + bw / 2, by + 6, 0xFFFFFF);
        g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.clear_bans_no"), x + 24 + bw + bw / 2, by + 6, 0xFFFFFF);
    }

    /** While the question is up it takes every click. Yes clears; No or a click outside the box
     *  closes it. */
    private boolean clickConfirm(double mx, double my) {
        // Uses the same geometry as drawConfirm; the two must change together. A click inside the
        // box but on neither button is swallowed and does nothing.
        int[] b = confirmBox();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        int by = y + h - 28, bw = (w - 36) / 2;
        // Yes closes the box at once, without waiting for a reply. The list empties only when new
        // data arrives through setBans.
        if (Ui.inside(mx, my, x + 12, by, bw, 20)) { send("r_ban_clear"); setConfirm(false); Ui.click(); }
        else if (Ui.inside(mx, my, x + 24 + bw, by, bw, 20) || !Ui.inside(mx, my, x, y, w, h)) {
            setConfirm(false); Ui.click();
        }
        return true; // swallow it: nothing behind the dim should hear us
    }

    /** The hand-ban button only shows to ops on the items tab. */
    private void updateHand() {
        // Also hidden while confirm is up, so setConfirm(false) does not reveal it on the wrong
        // tab.
        if (handBtn != null) handBtn.field_22764 = op && !confirm && TABS[tab].equals("items");
    }

    /**
     * Resets list and form selection. It disables the active tab's button so it cannot be pressed
     * again, and enables the others.
     */
    private void switchTab(int t) {
        tab = t; scroll = 0; sel = 0; formSel = 0; formScroll = 0;
        for (int i = 0; i < tabButtons.size(); i++) { tabButtons.get(i).field_22763 = i != t; sel(tabButtons.get(i), i == t); }
        all.clear();
        // Any failure while reading the registries leaves the tab empty instead of breaking the
        // screen; refilter and updateHand still run afterwards.
        try {
            switch (TABS[t]) {
                case "pokemon" -> {
                    // Every species, sorted by dex number.
                    List<Species> sp = SpeciesCatalog.all();
                    // Sorts the returned list in place by dex number.
                    sp.sort(Comparator.comparingInt(Species::getNationalPokedexNumber));
                    for (var s : sp) all.add(new Row("species:" + s.getResourceIdentifier(),
                            "#" + s.getNationalPokedexNumber() + " " + s.getTranslatedName().getString(), s));
                }
                case "moves" -> {
                    // Copies the names, then sorts them alphabetically. The key is the lowercased
                    // name. If getByName returns null, the raw name becomes the label and ref
                    // stays null, so the detail pane shows only the description fallback.
                    List<String> names = new ArrayList<>(Moves.names());
                    Collections.sort(names);
                    for (String n : names) {
                        MoveTemplate mt = Moves.getByName(n);
                        all.add(new Row("move:" + n.toLowerCase(Locale.ROOT),
                                mt == null ? n : mt.getDisplayName().getString(), mt));
                    }
                }
                case "abilities" -> {
                    for (AbilityTemplate a : Abilities.all())
                        all.add(new Row("ability:" + a.getName().toLowerCase(Locale.ROOT),
                                class_2561.method_43471(a.getDisplayName()).getString(), a));
                    // Sorted after filling, by the translated label in case-sensitive String
                    // order.
                    all.sort(Comparator.comparing(r -> r.label));
                }
                // Each key is "item:" plus the id's string form, and ref is the id itself, which
                // drawContent and drawInfo rely on.
                case "items" -> {
                    // Label is the registered item's own name
                    for (class_2960 id : class_7923.field_41178.method_10235())
                        all.add(new Row("item:" + id, class_7923.field_41178.method_10223(id).method_7848().getString(), id));
                    all.sort(Comparator.comparing(r -> r.label));
                    // Plus any banned item id this client's registry doesn't know, so it can
                    // still be seen and unbanned.
                    Set<String> have = new HashSet<>();
                    for (Row r : all) have.add(r.key);
                    for (String b : bans)
                        if (b.startsWith("item:") && !have.contains(b))
                            all.add(new Row(b, b.substring(5), null)); // null ref, so no icon
                }
                case "fusions" -> {
                    // One entry for all fusions.
                    all.add(new Row("fusion:all", class_2561.method_43471("mirrortrainers.gui.g_fusion").getString(), null));
                }
                // Reached for the "gimmicks" tab, the only entry in TABS without its own case.
                default -> {
                    // The four battle gimmicks.
                    all.add(new Row("gimmick:mega",     class_2561.method_43471("mirrortrainers.gui.g_mega").getString(), null));
                    all.add(new Row("gimmick:tera",     class_2561.method_43471("mirrortrainers.gui.g_tera").getString(), null));
                    all.add(new Row("gimmick:zmove",    class_2561.method_43471("mirrortrainers.gui.g_zmove").getString(), null));
                    all.add(new Row("gimmick:dynamax",  class_2561.method_43471("mirrortrainers.gui.g_dynamax").getString(), null));
                }
            }
        } catch (Throwable e) { all.clear(); }
        // Runs even after a failed load, so shown and sel match the new, possibly empty, tab.
        refilter();
        updateHand();
    }

    /** One ItemStack per item id, cached so rows don't build a new one every frame. */
    private final Map<String, class_1799> icons = new HashMap<>();

    /** The item icon next to a row, or the fusion injector for Fusion. Null when there is no
     *  item or the id isn't in this client's registry; callers leave that row bare. */
    private class_1799 iconFor(Row r) {
        // An id comes either from an item row's ref or from the fixed "fusionmon" id for the
        // fusion row. Every other row gets none.
        class_2960 id = r.ref instanceof class_2960 i
                ? i : r.key.equals("fusion:all")
                ? class_2960.method_60655("fusionmon", "fusion_injector") : null;
        if (id == null || !class_7923.field_41178.method_10250(id)) return null;
        // Cached by id string for the life of the screen, across tab switches; entries are never
        // removed.
        return icons.computeIfAbsent(id.toString(),
                k -> new class_1799(class_7923.field_41178.method_10223(id)));
    }

    /** The forms of a species, or just its standard form when it lists none. */
    private static List<FormData> formsOf(Species s) {
        List<FormData> f = s.getForms();
        // The one-element fallback means the list is never empty, so callers can clamp formSel to
        // size - 1 without going below zero.
        return f.isEmpty() ? List.of(s.getStandardForm()) : f;
    }

    private static String formKey(Species s, FormData f) {
        // Only spaces are replaced: a form named "Galar Standard" gives "form:<species
        // id>#galar_standard", and other characters pass through after lowercasing.
        return "form:" + s.getResourceIdentifier() + "#" + f.getName().toLowerCase(Locale.ROOT).replace(" ", "_");
    }

    private boolean formBanned(Species s, FormData f) {
        return bans.contains(formKey(s, f));
    }

    /**
     * A prefix scan over all bans. It also matches form keys whose form formsOf no longer lists.
     */
    private boolean anyFormBanned(Species sp) {
        String pre = "form:" + sp.getResourceIdentifier() + "#";
        for (String b : bans) if (b.startsWith(pre)) return true;
        return false;
    }

    /** A species counts as banned if it or any of its forms is. */
    private boolean isBanned(Row r) {
        // && binds tighter than ||, so the form scan runs only for species rows whose own key is
        // not banned.
        return bans.contains(r.key) || r.ref instanceof Species sp && anyFormBanned(sp);
    }

    /**
     * Non-ops see only banned rows. Ops also match against the key, so a query such as "species:"
     * or a namespace finds rows.
     */
    private void refilter() {
        shown.clear();
        boolean items = TABS[tab].equals("items");
        for (Row r : all) {
            // The haystack goes through the same Srch.norm as the query, so both are compared in
            // the same form.
            String hay = Srch.norm(op ? r.label + " " + r.key : r.label);
            if (!op && !isBanned(r)) continue;
            if (!search.isEmpty() && !hay.contains(search)) continue;
            shown.add(r);
        }
        // Ops can ban arbitrary IDs.
        if (op && items && search.matches("^[a-z0-9_.\\-]+:[a-z0-9_./\\-]+$")) {
            String k = "item:" + search;
            boolean have = false;
            for (Row r : all) if (r.key.equals(k)) { have = true; break; }
            if (!have) shown.add(0, new Row(k, search + " " + class_2561.method_43471("mirrortrainers.gui.custom_id").getString(), null));
        }
        // Keeps sel within bounds: sel 12 with 5 rows shown becomes 4, and an empty list gives 0.
        sel = Math.max(0, Math.min(sel, Math.max(0, shown.size() - 1)));
    }

    /**
     * Sends only the key; bans is left as it is until setBans delivers the result.
     */
    private void toggle(String key) {
        class_2487 c = new class_2487(); c.method_10582("Key", key);
        send("r_ban_toggle", c);
        Ui.click();
    }

    @Override protected void drawContent(class_332 g, int mx, int my, float t) {
        int x = px + 10, y0 = py + 60;
        g.method_51439(field_22793, class_2561.method_43469("mirrortrainers.gui.ban_count", bans.size()),
                px + pw - 120, py + 8, 0xFF9C9C, false);

        // Clamped here every frame, so wheel, keys and drag may overshoot freely. With 20 rows the
        // highest value is 11; with 9 or fewer it is 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - VISIBLE)));
        for (int i = 0; i < VISIBLE && scroll + i < shown.size(); i++) {
            int idx = scroll + i; Row r = shown.get(idx);
            int y = y0 + i * ROW;
            boolean banned = isBanned(r), hover = Ui.inside(mx, my, x, y, LISTW, ROW - 2);
            // Background precedence is selected, then hovered, then plain.
            g.method_25294(x, y, x + LISTW, y + ROW - 2,
                    idx == sel ? Ui.argb(accent, 0x80)
                            : hover ? 0x80303850 : 0x70202840);
            class_1799 ic = iconFor(r);
            if (ic != null) g.method_51427(ic, x + 2, y + 0);
            // The label moves right when an icon is drawn, and its clip width shrinks to match:
            // 226 - 30 - 17 = 179 px with an icon, 196 without.
            int tx = ic != null ? x + 22 : x + 5;
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(r.label, LISTW - 30 - (tx - x - 5))),
                    tx, y + 5, banned ? 0xFF7777 : 0xFFFFFF, false);
            if (banned) g.method_51439(field_22793, class_2561.method_43470("✖"), x + LISTW - 14, y + 5, 0xFF4444, true);
            // Move rows get a type-coloured 2 px stripe and the power at the right edge. When the
            // row is banned, the power moves 12 px further left (18 instead of 6) to clear the
            // cross.
            if (r.ref instanceof MoveTemplate mt) {
                g.method_25294(x, y, x + 2, y + ROW - 2, Ui.argb(GymTypeColor.of(mt.getElementalType().getName()), 0xFF));
                double power = mt.getPower();
                String sp = power > 0 ? String.valueOf((int) power) : "-";
                g.method_51439(field_22793, class_2561.method_43470(sp), x + LISTW - (banned ? 18 : 6) - field_22793.method_1727(sp), y + 5, 0xFF8FA0C8, false);
            } else if (r.ref instanceof class_2960 id && !id.method_12836().equals("minecraft")) {
                // Non-vanilla namespace on the right.
                String ns = id.method_12836();
                g.method_51439(field_22793, class_2561.method_43470(ns),
                        x + LISTW - (banned ? 18 : 6) - field_22793.method_1727(ns), y + 5, 0xFF6F7FA8, false);
            }
        }
        bar.set(x + LISTW + 2, y0, VISIBLE * ROW - 2, shown.size(), VISIBLE);
        bar.draw(g, scroll, -1);
        // The empty message depends on op, because non-ops only ever see banned rows.
        if (shown.isEmpty()) g.method_27534(field_22793,
                class_2561.method_43471(op ? "mirrortrainers.gui.nothing_found" : "mirrortrainers.gui.nothing_banned")
                        .method_27692(class_124.field_1080), x + LISTW / 2, y0 + 60, 0xAAAAAA);

        // The detail pane and summary are skipped while the question is up, since setConfirm has
        // hidden their surrounding widgets too.
        if (!confirm) {
            drawDetail(g, mx, my, t);
            // Count of bans belonging to this tab (forms count for the pokemon tab).
            int nb = 0; String pre = TABS[tab].equals("pokemon") ? "species:" : TABS[tab].equals("moves") ? "move:"
                    : TABS[tab].equals("abilities") ? "ability:" : TABS[tab].equals("items") ? "item:"
                    : TABS[tab].equals("fusions") ? "fusion:" : "gimmick:";
            for (String b : bans) {
                if (b.startsWith(pre) || pre.equals("species:") && b.startsWith("form:")) nb++;
            }
            // Summary line at the bottom right, beside the buttons.
            String sum = class_2561.method_43469("mirrortrainers.gui.ban_tab_sum", nb, all.size(), shown.size()).getString();
            // Clipped to the panel width past x = 360, less a 12 px margin.
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(sum, pw - 360 - 12)),
                    px + 360, py + ph - 20, nb > 0 ? 0xFFFF9C9C : 0xFF8892AC, false);
        }
        if (confirm) drawConfirm(g, mx, my);
    }

    /** Right pane: details of the selected row, with the ban controls for ops. */
    private void drawDetail(class_332 g, int mx, int my, float t) {
        // The pane starts 10 px right of the list (px + 246) and ends 10 px before the panel edge;
        // for a 474-wide panel rw is 218. Its outline runs one pixel beyond the 180 px body.
        int rx = px + 10 + LISTW + 10, rw = pw - (rx - px) - 10, y0 = py + 40;
        g.method_25294(rx - 1, y0 - 1, rx + rw + 1, y0 + 181, Ui.argb(accent, 0x60));
        g.method_25294(rx, y0, rx + rw, y0 + 180, 0xFF141A2C);
        // Only the empty frame is drawn when nothing is selectable; the key line and buttons below
        // need a row.
        if (shown.isEmpty() || sel >= shown.size()) return;
        Row r = shown.get(sel);
        boolean banned = isBanned(r);

        // The name, cut to fit the pane.
        g.method_51439(field_22793,
                class_2561.method_43470(field_22793.method_27523(r.label, r.key.equals("fusion:all") ? rw - 50 : rw - 10))
                        .method_27692(class_124.field_1067),
                rx + 5, y0 + 5, 0xFFFFFF, true);
        g.method_51439(field_22793, class_2561.method_43471(banned ? "mirrortrainers.gui.state_banned" : "mirrortrainers.gui.state_allowed")
                        .method_27692(banned ? class_124.field_1061 : class_124.field_1060), rx + 5, y0 + 17, 0xFFFFFF, false);

        // whole means the species key itself is banned. banned also counts any banned form.
        // formSel is clamped because it outlives a change of row and a selected index can exceed a
        // shorter form list.
        if (r.ref instanceof Species s) {
            List<FormData> forms = formsOf(s);
            boolean whole = bans.contains(r.key);
            boolean many = forms.size() > 1;
            formSel = Math.min(formSel, forms.size() - 1);
            var f = forms.get(formSel);
            // Banned forms of this species.
            int nb = 0; for (var fd : forms) if (formBanned(s, fd)) nb++;
            // Paints over the state line drawn above with the pane colour, then writes "n of m"
            // forms in its place. This applies only when some forms are banned and the species as
            // a whole is not.
            if (banned && !whole && many) {
                // Only some forms are banned: replace the state line with the count.
                g.method_25294(rx + 5, y0 + 16, rx + rw - 5, y0 + 28, 0xFF141A2C);
                g.method_51439(field_22793,
                    class_2561.method_43469("mirrortrainers.gui.state_partial", nb, forms.size())
                        .method_27692(class_124.field_1065), rx + 5, y0 + 17, 0xFFFFFF, false);
            }
            g.method_25294(rx + 5, y0 + 30, rx + 75, y0 + 100, 0xFF0C101C);
            // Builds the tag PokeView.drawModel reads: species id, the focused form's primary type
            // name, and its aspects under "Asp".
            var m = new class_2487();
            m.method_10582("Species", s.getResourceIdentifier().toString());
            m.method_10582("Types", f.getPrimaryType().getName());
            class_2499 asp = new class_2499();
            for (String aspect : f.getAspects()) asp.add(class_2519.method_23256(aspect));
            m.method_10566("Asp", asp);
            PokeView.drawModel(g, m, rx + 5, y0 + 30, 70, 70, t);

            int ax = rx + 81, aw = rw - 86;
            // The focused form shows as banned when the whole species is banned or the form has
            // its own key in bans.
            boolean fb = whole || formBanned(s, f);
            String fname = f.getName().isEmpty() ? "Normal" : f.getName();
            g.method_51439(field_22793,
                    class_2561.method_43470(field_22793.method_27523(fname, aw))
                            .method_27692(class_124.field_1067),
                    ax, y0 + 32, 0xFFFFFF, true);
            g.method_51439(field_22793, class_2561.method_43471(fb ? "mirrortrainers.gui.state_banned" : "mirrortrainers.gui.state_allowed")
                            .method_27692(fb ? class_124.field_1061 : class_124.field_1060), ax, y0 + 43, 0xFFFFFF, false);

            if (op) {
                // The per-form button is hidden while the whole species is banned; every form
                // already shows as banned then.
                if (many && !whole) {
                    boolean h2 = Ui.inside(mx, my, ax, y0 + 56, aw, 17);
                    // Green when the form is banned (click to unban), amber to ban it.
                    boolean fbOnly = formBanned(s, f);
                    g.method_25294(ax, y0 + 56, ax + aw, y0 + 73,
                            fbOnly ? (h2 ? 0xFF2E8B57 : 0xFF237A4A) : (h2 ? 0xFFB9770E : 0xFF9A6410));
                    g.method_27534(field_22793, class_2561.method_43470(field_22793.method_27523(
                                    class_2561.method_43471(fbOnly ? "mirrortrainers.gui.unban_form_short"
                                            : "mirrortrainers.gui.ban_form_short").getString(), aw - 4)),
                            ax+aw/2, y0 + 61, 0xFFFFFF);
                }
                // Shown to ops for every species: green when the species key is banned (click to
                // unban), red otherwise.
                boolean h1 = Ui.inside(mx, my, ax, y0 + 78, aw, 17), wb = whole;
                g.method_25294(ax, y0 + 78, ax + aw, y0 + 95, wb ? (h1 ? 0xFF2E8B57 : 0xFF237A4A) : (h1 ? 0xFFD94A3D : 0xFFB03A2E));
                String bl = class_2561.method_43471(wb ? "mirrortrainers.gui.unban_species" : "mirrortrainers.gui.ban_species").getString();
                g.method_27534(field_22793, class_2561.method_43470(field_22793.method_27523(bl, aw - 4)),
                        ax+aw/2, y0 + 83, 0xFFFFFF);
            }

            if (many) {
                // Form grid: three across, three rows visible, scrolled with the wheel.
                int cw = (rw - 14 - 6) / 3, ch = 14, cy0 = y0 + 106;
                int totRows = (forms.size() + 2) / 3;
                formScroll = Math.max(0, Math.min(formScroll, Math.max(0, totRows - 3)));
                for (int q = 0; q < 9; q++) {
                    int fi = formScroll * 3 + q;
                    if (fi >= forms.size()) break;
                    var fd = forms.get(fi);
                    boolean cb = whole || formBanned(s, fd), selected = fi == formSel;
                    int cx = rx + 5 + (q % 3) * (cw + 3), cy = cy0 + (q / 3) * (ch + 2);
                    boolean hv = Ui.inside(mx, my, cx, cy, cw, ch);
                    if (selected) g.method_25294(cx - 1, cy - 1, cx + cw + 1, cy + ch + 1, 0xFFB06CFF);
                    g.method_25294(cx, cy, cx + cw, cy + ch, cb ? (hv ? 0xFF6A2A2A : 0xFF4A2024) : (hv ? 0xFF2E3858 : 0xFF1E2640));
                    // Names centred in the cell at 0.8 scale.
                    String cn = fd.getName().isEmpty() ? "Normal" : fd.getName();
                    // The clip width is divided by 0.8 because the text is drawn at 0.8 scale: (66
                    // - 6) / 0.8 = 75 px before scaling.
                    cn = field_22793.method_27523(cn, (int)((cw - 6) / 0.8f));
                    g.method_51448().method_22903();
                    // Centres using the scaled width. The push and pop around this keep the
                    // translate and scale from leaking into later drawing.
                    g.method_51448().method_46416(cx + cw / 2f - field_22793.method_1727(cn) * 0.8f / 2f, cy + 3.5f, 0.0f);
                    g.method_51448().method_22905(0.8f, 0.8f, 1.0f);
                    g.method_51439(field_22793, class_2561.method_43470(cn), 0, 0, cb ? 0xFFFF9A9A : 0xFFFFFFFF, false);
                    g.method_51448().method_22909();
                }
                if (totRows > 3) {
                    // Scrollbar for the grid, and the banned-forms count below it.
                    int bh = 3 * (ch + 2) - 2;
                    int th = Math.max(8, bh * 3 / totRows);
                    int ty = cy0 + (bh - th) * formScroll / Math.max(1, totRows - 3);
                    g.method_25294(rx + rw - 7, cy0, rx + rw - 5, cy0 + bh, 0x40FFFFFF);
                    g.method_25294(rx + rw - 7, ty, rx + rw - 5, ty + th, 0xFFB06CFF);
                    String rg = class_2561.method_43469("mirrortrainers.gui.forms_n", nb, forms.size()).getString();
                    g.method_51448().method_22903();
                    g.method_51448().method_46416(rx + 5, cy0 + bh + 3, 0.0f);
                    g.method_51448().method_22905(0.7f, 0.7f, 1.0f);
                    g.method_51439(field_22793, class_2561.method_43470(rg), 0, 0, 0xFF8892AC, false);
                    g.method_51448().method_22909();
                }
            }
        } else {
            drawInfo(g, r, rx, y0, rw, t);
        }
        // Non-ops get neither the key line nor any button.
        if (!op) return; // identifiers are noise to anyone who can't act on them
        g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(r.key, rw - 10)), rx + 5, y0 + 168, 0x666677, false);
        // Species rows drew their own buttons above, so the generic button is only for other rows.
        if (r.ref instanceof Species) return;
        // The generic ban button sits at ACT_Y; click tests the same rectangle.
        int bx = rx + 5, by = y0 + ACT_Y, bw = rw - 10;
        boolean h1 = Ui.inside(mx, my, bx, by, bw, 18);
        g.method_25294(bx, by, bx + bw, by + 18, banned ? (h1 ? 0xFF2E8B57 : 0xFF237A4A) : (h1 ? 0xFFD94A3D : 0xFFB03A2E));
        g.method_27534(field_22793, class_2561.method_43471(banned ? "mirrortrainers.gui.unban" : "mirrortrainers.gui.ban"),
                bx + bw / 2, by + 5, 0xFFFFFF);
    }

    /** A small tinted label. */
    private static void pill(class_332 g, class_327 tr, int x, int y, String t, int rgb) {
        // Width is the text plus 4 px padding on each side; height is 12 px.
        int w = tr.method_1727(t) + 8;
        g.method_25294(x, y, x + w, y + 12, Ui.argb(rgb, 0xD0));
        g.method_51439(tr, class_2561.method_43470(t), x + 4, y + 2, 0xFFFFFF, true);
    }

    /**
     * Details for a move, ability, item, fusion or gimmick: pills, move stats or the item icon,
     * then the description.
     */
    private void drawInfo(class_332 g, Row r, int rx, int y0, int rw, float t) {
        // Each branch moves ty past what it drew, so the divider and description start below it.
        int tx = rx + 6, tw = rw - 12, ty = y0 + 32;
        String desc = "";
        if (r.ref instanceof MoveTemplate mt) {
            String type = mt.getElementalType().getName();
            int col = GymTypeColor.of(type);
            pill(g, field_22793, tx, ty, TbData.capName(type), col);
            String cat = TbData.capName(mt.getDamageCategory().getName().toLowerCase(Locale.ROOT));
            // The category pill starts after the type pill: text width + 8 padding + 4 gap, hence
            // + 12.
            pill(g, field_22793, tx + field_22793.method_1727(TbData.capName(type)) + 12, ty, cat, 0x5A6488);
            ty += 18;
            // Power, accuracy, PP and priority.
            double pow = mt.getPower(), acc = mt.getAccuracy();
            String[] lab = {"PWR", "ACC", "PP", "PRI"};
            // Accuracy shows only between 1 and 100, otherwise "-". Positive priority gets a plus
            // sign: 1 shows "+1", -3 shows "-3", 0 shows "0".
            String[] val = {pow > 0 ? String.valueOf((int) pow) : "-",
                    acc > 0 && acc <= 100 ? (int) Math.round(acc) + "%" : "-",
                    String.valueOf(mt.getPp()), mt.getPriority() > 0 ? "+" + mt.getPriority() : String.valueOf(mt.getPriority())};
            // Four equal boxes with three 3 px gaps between them fill tw.
            int bw = (tw - 9) / 4;
            for (int i = 0; i < 4; i++) {
                int bx = tx + i * (bw + 3);
                g.method_25294(bx, ty, bx + bw, ty + 24, 0xFF0C101C);
                g.method_25294(bx, ty, bx + bw, ty + 1, Ui.argb(col, 0xC0));
                g.method_51439(field_22793, class_2561.method_43470(lab[i]), bx + 4, ty + 3, 0xFF8FA0C8, false);
                g.method_51439(field_22793, class_2561.method_43470(val[i]), bx + 4, ty + 13, 0xFFFFD166, true);
            }
            ty += 30;
            desc = TbData.moveDesc(mt.getName().toLowerCase(Locale.ROOT));
        } else if (r.ref instanceof AbilityTemplate a) {
            pill(g, field_22793, tx, ty, class_2561.method_43471("mirrortrainers.gui.tab_abilities").getString(), 0x8A5CD6);
            ty += 20;
            // The description is read only when the key exists; otherwise desc stays empty and the
            // no_desc text is used below.
            String k = "cobblemon.ability." + a.getName().toLowerCase(Locale.ROOT) + ".desc";
            if (class_1074.method_4663(k))
                desc = class_1074.method_4662(k, new Object[0]);
        } else if (r.ref instanceof class_2960 id) {
            // The icon, scaled up three times.
            var st = new class_1799(class_7923.field_41178.method_10223(id));
            g.method_25294(tx, ty, tx + 50, ty + 50, 0xFF0C101C);
            g.method_51448().method_22903();
            g.method_51448().method_46416(tx + 1, ty + 1, 0.0f);
            // Drawn at three times size from a 1 px offset, which fills most of the 50 px box.
            g.method_51448().method_22905(3f, 3f, 1.0f);
            g.method_51427(st, 0, 0);
            g.method_51448().method_22909();
            int ix = tx + 58, iw = tw - 58;
            // The namespace pill is green for "minecraft" and purple for every other namespace.
            pill(g, field_22793, ix, ty, id.method_12836(),
                    id.method_12836().equals("minecraft") ? 0x4C8A4C : 0x8A5CD6);
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(id.method_12832(), iw)), ix, ty + 17, 0xFFC8D0E8, false);
            g.method_51439(field_22793, class_2561.method_43469("mirrortrainers.gui.item_stack", st.method_7914()),
                    ix, ty + 28, 0xFF8FA0C8, false);
            g.method_51439(field_22793, class_2561.method_43469("mirrortrainers.gui.item_rarity",
                            TbData.capName(st.method_7932().name().toLowerCase(Locale.ROOT))),
                    ix, ty + 39, 0xFF8FA0C8, false);
            ty += 58;
            // The first description key the item's mod provides, in any of the usual shapes.
            String ns = id.method_12836(), p = id.method_12832();
            // Tried in order and the first existing key wins. For id ns:p the first candidate is
            // "item.ns.p.tooltip".
            String[] ss = {"item." + ns + "." + p + ".tooltip", "item." + ns + "." + p + ".desc",
                    "item." + ns + "." + p + ".description", ns + ".item." + p + ".desc", ns + ".item." + p + ".tooltip"};
            for (String k : ss) if (class_1074.method_4663(k)) {
                desc = class_1074.method_4662(k, new Object[0]); break;
            }
        } else if (r.key.equals("fusion:all")) {
            // No item to draw here, so it gets the banlist's icon and both fusion descriptions.
            RankedBanlistScreen.icon(g, "fusion", tx + 24, ty + 22, t);
            String dv = class_2561.method_43471("mirrortrainers.gui.fusion_desc").getString();
            String ds = class_2561.method_43471("mirrortrainers.gui.gdesc_fusion").getString();
            desc = dv + " " + ds;
            ty += 50;
        } else if (r.key.startsWith("gimmick:")) {
            // Gimmicks use the banlist's icons too.
            String kind = r.key.substring(8);
            RankedBanlistScreen.icon(g, kind, tx + 24, ty + 22, t);
            desc = class_2561.method_43471("mirrortrainers.gui.gdesc_" + kind).getString();
            ty += 50;
        }
        // The description wraps to as many lines as fit above the ban button.
        g.method_25294(tx, ty - 3, tx + tw, ty - 2, 0x40FFFFFF);
        ty += 3;
        if (desc.isEmpty()) {
            desc = class_2561.method_43471("mirrortrainers.gui.no_desc").getString();
        }
        // Fits lines between ty and 4 px above the button. A gimmick starts at ty = y0 + 85,
        // giving (144 - 4 - 85) / 10 = 5 lines; an item starts at y0 + 93, giving 4. At least one
        // line is always drawn.
        int maxLines = Math.max(1, (y0 + ACT_Y - 4 - ty) / 10);
        var lines = field_22793.method_1728(class_2561.method_43470(desc), tw);
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++)
            g.method_51430(field_22793, lines.get(i), tx, ty + i * 10, 0xFFDDE3F0, false);
    }

    /**
     * Order matters: the confirm box first, then the list scrollbar, list rows and detail
     * controls, and only then the base class.
     */
    @Override protected boolean click(double mx, double my, int button) {
        if (confirm) return clickConfirm(mx, my);
        int nb = bar.press(mx, my, scroll);
        if (nb >= 0) { scroll = nb; return true; }
        int x = px + 10, y0 = py + 60;
        for (int i = 0; i < VISIBLE && scroll + i < shown.size(); i++)
            if (Ui.inside(mx, my, x, y0 + i * ROW, LISTW, ROW - 2)) { sel = scroll + i; formSel = 0; formScroll = 0; Ui.click(); return true; }
        int rx = px + 10 + LISTW + 10, rw = pw - (rx - px) - 10, dy = py + 40;
        // Hit areas mirror the layout drawDetail uses.
        if (!shown.isEmpty() && sel < shown.size()) {
            Row r = shown.get(sel);
            if (r.ref instanceof Species s) {
                List<FormData> forms = formsOf(s);
                boolean whole = bans.contains(r.key), many = forms.size() > 1;
                // Uses the formScroll value clamped during the last draw, so hits match the cells
                // on screen.
                if (many) { int cw = (rw - 14 - 6) / 3, ch = 14, cy0 = dy + 106;
                    for (int q = 0; q < 9; q++) { int fi = formScroll * 3 + q;
                        if (fi >= forms.size()) break;
                        if (Ui.inside(mx, my, rx + 5 + (q % 3) * (cw + 3), cy0 + (q / 3) * (ch + 2), cw, ch)) {
                            formSel = fi; Ui.click(); return true; } } }
                if (op) {
                    int ax = rx + 81, aw = rw - 86;
                    // Clamped the same way as in drawDetail before the focused form's key is
                    // built.
                    var f = forms.get(Math.min(formSel, forms.size() - 1));
                    // The form button is live only where drawDetail shows it: several forms and no
                    // whole-species ban.
                    if (many && !whole && Ui.inside(mx, my, ax, dy + 56, aw, 17)) { toggle(formKey(s, f)); return true; }
                    if (Ui.inside(mx, my, ax, dy + 78, aw, 17)) { toggle(r.key); return true; }
                }
            } else if (op) {
                // Same rectangle as the generic button in drawDetail, and likewise for ops only.
                int bx = rx + 5, by = dy + ACT_Y, bw = rw - 10;
                if (Ui.inside(mx, my, bx, by, bw, 18)) { toggle(r.key); return true; }
            }
        }
        return super.click(mx, my, button);
    }

    /**
     * Acts only while the list's scrollbar thumb is held; bar.to turns the mouse y into a scroll
     * index that drawContent clamps.
     */
    @Override protected boolean drag(double mx, double my) { if (!bar.dragging()) return false; scroll = bar.to(my); return true; }
    @Override protected void release() { bar.release(); }
    @Override protected boolean scroll(double mx, double my, double v) {
        if (confirm) return true; // the box owns the wheel too, the list behind it doesn't scroll
        // Over the form grid the wheel scrolls the grid, elsewhere the list.
        int rx = px + 10 + LISTW + 10;
        // The band py + 140 to py + 200 right of the list covers the grid cells (py + 146 to py +
        // 192). signum turns any wheel amount into one step: one grid row there, two list rows
        // elsewhere.
        if (mx >= rx && my >= py + 140 && my <= py + 200) formScroll -= (int)Math.signum(v);
        else scroll -= (int)Math.signum(v) * 2;
        return true;
    }
    @Override public boolean method_25404(int key, int sc, int mod) {
        if (confirm) { if (key == 256) setConfirm(false); return true; } // esc backs out of the box, not of the screen
        // These two keys move the list a full page of VISIBLE rows down or up; drawContent clamps
        // the result.
        if (key == 267) { scroll += VISIBLE; return true; }
        if (key == 266) { scroll -= VISIBLE; return true; }
        return super.method_25404(key, sc, mod);
    }
}
