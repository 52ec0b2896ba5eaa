/*
 * Plays a timed "versus" intro for two trainers, built from one data compound read in the
 * constructor: names, UUIDs, my team count, the opponent's team entries and an optional duration.
 * Each render call takes the elapsed time t since construction and derives every phase from it:
 * beams, VS, trainers, countdown, GO and team cards. Drawing is otherwise stateless. Only the
 * fired and popped bitmasks carry state, so each sound and particle burst plays once. The screen
 * closes itself after end. Stage content is drawn inside a scaled, shaken and zoomed matrix, and
 * the vignette, flashes, letterbox bars and fade-out are drawn afterwards in window pixels.
 */
package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_745;

/**
 * "Versus" intro. Teal trainer on the left, warm trainer on the right, each on a
 * glowing platform. A beam links them, a big VS erupts with a flash, bursts and
 * camera shake, their team cards drop in, and a 3-2-1 countdown ends in "GO!".
 * Everything is drawn on a 427x240 canvas that is scaled to fit the window.
 */
public class CasualIntroScreen extends class_437 {

    private static final int TEAL = 0x4CD9A0;        // left trainer / teal particles
    private static final int WARM = 0xFFD166;        // right trainer / warm particles

    private static final int TITLE_Y = 24;
    private static final int SUB_Y = 46;
    private static final int MODEL_TOP = 62;
    private static final int MODEL_BOT = 142;
    private static final int FLOOR = 141;            // platform top / model foot
    private static final int NAME_Y = 148;
    private static final int COUNT_Y = 158;
    private static final int LABEL_Y = 167;
    private static final int CARD_Y = 176;
    private static final int CARD_W = 56;
    private static final int CARD_H = 30;
    private static final int CARD_GAP = 6;
    private static final int MID_Y = 102;

    /**
     * LX and RX are mirror images about the canvas centre: (96 + 331) / 2 = 213.5, so (LX + RX) /
     * 2 is the centre point used for VS, countdown and GO.
     */
    private static final int LX = 96;   // left platform / player centre
    private static final int RX = 331;  // right platform / player centre

    private final String oppName;
    private final String meName;
    private final UUID oppId;
    private final UUID meId;
    private final int myCount;
    /**
     * Holds the opponent's team entries; its size sets the right-hand count label, the subtitle
     * choice and the number of cards shown (at most 6).
     */
    private final List<class_2487> team = new ArrayList<>();
    /**
     * Epoch milliseconds at construction; every timeline value in render is measured from here.
     */
    private final long start;
    /** Subtitle variant (1..8) derived from both player UUIDs and the current minute. */
    private final int line;
    /**
     * One particle system shared by all ring and burst calls; it is advanced and drawn once per
     * frame in render.
     */
    private final Sparks fx = new Sparks(240);

    /** Total intro length in ms. */
    private final long end;
    /**
     * One bit per one-shot event for once(); bits 0, 1, 3, 4, 5 and 8 to 10 are in use.
     */
    private int fired = 0;
    /**
     * One bit per team card index 0 to 5, set the first frame that card appears.
     */
    private int popped = 0;
    private class_745 meEntity;
    private class_745 oppEntity;

    /** Drifting background motes. */
    private final float[] moteX = new float[26];
    private final float[] moteSpeed = new float[26];
    private final float[] motePhase = new float[26];

