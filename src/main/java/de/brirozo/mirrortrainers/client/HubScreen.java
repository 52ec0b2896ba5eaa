/*
 * Client menu for choosing between three modes, drawn as animated cards for Gyms, Ranked and
 * Builder. Static module flags set from server data decide which cards respond to hover and click
 * and which look disabled, while rankedReady can still block the Ranked card. Each frame
 * drawContent draws the wave-lit title, picks the hovered card, eases each card's hover amount
 * toward it and draws the cards with their emblems and sparks. Clicks on a usable card send a
 * named action, and operators also get an admin button added in build.
 */
package de.brirozo.mirrortrainers.client;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.net.ActionPayload;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_746;

/** Modes hub: Gyms, Ranked and Builder cards side by side. */
public class HubScreen extends GymScreenBase {
    /**
     * Card width and height in pixels; tx, ty and every drawing and hit test inside a card are
     * laid out from these two constants.
     */
    private static final int TW = 150, TH = 140;
    private final boolean rankedReady;

    /** This screen plays no menu track of its own. */
    @Override protected String menuTrack() { return ""; }

    /* per-card hover amounts (0..1) for the glide/glow */
    private final float[] hoverAmt = new float[3];
    /**
     * Card index hovered on the previous frame, -1 for none; it is compared each frame so the tick
     * sound and spark burst fire only when the hover changes.
     */
    private int lastHover = -1;
    private final Sparks fx = new Sparks();
    /* animated title: each letter lifts with a rolling colour wave */
    private String[] letters = new String[0];
    private int[] letterX = new int[0];
    private int titleW;

    /* server-gated modules; all default on */
    private static boolean modGyms = true, modBuilder = true, modRanked = true, modOp = false;

    /**
     * The flags are static, so values set here stay for every later HubScreen until resetModules
     * runs. Operator status is stored separately and does not change the four mode flags.
     */
    static void setModules(class_2487 data) {
        modGyms = data.method_10577("Gyms");
        modBuilder = data.method_10577("Builder");
        modRanked = data.method_10577("Ranked");
        modOp = data.method_10577("Op");
    }
    /** Restores the default module flags. */
    static void resetModules() { modGyms = true; modBuilder = true; modRanked = true; modOp = false;
    }

    // Operators bypass the module gates; Ranked still needs rankedReady
    private boolean usable(int card) {
        // Card 0 is Gyms, 1 is Ranked and 2 is Builder. Example: modRanked false, modOp true and
        // rankedReady true gives usable(1) true. off(1) is still true in that case, so an operator
        // sees a dimmed card that still reacts to hover and click.
        boolean module = (card == 0 ? modGyms : card == 1 ? modRanked : modBuilder) || modOp;
        return module && !(card == 1 && !rankedReady);
    }
    /**
     * Reads only the module flags, ignoring modOp and rankedReady; it picks the disabled sub line
     * and the dimmed styling.
     */
    private boolean off(int card) { return card == 0 ? !modGyms : card == 1 ? !modRanked : !modBuilder; }

    public HubScreen(boolean rankedReady) {
        super(class_2561.method_43471("mirrortrainers.gui.hub_title"), 520, 240);
        this.rankedReady = rankedReady;
        this.accent = 0x7C5CFF;
    }

    @Override protected void build() {
        // The admin button is added only if modOp is already set when build runs, and it sits in
        // the panel's bottom-left corner.
        if (modOp) method_37063(class_4185
                .method_46430(class_2561.method_43471("mirrortrainers.gui.admin").method_27692(class_124.field_1065),
                        b -> ClientPlayNetworking.send(new ActionPayload("admin_open")))
                .method_46434(px + 10, py + ph - 28, 110, 20).method_46431());
        // The melody plays only when build runs at age zero; a later build leaves it silent.
        if (age == 0) Ui.melody();
        // Each letter's x offset is the running sum of the previous letters' bold widths plus 1
        // pixel. Width is measured in the same bold style drawTitle uses, so the spacing matches
        // the drawn glyphs, and titleW ends as the total width.
        String title = class_2561.method_43471("mirrortrainers.gui.hub_title").getString().toUpperCase(Locale.ROOT);
        letters = new String[title.length()];
        letterX = new int[title.length()];
        int x = 0;
        for (int i = 0; i < title.length(); i++) {
            letters[i] = String.valueOf(title.charAt(i));
            letterX[i] = x;
            x += field_22793.method_27525(class_2561.method_43470(letters[i]).method_27692(class_124.field_1067)) + 1;
        }
        titleW = x;
    }

