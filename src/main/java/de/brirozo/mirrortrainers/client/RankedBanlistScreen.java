/*
 * Shows a read-only, tabbed view of a ranked ban list received as a tag. The constructor turns
 * "kind:rest" keys from its Bans list into per-tab entry lists, each sorted by label. build adds
 * one button per tab, labelled with its count, plus a back button that sends "r_open". drawContent
 * lays the active tab out as a grid whose columns, tile size and visible rows depend on the tab,
 * with eased hover and a staggered slide-in after each tab switch. Moves and abilities get a
 * detail pane for the hovered or selected row, gimmicks get drawn icons, and the scroll field
 * shared by the bar, wheel, keys and clicks is clamped only when drawing.
 */
package de.brirozo.mirrortrainers.client;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

public class RankedBanlistScreen extends GymScreenBase {
    @Override protected String menuTrack() { return "mirrortrainers:music.menu_ranked"; }

    /**
     * Array order fixes the tab index; the strings are keys into data, suffixes of translation
     * keys, and the cases matched by the layout switches below.
     */
    private static final String[] TABS = {"pokemon", "moves", "abilities", "items", "gimmicks"};

    /**
     * label is both the shown text and the sort key; sub holds a form name or gimmick kind; ref
     * holds a Species, MoveTemplate, AbilityTemplate, item stack or null; mon is built only for
     * pokemon, for model rendering.
     */
    private record Entry(String label, String sub, Object ref, class_2487 mon) {
    }

    /**
     * Insertion order follows TABS, and every tab gets a list in the constructor, so
     * data.get(TABS[i]) is never null.
     */
    private final Map<String, List<Entry>> data = new LinkedHashMap<>();
    private final boolean noBag;
    private final ScrollBar bar = new ScrollBar();
    private final List<class_4185> tabButtons = new ArrayList<>();
    /**
     * Hover easing per on-screen slot, not per entry; the index is capped at 127, which stays
     * above the largest visible grid (items: 15 columns by 6 rows gives 90 slots).
     */
    private final float[] hov = new float[128];
    private float tabT0 = 0f;
    /**
     * Set by tab buttons and consumed on the next frame, because the button callback has no frame
     * time to record in tabT0.
     */
    private boolean resetT = false;
    /**
     * scroll counts rows, selIdx indexes the current tab's list, and hoverIdx is recomputed every
     * frame.
     */
    private int tab = 0, scroll = 0, selIdx = 0, hoverIdx = -1;

    public RankedBanlistScreen(class_2487 d) {
        super(class_2561.method_43471("mirrortrainers.gui.banlist_title"), 474, 262);
        accent = 0xE74C3C;
        noBag = d.method_10577("NoBag");
        for (String t : TABS) data.put(t, new ArrayList<>());
        Set<String> bans = new LinkedHashSet<>();
        // The LinkedHashSet drops repeated keys and keeps first-seen order.
        for (class_2520 e : d.method_10554("Bans", 8)) bans.add(e.method_10714());
        // Any failure stops filling silently; entries already added stay and are still sorted.
        try { fill(bans); } catch (Throwable ignored) { }
        // List.sort is stable, so forms sharing a species name keep the order they were added in.
        for (List<Entry> l : data.values()) l.sort(Comparator.comparing(Entry::label));
    }