    public CasualIntroScreen(class_2487 data) {
        super(class_2561.method_43473());
        this.start = System.currentTimeMillis();
        this.oppName = data.method_10558("Name");
        this.meName = data.method_10558("Me");
        // If reading a UUID throws, that value stays null and is replaced by a random UUID below,
        // so the hashing in line and the dummy entities always get a non-null id.
        UUID o = null, m = null;
        try {
            o = data.method_25926("Uuid");
            m = data.method_25926("MeUuid");
        } catch (Throwable ignored) {
        }
        this.oppId = o == null ? UUID.randomUUID() : o;
        this.meId = m == null ? UUID.randomUUID() : m;
        this.myCount = data.method_10550("MyCount");
        // Reads the list with element type 10 (compound), so each cast to a compound matches the
        // list's declared type.
        for (class_2520 t : data.method_10554("Team", 10)) {
            team.add((class_2487) t);
        }
        // A supplied Dur is floored at 5200 ms, so Dur 4000 becomes 5200; without Dur the intro
        // lasts 7250 ms.
        this.end = data.method_10545("Dur") ? Math.max(5200L, data.method_10537("Dur")) : 7250L;
        // floorMod keeps the result in 0..7 even for negative hash XORs, so line is 1..8; the
        // minute term changes the subtitle from one minute to the next for the same pair.
        this.line = 1 + Math.floorMod(meId.hashCode() ^ oppId.hashCode() ^ (int) (start / 60000L), 8);
        // Each mote gets a random x across the 427-wide canvas, a rise speed of 8 to 24 units per
        // second and a start phase within the 260-unit wrap cycle.
        for (int i = 0; i < moteX.length; i++) {
            moteX[i] = (float) Math.random() * 427.0F;
            moteSpeed[i] = 8 + (float) Math.random() * 16;
            motePhase[i] = (float) Math.random() * 260;
        }
    }

    @Override
    protected void method_25426() {
        // Clears the shared static opening flag when this screen initialises.
        GymScreenBase.opening = false;
        // The two display entities are built here rather than in the constructor and are passed to
        // CasualFx.player each frame.
        meEntity = CasualFx.dummy(meId, meName);
        oppEntity = CasualFx.dummy(oppId, oppName);
    }

    @Override public boolean method_25421() { return false; }
    @Override public boolean method_25422() { return false; }

    /**
     * Left empty because render fills the whole window with its own backdrop.
     */
    @Override public void method_25420(class_332 graphics, int mx, int my, float partial) {
        // The whole canvas is painted in render().
    }

    /**
     * Returns true only the first time a given bit is asked for; the bit must be below 32 to fit
     * the int mask.
     */
    private boolean once(int bit) {
        if ((fired & (1 << bit)) != 0) return false;
        fired |= (1 << bit);
        return true;
    }

    /**
     * Names are drawn at scale 0.95, so the limit is 150 scaled units; a longer name is trimmed to
     * (int)(150 / 0.95) = 157 unscaled units, minus the ellipsis width, and the ellipsis is
     * appended.
     */
    private String fitName(String nm) {
        float sc = 0.95F;
        if (field_22793.method_1727(nm) * sc <= 150) return nm;
        return field_22793.method_27523(nm, (int) (150 / sc) - field_22793.method_1727("…")) + "…";
    }