    @Override protected boolean hideBaseTitle() { return true; }

    /**
     * Centres three cards with 16-pixel gaps in the panel. If pw is 520, the spare width is 520 -
     * (450 + 32) = 38, so the cards start at px+19, px+185 and px+351.
     */
    private int tx(int i) { return px + (pw - (TW * 3 + 32)) / 2 + i * (TW + 16); }
    private int ty() { return py + 62; }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    @Override protected void drawContent(class_332 g, int mx, int my, float t) {
        drawTitle(g, t);

        // Only usable cards count as hovered, so a blocked card never glows, nudges or plays the
        // tick.
        int hover = -1;
        for (int i = 0; i < 3; i++)
            if (usable(i) && Ui.inside(mx, my, tx(i), ty(), TW, TH)) hover = i;
        float dt = fx.dt();
        if (hover != lastHover) {
            // Sound and sparks are held back for the first 12 ticks so the opening animation stays
            // quiet. lastHover is still updated below, so a card hovered during that time does not
            // fire later.
            if (hover >= 0 && age > 12) {
                class_746 p = class_310.method_1551().field_1724;
                // Gyms plays the tick lower (1.45) than Ranked and Builder (1.65).
                if (p != null) p.method_5783(MirrorTrainers.R_TICK, 0.25f, hover == 0 ? 1.45f : 1.65f);
                int[] cols = hover == 0 ? new int[]{0xFF7A2E, 0x4D9BFF, 0x5BD16B}
                           : hover == 1 ? new int[]{0xFF8A3D, 0xFFD166, 0xFFB347}
                           :              new int[]{0xB06CFF, 0x7C5CFF, 0xE0A8FF};
                // One burst per colour at the quarter, half and three-quarter points of the
                // hovered card's top edge.
                for (int k = 0; k < 3; k++)
                    fx.burst(tx(hover) + TW * (k + 1) / 4f, ty() + 6, cols[k], 7, 46f);
            }
            lastHover = hover;
        }

        // Exponential smoothing that depends on elapsed time rather than frame count, so the glide
        // speed is the same at any frame rate. For dt 0.05 this gives ease ≈ 1 - e^-0.7 ≈ 0.50,
        // closing half the gap to the target each frame.
        float ease = 1 - (float) Math.exp(-dt * 14f);
        for (int i = 0; i < 3; i++) {
            hoverAmt[i] += ((i == hover ? 1f : 0f) - hoverAmt[i]) * ease;
            // Cards enter one after another: card i starts at t = 7 + 5i and takes 12 ticks, so
            // card 2 starts at 17 and is fully in at 29.
            float in = Ui.ease(clamp01((t - 7 - i * 5) / 12f));
            drawCard(g, i, t, in);
        }

        fx.draw(g, dt);

        // A small signature string is drawn at three-quarter scale. Its scaled width is subtracted
        // so its right edge sits 10 pixels inside the panel.
        String by = "PixelWarden";
        float wk = 0.75f;
        g.method_51448().method_22903();
        g.method_51448().method_46416(px + pw - 10 - field_22793.method_1727(by) * wk, py + ph - 13, 0);
        g.method_51448().method_22905(wk, wk, 1f);
        g.method_51439(field_22793, class_2561.method_43470(by), 0, 0, 0x88B8C0E8, false);
        g.method_51448().method_22909();
        g.method_27534(field_22793,
                class_2561.method_43471("mirrortrainers.gui.hub_hint").method_27692(class_124.field_1063),
                px + pw / 2, py + ph - 16, 0x777777);
    }

