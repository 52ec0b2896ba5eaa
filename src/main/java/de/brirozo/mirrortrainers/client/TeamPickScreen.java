/*
 * Lets the player build a team of up to six from the candidate entries passed in. The screen shows
 * a row of six slots above a scrollable pick list, with a preview card on the right. The
 * constructor copies every candidate into all. shown() rebuilds the visible list from that on each
 * draw and each click, using the current query and the onlyMatching flag, so a click resolves to
 * the same row that was drawn. Picks are kept in chosen, and its insertion order decides the slot
 * positions, the checkbox numbers and the order of the saved ids. drawContent, click, drag,
 * release and scroll all share the scroll offset and the hover state.
 */
package de.brirozo.mirrortrainers.client;

import de.brirozo.mirrortrainers.gym.GymTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

/** Pick the gym team from the candidate list. Only entries of the gym's type
 *  are selectable; the others can be shown too, tagged as the wrong type. */
public class TeamPickScreen extends GymScreenBase {

    /**
     * Row pitch in pixels; each row is drawn ROW - 2 tall, which leaves a 2-pixel gap between
     * rows.
     */
    private static final int ROW = 22;
    private static final int VISIBLE = 6;
    /**
     * Width of the preview card on the right; listW subtracts it from the panel width.
     */
    private static final int CARDW = 196;

    private final String type;
    private final List<class_2487> all = new ArrayList<>();
    /**
     * Picked ids in pick order. The LinkedHashSet keeps that order for the slots, the checkbox
     * numbers and the saved list, and it rejects duplicates.
     */
    private final Set<String> chosen = new LinkedHashSet<>();
    /**
     * Millisecond time at which each id was picked, read by the slot pop-in animation; an entry is
     * removed whenever its id leaves chosen.
     */
    private final Map<String, Long> addedAt = new HashMap<>();
    private boolean onlyMatching = true;
    /**
     * shakeIdx is an index into the shown list, not a visible row, and shakeAt is the age value at
     * the wrong-type click.
     */
    private int scroll = 0, shakeIdx = -1, shakeAt = 0;
    private String msg = "", query = "";
    private class_4185 save, filter;
    private class_342 search;
    private final ScrollBar bar = new ScrollBar();
    /**
     * Eased hover amounts from 0 to 1, one per visible row; slotHov holds the same for the six
     * team slots.
     */
    private final float[] hov = new float[VISIBLE];
    private final float[] slotHov = new float[6];
    private class_2487 focus; // entry shown in the preview card

    /** Menu music track for this screen. */
    @Override protected String menuTrack() { return "mirrortrainers:music.menu_gyms"; }

    /**
     * Reads the type string and derives the accent colour from it, then copies every element of
     * the Cands list (10 is the NBT compound tag id) into all.
     */
    public TeamPickScreen(class_2487 data) {
        super(class_2561.method_43471("mirrortrainers.gui.team_title"), 500, 300);
        this.type = data.method_10558("Type");
        this.accent = GymTypes.color(type);
        for (class_2520 t : data.method_10554("Cands", 10)) all.add((class_2487) t);
    }

    /**
     * With pw = 500 this gives 500 - 20 - 196 - 16 = 268 pixels for the list, leaving room for the
     * margins, the card and the scroll bar gap.
     */
    private int listW() { return pw - 20 - CARDW - 16; }
    private int stripY() { return py + 38; }
    private int bodyY() { return py + 108; }

    /** Matching entries first, then (unless filtered out) the wrong-type ones. */
    private List<class_2487> shown() {
        // The query is normalized once so every candidate is compared against the same form.
        String q = Srch.norm(query);
        List<class_2487> out = new ArrayList<>();
        // Two passes over all keep the matching entries ahead of the wrong-type ones, and each
        // group keeps its candidate order.
        for (class_2487 c : all) if (c.method_10577("Ok") && matches(c, q)) out.add(c);
        if (!onlyMatching) for (class_2487 c : all) if (!c.method_10577("Ok") && matches(c, q)) out.add(c);
        return out;
    }

