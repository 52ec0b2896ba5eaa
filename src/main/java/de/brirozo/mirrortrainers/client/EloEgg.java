package de.brirozo.mirrortrainers.client;

import de.brirozo.mirrortrainers.MirrorTrainers;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_746;

/** The Elo "easter egg": five rapid clicks (each within 1.3 s of the last) start an
 *  escalating, tier-specific firework celebration. This class owns the mechanic — spark
 *  emission, per-tier theming, scheduled bursts and the screen FX. */
final class EloEgg {

    /** Colour palettes of the 8 escalating celebration tiers, indexed by tier 0..7. */
    private static final int[][] PAL = {
            {0x7A8299,0x5C6379,0x9AA3BD},                              // 0 grey
            {0xCD7F32,0xE39A55,0xA8642A},                              // 1 bronze
            {0xDDE3EE,0xB7C0D1,0xFFFFFF},                              // 2 silver
            {0xFFD700,0xFFE680,0xFFB300},                              // 3 gold
            {0x6FB7FF,0xA8D4FF,0x4D7CFF},                              // 4 blue
            {0x7FFFF4,0xBFFFFB,0xFFFFFF,0x4DE0E0},                     // 5 aqua
            {0xFF4D4D,0xFF8A3D,0xFFD166,0xFF2E63},                     // 6 fire
            {0xFF5555,0xFFAA00,0xFFFF55,0x55FF55,0x55FFFF,0x6677FF,
             0xFF55FF,0xFFD700}};                                      // 7 rainbow

    /** Per-tier firework duration (seconds). */
    private static final float[] DUR = {2.6f, 2.4f, 2.8f, 3.2f, 3.4f, 3.8f, 4.2f, 5.0f};
    /** Per-tier continuous emit rate (sparks/s) for constant stream tiers. */
    private static final float[] RATE = {16f, 0f, 26f, 44f, 0f, 70f, 110f, 190f};

    final Sparks fx = new Sparks(260);
    private int clicks;
    private long lastClickMs;
    private long startMs;
    private long punchMs;          // most recent click — drives the punch
    private long delayedAt;
    private int tier = -1;
    private float emitAcc;
    private int ringsDone;
    private class_3414 delayedSound;
    private float delayedPitch;

    boolean active() { return tier >= 0; }

    /** Which tier is firing (0..7), or -1 when idle. */
    int tier() { return tier; }

    /** Impact punch 1→0 after any badge click. */
    float punch() {
        // Linear decay over 220 ms: 110 ms after a click the punch is 0.5, after 220 ms it is 0.
        return Math.max(0f, 1f - (System.currentTimeMillis() - punchMs) / 220f);
    }

    /** Screen shake offset (px) — non-zero during the fireworks, scales with tier. */
    float shakeX(float t) { return tier < 0 ? 0 : (float) Math.sin(t * 3.7f) * amp(); }
    float shakeY(float t) { return tier < 0 ? 0 : (float) Math.cos(t * 4.3f) * amp() * 0.6f; }
    private float amp() {
        float el = (System.currentTimeMillis() - startMs) / 1000f;
        // Shake fades to zero at 70% of the tier duration, e.g. tier 7: 5.0 × 0.7 = 3.5 s.
        float env = Math.max(0f, 1f - el / (DUR[tier] * 0.7f));
        // Only reached with tier >= 0, because shakeX/shakeY guard it; DUR[-1] would throw.
        return switch (tier) { case 0 -> 0.9f * env; case 1,2,3,4 -> 0f; case 5 -> 0f; case 6 -> 1.4f * env; case 7 -> 2.0f * env; default -> 0f; };
    }

    /** Beginner-only droop amount (up to 4 px). 0 for other tiers. */
    float droop() {
        if (tier != 0) return 0;
        float el = (System.currentTimeMillis() - startMs) / 1000f;
        // Ramps in over the first 1/3 s, then decays to 0 at 2.6 s; at 1/3 s it is about 1 × 0.87
        // × 4 ≈ 3.5 px.
        return Math.min(1f, el * 3f) * Math.max(0f, 1f - el / DUR[0]) * 4f;
    }

    private static void snd(class_3414 e, float pitch, float vol) {
        class_746 p = class_310.method_1551().field_1724;
        if (p != null) p.method_5783(e, vol, pitch);
    }