    private void drawTitle(class_332 g, float t) {
        float sc = 1.7f;
        // The title fades in between t = 2 and 14 and slides down 8 pixels as it does.
        float in = Ui.ease(clamp01((t - 2) / 12f));
        float cx = px + pw / 2f, y = py + 14 - (1 - in) * 8;
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx, y, 0);
        g.method_51448().method_22905(sc, sc, 1f);
        // The highlight position moves across the unscaled title from -30 to titleW + 30 and then
        // wraps. This lets the wave enter and leave fully before starting over.
        float wave = ((t * 0.9f) % (titleW + 60)) - 30;
        for (int i = 0; i < letters.length; i++) {
            float d = Math.abs(letterX[i] - wave);
            // Letters within 22 pixels of the wave are tinted and lifted in proportion. A letter
            // 11 pixels away gets k = 0.5.
            float k = Math.max(0, 1 - d / 22f);
            int col = k > 0 ? lerp(0xFFFFFF, 0xC9B8FF, k) : 0xFFFFFF;
            int a = Math.max(0, Math.min(255, (int) (255 * in)));
            // Alpha depends only on the fade-in, so every letter is skipped together until the
            // title is about 2% faded in.
            if (a < 6) continue;
            float lift = k * 1.2f;
            g.method_51439(field_22793, class_2561.method_43470(letters[i]).method_27692(class_124.field_1067),
                    Math.round(-titleW / 2f + letterX[i]), Math.round(-lift), Ui.argb(col, a), true);
        }
        g.method_51448().method_22909();
        /* accent underline under the scaled title */
        int uw = (int) (titleW * sc * 0.5f * in);
        // 9 times the scale is about 15 pixels, so the underline sits 3 pixels below the scaled
        // text, at py + 32.
        int uy = py + 14 + Math.round(9 * sc) + 3;
        g.method_25294(px + pw / 2 - uw, uy, px + pw / 2 + uw, uy + 1, Ui.argb(accent, (int) (192 * in)));
        g.method_25294(px + pw / 2 - uw / 3, uy + 1, px + pw / 2 + uw / 3, uy + 2, Ui.argb(accent, (int) (96 * in)));
        String tag = class_2561.method_43471("mirrortrainers.gui.hub_tagline").getString();
        if (in > 0.05f) g.method_51439(field_22793, class_2561.method_43470(tag), px + pw / 2 - field_22793.method_1727(tag) / 2,
                uy + 7, Ui.argb(0xA8B0D0, (int) (255 * in)), false);
    }

    private static int lerp(int a, int b, float k) {
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        // Blends each colour channel separately, truncating toward zero, and drops alpha.
        // lerp(0xFFFFFF, 0xC9B8FF, 0.5) gives red 255 - 27 = 228, green 255 - 35 = 220 and blue
        // 255, which is 0xE4DCFF.
        return ((ar + (int) ((br - ar) * k) << 16))
                | ((ag + (int) ((bg - ag) * k) << 8)) | (ab + (int) ((bb - ab) * k));
    }

    // One card: accent edge, rising motes, emblem preview, hover reticle
    private void drawCard(class_332 g, int i, float t, float in) {
        // A card looks enabled only when it can be used and its module flag is on.
        boolean enabled = usable(i) && !off(i);
        float h = hoverAmt[i];
        int col = i == 0 ? 0x3FA9F5 : i == 1 ? 0xFF8A3D : 0xB06CFF;
        int x = tx(i), y = ty();

        g.method_51448().method_22903();
        // Hover lifts the card by up to 4 pixels, and the entrance starts it 16 pixels lower. The
        // transform is restored at the end of drawCard, so this offset moves everything drawn in
        // between.
        g.method_51448().method_46416(0, -h * 4 + (1 - in) * 16, 0);

        // The outer glow grows up to 5 pixels with hover; at hover amounts below 0.1 it rounds to
        // 0 and is skipped.
        int gl = Math.round(h * 5);
        if (gl > 0) g.method_25294(x - 1 - gl, y - 1 - gl, x + TW + 1 + gl, y + TH + 1 + gl,
                Ui.argb(col, (int) (28 * h)));
        g.method_25294(x - 1, y - 1, x + TW + 1, y + TH + 1,
                Ui.argb(col, enabled ? (int) (112 + h * 143) : 0x30));
        g.method_25294(x, y, x + TW, y + TH, 0xFF141A2C);
        g.method_25296(x, y, x + TW, y + 78, Ui.argb(col, enabled ? 88 + (int) (h * 40) : 32), 0x141A2C);
        g.method_25296(x, y + TH - 26, x + TW, y + TH, 0x141A2C, Ui.argb(col, enabled ? 24 + (int) (h * 24) : 8));

        if (enabled) {
            // Rising spark motes
            for (int k = 0; k < 7; k++) {
                // Seven motes rise at three speeds (0.35, 0.47 and 0.59 per tick) with staggered
                // starts, and wrap after climbing the card's height.
                float rise = (t * (0.35f + (k % 3) * 0.12f) + k * 29) % TH;
                float fsx = x + 10 + (k * 37) % (TW - 20) + (float) (Math.sin(t * 0.05f + k) * 4);
                float fsy = y + TH - 4 - rise;
                // The sine curve makes each mote fade in from the bottom edge and out at the top,
                // so the wrap is never visible.
                int a = (int) (Math.sin((rise / TH) * Math.PI) * (80 + h * 64));
                if (a > 6) {
                    g.method_51448().method_22903();
                    // The mote is shifted by the fractional part of its position, so the
                    // whole-pixel rectangle is drawn at the exact sub-pixel spot.
                    g.method_51448().method_46416(fsx - (int) fsx, fsy - (int) fsy, 0);
                    g.method_25294((int) fsx, (int) fsy, (int) fsx + 2, (int) fsy + 2, Ui.argb(col, a));
                    g.method_51448().method_22909();
                }
            }
        }

        if (i == 0) drawGymEmblem(g, x, y, t, h, enabled, col);
        else if (i == 1) drawRankedEmblem(g, x, y, t, h, enabled, col);
        else drawBuilderEmblem(g, x, y, t, h, col);

        /* title */
        class_2561 name = class_2561.method_43471(i == 0 ? "mirrortrainers.gui.hub_gyms"
                : i == 1 ? "mirrortrainers.gui.hub_ranked" : "mirrortrainers.gui.hub_builder")
                .method_27692(class_124.field_1067);
        g.method_51448().method_22903();
        g.method_51448().method_46416(x + TW / 2f, y + 80, 0);
        g.method_51448().method_22905(1.25f, 1.25f, 1f);
        g.method_27534(field_22793, name, 0, 0, enabled ? 0xFFFFFF : 0x888888);
        g.method_51448().method_22909();

        /* sub line */
        class_2561 sub = off(i) ? class_2561.method_43471("mirrortrainers.gui.hub_off").method_27692(class_124.field_1061)
                : class_2561.method_43471(i == 0 ? "mirrortrainers.gui.hub_gyms_sub"
                : i == 1 ? (rankedReady ? "mirrortrainers.gui.hub_ranked_sub" : "mirrortrainers.gui.hub_soon")
                : "mirrortrainers.gui.hub_builder_sub");
        g.method_27534(field_22793, sub, x + TW / 2, y + 98, 0xFFAAB2CC);

        // A thin divider above the open prompt is drawn on every card, whether enabled or not.
        g.method_25294(x + 16, y + TH - 28, x + TW - 16, y + TH - 27, Ui.argb(col, 64));
        if (enabled) {
            String open = class_2561.method_43471("mirrortrainers.gui.hub_open").getString() + "  ▸";
            int ow = field_22793.method_1727(open);
            // The prompt sways up to 2 pixels sideways only while hovered. It brightens toward
            // white and gets a shadow once hover passes half.
            int nudge = Math.round((float) Math.sin(t * 0.25f) * 2 * h);
            g.method_51439(field_22793, class_2561.method_43470(open),
                    x + (TW - ow) / 2 + nudge, y + TH - 20,
                    Ui.argb(lerp(0x8890A8, 0xFFFFFF, h), 255), h > 0.5f);
        }

        if (enabled && h > 0.05f) {
            // Corner brackets are 8 pixels long and inset 3 pixels. They are drawn as a horizontal
            // and a vertical one-pixel bar at each corner, faded in with hover.
            int a = (int) (255 * h), c = Ui.argb(0xFFFFFF, a), L = 8, o = 3;
            g.method_25294(x + o, y + o, x + o + L, y + o + 1, c);
            g.method_25294(x + o, y + o, x + o + 1, y + o + L, c);
            g.method_25294(x + TW - o - L, y + o, x + TW - o, y + o + 1, c);
            g.method_25294(x + TW - o - 1, y + o, x + TW - o, y + o + L, c);
            g.method_25294(x + o, y + TH - o - 1, x + o + L, y + TH - o, c);
            g.method_25294(x + o, y + TH - o - L, x + o + 1, y + TH - o, c);
            g.method_25294(x + TW - o - L, y + TH - o - 1, x + TW - o, y + TH - o, c);
            g.method_25294(x + TW - o - 1, y + TH - o - L, x + TW - o, y + TH - o, c);
            // A 14-pixel sheen stripe sweeps the card every TW + 40 pixels of travel. It is
            // clipped to the card's edges, and nothing is drawn while it is outside.
            int sx = x + (int) ((t * 4) % (TW + 40)) - 20;
            int a1 = Math.max(x, sx), a2 = Math.min(x + TW, sx + 14);
            if (a2 > a1) g.method_25294(a1, y, a2, y + TH, Ui.argb(0xFFFFFF, (int) (20 * h)));
        }

        // The dark cover fades out as the card enters, hiding the card until in reaches 1.
        if (in < 1) g.method_25294(x - 2, y - 2, x + TW + 2, y + TH + 2, Ui.argb(0x101420, (int) ((1 - in) * 245)));

        g.method_51448().method_22909();
    }

    /** GYMS: fire/water/grass icons bob, motes orbit */
    private void drawGymEmblem(class_332 g, int x, int y, float t, float h, boolean enabled, int col) {
        String[] types = {"fire", "water", "grass"};
        int size = 36, gap = 6;
        int sx = x + (TW - (size * 3 + gap * 2)) / 2;
        for (int k = 0; k < 3; k++) {
            // Each icon bobs on its own phase. Hover widens the swing and raises the icon by 2
            // pixels.
            float bob = (float) Math.sin(t * 0.1f + k * 1.3f) * (2f + h * 2f) - h * 2f;
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, bob, 0);
            Ui.typeIcon(g, types[k], sx + k * (size + gap), y + 14, size);
            g.method_51448().method_22909();
        }
        /* motes orbiting the icons */
        float cx = x + TW / 2f, cy = y + 32;
        for (int k = 0; k < 6; k++) {
            // Six motes are spaced by about π/3 around an ellipse 74 by 24 pixels. Hover speeds up
            // their orbit.
            float a = t * (0.05f + h * 0.04f) + k * 1.047f;
            float ox = cx + (float) Math.cos(a) * 74, oy = cy + (float) Math.sin(a) * 24;
            int al = (int) (80 + 80 * Math.sin(t * 0.2f + k));
            g.method_51448().method_22903();
            g.method_51448().method_46416(ox - (int) ox, oy - (int) oy, 0);
            g.method_25294((int) ox, (int) oy, (int) ox + 2, (int) oy + 2, Ui.argb(0xFFFFFF, Math.max(16, al)));
            g.method_51448().method_22909();
        }
    }

    /** RANKED: podium columns with a pulsing star above the tallest */
    private void drawRankedEmblem(class_332 g, int x, int y, float t, float h, boolean enabled, int col) {
        int bw = 24, gap = 9;
        int sx = x + (TW - (bw * 3 + gap * 2)) / 2;
        int base = y + 60;
        float tallest = 0;
        int tx = 0;
        for (int k = 0; k < 3; k++) {
            // Base heights 16, 25 and 34 grow with hover and sway on separate phases. The star
            // follows whichever column is tallest this frame; on a tie the earlier column keeps
            // it, because the comparison is strict.
            float hh = 16 + k * 9 + (float) Math.sin(t * 0.13f + k * 1.2f) * (3 + h * 4) + h * 6;
            int bx = sx + k * (bw + gap);
            int top = base - Math.round(hh);
            g.method_25294(bx, top, bx + bw, base, Ui.argb(col, enabled ? 255 : 96));
            g.method_25296(bx, top, bx + bw, base, 0x30FFFFFF, 0x00FFFFFF);
            g.method_25294(bx, top, bx + bw, top + 2, Ui.argb(0xFFFFFF, enabled ? 112 : 32));
            if (hh > tallest) {
                tallest = hh;
                tx = bx + bw / 2;
            }
        }
        if (enabled) {
            float pulse = 1 + (float) Math.sin(t * 0.18f) * 0.12f + h * 0.15f;
            g.method_51448().method_22903();
            // The star is placed 9 pixels above the tallest column's top, at its centre, and is
            // drawn only when the card is enabled.
            g.method_51448().method_46416(tx, base - tallest - 9, 0);
            g.method_51448().method_22905(1.4f * pulse, 1.4f * pulse, 1f);
            g.method_27534(field_22793, class_2561.method_43470("★"), 0, -4, 0xFFFFD700);
            g.method_51448().method_22909();
        }
        g.method_25294(sx - 6, base, sx + bw * 3 + gap * 2 + 6, base + 1, Ui.argb(col, 144));
    }

    /** BUILDER: a block wall — palette slabs wave up and down, cursor traces */
    private void drawBuilderEmblem(class_332 g, int x, int y, float t, float h, int col) {
        int size = 26, gap = 6;
        int sx = x + (TW - (size * 3 + gap * 2)) / 2;
        int sy = y + 10;
        int[] palette = {0xB06CFF, 0x7C5CFF, 0xE0A8FF, 0x5CA8FF, 0xFF8AC8, 0x6CFF9A};
        for (int k = 0; k < 6; k++) {
            // The six slabs form a 3-wide, 2-high grid with 6-pixel gaps.
            int bx = sx + (k % 3) * (size + gap), by = sy + (k / 3) * (size + gap);
            float wave = 0.5f + 0.5f * (float) Math.sin(t * 0.13f - k * 0.8f);
            float lift = wave * (2 + h * 2);
            int c = palette[k];
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, -Math.round(lift), 0);
            g.method_25294(bx - 1, by - 1, bx + size + 1, by + size + 1, Ui.argb(c, 90 + (int) (wave * 120)));
            g.method_25294(bx, by, bx + size, by + size, 0xFF161C30);
            g.method_25294(bx, by, bx + size, by + size, Ui.argb(c, 30 + (int) (wave * 50)));
            /* flying cursor trace across each slab */
            for (int r = 0; r < 4; r++) {
                // Each of the four trace bars swings between 6 and 18 pixels wide on its own
                // phase.
                int bw = 6 + (int) ((0.5 + 0.5 * Math.sin(t * 0.1f + k + r * 1.7f)) * 12);
                g.method_25294(bx + 4, by + 4 + r * 5, bx + 4 + bw, by + 6 + r * 5, Ui.argb(c, 220));
            }
            g.method_51448().method_22909();
        }
        /* sparks orbiting the wall */
        float cx = x + TW / 2f, cy = y + 40;
        for (int k = 0; k < 5; k++) {
            // Five sparks are spaced by about 2π/5 on a 66 by 30 ellipse and use the card's colour
            // rather than white.
            float a = t * (0.05f + h * 0.04f) + k * 1.256f;
            float ox = cx + (float) Math.cos(a) * 66, oy = cy + (float) Math.sin(a) * 30;
            int al = (int) (80 + 80 * Math.sin(t * 0.2f + k));
            g.method_51448().method_22903();
            g.method_51448().method_46416(ox - (int) ox, oy - (int) oy, 0);
            g.method_25294((int) ox, (int) oy, (int) ox + 2, (int) oy + 2, Ui.argb(col, Math.max(16, al)));
            g.method_51448().method_22909();
        }
    }

    /**
     * Hit tests use usable, the same as hover, so only cards that can glow can be opened. The
     * cards do not overlap, so at most one matches; any other click goes to the base screen.
     */
    @Override protected boolean click(double mx, double my, int button) {
        if (usable(0) && Ui.inside(mx, my, tx(0), ty(), TW, TH)) {
            Ui.click();
            send("open_gyms");
            return true;
        }
        if (usable(1) && Ui.inside(mx, my, tx(1), ty(), TW, TH)) {
            Ui.click();
            send("r_open");
            return true;
        }
        if (usable(2) && Ui.inside(mx, my, tx(2), ty(), TW, TH)) {
            Ui.click();
            send("tb_open");
            return true;
        }
        return super.click(mx, my, button);
    }
}