    @Override public void method_25394(class_332 graphics, int mx, int my, float partial) {
        PokeView.beginFrame();
        long now = System.currentTimeMillis();
        long t = now - start;
        // Past end the screen closes and returns before any drawing.
        if (t > end) {
            class_310.method_1551().method_1507(null);
            return;
        }
        // The frame delta is taken every frame, even early ones, so particles advance by real
        // elapsed time.
        float dt = fx.dt();

        // Fit the 427x240 canvas inside the window, centred.
        float sc = Math.min(field_22789 / 427.0F, field_22790 / 240.0F);
        float offX = (field_22789 - 427.0F * sc) / 2F;
        float offY = (field_22790 - 240.0F * sc) / 2F;

        float appear = Ui.ease(CasualFx.prog(t, 0, 450));
        // disappear rises from 0 to 1 over the last 650 ms; fade is its complement and dims all
        // stage content.
        float disappear = Ui.ease(CasualFx.prog(t, end - 650, 650));
        float fade = 1F - disappear;
        // With the default 7250 ms, goAt = 5750 and cdStart = 4100, so the ticks start at 4100,
        // 4650 and 5200. With the 5200 floor, cdStart is only 2050.
        long goAt = end - 1500;
        long cdStart = goAt - 1650;

        int mid = TbScreen.mix(TEAL, WARM, 0.5F);
        // The backdrop alpha ramps from 0 to 240 over the first 450 ms.
        graphics.method_25294(0, 0, field_22789, field_22790, Ui.argb(0x05080E, (int) (240 * appear)));

        // ---- camera: micro-shake punctuating events + a slow creeping push-in -----
        float shake = Math.max(shakeAt(t, 1000, 380, 2.4F),
                Math.max(shakeAt(t, goAt, 420, 4.0F), shakeAt(t, cdStart, 120, 1.4F)));
        // A 3.5% push-in eased from cdStart - 200 over 1850 ms, plus up to 1.2% more from each
        // countdown tick punch.
        float zoom = 1.0F + 0.035F * Ui.ease(CasualFx.prog(t, cdStart - 200, 1850))
                + 0.012F * tickPunch(t, cdStart);
        // Pushed here and popped at the end of the stage. The order is: move to the letterbox
        // offset plus shake in window pixels, scale the canvas, then zoom about the canvas centre
        // (213.5, 120).
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(
                offX + (float) Math.sin(t * 0.09) * shake * sc,
                offY + (float) Math.cos(t * 0.11) * shake * sc, 0);
        graphics.method_51448().method_22905(sc, sc, 1);
        graphics.method_51448().method_46416(213.5F, 120.0F, 0);
        graphics.method_51448().method_22905(zoom, zoom, 1);
        graphics.method_51448().method_46416(-213.5F, -120.0F, 0);
        // tense is 0 until 2800 ms, then oscillates between 0 and 1; its frequency doubles once
        // the countdown starts.
        float tense = t > 2800 ? 0.5F + 0.5F * (float) Math.sin(t * (t > cdStart ? 0.016 : 0.008)) : 0;

        // ---- the enchanted stage --------------------------------------------------
        CasualFx.floor(graphics, appear * fade, 137);
        float stageIn = Ui.ease(CasualFx.prog(t, 900, 600)) * fade;
        CasualFx.spot(graphics, LX, FLOOR, TEAL, stageIn * (0.8F + 0.2F * tense), 1);
        CasualFx.spot(graphics, RX, FLOOR, WARM, stageIn * (0.8F + 0.2F * tense), 1);
        motes(graphics, t, appear * fade);

        // ---- energy beams growing in from both screen edges to the centre -----------
        float beamDraw = Ui.ease(CasualFx.prog(t, 250, 750));
        if (t < 1500) {
            // Beams are drawn only before 1500 ms: at full alpha until 1000, then fading out over
            // 500 ms.
            float ba = t < 1000 ? 1 : 1 - CasualFx.prog(t, 1000, 500);
            // bx grows from 0 to 213.5, so the teal beam from the left edge and the warm beam from
            // the right edge meet at the centre.
            int bx = Math.round(213.5F * beamDraw);
            beam(graphics, 0, bx, MID_Y, TEAL, ba * fade, true);
            beam(graphics, 427 - bx, 427, MID_Y, WARM, ba * fade, false);
        }
        // The elapsed-time threshold gates each sound and the once bit keeps it to a single play.
        if (t > 40 && once(0)) CasualFx.snd("block.amethyst_block.chime", 0.7F, 1.2F);
        if (t > 260 && once(4)) CasualFx.snd("entity.player.attack.sweep", 0.5F, 0.7F);

        // ---- VS MOMENT: flash + visible particle bursts ---------------------------
        if (t >= 1000 && once(1)) {
            CasualFx.snd("entity.generic.explode", 0.35F, 1.7F);
            CasualFx.snd("block.note_block.pling", 0.8F, 1.5F);
            fx.ring((LX + RX) / 2F, MID_Y, mid, 36, 150);
            fx.burst((LX + RX) / 2F, MID_Y, TEAL, 18, 130);
            fx.burst((LX + RX) / 2F, MID_Y, WARM, 18, 130);
        }
        // expanding god-ray burst behind the VS
        float burst = Ui.ease(CasualFx.prog(t, 1000, 600)) * fade;
        CasualFx.burstRays(graphics, (LX + RX) / 2F, MID_Y, mid, burst * (0.14F + 0.12F * tense), t * 0.02F, 16, 30, 118);

        // ---- the trainers arrive from opposite sides ------------------------------
        float inA = CasualFx.back(CasualFx.prog(t, 650, 800));
        // The opponent's entry starts 70 ms after the left trainer's.
        float inB = CasualFx.back(CasualFx.prog(t, 720, 800));
        float platIn = Ui.ease(CasualFx.prog(t, 1200, 500)) * fade;
        CasualFx.pedestal(graphics, LX, FLOOR, TEAL, platIn, t);
        CasualFx.pedestal(graphics, RX, FLOOR, WARM, platIn, t);

        boolean showTwirl = t > cdStart + 1000;
        boolean launched = t >= goAt;
        float launchAmt = CasualFx.prog(t, goAt, 700);
        // After goAt both trainers make a single hop: sin over 0..π lifts them 0 to 16 to 0 units
        // across 700 ms.
        float jumpY = launched ? (float) Math.sin(Math.min(1, launchAmt) * Math.PI) * 16 : 0;
        // The twirl amount is 0.8 at most during 1500..2000 ms and 0.9 at most after GO.
        float twirlA = launched ? Math.min(1, launchAmt * 1.3F) * 0.9F
                : (t > 1500 && t < 2000 ? CasualFx.prog(t, 1500, 500) * 0.8F : 0);
        // toMid is 40 while a trainer is still off-stage, shrinks as inA grows, and is fixed at 10
        // after 1700 ms; the right trainer gets the negated value.
        float toMid = t > 1700 ? 10 : 40 * (1 - inA);
        // The left trainer moves from x = -70 to LX = 96; the right one moves from 497 (70 past
        // the 427 edge) to RX = 331.
        int tlx = Math.round(-70 + (LX + 70) * inA);
        int trx = Math.round(497 + (RX - 497) * inB);
        // Models shrink by 3% during the twirl window between cdStart + 1000 and goAt.
        float scl = 0.8F * (showTwirl && !launched ? 0.97F : 1);
        if (t > 650 && fade > 0.03F) {
            CasualFx.player(graphics, meEntity, meId, tlx, MODEL_TOP, MODEL_BOT, toMid, -2,
                    t, twirlA, showTwirl && !launched, jumpY, scl, TEAL);
            // The opponent is drawn with t + 400 so the two idle animations run out of phase.
            CasualFx.player(graphics, oppEntity, oppId, trx, MODEL_TOP, MODEL_BOT, -toMid, -2,
                    t + 400, twirlA, showTwirl && !launched, jumpY, scl, WARM);
        }
        if (t > 1500 && once(5)) {
            CasualFx.snd("block.stone.place", 0.5F, 0.9F);
            fx.ring(LX, FLOOR, TEAL, 18, 90);
            fx.ring(RX, FLOOR, WARM, 18, 90);
        }

        // names under the platforms
        float nameA = Ui.ease(CasualFx.prog(t, 1500, 400)) * fade;
        CasualFx.txt(graphics, field_22793, fitName(meName), LX, NAME_Y, 0xFFFFFF, nameA, 0.95F);
        CasualFx.txt(graphics, field_22793, fitName(oppName), RX, NAME_Y, 0xFFFFFF, nameA, 0.95F);
        // The left count shows myCount and the right count shows the opponent's team size.
        CasualFx.txt(graphics, field_22793, class_2561.method_43469("mirrortrainers.casual.count", myCount).getString(), LX, COUNT_Y, TEAL, nameA, 0.72F);
        CasualFx.txt(graphics, field_22793, class_2561.method_43469("mirrortrainers.casual.count", team.size()).getString(), RX, COUNT_Y, WARM, nameA, 0.72F);

        // ---- the VS itself: BIG, bouncy, with a colour-cycling pulse ----------------
        float vsOut = 1 - CasualFx.prog(t, cdStart - 220, 220);
        // The VS shows from 1000 ms and fades out over the 220 ms before the countdown starts.
        float vsAmt = CasualFx.prog(t, 1000, 520);
        if (vsAmt > 0 && vsOut > 0) {
            // Scale runs from 1.4 to about 3.3 as vsAmt reaches 1, with a ±0.1 wobble after 1500
            // ms.
            float grow = 1.4F + CasualFx.back(vsAmt) * 1.9F + (t > 1500 ? 0.1F * (float) Math.sin(t * 0.006) : 0);
            int vsCol = TbScreen.mix(TEAL, WARM, 0.5F + 0.5F * (float) Math.sin(t * 0.004));
            CasualFx.txt(graphics, field_22793, "VS", (LX + RX) / 2F, MID_Y - 4 * grow, vsCol,
                    Math.min(1, vsAmt * 1.6F) * vsOut * fade, grow);
        }

        // ---- 3-2-1 countdown in the centre ----------------------------------------
        for (int i = 0; i < 3; i++) {
            // Ticks start 550 ms apart and each lasts 520 ms, leaving a 30 ms gap between numbers.
            long c0 = cdStart + i * 550L;
            float cp = CasualFx.prog(t, c0, 520);
            if (cp <= 0 || cp >= 1) continue;
            int col = i == 0 ? TEAL : i == 1 ? 0xFFFFFF : WARM;
            // Bits 8, 9 and 10 fire the sounds and particles once for ticks 3, 2 and 1.
            if (once(8 + i)) {
                CasualFx.snd("block.note_block.hat", 0.8F, 1.0F + i * 0.25F);
                CasualFx.snd("block.note_block.bass", 0.7F, 0.8F + i * 0.2F);
                CasualFx.snd("block.note_block.basedrum", 0.9F, 0.8F + i * 0.1F);
                fx.ring((LX + RX) / 2F, MID_Y, col, 24, 110 + i * 25);      // shockwave ring
                fx.burst((LX + RX) / 2F, MID_Y, col, 8 + i * 3, 70 + i * 20); // ring-burst
            }
            // Each number starts at 3.6 + 0.35i and settles to 2.4 + 0.35i by cp = 0.4, so later
            // digits end slightly larger.
            float big = 2.4F + 1.2F * (1 - Math.min(1, cp * 2.5F)) + 0.35F * i;
            // Alpha fades in over the first 10% of a tick, holds at 1, and fades out over the last
            // 18%.
            float ca = cp < 0.1F ? cp / 0.1F : cp > 0.82F ? (1 - cp) / 0.18F : 1;
            CasualFx.burstRays(graphics, (LX + RX) / 2F, MID_Y, col, ca * 0.45F * fade, t * (0.05F + 0.02F * i), 10 + i * 4, 18 + 12 * (1 - cp), 40 + 30 * (1 - cp) + i * 8);
            CasualFx.txt(graphics, field_22793, String.valueOf(3 - i), (LX + RX) / 2F, MID_Y - 4 * big, col, ca * fade, big);
        }

        // ---- GO! — supernova -----------------------------------------------------
        float goAmt = CasualFx.prog(t, goAt, 420);
        // There is no upper time bound, so GO stays drawn from goAt until the screen closes.
        if (goAmt > 0) {
            if (once(3)) {
                CasualFx.snd("entity.player.levelup", 0.5F, 1.4F);
                CasualFx.snd("entity.firework_rocket.blast", 0.6F, 1.0F);
                fx.ring((LX + RX) / 2F, MID_Y, WARM, 44, 190);
                fx.ring((LX + RX) / 2F, MID_Y, TEAL, 30, 120);
                fx.burst((LX + RX) / 2F, MID_Y, 0xFFFFFF, 26, 170);
                fx.burst(LX, MID_Y - 10, TEAL, 16, 120);
                fx.burst(RX, MID_Y - 10, WARM, 16, 120);
            }
            // GO scale runs from 3.4 × 0.55 ≈ 1.87 at goAmt = 0 to 3.4 at goAmt = 1.
            float big = 3.4F * (0.55F + 0.45F * CasualFx.back(goAmt));
            CasualFx.burstRays(graphics, (LX + RX) / 2F, MID_Y, WARM, Math.min(1, goAmt * 2) * 0.5F * fade, t * 0.08F, 20, 26, 96);
            CasualFx.txt(graphics, field_22793, class_2561.method_43471("mirrortrainers.casual.go").getString(), (LX + RX) / 2F, MID_Y - 4 * big, WARM, Math.min(1, goAmt * 2) * fade, big);
        }

        // ---- title + subtitle -----------------------------------------------------
        String title = class_2561.method_43471("mirrortrainers.casual.title").getString();
        CasualFx.letters(graphics, field_22793, title, 213.5F, TITLE_Y, 1.9F, t, 1700, 45, fade, 34,
                is -> TbScreen.mix(TEAL, WARM, 0.5F + 0.5F * (float) Math.sin(t * 0.004 + is * 0.5)));
        float subA = Ui.ease(CasualFx.prog(t, 2500, 500));
        if (subA > 0) {
            // Mode 1 when my team is smaller, mode 2 when it is larger, and mode 0 when the counts
            // match or the opponent's list is empty; mode 0 uses the sub1..sub8 key chosen by
            // line.
            boolean under = myCount != team.size() && !team.isEmpty();
            int msgMode = under ? (myCount < team.size() ? 1 : 2) : 0;
            String sub = class_2561.method_43471(msgMode == 1 ? "mirrortrainers.casual.under" : msgMode == 2 ? "mirrortrainers.casual.boss" : "mirrortrainers.casual.sub" + line).getString();
            // At scale 0.8 the limit is 330 units; trimming to 412 unscaled units (412 × 0.8 =
            // 329.6) minus the ellipsis keeps the result within it.
            if (field_22793.method_1727(sub) * 0.8F > 330) sub = field_22793.method_27523(sub, 412 - field_22793.method_1727("…")) + "…";
            CasualFx.txt(graphics, field_22793, sub, 213.5F, SUB_Y + (1 - subA) * 4, 0xDDE6F2, subA * 0.92F * fade, 0.8F);
        }

        // ---- their team drops in (staggered cards) --------------------------------
        int show = Math.min(6, team.size());
        // Example: 6 cards give rowW = 6 × 56 + 5 × 6 = 366 and rowX = 213 - 183 = 30.
        int rowW = show * CARD_W + Math.max(0, show - 1) * CARD_GAP;
        int rowX = 213 - rowW / 2;
        for (int i = 0; i < show; i++) {
            // Cards start 260 ms apart from 2900 ms, and each animates over 480 ms.
            long c0 = 2900 + i * 260L;
            float cp = CasualFx.prog(t, c0, 480);
            if (cp <= 0) continue;
            int tcx = rowX + i * (CARD_W + CARD_GAP) + CARD_W / 2;
            // The popped bit plays each card's sounds and burst once, even though the card is
            // redrawn every frame.
            if ((popped & (1 << i)) == 0) {
                popped |= (1 << i);
                CasualFx.snd("block.note_block.chime", 0.6F, 0.8F + i * 0.12F);
                CasualFx.snd("block.note_block.basedrum", 0.5F, 0.6F);
                fx.burst(tcx, CARD_Y + CARD_H, i % 2 == 0 ? TEAL : WARM, 8, 55);
            }
            if (fade > 0.04F) {
                // The card starts 10 units below CARD_Y and settles onto it as the back easing
                // completes.
                CasualFx.mon(graphics, field_22793, team.get(i), rowX + i * (CARD_W + CARD_GAP),
                        CARD_Y + Math.round((1 - CasualFx.back(cp)) * 10), CARD_W, CARD_H,
                        t, Math.min(1, CasualFx.back(cp)), fade);
            }
        }
        if (show > 0) {
            CasualFx.txt(graphics, field_22793, class_2561.method_43471("mirrortrainers.casual.their_team").getString(), 213.5F, LABEL_Y, 0x9AA6C0, Ui.ease(CasualFx.prog(t, 2800, 400)) * 0.9F * fade, 0.7F);
        }

        // ---- foreground particles; end world scale -------------------------------
        fx.draw(graphics, dt);
        // Matches the push before the stage; everything after this is drawn in window pixels.
        graphics.method_51448().method_22909();

        // ---- final-act vignette + event white-flashes (full-screen, not scaled) ---
        float tensionN = Ui.ease(CasualFx.prog(t, 2800, cdStart - 2800 + 1500));
        // tensionN ramps from 2800 ms up to cdStart + 1500 (5600 with the default timing); the top
        // and bottom shadow bands are at least 20 pixels tall.
        if (tensionN > 0.02F && fade > 0.03F) {
            float va = (0.16F + 0.2F * tense) * tensionN * fade;
            int vc = CasualFx.alpha(va);
            int band = Math.max(20, (int) (60 * sc));
            graphics.method_25296(0, 0, field_22789, band, Ui.argb(0, vc), Ui.argb(0, 0));
            graphics.method_25296(0, field_22790 - band, field_22789, field_22790, Ui.argb(0, 0), Ui.argb(0, vc));
        }
        // White flashes at the VS moment (1000 ms) and at GO; the stronger of the two is used.
        float fl = Math.max(flash(t, 1000, 260, 0.55F), flash(t, goAt, 320, 0.7F));
        if (fl > 0.01F) {
            Ui.flush(graphics);
            graphics.method_25294(0, 0, field_22789, field_22790, Ui.argb(0xFFFFFF, CasualFx.alpha(fl)));
        }

        // letterbox bars
        float barA = Ui.ease(CasualFx.prog(t, 0, 450));
        // The bars grow to 18 canvas units and add offY, so they also cover any vertical letterbox
        // gap.
        int bar = (int) (18 * barA * sc + offY);
        graphics.method_25294(0, 0, field_22789, bar, 0xFF000000);
        graphics.method_25294(0, field_22790 - bar, field_22789, field_22790, 0xFF000000);
        // The final black overlay follows disappear, fading the whole window out over the last 650
        // ms.
        if (disappear > 0) {
            Ui.flush(graphics);
            graphics.method_25294(0, 0, field_22789, field_22790, Ui.argb(0, CasualFx.alpha(disappear)));
        }
    }