    private void fill(Set<String> bans) {
        Map<String, AbilityTemplate> abilities = new HashMap<>();
        // Indexed by lower-cased name, so an ability key only matches when its text after the
        // colon is lower case.
        for (AbilityTemplate a : Abilities.all()) abilities.put(a.getName().toLowerCase(Locale.ROOT), a);
        for (String key : bans) {
            // Split at the first colon only: "species:cobblemon:pikachu" gives kind "species" and
            // rest "cobblemon:pikachu"; keys without a colon are skipped, and unknown kinds fall
            // through the switch.
            int c = key.indexOf(':');
            if (c < 0) continue;
            String kind = key.substring(0, c), rest = key.substring(c + 1);
            switch (kind) {
                case "species" -> {
                    // Species that cannot be found are left out of the list.
                    Species s = PokemonSpecies.getByIdentifier(class_2960.method_12829(rest));
                    if (s != null) data.get("pokemon").add(new Entry(s.getTranslatedName().getString(), "", s, mon(s, s.getStandardForm())));
                }
                case "form" -> {
                    // Form keys look like "form:<species id>#<form>"; the form part is compared
                    // with each form name lower-cased and spaces turned to underscores, so a form
                    // named "Alola" matches "alola".
                    int h = rest.indexOf('#');
                    if (h < 0) break;
                    Species s = PokemonSpecies.getByIdentifier(class_2960.method_12829(rest.substring(0, h)));
                    if (s == null) break;
                    String fn = rest.substring(h + 1);
                    // A species with no forms is checked against its standard form; only the first
                    // match is added, and no match adds nothing.
                    List<FormData> forms = s.getForms().isEmpty() ? List.of(s.getStandardForm()) : s.getForms();
                    for (FormData f : forms) {
                        if (f.getName().toLowerCase(Locale.ROOT).replace(" ", "_").equals(fn)) {
                            data.get("pokemon").add(new Entry(s.getTranslatedName().getString(), f.getName(), s, mon(s, f)));
                            break;
                        }
                    }
                }
                case "move" -> {
                    // Unknown moves are still listed under their raw name with a null ref, so the
                    // detail pane falls back to the no-description text.
                    MoveTemplate mt = Moves.getByName(rest);
                    data.get("moves").add(new Entry(mt == null ? rest : mt.getDisplayName().getString(), "", mt, null));
                }
                case "ability" -> {
                    AbilityTemplate a = abilities.get(rest);
                    data.get("abilities").add(new Entry(a == null ? rest : class_2561.method_43471(a.getDisplayName()).getString(), "", a, null));
                }
                case "item" -> {
                    // Items missing from the registry are dropped; the stack kept in ref is reused
                    // for drawing and the hover tooltip.
                    class_2960 id = class_2960.method_12829(rest);
                    if (id != null && class_7923.field_41178.method_10250(id))
                        data.get("items").add(new Entry(class_7923.field_41178.method_10223(id).method_7848().getString(), "", new class_1799(class_7923.field_41178.method_10223(id)), null));
                }
                // sub keeps the raw gimmick kind so icon() can pick its drawing.
                case "gimmick" -> data.get("gimmicks").add(new Entry(class_2561.method_43471("mirrortrainers.gui.g_" + rest).getString(), rest, null, null));
                // Fusion entries share one label; their sub matches none of icon()'s named cases,
                // so they get the default drawing.
                case "fusion" -> data.get("gimmicks").add(new Entry(class_2561.method_43471("mirrortrainers.gui.g_fusion").getString(), rest, null, null));
            }
        }
    }

    /**
     * Builds the tag PokeView.drawModel reads: species id, primary type name and the form's aspect
     * strings.
     */
    private static class_2487 mon(Species s, FormData f) {
        class_2487 m = new class_2487();
        m.method_10582("Species", s.getResourceIdentifier().toString());
        m.method_10582("Types", f.getPrimaryType().getName());
        class_2499 asp = new class_2499();
        for (String a : f.getAspects()) asp.add(class_2519.method_23256(a));
        m.method_10566("Asp", asp);
        return m;
    }