    /** Register a click; 5 rapid clicks fire the given tier. Every click sets the
     *  {@link #punchMs} punch; the clicks before the fifth also give a rising tick and a
     *  small spark burst in the rank colour. */
    void click(int tierIdx, float cx, float cy, int rankColor) {
        long now = System.currentTimeMillis();
        punchMs = now;
        // The punch is set before this check, so taps during a celebration still punch but never
        // count toward the next trigger.
        if (active()) return;                         // mid-celebration: taps just punch
        // A gap over 1300 ms restarts the count at 1; the very first click always does, since
        // lastClickMs starts at 0.
        clicks = (now - lastClickMs) > 1300 ? 1 : clicks + 1;
        lastClickMs = now;
        if (clicks < 5) {                             // tap feedback: rising tick + spark flick
            // Pitch rises with each tap: 0.93, 1.06, 1.19, 1.32 for clicks 1 to 4.
            snd(MirrorTrainers.R_TICK, 0.8f + 0.13f * clicks, 0.45f);
            fx.burst(cx, cy + 8, rankColor, 5, 34f);
            return;
        }
        // Per-celebration state is reset so the emitter remainder and burst-wave counters start
        // from zero.
        clicks = 0;
        tier = tierIdx;
        startMs = now;
        emitAcc = 0;
        ringsDone = 0;
        delayedSound = null;
        switch (tier) {
            case 0 -> snd(MirrorTrainers.R_LOSE, 0.65f, 0.9f);
            case 1 -> { snd(MirrorTrainers.R_CARD, 1f, 0.7f); snd(MirrorTrainers.R_TICK, 1.1f, 0.6f); }
            case 2 -> { snd(MirrorTrainers.R_CARD, 1.4f, 0.8f); snd(MirrorTrainers.R_WHOOSH, 1.5f, 0.4f); }
            case 3 -> snd(MirrorTrainers.R_REWARD, 1.0f, 0.9f);
            case 4 -> { snd(MirrorTrainers.R_WHOOSH, 1.0f, 0.6f); snd(MirrorTrainers.R_REWARD, 1.25f, 0.8f); }
            case 5 -> { snd(MirrorTrainers.R_RANKUP, 1.25f, 0.9f); snd(MirrorTrainers.R_CARD, 1.6f, 0.6f); }
            case 6 -> { snd(MirrorTrainers.R_RANKUP, 0.9f, 1.0f); snd(MirrorTrainers.R_WHOOSH, 0.7f, 0.8f); }
            default -> { snd(MirrorTrainers.R_WIN, 1.0f, 1.0f); snd(MirrorTrainers.R_RANKUP, 1.0f, 1.0f);        // plus a late chime
                         delayedSound = MirrorTrainers.R_REWARD; delayedPitch = 1.3f; delayedAt = now + 450L; }
        }
        // Instant first salvo, tuned per tier (none for tier 0).
        int[] pal = PAL[tier];
        // Tier 0 gets no salvo; other tiers fire 24 single sparks cycling the palette at speed 70
        // + 12·tier, e.g. 154 for tier 7.
        for (int i = 0; i < 24 && tier != 0; i++) {
            fx.burst(cx, cy, pal[i % pal.length], 1, 70f + tier * 12f);
        }
    }

    /**
     * floorMod wraps any index, including negative ones, into the tier palette of 3, 4 or 8
     * colours.
     */
    private int color(int i) { int[] p = PAL[tier]; return p[Math.floorMod(i, p.length)]; }

    void draw(class_332 g, class_327 tr, int px, int py, int pw, int ph,
              float t, float cx, float cy, float dt, class_2561 banner) {
        // The delayed chime is checked before the tier ends, so it fires even if the celebration
        // finished first, provided draw keeps being called.
        if (delayedSound != null && System.currentTimeMillis() >= delayedAt) {
            snd(delayedSound, delayedPitch, 0.9f);
            delayedSound = null;
        }
        if (tier >= 0) {
            float el = (System.currentTimeMillis() - startMs) / 1000f;
            float dur = DUR[tier];
            if (el >= dur) {
                // Ends the celebration; sparks already emitted keep animating through fx.draw
                // below.
                tier = -1;
            } else {
                drawTier(g, tr, px, py, pw, ph, t, cx, cy, dt, el, dur, banner);
            }
        }
        // Sparks draw every frame, idle or not, so tap bursts show too.
        fx.draw(g, dt);
    }

