/*
 * Reads a match result once from the constructor's data object: outcome, penalty, rating before
 * and after, names, UUIDs, ranks, emblem tiers, both teams and reward icons. It then draws a timed
 * sequence in which every render call measures milliseconds since construction and maps them
 * through the fixed T_* stamps and the schedule fields set in the constructor. The sequence runs:
 * darkened backdrop, rays and particles, a falling letter banner, both player sides with teams and
 * trophy, the rating counter card with rank line and reward band, and, only when the rank changed,
 * an up or down ceremony with a full-window flash on top. One-shot sounds are gated by bits in
 * fired through once, so each plays at most once per screen object. The screen closes itself when
 * elapsed time passes end - 60, or on a click after 3000 ms.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import de.brirozo.mirrortrainers.MirrorTrainers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_6880;
import net.minecraft.class_7532;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

/**
 * Ergebnis-Bildschirm eines Ranglistenkampfes: Banner, Spielerseiten,
 * Elo-Rolle, Rang-Zeremonie und Belohnung.
 */
public class RankedResultScreen extends class_437 {

    /**
     * Virtual canvas size. All layout uses these coordinates, and render scales them by
     * min(width/VW, height/VH) and centres the result. For example, an 854x480 window gives sc = 2
     * with no offsets, while 1000x480 gives sc = 2 and ox = 73.
     */
    private static final float VW = 427f, VH = 240f;

    /**
     * Millisecond stamps relative to start. The sides fade out over 700 ms from T_A_OUT (5200 to
     * 5900), so they are gone just before the counter card starts at T_B (6000). The counter rolls
     * for T_COUNT_LEN, from 6300 to 8900.
     */
    private static final long T_BANNER = 200, T_HEADS = 900, T_TEAMS = 1700, T_LINE = 2700,
            T_A_OUT = 5200, T_B = 6000, T_COUNT = 6300, T_COUNT_LEN = 2600;

    private final boolean won;
    /**
     * penalty is compared with 2, which selects the left-the-match texts and suppresses the
     * reward. It is also tested for > 0, which selects the forfeit hint.
     */
    private final int penalty, from, to, rankColor;
    /**
     * An empty oldRank counts as no rank change, whatever rank holds.
     */
    private final String me, opp, rank, oldRank, winText;
    /**
     * When a UUID key is absent, a random UUID is used, so the head still draws with whatever skin
     * that id resolves to.
     */
    private final UUID meUuid, oppUuid;
    /**
     * up is never computed from the ranks. It simply copies won, so the ceremony direction follows
     * the match result.
     */
    private final boolean rankChanged, up;
    /**
     * emb and oldEmb are clamped to 0..7. They index the eight emblem textures and scale most
     * ceremony effects (counts, sizes, shake).
     */
    private final int emb, oldEmb, oldColor;
    /**
     * Ceremony schedule derived once in the constructor. When there is no rank change, cerLen is 0
     * and the other stamps take their base values.
     */
    private final long tCer, cerLen, tRank, tReward, end;
    private final class_2499 myTeam, oppTeam;
    /**
     * Icon spec strings, parsed by stack on every draw of the reward band.
     */
    private final List<String> icons = new ArrayList<>();
    /**
     * The timeline starts when this object is constructed, not when it is first rendered.
     */
    private final long start = System.currentTimeMillis();
    /** Bitmaske der bereits ausgelösten Einmal-Ereignisse. */
    private int fired = 0;
    /**
     * Index of the last counter step that played a tick. Because it starts at 0, no sound plays
     * until the rounded progress first reaches step 1.
     */
    private int lastTick = 0;
    /**
     * The large negative start makes pulse = 1 - (t + 9999)/200 negative, so it clamps to 0 until
     * the first tick is recorded.
     */
    private long lastTickAt = -9999;

    /**
     * All fields are final except the sound and tick bookkeeping, so the whole timeline is fixed
     * by the data passed here.
     */
    public RankedResultScreen(class_2487 d) {
        super(class_2561.method_43473());
        this.won = d.method_10577("Won");
        this.penalty = d.method_10550("Penalty");
        this.from = d.method_10550("From");
        this.to = d.method_10550("To");
        this.me = d.method_10558("Me");
        this.opp = d.method_10558("Opp");
        this.meUuid = d.method_25928("MeUuid") ? d.method_25926("MeUuid") : UUID.randomUUID();
        this.oppUuid = d.method_25928("OppUuid") ? d.method_25926("OppUuid") : UUID.randomUUID();
        this.rank = d.method_10558("Rank");
        this.oldRank = d.method_10558("OldRank");
        this.rankColor = Ui.hex(d.method_10558("Color"));
        // A rank change needs a non-empty oldRank that differs from rank. Only then do the
        // ceremony, flash, ring and rank-up or rank-down tag appear.
        this.rankChanged = !oldRank.isEmpty() && !oldRank.equals(rank);
        this.winText = d.method_10558("WinText");
        // Out-of-range tiers are clamped rather than rejected. For example, Emb 9 becomes 7 and
        // Emb -1 becomes 0.
        this.emb = Math.max(0, Math.min(7, d.method_10550("Emb")));
        // A missing OldEmb falls back to the new tier, so the down ceremony then shatters the same
        // emblem it drops in.
        this.oldEmb = d.method_10545("OldEmb") ? Math.max(0, Math.min(7, d.method_10550("OldEmb"))) : emb;
        this.oldColor = d.method_10558("OldColor").isEmpty() ? this.rankColor : Ui.hex(d.method_10558("OldColor"));
        this.up = won;
        // Zeremonien-Zeitplan: Zeremonie nach der Elo-Rolle, danach Rang-Zeile und Belohnung.
        this.tCer = 9250;
        // Ceremony length grows with the tier. For example, a rise to emb 3 lasts 5400 + 900 =
        // 6300 ms, and a fall from oldEmb 4 lasts 4400 + 600 = 5000 ms.
        this.cerLen = !rankChanged ? 0 : (up ? 5400 + 300L * emb : 4400 + 150L * oldEmb);
        // The ceremony ends at tCer + cerLen = 9250 + cerLen, so the rank line starts 50 ms
        // earlier, while the ceremony is already fading over its last 600 ms. Without a change:
        // tRank 9200, tReward 9900, end 13200.
        this.tRank = 9200 + cerLen;
        this.tReward = 9900 + cerLen;
        this.end = 13200 + cerLen;
        this.myTeam = d.method_10554("MyTeam", 10);
        this.oppTeam = d.method_10554("OppTeam", 10);
        // Each Icons entry's string form is kept in list order. It is turned into an item only
        // when drawn.
        for (class_2520 tag : d.method_10554("Icons", 8)) icons.add(tag.method_10714());
    }