    @Override
    protected void build() {
        // Cleared first so the list holds only buttons from the latest call, which refreshTabs
        // indexes by tab.
        tabButtons.clear();
        for (int i = 0; i < TABS.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int ti = i;
            int n = data.get(TABS[i]).size();
            // Tabs sit 92 px apart and are 88 px wide; clicking one resets scroll and selection
            // and asks drawContent to restart the slide-in.
            class_4185 b = method_37063(class_4185.method_46430(
                            class_2561.method_43471("mirrortrainers.gui.tab_" + TABS[i]).method_10852(class_2561.method_43470(" (" + n + ")")),
                            x -> {
                                tab = ti;
                                scroll = 0;
                                selIdx = 0;
                                resetT = true;
                                refreshTabs();
                            })
                    .method_46434(px + 10 + i * 92, py + 20, 88, 16).method_46431());
            tabButtons.add(b);
        }
        refreshTabs();
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"), b -> send("r_open"))
                .method_46434(px + 10, py + ph - 26, 70, 20).method_46431());
    }

    /**
     * Sets field_22763 false only on the current tab's button and marks it with sel, keeping
     * button index and tab index in step.
     */
    private void refreshTabs() { for (int i = 0; i < tabButtons.size(); i++) { tabButtons.get(i).field_22763 = i != tab; sel(tabButtons.get(i), i == tab); } }

    private int cols() { return switch (TABS[tab]) { case "pokemon" -> 6; case "moves", "abilities" -> 1; case "items" -> 15; default -> 1; }; }

    private int tileW() { return switch (TABS[tab]) { case "pokemon" -> 74; case "moves", "abilities" -> 196; case "items" -> 29; default -> 428; }; }

    private int tileH() { return switch (TABS[tab]) { case "pokemon" -> 88; case "items" -> 29; case "gimmicks" -> 40; default -> 16; }; }

    /**
     * Rows that fit in 176 px: pokemon 2, items 6, gimmicks 4, moves and abilities 11.
     */
    private int visRows() { return 176 / tileH(); }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        // Runs on the first frame after a tab switch, restarting the slide-in from this time and
        // clearing hover glow left by the previous layout.
        if (resetT) { tabT0 = t; resetT = false; Arrays.fill(hov, 0f); }
        int x0 = px + 10, y0 = py + 42;
        List<Entry> list = data.get(TABS[tab]);
        if (list.isEmpty())
            g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.nothing_banned").method_27692(class_124.field_1080), px + pw / 2, y0 + 70, 0xAAAAAA);
        int cols = cols(), tw = tileW(), th = tileH(), vis = visRows();
        // Ceiling division: 13 items in 6 columns gives 3 rows.
        int totalRows = (list.size() + cols - 1) / cols;
        // Wheel and keys change scroll without limits, so it is clamped here; 3 rows with 2
        // visible allows scroll 0 or 1.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, totalRows - vis)));
        class_1799 hoverStack = null;
        hoverIdx = -1;
        for (int r = 0; r < vis; r++) {
            for (int c = 0; c < cols; c++) {
                int idx = (scroll + r) * cols + c;
                // Only ends this row, but later rows have larger indices and stop at once too.
                if (idx >= list.size()) break;
                Entry e = list.get(idx);
                int x = x0 + c * tw, y = y0 + r * th;
                int hi = Math.min(hov.length - 1, r * cols + c);
                boolean hot = Ui.inside(mx, my, x, y, tw - 3, th - 3);
                // Moves the glow a quarter of the way toward 1 or 0 each frame, giving an eased
                // fade.
                hov[hi] += ((hot ? 1f : 0f) - hov[hi]) * 0.25f;
                float hh = hov[hi];
                // Each slot starts 0.8 time units after the previous one and slides 10 px up over
                // 7 units; slot 5 holds at 10 px until 4 units after the switch and lands at 11.
                float slide = Math.max(0f, 1f - Math.max(0f, (t - tabT0 - (r * cols + c) * 0.8f) / 7f));
                g.method_51448().method_22903();
                // Hover lifts a tile up to 2 px; the push here is balanced by the pop after the
                // switch.
                g.method_51448().method_46416(0, -hh * 2f + slide * 10f, 0);
                if (hh > 0.03f && !"gimmicks".equals(TABS[tab]))
                    g.method_25294(x - 2, y - 2, x + tw, y + th, Ui.argb(0xE74C3C, (int) (42 * hh)));
                switch (TABS[tab]) {
                    case "pokemon" -> {
                        g.method_25294(x, y, x + tw - 3, y + th - 3, Ui.argb(0xE74C3C, 96));
                        g.method_25294(x + 1, y + 1, x + tw - 4, y + th - 4, 0xF0151A2A);
                        PokeView.drawModel(g, e.mon(), x + 2, y + 2, tw - 7, 58, t, true);
                        g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(e.label(), tw - 8)), x + 3, y + 63, 0xFFFFFF, false);
                        if (!e.sub().isEmpty())
                            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(e.sub(), tw - 8)), x + 3, y + 73, 0xFFAA55, false);
                        g.method_51439(field_22793, class_2561.method_43470("✖"), x + tw - 14, y + 4, 0xFF4444, true);
                    }
                    case "items" -> {
                        // Items test hover against their own 2 px margin rather than hot's 3 px.
                        g.method_25294(x, y, x + tw - 2, y + th - 2, Ui.inside(mx, my, x, y, tw - 2, th - 2) ? 0xA0402020 : 0x80301818);
                        class_1799 st = (class_1799) e.ref();
                        g.method_51427(st, x + 5, y + 5);
                        g.method_51439(field_22793, class_2561.method_43470("✖"), x + tw - 10, y + th - 12, 0xFF4444, false);
                        // Kept for the end of the frame so the tooltip draws above every tile.
                        if (Ui.inside(mx, my, x, y, tw - 2, th - 2)) hoverStack = st;
                    }
                    case "gimmicks" -> {
                        g.method_25294(x, y, x + tw - 6, y + th - 4, 0xA0401818);
                        g.method_25294(x, y, x + 3, y + th - 4, 0xFFE74C3C);
                        icon(g, e.sub(), x + 24, y + (th - 4) / 2, t);
                        g.method_51439(field_22793, class_2561.method_43470(e.label()).method_27692(class_124.field_1067), x + 50, y + 8, 0xFFFFFF, true);
                        g.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.state_banned"), x + 50, y + 22, 0xFF6666, false);
                    }
                    default -> { // moves / abilities list
                        // Moves are tinted by their type colour; abilities and unknown moves use a
                        // fixed red.
                        int col = e.ref() instanceof MoveTemplate mt ? GymTypeColor.of(mt.getElementalType().getName()) : 0xB06060;
                        boolean on = idx == selIdx;
                        g.method_25294(x, y, x + tw - 3, y + th - 2, Ui.argb(col, on ? 176 : 112));
                        if (on) g.method_25294(x, y, x + 2, y + th - 2, 0xFFFFFFFF);
                        g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(e.label(), tw - 22)), x + 5, y + 4, 0xFFFFFF, false);
                        g.method_51439(field_22793, class_2561.method_43470("✖"), x + tw - 14, y + 4, 0xFF5555, false);
                        if (hot) hoverIdx = idx;
                    }
                }
                g.method_51448().method_22909();
            }
        }
        // detail pane for moves & abilities (hover, falling back to the selected row)
        if (TABS[tab].equals("moves") || TABS[tab].equals("abilities")) {
            // Hover wins over the clicked row, so the pane previews while the selection stays put.
            int shown = hoverIdx >= 0 ? hoverIdx : selIdx;
            // The pane starts 6 px right of the list column and spans to 20 px short of the
            // panel's right edge, matching the list height.
            if (shown >= 0 && shown < list.size())
                detail(g, list.get(shown), x0 + tw + 6, y0, px + pw - 20 - (x0 + tw + 6), vis * th - 2);
        }
        // The bar gets total and visible row counts so its thumb and press results are in rows.
        bar.set(px + pw - 14, y0, vis * th - 2, totalRows, vis);
        bar.draw(g, scroll, -1);

        if (noBag) {
            g.method_25294(px + 90, py + ph - 26, px + pw - 10, py + ph - 6, 0x80402010);
            String rule = class_2561.method_43471("mirrortrainers.gui.no_bag_rule").getString();
            // Width between the banner's left inset and the right margin; with pw 474 that is 362
            // px.
            int availW = pw - 10 - 90 - 12;
            int ruleW = Math.max(1, field_22793.method_1727(rule));
            // Scales only down: a 400 px rule in 362 px gives about 0.905; the Math.max above
            // keeps the division from reaching zero.
            float rk = Math.min(1f, availW / (float) ruleW);
            g.method_51448().method_22903();
            // The baseline moves up 4 px at full scale, less when scaled down, to stay centred in
            // the 20 px banner.
            g.method_51448().method_46416(px + 96, py + ph - 16 - Math.round(4 * rk), 0);
            g.method_51448().method_22905(rk, rk, 1f);
            g.method_51439(field_22793, class_2561.method_43470(rule), 0, 0, 0xFFC27A, false);
            g.method_51448().method_22909();
        }
        // Drawn last so the item tooltip covers the banner and the scroll bar.
        if (hoverStack != null) g.method_51446(field_22793, hoverStack, mx, my);
    }

    // Move- and ability-detail pane: name heading, type chip, stats and a description
    // wrapped to the pane’s width.
    private void detail(class_332 g, Entry e, int x, int y, int w, int h) {
        g.method_25294(x, y, x + w, y + h, 0xB0101624);
        g.method_25294(x, y, x + w, y + 2, 0xFFE74C3C);
        // tx, tw and ty track the text column; ty moves down after each block so later parts
        // stack.
        int tx = x + 8, tw = w - 16, ty = y + 10;
        g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(e.label(), tw)).method_27692(class_124.field_1067), tx, ty, 0xFFFFFF, true);
        ty += 14;
        String desc = "";
        if (e.ref() instanceof MoveTemplate mt) {
            String type = mt.getElementalType().getName();
            int col = GymTypeColor.of(type);
            // Upper-cases the first letter, "fire" becomes "Fire"; an empty type name yields an
            // empty chip.
            String tn = type.isEmpty() ? "" : Character.toUpperCase(type.charAt(0)) + type.substring(1);
            int cw = field_22793.method_1727(tn) + 10;
            g.method_25294(tx, ty, tx + cw, ty + 12, Ui.argb(col, 224));
            g.method_51439(field_22793, class_2561.method_43470(tn), tx + 5, ty + 2, 0xFFFFFF, true);
            ty += 18;
            double pow = mt.getPower(), acc = mt.getAccuracy();
            // Power of zero or less and accuracy outside 1 to 100 show "-" instead of a number.
            String st = "PWR " + (pow > 0 ? (int) pow : "-") + "   ACC "
                    + (acc > 0 && acc <= 100 ? (int) Math.round(acc) : "-") + "   PP " + mt.getPp();
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(st, tw)), tx, ty, 0xFFD166, false);
            ty += 14;
            desc = TbData.moveDesc(mt.getName().toLowerCase(Locale.ROOT));
        } else if (e.ref() instanceof AbilityTemplate a) {
            // The ability description is used only when the translation key exists, leaving desc
            // empty otherwise.
            String k = "cobblemon.ability." + a.getName().toLowerCase(Locale.ROOT) + ".desc";
            if (class_1074.method_4663(k)) desc = class_1074.method_4662(k);
        }
        g.method_25294(tx, ty - 2, tx + tw, ty - 1, 0x40FFFFFF);
        ty += 4;
        if (desc.isEmpty()) desc = class_2561.method_43471("mirrortrainers.gui.no_desc").getString();
        // Lines are 10 px apart with a 6 px bottom margin; at least one line is drawn even when
        // little room is left.
        int maxLines = Math.max(1, (y + h - 6 - ty) / 10);
        List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(desc), tw);
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++)
            g.method_51430(field_22793, lines.get(i), tx, ty + i * 10, 0xDDE3F0, false);
    }

    // Shape helpers for the gimmick icons: filled discs, diamonds and bars drawn
    // row by row with plain fills, no textures.
    static void disc(class_332 g, float cx, float cy, float rx, float ry, int argb) {
        // Draws rows from -ry to ry-1 with half-widths from the ellipse equation; with rx = ry =
        // 10, row 6 is 8 px each side. A radius under 1 draws nothing, so k never divides by zero.
        for (int yy = (int) -ry; yy < (int) ry; yy++) {
            float k = yy / ry;
            float half = rx * (float) Math.sqrt(Math.max(0f, 1f - k * k));
            g.method_25294((int) (cx - half), (int) (cy + yy), (int) (cx + half), (int) (cy + yy) + 1, argb);
        }
    }

    /**
     * Draws 2r+1 rows, each 2(r-|yy|)+1 px wide; with r = 5 the middle row is 11 px.
     */
    static void diamond(class_332 g, float cx, float cy, int r, int argb) {
        for (int yy = -r; yy <= r; yy++)
            g.method_25294((int) cx - (r - Math.abs(yy)), (int) cy + yy,
                    (int) cx + (r - Math.abs(yy)) + 1, (int) cy + yy + 1, argb);
    }

    static void icon(class_332 g, String kind, int cx, int cy, float t) {
        // p swings between 0 and 1 as t advances, driving the pulsing sizes and alphas.
        float p = 0.5f + 0.5f * (float) Math.sin(t * 0.10f);
        switch (kind) {
            case "mega" -> {
                // pulsing glow with nested diamonds
                disc(g, cx, cy, 15 + p, 15 + p, 0x30FF6AD5);
                diamond(g, cx, cy, 13, 0xFFB0307A);
                diamond(g, cx, cy, 10, 0xFFFF6AD5);
                diamond(g, cx, cy, 5, 0xFFFFFFFF);
                g.method_25294(cx - 15, cy - 1, cx + 16, cy + 1, 0x80FFFFFF);
            }
            case "tera" -> {
                // crystal: blue diamond with a shaded face and a glint
                diamond(g, cx, cy, 14, 0xFF2A7FB0);
                diamond(g, cx, cy, 11, 0xFF5CC8FF);
                // The shaded face narrows by one pixel every two rows toward the middle.
                for (int yy = -9; yy <= 0; yy++)   // shade one face
                    g.method_25294(cx - 9 + (yy + 9) / 2, cy + yy, cx - 2, cy + yy + 1, 0x60FFFFFF);
                g.method_25294(cx - 2, cy - 14, cx, cy + 14, 0x50FFFFFF);
                g.method_25294(cx + 4, cy - 6, cx + 7, cy - 3, Ui.argb(0xFFFFFF, (int) (120 + 120 * p)));
            }
            case "zmove" -> {
                // Z glyph over a pulsing glow
                disc(g, cx, cy, 16, 16, Ui.argb(0xFFD166, (int) (28 + 30 * p)));
                g.method_25294(cx - 10, cy - 11, cx + 11, cy - 7, 0xFFFFD166);
                g.method_25294(cx - 10, cy + 7, cx + 11, cy + 11, 0xFFFFD166);
                // The Z's diagonal moves one pixel left and one down per step, joining the two
                // bars.
                for (int i = 0; i < 14; i++)
                    g.method_25294(cx + 7 - i, cy - 7 + i, cx + 11 - i, cy - 6 + i, 0xFFFFA43A);
            }
            case "dynamax" -> {
                // red pulsing orb with a highlight and a band
                disc(g, cx, cy, 15 + p * 2, 15 + p * 2, 0x40FF3355);
                disc(g, cx, cy, 12, 12, 0xFFD02848);
                disc(g, cx - 3, cy - 3, 6, 6, 0xFFFF7A90);
                g.method_25294(cx - 15, cy + 3, cx + 16, cy + 6, 0xA0FFFFFF);
            }
            default -> { // two overlapping discs with a bright center
                disc(g, cx - 6, cy, 11, 11, 0xB07A4AFF);
                disc(g, cx + 6, cy, 11, 11, 0xB0FF6AD5);
                disc(g, cx, cy, 4, 8, 0xE0FFFFFF);
            }
        }
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        // A non-negative result is a new scroll row from the bar, which takes the click first.
        int nb = bar.press(mx, my, scroll);
        if (nb >= 0) { scroll = nb; return true; }
        // select a move/ability row; the detail pane follows the selection
        if (TABS[tab].equals("moves") || TABS[tab].equals("abilities")) {
            if (button == 0) {
                // Uses the fixed 16 px rows and 196 px column of these tabs; division truncates
                // toward zero, so the my check keeps clicks just above the list from counting as
                // row 0.
                int row = ((int) my - (py + 42)) / 16, col0 = (int) mx - (px + 10);
                if (my >= py + 42 && col0 >= 0 && col0 < 196 && row >= 0 && row < visRows()) {
                    // These tabs have one column, so the row plus scroll is the list index.
                    int idx = scroll + row;
                    if (idx < data.get(TABS[tab]).size()) { selIdx = idx; return true; }
                }
            }
        }
        return super.click(mx, my, button);
    }
    /**
     * Drags count only once the bar has been pressed; otherwise they pass on.
     */
    @Override protected boolean drag(double mx, double my) { if (!bar.dragging()) return false; scroll = bar.to(my); return true; }
    @Override protected void release() { bar.release(); }
    /**
     * Wheel up lowers scroll; going past either end is clamped on the next draw.
     */
    @Override protected boolean scroll(double mx, double my, double v) { scroll -= (int) Math.signum(v); return true; }

    @Override
    public boolean method_25404(int key, int sc, int mod) {
        // One pair of key codes scrolls a row forward and the other pair a row back, with the same
        // clamping on draw.
        if (key == 264 || key == 267) { scroll++; return true; }
        if (key == 265 || key == 266) { scroll--; return true; }
        return super.method_25404(key, sc, mod);
    }
}