    /** Per-tier continuous emitter + per-tier burst waves + per-tier screen FX + banner. */
    private void drawTier(class_332 g, class_327 tr, int px, int py, int pw, int ph,
                          float t, float cx, float cy, float dt, float el, float dur, class_2561 banner) {
        // Envelope: 0.25 s fade-in and 0.6 s fade-out; for tier 0 (2.6 s), at 2.3 s fadeOut is
        // 0.5.
        float fadeIn = Math.min(1f, el / 0.25f);
        float fadeOut = Math.min(1f, (dur - el) / 0.6f);
        float env = fadeIn * fadeOut;
        int c0 = color(0);

        // Continuous emitter for the streaming tiers.
        emitAcc += RATE[tier] * dt;
        // The fractional remainder carries between frames, so low rates still emit: 16/s at 60 fps
        // is about 0.27 per frame, one spark every 4 frames. Tiers 1 and 4 have rate 0 and no case
        // below.
        int n = (int) emitAcc;
        emitAcc -= n;
        for (int i = 0; i < n; i++) {
            float rx = px + 6 + (float) Math.random() * (pw - 12);
            float ry = py + 6 + (float) Math.random() * (ph - 12);
            // Index 0..7 is wrapped by color(), so shorter palettes repeat.
            int col = color((int) (Math.random() * 8));
            switch (tier) {
                case 0 -> fx.emit(rx, py + 4, 0, 18 + (float) Math.random() * 14, 1.4f, 0.55f, 26f, col, 2);   // soft drip
                case 2 -> fx.emit(rx, ry, 0, 0, 0.9f, 1.8f, 0f, col, Math.random() < 0.3 ? 3 : 2);   // idle twinkle
                case 3 -> fx.emit(rx, py + 2, (float) (Math.random() - 0.5) * 16, 30 + (float) Math.random() * 40, 2.2f, 0.7f, 110f, col, 3); // confetti
                case 5 -> fx.emit(rx, ry, 0, (float) (Math.random() - 0.5) * 8, 0.8f, 2.0f, 0f, col, Math.random() < 0.35 ? 3 : 2); // aura
                case 6 -> fx.emit(rx, py + ph - 4, (float) (Math.random() - 0.5) * 24, -70 - (float) Math.random() * 60, 1.0f, 1.0f, -20f, col, 2); // fountain
                case 7 -> {               // aurora streams flanking left/right
                    float sx = Math.random() < 0.5 ? px + 10 + (float) (Math.random() * 40)
                                                   : px + pw - 50 + (float) (Math.random() * 40);
                    if (Math.random() < 0.4) sx = px + pw / 2f + (float) (Math.random() - 0.5) * 120; // from the center
                    fx.emit(sx, py + 4, (float) (Math.random() - 0.5) * 90, 10 + (float) Math.random() * 40, 2.4f, 0.5f, 75f, col, 3);
                }
            }
        }

        // Burst waves.
        if (tier == 1 && el > ringsDone * 0.50f && ringsDone < 3) {     // flash bursts
            fx.burst(cx, cy, color(ringsDone), 12, 52f);
            ringsDone++;
        }
        // ringsDone is shared by all wave tiers, safe because only one tier runs per celebration.
        // Here rings fire as el passes 0, 0.4, 0.8 and 1.2 s, each 12 px wider.
        if (tier == 4 && el > ringsDone * 0.40f && ringsDone < 4) {     // widening shockwave rings
            fx.ring(cx, cy, color(ringsDone), 30, 62f + ringsDone * 12f);
            ringsDone++;
        }
        // Six rings at 0.35 s steps; ringsDone × 3 walks the 8-colour rainbow in steps of 3.
        if (tier == 7 && el > 0.35f * ringsDone && ringsDone < 6) {     // shell cascade pattern
            fx.ring(cx, cy, color(ringsDone * 3), 36, 86f);
            ringsDone++;
        }

        // Screen FX.
        float flash = Math.max(0f, 1f - el / 0.35f);
        // Dark wash behind every celebration tier except beginner.
        if (tier != 0) g.method_25294(px, py, px + pw, py + ph, Ui.argb(0x000010, (int) (120 * env)));
        // Tier 0 gets only a lighter 64-alpha wash; other tiers get the 120 wash plus an opening
        // flash fading over 0.35 s, 1.4× stronger from tier 5 (about 119 alpha at start).
        if (tier == 0) {
            // Beginner: a lighter dark wash instead of the flash.
            g.method_25294(px, py, px + pw, py + ph, Ui.argb(0x000010, (int) (64 * env)));
        } else if (flash > 0) {
            g.method_25294(px, py, px + pw, py + ph, Ui.argb(c0, (int) (85 * flash * (tier >= 5 ? 1.4f : 1.0f))));
        }
        if (tier == 2) {                                                // silver shooting streaks
            for (int s = 0; s < 2; s++) {
                // Two streaks, the second 0.9 s later, each crossing in 0.9 s from px − 30 to px +
                // pw + 30.
                float p = (el - s * 0.9f) / 0.9f;
                if (p < 0 || p > 1) continue;
                int sx = px + Math.round((pw + 60) * p) - 30;
                for (int k = 0; k < 12; k++) {
                    // Twelve 2 px columns, alpha falling from 48 to 26, form the streak's tail.
                    g.method_25294(sx + k * 2, py, sx + k * 2 + 2, py + ph,
                            Ui.argb(0xFFFFFF, (int) ((48 - k * 2) * env)));
                }
            }
        }
        if (tier == 3) {                                                // warm gold glow from the top
            int a = (int) ((34 + 24 * Math.sin(t * 0.4f)) * env);
            g.method_25296(px, py, px + pw, py + 90, Ui.argb(0xFFD700, Math.max(0, a)), 0);
        }
        if (tier == 5) {                                                // light rays
            for (int b = 0; b < 5; b++) {
                // Five rays evenly spaced from px + 40 to px + pw − 40; with pw 320 the step is 60
                // px.
                int bx = px + 40 + b * ((pw - 80) / 4);
                float ph2 = (float) Math.sin(t * 0.18f + b * 1.3f) * 0.5f + 0.5f;
                g.method_25296(bx - 3, py, bx + 3, py + ph,
                        Ui.argb(0x7FFFF4, (int) (42 * ph2 * env)), 0);
            }
        }
        if (tier == 6) {                                                // fire glow at the base + red side edges
            g.method_25296(px, py + ph - 70, px + pw, py + ph, 0, Ui.argb(0xFF4D2D, (int) ((64 + 32 * Math.sin(t * 0.5f)) * env)));
            int ea = (int) ((80 + 48 * Math.sin(t * 0.6f)) * env);
            g.method_25294(px, py, px + 3, py + ph, Ui.argb(0xFF3030, ea));
            g.method_25294(px + pw - 3, py, px + pw, py + ph, Ui.argb(0xFF3030, ea));
        }
        if (tier == 7) {                                                // rainbow top/bottom border + gold glow at the base
            int segs = 40;
            for (int s = 0; s < segs; s++) {
                int col = color((int) (s * 0.4f + t * 0.35f));
                int a = (int) (224 * env);
                // Multiplying before dividing makes the 40 segments tile the full width with no
                // gaps.
                int x0 = px + s * pw / segs;
                int x1 = px + (s + 1) * pw / segs;
                g.method_25294(x0, py, x1, py + 3, Ui.argb(col, a));
                g.method_25294(x0, py + ph - 3, x1, py + ph, Ui.argb(col, a));
            }
            g.method_25296(px, py + ph - 60, px + pw, py + ph, 0, Ui.argb(0xFFD700, (int) (56 * env)));
        }

        // Animated banner, scaled and eased in, over a dark plate with tier-colored edges.
        float pop = Math.min(1f, el / 0.22f);
        // Base scale 1.3, 1.55 or 1.9 by tier, eased out from 60% to full over 0.22 s; tier 7 adds
        // a ±0.05 wobble. Tier 6 at 0.11 s: 1.9 × 0.9 = 1.71.
        float sc = (tier >= 6 ? 1.9f : tier >= 3 ? 1.55f : 1.3f) * (0.6f + 0.4f * (1 - (1 - pop) * (1 - pop))
                + (tier == 7 ? 0.05f * (float) Math.sin(t * 0.5f) : 0f));
        // Text width is measured unscaled, then scaled, plus 36 px padding.
        int bw = (int) (tr.method_27525(banner) * sc) + 36;
        int bh = (int) (11 * sc) + 14;
        int by = py + ph / 2 - bh / 2 - 6;
        int bx = px + (pw - bw) / 2;
        g.method_25296(bx, by, bx + bw, by + bh, Ui.argb(0x0A0E1A, (int) (255 * env)),
                Ui.argb(0x141A2C, (int) (255 * env)));
        g.method_25294(bx, by, bx + bw, by + 1, Ui.argb(c0, (int) (255 * env)));
        g.method_25294(bx, by + bh - 1, bx + bw, by + bh, Ui.argb(c0, (int) (255 * env)));
        if (env > 0.06f) {
            g.method_51448().method_22903();
            // Translate to the centre, then scale, so the text stays centred at (0,0); −4·sc lifts
            // it by half a line.
            g.method_51448().method_46416(px + pw / 2f, (by + bh / 2f - 4 * sc), 0f);
            g.method_51448().method_22905(sc, sc, 1f);
            int ba = (int) (255 * env);
            if (ba >= 4) {
                int col = tier == 7 ? color((int) (t * 0.25f)) : c0;   // tier 7 cycles the rainbow on the banner
                g.method_27534(tr, banner.method_27661().method_27692(class_124.field_1067), 0, 0, Ui.argb(col, ba) | 0);
            }
            g.method_51448().method_22909();
        }
    }
}
