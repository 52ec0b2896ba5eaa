/*
 * Lets the player pick a ranked team from a list of candidates sent by the server, then sends the
 * chosen ids back. The constructor reads the mode, the team-size bounds, the candidates and the
 * pre-selection from a compound tag. Clicks add or remove ids in an insertion-ordered set, so pick
 * order is kept. After each click, update() enables the save button only while the count lies in
 * min..size. Each frame, drawContent draws the paged rows, the slot dots, a preview of the focused
 * candidate and the picked-team strip. The page index is shared by scroll, click and drawPager.
 */
package de.brirozo.mirrortrainers.client;

import de.brirozo.mirrortrainers.gym.GymTypes;

import java.util.ArrayList;
import java.util.HashMap;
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
import net.minecraft.class_4185;

/**
 * Team selection for the ranked modes. Picked members are numbered in pick order, and the
 * team can only be saved once its size lies between the mode's minimum and maximum.
 */
public class RankedTeamScreen extends GymScreenBase {

    /**
     * Each row is ROW pixels apart but the card itself is ROW-3 tall, which leaves a 3px gap;
     * click() uses the same row geometry for hit-testing.
     */
    private static final int ROW = 28, LISTW = 250;
    /**
     * PER is the number of rows per page and also the length of hov and hv, which are indexed by
     * row slot on the page rather than by candidate.
     */
    private static final int PER = 6;

    @Override
    protected String menuTrack() {
        return "mirrortrainers:music.menu_ranked";
    }

    private final String mode;
    /**
     * size is the maximum team size and min the minimum; when Min is absent the constructor sets
     * min to size, so an exact count is required.
     */
    private final int size, min;
    private final boolean auto;
    private int page = 0;
    /**
     * Eased hover values for the pager arrows, index 0 for previous and 1 for next.
     */
    private final float[] pagerHov = new float[2];
    private final List<class_2487> cands = new ArrayList<>();
    /**
     * Insertion order is the pick order used by orderOf, the slot dots and the strip; deselecting
     * and picking again moves an id to the end.
     */
    private final Set<String> chosen = new LinkedHashSet<>();
    /**
     * Last hovered candidate; it stays focused after the pointer leaves the list.
     */
    private class_2487 focus;
    /**
     * Red notice above the buttons; click() sets it on a refused pick and clears it on a
     * successful toggle.
     */
    private String msg = "";
    /**
     * Assigned in build(); update() writes to it, so update() must not run before build().
     */
    private class_4185 save;

    public RankedTeamScreen(class_2487 data) {
        super(class_2561.method_43471("mirrortrainers.gui.rteam_title"), 474, 262);
        this.mode = data.method_10558("Mode");
        this.size = data.method_10550("Size");
        // Without a Min entry, min equals size, so only a full team can be saved.
        this.min = data.method_10545("Min") ? data.method_10550("Min") : size;
        this.auto = data.method_10577("Auto");
        // Any mode other than casual or doubles gets the blue accent, matching the singles title
        // chosen in drawContent.
        this.accent = mode.equals("casual") ? 0x4CD9A0 : mode.equals("doubles") ? 0xFF8A3D : 0x3FA9F5;
        // NBT list type 10 is compound tags; the later Sel list is read as type 8, string tags.
        // Pre-selected ids keep Sel's order, and duplicates collapse in the set.
        for (class_2520 t : data.method_10554("Cands", 10)) cands.add((class_2487) t);
        // pre-select the server's listed ids that are usable, up to the team size
        for (class_2520 t : data.method_10554("Sel", 8))
            for (class_2487 c : cands)
                if (c.method_10558("Id").equals(t.method_10714()) && c.method_10577("Ok") && chosen.size() < size)
                    chosen.add(c.method_10558("Id"));
    }

