/*
 * Static helpers for the cutscene's 427×240 drawing space. Easing turns a timestamp into progress:
 * prog clamps (t − from) / len to 0..1, so t=1210, from=1000 and len=420 gives 0.5. alpha turns
 * that progress into a 0..255 channel, and each drawing helper pushes the pose, places and scales,
 * draws fills, gradients or shadowed text, then pops. Most helpers return early when the alpha or
 * size is too small to see. Player helpers build a client-side entity only when a world exists and
 * otherwise fall back to a framed skin head, swallowing draw failures.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.minecraft.class_1068;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4050;
import net.minecraft.class_490;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_745;
import net.minecraft.class_7532;
import net.minecraft.class_7833;
import net.minecraft.class_8685;

import org.joml.Matrix4f;

/**
 * Effect math and drawing helpers for the casual cutscene and its overlays. Everything draws onto
 * {@link class_332} in the 427×240 video space.
 */
final class CasualFx {
    /** The video's native resolution. */
    static final float VW = 427, VH = 240;

    /**
     * Not instantiable; every member is static.
     */
    private CasualFx() {
    }

    // ------ easing ------
    static float prog(long t, long from, long len) { return Math.max(0, Math.min(1, (t - from) / (float) len)); }
    static float lerp(float a, float b, float k)  { return a + (b - a) * k; }
    /**
     * Back-out easing: the clamped input is shifted to −1..0, so input 0 gives 1 − 2.9 + 1.9 = 0
     * and input 1 gives 1. In between it overshoots, for example input 0.8 gives about 1.053.
     */
    static float back(float x) { float c1 = 1.9f, c3 = c1 + 1; x = Math.max(0, Math.min(1, x)) - 1;
        return 1 + c3 * x * x * x + c1 * x * x; }
    /**
     * Bounce-out easing built from four parabolic arcs split at 1/2.75, 2/2.75 and 2.5/2.75. The
     * later arcs bottom out at 0.75, 0.9375 and 0.984375, and input 1 lands on exactly 1.
     */
    static float bounce(float x) { x = Math.max(0, Math.min(1, x));
        float n = 7.5625f, d = 2.75f;
        if (x < 1 / d) return n * x * x;
        if (x < 2 / d) { x -= 1.5f / d; return n * x * x + 0.75f; }
        if (x < 2.5f / d) { x -= 2.25f / d; return n * x * x + 0.9375f; }
        x -= 2.625f / d; return n * x * x + 0.984375f; }

    /**
     * Truncates and clamps, so 0.5 gives 127 and negative or above-1 inputs are pinned to 0 or
     * 255.
     */
    static int alpha(float a) { return Math.max(0, Math.min(255, (int) (255 * a))); }

    /** One-shot sound through {@link Sfx}. */
    static void snd(String key, float vol, float pitch) { Sfx.play(key, vol, pitch); }

    // ---- scaled shadowed text (centred / left) ----
    static void txt(class_332 ctx, class_327 f, String t, float cx, float y, int col, float a, float z) {
        int al = alpha(a);
        // Text with alpha below 10, null or empty text is skipped.
        if (al < 10 || t == null || t.isEmpty()) return;
        // The translate and scale happen inside a push that is popped after the draw, so they
        // don't leak into later drawing.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(cx, y, 0);
        ctx.method_51448().method_22905(z, z, 1);
        // Drawing at minus half the unscaled width centres the text on cx at any zoom z; the last
        // argument turns the shadow on.
        ctx.method_51439(f, class_2561.method_43470(t), -f.method_1727(t) / 2, 0, Ui.argb(col, al), true);
        ctx.method_51448().method_22909();
    }

