/*
 * Renders a timed ranked-match intro on a 427 by 240 virtual canvas, where the milliseconds
 * elapsed since construction drive almost every position, alpha and scale as a pure function of
 * time. The constructor reads the opponent, the player's own data and the opponent's team from the
 * tag it is given, and derives a power from 0 to 1 and a style from 0 to 5 that pick colors,
 * sounds and effect strength throughout. Each render call paints the backdrop, then drawVersus
 * until shortly before rankAt (figure, build-up, detonation at BOOM, ball throws, team reveal and
 * exit slide), then drawRank from rankAt on, and finally the letterbox and the closing fade.
 * Sounds are cued from the per-frame render, so the once() bitmask and a set of per-cue counters,
 * none of which is ever reset, keep each cue to a single play per intro. Past end, the render call
 * passes null to method_1507 and stops drawing.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import de.brirozo.mirrortrainers.ranked.IntroTiming;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_4050;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_6880;
import net.minecraft.class_745;
import net.minecraft.class_7532;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_8685;

import org.joml.Matrix4f;

/**
 * Ranked match intro: the opponent on a versus screen with a threat-styled build-up and detonation,
 * the reveal of the opponent's team, then the opponent's rank.
 */
public class RankedIntroScreen extends class_437 {

    /**
     * Virtual units used by every draw between the push and pop in the render method; sc scales
     * them to fit, e.g. a width of 1000 and a height of 480 give sc = min(2.34, 2.0) = 2 and a
     * side offset ox of (1000 - 854) / 2 = 73.
     */
    private static final float VW = 427f, VH = 240f; // 16:9 virtual canvas, scaled to fit

    // --- timeline (master clock) ---
    private static final long BOOM = 2000 + 1200;     // detonation chord peak
    /**
     * At 3800 ms the opponent starts sliding from the center toward x = 78 over 600 ms, clearing
     * the right side for the team slots; the tier tagline fades out around this point.
     */
    private static final long MOVE_AT = 2200 + 1600;
    /**
     * First ball throw at 4400 ms; slot i is thrown at TEAM_AT + i * spT, so with spT = 540 the
     * third ball leaves at 5480 ms. Team prewarming also stops here.
     */
    private static final long TEAM_AT = 2800 + 1600;
    /**
     * Airtime of a thrown ball; it lands FLIGHT ms after its throw.
     */
    private static final long FLIGHT = 650;
    /**
     * Wobble time on the platform after landing, so a ball opens FLIGHT + WOB = 1410 ms after it
     * was thrown.
     */
    private static final long WOB = 760;

    private final String oppName, rankName, meName;
    private final UUID oppUuid, meUuid;
    private final int elo, meElo, tier, tiers;
    private final boolean champ, test;
    private final int color, meColor;
    private final String meRank;
    private class_745 meE;
    private class_745 oppE;
    private final List<class_2487> team = new ArrayList<>();
    /**
     * Captured at construction, so the timeline runs from when the screen object is created rather
     * than from its first drawn frame.
     */
    private final long start = System.currentTimeMillis();
    /**
     * fired holds one bit per one-shot cue, set and tested by once().
     */
    private int fired = 0, teamSounds = 0, typeSounds = 0;
    private final long exitAt;
    /**
     * Per-team timings fixed at construction: spT is the 540 ms spacing between throws, and the
     * others come from IntroTiming for the team size.
     */
    private final long spR, spT, reveal0, rankAt, end;

    /**
     * Reads everything from the tag a single time; the player's own data sits in the nested Me tag
     * and the opponent's team in the Team list.
     */
    public RankedIntroScreen(class_2487 tag) {
        super(class_2561.method_43473());
        oppName = tag.method_10558("Name");
        // Without a Uuid entry a fresh random UUID is used, so the head fallback draws whatever
        // skin class_1068.method_4648 derives from it.
        oppUuid = tag.method_25928("Uuid") ? tag.method_25926("Uuid") : UUID.randomUUID();
        elo = tag.method_10550("Elo");
        rankName = tag.method_10558("Rank");
        color = Ui.hex(tag.method_10558("Color"));
        champ = tag.method_10577("Champ");
        test = tag.method_10577("Test");
        tier = tag.method_10550("Tier");
        // Floored at 1; power() treats a single tier as zero power instead of dividing by tiers -
        // 1 = 0.
        tiers = Math.max(1, tag.method_10550("Tiers"));
        class_2487 me = tag.method_10562("Me");
        meName = me.method_10558("Name");
        meUuid = me.method_25928("Uuid") ? me.method_25926("Uuid") : UUID.randomUUID();
        meElo = me.method_10550("Elo");
        meRank = me.method_10558("Rank");
        meColor = Ui.hex(me.method_10558("Color"));
        // Reads list entries of type 10 in order; order matters because the last entry is treated
        // as the ace, revealed later and with bigger effects.
        class_2499 tl = tag.method_10554("Team", 10); for (int i = 0; i < tl.size(); i++) team.add(tl.method_10602(i));
        // nn is floored at 1 so an empty team still gets the timings of a one-member team, while
        // the team code in drawVersus skips itself because team.size() is 0.
        int nn = Math.max(1, team.size());
        spT = 540;
        spR = IntroTiming.spR(nn);
        reveal0 = IntroTiming.reveal0(nn);
        exitAt = IntroTiming.exitAt(nn);
        rankAt = IntroTiming.rankAt(nn);
        // A supplied Dur can only lengthen the intro: it is raised to at least rankAt + 2600, so
        // the rank panel keeps at least 2600 ms before the close.
        end = tag.method_10545("Dur") ? Math.max(tag.method_10537("Dur"), rankAt + 2600) : IntroTiming.end(nn);
    }

    /**
     * Champions get full power; otherwise tier is spread over 0..1 by tiers - 1, e.g. tier 2 of 5
     * gives 2 / 4 = 0.5, and any tier at or above tiers - 1 is capped at 1.
     */
    private float power() { return champ ? 1f : tiers <= 1 ? 0f : Math.min(1f, (float) tier / (tiers - 1)); }

    /**
     * Clears the static GymScreenBase.opening flag when this screen initializes.
     */
    @Override protected void method_25426() { GymScreenBase.opening = false; }
    @Override public boolean method_25421() { return false; }
    @Override public boolean method_25422() { return test; } // only test intros close on Esc
    @Override public void method_25420(class_332 g, int mx, int my, float d) {}

