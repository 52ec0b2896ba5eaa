/*
 * Shows the gym types as a grid of tiles; clicking a tile selects it and confirm sends that type
 * to the server, either as a first pick or, in change mode, as a change request. Each frame
 * drawContent finds the hovered tile, fires a spark burst and a pitched tick when the hover moves,
 * and eases a per-tile blend toward 0 or 1 that drives lift, glow, icon size and orbiting motes.
 * click repeats the same grid maths from gx(), COLS, TILE and GAP, so a layout change must be made
 * in both. The player's current type is dimmed and refused on click.
 */
package de.brirozo.mirrortrainers.client;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.gym.GymTypes;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_5481;
import net.minecraft.class_746;

/** Type picker: choose an own type, or request a change of it. */
public class PickTypeScreen extends GymScreenBase {
    @Override protected String menuTrack() { return "mirrortrainers:music.menu_gyms"; }
    private final boolean change;
    private final String current;
    /**
     * Index into GymTypes.ALL and GymTypes.COLORS; -1 means nothing chosen yet.
     */
    private int selected = -1;
    /** Confirm button — disabled (greyed) until a type is selected. */
    private class_4185 confirm;

    /**
     * Tile pitch is TILE + GAP = 52, so six columns span 304.
     */
    private static final int TILE = 44, GAP = 8, COLS = 6;

    public PickTypeScreen(boolean change, String current) {
        // Change mode adds 40 to the height to make room for the info panel drawn below the grid.
        super(class_2561.method_43471(change ? "mirrortrainers.gui.change_title" : "mirrortrainers.gui.pick_title"), 344, 268 + (change ? 40 : 0));
        this.change = change;
        // Null becomes empty so the equals checks in drawing and click need no null test; the
        // pick_type packet opens this screen with "".
        this.current = current == null ? "" : current;
    }