    @Override
    protected void build() {
        // The buttons sit 26px above the panel's bottom edge; the spark emitter in drawContent
        // uses the same height.
        int by = py + ph - 26;
        // The save handler writes the chosen ids in pick order as string tags, adds the mode and
        // sends r_save_team; it does not close the screen itself.
        save = this.method_37063(class_4185.method_46430(
                class_2561.method_43471("mirrortrainers.gui.save_team").method_27692(class_124.field_1060),
                b -> {
                    class_2499 ids = new class_2499();
                    for (String s : chosen) ids.add(class_2519.method_23256(s));
                    class_2487 data = new class_2487();
                    data.method_10566("Ids", ids);
                    data.method_10582("Mode", mode);
                    send("r_save_team", data);
                    Ui.chime();
                }).method_46434(px + 10, by, 100, 20).method_46431());
        // Back only sends r_open.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("mirrortrainers.gui.back"), b -> send("r_open"))
                .method_46434(px + 116, by, 70, 20).method_46431());
        // Sets the save button's initial state from the ids the constructor pre-selected.
        update();
    }

    private void update() {
        // Both bounds are inclusive: with min 3 and size 6, two picks leave save disabled, and
        // three to six enable it.
        save.field_22763 = chosen.size() >= min && chosen.size() <= size;
    }

    private int pages() {
        // Ceiling division with a floor of one page: 13 candidates give (13+5)/6 = 3 pages, and 0
        // candidates still give 1.
        return Math.max(1, (cands.size() + PER - 1) / PER);
    }

    // sparks, per-row hover state and pick animation
    private final Sparks fx = new Sparks(80);
    /**
     * hov eases toward 1 while a row is hovered or selected; because it is indexed by row slot,
     * the value carries over to whatever sits in that slot after a page change.
     */
    private final float[] hov = new float[PER];
    private final float[] hv = new float[PER];          // hover-only fade
    /**
     * Only clicks record a time here; pre-selected ids fall back to 0, so their pop and strip
     * animations appear already finished.
     */
    private final Map<String, Long> pickedAt = new HashMap<>(); // pick time, drives the spring-pop
    /**
     * lastReadyFx limits ready sparks to one every 140 ms; wasReady lets the ready burst fire only
     * on the frame the team becomes valid.
     */
    private long lastReadyFx = 0;
    private boolean wasReady = false;

    // server Why is "Name: reason" for unusable rows; the name is already shown, so only the
    // reason is worth the width
    private static String reasonOf(class_2487 c) {
        // Example: Name "Zed" with Why "Zed: too strong" yields "too strong"; when Why lacks the
        // prefix it is returned whole.
        String why = c.method_10558("Why");
        String pre = c.method_10558("Name") + ": ";
        return why.startsWith(pre) ? why.substring(pre.length()) : why;
    }

    /**
     * Walks the set in insertion order and returns the zero-based pick position, or -1 when the id
     * is not chosen.
     */
    private int orderOf(String id) {
        int i = 0;
        for (String c : chosen) {
            if (c.equals(id)) return i;
            i++;
        }
        return -1;
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        // Wall-clock time drives the pick pops and the row sheen; the other animations use t.
        long now = System.currentTimeMillis();
        // The frame delta is taken once here and passed to fx.draw at the end of the frame.
        float dt = fx.dt();

        class_2561 modeT = class_2561.method_43471(mode.equals("casual") ? "mirrortrainers.gui.mode_casual"
                : mode.equals("doubles") ? "mirrortrainers.gui.mode_doubles" : "mirrortrainers.gui.mode_singles")
                .method_27692(class_124.field_1067);
        g.method_51439(field_22793, modeT, px + 10, py + 22, 0xFFFFFF, true);
        // slot dots, right-aligned; a burst and chime fire once the team becomes valid
        boolean ready = chosen.size() >= min && chosen.size() <= size;
        // Dots are right-aligned at the list's edge, 14px apart: the last dot sits at LISTW-12,
        // and with size 6 the first sits 70px to its left.
        for (int i = 0; i < size; i++) {
            int bx = px + 10 + LISTW - 12 - (size - 1 - i) * 14;
            // Dots fill from the left by count and are numbered 1..n; they do not track which
            // member was picked.
            boolean on = i < chosen.size();
            g.method_25294(bx - 1, py + 21, bx + 11, py + 33, Ui.argb(on ? (ready ? 0x55FF7A : accent) : 0x3A4560, 0xFF));
            g.method_25294(bx, py + 22, bx + 10, py + 32, on ? Ui.argb(ready ? 0x1E6B36 : accent, 0x8C) : 0xFF10162A);
            if (on) g.method_51439(field_22793, class_2561.method_43470(String.valueOf(i + 1)), bx + 3, py + 23, -1, false);
        }
        // The burst and chime fire on the invalid-to-valid transition, and again each time the
        // team becomes valid after dropping below min.
        if (ready && !wasReady) {
            fx.burst(px + 10 + LISTW - 14, py + 27, 0x55FF7A, 16, 60f);
            Ui.chime();
        }
        wasReady = ready;

        int x = px + 10, y0 = py + 38;
        if (cands.isEmpty()) {
            // empty state
            g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.party_empty")
                    .method_27692(class_124.field_1080), x + LISTW / 2, y0 + 40, 0xAAAAAA);
        }
        // list backdrop with a travelling accent beam along its top edge
        if (!cands.isEmpty()) {
            // Backdrop height follows the rows actually on this page: 13 candidates on the third
            // page (page 2) give 13-12 = 1 row.
            int rowsN = Math.min(PER, cands.size() - page * PER);
            g.method_25294(x - 4, y0 - 4, x + LISTW + 4, y0 + rowsN * ROW, Ui.argb(0x000000, 70));
            g.method_25294(x - 4, y0 - 4, x + LISTW + 4, y0 - 3, Ui.argb(accent, 90));
            // The beam runs over LISTW+40 positions shifted left by 20, so it enters and leaves
            // off-edge; the next line clips it to the backdrop.
            int gx = (x - 4) + (int) ((t * 3) % (LISTW + 40)) - 20;
            int ga1 = Math.max(x - 4, gx), ga2 = Math.min(x + LISTW + 4, gx + 24);
            if (ga2 > ga1) g.method_25294(ga1, y0 - 4, ga2, y0 - 3, Ui.argb(accent, 255));
        }
        for (int i = 0; i < PER && page * PER + i < cands.size(); i++) {
            class_2487 c = cands.get(page * PER + i);
            int y = y0 + i * ROW;
            boolean ok = c.method_10577("Ok"), sel = chosen.contains(c.method_10558("Id"));
            boolean hover = Ui.inside(mx, my, x, y, LISTW, ROW - 3);
            // Focus is only replaced on hover and is never cleared here, so the preview keeps the
            // last hovered row.
            if (hover) focus = c;
            // Each frame moves the value 30% of the remaining distance toward its target.
            hov[i] += (((hover || sel) ? 1f : 0f) - hov[i]) * 0.30f;       // selected rows keep the wash
            hv[i] += ((hover ? 1f : 0f) - hv[i]) * 0.30f;                  // hover slide/stripe/underline
            // rows slide in one after another
            float in = Ui.ease((t * 50f - i * 60) / 320f);
            if (in <= 0f) continue;
            int ia = (int) (255 * in);
            g.method_51448().method_22903();
            // The row slides in from 26px left and is nudged up to 3px right on hover; popped at
            // the end of the loop.
            g.method_51448().method_46416(Math.round((1f - in) * -26f) + Math.round(hv[i] * 3f), 0f, 0f);
            // dark card body with an accent gradient; selected rows get a stronger wash
            int bgc = sel ? accent : 0x2A3350;
            g.method_25294(x, y, x + LISTW, y + ROW - 3, Ui.argb(0x0E1426, (int) (235 * in)));
            // Selected rows start the gradient at alpha 112 and others at 28; hover adds up to 32.
            g.method_25296(x, y, x + LISTW, y + ROW - 3, Ui.argb(bgc, (int) ((sel ? 112 : 28) * in + hov[i] * 32)),
                    Ui.argb(bgc, (int) (10 * in)));
            // left accent bar, widens on hover; dimmed for unusable rows
            g.method_25294(x, y, x + 3 + Math.round(hv[i] * 3f), y + ROW - 3,
                    Ui.argb(ok ? (sel ? 0xFFFFFF : accent) : 0x884444, ok ? ia : ia / 2));
            if (hv[i] > 0.04f) {
                // sheen stripe sweeping across the row
                int bxh = x + (int) ((now / 7 + i * 13) % (LISTW + 40)) - 20;
                int h1 = Math.max(x + 3, bxh), h2 = Math.min(x + LISTW, bxh + 18);
                if (h2 > h1) g.method_25294(h1, y, h2, y + ROW - 3, Ui.argb(0xFFFFFF, (int) (26 * hv[i])));
                // bottom underline draws in from the accent rail
                g.method_25294(x + 3, y + ROW - 4, x + 3 + Math.round((LISTW - 3) * hv[i]), y + ROW - 3,
                        Ui.argb(ok ? accent : 0x884444, (int) (230 * hv[i])));
            }
            if (sel) {  // frame selected rows
                g.method_25294(x + 3, y, x + LISTW, y + 1, Ui.argb(accent, (int) (230 * in)));
                g.method_25294(x + 3, y + ROW - 4, x + LISTW, y + ROW - 3, Ui.argb(accent, (int) (230 * in)));
            }
            // order badge: spring-pop on pick; selected rows show their pick-order number
            int bx = x + 12, by = y + 12;
            int ord = sel ? orderOf(c.method_10558("Id")) : -1;
            long pa = pickedAt.getOrDefault(c.method_10558("Id"), 0L);
            // pop rises from 0 to 1 over 320 ms after a pick; unselected rows use 1.
            float pop = sel ? Math.min(1f, (now - pa) / 320f) : 1f;
            // The curve gives 0.4 at pop 0 and 1 at pop 1, overshooting in between: pop 0.5 gives
            // 1-0.275+0.3 = 1.025, so pk is about 1.015.
            float pk = sel ? 0.4f + 0.6f * (1f + 2.2f * (pop - 1f) * (pop - 1f) * (pop - 1f)
                    + 1.2f * (pop - 1f) * (pop - 1f)) : 1f;
            // At the smallest scale 8*0.4 rounds to 3, which also matches the floor of 3.
            int rad = Math.max(3, Math.round(8 * pk));
            int bcol = sel ? Ui.argb(accent, ia) : ok ? 0xFF1C2438 : 0xFF2A1A1A;
            // The two overlapping rectangles, each inset by one pixel on a different axis, form a
            // square with notched corners.
            g.method_25294(bx - rad, by - rad + 1, bx + rad, by + rad - 1, bcol);
            g.method_25294(bx - rad + 1, by - rad, bx + rad - 1, by + rad, bcol);
            if (sel) g.method_25294(bx - rad + 1, by - rad + 1, bx + rad - 1, by - rad + 2, Ui.argb(0xFFFFFF, 90));
            else g.method_25294(bx - rad + 1, by - rad, bx + rad - 1, by - rad + 1, Ui.argb(accent, ok ? 60 + (int) (80 * hv[i]) : 30));
            // The order number appears only after the badge is mostly grown; unusable rows show a
            // cross instead.
            if (sel && pop > 0.6f)
                g.method_51439(field_22793, class_2561.method_43470(String.valueOf(ord + 1)), bx - 2, by - 4, -1, true);
            else if (!ok && ia > 20)
                g.method_51439(field_22793, class_2561.method_43470("\u2715"), bx - 3, by - 4, 0xFFAA5555, false);
            if (ia > 20) {
                String nameS = c.method_10558("Name") + " Lv." + c.method_10550("Level") + (c.method_10577("Shiny") ? " \u2605" : "");
                g.method_51439(field_22793, class_2561.method_43470(nameS), x + 26, y + 3, ok ? -1 : 0xFF777777, true);
                if (c.method_10577("Pc")) {
                    // PC chip: tinted fill, 1px accent rail, scaled label
                    int pcx = x + 26 + field_22793.method_1727(nameS) + 4;
                    g.method_25294(pcx, y + 3, pcx + 14, y + 12, Ui.argb(accent, 70));
                    g.method_25294(pcx, y + 3, pcx + 1, y + 12, Ui.argb(accent, 255));
                    g.method_51448().method_22903();
                    g.method_51448().method_46416(pcx + 3, y + 5, 0);
                    g.method_51448().method_22905(0.65f, 0.65f, 1f);
                    g.method_51439(field_22793, class_2561.method_43470("PC"), 0, 0, Ui.argb(accent, 255) | 0xFF000000, false);
                    g.method_51448().method_22909();
                }
                String held = c.method_10558("Held");
                // A dash stands in when there is no held item.
                g.method_51439(field_22793, class_2561.method_43470(held.isEmpty() ? "\u2013" : "@ " + held), x + 26, y + 14,
                        ok ? 0xFFFFD966 : 0xFF666666, false);
            }
            // type icons right-aligned; unusable rows show the reason in the room left of them
            int ix = x + LISTW - 6;
            // The loop walks types from last to first and moves left by 18px each time, so icons
            // keep their order reading left to right; names that fail GymTypes.valid take no
            // space.
            String[] types = c.method_10558("Types").split(",");
            for (int k = types.length - 1; k >= 0; k--)
                if (GymTypes.valid(types[k])) {
                    ix -= 18;
                    Ui.typeIcon(g, types[k], ix, y + 5, 16);
                }
            // The reason is trimmed to the room between x+130 and 6px before the leftmost icon,
            // with at least 20px.
            if (!ok && ia > 20)
                g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(reasonOf(c),
                        Math.max(20, ix - 6 - (x + 130)))), x + 130, y + 14, 0xFFFF7777, false);
            // Matches the push at the start of this row, so the slide offset does not leak into
            // later drawing.
            g.method_51448().method_22909();
        }
        // pager under the rows; hidden when everything fits on one page
        drawPager(g, mx, my, x, y0 + PER * ROW + 2);
        // detail preview of the focused candidate on the right
        if (focus != null && !cands.contains(focus)) focus = null;
        // When nothing is focused, the first candidate is previewed.
        if (focus == null && !cands.isEmpty()) focus = cands.get(0);
        // The preview column is 196px wide, inset 10px from the panel's right edge; the strip
        // below uses the same column.
        int dx = px + pw - 10 - 196;
        if (focus != null) PokeView.draw(g, focus, dx, py + 36, t, accent);

        // picked team strip: cards sized to fit 196px, each pops in on pick;
        // empty slots pulse in the accent color
        int gap = 4;
        int sy = py + 192;
        // Card size fits size cards with 4px gaps into 196px, capped at 32px (38px for teams of
        // three or fewer): size 6 gives (196-20)/6 = 29, size 3 gives min(38, 62) = 38.
        // Math.max(1, size) avoids dividing by zero.
        int S = Math.min(size > 3 ? 32 : 38, (196 - (Math.max(1, size) - 1) * gap) / Math.max(1, size));
        int k = 0;
        for (String id : chosen) {
            class_2487 m = null;
            // The last matching candidate wins; an id with no match leaves its slot blank but
            // still advances k.
            for (class_2487 c : cands) if (c.method_10558("Id").equals(id)) m = c;
            int sx = dx + k * (S + gap);
            if (m != null) {
                long pa = pickedAt.getOrDefault(id, 0L);
                float pp = Math.min(1f, (now - pa) / 380f);
                // The scale goes from 0.2 to 1 over 380 ms with the same overshooting cubic as the
                // badge.
                float sc = 0.2f + 0.8f * (1f + 2.0f * (pp - 1f) * (pp - 1f) * (pp - 1f) + 1.1f * (pp - 1f) * (pp - 1f));
                // The card is scaled about its centre (height S+10) by translating there, scaling,
                // and translating back.
                float mx2 = sx + S / 2f, my2 = sy + (S + 10) / 2f;
                g.method_51448().method_22903();
                g.method_51448().method_46416(mx2, my2, 0);
                g.method_51448().method_22905(sc, sc, 1f);
                g.method_51448().method_46416(-mx2, -my2, 0);
                PokeView.drawBrief(g, m, sx, sy, S, t, accent);
                g.method_51448().method_22909();
            }
            k++;
        }
        // The remaining slots up to size are drawn as empty.
        for (; k < size; k++) {
            int sx = dx + k * (S + gap);
            // empty slot: dashed outline pulsing in and out
            int pulse = (int) (50 + 30 * Math.sin(t * 0.15f + k));
            // Dashes are 2px on and 2px off, clipped to the card edge.
            for (int e = 0; e < S; e += 4) {
                g.method_25294(sx + e, sy, sx + Math.min(S, e + 2), sy + 1, Ui.argb(accent, pulse));
                g.method_25294(sx + e, sy + S + 9, sx + Math.min(S, e + 2), sy + S + 10, Ui.argb(accent, pulse));
            }
            for (int e = 0; e < S + 10; e += 4) {
                g.method_25294(sx, sy + e, sx + 1, sy + Math.min(S + 10, e + 2), Ui.argb(accent, pulse));
                g.method_25294(sx + S - 1, sy + e, sx + S, sy + Math.min(S + 10, e + 2), Ui.argb(accent, pulse));
            }
            g.method_25300(field_22793, "+", sx + S / 2, sy + S / 2, Ui.argb(accent, pulse + 40));
        }

        // sparks rise from the save button area while the team is valid
        if (ready && now - lastReadyFx > 140) {
            lastReadyFx = now;
            fx.emit(px + 20 + (float) Math.random() * 80, py + ph - 26, (float) (Math.random() - 0.5) * 8, -20, 1f, 1.2f, 0f, 0x55FF7A, 1);
        }
        if (!fx.isEmpty()) fx.draw(g, dt);

        if (auto) {
            // auto-fill hint, scaled down beside the buttons
            String hint = class_2561.method_43471("mirrortrainers.gui.rteam_auto").getString();
            g.method_51448().method_22903();
            g.method_51448().method_46416(px + 196, py + ph - 20, 0);
            g.method_51448().method_22905(0.68f, 0.68f, 1f);
            // The wrap width is divided by the 0.68 scale, so the scaled text fits in pw-206 real
            // pixels.
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(hint, (int) ((pw - 206) / 0.68f))),
                    0, 0, 0xFF7F8AA8, false);
            g.method_51448().method_22909();
        }
        // The message is trimmed to 258px and centred over the list.
        if (!msg.isEmpty())
            g.method_27534(field_22793, class_2561.method_43470(field_22793.method_27523(msg, 258)).method_27692(class_124.field_1061),
                    px + 10 + LISTW / 2, py + ph - 40, 0xFFFF5555);
    }

    /**
     * Prev/next arrows under the rows, lit when that page exists, with the page label between them.
     */
    private void drawPager(class_332 g, int mx, int my, int x, int y) {
        // With PER or fewer candidates there is one page and no pager is drawn.
        if (cands.size() <= PER) return;
        int n = pages();
        for (int k = 0; k < 2; k++) {
            int bx = k == 0 ? x : x + LISTW - 24;
            // An arrow is lit only when the page it leads to exists.
            boolean on = k == 0 ? page > 0 : page < n - 1;
            boolean hot = on && Ui.inside(mx, my, bx, y, 24, 12);
            pagerHov[k] += ((hot ? 1f : 0f) - pagerHov[k]) * 0.30f;
            g.method_25294(bx - 1, y - 1, bx + 25, y + 13, Ui.argb(on ? accent : 0x3A4560,
                    on ? 0x5A + (int) (pagerHov[k] * 0x96) : 0x3C));
            g.method_25294(bx, y, bx + 24, y + 12, 0xFF10162A);
            g.method_27534(field_22793, class_2561.method_43470(k == 0 ? "<" : ">"), bx + 12, y + 2,
                    on ? -1 : 0xFF5A6480);
        }
        // The label receives the 1-based page, the page count and the total number of candidates.
        String ps = class_2561.method_43469("mirrortrainers.gui.rteam_page", page + 1, n, cands.size()).getString();
        g.method_27534(field_22793, class_2561.method_43470(field_22793.method_27523(ps, LISTW - 60)),
                x + LISTW / 2, y + 2, 0xFFAAB6D4);
    }

    @Override
    protected boolean scroll(double mx, double my, double amount) {
        // Returning false leaves single-page scrolling to the base class.
        if (cands.size() <= PER) return false;
        // Positive amounts go to the previous page; the result is clamped to 0..pages()-1.
        int np = Math.max(0, Math.min(pages() - 1, page - (int) Math.signum(amount)));
        if (np != page) {
            page = np;
            Ui.click();
        }
        // Scrolling is consumed even at the first or last page.
        return true;
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        int x = px + 10, y0 = py + 38;
        // These hitboxes match the arrows drawPager draws at the same y.
        if (cands.size() > PER && button == 0) {
            int pyy = y0 + PER * ROW + 2;
            if (Ui.inside(mx, my, x, pyy, 24, 12) && page > 0) { page--; Ui.click(); return true; }
            if (Ui.inside(mx, my, x + LISTW - 24, pyy, 24, 12) && page < pages() - 1) { page++; Ui.click(); return true; }
        }
        // The hit test uses the rows' resting positions and ignores the slide-in and hover
        // offsets.
        for (int i = 0; i < PER && page * PER + i < cands.size(); i++) {
            int y = y0 + i * ROW;
            if (Ui.inside(mx, my, x, y, LISTW, ROW - 3)) {
                class_2487 c = cands.get(page * PER + i);
                String id = c.method_10558("Id");
                // Deselecting is checked first, so a chosen row can always be removed, even when
                // it is now unusable or the team is full.
                if (chosen.contains(id)) { chosen.remove(id); msg = ""; Ui.click(); }
                else if (!c.method_10577("Ok")) { msg = c.method_10558("Why"); Ui.deny(); }
                else if (chosen.size() >= size) { msg = "Max. " + size; Ui.deny(); }
                else {
                    // The pick time starts the badge pop and the strip card pop.
                    chosen.add(id); pickedAt.put(id, System.currentTimeMillis());
                    fx.burst((float) mx, (float) my, accent, 8, 40f); msg = ""; Ui.click();
                }
                // Runs after every row click, including a refused pick.
                update();
                return true;
            }
        }
        // Clicks outside the rows and the pager go to the base class.
        return super.click(mx, my, button);
    }
}