    /**
     * Clears the static GymScreenBase.opening flag when this screen initialises.
     */
    @Override protected void method_25426() { de.brirozo.mirrortrainers.client.GymScreenBase.opening = false; }
    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 g, int mx, int my, float pt) { }

    @Override public boolean method_25402(double mx, double my, int btn) {
        // Clicks in the first 3000 ms go to the superclass, which keeps the banner and heads from
        // being skipped. Any later click closes at once and reports the click handled.
        if (System.currentTimeMillis() - start > 3000) { method_25419(); return true; }
        return super.method_25402(mx, my, btn);
    }

    // ===== Timeline-Helfer =====

    private static void snd(class_3414 ev, float pitch, float vol) {
        // Any Throwable from the sound call is swallowed, so a missing sound never breaks a render
        // call.
        try { class_310.method_1551().method_1483()
                .method_4873(class_1109.method_4757(ev, pitch, vol)); } catch (Throwable ignored) {}
    }

    /** Spielt ein SoundEvent oder einen Holder darauf. */
    private static void sndAny(Object holderOrEvent, float pitch, float vol) {
        try {
            // A holder is unwrapped through comp_349 before the cast. Anything else is cast
            // directly, and a ClassCastException is swallowed below, so no sound plays.
            class_3414 ev = holderOrEvent instanceof class_6880<?> h
                    ? (class_3414) h.comp_349() : (class_3414) holderOrEvent;
            class_310.method_1551().method_1483().method_4873(
                    class_1109.method_4757(ev, pitch, vol));
        } catch (Throwable ignored) {}
    }

    /** Liefert für jedes Bit nur beim ersten Aufruf true. */
    private boolean once(int bit) {
        // Bits in use: 0 banner, 1 whoosh, 2 K.O., 5 reward, 8..15 team cards (8 + teamSide*4 +
        // i), 16..21 rise sounds and 22..24 fall sounds. All fit in the 32-bit int.
        if ((fired & (1 << bit)) != 0) return false;
        fired |= (1 << bit);
        return true;
    }

    /**
     * Smoothstep on an input already in 0..1: sm(0.25) = 0.15625, sm(0.5) = 0.5, sm(1) = 1.
     */
    private static float sm(float x) { return x * x * (3 - 2 * x); }
    /**
     * Cubic ease-out. It moves fast at first: out3(0.5) = 1 - 0.5^3 = 0.875.
     */
    private static float out3(float x) { x = 1 - x; return 1 - x * x * x; }
    /**
     * Linear progress of t through the window [at, at + len], clamped to 0..1. For example,
     * prog(1350, 900, 900) = 0.5, and any t before at gives 0.
     */
    private static float prog(long t, long at, long len) { return Math.max(0, Math.min(1f, (t - at) / (float) len)); }
    private static float prog(float t, float at, float len) { return Math.max(0, Math.min(1f, (t - at) / len)); }

    /**
     * Converts a 0..1 alpha to 0..255 by truncation, with clamping. For example, 0.5 gives 127 and
     * 1.3 gives 255.
     */
    private static int a255(float a) { return Math.max(0, Math.min(255, (int) (a * 255))); }

    private void head(class_332 g, UUID id, int x, int y, int size, int ring, float a, boolean grey) {
        // Nearly invisible heads are skipped entirely, frame included.
        if (a <= 0.01f) return;
        // Two filled squares form the frame: a 3 px ring in the given colour, then a 1 px dark
        // inset that the skin covers except at its edge.
        g.method_25294(x - 3, y - 3, x + size + 3, y + size + 3, Ui.argb(ring, a255(a)));
        g.method_25294(x - 1, y - 1, x + size + 1, y + size + 1, Ui.argb(0x0A0E18, a255(a)));
        try {
            var conn = class_310.method_1551().method_1562();
            // Without a connection or a known player entry for the id, the skin falls back to
            // class_1068.method_4648(id).
            var pi = conn == null ? null : conn.method_2871(id);
            var skin = pi != null ? pi.method_52810() : class_1068.method_4648(id);
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            // The shader colour carries the fade alpha into the skin draw. It is reset to opaque
            // white right after, and in the catch as well, so a failure does not tint later draws.
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, a);
            class_7532.method_52722(g, skin, x, y, size);
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
            // The loser's head gets a black overlay at 55 % of the current alpha.
            if (grey) g.method_25294(x, y, x + size, y + size, Ui.argb(0x000000, a255(a * 0.55f)));
        } catch (Throwable ignored) {
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
        }
    }

    private void bigText(class_332 g, class_2561 t, float cx, float cy, float scale, int color, float a) {
        // The matrix push and pop around the draw confine the translate and scale to this one
        // text.
        if (a <= 0.02f) return;
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx, cy, 0);
        g.method_51448().method_22905(scale, scale, 1f);
        g.method_27534(field_22793, t, 0, 0, Ui.argb(color, a255(a)));
        g.method_51448().method_22909();
    }

    private void text(class_332 g, String s, int x, int y, int rgb, float a, boolean shadow) {
        // Text below 5 % alpha is not drawn, which also keeps a255 from producing near-zero alpha
        // values.
        if (a <= 0.05f) return;
        g.method_51439(field_22793, class_2561.method_43470(s), x, y, Ui.argb(rgb, a255(a)), shadow);
    }

    /** Back-out mit leichtem Überschwingen — für Dinge, die einrasten statt auszurollen. */
    private static float back(float x) {
        x = Math.max(0f, Math.min(1f, x));
        float c1 = 1.70158f, c3 = c1 + 1;
        float q = x - 1;
        return 1 + c3 * q * q * q + c1 * q * q;
    }

    /** Lineare Mischung zweier RGB-Farben. */
    private static int lerpRgb(int a, int b, float k) {
        k = Math.max(0, Math.min(1, k));
        int r = Math.round(((a >> 16) & 255) * (1 - k) + ((b >> 16) & 255) * k);
        int g = Math.round(((a >> 8) & 255) * (1 - k) + ((b >> 8) & 255) * k);
        int bl = Math.round((a & 255) * (1 - k) + (b & 255) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /** Füllt eine Ellipse ohne Rand — für weiche Lichthöfe. */
    private static void ellipse(class_332 g, int cx, int cy, int rx, int ry, int rgb, int a) {
        // The shape is drawn as one 1 px strip per row. The +1 in the divisor keeps the square
        // root's argument positive on the outermost rows. With rx = ry = 4, row 0 is 8 px wide and
        // row ±4 gets w = (int)0.97 = 0.
        if (a <= 2 || rx < 1 || ry < 1) return;
        for (int y = -ry; y <= ry; y++) {
            int w = (int) (rx * Math.sqrt(1 - (double) y * y / ((double) ry * ry + 1)));
            g.method_25294(cx - w, cy + y, cx + w, cy + y + 1, Ui.argb(rgb, a));
        }
    }

    private void centered(class_332 g, String s, int cx, int y, int rgb, float a) {
        // Shifts the start left by half the string width, so cx becomes the horizontal centre.
        text(g, s, cx - field_22793.method_1727(s) / 2, y, rgb, a, true);
    }

    /** Krone: Band mit drei Zacken und einem Edelstein. */
    private static void crown(class_332 g, int cx, int by, int w, float a) {
        int al = a255(a);
        if (al < 6) return;
        int x0 = cx - w / 2;
        g.method_25294(x0, by - 5, x0 + w, by, Ui.argb(0xE0A800, al));
        g.method_25294(x0, by - 5, x0 + w, by - 4, Ui.argb(0xFFF3A0, al));
        int sp = Math.max(3, w / 5);
        for (int i = 0; i < 3; i++) {
            int sx = x0 + i * ((w - sp) / 2);
            g.method_25294(sx, by - 11, sx + sp, by - 5, Ui.argb(0xFFD700, al));
            g.method_25294(sx + sp / 2, by - 13, sx + sp / 2 + 1, by - 11, Ui.argb(0xFFF3A0, al));
        }
        g.method_25294(cx - 1, by - 4, cx + 1, by - 2, Ui.argb(0xE0334C, al));
    }

    /** Trophäe mit Sockel, Stiel, Kelch und Griffen links und rechts. */
    private static void trophy(class_332 g, int cx, int by, int gold, int hi, float a) {
        int al = a255(a);
        if (al < 6) return;
        int dk = lerpRgb(gold, 0x000000, 0.45f);
        g.method_25294(cx - 10, by - 3, cx + 10, by, Ui.argb(dk, al));   // Sockel
        g.method_25294(cx - 7, by - 6, cx + 7, by - 3, Ui.argb(gold, al));
        g.method_25294(cx - 2, by - 15, cx + 2, by - 6, Ui.argb(gold, al)); // Stiel
        for (int r = 0; r < 20; r++) {
            // The first 12 cup rows keep half width 13, then the cup narrows. Row 12 gives 13 -
            // round(1.2) = 12, and row 19 gives 13 - round(9.6) = 3, raised to the minimum of 4.
            int w = r < 12 ? 13 : Math.max(4, 13 - Math.round((r - 11) * 1.2f));
            g.method_25294(cx - w, by - 35 + r, cx + w, by - 34 + r, Ui.argb(r < 2 ? hi : gold, al));
        }
        g.method_25294(cx - 10, by - 32, cx - 7, by - 18, Ui.argb(hi, (int) (al * 0.8f))); // Glanzspur
        g.method_25294(cx + 8, by - 30, cx + 11, by - 20, Ui.argb(dk, (int) (al * 0.6f)));
        // s = -1 draws the left handle and s = 1 the right one. The vertical bar is shifted 2 px
        // outward on the right side.
        for (int s = -1; s <= 1; s += 2) { // Henkel
            int hx = cx + s * 16;
            g.method_25294(hx - 2, by - 33, hx + 2, by - 31, Ui.argb(gold, al));
            g.method_25294(hx - 2 + (s > 0 ? 2 : 0), by - 31, hx + (s > 0 ? 2 : 0), by - 25, Ui.argb(gold, al));
            g.method_25294(hx - 2, by - 26, hx + 2, by - 24, Ui.argb(gold, al));
        }
        g.method_25294(cx - 1, by - 29, cx + 1, by - 23, Ui.argb(0xFFFFFF, (int) (al * 0.8f))); // Glanzkern
        g.method_25294(cx - 3, by - 27, cx + 3, by - 25, Ui.argb(0xFFFFFF, (int) (al * 0.8f)));
    }

    // ===== Render =====

    @Override
    public void method_25394(class_332 rawG, int rmx, int rmy, float partialTick) {
        // PokeView.beginFrame runs before anything is drawn in this call.
        PokeView.beginFrame();
        long t = System.currentTimeMillis() - start;
        // The screen closes 60 ms before end, so the last 60 ms of the exit fade are never shown.
        if (t > end - 60) { method_25419(); return; }
        float sc = Math.min(field_22789 / VW, field_22790 / VH);
        float ox = (field_22789 - VW * sc) / 2f, oy = (field_22790 - VH * sc) / 2f;
        int ACC = won ? 0xFFD700 : 0xC0392B;

        // ---- Ausstieg (blendet zum Schluss einheitlich aus) ----
        float exit = 1 - sm(prog(t, end - 800, 800));
        class_332 g = rawG;
        // Abdunkeln der Welt, oben und unten zusätzlich mit Verläufen
        float ent = sm(prog(t, 0, 450)) * exit;
        g.method_25294(0, 0, field_22789, field_22790, Ui.argb(won ? 0x08070A : 0x0A0508, a255(0.94f * ent)));
        g.method_25296(0, 0, field_22789, field_22790 / 4, Ui.argb(0x000000, a255(0.70f * ent)), 0);
        g.method_25296(0, field_22790 * 3 / 4, field_22789, field_22790, 0, Ui.argb(0x000000, a255(0.70f * ent)));

        // ---- Beben bei der Niederlage ----
        float shx = 0, shy = 0;
        // The defeat shake runs from 1800 to 2150 ms, which matches the K.O. stamp at T_TEAMS +
        // 100. It is horizontal only, with amplitude decaying from 2.5 to 0.
        if (!won && t > 1800 && t < 2150) {
            shx = (1 - prog(t, 1800, 350)) * (float) Math.sin(t * 0.09) * 2.5f;
        }
        // Beben während der Rang-Zeremonie
        float cer = 0;
        if (rankChanged) {
            // cer rises over the first 500 ms of the ceremony and falls over its last 600 ms.
            // While it is up, exB pushes the normal scene back.
            cer = sm(prog(t, tCer, 500)) * (1 - sm(prog(t, tCer + cerLen - 600, 600)));
            float amp = cerAmp(t - tCer);
            shx += amp * (float) Math.sin(t * 0.09);
            shy += amp * (float) Math.cos(t * 0.11) * 0.7f;
        }
        float exB = exit * (1 - cer); // die Szene tritt für die Zeremonie zurück

        g.method_51448().method_22903();
        // The shake offset is multiplied by sc, so its amplitude is in canvas pixels at any window
        // size.
        g.method_51448().method_46416(ox + shx * sc, oy + shy * sc, 0);
        g.method_51448().method_22905(sc, sc, 1f);
        int vw = (int) VW;

        // ---- Strahlenkranz; bei Niederlage langsamer und rückwärts drehend ----
        for (int i = 0; i < 12; i++) {
            g.method_51448().method_22903();
            g.method_51448().method_46416(vw / 2f, 100, 0);
            g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(i * 30f + t * (won ? 0.012f : -0.006f)));
            g.method_25294(16, -2, 250, 3, Ui.argb(ACC, a255((won ? 0.09f : 0.07f) * ent)));
            g.method_51448().method_22909();
        }
        // Partikel: Sieg — fallendes, buntes Konfetti.
        // Niederlage — langsame, fallende Funken.
        if (ent > 0.05f) {
            if (won) {
                int[] cf = {0xFFD700, 0xFFFFFF, 0xFF6B9D, 0x6BCBFF, 0x9DFF6B};
                for (int i = 0; i < 28; i++) {
                    // Fall speeds run from 22 to 47 px/s. The modulo 264 minus 12 wraps each flake
                    // from 12 px above the canvas to 252 px, so it re-enters at the top.
                    float sp = 22f + (i * 37 % 26); // Fallgeschwindigkeit
                    float py = ((t / 1000f) * sp + i * 53) % 264 - 12;
                    // Horizontal positions are spread by i*97 mod vw, with a ±7 px sway phased per
                    // flake.
                    float px = (i * 97 % vw) + (float) Math.sin(t / 520.0 + i) * 7;
                    int s = 2 + (i % 2);
                    int col = cf[i % cf.length];
                    g.method_25294(Math.round(px), Math.round(py), Math.round(px) + s, Math.round(py) + s + 1,
                            Ui.argb(col, a255(0.75f * ent)));
                }
            } else {
                // Defeat sparks fall at 9 to 20 px/s. Every third spark is red, the rest grey, at
                // half alpha.
                for (int i = 0; i < 28; i++) {
                    float sp = 9f + (i * 17 % 12);
                    float py = ((t / 1000f) * sp + i * 53) % 264 - 12;
                    float px = (i * 97 % vw) + (float) Math.sin(t / 900.0 + i) * 4;
                    g.method_25294(Math.round(px), Math.round(py), Math.round(px) + 2, Math.round(py) + 2,
                            Ui.argb(i % 3 == 0 ? 0xC0392B : 0x4A4A55, a255(0.5f * ent)));
                }
            }
        }
        // Zusätzliches Abdunkeln während der Zeremonie
        if (cer > 0.01f) {
            // The rectangle reaches far beyond the canvas, so it still covers the whole window
            // after the translate and scale.
            g.method_25294(-2000, -2000, 3000, 3000, Ui.argb(0x000000, a255(0.62f * cer * exit)));
        }

        // ---- Banner: BUCHSTABE FÜR BUCHSTABE, von oben hereingefallen ----
        String bs = class_2561.method_43471(won ? "mirrortrainers.result.victory" : "mirrortrainers.result.defeat").getString();
        float scB = 2.3f;
        int nb = bs.length();
        int[] cwid = new int[nb];
        float total = 0;
        // Each bold character is measured alone, so every letter can be drawn and scaled from its
        // own centre. Total adds 2 px gaps between characters, none after the last.
        for (int i = 0; i < nb; i++) {
            cwid[i] = field_22793.method_27525(class_2561.method_43470(String.valueOf(bs.charAt(i))).method_27692(class_124.field_1067));
            total += cwid[i] * scB + (i < nb - 1 ? 2 : 0);
        }
        // The win or lose sound fires on the first render at or after T_BANNER, even if frames
        // skipped past the stamp.
        if (t >= T_BANNER && once(0)) snd(won ? MirrorTrainers.R_WIN : MirrorTrainers.R_LOSE, 1.0f, 1.0f);
        float bxc = (vw - total) / 2f;
        for (int i = 0; i < nb; i++) {
            float wch = cwid[i] * scB;
            // Letters start 65 ms apart. With 7 letters, the last one starts at 590 ms and lands
            // at 1040 ms, just before the shine begins at 1100.
            long at = T_BANNER + i * 65L;
            float p = prog(t, at, 450);
            // Spaces are never drawn, but the position still advances by their width below.
            if (p > 0 && bs.charAt(i) != ' ') {
                float e = out3(p);
                // Each letter falls from y = -30 to y = 6, easing out.
                float yy = 6 - (1 - e) * 36;
                // On impact a letter starts at 1.35 times its final scale and shrinks to scB as p
                // reaches 1.
                float spp = scB * (1 + 0.35f * (1 - p)); // Aufschlag: schrumpft auf Normalgröße
                // Nach dem Einschlagen wandert ein Schimmer durch die Schrift.
                float shine = t > 1100 ? (float) Math.pow(Math.max(0, Math.sin(t * 0.004 - i * 0.55)), 8) * 0.65f : 0;
                class_2561 ch = class_2561.method_43470(String.valueOf(bs.charAt(i))).method_27692(class_124.field_1067);
                g.method_51448().method_22903();
                g.method_51448().method_46416(bxc + wch / 2f, yy, 0);
                g.method_51448().method_22905(spp, spp, 1f);
                int hw = cwid[i] / 2, al = a255(p * exit);
                if (al >= 4) {
                    // A darker copy offset by +1,+1 acts as a drop shadow under the
                    // accent-coloured letter.
                    g.method_51439(field_22793, ch, -hw + 1, 1, Ui.argb(won ? 0x5A3A00 : 0x3A0A08, al), false);
                    g.method_51439(field_22793, ch, -hw, 0, Ui.argb(lerpRgb(ACC, 0xFFFFFF, shine), al), false);
                }
                g.method_51448().method_22909();
            }
            bxc += wch + 2;
        }
        // Unterstrich — er wächst nach der Schrift heraus, vom Mittelpunkt nach außen
        float ul = sm(prog(t, 700, 600));
        if (ul > 0) {
            int lw = (int) (110 * ul);
            g.method_25294(vw / 2 - lw, 36, vw / 2 + lw, 37, Ui.argb(ACC, a255(0.85f * exit)));
            g.method_25296(vw / 2 - lw, 37, vw / 2 + lw, 46, Ui.argb(ACC, a255(0.22f * exit)), 0);
            g.method_25294(vw / 2 - lw - 4, 35, vw / 2 - lw - 1, 38, Ui.argb(ACC, a255(exit))); // Endkappen
            g.method_25294(vw / 2 + lw + 1, 35, vw / 2 + lw + 4, 38, Ui.argb(ACC, a255(exit)));
        }

        // ---- Szene: Köpfe fahren ein, Teams, Zeile ----
        float aOut = 1 - sm(prog(t, T_A_OUT, 700));
        // The sides draw from T_HEADS until aOut reaches 0. The same block holds the trophy and
        // result line, so they vanish with the sides.
        if (aOut > 0 && t > T_HEADS) {
            float hd = out3(prog(t, T_HEADS, 900));
            // Einflug-Klang für beide Seiten
            if (once(1)) snd(MirrorTrainers.R_WHOOSH, 1.0f, 0.7f);
            // The first term slides the sides in from 230 px outward. The second slides them back
            // out by the same distance while aOut falls.
            float shift = (1 - hd) * 230 + (1 - aOut) * 230;
            float al = sm(prog(t, T_HEADS, 500)) * aOut * exit;
            // The own side is drawn on the left at x 92 and is the winner exactly when won. The
            // opponent is mirrored at vw - 92, and teamSide 1 delays its cards by 90 ms and uses
            // sound bits 12..15.
            drawSide(g, true, won, meUuid, me, myTeam, 92, shift, al, t, ACC, 0);
            drawSide(g, false, !won, oppUuid, opp, oppTeam, vw - 92, shift, al, t, ACC, 1);
            // Puffer ausgeben und Tiefenpuffer leeren, damit die Trophäe über den Modellen liegt
            g.method_51452();
            // 256 is the OpenGL depth-buffer bit, so only depth is cleared and colour stays.
            com.mojang.blaze3d.systems.RenderSystem.clear(256, class_310.field_1703);
            // The trophy eases in from 1200 ms. It is gold on a win and grey on a defeat, with
            // halos and a ±2 px bob.
            float tq = out3(prog(t, 1200, 600)) * aOut * exit;
            if (tq > 0.02f) {
                int ty = 76, bob = Math.round((float) Math.sin(t / 380.0) * 2f);
                ellipse(g, vw / 2, ty - 6 + bob, 34, 34, won ? 0xFFD700 : 0x6C7080, a255((won ? 0.10f : 0.06f) * tq));
                ellipse(g, vw / 2, ty - 6 + bob, 22, 22, won ? 0xFFF3A0 : 0x9AA0B0, a255((won ? 0.10f : 0.05f) * tq));
                trophy(g, vw / 2, 98 + bob, won ? 0xFFD700 : 0x6C7080,
                        won ? 0xFFF3A0 : 0x9AA0B0, tq);
            }
            // Ergebniszeile
            class_2561 line;
            // penalty 2 replaces the normal line with the left-the-match text for whichever side
            // left. Otherwise the line is formatted with both names.
            if (penalty == 2) line = class_2561.method_43471(won ? "mirrortrainers.result.opp_left" : "mirrortrainers.result.you_left");
            else line = class_2561.method_43469(won ? "mirrortrainers.result.line_won" : "mirrortrainers.result.line_lost", me, opp);
            float la = sm(prog(t, T_LINE, 600)) * aOut * exit;
            // The line is limited to 380 px through method_27523 before its box is sized.
            String ls = field_22793.method_27523(line.getString(), 380);
            if (la > 0.05f) {
                // The box is 10 px wider than the text on each side, with 2 px accent bars at both
                // ends.
                int lw2 = field_22793.method_1727(ls) / 2 + 10;
                g.method_25294(vw / 2 - lw2, 200, vw / 2 + lw2, 215, Ui.argb(0x0A0E18, a255(0.78f * la)));
                g.method_25294(vw / 2 - lw2, 200, vw / 2 - lw2 + 2, 215, Ui.argb(ACC, a255(la)));
                g.method_25294(vw / 2 + lw2 - 2, 200, vw / 2 + lw2, 215, Ui.argb(ACC, a255(la)));
                centered(g, ls, vw / 2, 204, won ? 0x7CFF7C : 0xFF7C7C, la);
            }
        }

        // ---- Elo: die Zahlenrolle ----
        if (t > T_B) {
            // pb fades the card in over 600 ms, and exB lets it recede during the ceremony.
            float pb = sm(prog(t, T_B, 600)) * exB;
            float cp = sm(prog(t, T_COUNT, T_COUNT_LEN));
            // The displayed rating is interpolated and rounded. For example, from 1200 to 1225 at
            // cp = 0.5 gives round(1212.5) = 1213.
            int sv = Math.round(from + (to - from) * cp);
            // Tick-Sound pro Zahlenschritt — steigend bei Gewinn, fallend bei Verlust
            int steps = Math.min(14, Math.max(1, Math.abs(to - from)));
            int tk = Math.round(cp * steps);
            // A sound plays whenever the rounded step differs from the last one. If frames skip
            // several steps, only one tick sounds for them.
            if (t > T_COUNT && tk != lastTick) {
                lastTick = tk;
                lastTickAt = t;
                // Pitch climbs from 0.8 to 1.5 over the steps on a win and drops from 1.5 to 0.8
                // on a defeat.
                float pit = won ? 0.8f + 0.7f * ((float) tk / steps) : 1.5f - 0.7f * ((float) tk / steps);
                snd(MirrorTrainers.R_TICK, pit, 0.5f);
            }
            int ec = won ? 0x55FF55 : 0xFF5555;
            // The card spans 248x88 canvas pixels centred horizontally.
            int px0 = vw / 2 - 124, px1 = vw / 2 + 124, py0 = 88, py1 = 176;
            // Karte gleitet von unten ein
            float cardIn = out3(prog(t, T_B, 600));
            // The card slides up 12 px. The bottom edge moves by the same offset, so the card's
            // height stays constant.
            int cy0 = py0 + Math.round((1 - cardIn) * 12);
            g.method_25294(px0 - 1, cy0 - 1, px1 + 1, py1 + 1 + (cy0 - py0), Ui.argb(ACC, a255(0.45f * pb)));
            g.method_25296(px0, cy0, px1, py1 + (cy0 - py0), Ui.argb(0x18203A, a255(0.94f * pb)), Ui.argb(0x080B14, a255(0.94f * pb)));
            g.method_25294(px0, cy0, px1, cy0 + 2, Ui.argb(ACC, a255(pb)));
            text(g, class_2561.method_43471("mirrortrainers.result.elo").getString(),
                    vw / 2 - field_22793.method_27525(class_2561.method_43471("mirrortrainers.result.elo")) / 2, 95, 0xAAAAAA, pb, true);
            // Glut pulst mit jedem Tick, Funken steigen (Sieg) oder fallen (Niederlage)
            float pulse = Math.max(0, 1 - (t - lastTickAt) / 200f);
            float live = (t > T_COUNT && t < T_COUNT + T_COUNT_LEN + 700) ? 1f : 0f;
            int hw = 70 + Math.round(pulse * 14);
            g.method_25296(vw / 2 - hw, 112, vw / 2 + hw, 140, Ui.argb(ec, a255((0.10f + 0.16f * pulse * live) * pb)), 0);
            g.method_25296(vw / 2 - hw, 140, vw / 2 + hw, 146, 0, Ui.argb(ec, a255((0.05f + 0.08f * pulse * live) * pb)));
            if (live > 0 && cp < 1.2f) {
                // Each of the 14 sparks cycles once per 1100 ms, staggered by i/14 of a cycle.
                // They rise from y 140 on a win or fall from 112 on a defeat, fading as they go.
                float base = (t - T_COUNT) / 1100f;
                for (int i = 0; i < 14; i++) {
                    float ph = (base + i / 14f) % 1f;
                    int sx = vw / 2 + Math.round((float) Math.sin(i * 2.399f) * (26 + ph * 40));
                    int sy = won ? 140 - Math.round(ph * 46) : 112 + Math.round(ph * 40);
                    int sa = a255((1 - ph) * 0.9f * pb * exB);
                    if (sa > 6) g.method_25294(sx, sy, sx + 2, sy + 2, Ui.argb(ec, sa));
                }
            }
            // The number's scale grows from 3 by up to 0.35 on each tick pulse.
            float ns = 3.0f + 0.35f * pulse * live;
            bigText(g, class_2561.method_43470(String.valueOf(sv)).method_27692(class_124.field_1067), vw / 2f, 126 - ns * 4, ns, ec, pb);
            if (t > T_COUNT) {
                // The up arrow also shows when the rating did not change, because the test is to
                // >= from.
                String ar = to >= from ? "\u25B2" : "\u25BC";
                int bob = Math.round((float) Math.sin(t / 140.0) * 2f);
                text(g, ar, vw / 2 + 52, 120 + (to >= from ? -bob : bob), ec, sm(prog(t, T_COUNT, 300)) * pb * exB, true);
            }
            // Delta-Badge — taucht auf, sobald die Zahl steht
            int diff = to - from;
            float da = sm(prog(t, T_COUNT + T_COUNT_LEN, 500)) * exB;
            // The plus sign is added only for zero or gains, so no change reads "+0 Elo". Losses
            // already carry their minus sign.
            String ds = (diff >= 0 ? "+" : "") + diff + " Elo";
            // The badge settles from 8 px below on a win, or 8 px above on a defeat, over 500 ms
            // after the counter stops.
            int dyOff = Math.round((1 - sm(prog(t, T_COUNT + T_COUNT_LEN, 500))) * (won ? 8 : -8));
            if (da > 0.05f) {
                int dw = field_22793.method_1727(ds) / 2 + 6;
                g.method_25294(vw / 2 - dw, 146 + dyOff, vw / 2 + dw, 158 + dyOff, Ui.argb(ec, a255(0.16f * da)));
                g.method_25294(vw / 2 - dw, 157 + dyOff, vw / 2 + dw, 158 + dyOff, Ui.argb(ec, a255(0.8f * da)));
            }
            text(g, ds, (vw - field_22793.method_1727(ds)) / 2, 148 + dyOff, ec, da, true);

            // Rang-Zeile und Rang-Emblem
            float rk = sm(prog(t, tRank, 600)) * exB;
            // Emblem federt ein
            float mq = back(prog(t, tRank, 520));
            if (mq > 0.02f) {
                int mcx = px0 + 36, mcy = 130;
                // The emblem size is 46 times mq, with a floor of 5 % of that size.
                float es = 46 * Math.max(0.05f, mq);
                ellipse(g, mcx, mcy, 27, 27, rankColor, a255(0.10f * pb));
                ellipse(g, mcx, mcy, 20, 20, rankColor, a255(0.12f * pb));
                if (rankChanged) {
                    float rp = prog(t, tRank, 700);
                    // On a rank change, a ring expands from radius 10 to 44 over 700 ms while it
                    // fades out.
                    ring(g, mcx, mcy, 10 + Math.round(rp * 34), 2, rankColor, a255((1 - rp) * 0.8f * pb));
                }
                emblem(g, emb, mcx, mcy, es, 1f, pb);
            }
            if (rk > 0) {
                class_2561 rt = class_2561.method_43471("mirrortrainers.result.rank").method_10852(class_2561.method_43470(" "))
                        .method_10852(class_2561.method_43470(rank).method_27694(s -> s.method_36139(rankColor).method_10982(true)));
                // With a change, a rank-up or rank-down tag is appended after two spaces, green or
                // red by won.
                if (rankChanged) rt = rt.method_27661().method_10852(class_2561.method_43470("  "))
                        .method_10852(class_2561.method_43471(won ? "mirrortrainers.result.rank_up" : "mirrortrainers.result.rank_down")
                                .method_27695(won ? class_124.field_1060 : class_124.field_1061, class_124.field_1067));
                int rw = field_22793.method_27525(rt);
                if (a255(rk) > 5) g.method_51439(field_22793, rt, (vw - rw) / 2, 162, Ui.argb(0xFFFFFF, a255(rk)), true);
            }

            // Belohnung — goldenes Band
            boolean reward = won && penalty != 2 && (!winText.isEmpty() || !icons.isEmpty());
            float rw2 = out3(prog(t, tReward, 700));
            if (reward && rw2 > 0) {
                if (once(5)) snd(MirrorTrainers.R_REWARD, 1.0f, 0.9f);
                float fade = rw2 * exB;
                // The band is 300x40 and rises 10 px into place while rw2 eases out.
                int bx = vw / 2 - 150, by = 184 + Math.round((1 - rw2) * 10), bw = 300, bh = 40;
                // Pulsierender Goldrand
                float glow = 0.35f + 0.25f * (float) Math.sin(t / 260.0);
                g.method_25294(bx - 1, by - 1, bx + bw + 1, by + bh + 1, Ui.argb(0xFFD700, a255(fade * glow)));
                g.method_25294(bx, by, bx + bw, by + bh, Ui.argb(0x141A2C, a255(fade)));
                g.method_25294(bx, by, bx + 3, by + bh, Ui.argb(0xFFD700, a255(fade)));
                class_2561 rl2 = class_2561.method_43471("mirrortrainers.result.reward").method_27695(class_124.field_1065, class_124.field_1067);
                int rlw = field_22793.method_27525(rl2);
                if (a255(fade) > 5) g.method_51439(field_22793, rl2, bx + 8, by + 4, Ui.argb(0xFFD700, a255(fade)), true);
                // The auto text gets the band width minus margins and the label width.
                String auto = field_22793.method_27523(class_2561.method_43471("mirrortrainers.result.auto").getString(), bw - 12 - rlw - 8);
                if (a255(fade) > 5) g.method_51439(field_22793, class_2561.method_43470(auto), bx + 8 + rlw + 8, by + 4, Ui.argb(0xAAAAAA, a255(fade)), false);
                // Icons — hüpfen einzeln
                int ix = bx + 8;
                // Icons appear only once the band is over 90 % visible. Stacks that parse empty
                // are skipped without taking a 20 px slot.
                if (fade > 0.9f) for (String spec : icons) {
                    var stack = stack(spec);
                    if (stack.method_7960()) continue;
                    // Each icon hops up to 2 px, phased by its x position so the icons bounce one
                    // after another.
                    int hop = Math.round(Math.max(0, (float) Math.sin(t / 220.0 + ix * 0.1)) * -2);
                    g.method_51427(stack, ix, by + 18 + hop);
                    g.method_51431(field_22793, stack, ix, by + 18 + hop);
                    ix += 20;
                }
                // The win text starts 4 px after the last icon, or at the band's left padding when
                // no icon was drawn. It is limited to the band's right edge minus 6 px.
                if (!winText.isEmpty())
                    text(g, field_22793.method_27523(winText, bx + bw - 6 - (ix > bx + 8 ? ix + 4 : ix)), ix > bx + 8 ? ix + 4 : ix, by + 22, 0xFFFFFF, fade, true);
            } else if (!won && t > T_COUNT + T_COUNT_LEN) {
                class_2561 hint = class_2561.method_43471(penalty > 0 ? "mirrortrainers.result.forfeit_hint" : "mirrortrainers.result.lose_hint");
                String hs = field_22793.method_27523(hint.getString(), 400);
                text(g, hs, (vw - field_22793.method_1727(hs)) / 2, 192, 0xAAAAAA, sm(prog(t, T_COUNT + T_COUNT_LEN + 200, 600)) * exB, true);
            }
        }

        // ---- Rang-Zeremonie: eigener Akt, eigene Regie ----
        ceremony(g, t, vw, cer, exit);

        // The matrix is popped before the flash, so screenFlash works in raw window coordinates
        // and fills the whole window.
        g.method_51448().method_22909();
        screenFlash(rawG, t);
    }

    /**
     * Eine Spielerseite: Kopf, K.O.-Stempel, Name, Team.
     */
    private void drawSide(class_332 g, boolean left, boolean winner, UUID id, String name,
                          class_2499 team, int colX, float shift, float al,
                          long t, int ACC, int teamSide) {
        // Each side fades through al. Below 1 % nothing is drawn, sound gates included.
        if (al <= 0.01f) return;
        // The left side moves left by shift and the right side moves right, so shift 0 means the
        // resting column.
        float xs = colX + (left ? -shift : shift);
        int cx = Math.round(xs);
        // Sieger stehen höher und größer
        int hsz = winner ? 50 : 34, hx = cx - hsz / 2, hy = 98 - hsz;
        if (winner) {
            ellipse(g, cx, hy + hsz / 2, 42, 42, ACC, a255(0.07f * al));
            ellipse(g, cx, hy + hsz / 2, 32, 32, ACC, a255(0.09f * al));
        }
        head(g, id, hx, hy, hsz, winner ? 0xFFD700 : 0x6A2A2A, al, !winner);
        // Krone über dem Sieger, K.O.-Stempel auf der besiegten Seite
        if (winner) {
            // The crown drops 24 px into place from 1600 ms, then bobs by one pixel.
            float cq = out3(prog(t, T_TEAMS - 100, 500));
            if (cq > 0) crown(g, cx, hy - 3 - Math.round((1 - cq) * 24) + Math.round((float) Math.sin(t / 300.0)), 26, cq * al);
        } else if (t > T_TEAMS + 100) {
            // The K.O. stamp starts at 1800 ms. It scales from 3.2 to 1 within 260 ms and is
            // tilted -14°.
            float kq = prog(t, T_TEAMS + 100, 260);
            if (once(2)) snd(MirrorTrainers.R_CARD, 0.6f, 0.8f);
            float ks = 1 + 2.2f * (1 - out3(kq));
            g.method_51448().method_22903();
            g.method_51448().method_46416(cx, hy + hsz / 2f, 0);
            g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(-14));
            g.method_51448().method_22905(ks, ks, 1f);
            class_2561 ko = class_2561.method_43470("K.O.").method_27692(class_124.field_1067);
            int kw = field_22793.method_27525(ko);
            if (a255(kq * al) >= 4) {
                g.method_51439(field_22793, ko, -kw / 2 + 1, -3, Ui.argb(0x000000, a255(kq * al)), false);
                g.method_51439(field_22793, ko, -kw / 2, -4, Ui.argb(0xFF4040, a255(kq * al)), false);
            }
            g.method_51448().method_22909();
        }
        // Name
        String nm = field_22793.method_27523(name, 150);
        centered(g, nm, cx, 102, winner ? 0xFFE27A : 0x9AA0B0, al);
        // At most four team members are drawn. Four winner slots take 4*44 + 3*6 = 194 px, centred
        // on the column.
        int count = Math.min(team.size(), 4);
        int slot = winner ? 44 : 34, gap = 6, total = count * slot + Math.max(0, count - 1) * gap;
        int x0 = cx - total / 2, fy = winner ? 186 : 176;
        for (int i = 0; i < count; i++) {
            // Cards pop in 170 ms apart, and the opponent's side starts 90 ms later.
            long at = T_TEAMS + i * 170L + (teamSide * 90L);
            float q = prog(t, at, 520);
            if (q <= 0) continue;
            // Bits 8 + teamSide*4 + i stay distinct because i is below 4. Each card's pitch rises
            // by 0.12 per slot.
            if (once(8 + teamSide * 4 + i)) snd(MirrorTrainers.R_CARD, 0.9f + i * 0.12f, 0.45f);
            int mx = x0 + i * (slot + gap) + slot / 2;
            // The scale is floored at 0.01 so the matrix never collapses to zero size.
            float k = Math.max(0.01f, back(q)); // Einrasten mit Überschwingen
            // Standlicht unter dem Mon
            ellipse(g, mx, fy - 1, slot / 2 + 3, 4, winner ? ACC : 0x6C7080,
                    a255((winner ? 0.30f : 0.16f) * al * Math.min(1f, q * 2)));
            ellipse(g, mx, fy - 1, slot / 2 - 2, 2, 0xFFFFFF, a255((winner ? 0.16f : 0.06f) * al * Math.min(1f, q * 2)));
            // The model is skipped while the card is under 8 % scale or the side under 20 % alpha.
            // Only the floor light shows then.
            if (k < 0.08f || al < 0.2f) continue;
            float jump = winner ? -Math.abs((float) Math.sin((t + i * 230L) / 280.0)) * 3 : 0;
            g.method_51448().method_22903();
            // Translating, scaling and translating back scales the model about its bottom centre
            // (mx, fy), so it grows upward from its stand.
            g.method_51448().method_46416(mx, fy, 0);
            g.method_51448().method_22905(k, k, 1f);
            g.method_51448().method_46416(-mx, -fy, 0);
            int boxTop = Math.round(fy - slot + 2 + jump);
            // die Besiegten ausgegraut
            if (!winner) g.method_51422(0.42f, 0.42f, 0.48f, 1f);
            try {
                // The last argument is round(slot*0.8) capped at boxTop - 108 and floored at 0.
                // For a winner slot of 44 with boxTop near 144, this gives 35.
                PokeView.drawModel(g, team.method_10602(i), mx - slot / 2, boxTop,
                        slot, slot, t / 50f, true, false, left ? 345f : 15f, 6f,
                        Math.max(0, Math.min(Math.round(slot * 0.80f), boxTop - 108)));
            } finally { g.method_51422(1f, 1f, 1f, 1f); }
            g.method_51448().method_22909();
        }
        // Sieger-Funkeln über der Aufstellung
        if (winner && count > 0) {
            for (int i = 0; i < 6; i++) {
                // Six sparkles twinkle on positive sine halves, spread over the team width plus 8
                // px.
                float tw = (float) Math.max(0, Math.sin(t * 0.005 + i * 1.7 + teamSide));
                int sx = cx + Math.round((float) Math.sin(i * 2.4f + 1f) * (total / 2f + 8));
                int sy = 120 + (i * 29 % 56);
                int sa = a255(tw * 0.9f * al);
                if (sa > 8) {
                    g.method_25294(sx - 2, sy, sx + 3, sy + 1, Ui.argb(0xFFF3A0, sa));
                    g.method_25294(sx, sy - 2, sx + 1, sy + 3, Ui.argb(0xFFF3A0, sa));
                }
            }
        }
    }

    // ===== Der Rang-Akt =====

    /** Rang-Emblem-Texturen, eine pro Stufe, bei Bedarf angelegt. */
    private static final class_2960[] EMB = new class_2960[8];
    private static class_2960 embId(int e) {
        // The tier is clamped again, so any int maps to one of the eight textures.
        e = Math.max(0, Math.min(7, e));
        if (EMB[e] == null) EMB[e] = class_2960
                .method_60655("mirrortrainers", "textures/gui/ranks/rank_" + e + ".png");
        return EMB[e];
    }

    /** Emblem mit gleichmäßiger Helligkeit. */
    private static void emblem(class_332 g, int e, float cx, float cy, float size, float mul, float a) {
        emblemTint(g, e, cx, cy, size, mul, mul, mul, a);
    }

    /** Emblem mit Farbtönung, zentriert auf (cx, cy). */
    private static void emblemTint(class_332 g, int e, float cx, float cy, float size,
                                    float r, float gr, float b, float a) {
        // Emblems under 2 px or nearly transparent are skipped.
        if (a <= 0.01f || size < 2) return;
        int s = Math.round(size);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(r, gr, b, Math.min(1f, a));
        // The whole 128x128 texture is drawn scaled to s x s and centred on (cx, cy).
        g.method_25293(embId(e), Math.round(cx - s / 2f), Math.round(cy - s / 2f), s, s,
                0f, 0f, 128, 128, 128, 128);
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Splits a 0xRRGGBB value into three 0..1 channels in out.
     */
    private static void tintOf(int rgb, float[] out) {
        out[0] = ((rgb >> 16) & 255) / 255f;
        out[1] = ((rgb >> 8) & 255) / 255f;
        out[2] = (rgb & 255) / 255f;
    }

    /** Eine Hälfte des Emblems, um den Ursprung gezeichnet. left=linke Hälfte. */
    private static void emblemHalf(class_332 g, int e, boolean left, int sz, float mul, float a) {
        if (a <= 0.01f) return;
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(mul, mul, mul, Math.min(1f, a));
        // linke Hälfte = u 0, rechte = u 64
        g.method_25293(embId(e), left ? -sz / 2 : 0, -sz / 2, sz / 2, sz,
                left ? 0f : 64f, 0f, 64, 128, 128, 128);
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** Ein Strichring auf Pixelraster. */
    private static void ring(class_332 g, int cx, int cy, int r, int th, int rgb, int a) {
        // The ring is drawn row by row as two strips, between the outer and inner circle widths.
        if (a <= 3 || r < 3) return;
        int col = Ui.argb(rgb, a);
        int ri = r - th;
        for (int y = -r; y <= r; y++) {
            int o = (int) Math.sqrt((double) r * r - (double) y * y);
            // Rows beyond the inner radius get inner 0, so the two strips meet and form a solid
            // cap. For r = 10, th = 2, row 0 gives strips from 8 to 10 px on each side.
            int inner = ri > Math.abs(y) ? (int) Math.sqrt((double) ri * ri - (double) y * y) : 0;
            g.method_25294(cx - o, cy + y, cx - inner, cy + y + 1, col);
            g.method_25294(cx + inner, cy + y, cx + o, cy + y + 1, col);
        }
    }

    /** Blitz von (x0,y0) nach (x1,y1) — Zackenlinie, deterministisch pro Seed. */
    private static void bolt(class_332 g, int x0, int y0, int x1, int y1, int seed, int rgb, int a) {
        if (a <= 3) return;
        int segs = 7, px = x0, py = y0;
        for (int i = 1; i <= segs; i++) {
            // The bolt has seven segments. Each inner joint is offset by (seed*53 + i*31) % 29 -
            // 14, which for non-negative seeds lies in -14..14, and the last joint lands exactly
            // on (x1, y1).
            int nx = x0 + (x1 - x0) * i / segs + (i == segs ? 0 : ((seed * 53 + i * 31) % 29 - 14));
            int ny = y0 + (y1 - y0) * i / segs;
            // Strich: 3px breit, mit hellem Kern
            int steps = Math.max(Math.abs(nx - px), Math.abs(ny - py));
            for (int k = 0; k <= steps; k++) {
                int x = px + (nx - px) * k / Math.max(1, steps);
                int y = py + (ny - py) * k / Math.max(1, steps);
                g.method_25294(x - 1, y, x + 2, y + 1, Ui.argb(rgb, a / 2));
                g.method_25294(x, y, x + 1, y + 1, Ui.argb(0xFFFFFF, a));
            }
            px = nx;
            py = ny;
        }
    }

    /** Stern — Kern hell, Kreuzbalken in Farbe. */
    private static void star(class_332 g, int x, int y, int arm, int rgb, int a) {
        // Stars below alpha 7 are skipped. The arms reach arm px each way from a 3x3 white core.
        if (a <= 6) return;
        g.method_25294(x - arm, y, x + arm + 1, y + 1, Ui.argb(rgb, a));
        g.method_25294(x, y - arm, x + 1, y + arm + 1, Ui.argb(rgb, a));
        g.method_25294(x - 1, y - 1, x + 2, y + 2, Ui.argb(0xFFFFFF, a));
    }

    /** Stärke der Bildschirm-Erschütterung bei Zeremonien-Zeit c. */
    private float cerAmp(long c) {
        // Shake is zero outside the ceremony. A rise charges quadratically from 400 to 2600 ms up
        // to 0.3 + 0.12*emb, then a burst of 0.5 + 0.55*emb decays over 700 ms. For emb 7, that is
        // 1.14 then 4.35.
        if (c < 0 || c > cerLen) return 0;
        if (up) {
            if (c < 400) return 0;
            if (c < 2600) { // Aufladen
                float q = prog(c, 400, 2200);
                return q * q * (0.3f + 0.12f * emb);
            }
            if (c < 3300) return (0.5f + 0.55f * emb) * (1 - prog(c, 2600, 700)); // Ausbruch
            return 0;
        } else {
            // A fall: a slight ramp up to 0.4 until 1800 ms, then an impact of 2 + 0.5*oldEmb
            // decaying until 2500. After no shake from 2500 to 2600, an aftershock of 1.6 decays
            // over 300 ms.
            float a = 0;
            if (c < 500) a = 0;
            else if (c < 1800) a = 0.4f * prog(c, 500, 1300); // Spannung baut sich auf
            else if (c < 2500) a = (2f + 0.5f * oldEmb) * (1 - prog(c, 1800, 700)); // Einschlag
            else if (c >= 2600 && c < 2900) a = 1.6f * (1 - prog(c, 2600, 300));
            return a;
        }
    }

    /** Blitz-Überblendung, weiß (Aufstieg) oder rot (Abstieg), mit Rang-Farbe. */
    private void screenFlash(class_332 g, long t) {
        if (!rankChanged) return;
        long c = t - tCer;
        if (c < 0 || c > cerLen) return;
        // The same exit curve as render, recomputed because this runs outside render's locals.
        float exit = 1 - sm(prog(t, end - 800, 800));
        // Gepufferte Zeichnungen zuerst ausgeben, damit der Blitz darüber liegt.
        Ui.flush(g);
        if (up) {
            // Weißblitz beim Ausbruch, heller je Rang-Stufe
            float f = 1 - prog(c, 2600, 520);
            // A white flash at the burst, 0.55 + 0.05*emb strong, fading over 520 ms.
            if (c >= 2600 && f > 0) g.method_25294(0, 0, field_22789, field_22790, Ui.argb(0xFFFFFF, a255((0.55f + 0.05f * emb) * f * exit)));
            // Beim höchsten Rang zwei rangfarbene Nachblitze
            if (emb >= 7) for (int k = 1; k <= 2; k++) {
                float f2 = 1 - prog(c, 2600 + k * 700, 420);
                if (c >= 2600 + k * 700 && f2 > 0) g.method_25294(0, 0, field_22789, field_22790, Ui.argb(rankColor, a255(0.28f * f2 * exit)));
            }
        } else {
            float f = 1 - prog(c, 1800, 420);
            // The fall gets one dark red flash at the 1800 ms impact, fading over 420 ms.
            if (c >= 1800 && f > 0) g.method_25294(0, 0, field_22789, field_22790, Ui.argb(0x9A1010, a255(0.38f * f * exit)));
        }
    }

    /** Alt-Rang » Neu-Rang, abgesetzt. */
    private void rankLine(class_332 g, int cx, int y, float a) {
        if (a <= 0.05f) return;
        String o = oldRank, n = rank, mid = "  \u00bb  ";
        // The three parts are measured first so the whole line centres on cx. Each part then
        // advances x by its own width.
        int total = field_22793.method_1727(o) + field_22793.method_1727(mid) + field_22793.method_1727(n);
        int x = cx - total / 2;
        // The old rank is drawn in its colour mixed 45 % toward grey, the new one in full
        // rankColor.
        g.method_51439(field_22793, class_2561.method_43470(o), x, y, Ui.argb(lerpRgb(oldColor, 0x808080, 0.45f), a255(a)), true);
        x += field_22793.method_1727(o);
        g.method_51439(field_22793, class_2561.method_43470(mid), x, y, Ui.argb(0xAAAAAA, a255(a)), true);
        x += field_22793.method_1727(mid);
        g.method_51439(field_22793, class_2561.method_43470(n), x, y, Ui.argb(rankColor, a255(a)), true);
    }

    /** Rang-Zeremonie: Aufstieg oder Abstieg, um die Bildmitte gezeichnet. */
    private void ceremony(class_332 g, long t, int vw, float cer, float exit) {
        if (!rankChanged || cer <= 0.01f) return;
        long c = t - tCer;
        int cx = vw / 2, cy = 120; // Mitte der Zeremonie
        float extent = 78f;        // Grundgröße des Emblems, für alle Stufen gleich
        // The alpha passed on is cer times exit, so the ceremony fades with both its own envelope
        // and the screen's exit.
        if (up) ceremonyUp(g, c, cx, cy, extent, cer * exit);
        else ceremonyDown(g, c, cx, cy, extent, cer * exit);
    }

    /** AUFSTIEG: farbloses Emblem lädt sich auf, bricht bei 2600 ms aus
     *  und erscheint in Rang-Farbe mit Strahlen, Ringen und Rang-Name. */
    private void ceremonyUp(class_332 g, long c, int cx, int cy, float extent, float cer) {
        // Before the burst, the emblem is drawn almost black over a tinted glow. At burstAt,
        // drawing switches to the coloured after-burst stage.
        long burstAt = 2600;
        int e = emb, col = rankColor;
        float[] tc = new float[3];
        tintOf(col, tc);
        // --- Töne ---
        if (c >= 0 && once(16)) sndAny(class_3417.field_14891, 0.5f, 0.6f);
        if (c >= burstAt - 1100 && once(17)) sndAny(class_3417.field_15047, 0.6f, 0.8f);
        if (c >= burstAt - 500 && once(18)) sndAny(class_3417.field_15047, 0.85f, 0.9f);
        if (c >= burstAt && once(19)) {
            snd(MirrorTrainers.R_RANKUP, 1.0f, 1.0f);
            if (e >= 2) sndAny(class_3417.field_14917, 1.0f - e * 0.04f, 0.8f);
            if (e >= 4) sndAny(class_3417.field_14865, 0.9f, 0.3f + 0.07f * e);
        }
        if (c >= burstAt + 300 && once(20)) sndAny(class_3417.field_26980, 1.2f, 0.8f);
        if (e >= 6 && c >= burstAt + 700 && once(21)) {
            sndAny(class_3417.field_14917, 0.7f, 0.9f);
            if (e >= 7) sndAny(class_3417.field_14671, 1.2f, 0.4f);
        }

        float appear = Ui.ease(prog(c, 0, 600));

        if (c < burstAt) {
            // Lichthöfe, heller mit der Ladung
            float charge = prog(c, 400, 2200);
            float hp = charge * charge;
            ellipse(g, cx, cy, Math.round(extent * 0.64f), Math.round(extent * 0.64f),
                    col, a255((0.04f + 0.14f * hp) * cer));
            ellipse(g, cx, cy, Math.round(extent * 0.46f), Math.round(extent * 0.46f),
                    col, a255((0.05f + 0.20f * hp) * cer));
            // Partikelstrom: je höher der Rang, desto dichter und schneller
            int n = 10 + e * 3;
            if (charge > 0) for (int i = 0; i < n; i++) {
                // Particles cycle once per 1100 - 40*e ms (820 ms at tier 7). Each moves from
                // radius 175 to 0 and brightens as it nears the centre.
                float ph = ((c - 400) / (1100f - e * 40) + i / (float) n) % 1f;
                if (ph < 0) ph += 1f;
                double ang = i * 2.399 + c * 0.0004;
                float r = 175 * (1 - ph); // nach innen ziehen
                int sx = cx + Math.round((float) Math.cos(ang) * r);
                int sy = cy + Math.round((float) Math.sin(ang) * r * 0.8f);
                int sa = a255(ph * 0.95f * cer);
                g.method_25294(sx, sy, sx + 2, sy + 2, Ui.argb(i % 3 == 0 ? 0xFFFFFF : col, sa));
                int tx = cx + Math.round((float) Math.cos(ang) * (r + 9));
                int ty = cy + Math.round((float) Math.sin(ang) * (r + 9) * 0.8f);
                g.method_25294(tx, ty, tx + 1, ty + 1, Ui.argb(col, sa / 2)); // Nachspur
            }
            // Emblem steigt von leicht unterhalb der Mitte auf
            float rise = (1 - Ui.ease(prog(c, 0, 700))) * 30;
            // Pulsschlag: schneller mit dem Laden
            float beat = (float) Math.sin(c * (0.006 + charge * 0.016));
            float size = extent * (0.88f + 0.04f * beat);
            // Getönter Schein etwas größer hinter dem farblosen Emblem
            emblemTint(g, e, cx, cy + rise, size * (1.07f + 0.05f * hp), tc[0], tc[1], tc[2],
                    (0.25f + 0.65f * hp) * appear * cer);
            // The 0.02 multiplier draws the emblem almost black over the tinted, slightly larger
            // glow.
            emblem(g, e, cx, cy + rise, size, 0.02f, appear * cer); // farblos
            // Entladungsstrahlen ab 60 % Ladung
            if (charge > 0.6f) {
                float cq = (charge - 0.6f) / 0.4f;
                for (int k = 0; k < 6; k++) {
                    g.method_51448().method_22903();
                    g.method_51448().method_46416(cx, cy, 0);
                    g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(k * 60 + 17));
                    g.method_25294(4, -1, 4 + Math.round(extent * 0.50f * cq), 1, Ui.argb(0xFFFFFF, a255(0.8f * cq * cer)));
                    g.method_51448().method_22909();
                }
            }
            float ha = Ui.ease(prog(c, 500, 600)) * cer;
            centered(g, "?", cx, 170, 0x9AA6C2, ha * 0.8f);
            // The return keeps the after-burst stage from drawing until burstAt.
            return;
        }

        // Nach dem Ausbruch
        float since = c - burstAt;
        float glow = 0.75f + 0.25f * (float) Math.sin(since * 0.005); // Grundglut
        float inT = Ui.ease(prog(since, 0, 400));

        // Speichenkranz: dreht langsam, wird mit dem Rang dichter
        int rays = 6 + e * 2;
        for (int i = 0; i < rays; i++) {
            g.method_51448().method_22903();
            g.method_51448().method_46416(cx, cy, 0);
            g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(i * 360f / rays + since * (0.02f + e * 0.004f)));
            int th = 1 + e / 3;
            g.method_25294(Math.round(extent * 0.45f), -th, 200, th + 1,
                    Ui.argb(col, a255((0.20f + 0.02f * e) * inT * glow * cer)));
            g.method_25294(Math.round(extent * 0.45f), -1, 200, 1, Ui.argb(0xFFFFFF, a255(0.10f * inT * glow * cer)));
            g.method_51448().method_22909();
        }
        // Lichthöfe
        ellipse(g, cx, cy, Math.round(extent * 0.85f), Math.round(extent * 0.85f),
                col, a255(0.10f * inT * glow * cer));
        ellipse(g, cx, cy, Math.round(extent * 0.58f), Math.round(extent * 0.58f),
                col, a255(0.16f * inT * glow * cer));

        // Lichtsäulen neben der Mitte (ab Stufe 6)
        if (e >= 6) {
            // Tier 6 gets pillars at ±72 px. Tier 7 adds a second pair at ±144.
            int pillars = e >= 7 ? 2 : 1;
            for (int p = -pillars; p <= pillars; p++) if (p != 0) {
                int px = cx + p * 72;
                g.method_25296(px - 7, 0, px + 7, 240,
                        Ui.argb(col, a255(0.30f * inT * glow * cer)), Ui.argb(col, 0));
                g.method_25294(px - 1, 0, px + 1, 240, Ui.argb(0xFFFFFF, a255(0.12f * inT * glow * cer)));
            }
        }

        // Ringe: je höher, desto mehr
        float ringsQ = 0;
        // Rings number 1 + e/2, each starting 140 ms after the last. Each expands to 70 + 32k + 8e
        // px over 800 ms, alternating rank colour and white.
        int rings = 1 + e / 2;
        for (int k = 0; k < rings; k++) {
            float rq = prog(since, k * 140L, 800);
            if (rq > 0 && rq < 1) ring(g, cx, cy, Math.round(10 + Ui.ease(rq) * (70 + k * 32 + e * 8)),
                    2 + (e >= 5 ? 1 : 0), k % 2 == 0 ? col : 0xFFFFFF, a255((1 - rq) * 0.9f * cer));
            ringsQ = rq;
        }
        // Konfetti, nach unten wegdriftend
        int np = 16 + e * 10;
        float pq = prog(since, 0, 1500);
        if (pq < 1) for (int i = 0; i < np; i++) {
            double ang = i * 2.399;
            float speed = 50 + (i * 37 % 90);
            float dist = speed * (1 - (1 - pq) * (1 - pq)) * 1.5f;
            int x = cx + Math.round((float) Math.cos(ang) * dist * 1.3f);
            int y = cy + Math.round((float) Math.sin(ang) * dist * 0.9f + 24 * pq * pq);
            int sz = (i % 3 == 0 && e >= 4) ? 3 : 2;
            g.method_25294(x, y, x + sz, y + sz, Ui.argb(i % 3 == 0 ? 0xFFFFFF : (i % 3 == 1 ? col : 0xFFD166), a255((1 - pq) * cer)));
        }
        // Funkenregen ab Stufe 3
        if (e >= 3 && since > 600) {
            for (int i = 0; i < 26; i++) {
                // From tier 3, a spark rain starts 600 ms after the burst. Its 26 sparks wrap
                // vertically over 250 px and fade in over 500 ms.
                float y = ((since - 600) / 1000f * (40 + i * 13 % 34) + i * 41) % 250 - 10;
                int x = (i * 89 % 427) + Math.round((float) Math.sin(since / 600.0 + i) * 6);
                g.method_25294(x, Math.round(y), x + 2, Math.round(y) + 3,
                        Ui.argb(i % 3 == 0 ? 0xFFFFFF : col, a255(0.75f * cer * Math.min(1f, (since - 600) / 500f))));
            }
        }
        // Blitze ab Stufe 4, ab Stufe 6 eine zweite Welle
        if (e >= 4) {
            // Bolt count is e - 3 (tier 4 gives 1, tier 7 gives 4). They strike in the first 650
            // ms, and again from 1500 to 1900 ms at tier 6 and above.
            int nb = e - 3;
            boolean w1 = since < 650, w2 = e >= 6 && since >= 1500 && since < 1900;
            if (w1 || w2) {
                // The seed changes every 70 ms, so the bolt shapes flicker. Each bolt runs from
                // the canvas top to 28 px above the centre.
                int seed = (int) (since / 70f);
                float fade = w1 ? 1 - since / 650f : 1 - (since - 1500) / 400f;
                for (int k = 0; k < nb; k++) {
                    int bx = cx + Math.round((k - (nb - 1) / 2f) * 46);
                    bolt(g, bx + (seed * 53 + k * 29) % 60 - 30, 0, bx, cy - 28, seed * 7 + k,
                            col, a255(fade * cer));
                }
            }
        }

        // Neues Emblem — wächst federnd ein und färbt sich
        float flood = Ui.ease(prog(since, 0, 650));
        // grow overshoots through back, so the emblem swells past its full extent, then settles
        // from 60 % to full size with a slight pulse.
        float grow = back(prog(since, 0, 750));
        // Durchgehender Pulsschlag
        float size = extent * (0.60f + 0.40f * grow)
                * (1f + 0.025f * (float) Math.sin(since * 0.004));
        // Schwacher Schein der Rangfarbe hinter dem Emblem
        emblemTint(g, e, cx, cy, size * 1.12f, tc[0], tc[1], tc[2], (0.20f + 0.15f * glow) * flood * cer);
        // The brightness multiplier runs from 0.02 to 1 as flood rises, colouring the emblem from
        // black to full.
        emblem(g, e, cx, cy, size, 0.02f + 0.98f * flood, cer);
        // Stars orbit the emblem, 2 + e of them, and each twinkles on its own sine phase.
        int gl = 2 + e;
        for (int i = 0; i < gl; i++) {
            double ang = i * Math.PI * 2 / gl + since * (0.0012) * (1 + 0.1 * e);
            float rr = extent * 0.62f + 6 * (float) Math.sin(since * 0.003 + i);
            int x = cx + Math.round((float) Math.cos(ang) * rr * 1.15f);
            int y = cy + Math.round((float) Math.sin(ang) * rr * 0.9f);
            float tw = (float) Math.max(0, Math.sin(since * 0.006 + i * 1.7));
            star(g, x, y, e >= 5 ? 3 : 2, i % 2 == 0 ? 0xFFFFFF : col, a255(tw * flood * cer));
        }

        // Schriftzug Aufstieg
        float tq = prog(since, 300, 350);
        // The rank-up text scales from 3.9 down to 1.9 over 350 ms, starting 300 ms after the
        // burst.
        if (tq > 0) { float k = 1.9f + 2.0f * (1 - Ui.ease(tq)); bigText(g, class_2561.method_43471("mirrortrainers.result.rank_up").method_27692(class_124.field_1067), cx, 44, k, lerpRgb(col, 0xFFFFFF, 0.35f), tq * cer); }
        // Rang-Name — skaliert herein
        float nq = Ui.ease(prog(since, 700, 400));
        if (nq > 0) {
            // The rank name shrinks from 2.1 to 1.5 times its size from 700 ms, with the
            // old-to-new line below it.
            float k = 1.5f * (1 + 0.4f * (1 - nq));
            bigText(g, class_2561.method_43470(rank).method_27692(class_124.field_1067), cx, 166, k, col, nq * cer);
            rankLine(g, cx, 186, nq * cer);
        }
    }

    /** ABSTIEG: das alte Emblem zittert unter Spannung, zerbricht bei 1800 ms
     *  in zwei fallende Hälften, danach fällt das neue Emblem ein. */
    private void ceremonyDown(class_332 g, long c, int cx, int cy, float extent, float cer) {
        // The old emblem shakes until dropAt, then breaks. settleAt times the landing sound, and
        // the new emblem starts falling in then too (sq 700).
        long dropAt = 1800, settleAt = 2500;
        int oe = oldEmb;
        int ne = emb;
        int oc = oldColor;

        // --- Ton ---
        if (c >= 500 && once(22)) sndAny(class_3417.field_15047, 0.5f, 0.8f);
        if (c >= dropAt && once(23)) {
            sndAny(class_3417.field_15081, 0.7f, 1.0f); sndAny(class_3417.field_15075, 0.6f, 0.8f);
            snd(MirrorTrainers.R_LOSE, 0.9f, 0.9f);
        }
        if (c >= settleAt && once(24)) sndAny(class_3417.field_14833, 0.8f, 0.5f);

        float appear = Ui.ease(prog(c, 0, 500));

        // --- bis 1800: das Alte hängt noch, Spannung baut sich auf ---
        if (c < dropAt) {
            float tension = prog(c, 500, 1300);
            // Zittern: stärker bei höherem alten Rang
            float jit = tension * (0.8f + 0.2f * oe);
            float jx = (float) Math.sin(c * 0.11) * jit;
            float jy = (float) Math.cos(c * 0.13) * jit * 0.6f;
            // Lichthof des alten Rangs, verblasst mit der Spannung
            ellipse(g, cx, cy, Math.round(extent * 0.6f), Math.round(extent * 0.6f),
                    oc, a255(0.12f * appear * (1 - tension * 0.6f) * cer));
            // The old emblem darkens to 55 % brightness as tension rises.
            emblem(g, oe, cx + jx, cy + jy, extent, 1f - 0.45f * tension, appear * cer);
            // Risse: mehr bei höherem alten Rang
            if (tension > 0) {
                // Crack count is 4 + oldEmb/2. Cracks lengthen with tension, and each has a
                // glowing core.
                int nc = 4 + oe / 2;
                for (int k = 0; k < nc; k++) {
                    float len = extent * 0.55f * tension * (0.6f + k % 3 * 0.2f);
                    g.method_51448().method_22903();
                    g.method_51448().method_46416(cx + jx, cy + jy, 0);
                    g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(k * (360f / nc) + 23));
                    g.method_25294(3, -1, 3 + Math.round(len), 2, Ui.argb(0x000000, a255(0.85f * cer)));
                    g.method_25294(3, 0, 3 + Math.round(len * 0.85f), 1, Ui.argb(0xFF8A7A, a255(0.7f * tension * cer))); // glühender Kern
                    g.method_51448().method_22909();
                }
            }
            return;
        }

        // --- ab 1800: das alte Emblem zerbricht und fällt ---
        float sq = c - dropAt;
        float time = sq / 1000f; // Zeit in Sekunden für die Fallbewegung

        // Emblemhälften driften auseinander und fallen
        float fq = prog(sq, 400, 1200);
        int sz = Math.round(extent);
        for (int h = 0; h < 2; h++) { // 0 = linke Hälfte, 1 = rechte
            boolean left = h == 0;
            float dir = left ? -1f : 1f;
            // The halves drift apart from 6 to 76 px over 1.5 s.
            float dx = dir * (6 + 70 * Math.min(1, sq / 1500f));
            // The fall follows 104.5*time² minus a 6 px lift in the first 200 ms. At time 1 s,
            // that is 98.5 px down.
            float dy = 190 * time * time * 0.55f - 6 * Math.min(1, sq / 200f);
            g.method_51448().method_22903();
            g.method_51448().method_46416(cx + dx + (left ? -sz / 4f : sz / 4f) * 0, cy + dy, 0);
            // Each half tilts up to 38° away from the break over 1.2 s. The halves fade out
            // between 400 and 1600 ms.
            g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(dir * 38 * Math.min(1, sq / 1200f)));
            emblemHalf(g, oe, left, sz, 0.55f, (1 - fq) * cer); // 45% dunkler
            g.method_51448().method_22909();
        }

        // Splitter — fliegen auseinander und fallen
        int ns = 14 + oe * 5;
        for (int i = 0; i < ns; i++) {
            double ang = i * 2.399;
            float speed = 60 + (i * 29 % 100);
            float x = cx + (float) Math.cos(ang) * speed * time * 1.2f;
            float y = cy + ((float) Math.sin(ang) * speed * 0.7f - 40) * time + 190 * time * time;
            float a = 1 - prog(sq, 200, 1400);
            int s = 2 + (i % 3 == 0 ? 1 : 0);
            g.method_25294(Math.round(x), Math.round(y), Math.round(x) + s, Math.round(y) + s,
                    Ui.argb(i % 2 == 0 ? oc : 0x2A2A33, a255(a * cer)));
        }

        // Stoßring
        float rq = prog(sq, 0, 700);
        // A red shock ring expands to 70 + 8*oldEmb px over 700 ms.
        if (rq < 1) ring(g, cx, cy, Math.round(10 + Ui.ease(rq) * (60 + oe * 8)),
                3, 0xC0392B, a255((1 - rq) * 0.9f * cer)); // rot, nicht weiß

        // Das neue Emblem fällt federnd ein
        float dq = prog(sq, 700, 900);
        if (dq > 0) {
            float yy = cy - (1 - back(dq)) * 50;
            ellipse(g, cx, cy + 4, Math.round(extent * 0.5f), Math.round(extent * 0.5f),
                    rankColor, a255(0.07f * Math.min(1, dq * 2) * cer));
            emblem(g, ne, cx, yy, extent * 0.92f, 0.62f, Math.min(1, dq * 3) * cer);
        }

        // Schriftzug Abstieg
        float tq = prog(sq, 400, 350);
        // The rank-down text scales from 3.8 to 1.8, starting 400 ms after the break.
        if (tq > 0) { float k = 1.8f + 2.0f * (1 - Ui.ease(tq)); bigText(g, class_2561.method_43471("mirrortrainers.result.rank_down").method_27692(class_124.field_1067), cx, 44, k, 0xFF5555, tq * cer); }
        // Neuer Rang-Name
        float nq = Ui.ease(prog(sq, 1100, 400));
        if (nq > 0) {
            // The new rank name is drawn in its colour mixed 35 % toward grey, at a fixed scale of
            // 1.4.
            bigText(g, class_2561.method_43470(rank).method_27692(class_124.field_1067), cx, 166, 1.4f, lerpRgb(rankColor, 0x808080, 0.35f), nq * cer);
            rankLine(g, cx, 186, nq * cer);
        }
    }

    /**
     * The first whitespace-separated token is the item id. The last token, with every x removed,
     * is read as the count: "minecraft:diamond 3x" gives 3, and a non-number keeps 1. The count is
     * capped at 99.
     */
    private static class_1799 stack(String spec) {
        try {
            String id = spec.trim().split("\\s+")[0];
            int count = 1;
            String[] parts = spec.trim().split("\\s+");
            if (parts.length > 1) {
                String m = parts[parts.length - 1].toLowerCase().replace("x", "");
                try { count = Math.max(1, Integer.parseInt(m)); } catch (NumberFormatException ignored) {}
            }
            class_2960 rl = class_2960.method_12829(id);
            // An unparseable id, or any exception during parsing or lookup, yields
            // class_1799.field_8037. The caller then skips it through method_7960.
            if (rl == null) return class_1799.field_8037;
            return new class_1799(
                    class_7923.field_41178.method_10223(rl), Math.min(count, 99));
        } catch (Throwable t) { return class_1799.field_8037; }
    }
}
