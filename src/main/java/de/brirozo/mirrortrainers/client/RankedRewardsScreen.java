/*
 * Draws a season rewards view from the data handed to the constructor: a ladder of at most eight
 * ranks listed highest first on the right, and a card on the left for one rank with its emblem,
 * name, status line, win icons and season amount. On each frame drawContent picks the card's rank
 * in this order: the hovered row, then the row last clicked, then the rank just above the player's
 * current one. When that choice changes, it restarts a 280 ms slide and fade. Fields such as
 * shown, pinned, swapAt, fill, hov, soundsPlayed and lastEmit carry animation state from one frame
 * to the next. The ladder's layout constants are shared by click and drawContent, so their hit
 * areas match the drawn rows.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import de.brirozo.mirrortrainers.MirrorTrainers;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/**
 * Season rewards screen: the rank ladder listed highest first next to a card that previews
 * one rank's win icons, win text and season reward. Hovering a rank swaps the card to that
 * rank with a short slide-in, clicking a rank pins it.
 */
public class RankedRewardsScreen extends GymScreenBase {
    @Override protected String menuTrack() { return "mirrortrainers:music.menu_ranked"; }
    /**
     * Read afresh on every frame. The keys used are Ranks, Current, Elo, Need, Streak, Season,
     * SeasonLeftMs, Claim, SeasonLabel and ChampIcon, and each rank entry has Name, Color, Min,
     * Season, Champion, Icons and WinText.
     */
    private final class_2487 rewards;
    /**
     * Base time for every entrance animation (400 ms panel fade, staggered rows, 1300 ms rail
     * ramp) and for counting the season timer down while the screen stays open.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * Shared by click bursts, card-swap bursts and the emitted sparkles. It is drawn near the end
     * of drawContent so the particles sit above the ladder.
     */
    private final Sparks fx = new Sparks(140);
    /**
     * Hover glow per row, indexed by row position k (0 is the top row), not by rank index.
     */
    private final float[] hov = new float[10];
    /**
     * shown is the rank index on the card and stays -1 until the first frame. pinned is set by a
     * left click, and lastHover is the row hovered on the previous frame.
     */
    private int shown = -1, pinned = -1, lastHover = -1;
    /**
     * The card offset is (1 - swap) * 14 * swapDir, so with swapDir 1 a new card starts 14 px to
     * the right and slides left into place.
     */
    private long swapAt = 0;
    private int swapDir = 1, soundsPlayed = 0;
    /**
     * Smoothed rail fill fraction, chased toward its target each frame rather than set directly.
     */
    private float fill = 0f;
    /**
     * One throttle timestamp is shared by the top-rank sparkles (110 ms) and the claim-button
     * sparkles (120 ms), so when both run, each emission delays the other.
     */
    private long lastEmit = 0;

    /**
     * The panel size 474 x 262 goes to the base class, which supplies px, py, pw and ph used for
     * all layout below.
     */
    public RankedRewardsScreen(class_2487 rewards) {
        super(class_2561.method_43471("mirrortrainers.gui.rewards_title"), 474, 262);
        this.rewards = rewards;
        this.accent = 0xFFD700;
    }