    @Override protected void build() {
        confirm = method_37063(class_4185.method_46430(
                        class_2561.method_43471(change ? "mirrortrainers.gui.send_request" : "mirrortrainers.gui.confirm_type").method_27692(class_124.field_1060), b -> {
                    // Kept as a guard even though the button starts disabled.
                    if (selected < 0) return;
                    class_2487 d = new class_2487();
                    d.method_10582("Type", GymTypes.ALL[selected]);
                    send(change ? "request_change" : "pick_type", d);
                    Ui.chime();
                })
                .method_46434(px + pw / 2 - 105, py + ph - 30, 100, 20).method_46431());
        confirm.field_22763 = false; // greyed until a type is selected
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"), b -> {
                    // In change mode Back asks the server with open_main instead of just closing
                    // this screen.
                    if (change) send("open_main");
                    else method_25419();
                })
                .method_46434(px + pw / 2 + 5, py + ph - 30, 100, 20).method_46431());
    }

    /**
     * With COLS 6, TILE 44, GAP 8 the grid is 6*44 + 5*8 = 304 wide, and half the leftover of pw
     * is added to px to centre it.
     */
    private int gx() { return px + (pw - (COLS * TILE + (COLS - 1) * GAP)) / 2; }

    /** 0..1 per-type hover blend. */
    private final float[] hov = new float[GymTypes.ALL.length];
    private final Sparks fx = new Sparks();
    /**
     * Compared against this frame's hovered tile to detect a change; -1 means no tile.
     */
    private int lastHover = -1;

    @Override protected void drawContent(class_332 g, int mx, int my, float t) {
        g.method_27534(field_22793,
                class_2561.method_43471("mirrortrainers.gui.pick_sub").method_27692(class_124.field_1080),
                px + pw / 2, py + 22, 0xAAAAAA);

        int x0 = gx(), y0 = py + 44;
        if (change) {
            // Info panel explaining what a change request means.
            int bx = px + 20, bw = pw - 40, by = py + 200;
            List<class_5481> lines =
                    field_22793.method_1728(class_2561.method_43471("mirrortrainers.gui.change_info"), bw - 20);
            // 10 padding plus 10 per wrapped line, so three lines give a 40-high panel.
            int bh = 10 + lines.size() * 10;
            g.method_25294(bx - 1, by - 1, bx + bw + 1, by + bh + 1, Ui.argb(0xFFD166, 110));
            g.method_25294(bx, by, bx + bw, by + bh, 0xFF121828);
            g.method_25294(bx, by, bx + 3, by + bh, Ui.argb(0xFFD166, 255));
            g.method_51439(field_22793,
                    class_2561.method_43470("ⓘ"), bx + 7, by + 5, 0xFFFFD166, true);
            for (int i = 0; i < lines.size(); i++)
                g.method_51430(field_22793, lines.get(i), bx + 20, by + 5 + i * 10, 0xFFC8D0E8, false);
        }

        // Hover effects: accent wash, orbiting motes and a spark burst in the type colour.
        float dt = fx.dt();
        // Frame-rate independent smoothing of the hover blend.
        float ease = 1 - (float) Math.exp(-dt * 16f);
        int hoverNow = -1;
        for (int i = 0; i < GymTypes.ALL.length; i++) {
            // Index 8 lands in column 2, row 1: x0 + 104, y0 + 52.
            int x = x0 + (i % COLS) * (TILE + GAP);
            int y = y0 + (i / COLS) * (TILE + GAP);
            if (Ui.inside(mx, my, x, y, TILE, TILE)) hoverNow = i;
        }
        if (hoverNow != lastHover) {
            // Effects are skipped while age is 6 or less, and leaving all tiles (hoverNow -1) only
            // updates lastHover.
            if (hoverNow >= 0 && age > 6) {
                int cx2 = x0 + (hoverNow % COLS) * (TILE + GAP) + TILE / 2;
                // TILE/2 - 4 = 18 puts the burst on the icon centre at y + 18.
                int cy2 = y0 + (hoverNow / COLS) * (TILE + GAP) + TILE / 2 - 4;
                fx.burst(cx2, cy2, GymTypes.COLORS[hoverNow], 10, TILE + GAP);
                // Per-type tick, pitched by the tile's column and row.
                class_746 pl = class_310.method_1551().field_1724;
                // Pitch rises 0.09 per column and 0.04 per row; index 8 gives 1 + 0.18 + 0.04 =
                // 1.22.
                if (pl != null) pl.method_5783(MirrorTrainers.R_TICK,
                        0.22f, 1f + (hoverNow % COLS) * 0.09f + (hoverNow / COLS) * 0.04f);
            }
            lastHover = hoverNow;
        }

        for (int i = 0; i < GymTypes.ALL.length; i++) {
            int x = x0 + (i % COLS) * (TILE + GAP);
            int y = y0 + (i / COLS) * (TILE + GAP);
            boolean sel = i == selected;
            boolean cur = GymTypes.ALL[i].equals(current);
            // Moves the blend by the fraction ease toward 1 for the hovered tile and 0 otherwise;
            // with ease 0.55 a fresh hover reads 0.55, then about 0.80, then 0.91.
            hov[i] += ((i == hoverNow ? 1f : 0f) - hov[i]) * ease;
            float h = hov[i];
            int col = GymTypes.COLORS[i];

            // Per-tile motion: lift on hover, a gentle sway when selected.
            float lift = -h * 3f + (sel ? (float) Math.sin(t * 0.2f) * 1.2f : 0f);
            // This push is matched by the pop after the label, so the lift covers the whole tile
            // and does not leak to the next one.
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, lift, 0);

            if (h > 0.02f) g.method_25294(x - 5, y - 5, x + TILE + 5, y + TILE + 5, Ui.argb(col, (int) (34 * h)));
            // Border alpha is 255 when selected, otherwise 64 rising to 176 at full hover.
            g.method_25294(x - 2, y - 2, x + TILE + 2, y + TILE + 2, Ui.argb(col, sel ? 0xFF : (int) (64 + 112 * h)));
            g.method_25294(x, y, x + TILE, y + TILE, 0xFF181C2A);
            // Top alpha peaks at 16 + 56 + 32 = 104, so the mask never clips it.
            g.method_25296(x, y, x + TILE, y + TILE, Ui.argb(col, (int) (16 + 56 * h + (sel ? 32 : 0)) & 0xFF), 0x181C2A);
            // Type icon, enlarged slightly on hover.
            float ic = 32f * (1f + 0.12f * h);
            int isz = Math.round(ic);
            Ui.typeIcon(g, GymTypes.ALL[i], x + (TILE - isz) / 2, y + 18 - isz / 2, isz);
            if (h > 0.05f) for (int k = 0; k < 4; k++) { // orbiting accent motes
                // Offsets of about a quarter turn space the four motes 90 degrees apart on a
                // radius of 21.
                float a = t * 0.16f + k * 1.5708f;
                float ox = x + TILE / 2f + (float) Math.cos(a) * (TILE / 2f - 1f);
                float oy = y + 18 + (float) Math.sin(a) * (TILE / 2f - 1f);
                g.method_51448().method_22903();
                // Shifts by the fractional part so the integer-sized mote is drawn at its
                // sub-pixel position.
                g.method_51448().method_46416(ox - (int) ox, oy - (int) oy, 0);
                g.method_25294((int) ox, (int) oy, (int) ox + 2, (int) oy + 2, Ui.argb(col, (int) (224 * h)));
                g.method_51448().method_22909();
            }
            // The current type's label is greyed to match the refusal in click.
            g.method_25300(field_22793, Ui.cap(GymTypes.ALL[i]), x + TILE / 2, y + TILE - 10, cur ? 0x777777 : 0xFFFFFF);
            g.method_51448().method_22909();
        }
        // Drawn after every tile so the sparks sit on top.
        fx.draw(g, dt);

        if (selected >= 0) {
            // The chosen type's name is tinted with its own colour.
            g.method_27534(field_22793, class_2561.method_43469(change ? "mirrortrainers.gui.change_to" : "mirrortrainers.gui.you_chose", new Object[]{Ui.cap(GymTypes.ALL[selected])})
                    .method_27694(s -> s.method_36139(GymTypes.COLORS[selected])), px + pw / 2, py + ph - 52, 0xFFFFFF);
        }
        // The warning shows only for a first pick, not for a change request.
        if (!change) {
            g.method_27534(field_22793,
                    class_2561.method_43471("mirrortrainers.gui.pick_warn").method_27692(class_124.field_1054),
                    px + pw / 2, py + ph - 64, 0xFFFF55);
        }
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        int x0 = gx(), y0 = py + 44;
        for (int i = 0; i < GymTypes.ALL.length; i++) {
            int x = x0 + (i % COLS) * (TILE + GAP);
            int y = y0 + (i / COLS) * (TILE + GAP);
            if (Ui.inside(mx, my, x, y, TILE, TILE)) {
                // The current type can't be picked again.
                if (GymTypes.ALL[i].equals(current)) { Ui.deny(); return true; }
                selected = i;
                // There is no path that disables it again, since selected is never reset to -1.
                confirm.field_22763 = true; // enable only after a choice
                Ui.click();
                return true;
            }
        }
        // Clicks outside every tile fall through to the base screen.
        return super.click(mx, my, button);
    }
}
