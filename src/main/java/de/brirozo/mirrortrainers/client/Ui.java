package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.gym.GymTypes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_5251;
import net.minecraft.class_746;

/** Shared draw helpers and client feedback for the gym GUIs. */
public final class Ui {

    private Ui() {
    }

    /** Texture for a pokemon type icon (textures/gui/types/<type>.png). */
    public static class_2960 icon(String type) {
        return class_2960.method_60655("mirrortrainers", "textures/gui/types/" + type + ".png");
    }

    /** True when an ARGB colour is opaque enough to draw. */
    public static boolean vis(int argb) {
        // The alpha byte sits in the top 8 bits. The unsigned shift keeps 0xFF alpha positive, and
        // alpha below 4 counts as invisible.
        return (argb >>> 24) >= 4;
    }

    /** ARGB from a 24-bit colour plus an explicit opacity (0..255). */
    public static int argb(int rgb, int alpha) {
        // Alpha is clamped to 0..255 and any alpha already in rgb is dropped, so argb(0x123456,
        // 300) gives 0xFF123456.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Panel: accent border, dark body, header gradient, a light sweep along the top edge, a glow along the bottom trim,
     * pulsing corners and drifting motes.
     */
    public static void panel(class_332 g, int x, int y, int w, int h, int accent, float t) {
        g.method_25294(x - 2, y - 2, x + w + 2, y + h + 2, argb(accent, 0xB0));
        g.method_25294(x, y, x + w, y + h, 0xF0101420);
        g.method_25296(x, y, x + w, y + 34, argb(accent, 0x50), 0x00101420);
        // The highlight position cycles over w + 60, so the 50px band enters 30px left of the
        // panel and leaves fully past the right edge. It is clipped to the panel.
        int sx = x + (int) ((t * 3) % (w + 60)) - 30;
        int x1 = Math.max(x, sx);
        int x2 = Math.min(x + w, sx + 50);
        if (x2 > x1) {
            g.method_25294(x1, y, x2, y + 2, argb(0xFFFFFF, 0xA0));
        }
        // slow edge-glow sweeping along the bottom trim
        int bx = x + w - (int) ((t * 2.2f) % (w + 80)) + 20;
        // This band moves right to left and is clipped to the panel width like the top sweep.
        int b1 = Math.max(x, bx), b2 = Math.min(x + w, bx + 60);
        if (b2 > b1) {
            g.method_25294(b1, y + h - 2, b2, y + h, argb(accent, 0x90));
        }
        // Corner alpha swings between 80 and 220, always inside the argb range.
        int cc = argb(accent, 150 + (int) (70 * Math.sin(t * 0.08f)));
        g.method_25294(x - 2, y - 2, x + 10, y, cc);
        g.method_25294(x - 2, y - 2, x, y + 10, cc);
        g.method_25294(x + w - 10, y - 2, x + w + 2, y, cc);
        g.method_25294(x + w, y - 2, x + w + 2, y + 10, cc);
        g.method_25294(x - 2, y + h, x + 10, y + h + 2, cc);
        g.method_25294(x - 2, y + h - 10, x, y + h + 2, cc);
        g.method_25294(x + w - 10, y + h, x + w + 2, y + h + 2, cc);
        g.method_25294(x + w, y + h - 10, x + w + 2, y + h + 2, cc);
        for (int i = 0; i < 10; i++) {
            // The modulo by w - 12 keeps motes within the inner width, offset 6px from the left
            // edge.
            int mx = x + 6 + (int) ((i * 97 + t * (0.12f + i % 3 * 0.05f) + Math.sin(t * 0.03f + i) * 6) % (w - 12));
            // Motes rise as t grows and wrap every h - 8 pixels. Odd motes rise faster.
            int my = y + h - 4 - (int) ((t * (0.30f + i % 2 * 0.20f) + i * 41) % (h - 8));
            g.method_25294(mx, my, mx + 1, my + 1, argb(accent, 0x1e + i % 3 * 0x0e));
        }
    }

    /** Gentle rising sparkles over a region. */
    public static void sparkles(class_332 g, int x, int y, int w, int h, int color, float t) {
        for (int i = 0; i < 16; i++) {
            float ph = t * 0.05f + i * 1.7f;
            // Sine is mapped to 0..1, so px spans x to x + w.
            int px = x + (int) ((Math.sin(ph * 0.9f + i) * 0.5 + 0.5) * w);
            int py = y + h - (int) ((t * 0.6f + i * 23) % (h + 10));
            // Alpha swings between 0 and 0x78. Values below 0x0a are raised to 0x0a when drawn.
            int a = (int) (0x3c + 0x3c * Math.sin(ph * 3f));
            // Wrapping over h + 10 leaves a short gap before a sparkle reappears. Only points
            // strictly inside the region are drawn.
            if (py > y && py < y + h) {
                g.method_25294(px, py, px + 2, py + 2, argb(color, Math.max(0x0a, a)));
            }
        }
    }

    /**
     * Bundled AltFusion mark texture.
     */
    private static final class_2960 ALT_MARK = class_2960.method_60655("mirrortrainers", "textures/gui/altfusion_mark.png");

    /** Small AltFusion mark with a dark outline behind so it stays legible on any sprite. */
    public static void altMark(class_332 g, int x, int y, int size) {
        // Two overlapping rects give a one-pixel outline around the mark with the corners cut.
        g.method_25294(x - 1, y + 1, x + size + 1, y + size - 1, 0xB0101018);
        g.method_25294(x + 1, y - 1, x + size - 1, y + size + 1, 0xB0101018);
        // The whole 32x32 texture is scaled to size.
        g.method_25293(ALT_MARK, x, y, size, size, 0f, 0f, 32, 32, 32, 32);
    }

    /**
     * Pokemon type icon: Cobblemon's own icon first, then the bundled art. Size <= 24 uses the 64px bundled file; larger
     * sizes use the 128px one.
     */
    public static void typeIcon(class_332 g, String type, int x, int y, int size) {
        // Unknown types draw nothing, so no texture path is built from arbitrary text.
        if (!GymTypes.valid(type)) {
            return;
        }
        if (CobbleTypeIcons.draw(g, type, x, y, size)) {
            return;
        }
        // Size 16 uses "<type>_64" at 64px. Size 32 uses "<type>" at 128px.
        int tex = size <= 24 ? 64 : 128;
        String ck = tex == 64 ? type + "_64" : type;
        // Each identifier is built once per key and reused on later frames.
        class_2960 id = TYPE_TEX.get(ck);
        if (id == null) {
            id = class_2960.method_60655("mirrortrainers", "textures/gui/types/" + ck + ".png");
            TYPE_TEX.put(ck, id);
        }
        g.method_25293(id, x, y, size, size, 0f, 0f, tex, tex, tex, tex);
    }

    private static final Map<String, class_2960> TYPE_TEX = new HashMap<>();
    /** Rank icons (textures/gui/ranks/rank_*.png), big and small variant per rank. */
    private static final class_2960[] RANK_TEX = new class_2960[32];

    static class_2960 rankTex(int e, boolean big) {
        // Two slots per rank (big then small) over the low four bits, so e = 3 small gives slot 7.
        int k = (e & 0xF) * 2 + (big ? 0 : 1);
        class_2960 id = RANK_TEX[k];
        if (id == null) {
            id = class_2960.method_60655("mirrortrainers", "textures/gui/ranks/rank_" + e + (big ? "" : "_s") + ".png");
            RANK_TEX[k] = id;
        }
        return id;
    }

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: the left and top edges are inside, the right and bottom edges are not.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Flushes batched quads and clears the depth buffer so stacked layers draw on top. */
    public static void flush(class_332 g) {
        // Queued quads are drawn before the depth clear, so they keep their old depth and later
        // layers draw over them.
        g.method_51452();
        RenderSystem.clear(256, class_310.field_1703);
    }

    public static float ease(float a) {
        a = Math.max(0f, Math.min(1f, a));
        // Cubic ease-out on a clamped input, so ease(0.5) = 0.875.
        return 1f - (1f - a) * (1f - a) * (1f - a);
    }

    public static String cap(String s) {
        // Null or empty gives "". Only the first character changes.
        return s == null || s.isEmpty() ? "" : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /** Central small UI feedback, so every button clicks the same way. */
    public static void click() {
        // Every sound helper plays nothing when there is no local player.
        class_746 p = class_310.method_1551().field_1724;
        if (p != null) {
            p.method_5783(class_3417.field_15015.comp_349(), 0.5f, 1.3f);
        }
    }

    public static void chime() {
        class_746 p = class_310.method_1551().field_1724;
        if (p != null) {
            p.method_5783(class_3417.field_26980, 0.7f, 1.2f);
        }
    }

    public static void open() {
        class_746 p = class_310.method_1551().field_1724;
        if (p != null) {
            p.method_5783(class_3417.field_14627, 0.4f, 1.5f);
        }
    }

    /** Plays the Mirror Trainers menu music. */
    public static void melody() {
        class_746 p = class_310.method_1551().field_1724;
        if (p != null) {
            p.method_5783(MirrorTrainers.UI_OPEN, 0.3f, 1f);
        }
    }

    /**
     * Plays the ranked page's own music.
     */
    public static void rankedMenu() {
        class_746 p = class_310.method_1551().field_1724;
        if (p != null) {
            p.method_5783(MirrorTrainers.UI_RANKED_MENU, 0.3f, 1f);
        }
    }

    /** Parses an RGB hex string (with or without '#'); grey if it can't be parsed. */
    public static int hex(String h) {
        try {
            // Every '#' is removed, not only a leading one. Null input, a "0x" prefix or a value
            // above 0x7FFFFFFF (e.g. "FFFFFFFF") all fall back to grey.
            return Integer.parseInt(h.replace("#", ""), 16);
        } catch (Exception e) {
            return 0xAAAAAA;
        }
    }

    public static String ago(long ms) {
        // Negative input reads "0s". Values truncate, so 119999ms reads "1m".
        long s = Math.max(0, ms / 1000);
        if (s < 60) {
            return s + "s";
        } else if (s < 3600) {
            return (s / 60) + "m";
        } else if (s < 86400) {
            return (s / 3600) + "h";
        } else {
            return (s / 86400) + "d";
        }
    }

    /** Countdown-style duration, rounded up so 1ms still reads 1s, never 0s. */
    public static String clock(long ms) {
        // 61000ms reads "1:01", 3660000ms reads "1h 01m", and whole days show only days and hours.
        long s = Math.max(0, (ms + 999) / 1000);
        long d = s / 86400, h = s % 86400 / 3600, m = s % 3600 / 60, sec = s % 60;
        if (d > 0) {
            return d + "d " + h + "h";
        }
        if (h > 0) {
            return h + "h " + String.format("%02d", m) + "m";
        }
        return m + ":" + String.format("%02d", sec);
    }

    public static void snd(class_3414 e, float vol, float pitch) {
        class_746 p = class_310.method_1551().field_1724;
        if (p != null) {
            p.method_5783(e, vol, pitch);
        }
    }

    public static void deny() {
        class_746 p = class_310.method_1551().field_1724;
        if (p != null) {
            p.method_5783(class_3417.field_15008, 0.6f, 1f);
        }
    }

    /** The colour a text carries (walking siblings when the root style has none); -1 if it has none. */
    public static int accentOf(class_2561 t) {
        // A root colour wins over any sibling. Only direct siblings are searched and the first
        // coloured one is used.
        class_5251 root = t.method_10866().method_10973();
        if (root != null) {
            return root.method_27716();
        }
        for (class_2561 sib : t.method_10855()) {
            class_5251 c = sib.method_10866().method_10973();
            if (c != null) {
                return c.method_27716();
            }
        }
        return -1;
    }

    /**
     * The flat-button renderer: crisp coloured border that brightens on hover, tinted body, top-lit gloss, and a
     * sweeping sheen on hover. Labels are trimmed to the button width.
     *
     * @param primary true for the menu's accent buttons (stronger tint + idle glow), false for the default subtle boxes.
     */
    public static void drawFlat(class_332 g, class_327 tr, int x, int y, int w, int h, String label, int col, boolean active, boolean selected, boolean primary, float hov,
            float t) {
        // Precedence is selected, then inactive, then primary, then default.
        int edgeA = selected ? 0xFF
                : !active ? 0x30
                        : primary ? (0x90 + (int) (Math.sin(t * 0.12f) * 0x30) + (int) (hov * 0x30))
                                : (0x70 + (int) (hov * 0x8F));
        // Primary spans 0x60..0xF0 for hov in 0..1. The clamp covers hov outside that range.
        edgeA = Math.max(0, Math.min(255, edgeA));
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, argb(col, edgeA));
        g.method_25294(x, y, x + w, y + h, !active && !selected ? 0xFF121827 : 0xFF1A2136);
        // Tint follows the same precedence as the border. Hover adds up to 0x30.
        int tint = selected ? 0x55 : !active ? 0x06 : (primary ? 0x30 : 0x12) + (int) (hov * 0x30);
        g.method_25294(x, y, x + w, y + h, argb(col, tint));
        g.method_25296(x, y, x + w, y + h / 2, 0x10FFFFFF, 0x00FFFFFF); // top-lit gloss
        g.method_25294(x, y, x + 2, y + h, argb(col, !active && !selected ? 0x40 : 0xFF)); // crisp coloured edge
        if (selected) {
            g.method_25294(x, y + h - 2, x + w, y + h, argb(col, 0xFF)); // underline on selection
        }
        // The sheen needs a hover above 0.4 and a button wider than 18px.
        if (active && hov > 0.4f && w > 18) {
            int sx = x + (int) ((t * 2.6f) % (w + 24)) - 12; // sweeping light on hover
            // The clip starts after the 2px coloured edge.
            int a1 = Math.max(x + 2, sx), a2 = Math.min(x + w, sx + 8);
            if (a2 > a1) {
                g.method_25294(a1, y, a2, y + h, 0x22FFFFFF);
            }
        }
        // Trimming to w - 6 leaves a small margin on each side.
        String str = tr.method_27523(label, w - 6);
        int tc = !active && !selected ? 0xFF6A7288 : 0xFFFFFFFF;
        // (h - 8) / 2 centres an 8px glyph row. Only active or selected labels get a shadow.
        g.method_51439(tr, class_2561.method_43470(str), x + (w - tr.method_1727(str)) / 2 + 1, y + (h - 8) / 2, tc, active || selected);
    }

    /** Spinning coin mark for prices. */
    public static void coin(class_332 g, int cx, int cy, float t) {
        // |cos| narrows the coin edge-on and back. The 0.25 floor keeps it visible.
        float k = Math.abs((float) Math.cos(t * 0.12f));
        for (int r = -4; r <= 4; r++) {
            // Rows of a radius-4 disc: r = 0 gives a half-width of 4 at full k, and r = ±4 gives 0
            // and is skipped.
            int hw = (int) Math.round(Math.sqrt(16 - r * r) * Math.max(0.25f, k));
            if (hw > 0) {
                g.method_25294(cx - hw, cy + r, cx + hw + 1, cy + r + 1, 0xFFB8860B);
            }
        }
        for (int r = -3; r <= 3; r++) {
            int hw = (int) Math.round(Math.sqrt(9 - r * r) * Math.max(0.25f, k));
            if (hw > 0) {
                // The upper half of the inner disc is lighter than the lower half.
                g.method_25294(cx - hw, cy + r, cx + hw + 1, cy + r + 1, r < 0 ? 0xFFFFE680 : 0xFFFFC21A);
            }
        }
    }

    /** Text centred on cx, shrunk to fit maxW. */
    public static void fitCentered(class_332 g, class_327 tr, String s, int cx, int y, int maxW, int color, boolean shadow) {
        int w = tr.method_1727(s);
        if (w <= maxW) {
            g.method_51439(tr, class_2561.method_43470(s), cx - w / 2, y, color, shadow);
            return;
        }
        // Scaling pivots on (cx, y + 4), and drawing at -4 keeps the scaled text on the same
        // centre line as unscaled text.
        float k = (float) maxW / w;
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx, y + 4, 0);
        g.method_51448().method_22905(k, k, 1);
        g.method_51439(tr, class_2561.method_43470(s), -w / 2, -4, color, shadow);
        g.method_51448().method_22909();
    }
}