    /**
     * The back button sits at the bottom left. The claim button is added only when Claim is
     * positive; its width is its label plus 16 px, and it is placed to the right of back.
     */
    @Override protected void build() {
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"),
                b -> send("r_open")).method_46434(px + 10, py + ph - 26, 80, 20).method_46431());
        if (rewards.method_10550("Claim") > 0) {
            class_2561 cl = class_2561.method_43469(
                    "mirrortrainers.gui.season_claim", rewards.method_10550("Claim")).method_27692(class_124.field_1065);
            method_37063(class_4185.method_46430(cl, b -> send("r_claim"))
                    .method_46434(px + 96, py + ph - 26, field_22793.method_27525(cl) + 16, 20).method_46431());
        }
    }

    /** "namespace:item xN" spec turned into a stack; unknown ids fall back to a placeholder item. */
    static class_1799 stack(String spec) {
        // For example "minecraft:diamond x3" splits into the id minecraft:diamond and the count 3;
        // with no " x" part the count stays 1.
        String[] parts = spec.trim().split(" x");
        class_2960 id = class_2960.method_12829(parts[0].trim());
        int count = 1;
        try {
            // A non-numeric count is ignored and leaves 1; Math.max below raises 0 or negative
            // counts to 1 as well.
            if (parts.length > 1) count = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException ignored) {
        }
        // The placeholder item is used both when the id cannot be parsed (null) and when the
        // registry does not contain it.
        class_1799 out = id != null && class_7923.field_41178.method_10250(id)
                ? new class_1799(class_7923.field_41178.method_10223(id))
                : new class_1799(class_1802.field_8077);
        out.method_7939(Math.max(1, count));
        return out;
    }

    /**
     * Plays the tick sound at the local player and does nothing while there is no player.
     */
    private static void tick(float vol, float pitch) {
        class_746 p = class_310.method_1551().field_1724;
        if (p != null) p.method_5783(MirrorTrainers.R_TICK, vol, pitch);
    }

    /** The tier emblem, picked by rank position. */
    private static void emblem(class_332 g, int idx, int n, int x, int y, boolean big, boolean lit, float alpha) {
        // Spreads the rank indices evenly over eight emblem textures. For n = 5 and idx = 2 this
        // gives round(14 / 4) = round(3.5) = 4; a ladder of one rank always uses texture 0.
        int e = n <= 1 ? 0 : Math.round(idx * 7f / (n - 1));
        e = Math.max(0, Math.min(7, e));
        // The big emblem is drawn at 64 px from a 128 px texture, and the small one at 22 px from
        // a 48 px texture.
        int sz = big ? 64 : 22;
        int tex = big ? 128 : 48;
        class_2960 id = Ui.rankTex(e, big);
        RenderSystem.enableBlend();
        float tint = lit ? 1f : 0.38f;
        // An unlit emblem has red and green cut to 0.38 and blue to 0.45, which leaves a dim
        // bluish tint; alpha carries the caller's fade.
        RenderSystem.setShaderColor(tint, tint, lit ? 1f : 0.45f, alpha);
        g.method_25293(id, x, y, sz, sz, 0f, 0f, tex, tex, tex, tex);
        // The shader colour is reset so that later draws in the frame are not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * HSV to RGB with saturation 0.55 and value 1. Hue moves 0.02 per unit of t, and off shifts
     * the phase. With t = 0 and off = 0: h = 0, i = 0, u = 0.45 and p = 0.45, giving (255, 114,
     * 114).
     */
    private static int rainbow(float t, float off) {
        float h = ((t * 0.02f + off) % 1f) * 6f;
        int i = (int) h;
        float f = h - i, s = 0.55f, p = 1 - s, q = 1 - s * f, u = 1 - s * (1 - f);
        float r, gr, b;
        switch (i % 6) {
            case 0 -> { r = 1; gr = u; b = p; }
            case 1 -> { r = q; gr = 1; b = p; }
            case 2 -> { r = p; gr = 1; b = u; }
            case 3 -> { r = p; gr = q; b = 1; }
            case 4 -> { r = u; gr = p; b = 1; }
            default -> { r = 1; gr = p; b = q; }
        }
        // Returns plain RGB without alpha; callers add alpha through Ui.argb.
        return ((int) (r * 255) << 16) | ((int) (gr * 255) << 8) | (int) (b * 255);
    }

    /**
     * Caps the ladder at eight ranks even when the Ranks list is longer.
     */
    private int rankCount() { return Math.min(8, rewards.method_10554("Ranks", 10).size()); }
    /**
     * Returns the last of the first rankCount ranks whose Name equals Current. If none match it
     * returns 0, so an unknown current rank is treated as the lowest one.
     */
    private int curIndex() {
        class_2499 ranks = rewards.method_10554("Ranks", 10);
        int ci = 0;
        for (int i = 0; i < rankCount(); i++)
            if (ranks.method_10602(i).method_10558("Name").equals(rewards.method_10558("Current"))) ci = i;
        return ci;
    }

    /**
     * Rows are spaced 23 px apart, but only 21 px of each row is drawn and clickable.
     */
    private static final int LX_OFF = 272, LY_OFF = 34, RH = 23;

    /**
     * Rows are drawn highest first, so row k maps to rank n - 1 - k; with n = 8 the top row pins
     * index 7. The pin remains after the mouse leaves, but hovering another row still overrides it
     * on the card.
     */
    @Override protected boolean click(double mx, double my, int button) {
        int n = rankCount();
        if (button == 0) for (int k = 0; k < n; k++)
            if (Ui.inside(mx, my, px + LX_OFF, py + LY_OFF + k * RH, pw - 10 - LX_OFF, 21)) {
                int idx = n - 1 - k;
                pinned = idx;
                Ui.click();
                fx.burst((float) mx, (float) my, 0xFFFFFF, 8, 40f);
                return true;
            }
        return super.click(mx, my, button);
    }

    @Override protected void drawContent(class_332 g, int mx, int my, float t) {
        long now = System.currentTimeMillis();
        long ms = now - openedAt;
        // The frame delta from fx drives both the rail smoothing and the particle update.
        float dt = fx.dt();
        // The server's remaining time counts down locally from the moment the screen opened and
        // stops at 0.
        long left = Math.max(0, rewards.method_10537("SeasonLeftMs") - ms);
        int elo = rewards.method_10550("Elo");
        class_2499 ranks = rewards.method_10554("Ranks", 10);
        int n = rankCount();
        // With no ranks, nothing below the title is drawn, and ranks.method_10602 is never reached
        // with an empty list.
        if (n == 0) return;
        int curIdx = curIndex();
        // Need is kept at least 1 so the streak ratios below never divide by zero.
        int need = Math.max(1, rewards.method_10550("Need"));
        int streak = rewards.method_10550("Streak");
        int maxSeason = 1;
        // The largest season amount on the ladder, at least 1, sets the full length of the season
        // bar on the card.
        for (int i = 0; i < n; i++) maxSeason = Math.max(maxSeason, ranks.method_10602(i).method_10550("Season"));
        int curCol = Ui.hex(ranks.method_10602(curIdx).method_10558("Color"));

        // ---- header: current elo + season timer + champion streak ----
        class_2561 head = class_2561.method_43469(
                "mirrortrainers.gui.rewards_head", elo, rewards.method_10550("Season"),
                Ui.clock(left));
        g.method_51439(field_22793, head, px + 10, py + 19, 0xFFFFFF, true);
        class_2561 cn = class_2561.method_43469(
                "mirrortrainers.gui.champion_need", streak, need);
        int cw = field_22793.method_27525(cn);
        g.method_51439(field_22793, cn, px + pw - 10 - cw, py + 19, 0xFF9CFF, false);
        g.method_25294(px + pw - 10 - cw, py + 29, px + pw - 10, py + 31, 0x90000000);
        // The streak bar under the champion text fills to streak / need, capped at the width of
        // the text.
        g.method_25294(px + pw - 10 - cw, py + 29,
                px + pw - 10 - cw + Math.round(cw * Math.min(1f, streak / (float) need)), py + 31,
                Ui.argb(rainbow(t, 0f), 255));

        // ---- ladder hover picks the rank shown on the card ----
        int lx = px + LX_OFF, lw = pw - 10 - LX_OFF;
        int hoverRow = -1;
        for (int k = 0; k < n; k++)
            if (Ui.inside(mx, my, lx, py + LY_OFF + k * RH, lw, RH - 2)) hoverRow = k;
        // With no hover and no pin, the card shows the rank above the current one, capped at the
        // top rank; with curIdx 2 of 8 that is index 3.
        int want = hoverRow >= 0 ? (n - 1 - hoverRow) : (pinned >= 0 ? pinned : Math.min(n - 1, curIdx + 1));
        // On the very first frame shown is -1, so there is no sound and swapDir keeps its previous
        // value. Later swaps play a tick whose pitch rises by 0.08 per rank index.
        if (want != shown) {
            if (shown >= 0) {
                swapDir = want > shown ? 1 : -1;
                tick(0.28f, 1f + want * 0.08f);
            }
            shown = want;
            swapAt = now;
            class_2487 wantRank = ranks.method_10602(want);
            fx.burst(px + 135, py + 76, Ui.hex(wantRank.method_10558("Color")), 12, 50f);
        }
        // Progress of the card swap: the time since swapAt over 280 ms, passed through Ui.ease.
        float swap = Ui.ease((now - swapAt) / 280f);

        // ---- the spotlight card for the shown rank ----
        class_2487 rank = ranks.method_10602(shown);
        int col = Ui.hex(rank.method_10558("Color"));
        boolean champ = rank.method_10577("Champion");
        // Ranks at or below the current index count as reached; reached decides brightness, spin
        // speed, bars and the sparkles.
        boolean reached = shown <= curIdx;
        boolean isCur = shown == curIdx;
        int hx = px + 10, hy = py + LY_OFF, hw = 252, hh = 190;
        float panelIn = Ui.ease(ms / 400f);
        // Alphas are multiplied by panelIn, so the whole card fades in over the first 400 ms.
        g.method_25294(hx - 1, hy - 1, hx + hw + 1, hy + hh + 1, Ui.argb(col, (int) ((reached ? 170 : 90) * panelIn)));
        g.method_25294(hx, hy, hx + hw, hy + hh, Ui.argb(0x0A101E, (int) (240 * panelIn)));
        g.method_25296(hx, hy, hx + hw, hy + 90, Ui.argb(col, (int) ((reached ? 85 : 40) * panelIn)), 0);
        // Champion ranks get a top strip of 6 px segments, each with its rainbow phase offset by
        // its x position.
        if (champ)
            for (int sx = 0; sx < hw; sx += 6)
                g.method_25294(hx + sx, hy, hx + Math.min(hw, sx + 6), hy + 2, Ui.argb(rainbow(t, sx / 160f), 230));
        // card body slides and fades in on swap
        g.method_51448().method_22903();
        // Everything until the matching pop at the end of the card is shifted and faded together
        // by swap.
        g.method_51448().method_46416((1 - swap) * 14 * swapDir, 0, 0);
        float ca = swap * panelIn;
        // Text, icons and bars are skipped while ia is 12 or less, which avoids drawing text that
        // is almost invisible.
        int ia = (int) (255 * ca);
        // orbiting particles around the emblem
        float cx = hx + hw / 2f, ecy = hy + 37;
        // Index 0 gets 4 dots and index 7 gets 11.
        int orbit = 4 + shown; // higher rank → denser halo
        for (int i = 0; i < orbit; i++) {
            // The dots are evenly spaced around a 42 x 20 ellipse; reached ranks spin at 0.045
            // radians per unit of t, locked ones at 0.02.
            double a = t * (reached ? 0.045 : 0.02) + i * Math.PI * 2 / orbit;
            int ox = (int) (cx + Math.cos(a) * 42), oy = (int) (ecy + Math.sin(a) * 20);
            int oc = champ ? rainbow(t, i / (float) orbit) : col;
            g.method_25294(ox, oy, ox + 2, oy + 2, Ui.argb(oc, (int) ((reached ? 230 : 90) * ca)));
        }
        // soft aura rings behind the emblem
        for (int ring = 0; ring < 5; ring++) {
            // Five nested rectangles with half-widths 30, 25, 20, 15 and 10, each half as tall,
            // stack their faint alpha so the centre is brightest.
            int rad = 30 - ring * 5;
            g.method_25294((int) cx - rad, (int) ecy - rad / 2, (int) cx + rad, (int) ecy + rad / 2,
                    Ui.argb(col, (int) ((reached ? 14 : 6) * ca)));
        }
        // emblem (bobbing, stronger once reached)
        float bob = (float) Math.sin(t * 0.09f) * (reached ? 2.5f : 1f);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, Math.round(bob), 0);
        // The big emblem is 64 px, so subtracting 32 centres it on (cx, ecy).
        emblem(g, shown, n, (int) cx - 32, (int) ecy - 32, true, reached, ca);
        g.method_51448().method_22909();
        if (ia > 12) {
            // title
            String nm = rank.method_10558("Name");
            // Scales the name to fit 220 px, up to 1.7x; a name 110 px wide would give 2.0, capped
            // at 1.7.
            float sc = Math.min(1.7f, 220f / Math.max(1, field_22793.method_1727(nm)));
            g.method_51448().method_22903();
            g.method_51448().method_46416(cx, hy + 72, 0);
            g.method_51448().method_22905(sc, sc, 1f);
            int nc = reached ? col : 0x8C93AA;
            g.method_27534(field_22793, class_2561.method_43470(nm)
                            .method_27694(s -> s.method_10982(true).method_36139(nc)),
                    0, 0, -1);
            g.method_51448().method_22909();
            // status line
            String status;
            int statusCol;
            // Status priority: the current rank, then other reached ranks, then the champion
            // condition, then the Elo still missing, which is clamped at 0.
            if (isCur) {
                status = class_2561.method_43471("mirrortrainers.gui.rewards_here").getString();
                statusCol = 0xFF7CFC9A;
            } else if (reached) {
                status = class_2561.method_43471("mirrortrainers.gui.rewards_unlocked").getString();
                statusCol = 0xFF7CFC9A;
            } else if (champ) {
                status = class_2561.method_43469("mirrortrainers.gui.champion_cond",
                        rewards.method_10550("Need")).getString();
                statusCol = 0xFFFFC96B;
            } else {
                status = class_2561.method_43469("mirrortrainers.gui.rewards_togo",
                        Math.max(0, rank.method_10550("Min") - elo)).getString();
                statusCol = 0xFFFFC96B;
            }
            Ui.fitCentered(g, field_22793, status, (int) cx, hy + 90, hw - 20, statusCol, true);
            // progress bar toward this rank while locked, a thin divider once unlocked
            if (!reached) {
                // Champion ranks measure streak / need, and other ranks measure elo / Min clamped
                // to 0..1; elo 900 toward Min 1200 fills 0.75. The bar grows with swap, so it
                // refills on each card change.
                float fr = champ ? Math.min(1f, streak / (float) need)
                        : Math.max(0f, Math.min(1f, elo / (float) Math.max(1, rank.method_10550("Min"))));
                int bx = hx + 20, bw = hw - 40;
                g.method_25294(bx, hy + 102, bx + bw, hy + 106, 0xA0000000);
                g.method_25294(bx, hy + 102, bx + Math.round(bw * fr * swap), hy + 106, Ui.argb(col, 0xFF));
                g.method_25294(bx, hy + 102, bx + Math.round(bw * fr * swap), hy + 103, Ui.argb(0xFFFFFF, 90));
            } else
                g.method_25294(hx + 20, hy + 104, hx + hw - 20, hy + 105, Ui.argb(col, 90));
        }
        g.method_25294(hx + 14, hy + 112, hx + hw - 14, hy + 113, Ui.argb(0xFFFFFF, (int) (22 * ca)));

        // Tooltip sources are collected while the card is drawn and shown last so they sit above
        // everything; an item tooltip wins over the badge text.
        class_1799 tipStack = null;
        class_2561 tipText = null;
        if (ia > 12) {
            // win rewards: icons + text
            g.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.col_win"),
                    hx + 14, hy + 118, 0xFF8892AC, false);
            class_2499 icons = rank.method_10554("Icons", 8);
            int ix = hx + 14;
            // Icons are scaled 1.25x (16 to 20 px) and placed 24 px apart. Locked icons bob and
            // get a dark overlay, and each 20 px box is a hover area.
            for (int j = 0; j < icons.size(); j++) {
                class_1799 icon = stack(icons.method_10608(j));
                float lift = (float) Math.sin(t * 0.12f + j * 1.3f) * (reached ? 0f : 1.2f);
                g.method_51448().method_22903();
                g.method_51448().method_46416(ix, hy + 130 + lift, 0);
                g.method_51448().method_22905(1.25f, 1.25f, 1f);
                g.method_51427(icon, 0, 0);
                g.method_51431(field_22793, icon, 0, 0);
                g.method_51448().method_22909();
                if (!reached) g.method_25294(ix, hy + 130, ix + 20, hy + 150, Ui.argb(0x080C18, 110));
                if (Ui.inside(mx, my, ix, hy + 130, 20, 20)) tipStack = icon;
                ix += 24;
            }
            // The win text gets only the width left to the right of the last icon.
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(
                            rank.method_10558("WinText"), hx + hw - 14 - ix - 2)),
                    ix + 2, hy + 136, reached ? 0xFF7CFC9A : 0xFF6E9A7C, true);
            // season reward: coin + amount + bar
            g.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.col_season"),
                    hx + 14, hy + 154, 0xFF8892AC, false);
            // The season bar is scaled by maxSeason; 5000 against a maximum of 20000 draws a
            // quarter bar. An amount of 0 shows a dash and no bar.
            int seasonCount = rank.method_10550("Season");
            if (seasonCount > 0) {
                Ui.coin(g, hx + 18, hy + 171, t);
                g.method_51439(field_22793,
                        class_2561.method_43470(seasonCount + " " + rewards.method_10558("SeasonLabel")),
                        hx + 28, hy + 166, reached ? 0xFFFFD966 : 0xFF9A8B50, true);
                int bx = hx + 100, bw = hw - 14 - 100;
                g.method_25294(bx, hy + 169, bx + bw, hy + 173, 0xA0000000);
                g.method_25294(bx, hy + 169, bx + Math.round(bw * Math.min(1f, seasonCount / (float) maxSeason) * swap),
                        hy + 173, Ui.argb(reached ? 0xFFD166 : 0x7A6E45, 255));
            } else
                g.method_51439(field_22793, class_2561.method_43470("–"), hx + 28, hy + 166, 0xFF555B70, false);
            // once-only badge (champion ranks)
            if (champ && !rewards.method_10558("ChampIcon").isEmpty()) {
                class_1799 champIcon = stack(rewards.method_10558("ChampIcon"));
                g.method_51427(champIcon, hx + hw - 34, hy + 120);
                if (Ui.inside(mx, my, hx + hw - 34, hy + 120, 16, 16))
                    tipText = class_2561.method_43471("mirrortrainers.gui.champion_once");
            }
        }
        // Ends the shift started for the card body.
        g.method_51448().method_22909();

        // sparkle stream for the reached top ranks
        if (reached && shown >= n - 3 && now - lastEmit > 110L) {
            lastEmit = now;
            fx.emit(cx + (float) (Math.random() - 0.5) * 50, ecy + 14,
                    (float) (Math.random() - 0.5) * 10, -20 - (float) Math.random() * 12, 1f, 1.1f, 0f,
                    champ ? rainbow(t, (float) Math.random()) : col, 1);
        }

        // ---- the ladder itself ----
        // progress toward the next rank: elo within the bracket, or the streak for a champion rank
        float prog = curIdx;
        if (curIdx + 1 < n) {
            class_2487 prev = ranks.method_10602(curIdx), next = ranks.method_10602(curIdx + 1);
            float fr = next.method_10577("Champion")
                    ? Math.min(1f, streak / (float) need)
                    : Math.max(0, Math.min(1f, (elo - prev.method_10550("Min")) /
                            (float) Math.max(1, next.method_10550("Min") - prev.method_10550("Min"))));
            prog += fr * 0.9f;
        }
        // With n = 8 and prog 2.45 the rail target is 0.35; with a single rank it is full.
        float target = n <= 1 ? 1f : prog / (n - 1);
        // The target is capped by a ramp over the first 1300 ms. fill then closes the gap by 1 -
        // exp(-4 dt) each frame, so the speed does not depend on frame rate.
        fill += (Math.min(target, Math.min(1f, ms / 1300f) * target) - fill)
                * (1f - (float) Math.exp(-dt * 4f));
        // The rail runs from the centre of the top row to the centre of the bottom row, 11 px into
        // each row.
        int railTop = py + LY_OFF + 11, railBot = py + LY_OFF + (n - 1) * RH + 11;
        int railX = lx - 8;
        g.method_25294(railX, railTop, railX + 2, railBot, 0xFF1C2438);
        // The fill rises from the bottom because the lowest rank is drawn last.
        int fy = railBot - Math.round((railBot - railTop) * fill);
        g.method_25294(railX, fy, railX + 2, railBot, Ui.argb(curCol, 0xFF));
        if (fill > 0.02f) {
            // A glint climbs from the bottom to the top of the fill, repeating every 40 units of
            // t.
            float phase = (t * 0.025f) % 1f;
            int gy = railBot - Math.round((railBot - fy) * phase);
            g.method_25294(railX - 1, gy - 3, railX + 3, gy + 4, Ui.argb(curCol, 60));
            g.method_25294(railX, gy - 1, railX + 2, gy + 2, Ui.argb(0xFFFFFF, 190));
        }

        for (int k = 0; k < n; k++) {
            int idx = n - 1 - k; // highest rank first
            class_2487 row = ranks.method_10602(idx);
            int rc = Ui.hex(row.method_10558("Color"));
            boolean rch = idx <= curIdx;
            boolean isC = idx == curIdx;
            boolean nxt = idx == curIdx + 1;
            boolean sel = idx == shown;
            int y = py + LY_OFF + k * RH;
            // Rows appear from the bottom up: the bottom row starts after 100 ms, each row above
            // it 70 ms later, and each eases in over 340 ms.
            float in = Ui.ease((ms - 100 - (n - 1 - k) * 70L) / 340f);
            if (in <= 0) continue;
            // soundsPlayed limits the reveal ticks to n in total, and the pitch rises by 0.09 for
            // each row above the bottom.
            if (soundsPlayed < (n - k) && ms > 100 + (n - 1 - k) * 70L) {
                soundsPlayed++;
                tick(0.20f, 0.8f + (n - 1 - k) * 0.09f);
            }
            boolean hot = k == hoverRow;
            // The glow moves 30% of the way toward 1 while a row is hovered or selected and toward
            // 0 otherwise; the step is per frame, not per unit of time.
            hov[k] += ((hot || sel ? 1f : 0f) - hov[k]) * 0.3f;
            int a255 = (int) (255 * in);
            g.method_51448().method_22903();
            // Rows slide in from 30 px to the right as they fade in.
            g.method_51448().method_46416(Math.round((1 - in) * 30), 0, 0);
            g.method_25294(lx, y, lx + lw, y + RH - 2, Ui.argb(0x0C1222, (int) ((rch ? 235 : 205) * in)));
            g.method_25296(lx, y, lx + lw, y + RH - 2,
                    Ui.argb(rc, (int) (((rch ? 64 : 22) + hov[k] * 48) * in)), Ui.argb(rc, (int) (8 * in)));
            // The left accent stripe is drawn at one third of the alpha for unreached ranks.
            g.method_25294(lx, y, lx + 3, y + RH - 2, Ui.argb(rc, rch ? a255 : a255 / 3));
            // The selected row gets top, bottom and right edges in its rank colour.
            if (sel) {
                g.method_25294(lx + 3, y, lx + lw, y + 1, Ui.argb(rc, (int) (230 * in)));
                g.method_25294(lx + 3, y + RH - 3, lx + lw, y + RH - 2, Ui.argb(rc, (int) (230 * in)));
                g.method_25294(lx + lw - 1, y, lx + lw, y + RH - 2, Ui.argb(rc, (int) (230 * in)));
            }
            // The top edge of the next rank's row pulses white, and the bottom edge of the current
            // rank's row pulses below.
            if (nxt) { // the rung you're climbing toward
                int pulse = (int) (60 + 60 * Math.sin(t * 0.3f));
                g.method_25294(lx + 3, y, lx + lw, y + 1, Ui.argb(0xFFFFFF, pulse));
            }
            if (isC) {
                int pulse = (int) (120 + 90 * Math.sin(t * 0.2f));
                g.method_25294(lx + 3, y + RH - 3, lx + lw, y + RH - 2, Ui.argb(0xFFFFFF, pulse));
            }
            float emblemBob = isC ? (float) Math.sin(t * 0.12f) * 1.2f : 0f;
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, Math.round(emblemBob), 0);
            emblem(g, idx, n, lx + 7, y, false, rch, in);
            g.method_51448().method_22909();
            if (a255 > 20) {
                // Names of unreached ranks are mixed 55% toward grey.
                int nc = rch ? rc : blend(rc, 0x555B70, 0.55f);
                g.method_51439(field_22793, class_2561.method_43470(row.method_10558("Name"))
                                .method_27694(s -> s.method_36139(nc).method_10982(true)),
                        lx + 28, y + 3, -1, rch);
                // Champion rows show the streak as streak/need, and other rows show their Min Elo.
                String sub = row.method_10577("Champion")
                        ? (streak + "/" + need) : (row.method_10550("Min") + " Elo");
                g.method_51439(field_22793, class_2561.method_43470(sub),
                        lx + 28, y + 12, rch ? 0xFF9AA3BD : 0xFF6F7890, false);
                // trailing badge: "you" / "next" / season amount
                String tag = (isC ? class_2561.method_43471("mirrortrainers.gui.rewards_you").getString()
                        : (nxt ? class_2561.method_43471("mirrortrainers.gui.rewards_next").getString() : ""));
                // The you/next tag takes the badge slot. Otherwise the season amount is shown in
                // thousands by integer division: 2500 shows "2k" and 999 shows "0k".
                if (!tag.isEmpty()) {
                    int tw = field_22793.method_1727(tag) + 6;
                    g.method_25294(lx + lw - tw - 5, y + 6, lx + lw - 5, y + 16, Ui.argb(isC ? rc : 0x3A4560, 235));
                    g.method_51439(field_22793, class_2561.method_43470(tag), lx + lw - tw - 2, y + 7,
                            isC ? 0xFF101010 : -1, false);
                } else if (row.method_10550("Season") > 0) {
                    String sv = row.method_10550("Season") / 1000 + "k";
                    g.method_51439(field_22793, class_2561.method_43470(sv),
                            lx + lw - field_22793.method_1727(sv) - 6, y + 7, rch ? 0xFFFFD966 : 0xFF7E7447, false);
                }
            }
            // Ends the slide-in shift of this row.
            g.method_51448().method_22909();
        }

        // A tick plays only when entering a row, including moving from one row to another, and
        // never when leaving the ladder.
        if (hoverRow != lastHover) {
            if (hoverRow >= 0) tick(0.22f, 1.5f);
            lastHover = hoverRow;
        }

        // sparkles over the claim button
        if (rewards.method_10550("Claim") > 0 && now - lastEmit > 120L) {
            lastEmit = now;
            fx.emit(px + 100 + (float) Math.random() * 80, py + ph - 26, (float) (Math.random() - 0.5) * 10,
                    -22, 1f, 1.1f, 0f, 0xFFD166, 1);
        }

        // Particles are drawn after the ladder so bursts and sparkles appear on top of the rows.
        if (!fx.isEmpty()) fx.draw(g, dt);
        if (tipStack != null) g.method_51438(field_22793, tipStack.method_7964(), mx, my);
        else if (tipText != null) g.method_51438(field_22793, tipText, mx, my);
    }

    /**
     * Mixes each channel linearly and drops alpha. blend(0xFF0000, 0x555B70, 0.55f) gives red 161,
     * green 50 and blue 61.
     */
    private static int blend(int from, int to, float mix) {
        int r = (int) (((from >> 16) & 255) * (1 - mix) + ((to >> 16) & 255) * mix);
        int gg = (int) (((from >> 8) & 255) * (1 - mix) + ((to >> 8) & 255) * mix);
        int b = (int) ((from & 255) * (1 - mix) + (to & 255) * mix);
        return (r << 16) | (gg << 8) | b;
    }
}