    /**
     * Accepts either a class_6880 wrapper, unwrapped via comp_349, or a class_3414 directly; any
     * other type or any playback failure throws inside the try and is swallowed, so a sound that
     * fails never ends the frame early.
     */
    private static void snd(Object e, float pitch, float vol) { try {
        class_3414 s = (e instanceof class_6880<?> re)
                ? (class_3414) re.comp_349()
                : (class_3414) e;
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_4757(s, pitch, vol)); } catch (Throwable ignored) {} }

    /**
     * Returns true only the first time a bit is asked for, e.g. once(3) sets value 8 in fired and
     * returns false from then on; bits 0 and 3 to 27 are used, all within the int.
     */
    private boolean once(int bit) { if ((fired & (1 << bit)) != 0) return false; fired |= (1 << bit); return true; }

    /**
     * Clamped linear progress, e.g. t = 1500, from = 1000, len = 2000 gives 0.25; before from it
     * is 0 and after from + len it is 1.
     */
    private static float prog(long t, long from, long len) {
        return Math.max(0f, Math.min(1f, (float) (t - from) / len)); }

    /**
     * Overshooting ease: back(0) = 0 and back(1) = 1, but back(0.7) = 1 + 2.9 * (-0.027) + 1.9 *
     * 0.09 ≈ 1.09, which makes the rank text shrink past its rest size and settle back.
     */
    private static float back(float t) {
        float c1 = 1.9f, c3 = c1 + 1f; float p = t - 1f;
        return 1f + c3 * p * p * p + c1 * p * p; }

    /**
     * Runs once per frame; since it also triggers sounds, every cue inside is guarded by once() or
     * a counter so repeated frames do not replay it.
     */
    @Override
    public void method_25394(class_332 g, int mouseXRaw, int mouseYRaw, float delta) {
        // Called first every frame, ahead of the PokeView prewarm and drawModel calls made from
        // drawVersus.
        PokeView.beginFrame();
        long t = System.currentTimeMillis() - start;
        // Past end, the render passes null to method_1507 and returns before drawing anything.
        if (t > end) { class_310.method_1551().method_1507(null); return; }

        float pw = power();
        float sc = Math.min(field_22789 / VW, field_22790 / VH);
        // Centers the scaled canvas by splitting the leftover space evenly; one of ox and oy is 0
        // because sc matches the tighter axis exactly.
        float ox = (field_22789 - VW * sc) / 2f, oy = (field_22790 - VH * sc) / 2f;
        int accent = this.color;

        // backdrop tinted by the threat color, blending into the rank accent
        float bgIn = Ui.ease(prog(t, 0, 500)), out = Ui.ease(prog(t, end - 600, 600));
        // Dark base fill rising to alpha 235 over the first 500 ms.
        g.method_25294(0, 0, field_22789, field_22790, Ui.argb(0x05060c, (int) (235 * bgIn)));
        // mix crossfades the top gradient from the threat color to the rank accent between rankAt
        // - 500 and rankAt + 200; the two layers share an alpha of 45, so their sum stays
        // constant.
        float mix = Ui.ease(prog(t, rankAt - 500, 700));
        g.method_25296(0, 0, field_22789, field_22790, Ui.argb(threatCol(), (int) (45 * bgIn * (1 - mix))), 0);
        g.method_25296(0, 0, field_22789, field_22790, Ui.argb(accent, (int) (45 * bgIn * mix)), 0);

        // From here to the pop before the letterbox, drawing is in virtual units: translate to
        // (ox, oy), then scale by sc.
        g.method_51448().method_22903();
        g.method_51448().method_46416(ox, oy, 0);
        g.method_51448().method_22905(sc, sc, 1f);
        int vw = (int) VW, vh = (int) VH;

        // drifting scan lines
        for (int i = 0; i < 6; i++) {
            // Each line loops down the canvas every 1 / 0.00035 ≈ 2857 ms, the six lines offset by
            // 0.17 of the height.
            float ph = (t * 0.00035f + i * 0.17f) % 1f; int y = (int) (ph * vh);
            g.method_25294(0, y, vw, y + 1, Ui.argb(0xffffff, (int) (14 * bgIn)));
        }

        Ui.sparkles(g, 0, 0, vw, vh, accent, t / 50f);

        // --- opening sting per style ---
        if (t > 30 && once(0)) switch (style()) {
            // Fires on the first frame after 30 ms, once per intro via bit 0; styles 0 to 4 use
            // one sound each, while the champion style layers two.
            case 0 -> snd(class_3417.field_14891, 0.9f, 0.5f);
            case 1 -> snd(class_3417.field_15047, 0.6f, 0.8f);
            case 2 -> snd(class_3417.field_17265, 0.7f, 0.8f);
            case 3 -> snd(class_3417.field_38072, 1f, 0.7f);
            case 4 -> snd(class_3417.field_38075, 0.9f, 0.45f);
            default -> { snd(class_3417.field_14792, 0.7f, 0.4f);
                snd(class_3417.field_14891, 0.6f, 0.6f); }
        }
        // Versus content stops 250 ms before rankAt and the rank starts at rankAt, leaving a short
        // gap with only the backdrop.
        if (t < rankAt - 250) drawVersus(g, t, vw, vh);
        if (t >= rankAt) drawRank(g, t - rankAt, vw, vh, pw);

        // letterbox
        float bars = Ui.ease(prog(t, 0, 450)) * (1 - out);
        // Bars grow to 26 virtual px over 450 ms and shrink again with the final fade.
        int bh = (int) (26 * bars);
        // Popped before the bars so they are drawn in window coordinates; adding oy makes each bar
        // also cover the empty band above and below the canvas when oy is positive.
        g.method_51448().method_22909();
        Ui.flush(g);
        g.method_25294(0, 0, field_22789, (int) (bh * sc + oy), 0xff000000);
        g.method_25294(0, field_22790 - (int) (bh * sc + oy), field_22789, field_22790, 0xff000000);
        // Fade to black over the last 600 ms, on the same curve as the out0 value used to dim
        // styleFx.
        if (out > 0) g.method_25294(0, 0, field_22789, field_22790, Ui.argb(0, (int) (255 * out)));
    }

    /**
     * Makes drawVersus build the opponent's entity a single time, even if dummy returns null.
     */
    private boolean modelsTried = false;
    /**
     * Per-cue sound counters: most compare counter <= i and then set i + 1, so each slot or step
     * sounds once however many frames it spans.
     */
    private float outK = 0f; private int stepSounds = 0, crySounds = 0, throwSounds = 0, openSounds = 0, beats = 0;
    private int segSounds = 0, wobSounds = 0, swingSounds = 0, landSounds = 0, chargeSounds = 0, hb2 = 0;

    // reveal time of slot i; the ace waits a little longer
    private long revealAt(int i) {
        // Reveal time of slot i, e.g. with reveal0 = R and spR = S a three-member team reveals at
        // R, R + S and R + 2S + 350; a lone member gets no extra wait.
        return reveal0 + i * spR + (i == team.size() - 1 && team.size() > 1 ? 350 : 0); }

    /**
     * pw is bucketed into fifths and capped at 4, e.g. pw = 0.5 gives style 2 and pw = 1 without
     * the champion flag gives 4; only champions reach style 5.
     */
    private int style() { return champ ? 5 : Math.min(4, (int) (power() * 5f)); }

    /**
     * One fixed color per style, used by the rays, discs, gauge, bolts and the backdrop tint
     * during the versus phase.
     */
    private int threatCol() {
        return switch (style()) {
            case 0 -> 0x5fa8ff;
            case 1 -> 0x6fd8a8;
            case 2 -> 0xffc24d;
            case 3 -> 0xff7a3a;
            case 4 -> 0xff3a3a;
            default -> 0xff2a6d;
        };
    }

    /**
     * Same fade-out curve as in the render method, used here to dim ambient style effects near the
     * end.
     */
    private float out0(long t) { return Ui.ease(prog(t, end - 600, 600)); }

    /**
     * Index of the last strike that played its sound; starting at -1 lets strike 0 sound too.
     */
    private int boltSounds = -1;
    /**
     * Model scale factor recomputed in drawVersus every frame before model() reads it for the
     * entity size.
     */
    private float modelK = 1f;

    /** short lightning strike at the start of every period, with a faint screen flash */
    private void lightning(class_332 g, long t, long period, int vw, int vh, float fade) {
        // idx counts whole periods and ph is the position inside the current one; a strike is
        // drawn only during the first 170 ms of each period, fading linearly.
        int idx = (int) (t / period); long ph = t % period;
        if (ph >= 170 || fade <= 0.02f) return;
        float a = 1f - ph / 170f;
        // Strike x steps by 97 per period, wrapped into [70, vw - 70), e.g. vw = 427 and idx = 2
        // give 70 + 194 % 287 = 264.
        int bx = 70 + (int) (idx * 97L % Math.max(1, vw - 140));
        bolt(g, bx, 28, 140, idx * 131L, 0xffffff, (int) (200 * a * fade));
        g.method_25294(0, 0, vw, vh, Ui.argb(0xffffff, (int) (24 * a * fade)));
        // Only the first frame of each strike plays thunder, its pitch cycling 0.9, 1.1, 1.3 with
        // the strike index.
        if (idx != boltSounds) { boltSounds = idx;
            snd(class_3417.field_14865, 0.9f + idx % 3 * 0.2f, 0.35f); }
    }

    /** ambient effects around the opponent, by style */
    private void styleFx(class_332 g, long t, int vw, int vh, int cx, int cy, float k, int tc) {
        int st = style();
        // Style 0 has no ambient layer, and near-zero intensity skips all drawing.
        if (st == 0 || k <= 0.02f) return;
        switch (st) {
            case 1 -> { // drifting motes
                for (int i = 0; i < 12; i++) {
                    float ph = (t * 0.00018f + i * 0.083f) % 1f;
                    // i * 37 % 140 scatters the twelve motes across 140 px around cx, each rising
                    // 120 px per cycle and fading in and out with sin(π * ph).
                    int x = (int) (cx - 70 + i * 37 % 140 + Math.sin(t * 0.001 + i) * 6), y = (int) (178 - ph * 120);
                    g.method_25294(x, y, x + 1, y + 1, Ui.argb(0xe8c9a0, (int) (90 * k * Math.sin(Math.PI * ph))));
                }
            }
            case 2 -> { // twinkling crosses
                for (int i = 0; i < 10; i++) {
                    float ph = (t * 0.0004f + i * 0.1f) % 1f;
                    float a = (float) Math.sin(Math.PI * ph);
                    int x = cx - 80 + i * 53 % 160, y = cy - 50 + i * 29 % 110;
                    int s2 = a > 0.7f ? 2 : 1;
                    int c = Ui.argb(0xffd966, (int) (200 * a * k));
                    g.method_25294(x - s2, y, x + s2 + 1, y + 1, c);
                    g.method_25294(x, y - s2, x + 1, y + s2 + 1, c);
                }
            }
            case 3 -> { // heat shimmer over the floor, occasional lightning
                for (int i = 0; i < 6; i++) {
                    int y = 186 - i * 5;
                    int wob = (int) (Math.sin(t * 0.004 + i * 1.3) * 6);
                    g.method_25294(cx - 60 + wob, y, cx + 60 + wob, y + 1, Ui.argb(tc, (int) (26 * k)));
                }
                // With a 1400 ms period and the 1280 to 3400 ms window, strikes land at 1400 and
                // 2800 ms.
                if (t > 1280 && t < 3400) lightning(g, t, 1400, vw, vh, k * 0.8f);
            }
            case 4, 5 -> { // pulsing bands, embers or rings, frequent lightning
                // pulse swings between 0.2 and 1.0 and scales both edge gradients, which sit just
                // inside the 28 px letterbox area.
                float pulse = 0.6f + 0.4f * (float) Math.sin(t * 0.006);
                g.method_25296(0, 28, vw, 70, Ui.argb(tc, (int) (46 * k * pulse)), 0);
                g.method_25296(0, vh - 70, vw, vh - 28, 0, Ui.argb(tc, (int) (46 * k * pulse)));
                if (st == 4) {
                    for (int i = 0; i < 20; i++) {
                        float ph = (t * 0.00045f + i * 0.05f) % 1f;
                        int x = (int) (cx - 90 + i * 41 % 180 + Math.sin(t * 0.002 + i) * 8), y = (int) (190 - ph * 150);
                        g.method_25294(x, y, x + 2, y + 2, Ui.argb(i % 2 == 0 ? 0xff6a1a : 0xffb03a,
                                (int) (190 * k * Math.sin(Math.PI * ph))));
                    }
                } else {
                    for (int r = 0; r < 3; r++) {
                        float q = (t * 0.0007f + r * 0.33f) % 1f;
                        // Three rings a third of a cycle apart expand from radius 20 to 120 and
                        // fade as they grow.
                        ringFx(g, cx, cy + 10, (int) (20 + q * 100), tc, (int) (170 * (1 - q) * k));
                    }
                }
                // The champion style strikes every 700 ms, style 4 every 950 ms, both only between
                // 600 and 3450 ms.
                if (t > 600 && t < 3450) lightning(g, t, st == 5 ? 700 : 950, vw, vh, k);
            }
            default -> { }
        }
    }

    /** jagged vertical bolt */
    private void bolt(class_332 g, int x, int y, int len, long seed, int rgb, int alpha) {
        // Skips near-invisible bolts; the seeded Random gives the same shape every frame for the
        // same seed, so a bolt only changes when its caller changes the seed.
        if (alpha <= 2) return;
        Random r = new Random(seed);
        float xx = x; int yy = y;
        // Steps down 7 px at a time with 8 px tall pieces, so pieces overlap by 1 px and the line
        // has no gaps; each step drifts up to 8 px sideways, e.g. len 140 makes 20 pieces.
        while (yy < y + len) {
            float nx = xx + (r.nextFloat() - 0.5f) * 16;
            int y2 = yy + 7;
            int x1 = (int) Math.min(xx, nx), x2 = (int) Math.max(xx, nx) + 2;
            g.method_25294(x1, yy, x2, yy + 8, Ui.argb(rgb, alpha));
            // A white core one pixel inside the colored edge on each side.
            g.method_25294(x1 + 1, yy, x2 - 1, yy + 8, Ui.argb(0xffffff, alpha));
            xx = nx; yy = y2;
        }
    }

    /** offline player entity used to render the opponent's figure */
    private class_745 dummy(UUID id, String name) {
        // Returns null when mc.field_1687 is null or on any failure, which sends model() to its
        // head fallback; an empty name becomes Player for the profile.
        try { class_310 mc = class_310.method_1551();
            return mc.field_1687 == null ? null : new class_745(mc.field_1687,
                    new GameProfile(id, name.isEmpty() ? "Player" : name));
        } catch (Throwable ignored) { return null; }
    }

    /** real player figure when a dummy entity exists, head fallback otherwise */
    private void model(class_332 g, class_745 e, UUID id,
                       int cx, int top, int bot, float lookX, float lookY, long t, float tint,
                       float swing, boolean crouch, int frame, float alpha) {
        // With no entity only a framed head is drawn, centered on cx and 30 px below top.
        if (e == null) { head(g, id, cx - 20, top + 30, 40, frame, alpha); return; }
        try {
            // field_6012 is driven at one step per 50 ms of intro time, so the entity animates
            // from the master clock.
            e.field_6012 = (int) (t / 50); e.field_6251 = swing; e.field_6229 = swing;
            e.method_18380(crouch ? class_4050.field_18081 : class_4050.field_18076);
            e.field_42108.method_48568(0, 1f);
            // screen-space box from the current matrix; the entity is then drawn with an identity matrix
            Matrix4f pm = g.method_51448().method_23760().method_23761();
            float sx = pm.m00(), sy = pm.m11();
            int x1 = Math.round((cx - 64) * sx + pm.m30()), x2 = Math.round((cx + 64) * sx + pm.m30());
            // The box is padded by 64 px on each side of cx, 60 px above top and 60 px below bot,
            // in virtual units before the scale.
            int y1 = Math.round((top - 60) * sy + pm.m31()), y2 = Math.round((bot + 60) * sy + pm.m31());
            float mid = (y1 + y2) / 2f;
            g.method_51448().method_22903();
            // Both matrices of the current entry are reset to identity inside the push, so
            // method_2486 receives window coordinates; the pop in finally restores them.
            g.method_51448().method_23760().method_23761().identity();
            g.method_51448().method_23760().method_23762().identity();
            g.method_51422(tint, tint, tint, 1f);
            try {
                // Entity size is 56 virtual px times the canvas scale and modelK; the look offsets
                // are scaled the same way, so they aim relative to the box center.
                class_490.method_2486(g, x1, y1, x2, y2,
                        Math.round(56 * sx * modelK), 0.0625f, (x1 + x2) / 2f + lookX * sx, mid - 3f * sy + lookY * sy, e);
            } finally {
                // Restores the color and matrix even when the entity draw throws, so later layers
                // are not tinted.
                g.method_51422(1f, 1f, 1f, 1f); g.method_51448().method_22909();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Draws a 3 px frame-colored border and a dark 1 px inner border, then the face; alpha only
     * affects the borders.
     */
    private void head(class_332 g, UUID id, int x, int y, int size, int frame, float alpha) {
        int a = (int) (255 * alpha);
        g.method_25294(x - 3, y - 3, x + size + 3, y + size + 3, Ui.argb(frame, Math.min(255, a)));
        g.method_25294(x - 1, y - 1, x + size + 1, y + size + 1, Ui.argb(0x0a0e18, Math.min(255, a)));
        try {
            class_634 nh = class_310.method_1551().method_1562();
            class_640 e = nh == null ? null : nh.method_2871(id);
            // Uses the entry method_2871 finds for the UUID when method_1562 is non-null,
            // otherwise the value class_1068.method_4648 returns for the UUID.
            class_8685 st = e != null ? e.method_52810() : class_1068.method_4648(id);
            class_7532.method_52722(g, st, x, y, size);
        } catch (Throwable ignored) {}
    }

    /** spotlight cone from above, then the podium disc the pokemon stands on */
    private void pedestal(class_332 g, int cx, int fy, int rgb, float a, long t) {
        // pulse swings between 0.5 and 1.0 every 2π / 0.004 ≈ 1571 ms and scales both the cone and
        // the podium.
        if (a <= 0) return;
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.004);
        // overhead cone
        g.method_25296(cx - 22, fy - 90, cx + 22, fy, Ui.argb(rgb, 0), Ui.argb(rgb, (int) (46 * a * pulse)));
        // podium ellipse
        int rx = 40, ry = 7;
        // Four nested ellipses, radii 40x7, 33x6, 26x5 and 19x4, with alpha 30, 48, 66 and 84, so
        // the center of the podium is brightest.
        for (int k = 0; k < 4; k++) {
            int rx2 = rx - k * 7, ry2 = ry - k;
            for (int y = -ry2; y <= ry2; y++) {
                // The + 1 in the denominator keeps the edge rows from collapsing to zero width,
                // e.g. rx2 = 40, ry2 = 7, y = 7 gives 40 * sqrt(1 - 49/50) ≈ 5 px.
                int half = (int) (rx2 * Math.sqrt(1 - (double) (y * y) / (ry2 * ry2 + 1)));
                g.method_25294(cx - half, fy + y, cx + half, fy + y + 1, Ui.argb(rgb, (int) ((30 + k * 18) * a * pulse)));
            }
        }
    }

    /** broad soft light cone from the very top */
    private void spot(class_332 g, int cx, int fy, int rgb, float a) {
        if (a <= 0) return;
        // Starts at y = 28, just under the 26 px letterbox, in 3 px bands whose half-width grows
        // from 14 by 0.32 per px, reaching 61 at fy = 176, and whose alpha falls to half at the
        // bottom.
        for (int y = 28; y < fy; y += 3) {
            int half = 14 + (int) ((y - 28) * 0.32f);
            g.method_25294(cx - half, y, cx + half, y + 3,
                    Ui.argb(rgb, (int) (11 * a * (1 - (y - 28f) / (fy - 28f) * 0.5f))));
        }
    }

    private void disc(class_332 g, int cx, int cy, int r, int rgb, int alpha) {
        if (alpha <= 0 || r <= 0) return;
        // Rows are 2 px tall every 2 px, with the half-width taken from the circle equation; the
        // top and bottom rows have zero width.
        for (int y = -r; y <= r; y += 2) {
            int half = (int) Math.sqrt(Math.max(0, r * r - y * y));
            g.method_25294(cx - half, cy + y, cx + half, cy + y + 2, Ui.argb(rgb, alpha));
        }
    }

    /** pixel particle ring */
    private void ringFx(class_332 g, int cx, int cy, int r, int rgb, int alpha) {
        if (alpha <= 0 || r <= 0) return;
        // 28 evenly spaced 3x3 dots; the vertical radius is 0.8 of r, so the ring is flattened.
        for (int k = 0; k < 28; k++) {
            double a = k * Math.PI * 2 / 28;
            int px = (int) (cx + Math.cos(a) * r), py = (int) (cy + Math.sin(a) * r * 0.8);
            g.method_25294(px - 1, py - 1, px + 2, py + 2, Ui.argb(rgb, alpha));
        }
    }

    /** simple poke ball glyph */
    private void ball(class_332 g, int cx, int cy, int r, int alpha) {
        for (int y = -r; y <= r; y++) {
            int half = (int) Math.sqrt(Math.max(0, r * r - y * y));
            // Only row y = 0 gets the dark band; rows above are red, rows below light, and a 3x3
            // white button sits at the center.
            int col = Math.abs(y) <= 0 ? 0x1a1a22 : y < 0 ? 0xe23a3a : 0xf2f2f2;
            g.method_25294(cx - half, cy + y, cx + half, cy + y + 1, Ui.argb(col, alpha));
        }
        g.method_25294(cx - 1, cy - 1, cx + 2, cy + 2, Ui.argb(0xffffff, alpha));
    }

    /**
     * Builds the cry sound id from the species id, e.g. ns:name gives ns:pokemon.name.cry; an id
     * that fails to parse or a sound that fails to play is swallowed.
     */
    private void cry(String species) {
        try {
            class_2960 id = class_2960.method_60654(species);
            class_2960 sid = class_2960.method_60655(id.method_12836(), "pokemon." + id.method_12832() + ".cry");
            snd(class_3414.method_47908(sid), 1f, 0.5f);
        } catch (Throwable ignored) {}
    }

    /**
     * Draws everything before the rank: title, opponent figure with backlight and style effects,
     * threat gauge, detonation, name, ball throws and team reveal; the outer push is popped at the
     * very end, after boomFx.
     */
    private void drawVersus(class_332 g, long t, int vw, int vh) {
        // the opponent's figure holds a poke ball
        if (!modelsTried) { modelsTried = true;
            oppE = dummy(oppUuid, oppName);
            try { var it = class_7923.field_41178
                    .method_10223(class_2960.method_60655("cobblemon", "poke_ball"));
                if (oppE != null && it != class_1802.field_8162)
                    oppE.method_5673(class_1304.field_6173, new class_1799(it));
            } catch (Throwable ignored) {} }
        // prewarm team models in order, stopping at the first one that reports false
        if (t < TEAM_AT) for (class_2487 m : team) if (!PokeView.prewarm(g, m)) break;
        float pw = power();
        int tc = threatCol();
        // Figure box limits and the feet line; 176 is also the platform height that buildUp and
        // boomFx use.
        int top = 58, bot = 184, feet = 176;
        int n = team.size();

        // The title fades in from 350 ms over 500 ms and out from 3650 ms over 350 ms.
        float ta = Ui.ease(prog(t, 350, 500)) * (1 - Ui.ease(prog(t, 3650, 350)));
        if (ta > 0.02f) {
            class_2561 title = class_2561.method_43471("mirrortrainers.intro.your_opponent")
                    .method_27692(class_124.field_1067);
            g.method_27534(field_22793, title, vw / 2, 40, Ui.argb(0xffffff, (int) (255 * ta)));
            int lw = (int) (80 * ta);
            g.method_25294(vw / 2 - lw, 52, vw / 2 + lw, 53, Ui.argb(tc, (int) (200 * ta)));
        }

        // -- camera: reveals kick, the detonation shakes --
        g.method_51448().method_22903();
        // kick is the strongest of any reveal still within its 220 ms decay, with the ace hitting
        // at 2.6 instead of 1.1.
        float kick = 0f;
        for (int i = 0; i < n; i++) { long ra = revealAt(i);
            if (t >= ra && t < ra + 220) kick = Math.max(kick, (1 - (t - ra) / 220f) * (i == n - 1 && n > 1 ? 2.6f : 1.1f)); }
        // Shake decays over 400 + 350 * pw ms after BOOM and is skipped for pw up to 0.12; at pw =
        // 1 its amplitude starts at 1 + 4.5 = 5.5 virtual px.
        float shk = 1 - Ui.ease(prog(t, BOOM, 400 + (long)(pw * 350)));
        if (kick > 0) g.method_51448().method_46416((float) Math.sin(t * 0.04) * kick, (float) Math.cos(t * 0.05) * kick * 0.6f, 0);
        if (t > BOOM && shk > 0 && pw > 0.12f) {
            float mag = (1.0f + pw * 4.5f) * shk;
            g.method_51448().method_46416((float) Math.sin(t * 0.03) * mag, (float) Math.cos(t * 0.04) * mag * 0.7f, 0);
        }
        // slide the opponent to the left, then off screen before the rank reveal
        float slideOut = Ui.ease(prog(t, exitAt, 600));
        // cx moves from vw / 2 = 213.5 to 78 as mv goes from 0 to 1, then the squared slideOut
        // term pulls it a further 190 px to -112, past the left edge.
        float mv = Ui.ease(prog(t, MOVE_AT, 600));
        int cx = Math.round(vw / 2f + (78f - vw / 2f) * mv - 190f * slideOut * slideOut);

        // tension beat, faster for stronger opponents
        float beat = 0f;
        // One beat per period between 800 ms and BOOM, the period falling from 1050 ms at pw = 0
        // to 550 ms at pw = 1, e.g. five beats at full power.
        if (t > 800 && t < BOOM) {
            long period = (long) (1050 - 500 * pw);
            int idx = (int) ((t - 800) / period);
            // The while loop catches up on skipped periods, so a slow frame still plays every beat
            // it passed.
            while (beats <= idx) { beats++; snd(class_3417.field_38068, 0.6f + 0.5f * pw, 0.9f); }
            // beat is a sharp pulse, nonzero only in the first 1 / 3.5 ≈ 29% of each period and
            // scaled from 0.5 to 1 by power.
            float ph = (float) ((t - 800) % period) / period; beat = Math.max(0, 1f - ph * 3.5f) * (0.5f + 0.5f * pw);
        }
        // Detonation sounds fire a single time, on the first frame at or past BOOM, via bit 3.
        if (t >= BOOM && once(3)) {
            // Weak non-champion opponents get one light sound; stronger ones get a two-layer hit,
            // with more layers added above pw 0.6, for champions and for style 4.
            if (pw < 0.25f && !champ) {
                snd(class_3417.field_14703, 1.3f, 0.6f);
            } else {
                snd(class_3417.field_15152, 0.9f, 0.3f + 0.2f * pw);
                snd(class_3417.field_14865, 0.6f + pw * 0.4f, 0.7f);
            }
            if (pw > 0.6f || champ) snd(class_3417.field_14931, 0.8f, 0.4f);
            if (champ) snd(class_3417.field_14671, 1.2f, 0.5f);
            if (style() == 4) snd(class_3417.field_14792, 0.6f, 0.3f);
        }

        // backlight: rotating rays with a soft disc core
        float ba = Ui.ease(prog(t, 500, 900)) * (1 - slideOut);
        // Center height shared by the backlight, style effects, build-up and boomFx.
        int cy = 112;
        if (ba > 0.01f) {
            // glow brightens by up to 0.25 on each beat and shimmers by 0.1 after BOOM.
            float glow = 0.75f + 0.25f * beat + (t > BOOM ? 0.1f * (float) Math.sin(t * 0.004) : 0f);
            // e.g. pw = 0.5 gives 4 + 6 = 10 rays and a full-power champion 4 + 12 + 3 = 19; they
            // also turn faster with power.
            int rays = 4 + (int) (pw * 12) + (champ ? 3 : 0);
            for (int i = 0; i < rays; i++) {
                g.method_51448().method_22903();
                g.method_51448().method_46416(cx, cy, 0);
                g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(i * 360f / rays + t * (0.006f + pw * 0.012f)));
                g.method_25294(14, -1, (int) (60 + 90 * ba), 2, Ui.argb(tc, (int) ((14 + 30 * pw) * ba * glow)));
                g.method_51448().method_22909();
            }
            // Two threat-colored discs that swell with the beat and a white core disc make the
            // soft center.
            disc(g, cx, cy, (int) (62 * ba + 10 * beat), tc, (int) (18 * ba * glow));
            disc(g, cx, cy, (int) (46 * ba + 6 * beat), tc, (int) (26 * ba * glow));
            disc(g, cx, cy, (int) (30 * ba), 0xffffff, (int) (30 * ba * glow));
        }
        // spotlight from above followed by the podium
        float fa = Ui.ease(prog(t, 600, 700)) * (1 - slideOut);
        // Spot and podium fade in from 600 ms and fade with slideOut, so they leave with the
        // figure.
        spot(g, cx, feet, tc, fa * 0.8f);
        pedestal(g, cx, feet, tc, fa, t);
        // Ambient effects dim with both the backlight and the final fade, while the build-up only
        // follows the slide-out.
        styleFx(g, t, vw, vh, cx, cy, ba * (1 - out0(t)), tc);
        buildUp(g, t, vw, vh, cx, cy, tc, ba * (1 - slideOut));

        // the model stays a near-black silhouette until just after the detonation
        float tintK = Ui.ease(prog(t, BOOM + 40, 280));
        // tint stays at 0.015, a near-black silhouette, until BOOM + 40, then reaches 1 by BOOM +
        // 320.
        float tint = 0.015f + 0.985f * tintK;
        // Opponents above pw 0.45 crouch through the build-up, from 1400 to 3100 ms.
        boolean crouch = pw > 0.45f && t > 1400 && t < 3100;
        float swing = 0f, hop = 0f;
        if (t >= BOOM && t < BOOM + 450) {
            // A 5 px upward hop over 420 ms right after the detonation.
            hop = -5f * (float) Math.sin(Math.PI * prog(t, BOOM, 420));
        }
        // swing and lean as each ball is thrown
        float lean = 0f;
        // Each swing starts 104 ms before its ball's throw and lasts 520 ms; because of the 1.3
        // factor, lean peaks early, at about 38% of the swing.
        for (int i = 0; i < n; i++) { long sw = TEAM_AT + i * spT - 104;
            if (t >= sw && t < sw + 520) {
                swing = prog(t, sw, 520);
                lean = (float) Math.sin(Math.PI * Math.min(1f, prog(t, sw, 520) * 1.3f));
                if (swingSounds <= i) { swingSounds = i + 1;
                    snd(class_3417.field_14706, 1.3f, 0.35f); } } }
        int st = style(); float nod = 0;
        // Styles 0 and 2 add one slow 640 ms swing after the detonation; style 1 instead nods with
        // a 4 px dip over 500 ms.
        if (t >= BOOM + 60 && t < MOVE_AT + 100 && (st == 0 || st == 2)) swing = Math.max(swing, prog(t, BOOM + 60, 640));
        if (st == 1) nod = -4f * (float) Math.sin(Math.PI * prog(t, BOOM, 500));
        // Each style step enlarges the figure by 5%, and styles 3 and up add a 6% pulse at BOOM.
        modelK = 1f + 0.05f * st + (st >= 3 ? 0.06f * (float) Math.sin(Math.PI * prog(t, BOOM, 450)) : 0);
        // Before BOOM the figure grows from 84% to full size between 500 and 3100 ms and throbs
        // with the beat, e.g. style 4 on a full beat adds 4 * 1.8% ≈ 7%.
        if (t < BOOM) modelK *= (0.84f + 0.16f * Ui.ease(prog(t, 500, 2600))) * (1f + 0.018f * st * beat);
        // idle bob, look-around and head tilt
        float idleBob = (float) Math.sin(t * 0.0032) * 1.3f;
        // Two sine terms of unrelated frequencies make the idle look-around drift without an
        // obvious repeat.
        float idleLook = (float) Math.sin(t * 0.0016) * 7f + (float) Math.sin(t * 0.0007 + 1) * 5f;
        float idleTilt = (float) Math.sin(t * 0.0021 + 0.5) * 3.5f;
        // one more swing as the lineup leaves
        if (t >= exitAt - 300 && t < exitAt + 200) swing = prog(t, exitAt - 300, 500);
        // look starts at 8 plus the idle drift, shifts by -22 as mv runs, and by +30 from MOVE_AT
        // + 100 over 500 ms.
        float look = 8f + idleLook - 22f * mv + 30f * Ui.ease(prog(t, MOVE_AT + 100, 500));
        // The entity is drawn only while the backlight is visible and before the slide-out is
        // nearly done.
        if (ba > 0.02f && slideOut < 0.98f) {
            model(g, oppE, oppUuid, cx, top, bot, look + 5f * lean,
                    idleTilt + hop + idleBob + nod - 2.5f * lean, t, tint, swing, crouch, 0xffffff, 1f);
            // flush and clear depth so later layers draw on top
            g.method_51452(); RenderSystem.clear(org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
        }
        // threat gauge
        float ga = Ui.ease(prog(t, 800, 400)) * (1 - Ui.ease(prog(t, BOOM, 150)));
        if (ga > 0.02f) {
            int gw = 160, gx = vw / 2 - gw / 2, gy = 203;
            // The gauge fills toward pw between 1000 and 3100 ms, and shows at least 10% even for
            // zero power.
            float fillTo = Math.max(0.10f, pw) * Ui.ease(prog(t, 1000, 2100));
            int segs = 16;
            // e.g. fillTo = 0.5 gives ceil(8 - 0.001) = 8 segments; the -0.001 keeps float error
            // at an exact boundary from lighting an extra one.
            int lit = (int) Math.ceil(fillTo * segs - 0.001f);
            // high threats tremble under their own pressure
            float tremble = st2() >= 3 ? (st2() - 2) * 0.55f * (0.4f + 0.6f * fillTo) : 0;
            // Only styles 3 and up tremble, e.g. 2 * 0.55 = 1.1 px at style 4 with a full gauge
            // and 1.65 px at style 5.
            int jx = tremble > 0 ? Math.round((float) Math.sin(t * 0.09) * tremble) : 0;
            int jy = tremble > 0 ? Math.round((float) Math.cos(t * 0.13) * tremble * 0.6f) : 0;
            String lab = class_2561.method_43471("mirrortrainers.intro.threat").getString() + ": "
                    + class_2561.method_43471("mirrortrainers.intro.threat_lv" + st2()).getString();
            int pct = Math.round(fillTo * 100f);
            g.method_51448().method_22903(); g.method_51448().method_46416(jx, jy, 0);
            // Label scale lk shrinks text wider than 150 px and never enlarges it; the label turns
            // the threat color once more than 60% of segments are lit, that is 10 or more of 16.
            float lk = Math.min(1f, 150f / Math.max(1, field_22793.method_1727(lab)));
            g.method_51448().method_22903(); g.method_51448().method_46416(vw / 2f, 190, 0);
            g.method_51448().method_22905(lk, lk, 1f);
            g.method_51439(field_22793, class_2561.method_43470(lab), -field_22793.method_1727(lab) / 2, 0,
                    Ui.argb(lit > segs * 0.6 ? tc : 0xbfc8d8, (int) (235 * ga)), true);
            g.method_51448().method_22909();
            g.method_25294(gx - 2, gy - 2, gx + gw + 2, gy + 7, Ui.argb(0, (int) (190 * ga)));
            g.method_25294(gx - 2, gy - 2, gx + gw + 2, gy - 1, Ui.argb(tc, (int) (160 * ga)));
            g.method_25294(gx - 2, gy + 6, gx + gw + 2, gy + 7, Ui.argb(tc, (int) (80 * ga)));
            // One click per newly lit segment, rising by 0.06 in pitch each, so 16 segments go
            // from 0.76 to 1.66.
            while (segSounds < lit) { segSounds++; snd(class_3417.field_15015, 0.7f + segSounds * 0.06f, 0.18f); }
            // segments as little energy blocks — the last filled one strobes
            for (int i = 0; i < Math.min(lit, segs); i++) {
                float hot = (float) i / segs;
                int sc = TbScreen.mix(tc, 0xffffff, hot * 0.35f);
                // The newest lit segment strobes with the beat, and segments pale toward white by
                // up to 35% along the bar; each is 8 px wide on a 10 px pitch, so 16 of them fill
                // the 160 px gauge.
                int a = (int) (255 * ga * (i == lit - 1 ? 0.55f + 0.45f * beat : 1f));
                g.method_25294(gx + i * 10, gy, gx + i * 10 + 8, gy + 5, Ui.argb(sc, a));
                if (i == lit - 1) g.method_25294(gx + i * 10 - 1, gy - 1, gx + i * 10 + 9, gy + 6,
                        Ui.argb(0xffffff, (int) (60 * ga * beat)));
            }
            String ps = pct + "%";
            g.method_51448().method_22903(); g.method_51448().method_46416(gx + gw + 7, gy - 1, 0);
            g.method_51448().method_22905(0.75f, 0.75f, 1f);
            g.method_51439(field_22793, class_2561.method_43470(ps), 0, 0, Ui.argb(tc, (int) (255 * ga)), true);
            g.method_51448().method_22909();
            g.method_51448().method_22909();
        }

        // ---- opponent name, stamped in after the detonation ----
        float na = Ui.ease(prog(t, BOOM + 80, 250)) * (1 - slideOut);
        if (na > 0.02f) {
            float ns = Math.min(1.8f, 100f / Math.max(1, field_22793.method_1727(oppName))); // stays on screen
            // The name starts at 2.6 times its fitted scale and shrinks to it over 350 ms, the
            // stamp effect.
            float s2 = ns * (1f + 1.6f * (1f - Ui.ease(prog(t, BOOM + 80, 350))));
            g.method_51448().method_22903(); g.method_51448().method_46416(cx, 191, 0);
            g.method_51448().method_22905(s2, s2, 1f);
            g.method_51439(field_22793, class_2561.method_43470(oppName), -field_22793.method_1727(oppName) / 2, -4,
                    Ui.argb(0xffffff, (int) (255 * na)), true);
            g.method_51448().method_22909();
            // The underline grows from 200 ms after the stamp to half the drawn name width on each
            // side, capped at 55 px.
            int uw = (int) (Math.min(110, field_22793.method_1727(oppName) * ns) / 2 * Ui.ease(prog(t, BOOM + 200, 350)));
            g.method_25294(cx - uw, 201, cx + uw, 202, Ui.argb(tc, (int) (220 * na)));
            // power tier tagline under the name
            float tp = Ui.ease(prog(t, MOVE_AT - 250, 400)) * (1 - Ui.ease(prog(t, MOVE_AT, 300)));
            // The tier tagline shows only around MOVE_AT, fading in from MOVE_AT - 250 and out
            // between MOVE_AT and MOVE_AT + 300.
            if (tp > 0.02f) {
                class_2561 t2 = class_2561.method_43471(tierKey(pw, champ)).method_27692(class_124.field_1056);
                int t2w = field_22793.method_27525(t2);           // resize so long names still fit
                // Scale is capped at 0.8 and shrinks further for lines wider than 150 px.
                float k = Math.min(0.8f, 150f / Math.max(1, t2w));
                g.method_51448().method_22903(); g.method_51448().method_46416(cx, 205, 0); g.method_51448().method_22905(k, k, 1f);
                g.method_51439(field_22793, t2, -t2w / 2, 0, Ui.argb(tc, (int) (255 * tp)), false);
                g.method_51448().method_22909();
            }
        }

        // ---- team reveal: search beam, ball toss, landing wobble, opening ----
        if (n > 0) {
            // Slots share the band from x = 118 to vw - 12 with 3 px gaps and at most 60 px each,
            // e.g. six members get 47 px and fill it from 118, while three get 60 px and are
            // centered from x = 173.
            int axl = 118, axr = vw - 12, gap = 3, w = Math.min(60, (axr - axl - (n - 1) * gap) / n);
            int total = n * w + (n - 1) * gap;
            int x0 = axl + (axr - axl - total) / 2;
            // Balls leave from a hand point 6 px left of the figure center.
            int fy = 166, handX = cx - 6, handY = 108;

            // search beam that sweeps the slots, then follows the slot being revealed
            float reveal = Ui.ease(prog(t, 5810, 600)) * (1 - Ui.ease(prog(t, revealAt(n - 1) + 300, 400)))
                    * (1 - Ui.ease(prog(t, exitAt, 300)));
            // The beam fades in at 5810 ms and out 300 ms after the last reveal or at exit; cur is
            // the latest revealed slot, or -1 before the first.
            if (reveal > 0.02f) {
                int cur = -1; for (int i = 0; i < n; i++) if (t >= revealAt(i)) cur = i;
                // Before reveals start the beam swings across all slots every 2π / 0.0017 ≈ 3696
                // ms.
                float sweep = x0 + w / 2f + (total - w) * (0.5f + 0.5f * (float) Math.sin(t * 0.0017));
                float tgt = x0 + w / 2f;
                if (cur >= 0) {
                    // Once a slot is revealed the beam sits on it, then glides to the next slot
                    // over the last 60% of spR before that slot's reveal.
                    tgt = x0 + cur * (w + gap) + w / 2f;
                    if (cur < n - 1) { float f = Ui.ease(prog(t, revealAt(cur + 1) - (long)(spR * 0.6f),
                            (long)(spR * 0.6f))); tgt += (w + gap) * f; }
                }
                // In the 400 ms before reveal0 the beam blends from its sweep onto the target.
                float bx = sweep + (tgt - sweep) * Ui.ease(prog(t, reveal0 - 400, 400));
                for (int y = 66; y < fy; y += 3) {
                    int half = 5 + (int) ((y - 66) * 0.26f);
                    g.method_25294((int) bx - half, y, (int) bx + half, y + 3, Ui.argb(0xfff4c0, (int) (10 * reveal)));
                }
                disc(g, (int) bx, fy - 2, (int) (w * 0.7f), 0xfff4c0, (int) (30 * reveal));
            }

            for (int i = 0; i < n; i++) {
                // e.g. slot 1 is thrown at 4940, lands at 5590 and opens at 6350 ms.
                long at = TEAM_AT + i * spT, landAt = at + FLIGHT, openAt = landAt + WOB, revealAt = revealAt(i);
                if (t < at) continue;
                int sx = x0 + i * (w + gap) + w / 2;
                class_2487 m = team.get(i);
                float rsK = 1 - Ui.ease(prog(t, exitAt + i * 50, 450)); // shrinks away on exit
                if (rsK <= 0.01f) continue;

                // Throw sound once per slot, on its first visible frame.
                if (throwSounds <= i) { throwSounds = i + 1;
                    snd(class_3417.field_14873, 0.9f, 0.5f); }
                if (t < landAt) {
                    // hand tosses the ball up, it arcs down to the platform
                    float q = prog(t, at, FLIGHT);
                    float bx = handX + (sx - handX) * q;
                    // A straight path from the hand to 10 px above the platform, lifted by a sine
                    // arc that peaks 46 px up mid-flight.
                    float by = handY + (fy - 10 - handY) * q - (float) Math.sin(Math.PI * q) * 46;
                    // short trail
                    for (int k = 3; k >= 1; k--) {
                        // Three ghost balls trail 5% of the flight apart, with alpha 38, 26 and
                        // 14.
                        float q2 = Math.max(0, q - k * 0.05f);
                        ball(g, (int) (handX + (sx - handX) * q2),
                                (int) (handY + (fy - 10 - handY) * q2 - Math.sin(Math.PI * q2) * 46), 3, 50 - k * 12);
                    }
                    // release mote at the hand
                    if (q < 0.2f) disc(g, handX, handY, (int) (7 * (1 - q / 0.2f)), 0xffffff, (int) (170 * (1 - q / 0.2f)));
                    ball(g, (int) bx, (int) by, 4, 0xff);
                } else {
                    if (landSounds <= i) { landSounds = i + 1;
                        snd(class_3417.field_14574, 1.2f, 0.5f); }
                    if (t < openAt) {
                        // landed: the ball wobbles on a growing glow
                        float q = prog(t, landAt, WOB);
                        // Three rocks (sin of 6π q) whose 3.2 px swing shrinks to about 2.1 px by
                        // the end.
                        float rock = (float) Math.sin(q * Math.PI * 6) * 3.2f * (1 - 0.35f * q);
                        int ph = Math.min(2, (int) (q * 3));
                        // The wobble is split in thirds with one click each; the counter is shared
                        // by all slots and capped at i * 3 + 3, so slot i plays at most its three
                        // clicks and also catches up clicks an earlier slot skipped.
                        while (wobSounds < i * 3 + ph + 1 && wobSounds <= i * 3 + 2) {
                            snd(class_3417.field_15015, 1.5f + 0.25f * (wobSounds % 3), 0.35f);
                            wobSounds++; }
                        // A red glow under the ball grows from radius 5 to 14.
                        disc(g, sx, fy - 8, (int) (5 + 9 * q), 0xff5555, (int)(20 + 70 * q));
                        ball(g, sx + Math.round(rock), fy - 8, 4, 0xff);
                        g.method_25294(sx - 5, fy - 3, sx + 6, fy - 2, Ui.argb(0, 90));
                    } else {
                        if (openSounds <= i) { openSounds = i + 1;
                            snd(class_3417.field_14941, 1.7f, 0.25f);
                            snd(class_3417.field_19344, 1.8f, 0.3f);
                            snd(class_3417.field_14917, 1.5f, 0.35f); }
                        // Slot color comes from the first of the comma-separated types; a 0 from
                        // GymTypeColor falls back to 0xffd166.
                        String ty = m.method_10558("Types"); int ci = ty.indexOf(',');
                        int pc = GymTypeColor.of(ci < 0 ? ty : ty.substring(0, ci)); if (pc == 0) pc = 0xffd166;
                        // charge-up just before the reveal
                        if (chargeSounds <= i && t >= revealAt - 320) { chargeSounds = i + 1;
                            // Charge sounds fire once per slot from 320 ms before its reveal,
                            // pitched up by 0.1 per slot.
                            snd(class_3417.field_14725, 0.7f + 0.1f * i, 0.45f);
                            snd(class_3417.field_15015, 0.6f, 0.2f); }
                        // The ace is the last slot, and only in teams of two or more.
                        boolean revealed = t >= revealAt, ace = i == n - 1 && n > 1;
                        // On reveal: the species cry, a second sound pitched up per slot, plus
                        // thunder for the ace.
                        if (revealed && crySounds <= i) { crySounds = i + 1; cry(m.method_10558("Species"));
                            snd(class_3417.field_26980, 1.1f + i * 0.1f, 0.8f);
                            if (ace) snd(class_3417.field_14865, 0.8f, 0.5f); }

                        float p = prog(t, openAt, 650);
                        // vis fades the slot in from 100 ms before opening and shrinks with rsK on
                        // exit.
                        float vis = Ui.ease(prog(t, openAt - 100, 350)) * rsK;
                        // reveal progress
                        float rv = Ui.ease(prog(t, revealAt, 350));
                        // release blink: quick bright flash when it opens
                        float bq = prog(t, openAt, 520);
                        // A 520 ms release burst: a narrowing white column, a ground ring widening
                        // by up to 1.2 slot widths and eight sparks flung outward.
                        if (bq < 1) {
                            int hw = (int) (w * 0.28f * (1 - bq * 0.6f)) + 2;
                            g.method_25296(sx - hw, fy - 135, sx + hw, fy,
                                    Ui.argb(0xffffff, 0), Ui.argb(0xffffff, (int) (200 * (1 - bq) * rsK)));
                            // ground shockwave ring
                            ringFx(g, sx, fy, (int) (6 + w * 1.2f * Ui.ease(bq)), 0xffffff, (int) (210 * (1 - bq) * rsK));
                            // spoked sparkles
                            for (int k = 0; k < 8; k++) {
                                // Sparks start at angles of k * 45° shifted by the slot index, so
                                // each slot's pattern differs.
                                double a = k * Math.PI / 4 + i;
                                float dist = Ui.ease(bq) * (18 + (k % 3) * 9);
                                g.method_25294((int)(sx + Math.cos(a) * dist * 0.9f), (int)(fy - 8 - Math.abs(Math.sin(a)) * dist * 1.5),
                                        (int)(sx + Math.cos(a) * dist * 0.9f) + 2, (int)(fy - 8 - Math.abs(Math.sin(a)) * dist * 1.5) + 2,
                                        Ui.argb(k % 2 == 0 ? 0xffffff : 0xffd166, (int) (230 * (1 - bq) * rsK)));
                            }
                        }
                        // glow behind the slot, pulsing until revealed
                        float rest = revealed ? 1f : 0.7f + 0.3f * (float) Math.sin(t * 0.006 + i * 1.7);
                        // Before reveal the slot glows grey-blue and pulses at its own phase;
                        // after reveal it takes the type color and holds steady.
                        disc(g, sx, fy - 24, (int) (w * 0.62f), revealed ? pc : 0x9aa6c2, (int) ((revealed ? 34 : 40) * vis * rest));
                        if (!revealed) disc(g, sx, fy - 26, (int) (w * 0.46f), 0xd8e0f4, (int) (26 * vis * rest));
                        // podium ellipse under the slot
                        int rx = w / 2 + 6;
                        for (int k = 0; k < 3; k++) {
                            int rr = rx - k * 5, ry = 5 - k;
                            for (int y = -ry; y <= ry; y++) {
                                // The same edge-safe ellipse formula as pedestal, in three layers
                                // growing brighter toward the center.
                                int half = (int) (rr * Math.sqrt(1 - (double) (y * y) / (ry * ry + 1)));
                                g.method_25294(sx - half, fy + y, sx + half, fy + y + 1, Ui.argb(revealed ? pc : 0x9aa6c2, (int)((40 + k * 30) * vis)));
                            }
                        }
                        // burst ring after reveal
                        if (revealed) {
                            // The ace's burst lasts 600 ms instead of 380, its rings reach
                            // further, and it gets a third ring.
                            float rq = prog(t, revealAt, ace ? 600 : 380);
                            if (rq < 1) {
                                g.method_25296(sx - w / 2, 70, sx + w / 2, fy, Ui.argb(pc, 0), Ui.argb(pc, (int)(150 * (1 - rq) * rsK)));
                                ringFx(g, sx, fy - 22, (int)(8 + w * (ace ? 1.6f : 0.9f) * Ui.ease(rq)), pc, (int)(230 * (1 - rq) * rsK));
                                // white core shockwave
                                ringFx(g, sx, fy - 22, (int)(4 + w * (ace ? 1.0f : 0.55f) * Ui.ease(rq)), 0xffffff, (int)(200 * (1 - rq) * rsK));
                                // ace gets a third ring
                                if (ace) ringFx(g, sx, fy - 22, (int)(12 + w * 2.2f * Ui.ease(rq)), pc, (int)(150 * (1 - rq) * rsK));
                            }
                        }
                        // model grows out of the ball; a tint above 1 brightens it at the reveal
                        float grow = Ui.ease(Math.min(1, p / 0.85f)) * rsK;
                        // The model box grows with p and is full size at 85% of the 650 ms
                        // opening, about 553 ms.
                        int bw = Math.round((w + 8) * grow), bh2 = Math.round((w + 6) * grow);
                        // Boxes under 6 px on either side are not drawn.
                        if (bw >= 6 && bh2 >= 6) {
                            // tintP runs from 0.015 (silhouette) through an overbright peak, e.g.
                            // rv = 0.5 gives 0.015 + 0.4925 + 1.1 ≈ 1.61, and settles at 1.0 when
                            // rv = 1.
                            float tintP = 0.015f + 0.985f * rv + 1.1f * (float) Math.sin(Math.PI * rv);
                            // Revealed models hop 3 px once; unrevealed ones bob slightly,
                            // phase-shifted per slot.
                            float jump = revealed ? -3f * (float) Math.sin(Math.PI * prog(t, revealAt, 320))
                                    : -1.3f * (float) Math.sin(t * 0.004 + i);
                            g.method_51422(tintP, tintP, tintP, 1f);
                            try {
                                int boxTop = Math.round(fy + 4 - bh2 + jump);
                                // The last argument is 70% of the box height, limited to boxTop -
                                // 22 and floored at 0.
                                PokeView.drawModel(g, m, sx - bw / 2, boxTop, bw, bh2,
                                        t / 40f, true, false, 25f, 5f,
                                        Math.max(0, Math.min(Math.round(bh2 * 0.7f), boxTop - 22)));
                            } finally { g.method_51422(1, 1, 1, 1); }
                            // Flush and depth clear after each model, so the next slot and the
                            // name plate draw over it.
                            g.method_51452();
                            RenderSystem.clear(org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
                        }
                        // name plate with a type-colored underline
                        float pl = Ui.ease(prog(t, openAt + 250, 350)) * (1 - Ui.ease(prog(t, exitAt + i * 50, 250)));
                        if (pl > 0) {
                            String nm = revealed ? m.method_10558("Name") : "???";
                            // Plate scale is fitted to the slot pitch within 0.5 to 0.8; if the
                            // name is still too wide at that scale it is cut to fit and ends in an
                            // ellipsis.
                            float k = Math.max(0.5f, Math.min(0.8f, (w + gap) / (float) Math.max(1, field_22793.method_1727(nm))));
                            if (field_22793.method_1727(nm) * k > w + gap)
                                nm = field_22793.method_27523(nm, (int) ((w + gap) / k) - 4) + "…";
                            // The revealed name pops to 1.5x and shrinks back over 250 ms.
                            float pop = revealed ? 1f + 0.5f * Math.max(0, 1f - (t - revealAt) / 250f) : 1f;
                            g.method_51448().method_22903(); g.method_51448().method_46416(sx, fy + 9, 0);
                            g.method_51448().method_22905(k * pop, k * pop, 1f);
                            // Unrevealed slots show ??? in grey; revealed names are white, or gold
                            // when the Shiny flag is set.
                            g.method_51439(field_22793, class_2561.method_43470(nm), -field_22793.method_1727(nm) / 2, 0,
                                    Ui.argb(revealed ? (m.method_10577("Shiny") ? 0xffd700 : 0xffffff) : 0x8a94ae, (int) (255 * pl)), true);
                            g.method_51448().method_22909();
                            // The type-colored underline grows with the reveal to 70% of the slot
                            // width.
                            if (revealed) { int bwid = (int) (w * 0.7f * rv) / 2;
                                g.method_25294(sx - bwid, fy + 20, sx + bwid, fy + 21, Ui.argb(pc, (int) (230 * pl))); }
                        }
                    }
                }
            }
        }

        // extra flash when the ace is revealed
        if (n > 1) { float aq = prog(t, revealAt(n - 1), 450);
            // A full-canvas white flash of alpha 70 fading over 450 ms at the ace reveal; teams of
            // one skip it.
            if (t >= revealAt(n - 1) && aq < 1) { Ui.flush(g);
                g.method_25294(0, 0, vw, vh, Ui.argb(0xffffff, (int) (70 * (1 - aq)))); } }

        // detonation flash, with bolts for stronger opponents
        float fl = 1 - Ui.ease(prog(t, BOOM, 420));
        if (t >= BOOM && fl > 0) {
            Ui.flush(g);
            // Flash alpha runs from 120 at pw = 0 to 235 at pw = 1, fading over 420 ms.
            g.method_25294(0, 0, vw, vh, Ui.argb(flashCol(),
                    (int) ((120 + 115 * pw) * fl)));
            // e.g. pw = 0.5 gives 1 + 2 = 3 bolts and a full-power champion 1 + 4 + 2 = 7; weak
            // non-champions get none.
            int count = pw > 0.25f || champ ? 1 + (int) (pw * 4) + (champ ? 2 : 0) : 0;
            for (int k = 0; k < count; k++) {
                // Bolts are spaced evenly across the width with a fixed -15 to 14 px shift per
                // index.
                int bx = (k + 1) * vw / (count + 1) + (k * 37 % 30 - 15);
                // Adding t / 90 to the seed redraws each bolt in a new shape every 90 ms.
                bolt(g, bx, 0, vh - 40, 22400 + k * 13 + t / 90, tc, (int) (230 * fl));
            }
        }

        // style-specific detonation effects
        boomFx(g, t, vw, vh, cx, cy, tc);
        // Pops the camera push made before the kick and shake, so those offsets touch only versus
        // content.
        g.method_51448().method_22909();
    }

    /**
     * Same value as style(); the gauge uses it for the tremble and the threat level key.
     */
    private int st2() { return style(); }

    /**
     * Detonation flash tint per style; styles 0 and 1 flash plain white.
     */
    private int flashCol() { return switch (style()) {
        case 2 -> 0xfff2c0; case 3 -> 0xffd6a8; case 4 -> 0xffb8b8; case 5 -> 0xffd8f4; default -> 0xffffff; }; }

    /**
     * tollSounds counts the next toll to sound; glitchSounds holds the last glitch burst index,
     * starting at -1.
     */
    private int tollSounds = 0, glitchSounds = -1;

    /** Style-specific build-up around the opponent before the detonation. */
    private void buildUp(class_332 g, long t, int vw, int vh, int cx, int cy, int tc, float k) {
        // Only runs from 700 ms until BOOM; bt eases from 0 to 1 over 700 to 3100 ms and scales
        // most layers.
        if (t >= BOOM || k <= 0.02f || t < 700) return;
        float bt = Ui.ease(prog(t, 700, 2400)); // 0 at the start of the build-up -> 1 near the detonation
        int st = style();
        int fy = 176;   // platform top, where models stand
        switch (st) {
            case 0 -> { // calm — rising bubbles around the model
                for (int i = 0; i < 7; i++) {
                    float ph = (t * 0.00022f + i * 0.143f) % 1f;
                    int x = (int) (cx - 60 + (i * 41) % 120 + Math.sin(t * 0.0012 + i) * 7), y = (int) (fy - ph * 110);
                    g.method_25294(x, y, x + 2, y + 2, Ui.argb(0xa8d0ff, (int) (150 * k * Math.sin(Math.PI * ph))));
                }
                float q = (t - 700) % 1500 / 1500f;
                // A ring grows from radius 14 to 84 every 1500 ms, faint at first because of bt.
                ringFx(g, cx, fy, (int) (14 + q * 70), tc, (int) (90 * (1 - q) * k * bt));
            }
            case 1 -> { // expanding ring and low drifting motes
                // Ring cycle of 1100 ms, radius 10 to 100.
                float q = (t - 700) % 1100 / 1100f;
                ringFx(g, cx, fy, (int) (10 + q * 90), 0xd8b890, (int) (120 * (1 - q) * k * bt));
                for (int i = 0; i < 10; i++) {
                    float ph = (t * 0.0003f + i * 0.1f) % 1f;
                    int x = (int) (cx - 90 + (i * 29) % 180 + ph * 12), y = (int) (fy + 4 - ph * 26);
                    g.method_25294(x, y, x + 3, y + 1, Ui.argb(0xd8b890, (int) (110 * k * bt * Math.sin(Math.PI * ph))));
                }
            }
            case 2 -> { // ominous — orbiting sparks, a light pillar and rhythmic tolls
                for (int i = 0; i < 9; i++) {
                    double a = t * 0.0018 + i * Math.PI * 2 / 9;
                    // Nine sparks orbit on an ellipse 62 px tall whose width grows from 46 to 56
                    // px with bt.
                    int x = (int) (cx + Math.cos(a) * (46 + 10 * bt)), y = (int) (cy + 10 + Math.sin(a) * 62);
                    float fl = 0.5f + 0.5f * (float) Math.sin(t * 0.01 + i);
                    g.method_25294(x - 1, y, x + 2, y + 1, Ui.argb(0xffd966, (int) (230 * k * bt * fl)));
                    g.method_25294(x, y - 1, x + 1, y + 2, Ui.argb(0xffd966, (int) (230 * k * bt * fl)));
                }
                // Tolls at 900, 1850 and 2800 ms with pitch 0.6, 0.7 and 0.8; setting tollSounds
                // to toll + 1 plays only the latest if frames skip one.
                int toll = (int) ((t - 900) / 950);
                if (t >= 900 && toll >= tollSounds) { tollSounds = toll + 1;
                    snd(class_3417.field_17265, 0.6f + 0.1f * toll, 0.7f); }
                float tq = (t - 900) % 950 / 950f;
                // A thin pillar flashes with each toll and fades over the 950 ms until the next.
                if (t >= 900) g.method_25296(cx - 2, 28, cx + 2, fy,
                        Ui.argb(0xffd966, 0), Ui.argb(0xffd966, (int) (90 * (1 - tq) * k * bt)));
            }
            case 3 -> { // berserk — glowing floor, embers rising from the ground
                g.method_25296(0, vh - 90, vw, vh - 28, Ui.argb(0xff7a3a, 0), Ui.argb(0xff7a3a, (int) (70 * k * bt)));
                for (int i = 0; i < 22; i++) {
                    float ph = (t * 0.0006f + i * 0.045f) % 1f;
                    // Embers alternate sides of the figure, and their rise height grows from 65 to
                    // 130 px with bt.
                    int side = i % 2 == 0 ? -1 : 1, y = (int) (fy - ph * 130 * (0.5f + 0.5f * bt));
                    int x = (int) (cx + side * (22 + (i * 17) % 54) + Math.sin(t * 0.004 + i) * 4);
                    g.method_25294(x, y, x + 2, y + 3, Ui.argb(i % 3 == 0 ? 0xffe08a : 0xff8a2a, (int) (210 * k * Math.sin(Math.PI * ph) * (0.35f + 0.65f * bt))));
                }
            }
            case 4 -> { // chaos — pulsing side vignette, glitch tears, rising embers
                float pulse = 0.6f + 0.4f * (float) Math.sin(t * 0.009);
                int va = (int) (140 * bt * k * pulse);
                g.method_25296(0, 0, 70, vh, Ui.argb(tc, va), Ui.argb(tc, 0));
                g.method_25296(vw - 70, 0, vw, vh, Ui.argb(tc, 0), Ui.argb(tc, va));
                g.method_25296(0, 0, vw, 60, Ui.argb(0, (int) (150 * bt * k)), 0);
                g.method_25296(0, vh - 60, vw, vh, 0, Ui.argb(0, (int) (150 * bt * k)));
                // A glitch burst fills the first 110 ms of each 650 ms window once bt passes 0.25;
                // seeding by the window index keeps the four tears fixed during a burst.
                int gi = (int) (t / 650);
                if (t % 650 < 110 && bt > 0.25f) {
                    Random r = new Random(gi * 977L);
                    for (int i = 0; i < 4; i++) {
                        // Tears start 30 to 199 px down, are 2 to 6 px tall and shift -15 to 14 px
                        // sideways.
                        int y = 30 + r.nextInt(vh - 70), h = 2 + r.nextInt(5), dx = r.nextInt(30) - 15;
                        g.method_25294(Math.max(0, dx), y, vw + Math.min(0, dx), y + h, Ui.argb(i % 2 == 0 ? tc : 0xffffff, (int) (70 * k)));
                    }
                    // Glitch sound once per burst.
                    if (gi != glitchSounds) { glitchSounds = gi;
                        snd(class_3417.field_18311, 0.8f, 0.5f); }
                }
                for (int i = 0; i < 14; i++) {
                    float ph = (t * 0.0005f + i * 0.07f) % 1f;
                    int x = (int) (cx - 80 + (i * 37) % 160 + Math.sin(t * 0.003 + i) * 6), y = (int) (fy + 8 - ph * 150);
                    g.method_25294(x, y, x + 2, y + 2, Ui.argb(i % 2 == 0 ? 0xff6a1a : 0xffb03a, (int) (190 * k * bt * Math.sin(Math.PI * ph))));
                }
            }
            default -> { // champion — counter-rotating tick rings, rising lances, violet side glow
                for (int r = 0; r < 2; r++) {
                    // Two tick rings, 18 ticks at radius 52 and 26 at radius 76, turning in
                    // opposite directions and flattened to 18% height at the platform.
                    int rad = 52 + r * 24, ticks = 18 + r * 8;
                    for (int i = 0; i < ticks; i++) {
                        double a = i * Math.PI * 2 / ticks + t * (r == 0 ? 0.0009 : -0.0006);
                        int x = (int) (cx + Math.cos(a) * rad), y = (int) (fy + 2 + Math.sin(a) * rad * 0.18);
                        g.method_25294(x, y, x + (i % 3 == 0 ? 3 : 1), y + 1, Ui.argb(r == 0 ? 0xffffff : tc, (int) (200 * k * bt)));
                    }
                }
                for (int i = 0; i < 4; i++) {
                    // Lance offsets of -76, -38, +38 and +76 px leave the figure's center clear.
                    int px = cx + (i - 2) * 38 + (i >= 2 ? 38 : 0);
                    // Each lance's height breathes on its own phase, up to 130 px at full
                    // build-up.
                    float h = bt * (0.5f + 0.5f * (float) Math.sin(t * 0.004 + i * 1.7));
                    g.method_25296(px - 2, fy - (int) (130 * h), px + 2, fy, Ui.argb(tc, 0), Ui.argb(tc, (int) (120 * k * h)));
                }
                float pulse = 0.6f + 0.4f * (float) Math.sin(t * 0.012);
                // The violet side glows pulse about every 2π / 0.012 ≈ 524 ms.
                g.method_25296(0, 0, 60, vh, Ui.argb(0x8a2be2, (int) (110 * bt * k * pulse)), Ui.argb(0x8a2be2, 0));
                g.method_25296(vw - 60, 0, vw, vh, Ui.argb(0x8a2be2, 0), Ui.argb(0x8a2be2, (int) (110 * bt * k * pulse)));
            }
        }
    }

    private void boomFx(class_332 g, long t, int vw, int vh, int cx, int cy, int tc) {
        // Runs for 1500 ms after BOOM; p, e and a are the 950 ms progress, its eased value and the
        // fading alpha.
        long bt = t - BOOM; if (bt < 0 || bt > 1500) return;
        int st = style(); int fy = 176;
        float p = prog(t, BOOM, 950), e = Ui.ease(p), a = 1 - p;

        // shockwave rings — style sets the count
        for (int i = 0; i <= st / 2 + (st == 5 ? 1 : 0); i++) {
            // The loop bound st / 2, plus 1 for the champion, gives 1 ring for styles 0 and 1, 2
            // for 2 and 3, 3 for 4 and 4 for 5, each starting 140 ms after the previous.
            float q = prog(t, BOOM + i * 140, 900);
            if (q > 0 && q < 1) ringFx(g, cx, fy, (int)(8 + 190 * Ui.ease(q)), i % 2 == 0 ? tc : 0xffffff, (int)(230 * (1 - q)));
        }
        switch (st) {
            case 0 -> {
                // Style 0: 14 dots burst outward on a 90 by 70 ellipse.
                for (int i = 0; i < 14; i++) { double an = i * Math.PI * 2 / 14;
                    g.method_25294((int) (cx + Math.cos(an) * 90 * e), (int) (cy + Math.sin(an) * 70 * e),
                            (int) (cx + Math.cos(an) * 90 * e) + 2, (int) (cy + Math.sin(an) * 70 * e) + 2,
                            Ui.argb(i % 2 == 0 ? 0xffffff : 0xa8d0ff, (int) (230 * a))); }
            }
            case 1 -> {
                for (int i = 0; i < 12; i++) {
                    // Style 1: twelve dust puffs kick up 16 to 37 px from the platform.
                    int x = cx - 70 + i * 12, y = (int) (fy - e * (16 + (i % 4) * 7));
                    g.method_25294(x, y, x + 3, y + 3, Ui.argb(0xd8b890, (int)(200 * a)));
                }
            }
            case 2 -> {
                for (int i = 0; i < 12; i++) { // sawblade sunbeams
                    g.method_51448().method_22903(); g.method_51448().method_46416(cx, cy, 0);
                    g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(i * 30 + t * 0.03f));
                    g.method_25296(16, -1, (int)(40 + 150 * e), 2, Ui.argb(0xffd966, (int)(170 * a)), Ui.argb(0xffd966, 0));
                    g.method_51448().method_22909();
                }
                // Style 2 also drops 14 sparks from above the figure.
                for (int i = 0; i < 14; i++) { int x = cx - 84 + i * 13, y = (int)(cy - 70 + e * (30 + (i % 5) * 22));
                    g.method_25294(x, y, x + 2, y + 3, Ui.argb(0xffd966, (int)(220 * a))); }
            }
            case 3 -> {
                for (int i = 0; i < 18; i++) { double an = i * Math.PI * 2 / 18;
                    // Style 3 throws 18 embers upward only, via the absolute sine, plus a ring and
                    // a 5-ray ground crack.
                    int x = (int)(cx + Math.cos(an) * 100 * e), y = (int)(fy - 10 - Math.abs(Math.sin(an)) * 130 * e);
                    g.method_25294(x, y, x + 3, y + 3, Ui.argb(i % 2 == 0 ? 0xffe08a : 0xff6a1a, (int)(230 * a))); }
                ringFx(g, cx, fy - 10, (int)(10 + 120 * e), 0xffb03a, (int)(200 * a));
                crack(g, cx, fy, 9600, 0xff8a2a, 5, a, 70);
            }
            case 4 -> {
                // Style 4: an 8-ray crack from the figure center and a wash that reddens toward
                // the bottom.
                crack(g, cx, cy, 16000, 0xff3a3a, 8, a * 1.2f, 150);
                g.method_25296(0, 0, vw, vh, Ui.argb(0, 0), Ui.argb(0xff0000, (int)(80 * a)));
            }
            default -> {
                // Champion: two cracks with fixed seeds, a full-height beam narrowing from 28 px
                // wide over 700 ms, and three gold rings 58 px above cy starting from BOOM + 200.
                crack(g, cx, cy, 22400, 0xffffff, 10, a * 1.3f, 190);
                crack(g, cx, cy, 35200, tc, 7, a, 150);
                float bq = prog(t, BOOM, 700);
                int bw = (int)(14 * (1 - bq));
                if (bw > 0) g.method_25296(cx - bw, 0, cx + bw, vh, Ui.argb(0xffffff, (int)(220 * (1 - bq))), Ui.argb(tc, (int)(120 * (1 - bq))));
                for (int i = 0; i < 3; i++) ringFx(g, cx, cy - 58, (int)(6 + (28 + i * 14) * Ui.ease(prog(t, BOOM + 200 + i * 120, 700))), 0xffd966, (int)(210 * (1 - prog(t, BOOM + 200 + i * 120, 700))));
            }
        }
    }

    private void crack(class_332 g, int cx, int cy, long seed, int rgb, int rays, float alpha, int len) {
        // alpha is clamped to 0..1 first, since callers pass up to 1.3 times their fade; strokes
        // under 8 of 255 are skipped.
        int al = (int) (255 * Math.max(0, Math.min(1, alpha)));
        if (al < 8) return;
        Random r = new Random(seed);
        for (int k = 0; k < rays; k++) {
            // Rays start evenly spaced plus up to 0.4 rad of seeded jitter; each of the 9 to 13
            // segments turns by up to ±0.35 rad and steps len / segs * 1.25, so a ray spans about
            // 1.25 * len.
            double an = k * Math.PI * 2 / rays + r.nextDouble() * 0.4;
            float x = cx, y = cy;
            int segs = 9 + r.nextInt(5);
            for (int i = 0; i < segs; i++) {
                an += (r.nextDouble() - 0.5) * 0.7;
                float nx = x + (float) Math.cos(an) * len / segs * 1.25f, ny = y + (float) Math.sin(an) * len / segs * 1.25f;
                int x1 = (int) Math.min(x, nx), x2 = (int) Math.max(x, nx) + 2, y1 = (int) Math.min(y, ny), y2 = (int) Math.max(y, ny) + 2;
                // Each segment is a bounding-box rectangle fading toward the tip, with a white
                // inner line.
                g.method_25294(x1, y1, x2, y2, Ui.argb(rgb, (int) (al * (1 - (float) i / segs))));
                g.method_25294(x1 + 1, y1 + 1, Math.max(x1 + 1, x2 - 1), Math.max(y1 + 1, y2 - 1),
                        Ui.argb(0xffffff, (int) (al * 0.7f * (1 - (float) i / segs))));
                x = nx; y = ny;
            }
        }
    }

    /** ambient effects per style behind the rank */
    private void rankFx(class_332 g, long t, int cx, int cy, float appear) {
        int st = style(), vw = (int) VW, vh = (int) VH;
        // appear is the rank panel's fade-in; nothing is drawn below 0.02.
        if (appear <= 0.02f) return;
        switch (st) {
            case 0 -> { // bubbles rising
                for (int i = 0; i < 10; i++) {
                    // Style 0: ten bubbles rising 160 px from just above the bottom.
                    float ph = (t * 0.0003f + i * 0.1f) % 1f; int x = (int) (cx - 100 + i * 21 + Math.sin(t * 0.002 + i) * 5);
                    g.method_25294(x, (int)(vh - 30 - ph * 160), x + 2, (int)(vh - 30 - ph * 160) + 2,
                            Ui.argb(0xa8d0ff, (int)(130 * appear * Math.sin(Math.PI * ph)))); }
            }
            case 1 -> { // low drifting streaks
                for (int i = 0; i < 10; i++) {
                    float ph = (t * 0.00035f + i * 0.1f) % 1f;
                    // Style 1: low streaks drifting 20 px sideways and 60 px up.
                    int x = (int) (cx - 110 + i * 24 + ph * 20), y = (int) (vh - 34 - ph * 60);
                    g.method_25294(x, y, x + 4, y + 1, Ui.argb(0xd8b890, (int)(110 * appear * Math.sin(Math.PI * ph)))); }
            }
            case 2 -> { // gold sparks descending
                for (int i = 0; i < 16; i++) {
                    // Style 2: sixteen gold sparks falling from y = 28, spread by i * 53 % 240.
                    float ph = (t * 0.0004f + i * 0.0625f) % 1f; int x = cx - 120 + (i * 53) % 240,
                            y = (int)(28 + ph * 170);
                    g.method_25294(x, y, x + 3, y + 3, Ui.argb(0xffd966, (int)(200 * appear * Math.sin(Math.PI*ph))));
                    g.method_25294(x + 1, y + 1, x + 2, y + 2, Ui.argb(0xffffff, (int)(200 * appear * Math.sin(Math.PI*ph)))); }
            }
            case 3 -> { // fiery embers rising
                for (int i = 0; i < 22; i++) {
                    // Style 3: 22 embers rising 190 px.
                    float ph = (t * 0.0006f + i * 0.045f) % 1f; int x = (int) (cx - 120 + (i * 37) % 240 + Math.sin(t*0.004+i)*5);
                    g.method_25294(x, (int)(vh - 28 - ph * 190), x + 2, (int)(vh - 28 - ph * 190) + 3,
                            Ui.argb(i%3==0?0xffe08a:0xff7a2a, (int)(210*appear*Math.sin(Math.PI*ph)))); }
            }
            case 4 -> { // scanlines in the rank color
                for (int i = 0; i < 5; i++) {
                    // Style 4: five lines flash for 160 ms of every 1300, staggered by 260 ms, at
                    // y = 40 + i * 43 % 150, that is 40, 83, 126, 169 and 62; a white streak runs
                    // across during each flash.
                    long q = (t + i * 260L) % 1300; if (q < 160) {
                        int y = 40 + i * 43 % (vh - 90); float f = 1 - q / 160f;
                        g.method_25294(0, y, vw, y + 1, Ui.argb(color, (int)(150 * f * appear)));
                        g.method_25294((int)(vw * (q / 160f)) - 30, y - 1, (int)(vw * (q / 160f)), y + 2, Ui.argb(0xffffff, (int)(220 * f * appear)));
                    } }
            }
            default -> { // orbiting motes
                for (int i = 0; i < 8; i++) {
                    // Champion: eight motes orbit on a 120 by 62 ellipse.
                    double an = t * 0.0014 + i * Math.PI / 4, r = 120;
                    int x = (int) (cx + Math.cos(an) * r), y = (int) (cy + Math.sin(an) * 62);
                    g.method_25294(x - 1, y, x + 2, y + 1, Ui.argb(0xffd966, (int) (230 * appear)));
                    g.method_25294(x, y - 1, x + 1, y + 2, Ui.argb(0xffffff, (int) (230 * appear))); }
                // crown glyph
                int w = 18, y0 = cy - 62; int ca = (int) (230 * Ui.ease(prog(t, 500, 500)));
                // The crown fades in 500 ms into the rank: a band with four 3 px prongs 12 px
                // apart from cx - 18, and a lighter line inside the band.
                g.method_25294(cx - w, y0 + 8, cx + w, y0 + 12, Ui.argb(0xffc83d, ca));
                for (int i = 0; i < 4; i++) g.method_25294(cx - w + i * 12, y0, cx - w + i * 12 + 3, y0 + 8, Ui.argb(0xffc83d, ca));
                g.method_25294(cx - w, y0 + 10, cx + w, y0 + 11, Ui.argb(0xfff3b0, ca));
            }
        }
    }

    // ===== rank reveal ======================================================
    private static String tierKey(float pw, boolean champ) {
        // power mapped to tiers 0..6, champions get tier 7
        int idx = champ ? 7 : Math.round(pw * 6f);
        // e.g. pw = 0.5 rounds to tier3 and pw = 1 without the champion flag to tier6; champions
        // get tier7.
        return "mirrortrainers.intro.tier" + Math.max(0, Math.min(7, idx));
    }

    /**
     * Called with time measured from rankAt, so t is near 0 on the first rank frame.
     */
    private void drawRank(class_332 g, long t, int vw, int vh, float pw) {
        // White flash fading over the first 500 ms.
        float fl = 1 - Ui.ease(prog(t, 0, 500));
        if (fl > 0) g.method_25294(0, 0, vw, vh, Ui.argb(0xffffff, (int) (230 * fl)));
        // Rank sounds play on the first frame via bit 4, layered by power; bits 5 to 7 add delayed
        // hits for pw above 0.5 or champions.
        if (once(4)) { snd(class_3417.field_14709, 0.7f + pw * 0.3f, 0.8f);
            if (pw > 0.35f) snd(class_3417.field_14703, 1f, 0.8f);
            if (pw > 0.65f) snd(class_3417.field_14865, 1f, 0.5f + pw * 0.3f);
            if (champ) snd(class_3417.field_14671, 1.1f, 0.5f); }
        if (champ || pw > 0.5f) {
            if (t > 350 && once(5)) snd(class_3417.field_14917, 1f, 0.7f);
            if (t > 650 && once(6)) snd(class_3417.field_14800, 1f, 0.8f);
            if (champ && t > 950 && once(7)) snd(class_3417.field_15188, 1f, 0.7f);
        }

        int cx = vw / 2, cy = vh / 2 - 6;
        // appear eases in over 100 to 800 ms and drives the rays, bars and style effects.
        float appear = Ui.ease(prog(t, 100, 700));

        // spinning rays, denser with power
        int rays = 6 + (int) (pw * 26);
        // 6 + pw * 26 rays, e.g. 19 at pw = 0.5, each up to 40 + 150 * (0.5 + 0.5 * pw) px long.
        float len = 40 + 150 * appear * (0.5f + 0.5f * pw);
        for (int i = 0; i < rays; i++) {
            g.method_51448().method_22903();
            g.method_51448().method_46416(cx, cy, 0);
            g.method_51448().method_22907(class_7833.field_40718
                    .rotationDegrees(i * 360f / rays + t * (0.012f + pw * 0.02f)));
            int a = (int) ((18 + 40 * pw) * appear);
            g.method_25296(10, -1, (int) len, 1, Ui.argb(color, a), Ui.argb(color, 0));
            g.method_51448().method_22909();
        }
        // horizontal light bars behind the rank
        int rr = (int) (20 + 70 * appear);
        for (int i = 0; i < 4; i++) {
            // Four stacked bars, each 6 px wider on each side and fainter than the last.
            int r2 = rr + i * 6;
            g.method_25294(cx - r2, cy - 1, cx + r2, cy + 1, Ui.argb(color, (int) ((28 - i * 6) * appear)));
        }
        rankFx(g, t, cx, cy, appear);
        float tp = prog(t, 100, 650);
        // Scale starts at 3.4 + 1.6 * pw and settles after 650 ms at that minus 0.9 * (1.6 + pw),
        // e.g. 1.96 at pw = 0 and 2.66 at pw = 1; back() makes it dip below that first, to about
        // 1.83 at pw = 0.
        float s = 3.4f + pw * 1.6f - (1.6f + pw * 1.0f) * back(tp) * 0.9f;
        // Clamped to 1.2..6.
        s = Math.max(1.2f, Math.min(6f, s));
        // stronger opponent = harder shake
        float shake = (1 - Ui.ease(prog(t, 100, 900))) * (1.5f + pw * 5f);
        // A shake of up to 1.5 + 5 * pw px decays between 100 and 1000 ms.
        float jx = (float) Math.sin(t * 0.09) * shake, jy = (float) Math.cos(t * 0.13) * shake;

        String name = rankName.toUpperCase();
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx + jx, cy - 6 + jy, 0);
        g.method_51448().method_22905(s, s, 1f);
        // Text alpha reaches full at two thirds of tp; a black copy at half alpha, 1 px right and
        // down, serves as a shadow.
        int ta = (int) (255 * Math.min(1f, tp * 1.5f));
        g.method_51439(field_22793, class_2561.method_43470(name).method_27692(class_124.field_1067),
                -field_22793.method_1727(name) / 2 + 1, 1, Ui.argb(0, ta / 2), false);
        g.method_51439(field_22793, class_2561.method_43470(name).method_27692(class_124.field_1067),
                -field_22793.method_1727(name) / 2, 0, Ui.argb(color, Math.max(4, ta)), false);
        // light sweep
        float sw = (t - 700) % 1400 / 1400f;
        // A 6 px white sweep crosses the text every 1400 ms from 700 ms on, clipped to the text
        // width.
        if (t > 700 && sw < 1) {
            int wdt = field_22793.method_1727(name);
            int sx = -wdt / 2 + (int) (sw * (wdt + 20)) - 10;
            g.method_25294(Math.max(-wdt / 2, sx), -1, Math.min(wdt / 2, sx + 6), 9, Ui.argb(0xffffff, 90));
        }
        g.method_51448().method_22909();

        // "RANK" label above, power tier below
        float sub = Ui.ease(prog(t, 800, 500));
        // The RANK label above and the tier line below fade in from 800 ms.
        if (sub > 0.02f) {
            class_2561 lab = class_2561.method_43471("mirrortrainers.intro.rank");
            g.method_27534(field_22793, lab, cx, cy - 46, Ui.argb(0xffffff, (int) (200 * sub)));
            class_2561 ph = class_2561.method_43471(tierKey(pw, champ)).method_27692(class_124.field_1056);
            g.method_27534(field_22793, ph, cx, cy + 22, Ui.argb(0xffffff, (int) (255 * sub)));
        }

        // elo count-up
        float ep = Ui.ease(prog(t, 900, 900));
        if (ep > 0) {
            // Elo counts up from 0 over 900 to 1800 ms, truncated toward zero at each frame.
            int shown = (int) (elo * ep);
            g.method_51448().method_22903();
            g.method_51448().method_46416(cx, cy + 40, 0);
            g.method_51448().method_22905(2f, 2f, 1f);
            g.method_27534(field_22793,
                    class_2561.method_43470(shown + " ").method_10852(class_2561.method_43471("mirrortrainers.gui.elo")),
                    0, 0, Ui.argb(color, 255) | 0);
            // During the count-up a tick plays only in even 60 ms windows, and the bit 8 + (t /
            // 120) % 20 allows one tick per 120 ms window.
            g.method_51448().method_22909();
            // tally tick rhythm
            if (ep < 1 && t / 60 % 2 == 0 && once(8 + (int) (t / 120) % 20))
                snd(class_3417.field_15015, 1.9f, 0.12f);
        }

        // The opponent's name sits under the elo and fades in with the labels.
        if (sub > 0.03f) g.method_27534(field_22793,
                class_2561.method_43470(oppName), cx, cy + 70, Ui.argb(0xffffff, (int) (170 * sub)));
    }
}