    /** Matches name and species, location or held item. */
    private static boolean matches(class_2487 c, String q) {
        // An empty query matches everything. Otherwise the query must appear in the normalized
        // name-plus-species text, the location or the held item.
        return q.isEmpty()
                || Srch.norm(c.method_10558("Name") + " " + Srch.species(c.method_10558("Species"))).contains(q)
                || Srch.norm(c.method_10558("Where")).contains(q) || Srch.norm(c.method_10558("Held")).contains(q);
    }

    @Override protected void build() {
        // Footer row: 22-pixel buttons placed 4 pixels above the panel bottom.
        int by = py + ph - 4 - 22;
        // Search sits left, above its own list.
        search = new class_342(field_22793, px + 10, bodyY() - 2, listW() - 76, 14, class_2561.method_43473());
        search.method_1880(24);
        // Restores the current query so a rebuild keeps the typed text; the placeholder is shown
        // only when that text is empty.
        search.method_1852(query);
        search.method_1887(query.isEmpty()
                ? "🔍 " + class_2561.method_43471("mirrortrainers.gui.team_search").getString() : "");
        search.method_1863(s -> {
            query = s;
            // placeholder only while the field is empty
            search.method_1887(s.isEmpty()
                    ? "🔍 " + class_2561.method_43471("mirrortrainers.gui.team_search").getString() : "");
            // The filtered list changes length, so scrolling restarts at the top.
            scroll = 0;
        });
        method_37063(search);

        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.mirror_party")
                        .method_27692(class_124.field_1075), b -> send("mirror_party"))
                .method_46434(px + 10, by, 120, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("mirrortrainers.gui.mirror_party.tip")))
                .method_46431());
        // The label is left blank here and filled in by updateButtons; toggling the filter resets
        // scroll for the same reason as a new query does.
        filter = method_37063(class_4185.method_46430(class_2561.method_43473(), b -> {
            onlyMatching = !onlyMatching;
            scroll = 0;
            updateButtons();
        }).method_46434(px + 134, by, 130, 20).method_46431());

        // Sits left of the back button: 70 wide, then a 4-pixel gap, then the back button's 56.
        save = method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.save_team")
                        .method_27692(class_124.field_1060), b -> {
            // Ids go out in pick order from chosen, under Ids, with the save_team action.
            class_2499 ids = new class_2499();
            for (String id : chosen) ids.add(class_2519.method_23256(id));
            class_2487 d = new class_2487();
            d.method_10566("Ids", ids);
            send("save_team", d);
            Ui.chime();
        }).method_46434(px + pw - 10 - 70 - 4 - 56, by, 70, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"),
                        b -> send("open_main"))
                .method_46434(px + pw - 10 - 56, by, 56, 20).method_46431());
        // Runs last because it needs both filter and save to exist.
        updateButtons();
    }

    private void updateButtons() {
        filter.method_25355(class_2561.method_43471(onlyMatching ? "mirrortrainers.gui.only_matching" : "mirrortrainers.gui.show_all"));
        // Save stays disabled until at least one pick exists.
        save.field_22763 = !chosen.isEmpty();
    }

    private class_2487 byId(String id) {
        // Linear search by Id; returns null when no candidate carries that id.
        for (class_2487 c : all) if (c.method_10558("Id").equals(id)) return c;
        return null;
    }

    /** Width of one of the six team slots, all in a single row. */
    private int slotW() { return (pw - 20 - 4 * 5) / 6; }

    @Override protected void drawContent(class_332 g, int mx, int my, float t) {
        // ── slots ──
        // Rule + count on one line.
        String rule = class_2561.method_43469("mirrortrainers.gui.team_hint", Ui.cap(type)).getString();
        // The rule text is trimmed to the width left over after the count and the pips.
        rule = field_22793.method_27523(rule, pw - 20 - 120);
        int rw = field_22793.method_1727(rule) + 26;
        int cy = py + 20;
        g.method_25294(px + 10, cy, px + 10 + rw + 2, cy + 14, Ui.argb(accent, 160));
        g.method_25294(px + 11, cy + 1, px + 11 + rw, cy + 13, 0xFF0F1424);
        g.method_25294(px + 11, cy + 1, px + 13, cy + 13, Ui.argb(accent, 0xFF));
        Ui.typeIcon(g, type, px + 15, cy + 1, 12);
        g.method_51439(field_22793, class_2561.method_43470(rule), px + 31, cy + 3, 0xFF000000 | accent, true);
        // The count turns green once all six picks are made.
        String cnt = chosen.size() + " / 6";
        int cw = field_22793.method_1727(cnt);
        g.method_51439(field_22793, class_2561.method_43470(cnt), px + pw - 10 - cw, cy + 3,
                chosen.size() == 6 ? 0xFF55FF55 : 0xFFFFFFFF, true);
        // six tiny pips instead of a second sentence
        for (int k = 0; k < 6; k++) {
            // Pips sit left of the count, 9 pixels apart: pip 0 starts 54 pixels left of the
            // count's 8-pixel gap and pip 5 starts 9 pixels left of it. They fill left to right as
            // picks are added.
            int ox = px + pw - 10 - cw - 8 - (6 - k) * 9;
            boolean on = k < chosen.size();
            g.method_25294(ox, cy + 3, ox + 7, cy + 10, on ? Ui.argb(accent, 0xFF) : 0xFF252C44);
            if (on) g.method_25294(ox, cy + 3, ox + 7, cy + 5, 0x55FFFFFF);
        }
        int sy = stripY(), sw = slotW(), sh = 62;
        class_2487 hoverSlot = null;
        // Walks chosen in pick order so slot k shows the k-th pick. Slots past the last pick get a
        // null id and draw only their number.
        Iterator<String> it = chosen.iterator();
        long nowMs = System.currentTimeMillis();
        for (int k = 0; k < 6; k++) {
            int sx = px + 10 + k * (sw + 4);
            String id = it.hasNext() ? it.next() : null;
            // An id that no candidate carries also draws as an empty slot.
            class_2487 m = id == null ? null : byId(id);
            boolean hot = m != null && Ui.inside(mx, my, sx, sy, sw, sh);
            // Eases toward 1 while hovered and toward 0 otherwise, covering 30% of the remaining
            // distance each frame: 0, 0.3, 0.51, and so on.
            slotHov[k] += ((hot ? 1 : 0) - slotHov[k]) * 0.30f;
            g.method_25294(sx - 1, sy - 1, sx + sw + 1, sy + sh + 1,
                    Ui.argb(m != null ? accent : 0x555B70, m != null ? (int) (0x82 + 0x78 * slotHov[k]) : 0x3C));
            g.method_25294(sx, sy, sx + sw, sy + sh, 0xFF0F1424);
            if (m == null) {
                g.method_25300(field_22793, String.valueOf(k + 1), sx + sw / 2, sy + sh / 2 - 4, 0xFF2E3652);
            } else {
                if (hot) hoverSlot = m;
                // freshly added members pop in with a scale animation
                Long at = addedAt.get(id);
                // pop runs from 0 to 1 over 380 ms after the pick; ids without a timestamp draw at
                // full size.
                float pop = at == null ? 1f : Math.min(1f, (nowMs - at) / 380f);
                // Overshooting ease. pop 0 gives 0.4 + 0.6 × (1 − 2.2 + 1.2) = 0.4, pop 0.5 gives
                // about 1.015, and from pop 1 onward the scale is 1.
                float sc = pop >= 1f ? 1f : 0.4f + 0.6f * (1 + 2.2f * (float) Math.pow(pop - 1, 3) + 1.2f * (pop - 1) * (pop - 1));
                // Scales about the slot centre by moving the centre to the origin, scaling, then
                // moving back; the matching pop follows the name and level.
                g.method_51448().method_22903();
                g.method_51448().method_46416(sx + sw / 2f, sy + sh / 2f, 0);
                g.method_51448().method_22905(sc, sc, 1f);
                g.method_51448().method_46416(-(sx + sw / 2f), -(sy + sh / 2f), 0);
                g.method_25296(sx, sy, sx + sw, sy + sh, Ui.argb(accent, 0x40), 0x0F1424);
                PokeView.drawModel(g, m, sx + 2, sy + 1, sw - 4, 42, t, true, false, 325, 14);
                // name and level under the model, never overlapping it
                g.method_25294(sx, sy + 44, sx + sw, sy + sh, 0xCC0A0E18);
                Ui.fitCentered(g, field_22793, m.method_10558("Name"), sx + sw / 2, sy + 46, sw - 6, 0xFFFFFFFF, true);
                Ui.fitCentered(g, field_22793, "Lv." + m.method_10550("Level") + (m.method_10577("Shiny") ? " ★" : ""),
                        sx + sw / 2, sy + 54, sw - 6, 0xFFAAB6D4, false);
                // The pop comes before the number badge and the hover veil so those two draw
                // unscaled.
                g.method_51448().method_22909();
                g.method_25294(sx, sy, sx + 10, sy + 10, Ui.argb(accent, 0xE6));
                g.method_51439(field_22793, class_2561.method_43470(String.valueOf(k + 1)), sx + 3, sy + 1, 0xFFFFFFFF, true);
                // The veil and the remove mark fade with the eased hover value, so they appear
                // after one hovered frame and fade out the same way.
                if (slotHov[k] > 0.1f) {
                    // red veil with a remove mark while hovered
                    g.method_25294(sx, sy, sx + sw, sy + sh, Ui.argb(0xFF5555, (int) (0x37 * slotHov[k])));
                    g.method_51439(field_22793, class_2561.method_43470("✕"), sx + sw - 9, sy + 2,
                            Ui.argb(0xFFFFFF, (int) (0xFF * slotHov[k])), true);
                }
            }
        }

        // ── pick list (smooth hover + wrong-type shake) ──
        List<class_2487> list = shown();
        int x = px + 10, y0 = bodyY() + 16, w = listW();
        // With nothing to show, an empty-state hint points down at the filter button.
        if (list.isEmpty()) {
            Ui.typeIcon(g, type, x + w / 2 - 16, y0 + 24, 32);
            Ui.fitCentered(g, field_22793, class_2561.method_43469("mirrortrainers.gui.no_matching", Ui.cap(type)).getString(),
                    x + w / 2, y0 + 64, w - 16, 0xFFAAB6D4, true);
            // point at the filter button below
            Ui.fitCentered(g, field_22793, class_2561.method_43471("mirrortrainers.gui.show_all").getString() + " ↓",
                    x + w / 2, y0 + 78, w - 16, 0xFF6A7288, false);
        }
        // Clamps scroll to the range 0 to size − VISIBLE here, because wheel scrolling changes it
        // without bounds; for example, 10 entries allow offsets 0 to 4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - VISIBLE)));
        class_2487 hovered = null;
        for (int i = 0; i < VISIBLE; i++) {
            int idx = scroll + i;
            // Rows past the end reset their hover value, so a row that reappears starts
            // un-hovered.
            if (idx >= list.size()) { hov[i] = 0; continue; }
            class_2487 c = list.get(idx);
            int y = y0 + i * ROW;
            boolean ok = c.method_10577("Ok");
            String cid = c.method_10558("Id");
            boolean sel = chosen.contains(cid);
            boolean hover = Ui.inside(mx, my, x, y, w, ROW - 2);
            hov[i] += ((hover ? 1 : 0) - hov[i]) * 0.3f;
            float h = hov[i];
            if (hover) hovered = c;
            // The shake applies only to the clicked list index, and only while fewer than 8 age
            // counts have passed since the click; sin keeps the offset between −3 and 3 pixels.
            int off = shakeIdx == idx && age - shakeAt < 8 ? (int) (Math.sin(t * 2.2f) * 3) : 0;
            // Hovered rows slide up to 2 pixels to the right.
            int xx = x + off + Math.round(h * 2.0f);
            g.method_25294(xx, y, x + w + off, y + ROW - 2, 0xFF141A2C);
            g.method_25296(xx, y, x + w + off, y + ROW - 2,
                    Ui.argb(accent, sel ? 0x70 : (int) ((ok ? 0x10 : 0x04) + 0x30 * h)), Ui.argb(accent, 0x04));
            g.method_25294(xx, y, xx + (sel ? 3 : 2), y + ROW - 2, Ui.argb(ok ? accent : 0x555B70, sel ? 0xFF : (int) (0x50 + 0x96 * h)));
            // checkbox — type-tinted, shows the pick order when selected
            int cbx = xx + 8, cby = y + 5;
            g.method_25294(cbx - 1, cby - 1, cbx + 11, cby + 11, Ui.argb(ok ? accent : 0x555B70, sel ? 0xFF : 0x96));
            g.method_25294(cbx, cby, cbx + 10, cby + 10, sel ? Ui.argb(accent, 0xFF) : 0xFF0F1424);
            if (sel) {
                // The pick number is the 1-based position of the id in chosen, which matches its
                // slot number.
                int order = 1; for (String id : chosen) { if (id.equals(cid)) break; order++; }
                g.method_51439(field_22793, class_2561.method_43470(String.valueOf(order)), cbx + 3, cby + 1, 0xFFFFFFFF, true);
            }
            // Type icons from the right edge; the name text gets the space left of them.
            int ix = x + w - 6 + off;
            String[] types = c.method_10558("Types").split(",");
            // Types are read back to front while icons are placed leftward from the right edge, so
            // they end up in stored order. Each valid type takes 18 pixels, and invalid names are
            // skipped.
            for (int k = types.length - 1; k >= 0; k--)
                if (GymTypes.valid(types[k])) { ix -= 18; Ui.typeIcon(g, types[k], ix, y + 2, 16); }
            if (!ok) {
                String wt = class_2561.method_43471("mirrortrainers.gui.wrong_type").getString();
                int tw = field_22793.method_1727(wt) + 8;
                // The wrong-type tag goes left of the icons and pushes ix further left.
                ix -= tw + 4;
                g.method_25294(ix, y + 5, ix + tw, y + 15, 0xFF3A1820);
                g.method_25294(ix, y + 5, ix + 2, y + 15, 0xFFFF5555);
                g.method_51439(field_22793, class_2561.method_43470(wt), ix + 5, y + 6, 0xFFFF7A7A, false);
            }
            // Text gets the width between the checkbox column and ix, but never less than 20
            // pixels.
            int avail = Math.max(20, ix - (xx + 24) - 4);
            int col = ok ? 0xFFFFFF : 0x8A90A4;
            String nm = c.method_10558("Name") + " Lv." + c.method_10550("Level") + (c.method_10577("Shiny") ? " ★" : "");
            // Wrong-type names are also drawn without a shadow.
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(nm, avail)), xx + 24, y + 2, col, ok);
            String held = c.method_10558("Held");
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(
                    c.method_10558("Where") + (held.isEmpty() ? "" : "  @ " + held), avail)),
                    xx + 24, y + 11, ok ? 0xFFFFD966 : 0xFF666C80, false);
        }
        // The bar is reconfigured every frame from the current list size and the visible row
        // count.
        bar.set(x + w + 2, y0, VISIBLE * ROW - 2, list.size(), VISIBLE);
        bar.draw(g, scroll, Ui.argb(accent, 0xFF));
        // short pool count, trimmed to fit beside the search field
        String pool = class_2561.method_43469("mirrortrainers.gui.team_pool", list.size()).getString();
        // The pool count fills the 72 pixels to the right of the search field, which is listW − 76
        // wide.
        g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(pool, 72)),
                x + w - 72, bodyY() + 1, 0xFF8892AC, false);

        // ── preview: hovered slot or row, else the last one, else the first entry ──
        if (hoverSlot != null) focus = hoverSlot;
        else if (hovered != null) focus = hovered;
        // focus persists across frames. It is dropped if it is no longer a candidate, and then
        // falls back to the first shown entry.
        if (focus != null && !all.contains(focus)) focus = null;
        if (focus == null && !list.isEmpty()) focus = list.get(0);
        int rx = px + pw - 10 - CARDW;
        if (focus != null) PokeView.draw(g, focus, rx, bodyY() - 2, t, accent);
        else g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.hover_hint").method_27692(class_124.field_1080), rx + CARDW / 2, bodyY() + 60, 0xAAAAAA);

        // status line just above the footer buttons
        if (!msg.isEmpty()) Ui.fitCentered(g, field_22793, msg, px + 10 + w / 2, py + ph - 38, w, 0xFFFF5555, true);
    }

    @Override protected boolean click(double mx, double my, int button) {
        // The scroll bar gets the first chance at the click; a non-negative result is the new
        // offset.
        int nb = bar.press(mx, my, scroll);
        if (nb >= 0) { scroll = nb; return true; }
        List<class_2487> list = shown();
        int x = px + 10, y0 = bodyY() + 16, w = listW();
        int sy = stripY(), sw = slotW();
        // click a slot to pull it out of the team
        int k = 0;
        // Only filled slots are hit-tested: the k-th pick owns slot k, in the same layout
        // drawContent used.
        for (String id : new ArrayList<>(chosen)) {
            if (Ui.inside(mx, my, px + 10 + k * (sw + 4), sy, sw, 62)) {
                chosen.remove(id); addedAt.remove(id); msg = ""; Ui.click(); updateButtons(); return true;
            }
            k++;
        }
        // Rows are resolved through shown() and scroll, the same way drawContent drew them.
        for (int i = 0; i < VISIBLE && scroll + i < list.size(); i++) {
            int y = y0 + i * ROW;
            if (Ui.inside(mx, my, x, y, w, ROW - 2)) {
                class_2487 c = list.get(scroll + i);
                String id = c.method_10558("Id");
                if (!c.method_10577("Ok")) {
                    // Records the list index and the current age, which starts the shake in
                    // drawContent.
                    shakeIdx = scroll + i; shakeAt = age;
                    msg = c.method_10558("Name") + " is not " + Ui.cap(type) + "-type!";
                    Ui.deny();
                } else if (chosen.contains(id)) {
                    // Clicking a picked row unpicks it. This check comes before the size check, so
                    // a full team can still be edited.
                    chosen.remove(id); addedAt.remove(id); msg = ""; Ui.click();
                } else if (chosen.size() >= 6) {
                    msg = "Max. 6 Pokémon"; Ui.deny();
                } else {
                    // The timestamp starts the pop-in animation for the new slot.
                    chosen.add(id); addedAt.put(id, System.currentTimeMillis()); msg = ""; Ui.click();
                }
                // Refreshes save's enabled state after any of the branches above.
                updateButtons();
                return true;
            }
        }
        // Clicks outside the bar, slots and rows fall through to the base screen.
        return super.click(mx, my, button);
    }

    @Override protected boolean drag(double mx, double my) {
        // Drags only move the scroll bar thumb; returning false otherwise lets the event go
        // elsewhere.
        if (!bar.dragging()) return false;
        scroll = bar.to(my);
        return true;
    }

    @Override protected void release() { bar.release(); }

    @Override protected boolean scroll(double mx, double my, double v) {
        // Moves one row per wheel notch, with wheel up moving toward the top; bounds are applied
        // at the next drawContent.
        scroll -= (int) Math.signum(v);
        return true;
    }
}