    /** Viewport jolt that rises at {@code t0} and decays quickly. */
    private static float shakeAt(long t, long t0, long len, float amp) {
        float p = CasualFx.prog(t, t0, len);
        if (p <= 0 || p >= 1) return 0;
        // Linear decay: at p = 0.5 the shake is half of amp.
        return amp * (1 - p);
    }

    /** White screen flash that peaks at {@code t0} and fades over {@code len}. */
    private static float flash(long t, long t0, long len, float peak) {
        float p = CasualFx.prog(t, t0, len);
        if (p <= 0 || p >= 1) return 0;
        // Quadratic falloff: at p = 0.5 the flash is a quarter of peak.
        return peak * (1 - p) * (1 - p);
    }

    /** Tiny camera punch on each "3-2-1" tick. */
    private static float tickPunch(long t, long cdStart) {
        float best = 0;
        for (int i = 0; i < 3; i++) {
            // The punches line up with the 550 ms tick starts but last only 260 ms; the strongest
            // active punch wins.
            float p = CasualFx.prog(t, cdStart + i * 550L, 260);
            if (p > 0 && p < 1) best = Math.max(best, 1 - p);
        }
        return best;
    }

    /**
     * An energy line: a soft glow band above and below a bright core, with a bright
     * tip at {@code xb} when {@code headRight}, otherwise at {@code xa}.
     */
    private void beam(class_332 graphics, int xa, int xb, int y, int color, float a, boolean headRight) {
        int len = xb - xa;
        // Beams shorter than 2 pixels or nearly transparent are skipped.
        if (len < 2 || a < 0.02F) return;
        graphics.method_25296(xa, y - 7, xb, y, Ui.argb(color, 0), Ui.argb(color, CasualFx.alpha(0.3F * a)));
        graphics.method_25296(xa, y, xb, y + 7, Ui.argb(color, CasualFx.alpha(0.3F * a)), Ui.argb(color, 0));
        graphics.method_25294(xa, y - 1, xb, y + 1, Ui.argb(0xFFFFFF, CasualFx.alpha(0.85F * a)));
        int tip = headRight ? xb : xa;
        // The tip is a 6x4 white block at the leading end.
        graphics.method_25294(tip - 3, y - 2, tip + 3, y + 2, Ui.argb(0xFFFFFF, CasualFx.alpha(a)));
    }

    /** Slowly drifting coloured motes rising through the stage. */
    private void motes(class_332 graphics, long t, float a) {
        if (a < 0.02F) return;
        for (int i = 0; i < moteX.length; i++) {
            // y falls from 250 to -10 and wraps every 260 units; a speed of 8 means 8 canvas units
            // of rise per second.
            float y = 240.0F - ((t * moteSpeed[i] * 0.001F + motePhase[i]) % 260.0F) + 10;
            // Each mote sways ±8 units horizontally, using one of three sway speeds.
            int x = (int) (moteX[i] + Math.sin(t * 0.0007 * (1 + i % 3) + i) * 8);
            int col = i % 3 == 0 ? WARM : i % 3 == 1 ? TEAL : 0xFFFFFF;
            // Motes are 1x1 or 2x2 squares, alternating by index.
            graphics.method_25294(x, (int) y, x + 1 + (i % 2), (int) y + 1 + (i % 2), Ui.argb(col, CasualFx.alpha(0.3F * a)));
        }
    }
}