    /**
     * Same as txt, but anchored at the left edge x instead of centred.
     */
    static void txtL(class_332 ctx, class_327 f, String t, float x, float y, int col, float a, float z) {
        int al = alpha(a);
        if (al < 10 || t == null || t.isEmpty()) return;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0);
        ctx.method_51448().method_22905(z, z, 1);
        ctx.method_51439(f, class_2561.method_43470(t), 0, 0, Ui.argb(col, al), true);
        ctx.method_51448().method_22909();
    }

    /** Per-letter popping word, each letter coloured by {@code colOf(letterIndex)}. Returns pixel width. */
    static int letters(class_332 ctx, class_327 f, String s, float cx, float cy, float z, long t, long off,
                       long step, float vis, float dropPx, IntUnaryOperator colOf) {
        float total = 0;
        // Each character is measured alone so that every letter can be placed and scaled about its
        // own centre.
        int[] ws = new int[s.length()];
        for (int i = 0; i < s.length(); i++) { ws[i] = f.method_1727(String.valueOf(s.charAt(i))); total += ws[i]; }
        // Starts the word so its scaled width is centred on cx; a 30 px word at z=2 starts 30 px
        // left of cx.
        float xx = cx - total * z / 2;
        for (int i = 0; i < s.length(); i++) {
            // Letter i starts its 420-unit pop at off + i·step, so letters appear one after
            // another; w is the letter's scaled advance.
            float p = prog(t, off + i * step, 420), w = ws[i] * z;
            // Spaces and letters that haven't started are not drawn, but they still advance xx, so
            // later letters keep their places.
            if (p > 0 && s.charAt(i) != ' ') {
                // The bounce drops the letter from dropPx above cy down to cy.
                float e = bounce(p), sy = cy - (1 - e) * dropPx;
                // Fades in over the first third of the pop, scaled by the overall visibility vis.
                int al = alpha(Math.min(1, p * 3) * vis);
                if (al >= 10) {
                    ctx.method_51448().method_22903();
                    // Translating to the glyph's middle and drawing at (−width/2, −4) makes the
                    // squash scale pivot about the letter's centre.
                    ctx.method_51448().method_46416(xx + w / 2, sy + 4 * z, 0);
                    // The squash starts at 1.8·z and eases linearly back to z by p = 0.625.
                    float sq = z * (1 + (1 - Math.min(1, p * 1.6f)) * 0.8f);
                    ctx.method_51448().method_22905(sq, sq, 1);
                    ctx.method_51439(f, class_2561.method_43470(String.valueOf(s.charAt(i))),
                            -ws[i] / 2, -4, Ui.argb(colOf.applyAsInt(i), al), true);
                    ctx.method_51448().method_22909();
                }
            }
            xx += w;
        }
        // The width is the full word's, whether or not every letter has appeared yet.
        return Math.round(total * z);
    }

    // ---- rotated gradient rays ----
    static void fan(class_332 ctx, float x, float y, int rgb, float fade, float t, int n, float len, float wid) {
        int al = alpha(fade);
        if (al < 4) return;
        for (int i = 0; i < n; i++) {
            // Base angles span −170° to −10°, and each ray wobbles up to ±5° with t; n=5 gives
            // −170, −130, −90, −50 and −10. Needs n of at least 2 for the spacing.
            float ang = -170 + 160 * i / (float) (n - 1) + (float) Math.sin(t * 0.002 + i * 0.7) * 5;
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x, y, 0);
            ctx.method_51448().method_22907(class_7833.field_40718.rotationDegrees(ang));
            // Every third ray (i = 0, 3, 6, …) is one pixel thicker, and each ray's colour goes
            // from alpha al to fully clear.
            ctx.method_25296(Math.round(len), -1, Math.round(wid), 1 + (i % 3 == 0 ? 1 : 0),
                    Ui.argb(rgb, al), Ui.argb(rgb, 0));
            ctx.method_51448().method_22909();
        }
    }

    static void burstRays(class_332 ctx, float x, float y, int rgb, float fade, float ang, int n, float len, float wid) {
        int al = alpha(fade);
        if (al < 4) return;
        for (int i = 0; i < n; i++) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x, y, 0);
            // Rays are spaced evenly over a full turn and offset by ang; n=8 and ang=10 give 10°,
            // 55°, 100° and so on.
            ctx.method_51448().method_22907(class_7833.field_40718.rotationDegrees(i * 360 / (float) n + ang));
            ctx.method_25296(Math.round(len), -1, Math.round(wid), 1, Ui.argb(rgb, al), Ui.argb(rgb, 0));
            ctx.method_51448().method_22909();
        }
    }

    /**
     * Fills a circle with 2 px strips of half-width √(r² − y²); r=10 at y=6 gives 8.
     */
    static void disc(class_332 ctx, int cx, int cy, int r, int rgb, int al) {
        if (al <= 2 || r <= 0) return;
        for (int y = -r; y <= r; y += 2) {
            int dx = (int) Math.sqrt(Math.max(0, r * r - y * y));
            ctx.method_25294(cx - dx, cy + y, cx + dx, cy + y + 2, Ui.argb(rgb, al));
        }
    }

    /**
     * Four discs at 100%, 80%, 60% and 40% of r overlap toward the centre. At k=1 their opacities
     * are 0.07, 0.112, 0.154 and 0.196, so the middle builds up brightest.
     */
    static void halo(class_332 ctx, int cx, int cy, int r, int rgb, float k) {
        if (k <= 0.02f) return;
        for (int i = 0; i < 4; i++)
            disc(ctx, cx, cy, Math.round(r * (1f - i * 0.2f)), rgb, alpha(0.07f * k * (1 + i * 0.6f)));
    }

    static void ring(class_332 ctx, int cx, int cy, int r, float ry, int rgb, int al) {
        if (al <= 4 || r <= 0) return;
        // Draws a dotted ellipse with about one dot per 3 px of radius, kept between 16 and 40
        // dots; r=90 gives 30. ry squashes it vertically.
        int n = Math.max(16, Math.min(40, r / 3));
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            int px = (int) (cx + Math.cos(ang) * r), py = (int) (cy + Math.sin(ang) * r * ry);
            ctx.method_25294(px - 1, py, px + 1, py + 1, Ui.argb(rgb, al));
        }
    }

    /** Pulsing pedestal disc with a rising light column. */
    static void pedestal(class_332 ctx, int cx, int fy, int rgb, float k, long t) {
        pedestal(ctx, cx, fy, rgb, k, t, 1f);
    }

    /** {@code w} scales the rig's width about its floor centre. */
    static void pedestal(class_332 ctx, int cx, int fy, int rgb, float k, long t, float w) {
        // pulse swings between 0.5 and 1.0 over time and scales every alpha below.
        if (k <= 0.02f) return;
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.005);
        int bw = Math.round(20 * w);
        // An 80 px light column, 2·bw wide, goes from clear at the top to the pulsing alpha at the
        // floor.
        ctx.method_25296(cx - bw, fy - 80, cx + bw, fy, Ui.argb(rgb, 0),
                Ui.argb(rgb, alpha(0.18f * k * pulse)));
        for (int i = 0; i < 4; i++) {
            // Four nested ellipses with half-widths 38, 31, 24 and 17 times w, and half-heights 7
            // down to 4, each more opaque than the last. The +1 in the divisor keeps the root
            // positive on the outermost rows.
            int rx = Math.round((38 - i * 7) * w), ry = 7 - i;
            for (int y = -ry; y <= ry; y++) {
                int dx = (int) (rx * Math.sqrt(1 - (y * y) / (double) (ry * ry + 1)));
                ctx.method_25294(cx - dx, fy + y, cx + dx, fy + y + 1,
                        Ui.argb(rgb, alpha((0.12f + i * 0.07f) * k * pulse)));
            }
        }
    }

    static void spot(class_332 ctx, int cx, int fy, int rgb, float a, float w) {
        if (a <= 0.02f) return;
        // Cone from y=20 down to fy in 3 px bands, starting at a 10 px half-width and widening 0.3
        // px per row, scaled by w. It fades to half its alpha at the floor.
        for (int y = 20; y < fy; y += 3) {
            int dx = (int) ((10 + (y - 20) * 0.3f) * w);
            ctx.method_25294(cx - dx, y, cx + dx, y + 3,
                    Ui.argb(rgb, alpha(0.05f * a * (1 - (y - 20f) / (fy - 20f) * 0.5f))));
        }
    }

    static void floor(class_332 ctx, float a, int y) {
        int al = alpha(a * 0.1f);
        if (al < 2) return;
        // Nine 64 px lines from points 26 px apart around x 213.5, the centre of the 427 px width.
        // Each is tilted 6.5° further, giving a perspective fan, and all are drawn at a tenth of
        // a's opacity.
        for (int i = -4; i <= 4; i++) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(213.5f + i * 26, y, 0);
            ctx.method_51448().method_22907(class_7833.field_40718.rotationDegrees(90 - i * 6.5f));
            ctx.method_25294(0, 0, 64, 1, Ui.argb(0xFFFFFF, al));
            ctx.method_51448().method_22909();
        }
        // Two horizontal floor lines, 20 and 46 px below y.
        ctx.method_25294(0, y + 20, 427, y + 21, Ui.argb(0xFFFFFF, al));
        ctx.method_25294(0, y + 46, 427, y + 47, Ui.argb(0xFFFFFF, al));
    }

    // ---- head + player dummies ----

    /** A framed player head from the player's skin (or the uuid's default skin), faded by a dark overlay. */
    static void head(class_332 ctx, UUID id, int x, int y, int s, int frame, float a) {
        int al = alpha(a);
        if (al < 6) return;
        // A 3 px outer frame in the frame colour, then a dark 1 px border around the face.
        ctx.method_25294(x - 3, y - 3, x + s + 3, y + s + 3, Ui.argb(frame, al));
        ctx.method_25294(x - 1, y - 1, x + s + 1, y + s + 1, Ui.argb(0x0A0E18, al));
        try {
            // Uses the skin from the player-list entry when the uuid is listed, otherwise the
            // uuid's default skin; any failure leaves just the frame.
            class_634 conn = class_310.method_1551().method_1562();
            class_640 info = conn == null ? null : conn.method_2871(id);
            class_8685 skin = info != null ? info.method_52810() : class_1068.method_4648(id);
            class_7532.method_52722(ctx, skin, x, y, s);
        } catch (Throwable ignored) { }
        // The cover's alpha is 255 − al, so a=0.5 (al 127) puts a 128-alpha cover over the face;
        // heads at al 250 or above skip it.
        if (al < 250) ctx.method_25294(x, y, x + s, y + s, Ui.argb(0x05080E, 255 - al));
    }

    /** A client-side player entity for the uuid, or {@code null} without a world. */
    static class_745 dummy(UUID id, String name) {
        try {
            class_310 mc = class_310.method_1551();
            // With no loaded world no entity can be built, so this returns null; a null or empty
            // name becomes "Player".
            if (mc.field_1687 == null) return null;
            return new class_745(mc.field_1687, new GameProfile(id,
                    name == null || name.isEmpty() ? "Player" : name));
        } catch (Throwable t) { return null; } // caller draws a head instead
    }

    /**
     * Draws the entity between {@code top} and {@code bot}, or a framed head when there is none.
     * Failures while drawing are swallowed so they never escape the render path.
     */
    static void player(class_332 ctx, class_745 ent, UUID fallback, int cx, int top, int bot,
                       float mx, float my, long t, float swing, boolean sneak, float dy, float modelK, int frame) {
        // A null entity falls back to a 40 px head centred on cx and 30 px below top.
        if (ent == null) { head(ctx, fallback, cx - 20, top + 30, 40, frame, 1f); return; }
        try {
            // One tick per 50 units of t, so 1000 units advance 20 ticks; the swing value is
            // written to both fields.
            ent.field_6012 = (int) (t / 50);
            ent.field_6251 = swing;
            ent.field_6229 = swing;
            ent.method_18380(sneak ? class_4050.field_18081 : class_4050.field_18076);
            ent.field_42108.method_48568(0f, 1f);
            Matrix4f m = ctx.method_51448().method_23760().method_23761();
            // Bounds in screen pixels, taken from the pose's scale and offset before it is reset
            float sx = m.m00();
            float sy = m.m11();
            // The box reaches 64 px either side of cx and 60 px beyond top and bot, shifted up by
            // dy, then mapped through the pose's scale and offset. For example, sx=2 with m30=0
            // and cx=100 gives x 72..328.
            int x1 = Math.round((cx - 64) * sx + m.m30()), x2 = Math.round((cx + 64) * sx + m.m30());
            int y1 = Math.round((top - 60 - dy) * sy + m.m31()),
                    y2 = Math.round((bot + 60 - dy) * sy + m.m31());
            float pcy = (y1 + y2) / 2f;
            ctx.method_51448().method_22903();
            // Matrix and normal are reset inside a push because the coordinates above are already
            // screen pixels. The finally pop restores the caller's pose even if the draw throws.
            ctx.method_51448().method_23760().method_23761().identity();
            ctx.method_51448().method_23760().method_23762().identity();
            try {
                // Model size is 56 scaled by sx and modelK; the look point is the box centre, 3
                // units up, offset by mx and my.
                class_490.method_2486(ctx, x1, y1, x2, y2, Math.round(56 * sx * modelK), 0.0625f,
                        (x1 + x2) / 2f + mx * sx, pcy - 3 * sy + my * sy, ent);
            } finally { ctx.method_51448().method_22909(); }
        } catch (Throwable ignored) { }
        Ui.flush(ctx);
    }

    // ---- mon bubbles + names, and the trophy glyph ----
    static void mon(class_332 ctx, class_327 f, class_2487 m, int x, int y, int w, int h, long t, float k, float vis) {
        if (k <= 0.01f) return;
        String ty = m.method_10558("Types");
        // Only the first comma-separated type sets the colour, so "a,b" uses "a"; a colour of 0
        // falls back to 0xFFD166.
        int ci = ty.indexOf(',');
        int pc = GymTypeColor.of(ci < 0 ? ty : ty.substring(0, ci));
        if (pc == 0) pc = 0xFFD166;
        int cx = x + w / 2, floorY = y + h;
        // The backdrop reaches its full 0.55 opacity once k is 2/3, while the underline and floor
        // disc scale directly with k.
        ctx.method_25296(x, y, x + w, y + h + 10, Ui.argb(0x141B2E, alpha(0.55f * vis * Math.min(1f, k * 1.5f))),
                Ui.argb(0x0A0E18, alpha(0.55f * vis * Math.min(1f, k * 1.5f))));
        ctx.method_25294(x, y + h + 10, x + w, y + h + 11, Ui.argb(pc, alpha(0.85f * vis * k)));
        disc(ctx, cx, floorY - 2, (int) (w * 0.36f * k), pc, alpha(0.2f * vis * k));
        // 3D model, grown with k
        int bw = Math.round((w - 4) * Math.min(1f, k)), bh = Math.round((h - 2) * Math.min(1f, k));
        if (bw >= 6 && bh >= 6 && vis > 0.03f) {
            PokeView.drawModel(ctx, m, cx - bw / 2, floorY - bh, bw, bh, t / 40f, true, false, 25f, 5f, Math.min(6, bh / 4));
            Ui.flush(ctx);
        }
        String name = m.method_10558("Name");
        // With no name, the species id is used without anything up to its first colon, so "a:b"
        // becomes "b"; with no colon the whole id is kept.
        if (name.isEmpty()) { String sp = m.method_10558("Species"); name = sp.substring(sp.indexOf(':') + 1); }
        float kk = 0.72f;
        // At 0.72 scale, a name wider than w−2 is trimmed to the unscaled budget (w−2)/0.72 minus
        // the ellipsis width, then the ellipsis is added.
        if (f.method_1727(name) * kk > w - 2) // keep the name within the bubble
            name = f.method_27523(name, (int) ((w - 2) / kk) - f.method_1727("…")) + "…";
        txt(ctx, f, name, cx, y + h + 2, m.method_10577("Shiny") ? 0xFFD700 : 0xF2F4FA, vis * Math.min(1f, k * 1.4f), kk);
    }

    /** Pixel-art trophy; {@code u} screen px per art cell. */
    static void trophy(class_332 ctx, float cx, float y, float u, int gold, float a) {
        int al = alpha(a);
        if (al < 8) return;
        int gd = TbScreen.mix(gold, 0xA05A00, 0.55f), hi = TbScreen.mix(gold, 0xFFFFFF, 0.55f);
        // Each row is {x, y, width, height} in art cells from the cup's top centre: the bowl, a
        // narrowing stem and a two-row base, all scaled by u.
        int[][] r = {{-5, 0, 10, 1}, {-5, 1, 10, 4}, {-4, 5, 8, 1}, {-3, 6, 6, 1}, {-1, 7, 2, 3},
                {-3, 10, 6, 1}, {-4, 11, 8, 2}};
        for (int[] b : r)
            ctx.method_25294(Math.round(cx + b[0] * u), Math.round(y + b[1] * u),
                    Math.round(cx + (b[0] + b[2]) * u), Math.round(y + (b[1] + b[3]) * u), Ui.argb(gold, al));
        // Left handle from three bars between cells −8 and −5; the next three lines mirror it on
        // the right between 5 and 8.
        ctx.method_25294(Math.round(cx - 8 * u), Math.round(y + 1 * u), Math.round(cx - 5 * u), Math.round(y + 2 * u), Ui.argb(gold, al));
        ctx.method_25294(Math.round(cx - 8 * u), Math.round(y + 2 * u), Math.round(cx - 7 * u), Math.round(y + 4 * u), Ui.argb(gold, al));
        ctx.method_25294(Math.round(cx - 7 * u), Math.round(y + 4 * u), Math.round(cx - 5 * u), Math.round(y + 5 * u), Ui.argb(gold, al));
        ctx.method_25294(Math.round(cx + 5 * u), Math.round(y + 1 * u), Math.round(cx + 8 * u), Math.round(y + 2 * u), Ui.argb(gold, al));
        ctx.method_25294(Math.round(cx + 7 * u), Math.round(y + 2 * u), Math.round(cx + 8 * u), Math.round(y + 4 * u), Ui.argb(gold, al));
        ctx.method_25294(Math.round(cx + 5 * u), Math.round(y + 4 * u), Math.round(cx + 7 * u), Math.round(y + 5 * u), Ui.argb(gold, al));
        // Shading strips: colour hi on the bowl's left, gd on its right and a gd line along the
        // bottom of the base.
        ctx.method_25294(Math.round(cx - 4 * u), Math.round(y + 1 * u), Math.round(cx - 3 * u), Math.round(y + 5 * u), Ui.argb(hi, al));
        ctx.method_25294(Math.round(cx + 3 * u), Math.round(y + 1 * u), Math.round(cx + 5 * u), Math.round(y + 5 * u), Ui.argb(gd, al));
        ctx.method_25294(Math.round(cx - 4 * u), Math.round(y + 12 * u), Math.round(cx + 4 * u), Math.round(y + 13 * u), Ui.argb(gd, al));
    }
}
