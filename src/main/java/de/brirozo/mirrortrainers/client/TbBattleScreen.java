/*
 * Plays a MiniBattle on screen as a queue of events and takes the player's commands between turns.
 * The constructor builds the battle from the team and foe tags and queues its opening events. Each
 * frame, drawContent calls step, which takes one event at a time from the queue: begin sets up its
 * animation and display state, and finished decides when finish may clear it. It then eases the HP
 * bars, fires delayed sounds and draws the scaled scene, the bottom bar, the analysis panel and
 * the opening wipe. Two-element arrays hold the display state per side (0 player, 1 enemy), and
 * they change only as events play, so the screen trails the battle model. Click and key handlers
 * move between the busy, command, fight, party and result modes, and they append the events
 * returned by battle.useMove or battle.switchTo to the queue.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Every per-side array in this class uses index 0 for the player and 1 for the enemy. Time values
 * come from the t passed to drawContent, and -99 (checked as > -50) marks an animation that is not
 * running.
 */
public class TbBattleScreen extends TbScreen {

    private static final int SX = 10, SY = 8, SW = 500, SH = 170;
    /**
     * The sprite layer covers a 504x280 block of unscaled panel space starting at offset (8, 6).
     * layout scales that block by bs and sets bX and bY so that the block's top-left corner lands
     * on the computed column position.
     */
    private static final int BLK_W = 504, BLK_H = 280, BLK_L = 8, BLK_T = 6; // Sprite-Layer-Bounds

    @Override
    protected String menuTrack() { return "mirrortrainers:music.arena"; }

    /**
     * Recomputed by layout and kept between 0.8 and 2.4 in steps of 0.05. drawContent also divides
     * by it to turn mouse positions back into panel coordinates.
     */
    private float bs = 1.3f;                                   // Sprite-Zoom
    private int bX, bY;                                        // Sprite-Origin-Offset
    private int rcX, rcY, rcW, rcH;                            // rechte Kommando-Spalte
    private int stX, stY, stW, stH;                            // Statuspanel-Reihe unten
    /**
     * Static, so the chosen level carries over to the next TbBattleScreen, for example a rematch.
     * The constructor copies it into every player mon, and clickDyn keeps it between 0 and 10.
     */
    static int playerDynLv = 0;
    /**
     * A System.currentTimeMillis() stamp. When it is non-zero and less than 600 ms old, drawWipe
     * lays a full-screen black fade over the scene.
     */
    static long fromArena = 0L;
    /**
     * Start times of the cell highlight per side and per stat. -99 keeps statCell's 60-unit fade
     * window out of reach until statFloats sets a time.
     */
    private final float[][] statFlash = {{-99, -99, -99, -99, -99, -99}, {-99, -99, -99, -99, -99, -99}};
    private final int[][] statFlashCol = new int[2][6];

    /**
     * One live-feed row. The sign of kind picks green, red or violet, a non-empty what routes the
     * row to drawChange, and a pct of 0 or Integer.MIN_VALUE hides the percent chip.
     */
    private static final class Feed { String s, who = "", what = "", from = "", to = "", note = ""; int kind, pct; float at; }
    private final List<Feed> feed = new ArrayList<>();
    private final ScrollBar feedBar = new ScrollBar();
    private int feedScroll = 0;
    private int feedX, feedY, feedW, feedH;

    /**
     * The stripe wipe starts retracting at t = 10, and drawContent plays the entry sounds once at
     * that point.
     */
    private static final float T_WIPE = 10f;
    /**
     * step does nothing before this time, so the first event begins only after the wipe has mostly
     * cleared the scene.
     */
    private static final float T_START = 38f;

    private static final int M_BUSY = 0, M_CMD = 1, M_FIGHT = 2, M_PARTY = 3, M_RESULT = 4;

    private final int teamIdx;
    private final int count;
    private final class_2487 teamNbt;
    private final List<class_2487> foesNbt;
    private final MiniBattle battle;
    /**
     * Events waiting to be played. The constructor, sendMove and the party switch append to it,
     * and step removes them one at a time.
     */
    private final ArrayDeque<MiniBattle.Ev> queue = new ArrayDeque<>();

    /**
     * The event currently playing, or null between events, in which case step takes the next one
     * from the queue.
     */
    private MiniBattle.Ev cur;
    private float t0;                                          // Start des aktuellen Events
    private float lastT = 0f;                                  // letzter Render-Zeitstempel
    /**
     * Set by nextMessage to end a message event before its timed duration runs out.
     */
    private boolean advance;
    private boolean wipeSnd;
    private String msgText = "";
    private String lastMsg = "";
    private int mode = M_BUSY;                                      // 0 busy,1 cmd,2 fight,3 party,4 result
    /**
     * The number of lit enemy pips in the enemy info box. It starts at count and drops by one each
     * time an enemy faint event finishes, never going below 0.
     */
    private int enemyLeft;
    /**
     * True while the party menu was opened by step because battle.needSwitch() held. In that state
     * the Return button is hidden and the switch is passed to battle.switchTo as forced.
     */
    private boolean forced = false;
    /**
     * hx and hy hold the mouse in unscaled panel coordinates for hit tests inside the scaled
     * scene. lastHot is the last hotIndex, so the hover click sounds only when it changes.
     */
    private int hx = -1, hy = -1, lastHot = -1;

    /**
     * The mon drawn on each side. A send-in event sets it, and finish clears it after a faint or
     * recall event, which hides the sprite, info box, markers and ambient particles.
     */
    private final MiniBattle.Mon[] shown = new MiniBattle.Mon[2];
    /**
     * hpDisp is the HP shown on the bars. tween moves it toward hpTgt every frame, and finished
     * waits on it for damage and heal events.
     */
    private final float[] hpDisp = new float[2];
    private final float[] hpTgt = new float[2];
    /**
     * Spawn and withdraw start times per side. While outAt is above -50, scaleOf shrinks the
     * sprite linearly over outDur: 22 units for a faint and 12 for a recall.
     */
    private final float[] inAt = {-99, -99}, outAt = {-99, -99}, outDur = {14, 14};
    private final float[] shakeAt = {-99, -99}, flashAt = {-99, -99};
    private final float[] lungeAt = {-99, -99}, auraAt = {-99, -99}, arrowAt = {-99, -99};
    private final boolean[] arrowUp = new boolean[2];
    private final int[] arrowN = new int[2];
    private final int[] auraCol = new int[2];
    private final int[][] stageDisp = new int[2][8];
    /**
     * The last HP each mon reached through an event, keyed by object identity. A mon switched back
     * in shows this value; one never seen falls back to its maxHp.
     */
    private final Map<MiniBattle.Mon, Float> hpMem = new IdentityHashMap<>();
    /**
     * mvAt marks the start of the current move animation, and drawMove stays idle while it is
     * below -50. ambAcc collects frame time for ambient.
     */
    private float mvAt = -99f, popAt = -99f, ambAcc = 0f, lastDt = 0f;
    private int mvSide = 0, mvCat = 0, popSide = 0, popKind = 0;
    private int weatherDisp = 0;
    private boolean mvFoe = true;
    private String mvType = "normal", popText = "";
    /**
     * Major status and confusion remembered per mon by identity. On a send-in the status is
     * restored from stMem, while the confusion flag is always reset.
     */
    private final Map<MiniBattle.Mon, Integer> stMem = new IdentityHashMap<>();
    private final Map<MiniBattle.Mon, Boolean> cfMem = new IdentityHashMap<>();
    private final int[] stDisp = new int[2];
    private final int[] spikesDisp = new int[2];
    private final int[] scrDisp = new int[2];
    private final int[] tspDisp = new int[2];
    private final boolean[] cfDisp = new boolean[2];
    private final boolean[] rocksDisp = new boolean[2];
    private final boolean[] webDisp = new boolean[2];
    private final float[] cantAt = {-99, -99};
    private final float[] scrAt = {-99, -99};
    private final int[] cantKind = new int[2];
    private long shakeStart = 0;
    private float shakeAmp = 0;

    /**
     * A floating text label. t0 may lie in the future, and drawFloats skips labels whose age is
     * still negative, which is how hpFloat and statFloats delay theirs.
     */
    private static final class Fl { String s; float x, y, t0, k; int col; }
    /**
     * A sound scheduled by sndLater, played by runLater once t reaches at.
     */
    private static final class Snd { float at; String id; float vol, pitch; }

    private final List<Fl> floats = new ArrayList<>();
    private final List<Snd> later = new ArrayList<>();
    private final int[] maxDisp = new int[2];
    private final int[] gimDisp = new int[2];
    private final int[][] statDisp = new int[2][6];
    private final String[][] typesDisp = new String[2][];
    private final String[] abIdDisp = {"", ""};
    private final String[] abNameDisp = {"", ""};
    private final String[] gimText = {"", ""};
    private final class_2487[] viewDisp = new class_2487[2];
    /**
     * dynK is the current size factor per side. tween eases it toward dynTo, which is 1.14 while
     * dynamaxed and 1 otherwise, so the sprite grows and shrinks smoothly.
     */
    private final float[] dynK = {1f, 1f};
    private final float[] dynTo = {1f, 1f};
    private final float[] gimAt = {-99, -99};
    private int tab = 0;
    private MiniBattle.Calc lastCalc;
    private float calcAt = -999f;
    private String lastChange = "";
    private final List<MiniBattle.Entry> seen = new ArrayList<>();
    private final MiniBattle.Calc[] estMine = new MiniBattle.Calc[4];
    private final MiniBattle.Calc[] estFoe = new MiniBattle.Calc[4];
    /**
     * Particle system of capacity 240. It is fed from begin, ambient and the move animations and
     * drawn once per frame inside the scaled scene.
     */
    private final Sparks fx = new Sparks(240);
    /**
     * Eased hover values, one slot per control: 0-2 command buttons, 3-6 moves, 7-12 party slots,
     * 11, 12, 14 and 15 result buttons, 13 Return, 16-19 gimmick buttons; tera type buttons use i
     * % 16. Slots shared by two controls are never shown at the same time.
     */
    private final float[] hv = new float[20];
    /**
     * The mon shown on each analysis card. Unlike shown, it is not cleared when the mon faints, so
     * the card stays visible, greyed through anaDead, until the next send-in.
     */
    private final MiniBattle.Mon[] anaMon = new MiniBattle.Mon[2];
    private final boolean[] anaDead = new boolean[2];
    private final String[] formDisp = {"", ""};
    private final float[] morphAt = {-99, -99};
    private final float[] miniAt = {-99, -99};
    /**
     * A form change is only recorded when its event begins. drawModels applies morphEv through
     * swapForm 11 units later and sets morphSwap so the change happens once.
     */
    private final boolean[] morphSwap = new boolean[2];
    private final MiniBattle.Ev[] morphEv = new MiniBattle.Ev[2];
    private final int[] lungeKind = new int[2];
    private int mvFx = 0;
    /**
     * The index of the last ring emitted by status effect 8 in drawStatusFx. It is reset to -1
     * when a move begins, so each of the eight ring steps fires one ring.
     */
    private int ringN = -1;
    private String mvKey = "";
    /**
     * The gimmick kind to attach to the next chosen move, with 0 for none. sendMove passes it to
     * battle.useMove and then clears it.
     */
    private int armed = 0;
    private String teraSel = "";
    private boolean teraPick = false;
    /**
     * The raw, unscaled mouse position, used for hit tests on the analysis panel and the dynamax
     * buttons, which are drawn outside the scaled scene.
     */
    private int rmx = -1;
    private int rmy = -1;

    public TbBattleScreen(int teamIdx, List<class_2487> foes, class_2487 team) {
        super(class_2561.method_43471("mirrortrainers.gui.tb_arena_title"), 680, 400);
        accent = 16742981;
        this.teamIdx = teamIdx;
        var fl = new ArrayList<class_2487>();
        // At most six foe tags are kept; later entries are ignored.
        for (var f : foes) if (fl.size() < 6) fl.add(f.method_10553());   // höchstens 6 Gegner
        this.foesNbt = fl;
        // Never below 1, so even an empty foe list gives one pip in the enemy box, and enemyLeft
        // starts at the same value.
        this.count = Math.max(1, fl.size());
        this.teamNbt = team.method_10553();
        var members = new ArrayList<class_2487>();
        // Every entry of the team list is cast to class_2487; any other tag type would raise a
        // ClassCastException here.
        for (class_2520 e : mons(teamNbt)) members.add((class_2487) e);
        this.battle = new MiniBattle(members, foesNbt);
        for (var pm : battle.player) pm.dynLv = playerDynLv;
        // Publishes this battle through the static TbHistoryScreen.last.
        TbHistoryScreen.last = battle;
        enemyLeft = count;
        // The opening events wait in the queue until step starts at T_START.
        queue.addAll(battle.start());
    }

    @Override
    protected void build() { layout(); }

    // bis zum echten Rand wachsen
    @Override
    protected void sizeToWindow() {
        // The panel fills the window less 8 px on each axis, but is never smaller than 680x400.
        pw = Math.max(680, field_22789 - 8);
        ph = Math.max(400, field_22790 - 8);
    }

    private void layout() {
        final int m = 6;
        // Status row height is 27% of the panel height, clamped to 128..172. Example at 680x400:
        // round(108) gives 128, so availH = 400 - 18 - 128 = 254.
        stH = Math.max(128, Math.min(172, Math.round(ph * 0.27f)));
        final int availH = ph - 18 - stH;
        final float bsH = availH / (float) BLK_H;              // fit vertically …
        final float bsW = (pw - 18 - 236) / (float) BLK_W;     // … and in the left column
        // The zoom is the smaller of the vertical fit and the fit beside the 236 px minimum right
        // column. At 680x400: bsH = 254/280 ≈ 0.907 and bsW = 426/504 ≈ 0.845, so bs = 0.845.
        bs = Math.max(0.8f, Math.min(2.4f, Math.min(bsH, bsW)));
        // Continuing the example, floor(0.845 * 20) / 20 = 0.80.
        bs = (float) Math.floor(bs * 20f) / 20f;               // auf 0,05-Schritte runden

        final int blkW = Math.round(BLK_W * bs), blkH = Math.round(BLK_H * bs);
        // The command column takes whatever width the scaled block leaves, between 236 and 340. At
        // 680x400: blkW = 403, so rcW = 680 - 18 - 403 = 259.
        rcW = Math.max(236, Math.min(340, pw - 18 - blkW));
        final int total = blkW + m + rcW;
        // With total = 403 + 6 + 259 = 668, the spare (680 - 668) / 2 = 6 px stays at the 6 px
        // margin, so the block starts at px + 6.
        final int left = px + Math.max(m, (pw - total) / 2);   // centre the columns in the panel
        final int top = py + m + Math.max(0, (availH - blkH) / 2);

        // drawContent maps panel point px + u to bX + bs * u, so subtracting bs * BLK_L puts the
        // block's left edge, u = 8, exactly at left.
        bX = Math.round(left - bs * BLK_L);
        bY = Math.round(top - bs * BLK_T);

        rcX = left + blkW + m;
        rcY = top;
        rcH = blkH;

        // The status row spans the full panel width inside the 6 px margin and sits against the
        // bottom edge.
        stX = px + m; stW = pw - 2 * m;
        stY = py + ph - m - stH;
    }

    @Override
    protected boolean hideBaseTitle() { return true; }

    @Override
    public void method_25419() {
        // ESC ⇒ zurück ins Arena-Menü
        if (field_22787 != null) field_22787.method_1507(new TbArenaScreen(teamIdx));
    }

    // Panel wackeln lassen ⇒ Stöße
    private void shakePanel(final float amp) { shakeStart = System.currentTimeMillis(); shakeAmp = amp; }

    // abklingender Sinus-Versatz, 400 ms lang
    private int shk(final float freq, final float ph) {
        // Example: after shakePanel(4), the amplitude at 200 ms is 4 * (1 - 0.5) = 2 px. It
        // returns 0 once the amplitude falls below 0.5 or 400 ms have passed.
        final long a = System.currentTimeMillis() - shakeStart;
        if (a > 400 || shakeAmp <= 0) return 0;
        final float amp = shakeAmp * (1f - a / 400f);
        return amp < 0.5f ? 0 : Math.round(amp * (float)
                Math.sin(System.currentTimeMillis() * freq + ph));
    }

    /**
     * The two axes use different frequencies and phases, so the jolt wobbles instead of moving
     * along a diagonal.
     */
    @Override protected int shakeX() { return super.shakeX() + shk(0.05f, 0f); }
    @Override protected int shakeY() { return super.shakeY() + shk(0.065f, 1.7f); }

    // ── Szenen-Geometrie ────────────────────────────────────
    private static int side(final MiniBattle.Mon m) { return m.enemy ? 1 : 0; }
    /**
     * Fixed layout in unscaled panel units. The player's sprite box (148x100) sits lower-left and
     * the smaller enemy box (120x88) upper-right, and all effects anchor on these centres and feet
     * lines.
     */
    private int baseX(final int s) { return s == 0 ? px + 56 : px + 325; }
    private int baseY(final int s) { return s == 0 ? py + 62 : py + 14; }
    private int baseW(final int s) { return s == 0 ? 148 : 120; }
    private int baseH(final int s) { return s == 0 ? 100 : 88; }
    private float cxOf(final int s) { return baseX(s) + baseW(s) / 2f; }
    private float cyOf(final int s) { return baseY(s) + baseH(s) * 0.55f; }
    // ground line
    private float feetY(final int s) { return baseY(s) + baseH(s) - 4f; }

    /** Spawn-/Rückzugsskalierung (0..1). */
    private float scaleOf(final int s, final float t) {
        // A running withdraw takes priority over the spawn curve. begin and finish reset outAt to
        // -99 so later frames use the spawn branch again.
        if (outAt[s] > -50) {
            return Math.max(0f, 1f - (t - outAt[s]) / outDur[s]);
        }
        // Spawn: überschwingendes Easing
        final float k = Math.min(1f, (t - inAt[s]) / 16f);
        if (k <= 0) return 0f;
        final float c1 = 1.70f, c3 = c1 + 1f;
        final float q = k - 1f;
        return Math.max(0f, 1f + c3 * q * q * q + c1 * q * q);
    }

    /** {x,y,w,h} bounding box of a combatant sprite. */
    private int[] boxOf(final int s, final float t) {
        // Multiplies spawn, dynamax and form scaling. The box keeps its bottom on the base line
        // and its centre on cxOf, so growth goes upward and outward.
        final float sc = scaleOf(s, t) * dynK[s] * formScale(s, t);
        final int w = Math.round(baseW(s) * sc), h = Math.round(baseH(s) * sc);
        float x = cxOf(s) - w / 2f, y = baseY(s) + baseH(s) - h;
        final float k = (t - lungeAt[s]) / 20f;
        if (k >= 0 && k <= 1) {
            if (lungeKind[s] == 0) {                    // Sprung: Bogen zum Feind
                // Jump lunge over 20 units. The sprite accelerates quadratically for 55% of the
                // time, reaching 62% of the way toward the foe's centre, then eases back on a
                // cosine, rising up to 9 px along the way.
                final float f = k < 0.55f ? (k / 0.55f) * (k / 0.55f)
                        : (float) Math.cos(Math.PI / 2 * (k - 0.55f) / 0.45f);
                x += (cxOf(1 - s) - cxOf(s)) * 0.62f * f;
                y += (cyOf(1 - s) - cyOf(s)) * 0.5f * f
                        - (float) Math.sin(Math.PI * Math.min(1f, k / 0.55f)) * 9f;
            } else {                                    // kurzer Stoß nach hinten
                // Recoil lunge: a sine out to 9 px away from the opponent (left for side 0) and 3
                // px down by k = 0.35, then a cosine back.
                final float f = k < 0.35f ? (float) Math.sin(Math.PI / 2 * k / 0.35f)
                        : (float) Math.cos(Math.PI / 2 * (k - 0.35f) / 0.65f);
                x += (s == 0 ? -1 : 1) * Math.round(f * 9f);
                y += Math.round(f * 3f);
            }
        }
        // The hit wobble shakes 4 px horizontally and fades to nothing over 14 units after
        // shakeAt.
        final float a = t - shakeAt[s];                  // Wackeln nach Treffer
        if (a >= 0 && a < 14)
            x += Math.round((float) Math.sin(a * 2.4f) * 4f * (1f - a / 14f));
        return new int[]{Math.round(x), Math.round(y), w, h};
    }

    /** Skalierung durch Formwechsel und Schrumpfen. */
    private float formScale(final int s, final float t) {
        float f = 1f;
        // Over 32 units the sprite sinks to 70% by k = 0.34 (about 11 units), which is when
        // drawModels swaps the form, then grows back with a bump of up to 6%.
        final float k = (t - morphAt[s]) / 32f;      // Formwechsel: kurz einsacken, dann zurück
        if (k >= 0 && k <= 1)
            f *= k < 0.34f ? 1f - 0.30f * Ui.ease(k / 0.34f)
                    : 0.70f + 0.30f * Ui.ease((k - 0.34f) / 0.66f)
                      + (float) Math.sin(Math.PI * (k - 0.34f) / 0.66f) * 0.06f;
        // The shrink effect over 34 units; halfway through, at m = 0.5, the sprite is at 60% size.
        final float m = (t - miniAt[s]) / 34f;       // schrumpfen und wieder wachsen
        if (m >= 0 && m <= 1)
            f *= 1f - 0.40f * (float) Math.sin(Math.PI * m);
        return f;
    }

    private boolean lunging(final int s, final float t) {
        final float k = (t - lungeAt[s]) / 20f;
        // Only jump lunges count, which lets drawModels put the enemy sprite on top while it leaps
        // at the player.
        return k >= 0 && k <= 1 && lungeKind[s] == 0;
    }

    /**
     * Mons never touched by an HP event read as full, so the party balls treat them as alive.
     */
    private float hpOf(final MiniBattle.Mon m) { return hpMem.getOrDefault(m, (float) m.maxHp); }

    private void snd(final String id, final float vol, final float pitch) {
        Sfx.play(id, vol, pitch);
    }

    /**
     * t is the time base for the delay; the sound is stored with at = t + dt and played by
     * runLater.
     */
    private void sndLater(final float t, final float dt, final String id,
                          final float vol, final float pitch) {
        final var s = new Snd();
        s.at = t + dt; s.id = id; s.vol = vol; s.pitch = pitch;
        later.add(s);
    }

    private void addFloat(final String s, final float x, final float y, final int col,
                          final float k, final float t) {
        final var f = new Fl();
        f.s = s; f.x = x; f.y = y; f.col = col; f.k = k; f.t0 = t;
        // The oldest label is dropped once more than 12 are queued, so this path keeps at most 13
        // labels.
        if (floats.size() > 12) floats.remove(0);
        floats.add(f);
    }

    private int typeCol(final MiniBattle.Mon m) {
        return typeRgb(m.types.length > 0 ? m.types[0] : "normal");
    }

    private int typeColS(final int s) {
        // Falls back to grey (8950444) while no type list has been shown for the side.
        return typesDisp[s] != null && typesDisp[s].length > 0
                ? typeRgb(typesDisp[s][0]) : 8950444;
    }

    /**
     * Sets up one event when it starts playing. The type picks the visuals and sounds and copies
     * event data into the per-side display fields; how long it runs is decided by duration and
     * finished.
     */
    private void begin(MiniBattle.Ev ev, float t) {
        t0 = t;
        advance = false;
        switch (ev.type) {
            case 0 -> {
                msgText = ev.text;
                lastMsg = ev.text;
                see(ev);
            }
            // Send-in: every display field of the side is reset from the entering mon, so nothing
            // from the previous occupant, such as stages, gimmick, form or size, carries over.
            case 1 -> {
                int s = side(ev.mon);
                shown[s] = ev.mon;
                viewDisp[s] = ev.view != null ? ev.view : ev.mon.view;
                anaMon[s] = ev.mon;
                anaDead[s] = false;
                formDisp[s] = "";
                morphAt[s] = -99;
                miniAt[s] = -99;
                maxDisp[s] = ev.mon.maxHp;
                // The display copies of stats and types are cloned, so later mega or form changes
                // to the display do not write into the mon's own arrays.
                statDisp[s] = ev.mon.st.clone();
                typesDisp[s] = ev.mon.types.clone();
                abIdDisp[s] = ev.mon.ability;
                abNameDisp[s] = ev.mon.abName.isEmpty() ? ev.mon.ability : ev.mon.abName;
                gimDisp[s] = 0;
                gimText[s] = "";
                dynK[s] = 1f;
                dynTo[s] = 1f;
                inAt[s] = t;
                outAt[s] = -99;
                flashAt[s] = t;
                // HP snaps straight to the remembered value with no tween, since hpDisp and hpTgt
                // are equal.
                hpDisp[s] = hpTgt[s] = hpOf(ev.mon);
                Arrays.fill(stageDisp[s], 0);
                // Der gemerkte Status kommt mit dem Mon zurueck, Verwirrung nicht
                stDisp[s] = stMem.getOrDefault(ev.mon, 0);
                cfDisp[s] = false;
                fx.burst(cxOf(s), feetY(s) - 20, typeCol(ev.mon), 24, 100);
                fx.ring(cxOf(s), feetY(s), 0xFFFFFF, 18, 80);
                snd("entity.enderman.teleport", .3f, s == 1 ? 1.15f : 1.45f);
                sndLater(t, 3f, "block.amethyst_block.chime", .45f, s == 1 ? 1f : 1.35f);
                Sfx.cry(ev.mon.sp, .7f, 1f);
            }
            case 2 -> {
                int s = side(ev.mon);
                int col = typeRgb(ev.moveType);
                mvAt = t;
                mvSide = s;
                mvCat = ev.cat;
                mvType = ev.moveType;
                // drawMove draws a move travelling to the opposing side only when ev.a is 1;
                // otherwise it shows nothing for damaging moves.
                mvFoe = ev.a == 1;
                // Status moves carry an effect id in ev.b that selects the drawStatusFx animation;
                // other categories store 0, so drawMove uses its own type-based animation.
                mvFx = ev.cat == 2 ? ev.b : 0;
                mvKey = ev.text;
                ringN = -1;
                if (ev.cat == 0) {
                    lungeAt[s] = t;
                    lungeKind[s] = 0;
                    snd("entity.player.attack.sweep", .35f, .8f);
                    sndLater(t, 6f, "entity.player.attack.sweep", .3f, 1.2f);
                    sndLater(t, 10.5f, "entity.player.attack.knockback", .35f, 1f);
                } else if (ev.cat == 1) {
                    lungeAt[s] = t;
                    lungeKind[s] = 1;
                    snd("block.respawn_anchor.charge", .25f, 1.7f);
                    fx.ring(cxOf(s), cyOf(s), col, 18, 90);
                    for (int i = 0; i < 14; i++) { // Partikel laufen zur Mitte zusammen
                        // Particles start on a ring 50-80 px around the user and move inward at
                        // 2.4 times their distance, so they converge on the centre.
                        double a = Math.random() * Math.PI * 2;
                        double d = 50 + Math.random() * 30;
                        fx.emit(cxOf(s) + (float) (Math.cos(a) * d), cyOf(s) + (float) (Math.sin(a) * d),
                                (float) (-Math.cos(a) * d * 2.4), (float) (-Math.sin(a) * d * 2.4),
                                .4f, 2.2f, 0f, Math.random() < .5 ? col : 0xFFFFFF, 2);
                    }
                    // castSound plays its first sound at once; t + 7 only offsets its delayed
                    // second sound.
                    castSound(ev.moveType, t + 7f);
                } else statusUse(ev, s, col, t);
            }
            case 3 -> {
                int s = side(ev.mon);
                // ev.a is the HP before and ev.b the HP after. Example: a = 120, b = 85 shows
                // "-35", and the bar tweens from 120 down to 85.
                hpMem.put(ev.mon, (float) ev.b);
                hpDisp[s] = ev.a;
                hpTgt[s] = ev.b;
                shakeAt[s] = t;
                flashAt[s] = t;
                int dmg = ev.a - ev.b;
                // A blocked hit takes this branch and leaves the case through break, so the damage
                // float, impact particles and hit sounds below are skipped.
                if (ev.c == 1) { // Treffer geblockt
                    if (ev.calc != null) {
                        lastCalc = ev.calc;
                        calcAt = t;
                        // Switches the analysis panel to the damage tab unless the log tab (3) is
                        // open.
                        if (tab != 3) tab = 0;
                        see(ev);
                    }
                    addFloat(tr("bt_gf_block"), cxOf(s), baseY(s) + 10f, 0xFFFFFF, 1.2f, t);
                    fx.ring(cxOf(s), cyOf(s), 0xFFFFFF, 26, 130);
                    for (int i = 0; i < 22; i++) { // Splitter fliegen in alle Richtungen
                        double a = Math.random() * Math.PI * 2, sp = 50 + Math.random() * 90;
                        fx.emit(cxOf(s), cyOf(s), (float) (Math.cos(a) * sp), (float) (Math.sin(a) * sp),
                                .8f, 1.5f, 120, Math.random() < .5 ? 0xFFFFFF : typeRgb(ev.moveType), 2);
                    }
                    snd("item.shield.block", .5f, 1.2f);
                    sndLater(t, 2f, "block.glass.break", .4f, 1.3f);
                    shakePanel(2f);
                    break;
                }
                if (ev.calc != null) {
                    lastCalc = ev.calc;
                    calcAt = t;
                    if (tab != 3) tab = 0;
                    see(ev);
                    if (ev.calc.zMove || ev.calc.maxMove) {
                        shakePanel(6f);
                        fx.ring(cxOf(s), cyOf(s), typeRgb(ev.moveType), 30, 150);
                        fx.burst(cxOf(s), cyOf(s), typeRgb(ev.moveType), 34, 150);
                        snd("entity.generic.explode", .25f, 1.1f);
                    }
                }
                // Category 3 is damage without an attacking move; ev.text names the cause and
                // picks its colour, label and particles.
                if (ev.cat == 3) {
                    int bc = causeCol(ev.text);
                    addFloat("-" + dmg, cxOf(s), baseY(s) + 16f, bc, 1.4f, t);
                    String lab = causeLabel(ev.text);
                    if (!lab.isEmpty()) addFloat(lab, cxOf(s), baseY(s) + 2f, bc, .8f, t);
                    causeFx(s, ev.text, bc);
                } else {
                    // Super-effective hits float in orange, resisted hits in blue-grey, neutral
                    // hits in white.
                    int col = ev.eff > 1 ? 0xFFB347 : ev.eff < 1 ? 0xAAB6D4 : 0xFFFFFF;
                    addFloat("-" + dmg, cxOf(s), baseY(s) + 16f, col, 1.5f, t);
                    if (ev.crit) addFloat("CRIT!", cxOf(s), baseY(s) + 2f, 0xFFD166, .9f, t);
                    impact(s, ev.moveType, ev.eff, ev.crit);
                    // Shakes 5 when the hit is both a crit and super-effective, otherwise 3 for
                    // either one alone.
                    if (ev.eff > 1 || ev.crit) shakePanel(ev.crit && ev.eff > 1 ? 5f : 3f);
                }
                // Trefferklang je Wirkung
                if (ev.cat == 3) snd("entity.player.attack.weak", .35f, .8f);
                else if (ev.eff > 1) {
                    snd("entity.player.attack.crit", .6f, .9f);
                    snd("entity.generic.explode", .15f, 1.5f);
                } else if (ev.eff < 1) snd("entity.player.attack.weak", .45f, .85f);
                else snd("entity.player.attack.strong", .6f, 0.95f + (float) Math.random() * .15f);
                if (ev.crit) sndLater(t, 1f, "block.note_block.pling", .3f, 1.8f);
            }
            case 4 -> {
                int s = side(ev.mon);
                int stat = ev.a, d = ev.b;
                // Stufen bleiben zwischen -6 und +6
                stageDisp[s][stat] = Math.max(-6, Math.min(6, stageDisp[s][stat] + d));
                boolean up = d > 0;
                int col = up ? 0x6CFF9A : 0xFF6A6A;
                arrowAt[s] = t;
                arrowUp[s] = up;
                arrowN[s] = Math.min(3, Math.abs(d));
                // Example for d = -2: the label reads "<stat> -2", since the minus comes from d
                // itself; for d = +2 it reads "<stat> +2".
                addFloat(statName(stat) + (up ? " +" : " ") + d, cxOf(s), baseY(s) + 16f, col, 1.1f, t);
                for (int i = 0; i < 16; i++) // Pfeilchen, die auf- bzw. absteigen
                    fx.emit(cxOf(s) + (float) (Math.random() - .5) * 80f,
                            up ? feetY(s) : baseY(s) + 10f, 0f, (up ? -1f : 1f) * (24f + (float) Math.random() * 20f),
                            1f, 1.3f, 0f, col, 2);
                // One note more than the capped step count. Example: d = 2 gives three plings 2.5
                // units apart at pitches 0.9, 1.15 and 1.4; drops use bass notes with falling
                // pitch.
                for (int i = 0; i < Math.min(3, Math.abs(d)) + 1; i++)
                    sndLater(t, i * 2.5f, up ? "block.note_block.pling" : "block.note_block.bass", .5f,
                            up ? .9f + i * .25f : 1.1f - i * .2f);
            }
            case 5 -> {
                int s = side(ev.mon);
                hpMem.put(ev.mon, (float) ev.b);
                hpDisp[s] = ev.a;
                hpTgt[s] = ev.b;
                // The heal amount is ev.b - ev.a, the new HP minus the old.
                addFloat("+" + (ev.b - ev.a), cxOf(s), baseY(s) + 16f, 0x6CFF9A, 1.5f, t);
                for (int i = 0; i < 14; i++) // gruene Funken steigen
                    fx.emit(cxOf(s) + (float) (Math.random() - .5) * 70f, feetY(s) - (float) Math.random() * 30f,
                            0f, -26f - (float) Math.random() * 18f, 1f, 1.2f, 0f, Math.random() < .5 ? 0x6CFF9A : 0xFFFFFF, 2);
                snd("entity.experience_orb.pickup", .6f, 1.1f);
                sndLater(t, 3f, "block.amethyst_block.chime", .5f, 1.5f);
            }
            case 6 -> {
                int s = side(ev.mon);
                // The fainted side's card greys out through anaDead at once, while shown is
                // cleared only when finish runs after 24 units.
                anaDead[s] = true;
                outAt[s] = t;
                outDur[s] = 22f;
                shakePanel(3f);
                fx.burst(cxOf(s), cyOf(s), 0x8892AC, 24, 70);
                snd("entity.item.break", .5f, .6f);
                sndLater(t, 4f, "entity.player.attack.weak", .4f, .6f);
            }
            case 7 -> {
                // Only a value of 1 plays the melody and the four coloured bursts across the
                // scene; other values play silently for 1 unit.
                if (ev.a == 1) {
                    Ui.melody();
                    for (int i = 0; i < 4; i++)
                        fx.burst(px + 10 + 80 + i * 110, py + 8 + 70,
                                (new int[]{0xFFD166, 0x6CFF9A, 0x4FA3FF, 0xFF6AB0})[i], 22, 110);
                }
            }
            case 8 -> {
                int s = side(ev.mon);
                outAt[s] = t;
                outDur[s] = 12f;
                fx.burst(cxOf(s), cyOf(s), 0xFF7A7A, 14, 60);
                snd("entity.enderman.teleport", .3f, 1.6f);
            }
            case 9 -> {
                int s = side(ev.mon);
                // Value 7 is kept as a separate confusion flag, so it can show beside a major
                // status instead of replacing it.
                if (ev.a == 7) { cfMem.put(ev.mon, true); cfDisp[s] = true; }
                else { stMem.put(ev.mon, ev.a); stDisp[s] = ev.a; }
                int col = statusCol(ev.a);
                addFloat(statusTag(ev.a), cxOf(s), baseY(s) + 8f, col, 1.2f, t);
                flashAt[s] = t;
                fx.ring(cxOf(s), cyOf(s), col, 22, 90);
                statusFx(s, ev.a, col);
                statusSound(ev.a, t);
            }
            case 10 -> {
                int s = side(ev.mon);
                if (ev.a == 7) { cfMem.put(ev.mon, false); cfDisp[s] = false; }
                else { stMem.put(ev.mon, 0); stDisp[s] = 0; }
                addFloat("OK", cxOf(s), baseY(s) + 8f, 0x6CFF9A, 1.3f, t);
                for (int i = 0; i < 16; i++)
                    fx.emit(cxOf(s) + (float) (Math.random() - .5) * 80f,
                            feetY(s) - (float) Math.random() * 40f, 0f, -22f - (float) Math.random() * 16f,
                            1f, 1.1f, 0f, Math.random() < .5 ? 0x6CFF9A : 0xFFFFFF, 2);
                snd("block.amethyst_block.chime", .45f, 1.6f);
            }
            case 11 -> {
                // Weather 0 clears the overlay; 1 to 3 and any other value choose the colours used
                // here and in drawWeather.
                weatherDisp = ev.a;
                int col = ev.a == 1 ? 0xFFD84A : ev.a == 2 ? 0x4FA3FF
                        : ev.a == 3 ? 0xD9C27A : 0xDDF4FF;
                if (ev.a != 0) { // klarer Himmel bleibt still
                    addFloat(tr("bt_wn_" + ev.a), px + 10 + 250f, py + 8 + 20f, col, 1.4f, t);
                    snd(ev.a == 2 ? "weather.rain"
                            : ev.a == 1 ? "block.beacon.activate"
                            : "block.sand.break", .3f, 1f);
                    fx.ring(px + 10 + 250f, py + 8 + 60f, col, 28, 150);
                }
            }
            case 12 -> {
                popAt = t;
                popSide = side(ev.mon);
                popKind = 0;
                popText = ev.text;
                snd("block.note_block.chime", .3f, 1.9f);
            }
            case 13 -> {
                popAt = t;
                popSide = side(ev.mon);
                popKind = 1;
                popText = ev.text;
                snd("entity.item.pickup", .3f, 1.3f);
            }
            case 14 -> {
                // Unlike the other cases, ev.a is the field side itself, not taken from a mon.
                int s = ev.a;
                // b = 0 clears every hazard on the side, 1 sets rocks, 3 adds a toxic-spikes layer
                // (at most 2), 4 sets web, and any other value adds a spikes layer (at most 3).
                if (ev.b == 0) { rocksDisp[s] = false; spikesDisp[s] = 0;
                    tspDisp[s] = 0; webDisp[s] = false; }
                else if (ev.b == 1) rocksDisp[s] = true;
                else if (ev.b == 3) tspDisp[s] = Math.min(2, tspDisp[s] + 1);
                else if (ev.b == 4) webDisp[s] = true;
                else spikesDisp[s] = Math.min(3, spikesDisp[s] + 1);
                for (int i = 0; i < 12; i++)
                    fx.emit(cxOf(s) + (float) (Math.random() - .5) * 100f, feetY(s) - 30f - (float) Math.random() * 20f,
                            0f, 20f, 1f, 1.6f, 90f,
                            ev.b == 1 ? 0xA9A39A : 0xDDDDDD, 2);
                snd(ev.b == 0 ? "block.amethyst_cluster.break" : "block.stone.place", .35f,
                        ev.b == 0 ? 1.4f : .8f);
            }
            case 15 -> {
                int s = side(ev.mon);
                cantAt[s] = t;
                cantKind[s] = ev.a;
                shakeAt[s] = t;
                // The kind in ev.a chooses the colour and label: 1 yellow "PAR!", 2 "Zzz", 3
                // "ICE", 4 "!", anything else "?!".
                int col = ev.a == 1 ? 0xFFD84A : ev.a == 2 ? 0xAAB6D4 : ev.a == 3 ? 0x8FE6FF
                        : ev.a == 4 ? 0xFFFFFF : 0xFF6AB0;
                addFloat(ev.a == 1 ? "PAR!" : ev.a == 2 ? "Zzz" : ev.a == 3 ? "ICE" : ev.a == 4 ? "!" : "?!",
                        cxOf(s), baseY(s) + 8f, col, 1.2f, t);
                if (ev.a == 1) { statusFx(s, 1, col); snd("entity.lightning_bolt.impact", .12f, 2f); }
                else if (ev.a == 5) { snd("entity.player.attack.weak", .35f, .7f);
                    fx.burst(cxOf(s), cyOf(s), col, 10, 60); }
                else snd("block.note_block.bass", .3f, .7f);
            }
            case 16 -> {
                int s = ev.a;
                // Bit 0 and bit 1 are two independent screens: b = 1 and 2 set them, b = 3 clears
                // bit 0, and any other value clears bit 1.
                if (ev.b == 1) scrDisp[s] |= 1;
                else if (ev.b == 2) scrDisp[s] |= 2;
                else if (ev.b == 3) scrDisp[s] &= ~1;
                else scrDisp[s] &= ~2;
                scrAt[s] = t;
                fx.ring(cxOf(s), cyOf(s), ev.b == 1 || ev.b == 3
                        ? 0x4FA3FF : 0xFFD84A, 24, 100);
                snd(ev.b <= 2 ? "block.beacon.power_select" : "block.glass.break",
                        .3f, ev.b <= 2 ? 1.6f : 1.2f);
            }
            case 17 -> gimmick(ev, t);
            case 18 -> {
                // lastChange is assigned here; the event also goes to the log via see and to the
                // live feed via addFeed.
                lastChange = ev.text;
                see(ev);
                addFeed(ev, t);
            }
            default -> { }
        }
    }

    /** Merkt Ereignisse fuer das Protokoll (hoechstens 80); Schaden ohne Rechnung bleibt draussen. */
    private void see(MiniBattle.Ev ev) {
        // Damage events without a Calc are left out. The cap of 80 drops the oldest entry first,
        // and damage entries keep an empty text because the log draws them from their Calc.
        if (ev.type == 3 && ev.calc == null) return;
        seen.add(new MiniBattle.Entry(ev.calc != null ? ev.calc.turn : battle.turn,
                ev.type == 3 ? "" : ev.text, ev.calc));
        if (seen.size() > 80) seen.remove(0);
    }

    private String gimLabel(int s) {
        // Kind 1 shows the tera type name in capitals; kinds 2 and 4 have fixed labels, and every
        // other kind, including 3, gets no label.
        if (gimDisp[s] == 1) return tr("bt_gc_tera", TbData.capName(gimText[s]).toUpperCase());
        if (gimDisp[s] == 2) return tr("bt_gc_mega");
        if (gimDisp[s] == 4) return tr("bt_gc_dyna");
        return "";
    }

    /** Tera / Mega / Z-Move / Dynamax / Formwechsel – Animation und Anzeigen-Wechsel. */
    private void gimmick(MiniBattle.Ev ev, float t) {
        int s = side(ev.mon);
        float cx = cxOf(s), cy = cyOf(s);
        gimAt[s] = t;
        // The white flash starts 2 units after the gimmick begins.
        flashAt[s] = t + 2f;
        switch (ev.a) {
            case 1 -> {                                        // TERA
                gimDisp[s] = 1; gimText[s] = ev.text;
                if (ev.types != null) typesDisp[s] = ev.types.clone();
                int col = typeRgb(ev.text);
                fx.ring(cx, cy, col, 30, 150);
                fx.ring(cx, cy, 0xFFFFFF, 20, 100);
                for (int i = 0; i < 26; i++) {
                    double ang = Math.random() * Math.PI * 2;
                    double sp = 40 + Math.random() * 90;
                    fx.emit(cx, cy, (float) (Math.cos(ang) * sp), (float) (Math.sin(ang) * sp),
                            1f, 1.2f, 0, Math.random() < 0.5 ? col : 0xFFFFFF, 3);
                }
                addFloat(tr("bt_gf_tera"), cx, baseY(s) + 2, col, 1.2f, t);
                snd("block.amethyst_cluster.break", 0.5f, 1.3f);
                sndLater(t, 3, "block.beacon.activate", 0.3f, 1.8f);
                sndLater(t, 6, "block.amethyst_block.chime", 0.5f, 1.9f);
            }
            case 2 -> {                                        // MEGA-Verwandlung
                gimDisp[s] = 2;
                // The float labels are made from a clone of the old stats before statDisp is
                // replaced, so they can show "old > new".
                statFloats(s, statDisp[s].clone(), ev.st, t);
                if (ev.st != null) statDisp[s] = ev.st.clone();
                if (ev.types != null) typesDisp[s] = ev.types.clone();
                abIdDisp[s] = ev.text;
                abNameDisp[s] = ev.text2.isEmpty() ? ev.text : ev.text2;
                if (ev.view != null) viewDisp[s] = ev.view;
                int[] cols = {0xFF6AD5, 0x6CC8FF, 0xFFD166, 0x6CFF9A};
                for (int i = 0; i < cols.length; i++) fx.ring(cx, cy, cols[i], 20 + i * 5, 90 + i * 40);
                for (int i = 0; i < 28; i++) {
                    fx.emit(cx + (float) (Math.random() - 0.5) * 80, feetY(s) - (float) Math.random() * 60,
                            0, -40 - (float) Math.random() * 40, 1f, 1.1f, 0, cols[i % cols.length], 3);
                }
                addFloat(tr("bt_gf_mega"), cx, baseY(s) + 2, 0xFF6AD5, 1.2f, t);
                snd("entity.firework_rocket.twinkle", 0.5f, 1.0f);
                sndLater(t, 3, "block.beacon.power_select", 0.4f, 1.3f);
                sndLater(t, 8, "entity.player.levelup", 0.3f, 0.9f);
                Sfx.cry(ev.mon.sp, 0.7f, 0.85f);
            }
            case 3 -> {                                        // Z-MOVE
                int col = typeRgb(ev.text);
                for (int i = 0; i < 30; i++) {
                    double ang = Math.random() * Math.PI * 2;
                    double d = 60 + Math.random() * 40;
                    fx.emit(cx + (float) (Math.cos(ang) * d), cy + (float) (Math.sin(ang) * d),
                            (float) (-Math.cos(ang) * d * 2.2), (float) (-Math.sin(ang) * d * 2.2),
                            0.5f, 1.8f, 0, Math.random() < 0.5 ? col : 0xFFFFFF, 2);
                }
                fx.ring(cx, cy, col, 26, 120);
                addFloat(tr("bt_gf_z"), cx, baseY(s) + 2, col, 1.2f, t);
                shakePanel(3);
                snd("block.respawn_anchor.charge", 0.45f, 1.2f);
                sndLater(t, 10, "entity.lightning_bolt.thunder", 0.15f, 1.6f);
            }
            case 4 -> {                                        // DYNAMAX: Explosion, Koloss wird größer
                gimDisp[s] = 4;
                // The HP float compares the old maximum with ev.b before maxDisp is overwritten;
                // ev.c is the current HP after the change.
                hpFloat(s, maxDisp[s], ev.b, t);
                maxDisp[s] = ev.b;                             // HP-Maximum wächst
                hpMem.put(ev.mon, (float) ev.c); hpDisp[s] = hpTgt[s] = ev.c;
                dynTo[s] = 1.14f;                              // +14 % Größe
                fx.ring(cx, cy, 0xFF3D5A, 34, 170);
                fx.ring(cx, cy, 0xFFB0C0, 22, 110);
                for (int i = 0; i < 30; i++) {
                    fx.emit(cx + (float) (Math.random() - 0.5) * 90, feetY(s) - (float) Math.random() * 20,
                            (float) (Math.random() - 0.5) * 50, -60 - (float) Math.random() * 60, 1f, 1.1f, 0,
                            Math.random() < 0.5 ? 0xFF3D5A : 0xFF9AAF, 3);
                }
                addFloat(tr("bt_gf_dyna"), cx, baseY(s) + 2, 0xFF5A78, 1.2f, t);
                shakePanel(5);
                snd("entity.generic.explode", 0.2f, 0.6f);
                sndLater(t, 4, "entity.ender_dragon.growl", 0.18f, 1.5f);
                Sfx.cry(ev.mon.sp, 0.7f, 0.7f);
            }
            case 6 -> {                                        // Formwechsel
                // Only the start time and the event are stored here; the model, stats and HP
                // change in swapForm when drawModels reaches 11 units, which matches the lowest
                // point of formScale's dip.
                morphAt[s] = t; morphEv[s] = ev; morphSwap[s] = false;
                int col = typeColS(s);
                fx.ring(cx, cy, 0xFFFFFF, 30, 140);
                fx.ring(cx, cy, col, 24, 90);
                for (int i = 0; i < 26; i++) {
                    double ang = Math.random() * Math.PI * 2;
                    double d = 70 + Math.random() * 40;
                    fx.emit(cx + (float) (Math.cos(ang) * d), cy + (float) (Math.sin(ang) * d),
                            (float) (-Math.cos(ang) * d * 2), (float) (-Math.sin(ang) * d * 2), 0.55f, 1.6f,
                            0, Math.random() < 0.5 ? 0xFFFFFF : col, 3);
                }
                addFloat(tr("bt_gf_form"), cx, baseY(s) + 2, 0xFFFFFF, 1.2f, t);
                snd("block.beacon.power_select", 0.45f, 1.2f);
                sndLater(t, 9, "entity.player.levelup", 0.3f, 1.5f);
                sndLater(t, 11, "block.amethyst_block.chime", 0.5f, 1.8f);
            }
            // Every ev.a other than 1, 2, 3, 4 and 6 lands here, and duration gives value 5 its
            // own 20 units.
            default -> {                                       // DYNAMAX endet
                gimDisp[s] = 0;
                hpFloat(s, maxDisp[s], ev.b, t);              // Maximum schrumpft, HP fällt mit
                maxDisp[s] = ev.b;
                hpMem.put(ev.mon, (float) ev.c); hpDisp[s] = hpTgt[s] = ev.c;
                dynTo[s] = 1f;
                fx.ring(cx, cy, 0x8892AC, 22, 100);
                addFloat(tr("bt_gf_dynaend"), cx, baseY(s) + 2, 0xAAB6D4, 1.0f, t);
                snd("block.beacon.deactivate", 0.3f, 1.3f);
            }
        }
    }

    // ----- Formeln -----
    private void refreshEst() {
        // Estimates each move of the active player mon against the active foe and the reverse;
        // slots at or beyond nMv become null, which the move grid and fight buttons skip.
        MiniBattle.Mon p = battle.pa(), e = battle.ea();
        for (int i = 0; i < 4; i++) {
            estMine[i] = i < p.nMv ? battle.estimate(p, e, p.mv[i]) : null;
            estFoe[i] = i < e.nMv ? battle.estimate(e, p, e.mv[i]) : null;
        }
    }

    private float duration(MiniBattle.Ev ev) {
        return switch (ev.type) {
            // Based on msgText, which begin set from the event. Example: 36 characters give 16 +
            // 20 + 7.2 = 43.2 units, where 20 units are the typewriter at 1.8 characters per unit.
            case 0 -> 16 + msgText.length() / 1.8f + msgText.length() * 0.2f;
            case 1 -> 18f;
            // Contact moves take 12 units and other damaging moves 25. Status moves follow their
            // effect id in ev.b, using the same 32, 28 and 24 that drawStatusFx uses for its
            // animations.
            case 2 -> ev.cat == 0 ? 12 : ev.cat == 1 ? 25 : ev.b == 3 || ev.b == 4 ? 32 : ev.b == 12 ? 28 : ev.b == 9 ? 24 : ev.a == 1 ? 20 : 18;
            case 3, 5 -> 12f;
            case 4 -> 22f;
            case 6 -> 24f;
            case 8 -> 12f;
            case 9 -> 24f;
            case 10 -> 16f;
            case 11 -> 24f;
            case 12 -> 26f;
            case 13 -> 22f;
            case 14, 16 -> 16f;
            case 15 -> 18f;
            case 17 -> ev.a == 2 ? 50 : ev.a == 5 ? 20 : ev.a == 3 ? 34 : ev.a == 6 ? 36 : 42;
            // Types without an entry, such as 7 and 18, end after 1 unit.
            default -> 1f;
        };
    }

    private boolean finished(MiniBattle.Ev ev, float t) {
        float el = t - t0;
        // A message ends early when nextMessage set advance.
        if (ev.type == 0) return advance || el >= duration(ev);
        // Typ 3/5 endet erst, wenn die HP-Anzeige den Zielwert erreicht hat (spätestens nach 90)
        if (ev.type == 3 || ev.type == 5) {
            int s = side(ev.mon);
            // Example: with maxDisp 360, tween moves 10 HP per unit, so a 120 HP hit finishes
            // after 12 units; the 90-unit limit keeps a bar that stops short from holding the
            // queue forever.
            return el >= 12 && (Math.abs(hpTgt[s] - hpDisp[s]) < 0.5f || el > 90);
        }
        return el >= duration(ev);
    }

    private void finish(MiniBattle.Ev ev) {
        switch (ev.type) {
            case 6 -> {
                int s = side(ev.mon);
                shown[s] = null;
                outAt[s] = -99;
                // Only enemy faints reduce the pip count, and only when the faint event finishes.
                if (ev.mon.enemy) enemyLeft = Math.max(0, enemyLeft - 1);
            }
            case 8 -> { int s = side(ev.mon); shown[s] = null; outAt[s] = -99; }
            default -> { }
        }
    }

    private void step(float t) {
        // Events begin and end within one call, so an event never overlaps the next; the check
        // that ends an event runs in the same frame as its begin.
        if (t < T_START) return;                                        // Aufbau 38 ticks, dann los
        if (cur == null) {
            cur = queue.poll();
            if (cur == null) {                                // Warteschlange leer
                // A drained queue while busy means the turn is over: estimates refresh, then the
                // mode moves to the result, a forced switch or the command menu, in that order of
                // priority.
                if (mode == M_BUSY) {
                    forced = false;
                    refreshEst();
                    if (battle.over) mode = M_RESULT;
                    else if (battle.needSwitch()) { mode = M_PARTY; forced = true; }
                    else mode = M_CMD;
                } else if (battle.over) mode = M_RESULT;
                return;
            }
            begin(cur, t);
        }
        if (finished(cur, t)) { finish(cur); cur = null; }
    }

    /** Typ → Klangklasse (0 = neutral). */
    private static int grp(String t) {
        if (t.equals("normal")) return 0;
        if (t.equals("electric")) return 1;
        if (t.equals("fire")) return 2;
        if (t.equals("water")) return 3;
        if (t.equals("grass") || t.equals("bug")) return 4;
        if (t.equals("ice")) return 5;
        if (t.equals("rock") || t.equals("ground")) return 6;
        if (t.equals("ghost") || t.equals("dark") || t.equals("poison")) return 7;
        if (t.equals("psychic") || t.equals("fairy")) return 8;
        return 0;
    }

    /** Sound je Angriffstyp (Zweit-Sound leicht versetzt). */
    private void castSound(String t, float now) {
        // The first sound plays at once and the second is scheduled relative to now.
        switch (grp(t)) {
            case 1 -> { snd("entity.lightning_bolt.impact", 0.10f, 2.0f); sndLater(now, 5, "block.note_block.bit", 0.30f, 1.8f); }
            case 2 -> { snd("entity.blaze.shoot", 0.30f, 1.2f); sndLater(now, 6, "item.firecharge.use", 0.30f, 1.0f); }
            case 3 -> { snd("entity.player.splash", 0.30f, 1.4f); sndLater(now, 6, "block.bubble_column.upwards_inside", 0.30f, 1.3f); }
            case 4 -> { snd("block.grass.break", 0.40f, 1.3f); sndLater(now, 4, "block.azalea_leaves.break", 0.40f, 1.2f); }
            case 5 -> { snd("block.glass.break", 0.30f, 1.6f); sndLater(now, 6, "block.amethyst_block.chime", 0.40f, 1.9f); }
            case 6 -> { snd("block.stone.break", 0.40f, 0.7f); sndLater(now, 7, "block.gravel.break", 0.40f, 0.7f); }
            case 7 -> { snd("entity.vex.charge", 0.25f, 1.1f); sndLater(now, 6, "block.sculk_sensor.clicking", 0.30f, 0.8f); }
            case 8 -> { snd("block.amethyst_block.chime", 0.35f, 1.0f); sndLater(now, 4, "block.beacon.power_select", 0.25f, 1.6f); }
            default -> { snd("entity.blaze.shoot", 0.25f, 1.5f); sndLater(now, 5, "block.note_block.chime", 0.30f, 1.4f); } // neutral
        }
    }

    /** Farbe je Schadensquelle (Recoil/Beschuss/Status-Schaden etc.). */
    private static int causeCol(String c) {
        // Keys not listed, such as recoil or life-orb damage, use the default red.
        return switch (c) {
            case "brn" -> 0xFF8A3D;
            case "psn" -> 0xB36BFF;
            case "tox" -> 0x9A3DD6;
            case "seed" -> 0x6CFF9A;
            case "sand" -> 0xD9C27A;
            case "rocks", "spikes" -> 0xC8C8C8;
            case "bind" -> 0xE0A060;
            case "rough" -> 0xFFB347;
            default -> 0xFF6A6A; // recoil, boom, lifeorb …
        };
    }

    /** Label je Schadensquelle. */
    private static String causeLabel(String c) {
        // Only the listed keys get a translated label from "bt_c_" + key; anything else returns an
        // empty string, and begin then draws no label.
        return switch (c) {
            case "brn", "psn", "tox", "seed", "sand", "rocks", "spikes", "bind", "rough", "recoil", "boom", "lifeorb", "conf", "belly" ->
                tr("bt_c_" + c);
            default -> "";
        };
    }

    /** Partikel je Schadensquelle an der getroffenen Seite. */
    private void causeFx(int s, String c, int col) {
        float cx = cxOf(s), cy = cyOf(s);
        switch (c) {
            case "brn" -> {
                for (int i = 0; i < 12; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 60, cy + 10,
                            (float) (Math.random() - 0.5) * 14, -30 - (float) Math.random() * 20, 1f, 1.5f, 0,
                            Math.random() < 0.5 ? 0xFF8A3D : 0xFFD84A, 2);
            }
            case "psn", "tox" -> {
                for (int i = 0; i < 10; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 60, cy + 14,
                            0, -16 - (float) Math.random() * 14, 1f, 1.1f, 0, col, 3);
            }
            case "seed" -> {
                for (int i = 0; i < 12; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 60, cy + 10, 0, -20, 1f, 1.2f, 0, 0x6CFF9A, 2);
            }
            case "sand" -> {
                for (int i = 0; i < 14; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 80, cy - 20 + (float) Math.random() * 30, 40, 4, 1f, 1.6f, 0, 0xD9C27A, 1);
            }
            case "rocks", "spikes" -> fx.burst(cx, feetY(s) - 6, col, 12, 50);
            default -> fx.burst(cx, cy, col, 14, 70); // recoil, boom, lifeorb, rough, belly …
        }
    }

    /** Dauer-Status → Signatur-Farbe für Partikel/Anzeigen. */
    private static int statusCol(int st) {
        // Status codes 1-6 have their own colours; 7 (confusion) and any other value get pink.
        return switch (st) {
            case 1 -> 0xFFD84A;
            case 2 -> 0xFF8A3D;
            case 3 -> 0xB36BFF;
            case 4 -> 0x9A3DD6;
            case 5 -> 0xAAB6D4;
            case 6 -> 0x8FE6FF;
            default -> 0xFF6AB0;
        };
    }

    /** Übersetzter Status-Tagname. */
    private static String statusTag(int st) {
        return tr("bt_stn_" + st);
    }

    /** Partikel + Schwebetext je Status auf der Seite des Betroffenen. */
    private void statusFx(int s, int st, int col) {
        float cx = cxOf(s), cy = cyOf(s);
        switch (st) {
            case 1 -> {                                             // Funken
                for (int i = 0; i < 18; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 70, cy + (float) (Math.random() - 0.5) * 60,
                            (float) (Math.random() - 0.5) * 90, (float) (Math.random() - 0.5) * 90, 0.6f, 3f, 0,
                            Math.random() < 0.5 ? 0xFFD84A : 0xFFFFFF, 2);
            }
            case 2 -> {                                             // Glut steigt auf
                for (int i = 0; i < 18; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 70, cy + 20, (float) (Math.random() - 0.5) * 20,
                            -40 - (float) Math.random() * 30, 1f, 1.2f, 0,
                            Math.random() < 0.5 ? 0xFF8A3D : 0xFFD84A, 3);
            }
            case 3, 4 -> {                                          // aufsteigende Blasen
                for (int i = 0; i < 14; i++)
                    fx.emit(cx + (float) (Math.random() - 0.5) * 70, cy + 20, 0,
                            -20 - (float) Math.random() * 18, 1f, 0.9f, 0, Math.random() < 0.5 ? col : 0xE0B8FF, 3);
            }
            case 5 -> {                                             // Zzz
                for (int i = 0; i < 3; i++)
                    addFloat("z", cx + 18 + i * 12, baseY(s) + 10 - i * 7, 0xDDE4FF, 0.8f + i * 0.2f, lastT + i * 4);
            }
            case 6 -> {
                fx.burst(cx, cy, 0x8FE6FF, 22, 90);
                fx.burst(cx, cy, 0xFFFFFF, 10, 50);
            }
            default -> {
                for (int i = 0; i < 8; i++)
                    fx.emit(cx + (float) Math.cos(i * 0.785f) * 30,
                            baseY(s) + 6 + (float) Math.sin(i * 0.785f) * 8, 0, -8, 1f, 1.2f, 0, 0xFF6AB0, 2);
            }
        }
    }

    /** Sound je frischem Status. */
    private void statusSound(int st, float now) {
        switch (st) {
            case 1 -> { snd("entity.lightning_bolt.impact", 0.12f, 2.0f); sndLater(now, 3, "block.note_block.bit", 0.30f, 1.6f); }
            case 2 -> { snd("item.firecharge.use", 0.35f, 1.1f); sndLater(now, 3, "entity.blaze.shoot", 0.20f, 1.3f); }
            case 3, 4 -> { snd("entity.slime.squish", 0.40f, 0.8f); sndLater(now, 4, "block.bubble_column.upwards_inside", 0.35f, 0.8f); }
            case 5 -> { snd("block.note_block.flute", 0.35f, 0.6f); sndLater(now, 5, "block.note_block.flute", 0.30f, 0.5f); }
            case 6 -> { snd("block.glass.break", 0.30f, 1.8f); sndLater(now, 3, "block.amethyst_block.chime", 0.40f, 1.9f); }
            // The default status plays both sounds at once rather than scheduling one.
            default -> { snd("entity.parrot.imitate.creeper", 0.12f, 1.4f); snd("block.note_block.didgeridoo", 0.30f, 1.2f); }
        }
    }

    private void impact(int s, String type, float eff, boolean crit) {
        float x = cxOf(s);
        float y = cyOf(s);
        int col = typeRgb(type);
        // Particle counts: a crit gives 30, then super-effective 22, resisted 8, neutral 14;
        // super-effective hits also fly faster, 120 instead of 80.
        int n = crit ? 30 : eff > 1f ? 22 : eff < 1f ? 8 : 14;
        float sp = eff > 1f ? 120f : 80f;
        switch (grp(type)) {
            case 1 -> {
                fx.burst(x, y, 0xFFD84A, n, sp * 1.3f);
                fx.ring(x, y, 0xFFFFFF, 14, 110f);
            }
            case 2 -> {
                for (int i = 0; i < n; i++) {
                    fx.emit(x + (float) (Math.random() - .5) * 60f,
                            y + 14f,
                            (float) (Math.random() - .5) * 30f,
                            -40f - (float) Math.random() * 40f, 1f, 1.3f, 0f,
                            Math.random() < .5 ? 0xFF8A3D : 0xFFD84A, 3);
                }
            }
            case 3 -> {
                fx.burst(x, y, 0x4FA3FF, n, sp);
                for (int i = 0; i < 10; i++) {
                    fx.emit(x + (float) (Math.random() - .5) * 60f, y - 20f, 0f, 20f, 1f,
                            1.4f, 120f, 0xBFE3FF, 2);
                }
            }
            case 4 -> {
                for (int i = 0; i < n; i++) {
                    fx.emit(x + (float) (Math.random() - .5) * 70f,
                            y + (float) (Math.random() - .5) * 30f,
                            (float) (Math.random() - .5) * 60f,
                            -20f - (float) Math.random() * 20f, 1f, 1.1f, 20f,
                            Math.random() < .5 ? 0x6CFF9A : 0x3DAA5A, 3);
                }
            }
            case 5 -> {
                fx.burst(x, y, 0x8FE6FF, n, sp);
                fx.burst(x, y, 0xFFFFFF, n / 2, sp * 0.6f);
            }
            case 6 -> {
                for (int i = 0; i < n; i++) {
                    fx.emit(x + (float) (Math.random() - .5) * 70f,
                            feetY(s) - 10f,
                            (float) (Math.random() - .5) * 80f,
                            -50f - (float) Math.random() * 50f, 1f, 1.4f, 160f,
                            Math.random() < .5 ? 0xA9895A : 0x8892AC, 3);
                }
                // Rock and ground hits also shake the panel, 4 when super-effective and 2
                // otherwise.
                shakePanel(Math.max(2f, eff > 1f ? 4f : 2f));
            }
            case 7, 8 -> {
                fx.ring(x, y, col, 22, 100f);
                fx.burst(x, y, col, n, sp * 0.7f);
                fx.burst(x, y, 0xFFFFFF, n / 3, 40f);
            }
            default -> {
                fx.burst(x, y, col, n, sp);
                if (eff > 1f || crit) fx.ring(x, y, 0xFFFFFF, 16, 90f);
            }
        }
    }

    /**
     * Called from drawContent about every 5 units of elapsed time, emitting one gimmick particle
     * and one status particle per visible side each call.
     */
    private void ambient(float t) {
        for (int s = 0; s < 2; s++) {
            if (shown[s] == null) continue;
            // aura particles while a gimmick is active
            if (scaleOf(s, t) > .6f && gimDisp[s] != 0) {
                int gc = gimDisp[s] == 1 ? typeRgb(gimText[s])
                        : gimDisp[s] == 2 ? (Math.random() < .5 ? 0xFF6AD5 : 0x6CC8FF)
                        : 0xFF3D5A;
                fx.emit(cxOf(s) + (float) (Math.random() - .5) * 70f,
                        feetY(s) - (float) Math.random() * 70f, 0f,
                        -18f - (float) Math.random() * 14f, .9f, 1.4f, 0f, gc, 2);
            }
            if (shown[s] == null || scaleOf(s, t) < .6f) continue;
            if (stDisp[s] == 0) continue;
            float x = cxOf(s) + (float) (Math.random() - .5) * 60f;
            float y = cyOf(s) + (float) (Math.random() - .3) * 30f;
            switch (stDisp[s]) {
                case 1 ->
                    fx.emit(x, y, (float) (Math.random() - .5) * 60f,
                            (float) (Math.random() - .5) * 60f, .5f, 3f, 0f, 0xFFD84A, 2);
                case 2 ->
                    fx.emit(x, y + 10f, 0f, -26f, .8f, 1.8f, 0f,
                            Math.random() < .5 ? 0xFF8A3D : 0xFFD84A, 2);
                case 3 ->
                    fx.emit(x, y + 10f, 0f, -14f, .9f, 1.3f, 0f, 0xB36BFF, 2);
                case 4 ->
                    fx.emit(x, y + 10f, 0f, -14f, .9f, 1.3f, 0f, 0x9A3DD6, 3);
                case 5 -> {
                    // Sleep adds a floating "z" on about one call in four.
                    if (Math.random() < .25) {
                        addFloat("z", cxOf(s) + 20f, baseY(s) + 10f, 0xDDE4FF, .8f, t);
                    }
                }
                default -> {
                }
            }
        }
    }

    private static String statName(int i) {
        // Indices 0-5 come from TbData.STAT, 6 is accuracy, and any higher index uses the evasion
        // label.
        return i < 6 ? TbData.STAT[i] : tr(i == 6 ? "bt_acc_s" : "bt_eva_s");
    }

    private void tween(float dt) {
        for (int s = 0; s < 2; s++) {
            // dynK closes 12% of the gap per unit of time; with dt capped at 3 by drawContent, the
            // factor never goes above 0.36.
            dynK[s] += (dynTo[s] - dynK[s]) * Math.min(1f, 0.12f * dt);
            if (shown[s] == null) continue;
            float d = hpTgt[s] - hpDisp[s];
            // The bar moves maxDisp / 36 per unit, at least 0.4, so a full bar empties in about 36
            // units; within one step of the target it snaps to it exactly.
            float step = Math.max(0.4f, maxDisp[s] / 36f) * dt;
            hpDisp[s] = Math.abs(d) <= step ? hpTgt[s] : hpDisp[s] + Math.signum(d) * step;
        }
    }

    private void runLater(float t) {
        // Iterates backward so that remove(i) does not skip the next entry; entries with volume 0
        // are dropped without playing.
        for (int i = later.size() - 1; i >= 0; i--) {
            Snd s = later.get(i);
            if (t >= s.at) {
                if (s.vol > 0) snd(s.id, s.vol, s.pitch);
                later.remove(i);
            }
        }
    }

    // ===== scene ===========================================================
    private static void ell(class_332 g, int cx, int cy, int rx, int ry, int col) {
        for (int dy = -ry; dy <= ry; dy++) {
            // Draws the ellipse as one horizontal span per row, with half-width rx * sqrt(1 -
            // dy²/ry²); the callers in this file always pass ry of at least 1.
            int hw = (int) Math.round(rx * Math.sqrt(1 - (double) dy * dy / ((double) ry * ry)));
            g.method_25294(cx - hw, cy + dy, cx + hw, cy + dy + 1, col);
        }
    }

    private static void cf(class_332 g, int x1, int y1, int x2, int y2, int col, int minX, int maxX) {
        // Clips a span to the scene's horizontal range, so clouds drifting past the edge are cut
        // off instead of spilling over the frame.
        x1 = Math.max(x1, minX);
        x2 = Math.min(x2, maxX);
        if (x2 > x1) g.method_25294(x1, y1, x2, y2, col);
    }

    /**
     * A small chevron arrow built from fills, with a 1px shadow. {@code up} true = pointing up.
     */
    private static void arrow(class_332 g, int cx, int y, boolean up, int col, int a) {
        int c = Ui.argb(col, a);
        int sh = Ui.argb(0x000000, a / 2);
        // The shadow pass is drawn first at a 1 px offset at half alpha, so the coloured pass
        // covers it except along the bottom-right.
        for (int pass = 0; pass < 2; pass++) { // shadow first (1px down-right)
            int o = pass == 0 ? 1 : 0, cc = pass == 0 ? sh : c;
            if (up) {
                for (int i = 0; i < 4; i++) g.method_25294(
                        cx - i + o, y + i + o, cx + i + 1 + o, y + i + 1 + o, cc);
                g.method_25294(cx - 1 + o, y + 4 + o, cx + 2 + o, y + 8 + o, cc); // stem
            } else {
                g.method_25294(cx - 1 + o, y + o, cx + 2 + o, y + 4 + o, cc); // stem
                for (int i = 0; i < 4; i++) g.method_25294(
                        cx - (3 - i) + o, y + 4 + i + o, cx + (3 - i) + 1 + o, y + 5 + i + o, cc);
            }
        }
    }

    private static int hpRgb(float f) {
        // The bar is green above 50% and yellow above 20%, red otherwise.
        return f > 0.5f ? 0x4CD964 : f > 0.2f ? 0xFFD166 : 0xFF5A5A;
    }

    private void drawScene(class_332 g, float t) {
        // The scene is a 500x170 rectangle at px + 10, py + 8 in unscaled panel space;
        // drawContent's matrix handles the zoom.
        int x = px + 10, y = py + 8, r = x + 500;
        // scene frame
        g.method_25294(x - 2, y - 2, x + 500 + 2, y + 170 + 2, Ui.argb(accent, 200));
        g.method_25294(x - 1, y - 1, x + 500 + 1, y + 170 + 1, 0xFF05070F);
        // sky gradient above, ground gradient below
        g.method_25296(x, y, r, y + 92, 0xFF4F9BE6, 0xFFBFE3FF);
        g.method_25296(x, y + 92, r, y + 170, 0xFF63B650, 0xFF2D7633);
        for (int i = 0; i < 6; i++) // faint stripes across the ground
        {
            g.method_25294(x, y + 98 + i * 13, r, y + 98 + i * 13 + 5, 0x0EFFFFFF);
        }
        g.method_25294(x, y + 92, r, y + 93, 0x40FFFFFF);
        for (int i = 0; i < 3; i++) { // drifting clouds
            // The x offset (t * speed + i * 190) mod 620 minus 60 lets each cloud enter 60 px
            // before the left edge and leave 60 px past the right before it wraps; cf clips the
            // overhang.
            int cx = x - 60 + (int) ((t * (0.12f + i * 0.05f) + i * 190f) % 620f), cy = y + 14 + i * 22, w = 54 + i * 10;
            cf(g, cx + 6, cy - 3, cx + w - 6, cy, 0x90FFFFFF, x, r);
            cf(g, cx, cy, cx + w, cy + 6, 0x90FFFFFF, x, r);
            cf(g, cx + 8, cy + 6, cx + w - 8, cy + 8, 0x60FFFFFF, x, r);
        }

        // The enemy platform (s = 1) is drawn first, then the player's platform in front.
        for (int s = 1; s >= 0; s--) {
            int cx = Math.round(cxOf(s)), cy = Math.round(feetY(s)) + 2;
            int rx = s == 1 ? 64 : 86, ry = s == 1 ? 10 : 13;
            // platform under each side: shadow, rim, top and inner highlight
            ell(g, cx, cy + 3, rx + 2, ry, 0x55000000); // drop shadow
            ell(g, cx, cy + 2, rx, ry, 0xFF7E6338);      // rim
            ell(g, cx, cy, rx, ry, 0xFFA9895A);      // top
            ell(g, cx, cy - 1, rx - 14, ry - 3, 0xFFBFA06C);      // inner highlight

            if (shown[s] != null) {
                float sc = Math.min(1f, scaleOf(s, t));
                // A type-coloured shadow scales with the spawn size, capped at 1 so the overshoot
                // does not enlarge it.
                ell(g, cx, cy, Math.round((rx - 6) * sc), Math.max(2, Math.round((ry - 2) * sc)),
                        Ui.argb(typeColS(s), 55));
            }
            // hazards on THIS mon's side of the field
            if (rocksDisp[s]) // a scatter of little stones on the platform
            {
                for (int i = 0; i < 5; i++) {
                    // Five stones spaced a quarter of the platform radius apart, with small
                    // vertical and horizontal offsets from i % 3 and i % 2 so they do not line up.
                    int rxp = cx - rx / 2 + i * (rx / 4) + (i % 2) * 3, ryp = cy - 3 + (i % 3) * 3;
                    g.method_25294(rxp, ryp, rxp + 6, ryp + 5, 0xFF6F6A63);
                    g.method_25294(rxp + 1, ryp - 1, rxp + 5, ryp, 0xFF9C968C);
                    g.method_25294(rxp, ryp + 4, rxp + 6, ryp + 5, 0xFF3D3A36);
                }
            }
            for (int i = 0; i < spikesDisp[s]; i++) {
                // Layers 1 to 3 draw spikes at -22, 0 and +22 px from the platform centre.
                int sxp = cx - 22 + i * 22, syp = cy + 2; // one spike per layer
                for (int r2 = 0; r2 < 5; r2++) {
                    g.method_25294(sxp - r2, syp - 5 + r2, sxp + r2 + 1, syp - 4 + r2, 0xFF2A2630);
                }
                g.method_25294(sxp, syp - 5, sxp + 1, syp - 4, 0xFFDDDDDD);
            }
        }

        // weather overlay on top of the scene
        drawWeather(g, t, x, y, r);
    }

    /**
     * A tinted wash and particles over the whole scene for the current weather.
     */
    private void drawWeather(class_332 g, float t, int x, int y, int r) {
        // Weather 0 draws nothing. Values 1-3 have their own overlay, and every other value uses
        // the flake overlay.
        if (weatherDisp == 0) {
            return;
        }
        switch (weatherDisp) {
            case 1 -> { // sunny: a warm bloom and a pulsing sun
                // The wash alpha swings between 12 and 24 on a slow sine, and the bottom colour
                // uses half of it.
                int pulse = 18 + (int) (Math.sin(t * 0.08f) * 6);
                g.method_25296(x, y, r, y + 170,
                        Ui.argb(0xFFB020, pulse), Ui.argb(0xFFD84A, pulse / 2));
                int cx = r - 50, cy = y + 24;
                ell(g, cx, cy, 20 + (int) (Math.sin(t * 0.1f) * 2), 20, Ui.argb(0xFFE680, 90));
                ell(g, cx, cy, 13, 13, Ui.argb(0xFFF3B0, 200));
            }
            case 2 -> { // falling streaks
                g.method_25294(x, y, r, y + 170, Ui.argb(0x203050, 55));
                for (int i = 0; i < 46; i++) {
                    // Each of the 46 streaks gets its own fixed offset, and t moves it across the
                    // scene, wrapping modulo the 500x170 size; streaks fall faster (9 per unit)
                    // than they drift (2.4).
                    int rx = x + (int) ((i * 53 + t * 2.4f) % 500f);
                    int ry = y + (int) ((i * 37 + t * 9f + i * 11) % 170f);
                    g.method_25294(rx, ry, rx + 1, ry + 6, Ui.argb(0xBFE3FF, 150));
                }
            }
            case 3 -> { // sandstorm
                g.method_25294(x, y, r, y + 170, Ui.argb(0xC8A860, 55));
                for (int i = 0; i < 40; i++) {
                    int rx = x + (int) ((i * 59 + t * 7f) % 500f);
                    // Sand specks stay in the lower 130 px of the scene and drift faster sideways
                    // than rain, with a small sine bob per speck.
                    int ry = y + 40 + (int) ((i * 29 + Math.sin(t * 0.1f + i) * 6 + 170) % 130);
                    g.method_25294(rx, ry, rx + 2, ry + 1, Ui.argb(0xE8D8A0, 170));
                }
            }
            default -> { // drifting pale flakes
                g.method_25294(x, y, r, y + 170, Ui.argb(0xE8F6FF, 40));
                for (int i = 0; i < 36; i++) {
                    int rx = x + (int) ((i * 61 + t * 0.9f + Math.sin(t * 0.07f + i) * 8 + 500) % 500f);
                    int ry = y + (int) ((i * 31 + t * 2.2f) % 170f);
                    g.method_25294(rx, ry, rx + 2, ry + 2, 0xE6FFFFFF);
                }
            }
        }
    }

    /**
     * Applies the pending form change of side {@code s}: model, stats, types,
     * ability name, form label and HP, with a flash and the mon's cry.
     */
    private void swapForm(int s) {
        MiniBattle.Ev ev = morphEv[s];
        // The flag is set before the null check, so a missing event is not retried on every frame.
        morphSwap[s] = true;
        if (ev == null) return;
        if (ev.view != null) viewDisp[s] = ev.view;
        // lastT stands for the current time here because swapForm runs from the draw pass, not
        // from begin.
        statFloats(s, statDisp[s].clone(), ev.st, lastT);
        if (ev.st != null) statDisp[s] = ev.st.clone();
        if (ev.types != null) typesDisp[s] = ev.types.clone();
        if (!ev.text2.isEmpty()) abNameDisp[s] = ev.text2;
        formDisp[s] = ev.text;
        // ev.b and ev.c are the new maximum and current HP, and the bar snaps to them without a
        // tween.
        maxDisp[s] = ev.b;
        hpMem.put(ev.mon, (float) ev.c);
        hpDisp[s] = hpTgt[s] = ev.c;
        fx.burst(cxOf(s), cyOf(s), 0xFFFFFF, 30, 130f);
        Sfx.cry(ev.mon.sp, 0.6f, 1.1f);
    }

    private void drawModels(class_332 g, float t) {
        for (int s = 0; s < 2; s++) {
            // Skips sides without a running form change and sides whose change has already been
            // applied.
            if (morphAt[s] <= -50f || morphSwap[s]) continue;
            if (t - morphAt[s] >= 11f) {
                swapForm(s);
            }
        }
        // The player is normally drawn on top; while the enemy jumps at the player, the order
        // flips so the attacker stays in front.
        int[] ord = lunging(1, t) ? new int[]{0, 1} : new int[]{1, 0};
        for (int s : ord) {
            if (shown[s] == null) continue;
            int[] b = boxOf(s, t);
            // Sprites under 6 px in either dimension, such as at the start of a spawn, are
            // skipped.
            if (b[2] < 6 || b[3] < 6) continue;
            float bob = (float) Math.sin(t * 0.16f + s * 1.7f) * 1.6f;
            class_2487 v = viewDisp[s] != null ? viewDisp[s] : shown[s].view;
            // These static PokeView flags apply only to this draw; the finally block resets them
            // even if drawModel throws.
            PokeView.battlePose = true;
            PokeView.clipTop = py + 8;
            try {
                float ck = (t - mvAt) / 30f;
                // flickering afterimages fanning out around the user of this move effect
                if (mvCat == 2 && mvFx == 3 && mvSide == s && ck > 0f && ck < 1f) {
                    float sp = (float) Math.sin(Math.PI * Math.min(1f, ck * 1.1f));
                    for (int i = 0; i < 3; i++) {
                        if (((int) (t * 0.9f) + i) % 3 != 0 && ck <= 0.88f) {
                            int ox = Math.round((i % 2 == 0 ? -1 : 1) * (26f + i / 2 * 26f) * sp);
                            int oy = (i % 3 - 1) * 5;
                            PokeView.drawModel(g, v, b[0] + ox, b[1] + oy + Math.round(bob),
                                    b[2], b[3], t, true, false, s == 0 ? 215f : 35f, 4f, 8);
                        }
                    }
                }
                PokeView.drawModel(g, v, b[0], b[1] + Math.round(bob), b[2], b[3], t,
                        true, false, s == 0 ? 215f : 35f, 4f, 8);
            } finally {
                PokeView.battlePose = false;
                PokeView.clipTop = Integer.MIN_VALUE;
            }
        }
    }

    // ===== info boxes =========================================================
    private void drawInfo(class_332 g, int s, int x, int y, int w, int h, float t) {
        MiniBattle.Mon m = shown[s];
        if (m == null) return;
        // The box starts sliding in 6 units after the spawn and takes 12 units to arrive; until
        // then nothing is drawn.
        float k = Ui.ease((t - inAt[s] - 6f) / 12f); // slide-in progress
        if (k <= 0) return;
        int al = (int) (255 * k);
        // It slides in from 14 px toward the outer edge: leftward offset for the enemy box,
        // rightward for the player's.
        x += Math.round((1f - k) * (s == 1 ? -14f : 14f));
        int tc = typeColS(s);

        // box with a type-coloured bar + soft type wash
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(0x05070F, Math.min(255, al)));
        g.method_25294(x, y, x + w, y + h, Ui.argb(0x131A2E, Math.min(255, al)));
        g.method_25296(x, y, x + w, y + h, Ui.argb(tc, (int) (56 * k)), 0x131A2E);
        g.method_25294(x, y, x + 3, y + h, Ui.argb(tc, al));
        g.method_25294(x, y + h - 1, x + w, y + h, Ui.argb(0xFFFFFF, (int) (30 * k)));

        // name (with form), gimmick tag and level
        String lv = "Lv" + m.lv;
        int lw = tw(lv, 0.8f);
        String gl = gimLabel(s);
        int gw = gl.isEmpty() ? 0 : tw(gl, 0.6f) + 8;
        // The name's width budget leaves room for the level text and, when present, the gimmick
        // tag plus its padding.
        fit(g, formDisp[s].isEmpty() ? m.name : m.name + " \u00b7 " + formDisp[s],
                x + 8, y + 5, Ui.argb(0xFFFFFF, al), 0.95f,
                w - 20 - lw - gw, true);
        if (gw > 0) {
            int gc = gimDisp[s] == 1 ? typeRgb(gimText[s])
                    : gimDisp[s] == 2 ? 0xFF6AD5 : 0xFF3D5A;
            int gx = x + w - 12 - lw - gw;
            g.method_25294(gx, y + 5, gx + gw, y + 14, Ui.argb(gc, (int) (210 * k)));
            ctr(g, gl, gx + gw / 2, y + 7, Ui.argb(0x0B0F1C, al), 0.6f, false);
        }
        tx(g, lv, x + w - 8 - lw, y + 6, Ui.argb(0xFFD166, al), 0.8f, true);

        // HP label and bar
        float f = Math.max(0f, Math.min(1f, hpDisp[s] / Math.max(1, maxDisp[s])));
        tx(g, "HP", x + 8, y + 20, Ui.argb(0xFFB347, al), 0.65f, false);
        bar(g, x + 24, y + 19, w - 32, 6, f, hpRgb(f));

        int ry = y + (s == 1 ? 31 : 41);
        int cx = x + 8;
        // The enemy box shows one pip per foe, with the first enemyLeft lit red, instead of exact
        // HP, and the status chips start after the pips.
        if (s == 1) { // opponent: one pip per party member, lit while still left
            for (int i = 0; i < count; i++) {
                int bx = x + 8 + i * 9;
                int bc = i < enemyLeft ? 0xFF5A5A : 0x4A5270;
                g.method_25294(bx + 1, ry, bx + 5, ry + 6, Ui.argb(bc, al));
                g.method_25294(bx, ry + 1, bx + 6, ry + 5, Ui.argb(bc, al));
                g.method_25294(bx, ry + 3, bx + 6, ry + 4, Ui.argb(0xFFFFFF, al / 2)); // ball line
            }
            cx = x + 8 + count * 9 + 6;
        } else { // own side: exact HP
            String hp = Math.round(hpDisp[s]) + "/" + maxDisp[s];
            tx(g, hp, x + w - 8 - tw(hp, 0.8f), y + 29,
                    Ui.argb(0xDDE4FF, al), 0.8f, true);
        }

        // status + stages
        if (stDisp[s] != 0 || cfDisp[s]) {
            // When confused, a chip for code 7 follows the major status; a status of 0 is skipped
            // in the loop, so confusion alone shows one chip.
            int[] list = cfDisp[s] ? new int[]{stDisp[s], 7} : new int[]{stDisp[s]};
            for (int stv : list) {
                if (stv == 0) continue;
                String lab = statusTag(stv);
                int cw = tw(lab, 0.65f) + 6;
                // Chips that would run past the right edge of the box are dropped, along with
                // everything after them.
                if (cx + cw > x + w - 6) break;
                int cc = statusCol(stv);
                g.method_25294(cx, ry - 1, cx + cw, ry + 7, Ui.argb(cc, (int) (200 * k)));
                tx(g, lab, cx + 3, ry + 1, Ui.argb(0x10141F, al), 0.65f, false);
                cx += cw + 2;
            }
        }
        // Stage chips start at index 1, so index 0 of stageDisp never shows here; the first chip
        // that does not fit ends the whole method.
        for (int i = 1; i < 8; i++) {
            int v = stageDisp[s][i];
            if (v == 0) continue;
            String lab = statName(i) + (v > 0 ? "+" : "") + v;
            int cw = tw(lab, 0.6f) + 4;
            if (cx + cw > x + w - 6) return;
            int cc = v > 0 ? 0x6CFF9A : 0xFF6A6A;
            g.method_25294(cx, ry - 1, cx + cw, ry + 7, Ui.argb(cc, (int) (70 * k)));
            g.method_25294(cx, ry - 1, cx + 1, ry + 7, Ui.argb(cc, al));
            tx(g, lab, cx + 3, ry + 1, Ui.argb(cc, al), 0.6f, false);
            cx += cw + 2;
        }
    }

    /**
     * Effekte über dem Kampffeld: Treffer-Blitz, Status-Aura, Verwandlung,
     * Werte-Pfeile, Angriffs-Animation, Statusmarker und das Fähigkeits-/Item-Popup.
     */
    private void drawEffects(class_332 g, float t) {
        // Treffer-Blitz, Aura, Verwandlung und Werte-Pfeile
        for (int s = 0; s < 2; s++) {
            // A white ellipse flashes for 9 units after flashAt, fading from alpha 110.
            float a = t - flashAt[s];
            if (a >= 0 && a < 9 && shown[s] != null) {
                int al = (int) (110 * (1 - a / 9f));
                ell(g, Math.round(cxOf(s)), Math.round(cyOf(s)), 34, 26, Ui.argb(0xFFFFFF, al));
            }
            float k = (t - auraAt[s]) / 16f;
            if (k >= 0 && k <= 1 && shown[s] != null) {
                // The aura ring grows from 26x20 to 60x42 over 16 units while fading from alpha
                // 70.
                int rx = 26 + Math.round(k * 34), ry = 20 + Math.round(k * 22);
                ell(g, Math.round(cxOf(s)), Math.round(cyOf(s)), rx, ry,
                        Ui.argb(auraCol[s], (int) (70 * (1 - k))));
            }
            // Verwandlung: Leuchten um den Sprite
            float mk = (t - morphAt[s]) / 32f;
            if (mk >= 0 && mk <= 0.7f && shown[s] != null) {
                int[] b = boxOf(s, t);
                // The glow is strongest at 34% of the form change, the same point where the sprite
                // is smallest, and is gone by 70%.
                float pk = Math.max(0, 1 - Math.abs(mk - 0.34f) / 0.34f);
                int mxp = b[0] + b[2] / 2, myp = b[1] + b[3] / 2;
                ell(g, mxp, myp, Math.max(4, b[2] / 2 + 3), Math.max(4, b[3] / 2 + 2),
                        Ui.argb(0xFFFFFF, Math.round(235 * pk)));
                ell(g, mxp, myp, Math.max(4, b[2] / 2 + 12), Math.max(4, b[3] / 2 + 9),
                        Ui.argb(typeColS(s), Math.round(70 * pk)));
            }
            float ak = (t - arrowAt[s]) / 22f;
            if (ak >= 0 && ak <= 1 && shown[s] != null) {
                int n = arrowN[s];
                for (int i = 0; i < n; i++) {
                    // Each arrow starts 0.1 later than the one before it and travels 52 px over
                    // the 22 units, fading out in its last stretch. With n = 3 they sit at -14, 0
                    // and +14 px around the centre.
                    float kk = Math.max(0, Math.min(1, ak * 1.25f - i * 0.1f));
                    int ax = Math.round(cxOf(s) + (i - (n - 1) / 2f) * 14);
                    int ay = arrowUp[s] ? Math.round(feetY(s) - 10 - kk * 52)
                            : Math.round(baseY(s) + 6 + kk * 52);
                    int al = (int) (255 * Math.min(1, (1 - kk) * 2.2f));
                    arrow(g, ax, ay, arrowUp[s], arrowUp[s] ? 0x6CFF9A : 0xFF6A6A, al);
                }
            }
        }
        drawMove(g, t);

        // ---- Statusmarker pro Seite ----
        for (int s = 0; s < 2; s++) {
            // Markers wait until the sprite is at least 30% grown.
            if (shown[s] == null || scaleOf(s, t) < 0.3f)
                continue;
            int cx = Math.round(cxOf(s)), cy = Math.round(cyOf(s));
            // Dynamax-Aura
            if (gimDisp[s] == 4) {
                int pulse = 26 + (int) (Math.sin(t * 0.15f) * 10);
                ell(g, cx, cy, Math.round(baseW(s) / 2f * dynK[s]) + 6,
                        Math.round(baseH(s) / 2f * dynK[s]) + 2,
                        Ui.argb(0xFF3D5A, pulse));
            }
            // Gimmick 1: Rauten in Typfarbe
            if (gimDisp[s] == 1) {
                int tc = typeRgb(gimText[s]);
                for (int i = 0; i < 5; i++) {
                    int dx = cx + (i - 2) * 9;
                    // Five diamonds form a shallow V above the sprite, the outer ones 3 px lower
                    // per step from the centre, each bobbing up to 1.5 px.
                    int dy = baseY(s) + 2 + Math.abs(i - 2) * 3
                            + (int) (Math.sin(t * 0.2f + i) * 1.5);
                    diamond(g, dx, dy, 3, Ui.argb(tc, 235));
                    diamond(g, dx, dy, 1, 0xFFFFFFFF);
                }
            }
            // Status 6 oder Aussetzen der Art 3: Hülle mit Glanzlicht
            if (stDisp[s] == 6 || (cantAt[s] > -50 && cantKind[s] == 3
                    && t - cantAt[s] < 18f)) {
                int rx = baseW(s) / 2 - 10, ry = baseH(s) / 2 - 4;
                ell(g, cx, cy, rx, ry, Ui.argb(0x8FE6FF, 70));
                g.method_25294(cx - rx + 8, cy - ry + 6, cx - rx + 11, cy - ry + 18,
                        Ui.argb(0xFFFFFF, 160));
                g.method_25294(cx - rx + 8, cy - ry + 6, cx - rx + 18, cy - ry + 8,
                        Ui.argb(0xFFFFFF, 160));
            }
            // Verwirrung: rotierende Sterne
            if (cfDisp[s]) {
                for (int i = 0; i < 3; i++) {
                    double a = t * 0.18 + i * 2.094;
                    int sxp = cx + (int) (Math.cos(a) * 24);
                    int syp = baseY(s) + 6 + (int) (Math.sin(a) * 5);
                    g.method_25294(sxp - 2, syp - 1, sxp + 3, syp + 2, 0xFFFFD84A);
                    g.method_25294(sxp - 1, syp - 2, sxp + 2, syp + 3, 0xFFFFD84A);
                }
            }
            // Schilde: vertikale Lichtstreifen
            if (scrDisp[s] != 0) {
                for (int b = 0; b < 2; b++) {
                    if ((scrDisp[s] & (1 << b)) == 0)
                        continue;
                    int col = b == 0 ? 0x4FA3FF : 0xFFD84A;
                    // The two screen bars sit beside the sprite, on the right of the player and
                    // the left of the enemy, 6 px apart.
                    int x0 = cx + (s == 0 ? 54 + b * 6 : -60 - b * 6);
                    int pulse = 30 + (int) (Math.sin(t * 0.12f + b) * 10);
                    g.method_25296(x0, baseY(s) + 6, x0 + 3, baseY(s) + baseH(s),
                            Ui.argb(col, pulse + 40), Ui.argb(col, pulse));
                }
            }
            // Aussetzen der Art 1: Zickzack-Blitz über dem Sprite
            float ca = t - cantAt[s];
            if (ca >= 0 && ca < 18 && cantKind[s] == 1) {
                // Seeding with floor(t * 1.2) + s keeps the bolt shape steady for about 0.8 units
                // and gives each side a different one.
                Random rr = new Random((long) (t * 1.2f) + s);
                int px0 = cx, py0 = baseY(s) - 4;
                for (int sg = 0; sg < 6; sg++) {
                    int nx = cx + rr.nextInt(41) - 20, ny = py0 + 16 + rr.nextInt(6);
                    line(g, px0, py0, nx, ny, 2, 0xFFFFE680);
                    px0 = nx;
                    py0 = ny;
                }
            }
        }

        // Fähigkeits-/Item-Popup (fährt seitlich ein)
        if (popAt > -50) {
            float a = t - popAt;
            if (a < 26) {
                // The popup slides in over 6 units, holds, and fades out over units 20 to 26.
                float k = Ui.ease(Math.min(1, a / 6f)) * (a > 20 ? 1 - (a - 20) / 6f : 1);
                int w = 150, h = 16;
                int bx = popSide == 1 ? (px + 26) : (px + 296);
                int by = popSide == 1 ? (py + 62) : (py + 100);
                bx += Math.round((1 - k) * (popSide == 1 ? -20 : 20));
                int col = popKind == 0 ? 0xFFD166 : 0x6CC8FF;
                int al = (int) (255 * Math.max(0, k));
                g.method_25294(bx - 1, by - 1, bx + w + 1, by + h + 1, Ui.argb(col, al));
                g.method_25294(bx, by, bx + w, by + h, Ui.argb(0x0E1325, al));
                g.method_25294(bx, by, bx + 3, by + h, Ui.argb(col, al));
                String head = popKind == 0 ? tr("bt_pop_ab") : tr("bt_pop_it");
                int hw = tw(head, 0.6f);
                tx(g, head, bx + 7, by + 5, Ui.argb(col, al), 0.6f, false);
                fit(g, popText, bx + 11 + hw, by + 4, Ui.argb(0xFFFFFF, al), 0.75f, w - 16 - hw, true);
            }
        }
    }

    // Linie aus Quadraten der Breite w
    private static void line(class_332 g, float x1, float y1, float x2, float y2, int w, int col) {
        // Squares are placed at most w - 1 px apart along the longer axis. Example: (0,0) to
        // (20,10) with w = 2 gives n = 20, so 21 squares.
        int n = Math.max(1, (int) (Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / Math.max(1, w - 1)));
        int o = w / 2;
        for (int i = 0; i <= n; i++) {
            int x = Math.round(x1 + (x2 - x1) * i / n), y = Math.round(y1 + (y2 - y1) * i / n);
            g.method_25294(x - o, y - o, x - o + w, y - o + w, col);
        }
    }

    // Gefüllte Raute mit Radius r
    private static void diamond(class_332 g, int cx, int cy, int r, int col) {
        // Each row's half-width is r minus the row's distance from the centre, which gives a
        // filled diamond 2r + 1 px tall.
        for (int i = -r; i <= r; i++) {
            int hw = r - Math.abs(i);
            g.method_25294(cx - hw, cy + i, cx + hw + 1, cy + i + 1, col);
        }
    }

    /**
     * Ton und Effekt einer Statusattacke, je nach Art in ev.b.
     */
    private void statusUse(MiniBattle.Ev ev, int s, int col, float t) {
        float x = cxOf(s), y = cyOf(s);
        switch (ev.b) {
        case 2:
            snd("block.note_block.bass", 0.35f, 0.8f);
            sndLater(t, 8, "entity.evoker.cast_spell", 0.25f, 1.5f);
            break;
        case 3:
            snd("entity.illusioner.mirror_move", 0.5f, 1.2f);
            sndLater(t, 9, "entity.illusioner.cast_spell", 0.3f, 1.6f);
            sndLater(t, 20, "entity.illusioner.mirror_move", 0.3f, 1.7f);
            fx.ring(x, y, 0xFFFFFF, 20, 80);
            break;
        case 4:
            // Effect 4 also starts the shrink animation in formScale.
            miniAt[s] = t;
            snd("entity.puffer_fish.blow_out", 0.5f, 1.5f);
            sndLater(t, 14, "entity.puffer_fish.blow_up", 0.3f, 1.8f);
            fx.ring(x, y, col, 22, 120);
            break;
        case 5:
            snd("block.amethyst_block.chime", 0.4f, 1.4f);
            break;
        case 6:
            snd("entity.wind_charge.wind_burst", 0.3f, 1.3f);
            sndLater(t, 9, "block.sand.break", 0.4f, 0.8f);
            break;
        case 7:
            snd("block.beacon.power_select", 0.35f, 1.7f);
            sndLater(t, 5, "item.shield.block", 0.3f, 1.4f);
            fx.ring(x, y, col, 24, 90);
            break;
        case 8:
            snd("entity.warden.sonic_charge", 0.2f, 1.8f);
            sndLater(t, 6, "block.note_block.bell", 0.35f, 1.1f);
            sndLater(t, 12, "block.note_block.bell", 0.3f, 0.9f);
            break;
        case 9:
            snd("entity.wind_charge.wind_burst", 0.4f, 1.6f);
            sndLater(t, 6, "entity.bat.takeoff", 0.3f, 1.6f);
            break;
        case 10:
            snd("block.beacon.activate", 0.3f, 1.4f);
            // Effect 10 rings the centre of the scene instead of the user.
            fx.ring(px + 10 + 250, py + 8 + 30, col, 30, 160);
            break;
        case 11:
            snd("block.respawn_anchor.charge", 0.25f, 2.0f);
            sndLater(t, 14, "block.note_block.pling", 0.4f, 1.9f);
            break;
        case 12:
            snd("block.note_block.chime", 0.35f, 1.2f);
            sndLater(t, 5, "block.note_block.chime", 0.35f, 1.5f);
            sndLater(t, 10, "block.note_block.chime", 0.35f, 1.8f);
            sndLater(t, 15, "block.note_block.chime", 0.35f, 2.0f);
            break;
        // Unlisted effect ids get the aura ring around the user, drawn by drawEffects for 16
        // units.
        default:
            auraAt[s] = t;
            auraCol[s] = col;
            fx.ring(x, y, col, 20, 70);
            sndLater(t, 4, "block.note_block.chime", 0.3f, 1.7f);
            snd("block.beacon.power_select", 0.3f, 1.5f);
            break;
        }
    }

    /** Farbe des Effektrauchs passend zum Angriff. */
    private int smokeCol() {
        // Picks the smoke colour for status effect 6 by mvKey, the text of the move event; other
        // keys get grey.
        switch (mvKey) {
        case "sandattack":
            return 0xC9A65A;
        case "flash":
            return 0xFFFFFF;
        case "kinesis":
            return 0xB36BFF;
        case "sweetscent":
            return 0xFF9AC8;
        default:
            return 0x7A7A86;
        }
    }

    // ===================================================================
    // Angriffs-Animationen
    // ===================================================================

    /**
     * Pro Typ-Gruppe ein eigener Ablauf: Ladung an der Angreiferseite,
     * Flug zum Ziel und Wirkung am Ziel.
     */
    private void drawMove(class_332 g, float t) {
        if (mvAt < -50)
            return;
        // Status moves with an effect id go entirely to drawStatusFx.
        if (mvCat == 2 && mvFx != 0) {
            drawStatusFx(g, t);
            return;
        }
        float dur = (mvCat == 0 ? 20f : 25f);
        float k = (t - mvAt) / dur;
        // Nothing is drawn before the start, after 110% of the duration, or when the move does not
        // target the other side.
        if (k < 0 || k > 1.1f || !mvFoe)
            return;
        int from = mvSide, to = 1 - mvSide;
        int col = typeRgb(mvType);
        float ax = cxOf(from), ay = cyOf(from), bx = cxOf(to), by = cyOf(to);

        // Kontaktangriff: Staub am Angreifer, Wirkung direkt am Ziel
        if (mvCat == 0) {
            // Contact timeline over 20 units: dust and sparks at the attacker until 60%, impact
            // rays at the target from 52% to 80%, scratch marks from 55% to the end.
            float kk = Math.min(1, k);
            int[] bb = boxOf(from, t);
            // Staub und Funken am Angreifer
            if (kk < 0.6f) {
                fx.emit(bb[0] + bb[2] / 2f, bb[1] + bb[3] - 6,
                        (from == 0 ? -1 : 1) * 36, 6, 0.45f, 3f, 0, 0xD9C9A8, 3);
                fx.emit(bb[0] + bb[2] / 2f, bb[1] + bb[3] / 2f, 0, 0, 0.3f, 4f, 0, col, 2);
            }
            // Einschlagstrahlen am Ziel
            if (kk >= 0.52f && kk < 0.8f) {
                float sk = (kk - 0.52f) / 0.28f;
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + 0.3;
                    // The rays grow outward with sk: the inner end moves from 6 to 14 px and the
                    // outer end from 12 to 42 px, while fading.
                    float r1 = 6 + sk * 8, r2 = 12 + sk * 30;
                    line(g, bx + (float) Math.cos(a) * r1, by + (float) Math.sin(a) * r1,
                            bx + (float) Math.cos(a) * r2, by + (float) Math.sin(a) * r2,
                            i % 2 == 0 ? 3 : 2, Ui.argb(i % 2 == 0 ? 0xFFFFFF : col, Math.round(255 * (1 - sk))));
                }
            }
            // Kratzspuren am Ziel
            if (kk > 0.55f && kk < 1) {
                float sk = (kk - 0.55f) / 0.45f;
                for (int i = 0; i < 3; i++) {
                    // Each of the three scratches starts a quarter step later and grows to full
                    // length at 1.6 times the phase speed.
                    float l = Math.max(0, Math.min(1, sk * 1.6f - i * 0.25f));
                    if (l <= 0)
                        continue;
                    int ox = Math.round(bx - 22 + i * 14), oy = Math.round(by - 22);
                    line(g, ox, oy, ox + 18 * l, oy + 40 * l, 3, Ui.argb(col, 230));
                    line(g, ox, oy, ox + 18 * l, oy + 40 * l, 1, 0xFFFFFFFF);
                }
            }
            return;
        }

        // Phase 1: Ladung (0..0.28)
        if (k < 0.28f) {
            // For the first 28% of the duration an orb charges at the user, its radius growing
            // from 3 to 13 px.
            float kc = k / 0.28f;
            int r = 3 + Math.round(kc * 10);
            int ox = Math.round(ax), oy = Math.round(ay);
            ell(g, ox, oy, r + 6, r + 6, Ui.argb(col, 60));
            ell(g, ox, oy, r + 2, r + 2, Ui.argb(col, 140));
            ell(g, ox, oy, r, r, Ui.argb(col, 230));
            ell(g, ox, oy, Math.max(1, r / 2), Math.max(1, r / 2), 0xFFFFFFFF);
            return;
        }
        // The rest of the animation runs on kk, which rescales the remaining 72% to 0..1.
        float kk = Math.min(1, (k - 0.28f) / 0.72f);

        switch (grp(mvType)) {
        case 1: // Blitz: Zickzack zum Ziel, danach Einschläge
            if (kk > 0.15f && kk < 0.8f) {
                // Seeding with floor(t * 1.6) lets the bolt redraw its zigzag about every 0.6
                // units.
                Random rr = new Random((long) (t * 1.6f));
                float px0 = ax, py0 = ay;
                int segs = 7;
                for (int sg = 1; sg <= segs; sg++) {
                    float f = (float) sg / segs;
                    float nx = ax + (bx - ax) * f;
                    // The last segment has no jitter, so the bolt always ends on the target's
                    // centre.
                    float ny = ay + (by - ay) * f + (sg == segs ? 0 : rr.nextInt(31) - 15);
                    line(g, px0, py0, nx, ny, 4, Ui.argb(0xFFD84A, 130));
                    line(g, px0, py0, nx, ny, 2, 0xFFFFFFFF);
                    px0 = nx;
                    py0 = ny;
                }
            }
            if (kk > 0.5f) {
                for (int i = 0; i < 2; i++) {
                    int xx = Math.round(bx + (i == 0 ? -14 : 16));
                    line(g, xx, baseY(to) - 10, xx - 4, Math.round(by) + 10, 2, Ui.argb(0xFFE680, 200));
                }
            }
            break;
        case 4: // Spiralpartikel fliegen zum Ziel
            for (int i = 0; i < 8; i++) {
                // Eight particles, each 0.04 behind the one before it, travel along the path while
                // circling 9 px around it.
                float f = Math.max(0, Math.min(1, kk * 1.3f - i * 0.04f));
                if (f <= 0 || f >= 1)
                    continue;
                double a = f * 9 + i;
                int xx = Math.round(ax + (bx - ax) * f + (float) Math.cos(a) * 9);
                int yy = Math.round(ay + (by - ay) * f + (float) Math.sin(a) * 9);
                g.method_25294(xx - 2, yy - 1, xx + 3, yy + 2, Ui.argb(i % 2 == 0 ? 0x6CFF9A : 0x3DAA5A, 240));
                g.method_25294(xx - 1, yy - 2, xx + 2, yy + 3, Ui.argb(i % 2 == 0 ? 0x6CFF9A : 0x3DAA5A, 240));
            }
            break;
        case 5: // Kristalle fallen aufs Ziel
            for (int i = 0; i < 6; i++) {
                // Each crystal falls within its own half-length window, starting at 0.1 + 0.05 *
                // i, from 20 px above the target's box down to its centre.
                float f = Math.max(0, Math.min(1, (kk - 0.1f - i * 0.05f) / 0.5f));
                if (f <= 0 || f >= 1)
                    continue;
                int xx = Math.round(bx - 40 + i * 16), yy = Math.round(baseY(to) - 20 + (by - baseY(to) + 20) * f);
                diamond(g, xx, yy, 5, Ui.argb(0xBFF3FF, 230));
                diamond(g, xx, yy, 2, 0xFFFFFFFF);
            }
            if (kk < 0.5f)
                fx.emit(ax + (bx - ax) * kk * 2, ay, 0, 0, 0.4f, 3f, 0, 0x8FE6FF, 2);
            break;
        case 6: // Brocken fallen aufs Ziel
            for (int i = 0; i < 5; i++) {
                float f = Math.max(0, Math.min(1, (kk - 0.05f - i * 0.07f) / 0.4f));
                if (f <= 0 || f >= 1)
                    continue;
                // Using f * f makes the rocks fall faster as they drop.
                int xx = Math.round(bx - 36 + i * 18), yy = Math.round(baseY(to) - 30 + (by - baseY(to) + 30) * f * f);
                g.method_25294(xx - 5, yy - 5, xx + 5, yy + 5, 0xFF6F6A63);
                g.method_25294(xx - 5, yy - 5, xx + 3, yy - 3, 0xFF9C968C);
                g.method_25294(xx - 5, yy + 3, xx + 5, yy + 5, 0xFF3D3A36);
            }
            break;
        case 7:
        case 8: // Energiekugel mit Trabanten, danach Druckwelle am Ziel
        {
            // The orb reaches the target at kk = 0.8. Afterwards the shockwave grows and fades; at
            // kk = 1 its radius is 10 + 24 = 34 px and its alpha 120 - 76 = 44.
            float f = Math.min(1, kk * 1.25f);
            float ox = ax + (bx - ax) * f, oy = ay + (by - ay) * f;
            if (f < 1) {
                ell(g, Math.round(ox), Math.round(oy), 8, 8, Ui.argb(col, 110));
                ell(g, Math.round(ox), Math.round(oy), 5, 5, Ui.argb(col, 255));
                ell(g, Math.round(ox), Math.round(oy), 2, 2, 0xFFFFFFFF);
                for (int i = 0; i < 3; i++) {
                    double a = t * 0.5 + i * 2.094;
                    int mxp = Math.round(ox + (float) Math.cos(a) * 12), myp = Math.round(oy + (float) Math.sin(a) * 12);
                    g.method_25294(mxp - 1, myp - 1, mxp + 2, myp + 2, Ui.argb(col, 220));
                }
            } else {
                int rr = 10 + Math.round((kk - 0.8f) * 120);
                ell(g, Math.round(bx), Math.round(by), rr, (rr * 3) / 4,
                        Ui.argb(col, Math.max(0, 120 - Math.round((kk - 0.8f) * 380))));
            }
            break;
        }
        default: // Standard: Geschosse im Bogen mit Schweif
            for (int j = 0; j < 3; j++) {
                // The default animation runs on absolute time: three shots start 7, 8.6 and 10.2
                // units after mvAt and each flies for 12 units on an 18 px arc.
                float f = (t - mvAt - 7 - j * 1.6f) / 12f;
                if (f < 0 || f > 1)
                    continue;
                float ox = ax + (bx - ax) * f, oy = ay + (by - ay) * f - (float) Math.sin(Math.PI * f) * 18;
                int ix = Math.round(ox), iy = Math.round(oy);
                g.method_25294(ix - 4, iy - 4, ix + 4, iy + 4, Ui.argb(col, 120));
                g.method_25294(ix - 3, iy - 3, ix + 3, iy + 3, Ui.argb(col, 255));
                g.method_25294(ix - 1, iy - 1, ix + 1, iy + 1, 0xFFFFFFFF);
                // Group 2 leaves a rising yellow or orange trail; the other groups leave a trail
                // in the move's colour that drifts in random directions.
                int trail = grp(mvType) == 2 ? (Math.random() < 0.5 ? 0xFFD84A : 0xFF8A3D) : col;
                fx.emit(ox, oy, (float) (Math.random() - 0.5) * 24, grp(mvType) == 2 ? -18 : (float) (Math.random() - 0.5) * 24,
                        0.5f, 3f, 0, trail, 2);
            }
            break;
        }
    }

    private void drawStatusFx(class_332 g, float t) {
        // These lengths match what duration gives the move event for the same effect id, so the
        // animation ends when the event does.
        float dur = mvFx == 3 || mvFx == 4 ? 32
                : mvFx == 12 ? 28 : 24;
        float k = (t - mvAt) / dur;
        if (k < 0 || k > 1.05f) return;
        int from = mvSide, to = 1 - mvSide;
        int col = typeRgb(mvType);
        int ax = Math.round(cxOf(from));
        int ay = Math.round(cyOf(from));
        int bx = Math.round(cxOf(to));
        int by = Math.round(cyOf(to));
        float kk = Math.min(1f, k);
        switch (mvFx) {
            case 1, 5 -> {
                int c = mvFx == 5 ? 0x6CFF9A : col;
                // Effects 1 and 5 draw a pulsing aura around the user, effect 5 in green, while
                // particles rise from its feet.
                int rx = 28 + Math.round((float) Math.sin(kk * Math.PI) * 10);
                int ry = 22 + Math.round((float) Math.sin(kk * Math.PI) * 8);
                ell(g, ax, ay, rx, ry, Ui.argb(c, Math.round(70 * (1 - kk * 0.6f))));
                for (int i = 0; i < 3; i++) fx.emit(ax + (float) (Math.random() - 0.5) * 70, feetY(from) - 4,
                        0f, -55 - (float) Math.random() * 30, 0.8f, 1.3f, 0f,
                        Math.random() < 0.5 ? c : 0xFFFFFF, 2);
            }
            case 2 -> {
                for (int i = 0; i < 2; i++) fx.emit(bx + (float) (Math.random() - 0.5) * 60, baseY(to) + 4,
                        0f, 55 + (float) Math.random() * 25, 0.8f, 1.3f, 0f,
                        Math.random() < 0.5 ? 0x9A6BFF : col, 2);
                // two downward arrows sinking and fading at the target
                float lk = Math.max(0, Math.min(1, (kk - 0.25f) / 0.6f));
                if (lk > 0) for (int i = 0; i < 2; i++) {
                    int dir = i == 0 ? -1 : 1;
                    arrow(g, bx + dir * 12, Math.round(baseY(to) + 4 + lk * 46), false, 0xFF6A6A, Math.round(255 * (1 - lk)));
                }
                if (kk < 0.4f) fx.emit(ax + (bx - ax) * kk * 2.5f, ay + (by - ay) * kk * 2.5f, 0f, 0f, 0.4f, 3f, 0f, col, 2);
            }
            case 3 -> {
                if (kk < 0.25f) ell(g, ax, ay, 34, 26, Ui.argb(0xFFFFFF, Math.round(110 * (1 - kk / 0.25f))));
                for (int i = 0; i < 2; i++) {
                    float sx = ax + (float) (Math.random() - 0.5) * 120, sy = ay + (float) (Math.random() - 0.5) * 50;
                    fx.emit(sx, sy, (float) (Math.random() - 0.5) * 40, 0f, 0.4f, 3f, 0f, 0xDDEAFF, 2);
                }
            }
            case 4 -> {
                for (int i = 0; i < 2; i++) {
                    double a = Math.random() * Math.PI * 2;
                    fx.emit(ax + (float) Math.cos(a) * 46, ay + (float) Math.sin(a) * 36,
                            -(float) Math.cos(a) * 60, -(float) Math.sin(a) * 50, 0.5f, 2f, 0f,
                            Math.random() < 0.5 ? col : 0xFFFFFF, 2);
                }
            }
            case 6 -> {
                int c = smokeCol();
                if ("flash".equals(mvKey)) {
                    // The flash peaks at kk = 0.4 and is gone by 0.9, drawn as a white ellipse at
                    // the target without the smoke.
                    float fk = kk < 0.4f ? kk / 0.4f : Math.max(0f, 1f - (kk - 0.4f) / 0.5f);
                    ell(g, bx, by, 30 + Math.round(fk * 40), 24 + Math.round(fk * 30),
                            Ui.argb(0xFFFFFF, Math.round(220 * fk)));
                    break;
                }
                // smoke blobs travel from the user to the target on a slight arc,
                // grow on the way, then fade out.
                for (int i = 0; i < 7; i++) {
                    // Seven blobs leave the user 0.07 apart, travel on an arc with a wobble that
                    // fades as they go, grow from 4 to 13 px and fade out after kk = 0.75.
                    float f = Math.max(0f, Math.min(1f, kk * 1.5f - i * 0.07f));
                    if (f <= 0) continue;
                    float wob = (float) Math.sin(t * 0.3f + i * 1.7f) * 7f;
                    int ox = Math.round(ax + (bx - ax) * f + (i % 3 - 1) * 9f * f);
                    int oy = Math.round(ay + (by - ay) * f - (float) Math.sin(Math.PI * f) * 14f
                            + wob * (1 - f) + (i % 2 == 0 ? -1 : 1) * 8f * f);
                    int r = 4 + Math.round(f * 9f);
                    int al = Math.round(190 * (kk > 0.75f ? Math.max(0, 1 - (kk - 0.75f) / 0.3f) : 1));
                    ell(g, ox, oy, r + 2, r + 2, Ui.argb(c, al / 2));
                    ell(g, ox, oy, r, r, Ui.argb(c, al));
                }
            }
            case 7 -> {
                float pk = (float) Math.sin(Math.PI * kk);
                int rx = 46, ry = 40;
                // The ellipse reaches full size by a third of the way, and the six orbiting
                // diamonds follow a sine brightness that peaks at the midpoint.
                ell(g, ax, ay, Math.round(rx * (0.6f + 0.4f * Math.min(1f, kk * 3))),
                        Math.round(ry * (0.6f + 0.4f * Math.min(1f, kk * 3))), Ui.argb(col, Math.round(60 * pk)));
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3 + t * 0.05;
                    int hx0 = ax + (int) (Math.cos(a) * rx * 0.8f), hy0 = ay + (int) (Math.sin(a) * ry * 0.8f);
                    diamond(g, hx0, hy0, 3, Ui.argb(0xFFFFFF, Math.round(220 * pk)));
                }
            }
            case 8 -> {
                // kk split into 8 steps fires one ring per step, moving toward the target when the
                // move aims at the other side and staying on the user otherwise.
                int n = (int) (kk * 8);
                if (n != ringN && n < 8) {
                    ringN = n;
                    float f = mvFoe ? Math.min(1f, kk * 1.2f) : 0f;
                    fx.ring(ax + (bx - ax) * f, ay + (by - ay) * f, Math.random() < 0.5 ? col : 0xFFFFFF, 14, 55f + n * 6);
                }
            }
            case 9 -> {
                for (int i = 0; i < 16; i++) {
                    int yy = py + 8 + 8 + (i * 37) % 150, len = 24 + (i * 13) % 30;
                    int xx = px + 10 + 500 - Math.round((t * 22 + i * 53) % 560);
                    // The 16 streaks fade in during the first sixth and out over the last third,
                    // while sweeping right to left across the scene.
                    int al = Math.round(200 * Math.min(1f, (1 - kk) * 3) * Math.min(1f, kk * 6));
                    if (al > 0) g.method_25294(xx, yy, xx + len, yy + 1, Ui.argb(i % 3 == 0 ? col : 0xFFFFFF, al));
                }
            }
            case 11 -> {
                int cx = ax, cy = baseY(from) + 20;
                // The crosshair closes from radius 52 to 8 px, finishing at kk ≈ 0.77, and fades
                // after kk = 0.8.
                float r = 44f * (1 - Ui.ease(Math.min(1f, kk * 1.3f))) + 8;
                int al = Math.round(240 * (kk > 0.8f ? Math.max(0, 1 - (kk - 0.8f) / 0.25f) : 1));
                line(g, cx - r - 8, cy, cx - r + 6, cy, 2, Ui.argb(0xFF6A6A, al));
                line(g, cx + r - 6, cy, cx + r + 8, cy, 2, Ui.argb(0xFF6A6A, al));
                line(g, cx, cy - r - 8, cx, cy - r + 6, 2, Ui.argb(0xFF6A6A, al));
                line(g, cx, cy + r - 6, cx, cy + r + 8, 2, Ui.argb(0xFF6A6A, al));
                ell(g, cx, cy, Math.max(2, Math.round(r / 3)), Math.max(2, Math.round(r / 3)), Ui.argb(0xFFFFFF, al));
            }
            case 12 -> {
                int[] cc = {col, 0xFFFFFF, 0xFFD166, 0x6CC8FF};
                for (int i = 0; i < 8; i++) {
                    double a = t * 0.3 + i * Math.PI / 4;
                    int ox = ax + (int) (Math.cos(a) * 38), oy = ay + (int) (Math.sin(a) * 26 * (i % 2 == 0 ? 1 : -1) * 0.8) - (int) (kk * 8);
                    // Eight squares orbit the user and rise with kk, fading over the last 20%.
                    g.method_25294(ox - 2, oy - 2, ox + 3, oy + 3, Ui.argb(cc[i % 4], Math.round(230 * (1 - Math.max(0, kk - 0.8f) * 5))));
                }
            }
            default -> {}
        }
    }

    private void drawFloats(class_332 g, float t) {
        for (int i = floats.size() - 1; i >= 0; i--) {
            Fl f = floats.get(i);
            float age = t - f.t0;
            // A label lives 34 units: it rises 14 px over the first 22, then fades between 24 and
            // 34 and is removed.
            if (age > 34) { floats.remove(i); continue; }
            if (age < 0) continue;
            float rise = Ui.ease(Math.min(1f, age / 22f)) * 14f;
            int al = age > 24 ? (int) (255 * (1 - (age - 24) / 10f)) : 255;
            ctr(g, f.s, Math.round(f.x), Math.round(f.y - rise), Ui.argb(f.col, al), f.k, true);
        }
    }

    private int chip(class_332 g, int x, int y, String s, int rgb) {
        int cw = tw(s, 0.6f) + 6;
        g.method_25294(x, y, x + cw, y + 9, Ui.argb(rgb, 215));
        tx(g, s, x + 3, y + 1, 0xFF0B0F1C, 0.6f, false);
        // The return value is the chip width plus a 2 px gap, so callers can advance their x
        // position by it.
        return cw + 2;
    }

    // wert rechts mit effektiver (modifizierter) anzeige; grün/rot bei buff/debuff
    private void statCell(class_332 g, int s, int i, int cx, int yy, int maxW) {
        MiniBattle.Mon m = anaMon[s]; if (m == null) return;
        // kurzes farbiges aufleuchten der zelle nach einem statFlash
        float fk = lastT - statFlash[s][i];
        // The cell lights up in the flash colour for 60 units after statFlash, fading from alpha
        // 120.
        if (fk >= 0 && fk < 60)
            g.method_25294(cx - 2, yy - 1, cx + maxW, yy + 8,
                    Ui.argb(statFlashCol[s][i], (int) (120 * (1 - fk / 60f))));
        tx(g, TbData.STAT[i], cx, yy, Ui.argb(TbData.STAT_COL[i], 255), 0.6f, false);
        cx += 15; maxW -= 15;
        int base = statDisp[s][i], stg = stageDisp[s][i];
        // The effective value comes from MiniBattle.effStat using the displayed stats, ability,
        // types, stage, status and weather, so the card reflects the displayed state.
        int eff = (int) Math.round(MiniBattle.effStat(statDisp[s], abIdDisp[s], m.item, typesDisp[s], i, stg, stDisp[s], weatherDisp));
        String a = String.valueOf(base), e = String.valueOf(eff), sg = "(" + (stg > 0 ? "+" : "") + stg + ")";
        boolean showE = eff != base, showS = stg != 0;
        float k = 0.68f;
        // schreibe so viel wie in die breite passt, verzichte notfalls auf die stufen-klammer
        // und den effektiven wert
        int need = tw(a, k) + (showE ? tw(" -> ", k) + tw(e, k) : 0) + (showS ? 3 + tw(sg, 0.62f) : 0);
        if (need > maxW && showS) { showS = false; need -= 3 + tw(sg, 0.62f); }
        int x = cx;
        // The base value is dimmed when it differs from the effective value.
        tx(g, a, x, yy, eff == base ? 0xFFFFFFFF : 0xFF8FA0C8, k, false); x += tw(a, k);
        if (showE && need <= maxW) {
            tx(g, " -> ", x, yy, 0xFF8FA0C8, k, false); x += tw(" -> ", k);
            tx(g, e, x, yy, eff > base ? 0xFF6CFF9A : 0xFFFF7A7A, k, true); x += tw(e, k);
        }
        if (showS) tx(g, sg, x + 3, yy, stg > 0 ? 0xFF6CFF9A : 0xFFFF7A7A, 0.62f, false);
    }

    // kompakte zeile mit allen aktiven feld-effekten (wetter und hazards je seite)
    private String fieldLine() {
        StringBuilder b = new StringBuilder();
        // Entries are joined with a dot separator and tagged with their side; with nothing active,
        // a single translated "none" text is returned.
        if (weatherDisp != 0) b.append(tr("bt_wn_" + weatherDisp));
        for (int s = 0; s < 2; s++) {
            String who = " (" + tr(s == 0 ? "bt_f_you" : "bt_f_foe") + ")";
            if (rocksDisp[s]) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_rocks")).append(who); }
            if (spikesDisp[s] > 0) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_spikes", spikesDisp[s])).append(who); }
            if (tspDisp[s] > 0) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_tspikes", tspDisp[s])).append(who); }
            if (webDisp[s]) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_web")).append(who); }
            if ((scrDisp[s] & 1) != 0) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_reflect")).append(who); }
            if ((scrDisp[s] & 2) != 0) { if (b.length() > 0) b.append("  ·  "); b.append(tr("bt_f_lscreen")).append(who); }
        }
        return b.length() == 0 ? tr("bt_f_none") : b.toString();
    }

    private int previewIdx() {
        // Returns the move slot under the mouse in fight mode, using the same grid as
        // buttonsFight, so the damage tab can preview it; -1 during the tera pick or in other
        // modes.
        if (mode != M_FIGHT || teraPick) return -1;
        for (int i = 0; i < battle.pa().nMv; i++) {
            if (in(px + 20 + (i % 2) * 242, py + 208 + (i / 2) * 36, 236, 32)) return i;
        }
        return -1;
    }

    private int tabW() { return 112; }
    private int tabLeft(int i) { return stX + 5 + i * (tabW() + 3); }
    private int tabY() { return stY + 4; }

    private boolean inR(int x, int y, int w, int h) {
        // Uses the raw mouse position, since the analysis panel is drawn outside the scaled scene.
        return Ui.inside(rmx, rmy, x, y, w, h);
    }

    private String moveEst(MiniBattle.Calc c) {
        if (c == null) return "";
        // Status moves show their description, immune moves the reason, fixed damage one value,
        // and everything else a min-max range with the matching share of the target's HP.
        if (c.status) return c.desc != null && !c.desc.isEmpty() ? c.desc : tr("bt_a_status");
        if (c.immune) return tr("bt_a_noeffect") + " " + c.immuneWhy;
        if (c.fixed) return c.max + " " + tr("bt_a_dmg") + "  ("
                + CalcView.pct(c.max, c.hpBefore) + ")";
        return c.min + " - " + c.max + " " + tr("bt_a_dmg") + "  ("
                + CalcView.pct(c.min, c.hpBefore) + " - " + CalcView.pct(c.max, c.hpBefore) + ")";
    }

    private void frame(class_332 g, int x, int y, int w, int h) {
        g.method_25294(x - 2, y - 2, x + w + 2, y + h + 2, Ui.argb(accent, 160));
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF05070F);
        g.method_25296(x, y, x + w, y + h, 0xFF121A30, 0xFF0A0F1E);
    }

    // ===================================================================
    // analyse-panel
    // ===================================================================

    private void drawAnalysis(class_332 g, float t) {
        drawSidebar(g, t);
        frame(g, stX, stY, stW, stH);
        drawTabs(g, stX, stY, stW, stH);
    }

    // ---- seitenleiste: zwei mon-karten + feed --------

    private int foeH() { return 76; }

    private int youH() { return 90; }

    private void drawSidebar(class_332 g, float t) {
        // The foe card (76 px) sits on top, the player card (90 px) below it with a 4 px gap, and
        // the live feed takes the rest of the column height.
        drawCard(g, 1, rcX, rcY, rcW, foeH(), t);
        drawCard(g, 0, rcX, rcY + foeH() + 4, rcW, youH(), t);
        int fy = rcY + foeH() + youH() + 8;
        drawFeed(g, rcX, fy, rcW, rcY + rcH - fy, t);
    }

    // kleine reihe der gesamten party (typfarbe, dunkelrot = besiegt, weiß umrandet = aktiv)
    private void drawBalls(class_332 g, int s, int x, int y) {
        List<MiniBattle.Mon> l = s == 0 ? battle.player : battle.enemies;
        for (int i = 0; i < l.size(); i++) {
            MiniBattle.Mon mm = l.get(i);
            // A mon counts as fainted when its remembered HP is at most 0.5; the active one gets a
            // white outline.
            boolean dead = hpOf(mm) <= 0.5f, act = shown[s] == mm;
            int bx = x + i * 8, col = dead ? 0x6A3A3A : typeRgb(mm.types.length > 0 ? mm.types[0] : "normal");
            if (act) g.method_25294(bx - 1, y - 1, bx + 7, y + 7, 0xFFFFFFFF);
            g.method_25294(bx, y, bx + 6, y + 6, Ui.argb(col, dead ? 200 : 255));
        }
    }

    private void drawCard(net.minecraft.class_332 g, int s, int x, int y, int w, int h, float t) {
        frame(g, x, y, w, h);
        MiniBattle.Mon m = anaMon[s];
        boolean dead = anaDead[s];
        int al = dead ? 120 : 255;
        int yy = y + 4;
        int cx = x + 6;
        int cwid = w - 12;

        int tagCol = s == 0 ? 0x6CC8FF : 0xFF8A8A;
        String tag = tr(s == 0 ? "bt_a_you" : "bt_a_foe");
        int tgw = tw(tag, 0.62F) + 6;
        // Space for the party balls, 8 px per mon, is kept free at the right of the header.
        int ballsW = (s == 0 ? battle.player.size() : battle.enemies.size()) * 8;
        drawBalls(g, s, x + w - 6 - ballsW + 2, yy + 2);

        // Without a mon yet, only the tag and a dash are drawn.
        if (m == null) {
            g.method_25294(cx, yy, x + w - 6, yy + 11, Ui.argb(0x4A5270, 70));
            g.method_25294(cx, yy, cx + tgw, yy + 11, Ui.argb(tagCol, 255));
            tx(g, tag, cx + 3, yy + 2, 0xFF0B0F1C, 0.62F, true);
            tx(g, "-", cx + tgw + 6, yy + 1, 0xFF6B7494, 0.8F, false);
            return;
        }
        int tc = typeColS(s);
        g.method_25294(cx, yy, x + w - 6, yy + 11, Ui.argb(tc, dead ? 40 : 70));
        g.method_25294(cx, yy, cx + tgw, yy + 11, Ui.argb(tagCol, 255));
        tx(g, tag, cx + 3, yy + 2, 0xFF0B0F1C, 0.62F, true);
        String nm = m.name + (formDisp[s].isEmpty() ? "" : " (" + formDisp[s] + ")") + "  Lv" + m.lv;
        fit(g, nm, cx + tgw + 4, yy + 2, Ui.argb(0xFFFFFF, al), 0.74F, cwid - tgw - 8 - ballsW, true);

        int ix = cx;
        for (String ty : typesDisp[s]) { Ui.typeIcon(g, ty, ix, yy + 13, 10); ix += 12; }
        ix += 2;
        if (dead) {
            ix += chip(g, ix, yy + 14, tr("bt_fainted_tag"), 0xFF6A6A);
        } else {
            if (stDisp[s] != 0) ix += chip(g, ix, yy + 14, statusTag(stDisp[s]), statusCol(stDisp[s]));
            if (cfDisp[s]) ix += chip(g, ix, yy + 14, statusTag(7), statusCol(7));
            String gl = gimLabel(s);
            if (!gl.isEmpty()) ix += chip(g, ix, yy + 14, gl, gimDisp[s] == 1 ? typeRgb(gimText[s]) : gimDisp[s] == 2 ? 0xFF6AD5 : 0xFF3D5A);
            // show the foe's dynamax level and multiplier on its card
            if (s == 1 && m.gim == 4) {
                int dw = x + w - 6 - ix - 4;
                if (dw > 24) fit(g, tr("bt_dyn_foe", m.dynLv, String.format(java.util.Locale.ROOT, "%.2f", MiniBattle.dynMult(m.dynLv))), ix + 2, yy + 15, 0xFFFF8AA0, 0.60F, dw, false);
            }
        }

        int half = (cwid - 4) / 2;
        fit(g, tr("bt_a_ab") + ": " + (abNameDisp[s].isEmpty() ? "-" : abNameDisp[s]), cx, yy + 26, Ui.argb(0xFFE0B0, al), 0.64F, half, false);
        fit(g, tr("bt_a_it") + ": " + (m.itemName.isEmpty() ? "-" : m.itemName), cx + half + 4, yy + 26, Ui.argb(0xB8E0FF, al), 0.64F, half, false);

        float f = Math.max(0, Math.min(1, hpDisp[s] / Math.max(1, maxDisp[s])));
        String hp = tr("bt_a_hp", Math.round(hpDisp[s]), maxDisp[s], Math.round(f * 100));
        int hw = tw(hp, 0.66F);
        tx(g, "HP", cx, yy + 37, Ui.argb(TbData.STAT_COL[0], 255), 0.6F, false);
        bar(g, cx + 15, yy + 37, cwid - 15 - hw - 4, 6, f, hpRgb(f));
        tx(g, hp, cx + cwid - hw, yy + 37, Ui.argb(0xDDE4FF, al), 0.66F, false);

        int cw3 = cwid / 3;
        // Stats 1-5 fill a 3-column grid: three cells on the first row, two on the second, with
        // the third column of the second row left for the stage chips.
        for (int i = 1; i < 6; i++) { int k = i - 1; statCell(g, s, i, cx + (k % 3) * cw3, yy + 48 + (k / 3) * 11, cw3 - 3); }

        // Stage chips for indices 6 and 7 go in the empty third cell of the second stat row.
        int ex = cx + 2 * cw3;
        int ey = yy + 59;
        for (int i = 6; i < 8; i++) {
            int v = stageDisp[s][i];
            if (v == 0) continue;
            ex += chip(g, ex, ey, statName(i) + " " + (v > 0 ? "+" : "") + v, v > 0 ? 0x6CFF9A : 0xFF6A6A);
        }
        int dy = yy + 71;
        if (s == 0) drawDyn(g, cx, dy, cwid);
    }

    // ===== dynamax level: adjustable until a gimmick has been used or dynamax is active =====
    private boolean dynLocked() {
        // Once any player mon has used a gimmick or is dynamaxed, the level can no longer change.
        for (MiniBattle.Mon pm : battle.player) if (pm.gimUsed || pm.dynTurns > 0) return true;
        return false;
    }

    private int dynBoxX(int cx) { return cx + tw(tr("bt_dyn_lv"), 0.62F) + 4; }
    /**
     * This must equal drawCard's layout for the player card: rcY + foeH() + 4 for the card, + 4
     * for the header, + 71 for the dynamax row; changing one without the other moves the click
     * targets.
     */
    private int dynY() { return rcY + foeH() + 4 + 4 + 71; }

    private void drawDyn(net.minecraft.class_332 g, int cx, int y, int cwid) {
        boolean lock = dynLocked();
        int lv = playerDynLv;
        tx(g, tr("bt_dyn_lv"), cx, y + 1, lock ? 0xFF6F7A98 : 0xFFAAB6D4, 0.62F, false);
        int bx = dynBoxX(cx);
        // The minus and plus buttons are 11x10 px at bx and bx + 33, with the level bar between
        // them.
        boolean hm = !lock && inR(bx, y - 1, 11, 10);
        boolean hp = !lock && inR(bx + 33, y - 1, 11, 10);
        for (int k = 0; k < 2; k++) {
            int bxi = bx + k * 33;
            boolean on = !lock && (k == 0 ? lv > 0 : lv < 10);
            boolean hot = k == 0 ? hm : hp;
            g.method_25294(bxi - 1, y - 2, bxi + 12, y + 9, Ui.argb(on ? 0xFF3D5A : 0x4A5270, on ? (hot ? 255 : 130) : 70));
            g.method_25294(bxi, y - 1, bxi + 11, y + 8, hot ? 0xFF2A3354 : 0xFF181F36);
            ctr(g, k == 0 ? "-" : "+", bxi + 5, y, on ? 0xFFFFFFFF : 0xFF6A7288, 0.7F, false);
        }
        g.method_25294(bx + 12, y - 1, bx + 33, y + 8, 0xFF0E1424);
        // The bar fills 21 px in proportion to the level: level 5 fills round(10.5) = 11 px.
        g.method_25294(bx + 12, y + 7, bx + 12 + Math.round(21 * lv / 10F), y + 8, Ui.argb(0xFF3D5A, lock ? 90 : 255));
        ctr(g, String.valueOf(lv), bx + 22, y, lock ? 0xFF8892AC : (mix(0xFFD166, 0xFF3D5A, lv / 10F)) | 0xFF000000, 0.7F, true);
        tx(g, tr("bt_dyn_mult", String.format(java.util.Locale.ROOT, "%.2f", MiniBattle.dynMult(lv))), bx + 48, y + 1, lock ? 0xFF6F7A98 : 0xFFFF8AA0, 0.62F, false);
    }

    private boolean clickDyn(int rx, int ry) {
        if (dynLocked()) return false;
        int cx = rcX + 6, y = dynY(), bx = dynBoxX(cx);
        // d is -1 for the minus button, +1 for plus, and 0 for a click elsewhere, which is not
        // consumed.
        int d = Ui.inside(rx, ry, bx, y - 1, 11, 10) ? -1 : (Ui.inside(rx, ry, bx + 33, y - 1, 11, 10) ? 1 : 0);
        if (d == 0) return false;
        int nl = playerDynLv + d;
        // A step past 0 or 10 is refused with a deny sound but still counts as handled.
        if (nl < 0 || nl > 10) { Ui.deny(); return true; }
        playerDynLv = nl;
        for (MiniBattle.Mon pm : battle.player) if (!pm.gimUsed) pm.dynLv = nl;
        // Pitch rises 0.08 per level, so level 10 plays at 1.5.
        Sfx.play("block.note_block.pling", 0.35F, 0.7F + nl * 0.08F);
        fx.burst(rx, ry, mix(0xFFD166, 0xFF3D5A, nl / 10F), 6, 36);
        return true;
    }

    // Live feed: keeps the last 150 entries; a new entry scrolls the view back to the newest
    private void addFeed(MiniBattle.Ev ev, float t) {
        Feed f = new Feed();
        f.s = ev.text;
        // An a of 2 is stored as neutral (0); other values keep their sign for the colour.
        f.kind = ev.a == 2 ? 0 : ev.a;
        f.at = t;
        f.who = ev.who;
        f.what = ev.what;
        f.from = ev.from;
        f.to = ev.to;
        f.note = ev.note;
        f.pct = ev.b;
        feed.add(f);
        // Keeps the 150 newest entries; a new entry resets the scroll to show it.
        if (feed.size() > 150) feed.remove(0);
        feedScroll = 0;
    }

    private void drawFeed(net.minecraft.class_332 g, int x, int y, int w, int h, float t) {
        frame(g, x, y, w, h);
        tx(g, tr("bt_a_live"), x + 6, y + 5, 0xFFFFD166, 0.72F, true);

        String cnt = feed.isEmpty() ? "" : String.valueOf(feed.size());
        int cw = cnt.isEmpty() ? 0 : tw(cnt, 0.62F) + 8;
        if (!cnt.isEmpty()) tx(g, cnt, x + w - 6 - tw(cnt, 0.62F), y + 6, 0xFF8FA0C8, 0.62F, false);
        // the field line is shown in the header between the title and the entry count
        String field = fieldLine();
        int fx0 = x + 6 + tw(tr("bt_a_live"), 0.72F) + 10;
        int fw = x + w - 6 - cw - fx0;
        // The field summary is shown only when more than 20 px remain between the title and the
        // counter.
        if (fw > 20) fit(g, field, fx0, y + 6, 0xFF8FA0C8, 0.58F, fw, false);
        g.method_25294(x + 6, y + 15, x + w - 6, y + 16, 0x22FFFFFF);

        int top = y + 19;
        int bot = y + h - 4;
        if (feed.isEmpty()) {
            List<String> hint = wrapTx(tr("bt_a_live_empty"), w - 16, 0.64F, 4);
            for (int i = 0; i < hint.size(); i++) tx(g, hint.get(i), x + 8, top + 2 + i * 10, 0xFF6F7A98, 0.64F, false);
            return;
        }
        // Bounds are stored only when the feed has entries; scroll uses them as its hit area.
        feedX = x; feedY = y; feedW = w; feedH = h;
        int avail = bot - top;
        // row height scales with the available space
        int fh = avail >= 100 ? 36 : avail >= 66 ? 32 : 28;
        int vis = Math.max(1, avail / fh);
        // Scrolling is limited so the oldest entry can reach the last visible row; this also fixes
        // values left by scroll, which only bounds them by feed.size() - 1.
        feedScroll = Math.max(0, Math.min(Math.max(0, feed.size() - vis), feedScroll));
        feedBar.set(x + w - 7, top, vis * fh - 2, feed.size(), vis);
        int yy = top;
        for (int j = 0; j < vis; j++) {
            // Index 0 of the view is the newest entry, and feedScroll counts how many newest
            // entries are skipped.
            int i = feed.size() - 1 - feedScroll - j;
            if (i < 0) break;
            Feed f = feed.get(i);
            // Entries with a what field become structured change blocks, numbered by their
            // position in the list.
            if (!f.what.isEmpty()) { drawChange(g, f, x, yy, w - (feedBar.active() ? 8 : 0), t, i + 1, fh); yy += fh; continue; }
            float age = Math.max(0, t - f.at);
            float k = Ui.ease(Math.min(1, age / 8F));
            int col = f.kind > 0 ? 0x6CFF9A : f.kind < 0 ? 0xFF7A7A : 0xD9A0FF;
            int slide = Math.round((1 - k) * 16);
            // A new row glows in its colour for 50 units and slides in 16 px over the first 8
            // units.
            if (age < 50) g.method_25294(x + 4, yy - 1, x + w - 4, yy + fh - 3, Ui.argb(col, (int) (70 * (1 - age / 50F))));
            g.method_25294(x + 5, yy, x + 7, yy + fh - 5, Ui.argb(col, (int) (255 * k)));
            List<String> ls = wrapTx(f.s, w - 28, 0.66F, 2);
            for (int q = 0; q < ls.size(); q++) tx(g, ls.get(q), x + 11 + slide, yy + 2 + q * 10, Ui.argb(f.kind == 0 ? 0xF0D8FF : 0xFFFFFF, (int) (255 * k)), 0.66F, false);
            yy += fh;
        }
        feedBar.draw(g, feedScroll, Ui.argb(accent, 220));
        if (feedScroll > 0) { String up = "^ " + feedScroll; tx(g, up, x + w - 12 - tw(up, 0.6F), y + 6, 0xFFFFD166, 0.6F, false); }
    }

    // One structured change block: a header line with the numbered entry, then the changed
    // value as "what  from > to" with a signed % chip and an old/new proportion bar
    private void drawChange(net.minecraft.class_332 g, Feed f, int x, int yy, int w, float t, int no, int fh) {
        float age = Math.max(0, t - f.at);
        float k = Ui.ease(Math.min(1, age / 8F));
        int col = f.kind > 0 ? 0x6CFF9A : f.kind < 0 ? 0xFF7A7A : 0xD9A0FF;
        int slide = Math.round((1 - k) * 18);
        if (age < 70) g.method_25294(x + 4, yy - 1, x + w - 4, yy + fh - 3, Ui.argb(col, (int) (70 * (1 - age / 70F))));
        g.method_25294(x + 5, yy, x + 8, yy + Math.min(fh - 5, 22), Ui.argb(col, (int) (255 * k)));
        if (age < 14) g.method_25294(x + 5, yy, x + w - 5, yy + 1, Ui.argb(0xFFFFFF, (int) (160 * (1 - age / 14F))));
        int bx = x + 12 + slide;
        // header: "who  ·  note", with the entry number right-aligned
        String num = "#" + no;
        tx(g, num, x + w - 6 - tw(num, 0.56F), yy + 1, Ui.argb(0x6F7FA8, (int) (255 * k)), 0.56F, false);
        String head = f.who + (f.note.isEmpty() ? "" : "  \u00b7  " + f.note);
        fit(g, head, bx, yy + 1, Ui.argb(0x9AA8CC, (int) (255 * k)), 0.58F, w - 24 - tw(num, 0.56F), false);
        // change line: "what  from > to   +N%"
        int ty = yy + 12;
        int cx = bx;
        int base = ty + 9;               // fixed baseline: the line height depends on the text size
        tx(g, f.what, cx, base - Math.round(5.46F), Ui.argb(0xFFFFFF, (int) (255 * k)), 0.78F, true);
        cx += tw(f.what, 0.78F) + 6;
        String to = f.to;
        double fa = Double.NaN, ta = Double.NaN;
        try {
            // If both from and to parse as integers, the new value counts up from the old one
            // between 4 and 26 units of age; otherwise the texts are shown as they are and fa and
            // ta stay NaN, which also suppresses the bar.
            fa = Integer.parseInt(f.from);
            ta = Integer.parseInt(f.to);
            // numeric values count from the old towards the new value
            float e = Ui.ease(Math.min(1, Math.max(0, age - 4) / 22F));
            to = String.valueOf(Math.round(fa + (ta - fa) * e));
        } catch (NumberFormatException ignored) {}
        // keep the values clear of the % chip on the right
        int room = Math.max(40, w - 24 - (cx - bx) - 44);
        // old value draws smaller and dimmer; the new one reads big and bright in the change colour
        String fr = trim(f.from, room / 2, 0.68F);
        tx(g, fr, cx, base - Math.round(4.76F), Ui.argb(0x8FA0C8, (int) (230 * k)), 0.68F, false);
        cx += tw(fr, 0.68F) + 4;
        tx(g, ">", cx, base - Math.round(5.46F), Ui.argb(col, (int) (255 * k)), 0.78F, true);
        cx += tw(">", 0.78F) + 4;
        String tt = trim(to, room / 2, 0.90F);
        // short alpha pulse right after the value lands
        int pulse = age < 26 ? (int) (40 * Math.sin(age * 0.6F)) : 0;
        tx(g, tt, cx, base - Math.round(6.3F), Ui.argb(col, Math.max(80, Math.min(255, (int) (255 * k) + pulse))), 0.90F, true);
        // The x position advances by the width of the final to text rather than the counting text,
        // so the chip does not move while the number counts.
        cx += tw(trim(f.to, room / 2, 0.90F), 0.90F) + 6;
        // signed % chip that counts up, tinted to the change direction
        if (f.pct != Integer.MIN_VALUE && f.pct != 0) {
            // Example: pct 25 at an eased progress of 0.5 shows "+13%"; the chip is sized for the
            // wider of that text and the final "+25%".
            String p = (f.pct > 0 ? "+" : "") + Math.round(f.pct * Ui.ease(Math.min(1, Math.max(0, age - 4) / 22F))) + "%";
            int pw = tw((f.pct > 0 ? "+" : "") + f.pct + "%", 0.62F) + 6;
            // the chip is sized for the wider of the final and the counting text
            int px = Math.min(x + w - 8 - pw, cx);
            int pwid = tw(p, 0.62F);
            int pwFull = Math.max(pw, pwid + 6);
            px = Math.min(x + w - 8 - pwFull, cx);
            g.method_25294(px, base - 9, px + pwFull, base + 1, Ui.argb(col, (int) (60 * k)));
            g.method_25294(px, base - 9, px + 1, base + 1, Ui.argb(col, (int) (200 * k)));
            tx(g, p, px + (pwFull - pwid) / 2, base - Math.round(4.34F) - 0, Ui.argb(col, (int) (255 * k)), 0.62F, false);
        }
        // old/new proportion bar: the gap shows the change before the numbers are read
        if (fh >= 26 && !Double.isNaN(fa) && !Double.isNaN(ta) && Math.max(fa, ta) > 0) {
            int bw = w - 26;
            int by = yy + fh - 5;
            double mx = Math.max(fa, ta);
            float e = Ui.ease(Math.min(1, Math.max(0, age - 2) / 22F));
            g.method_25294(bx, by, bx + bw, by + 3, Ui.argb(0x0A0E18, (int) (255 * k)));
            g.method_25294(bx, by, bx + (int) (bw * fa / mx), by + 1, Ui.argb(0x8FA0C8, (int) (200 * k)));
            g.method_25294(bx, by + 1, bx + (int) (bw * (fa + (ta - fa) * e) / mx), by + 3, Ui.argb(col, (int) (255 * k)));
        }
    }

    private void hpFloat(int s, int from, int to, float t) {
        // No label when the maximum is unchanged; otherwise the label appears 6 units later, green
        // for a rise and red for a drop.
        if (from == to) return;
        Fl f = new Fl();
        f.s = "HP " + from + " > " + to;
        f.x = cxOf(s);
        f.y = baseY(s) + 14;
        f.col = to > from ? 0x6CFF9A : 0xFF7A7A;
        f.k = 0.85F;
        f.t0 = t + 6;
        if (floats.size() > 14) floats.remove(0);
        floats.add(f);
    }

    private void statFloats(int s, int[] old, int[] now, float t) {
        if (old == null || now == null) return;
        float x = cxOf(s);
        int n = 0;
        // Only stats 1-5 are compared. Each changed stat stacks 9 px lower and 3 units later than
        // the previous one, and its card cell flashes at the same moment its label appears.
        for (int i = 1; i < 6 && i < old.length && i < now.length; i++) {
            if (old[i] == now[i]) continue;
            boolean up = now[i] > old[i];
            int col = up ? 0x6CFF9A : 0xFF7A7A;
            Fl f = new Fl();
            f.s = TbData.STAT[i] + " " + old[i] + " > " + now[i];
            f.x = x;
            f.y = baseY(s) + 14 + n * 9;
            f.col = col;
            f.k = 0.8F;
            f.t0 = t + 6 + n * 3;
            if (floats.size() > 14) floats.remove(0);
            floats.add(f);
            statFlash[s][i] = t + 6 + n * 3;
            statFlashCol[s][i] = col;
            n++;
        }
    }

    private String tipText = ""; private float tipAt = -99, tipDur = 2f;
    /**
     * A normal tip lasts 2 units from lastT, while tipHold keeps its text for 45 units unless
     * replaced.
     */
    private void tip(String s) { tipText = s; tipAt = lastT; tipDur = 2f; }
    /** Tipp lange anzeigen (bis ersetzt) – für Blockgründe. */
    private void tipHold(String s) { tipText = s; tipAt = lastT; tipDur = 45f; }
    // Gimmick-Leiste: Art je Slot (Reihenfolge = fester Slot)
    private static final int[] GIM_KIND = {2, 3, 1, 4};

    private void drawTabs(class_332 g, int x, int y, int cw, int h) {
        int ty = tabY();
        for (int i = 0; i < 4; i++) {
            int tx0 = tabLeft(i), tw0 = tabW();
            boolean on = tab == i, hot = inR(tx0, ty, tw0, 12);
            int c = on ? accent : 0x4A5270;
            g.method_25294(tx0 - 1, ty - 1, tx0 + tw0 + 1, ty + 13, Ui.argb(c, on ? 255 : hot ? 200 : 110));
            g.method_25294(tx0, ty, tx0 + tw0, ty + 12, on ? Ui.argb(c, 70) : 0xFF10162A);
            if (on) g.method_25294(tx0, ty + 11, tx0 + tw0, ty + 12, Ui.argb(c, 255));
            ctr(g, tr("bt_a_tab" + i), tx0 + tw0 / 2, ty + 3, on ? 0xFFFFFFFF : 0xFFC8D0E8, 0.7f, false);
        }
        // Inhaltsbereich
        int x0 = x + 5, cy = ty + 18, cwid = cw - 10, bottom = y + h - 4;
        if (tab == 0) {
            int pi = previewIdx();
            // A hovered move with an estimate replaces the last real calculation in the damage
            // tab.
            MiniBattle.Calc c = pi >= 0 && estMine[pi] != null ? estMine[pi] : lastCalc;
            boolean prev = pi >= 0 && estMine[pi] != null;
            if (prev) { tx(g, tr("bt_a_preview"), x0, cy, 0xFFFFD166, 0.68f, true); cy += 10; }
            // Zeit seit dem letzten Check (Vorschau: keine Animation)
            float since = (!prev && c == lastCalc) ? Math.max(0, lastT - calcAt) : 1000f;
            // CalcView.limit confines drawing to the panel bottom during this call and is reset to
            // Integer.MAX_VALUE afterwards.
            CalcView.limit = bottom - 2;
            CalcView.draw(this, g, c, prev, x0, cy, cwid, 0xFF, 0.68f, since);
            CalcView.limit = Integer.MAX_VALUE;
        } else if (tab == 1 || tab == 2) {
            MiniBattle.Mon owner = tab == 1 ? battle.pa() : battle.ea();
            MiniBattle.Mon other = tab == 1 ? battle.ea() : battle.pa();
            MiniBattle.Calc[] list = tab == 1 ? estMine : estFoe;  // mein→gegen / gegen→mir
            // The move grid is dimmed while events are playing.
            int al = mode == M_BUSY ? 0x82 : 0xFF;
            fit(g, tr(tab == 1 ? "bt_a_mymoves" : "bt_a_foemoves", other.name, other.hp, other.maxHp),
                    x0, cy, Ui.argb(0xFFD166, al), 0.68f, cwid, true);
            cy += 11;
            // Grid: 4 Spalten (>=440px) / 2 Spalten
            int cols = cwid >= 440 ? 4 : 2;
            int rows = (4 + cols - 1) / cols;
            int cellW = (cwid - (cols - 1) * 4) / cols;
            int cellH = (bottom - cy - 2 - (rows - 1) * 2) / rows;
            for (int i = 0; i < owner.nMv; i++) {
                MiniBattle.Calc c = list[i];
                TbData.Mv mo = owner.mv[i];
                int cx = x0 + (i % cols) * (cellW + 4);
                int ry = cy + (i / cols) * (cellH + 2);
                g.method_25294(cx, ry, cx + cellW, ry + cellH, Ui.argb(0x10162A, al));
                g.method_25294(cx, ry, cx + 2, ry + cellH, Ui.argb(typeRgb(mo.type), al));
                Ui.typeIcon(g, mo.type, cx + 5, ry + 2, 10);
                // Zeile 1: Name ... [Physisch · PWR] rechts
                String cat = "physical".equals(mo.cat) ? tr("bt_phys") : "special".equals(mo.cat)
                        ? tr("bt_spec") : tr("bt_status");
                String right = cat + (mo.pow > 0 ? " · " + mo.pow : "");
                int rw = tw(right, 0.6f);
                fit(g, mo.name, cx + 18, ry + 3, Ui.argb(0xFFFFFF, al), 0.76f, cellW - 26 - rw, true);
                tx(g, right, cx + cellW - 4 - rw, ry + 4, Ui.argb(0xC8D0E8, al), 0.6f, false);
                if (c != null) {
                    // Zeile 2: Schaden
                    int ecol = c.status ? 0xAAB6D4 : c.immune ? 0xFF6A6A
                            : c.eff > 1 ? 0xFFB347 : c.eff < 1 ? 0xAAB6D4 : 0xFFFFFF;
                    String line = c.status || c.immune ? moveEst(c)
                            : (c.fixed ? String.valueOf(c.max) : c.min + "-" + c.max)
                              + "  (" + (c.fixed ? CalcView.pct(c.max, c.hpBefore)
                                    : CalcView.pct(c.min, c.hpBefore) + "-" + CalcView.pct(c.max, c.hpBefore)) + ")";
                    if (!c.status && !c.immune && c.eff != 1) line += "  " + eff(c.eff);
                    boolean big = cellH >= 54;
                    if (c.status) {
                        // Status-Attacken: Beschreibung statt „keinen Schaden“
                        String d = c.desc != null && !c.desc.isEmpty() ? c.desc : tr("bt_a_status");
                        int lines = cellH >= 54 ? 3 : cellH >= 44 ? 2 : 1;
                        List<String> dl = wrapTx(d, cellW - 10, 0.62f, lines);
                        for (int q = 0; q < dl.size(); q++)
                            tx(g, dl.get(q), cx + 5, ry + 14 + q * 9, Ui.argb(0xC8D0E8, al), 0.62f, false);
                    } else {
                        fit(g, line, cx + 5, ry + 14, Ui.argb(ecol, al), 0.7f, cellW - 10, true);
                    }
                    // Zeile 3: Crit + Hits + K.O. (beim Status-Move nur Beschreibung)
                    String sub = "";
                    if (!c.status && !c.immune && !c.fixed) {
                        sub = tr("bt_a_critmax", c.critMax);
                        if (c.hits > 1) sub += " · " + tr("bt_a_hits",
                                c.hitsMin == c.hits ? String.valueOf(c.hits) : (c.hitsMin + "-" + c.hits));
                        if (c.min >= other.hp) sub += " · " + tr("bt_a_koyes");
                        else if (c.max >= other.hp) sub += " · " + tr("bt_a_komaybe");
                    } else if (c.fixed) sub = tr("bt_a_fixed");
                    if (!sub.isEmpty())
                        fit(g, sub, cx + 5, ry + 24, Ui.argb(0x8FA0C8, al), 0.6f, cellW - 10, false);
                    // HP-Balken (großes Kästchen): verbleibende HP, möglicher und sicherer Schaden
                    if (big && !c.status && !c.immune && c.hpMax > 0) {
                        int bw = cellW - 10, by = ry + 35;
                        // The bar splits HP into three parts. Example: hpMax 200, hpBefore 150,
                        // min 40 and max 60 give loF 0.45, hiF 0.55 and hpF 0.75, so segments end
                        // at 45%, 55% and 75% of the bar.
                        float hpF = Math.min(1f, (float) c.hpBefore / c.hpMax);
                        float loF = Math.max(0f, (float) (c.hpBefore - c.max) / c.hpMax); // max. Schaden (worst)
                        float hiF = Math.max(0f, (float) (c.hpBefore - c.min) / c.hpMax); // min. Schaden (best)
                        g.method_25294(cx + 5, by, cx + 5 + bw, by + 6, Ui.argb(0x0A0E18, al));
                        g.method_25294(cx + 5, by, cx + 5 + Math.round(bw * loF), by + 6, Ui.argb(0x4CD964, al)); // sicher
                        g.method_25294(cx + 5 + Math.round(bw * loF), by, cx + 5 + Math.round(bw * hiF), by + 6, Ui.argb(0xFFB347, al)); // möglich
                        g.method_25294(cx + 5 + Math.round(bw * hiF), by, cx + 5 + Math.round(bw * hpF), by + 6, Ui.argb(0x3A6A44, al)); // sicherer Schaden
                        String hpt = c.hpBefore + " HP";
                        tx(g, hpt, cx + 5, by + 8, Ui.argb(0x8FA0C8, al), 0.58f, false);
                    }
                }
                // Zeile 4 (unten): Genauigkeit · PP
                String acc = (mo.acc > 0 ? tr("bt_acc_s") + " " + mo.acc + "%" : tr("bt_acc_s") + " -")
                        + " · " + tr("bt_pp") + " " + owner.pp[i];
                fit(g, acc, cx + 5, ry + cellH - 10, Ui.argb(0x6F7FA8, al), 0.6f, cellW - 10, false);
            }
        } else {
            // Tab 3: Verlauf; zwei Spalten für breite Fenster
            int cols = cwid >= 440 ? 2 : 1;
            int colW = (cwid - (cols - 1) * 8) / cols;
            // Rows are 9 px, at least 3 per column, and only the newest entries that fit into all
            // columns are shown, oldest first.
            int per = Math.max(3, (bottom - cy - 10) / 9);
            int n = Math.min(seen.size(), per * cols);
            tx(g, tr("bt_a_logtitle"), x0, cy, 0xFFFFD166, 0.68f, true);
            cy += 10;
            for (int i = seen.size() - n; i < seen.size(); i++) {
                MiniBattle.Entry en = seen.get(i);
                int rel = i - (seen.size() - n);
                int lx = x0 + (rel / per) * (colW + 8), ry = cy + (rel % per) * 9;
                if (en.calc != null) {
                    // Schadenseintrag: farbiger Schaden, dann Angreifer > Ziel (Move)
                    MiniBattle.Calc c = en.calc;
                    int ecol = c.eff > 1 ? 0xFFB347 : c.eff < 1 ? 0xAAB6D4 : 0xFFFFFF;
                    String d = "-" + c.dmg;
                    tx(g, d, lx, ry, Ui.argb(ecol, 255), 0.66f, true);
                    fit(g, c.atk.name + " > " + c.def.name + " (" + c.move + ")"
                                    + (c.crit ? " CRIT" : "") + (c.eff != 1 ? " " + eff(c.eff) : ""),
                            lx + tw(d, 0.66f) + 5, ry, 0xFFC8D0E8, 0.66f, colW - tw(d, 0.66f) - 5, false);
                } else {
                    // Log texts containing "->" are drawn in green.
                    fit(g, en.text, lx, ry, en.text.contains("->") ? 0xFF8CE8B0 : 0xFF9AA8CC,
                            0.64f, colW, false);
                }
            }
        }
    }

    // ═════════════════════════ gemeinsame Bausteine ════════════════════════

    // Battle-HUD-Button mit Hover-Lift und farbigem Rand.
    private void dsBtn(class_332 g, int x, int y, int w, int h, int rgb, float hov, boolean on) {
        // A hovered active button lifts 1 px, and its bottom line grows from 15% to full width
        // with the hover value.
        if (on && hov > 0.5f) y--;                                  // sanftes Anheben
        int c = on ? rgb : 0x4A5270;
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(c, on ? 120 + (int) (hov * 135) : 60));
        if (on) {
            g.method_25296(x, y, x + w, y + h,
                    mix(0x2B3556, c, 0.30f + hov * 0.30f), mix(0x0E1325, c, 0.08f + hov * 0.16f));
        } else {
            g.method_25296(x, y, x + w, y + h, 0xFF1A2036, 0xFF0E1322);
        }
        g.method_25294(x, y, x + w, y + 1, 0x38FFFFFF);
        g.method_25294(x, y + h - 1, x + w, y + h, 0x55000000);
        g.method_25294(x, y, x + 4, y + h, Ui.argb(c, on ? 255 : 80));            // farbiger Akzent
        if (on) {                                                  // Unterkante füllt sich beim Hover
            int gw = Math.round((w - 8) * (0.15f + 0.85f * hov));
            g.method_25294(x + 4, y + h - 2, x + 4 + gw, y + h - 1, Ui.argb(c, 255));
        }
    }

    /** Hover-Übergang für ein Element abholen (nähert sich dem Ziel). */
    private float hov(int i, boolean hot) {
        // The value closes 30% of the gap per call, which is once per frame, so the speed depends
        // on the frame rate, not on dt.
        hv[i] += ((hot ? 1f : 0f) - hv[i]) * 0.30f;
        return hv[i];
    }

    private boolean in(int x, int y, int w, int h) {
        return Ui.inside(hx, hy, x, y, w, h);
    }

    // ══════════════════════════ untere Leiste ══════════════════════════════

    /** Untere Leiste: dunkles Info-Panel mit Akzent-Rand. */
    private void drawBottomFrame(class_332 g) {
        int x = px + 10, y = py + 184;
        g.method_25294(x - 2, y - 2, x + 500 + 2, y + 98 + 2, Ui.argb(accent, 0xA0));  // Rand (sanfter)
        g.method_25294(x - 1, y - 1, x + 500 + 1, y + 99, 0xFF05070F);
        g.method_25296(x, y, x + 500, y + 98, 0xFF121A30, 0xFF0A0F1E);
    }

    /** Nachrichten-Kasten mit Schreibmaschinen-Effekt und Weiter-Pfeil. */
    private void drawMessage(class_332 g, float t, String txt, boolean typing, int col, int areaH) {
        int x = px + 20, y = py + 192, w = 480;
        g.method_25294(x - 2, y - 2, x + w + 2, y + areaH + 2, 0xFFDCE2F2);
        g.method_25294(x - 1, y - 1, x + w + 1, y + areaH + 1, 0xFF1B2440);
        g.method_25294(x, y, x + w, y + areaH, 0xFF0F1530);
        // Mehrzeiliger Text (Typewriter über alle Zeichen)
        List<String> lines = wrapTx(txt, w - 28, 1.15f, areaH > 60 ? 3 : 2);
        // The typewriter shows 1.8 characters per unit since t0. Each wrapped line uses one extra
        // character from the budget for the space consumed at the break.
        int n = typing ? (int) ((t - t0) * 1.8f) : Integer.MAX_VALUE, left = n;
        for (int i = 0; i < lines.size() && left > 0; i++) {
            String ln = lines.get(i);
            String part = ln.substring(0, Math.min(ln.length(), left));
            left -= ln.length() + 1;
            tx(g, part, x + 12, y + 12 + i * 16, col, 1.15f, true);
        }
        boolean complete = !typing || n >= txt.length();
        // blinkender „weiter ▶"-Pfeil (nur nach abgeschlossenem Text)
        if (complete && typing && (int) (t / 5f) % 2 == 0) {
            int ax = x + w - 18, ay = y + areaH - 16;
            for (int i = 0; i < 5; i++)
                g.method_25294(ax + i, ay + i, ax + 10 - i, ay + i + 1, 0xFFFFD166);
        }
    }

    private void drawBottom(class_332 g, float t) {
        drawBottomFrame(g);
        MiniBattle.Mon pa = battle.pa();
        if (mode == M_BUSY) {
            // Nachrichtenmodus: nur der Textkasten
            boolean typing = cur != null && cur.type == 0;
            drawMessage(g, t, typing ? msgText : lastMsg, typing, 0xFFFFFFFF, 82);
            return;
        }
        if (mode == M_RESULT) {                    // Ende: Ergebnis + Buttons
            drawMessage(g, t, lastMsg, false, battle.won ? 0xFFFFE08A : 0xFFFFB0B0, 50);
            buttonsResult(g, t);
            return;
        }

        int sx = px + 20, sy = py + 188;
        boolean gm = mode == M_CMD || mode == M_FIGHT;       // Menü/Angriffe: Frage schmal, Gimmick-Buttons rechts
        // In the command and fight menus the prompt gets only 100 px so the gimmick buttons fit
        // beside it.
        int pwid = gm ? 100 : 380;
        if (mode == M_CMD) fit(g, tr("bt_prompt", pa.name), sx + 2, sy + 4, 0xFFDDE4FF, 0.95f, pwid, true);
        else if (mode == M_FIGHT) fit(g, tr(teraPick ? "bt_tera_pick" : "bt_choose_move"), sx + 2, sy + 4,
                0xFFDDE4FF, 0.95f, pwid, true);
        else fit(g, tr("bt_choose_mon"), sx + 2, sy + 4, 0xFFDDE4FF, 0.95f, pwid, true);

        if (gm) gimButtons(g);
        // Zurück-Button (nicht beim erzwungenen Wechsel)
        if (mode == M_FIGHT || (mode == M_PARTY && !forced)) {
            int bx = px + 426, by = py + 187;
            boolean hot0 = in(bx, by, 74, 17);
            float h0 = hov(13, hot0);
            dsBtn(g, bx, by, 74, 17, 0x8892AC, h0, true);
            ctr(g, tr("bt_return"), bx + 39, by + 5, 0xFFFFFFFF, 0.8f, true);
        }
        if (mode == M_CMD) buttonsCmd(g, t);
        else if (mode == M_FIGHT) { if (teraPick) buttonsTera(g, t); else buttonsFight(g, t); }
        else buttonsParty(g, t);
        drawTip(g, t);                        // Gimmick-Tooltip nahe der Leiste
    }

    // Gimmick-Buttons zwischen Frage und Aktionen: Toggle scharf/aus.
    private int gimX(int i) { return px + 128 + i * 72; }
    private int gimY() { return py + 186; }
    private int gimCol(int kind) {
        // The tera colour follows the picked type, or the active mon's first original type while
        // none is picked.
        return kind == 2 ? 0xFF6AD5 : kind == 3 ? 0xFFD166 : kind == 1
                ? typeRgb(teraSel.isEmpty() && battle.pa().origTypes.length > 0 ? battle.pa().origTypes[0]
                : (teraSel.isEmpty() ? "normal" : teraSel)) : 0xFF3D5A;
    }
    private void gimButtons(class_332 g) {
        for (int i = 0; i < 4; i++) {
            int kind = GIM_KIND[i], x = gimX(i), y = gimY();
            int blk = battle.gimBlock(kind);
            boolean armedNow = armed == kind;
            // A button counts as active when gimBlock reports no block, or when its kind is
            // already armed.
            boolean on = blk == 0 || armedNow;
            boolean hot = in(x, y, 69, 17);
            float h = hov(16 + i, hot);
            int col = gimCol(kind);
            dsBtn(g, x, y, 69, 17, col, h, on);
            if (armedNow) {   // pulsierender Leuchtrand = „scharf"
                int pulse = 0xAA + (int) (Math.sin(lastT * 0.25f) * 70);
                g.method_25294(x - 2, y - 2, x + 71, y - 1, Ui.argb(0xFFFFFF, pulse));
                g.method_25294(x - 2, y + 18, x + 71, y + 19, Ui.argb(0xFFFFFF, pulse));
                g.method_25294(x - 2, y - 2, x - 1, y + 19, Ui.argb(0xFFFFFF, pulse));
                g.method_25294(x + 70, y - 2, x + 71, y + 19, Ui.argb(0xFFFFFF, pulse));
            }
            String lab = tr("bt_gim_" + kind);
            if (kind == 1 && armedNow && !teraSel.isEmpty()) lab = TbData.capName(teraSel).toUpperCase();
            ctr(g, lab, x + 36, y + 5, on ? 0xFFFFFFFF : 0xFF7F88A8, 0.74f, on);
            // Hovering shows how to disarm, what the gimmick does, or why it is blocked.
            if (hot) tip(armedNow ? tr("bt_gb_off")
                    : blk == 0 ? tr("bt_gh_" + kind) : tr("bt_gb_" + blk));
        }
    }
    /** Hat das aktive Pokémon noch einen Angriff mit PP? */
    private boolean anyPp() {
        MiniBattle.Mon p = battle.pa();
        for (int i = 0; i < p.nMv; i++) if (p.pp[i] > 0) return true;
        return false;
    }

    /** Tooltip-Chip direkt über der unteren Leiste. */
    private void drawTip(class_332 g, float t) {
        // The chip sits just above the bottom bar, starting near the gimmick buttons but shifted
        // left when needed to stay inside the scene.
        if (t - tipAt > tipDur || tipText.isEmpty()) return;
        int w = tw(tipText, 0.8f) + 12;
        int x = Math.min(px + 10 + 500 - w, Math.max(px + 10 + 4, px + 128));
        int y = py + 164;   // über der unteren Leiste
        g.method_25294(x - 1, y - 1, x + w + 1, y + 14, 0xFFFFD166);
        g.method_25294(x, y, x + w, y + 13, 0xFF0E1325);
        tx(g, tipText, x + 6, y + 3, 0xFFFFFFFF, 0.8f, true);
    }

    // ── Tera-Typ-Auswahl: alle 18 Typen, eigene Typen mit Stern markiert.
    private void buttonsTera(class_332 g, float t) {
        MiniBattle.Mon p = battle.pa();
        for (int i = 0; i < 18; i++) {
            // The 18 types are laid out in 9 columns by 2 rows over the move area; the hover slots
            // use i % 16.
            int x = px + 20 + (i % 9) * 54, y = py + 208 + (i / 9) * 35, w = 51, h = 32;
            String ty = TbData.TYPES[i];
            boolean own = false;
            for (String o : p.origTypes) if (o.equals(ty)) own = true;
            float hh = hov(i % 16, in(x, y, w, h));
            dsBtn(g, x, y, w, h, typeRgb(ty), hh, true);
            Ui.typeIcon(g, ty, x + w / 2 - 7, y + 4, 14);
            ctr(g, TbData.capName(ty), x + w / 2 + 2, y + 21, 0xFFFFFFFF, 0.58f, true);
            if (own) tx(g, "*", x + w - 9, y + 3, 0xFFFFD166, 0.9f, true);   // eigener Typ
        }
    }

    // ── Befehl: Kampf groß links, Pokemon / Flucht rechts ──
    private void buttonsCmd(class_332 g, float t) {
        int x = px + 20, y = py + 208;
        float hFight = hov(0, in(x, y, 290, 68));
        dsBtn(g, x, y, 290, 68, 0xFF5A3D, hFight, true);
        ctr(g, tr("bt_fight"), x + 150, y + 25, 0xFFFFFFFF, 1.9f, true);
        float hPokemon = hov(1, in(px + 318, y, 182, 32));
        dsBtn(g, px + 318, y, 182, 32, 0x4CD964, hPokemon, true);
        ctr(g, tr("bt_pokemon"), px + 318 + 94, y + 11, 0xFFFFFFFF, 1.10f, true);
        float hRun = hov(2, in(px + 318, y + 36, 182, 32));
        dsBtn(g, px + 318, y + 36, 182, 32, 0x4FA3FF, hRun, true);
        ctr(g, tr("bt_run"), px + 318 + 94, y + 47, 0xFFFFFFFF, 1.10f, true);
    }

    /** Wirksamkeits-Text (x0 … x4). */
    private static String eff(float e) {
        // Exact float comparison against the usual multipliers; any other value, including 1,
        // gives an empty string.
        return e == 0 ? "x0" : e == 4 ? "x4" : e == 2 ? "x2" : e == 0.5f ? "x0.5" : e == 0.25f ? "x0.25" : "";
    }

    private void buttonsFight(class_332 g, float t) {
        MiniBattle.Mon p = battle.pa(), e = battle.ea();
        anyPp();
        for (int i = 0; i < 4; i++) {
            int x = px + 20 + (i % 2) * 242, y = py + 208 + (i / 2) * 36, w = 236, h = 32;
            if (i >= p.nMv) { dsBtn(g, x, y, w, h, 0x4A5270, 0f, false); continue; }
            TbData.Mv mo = p.mv[i];
            boolean on = battle.canUse(i);
            int col = typeRgb(mo.type);
            float hh = hov(3 + i, on && in(x, y, w, h));
            dsBtn(g, x, y, w, h, col, hh, on);
            int al = on ? 255 : 110;
            // While Z is armed, moves that battle.zFits accepts get a pulsing gold frame; while
            // dynamax is armed, every move with power that is not a status move gets a red frame.
            boolean zHit = armed == 3 && battle.zFits(p, i), maxHit = armed == 4 && mo.pow > 0 && !"status".equals(mo.cat);
            if (on && (zHit || maxHit)) {
                int bc = zHit ? 0xFFD166 : 0xFF3D5A, pulse = 150 + (int) (Math.sin(t * 0.25f) * 90);
                // Pulsierender Rahmen + „Z“/„MAX“-Plakette
                g.method_25294(x - 2, y - 2, x + w + 2, y - 1, Ui.argb(bc, pulse));
                g.method_25294(x - 2, y + h + 1, x + w + 2, y + h + 2, Ui.argb(bc, pulse));
                g.method_25294(x - 2, y - 2, x - 1, y + h + 2, Ui.argb(bc, pulse));
                g.method_25294(x + w + 1, y - 2, x + w + 2, y + h + 2, Ui.argb(bc, pulse));
                g.method_25294(x + 5, y + 24, x + 27, y + 31, Ui.argb(bc, 0xFF));
                ctr(g, zHit ? "Z" : "MAX", x + 16, y + 25, 0xFF0B0F1C, 0.55f, true);
            }
            Ui.typeIcon(g, mo.type, x + 8, y + 8, 16);
            String pp = tr("bt_pp") + " " + p.pp[i];
            int pw2 = tw(pp, 0.8f);
            fit(g, mo.name, x + 30, y + 5, Ui.argb(0xFFFFFF, al), 0.95f, w - 30 - 10 - pw2, true);
            tx(g, pp, x + w - 8 - pw2, y + 6, Ui.argb(p.pp[i] <= 3 ? 0xFF8A8A : 0xDDE4FF, al), 0.8f, true);
            String cat = "physical".equals(mo.cat) ? tr("bt_phys") : "special".equals(mo.cat) ? tr("bt_spec") : tr("bt_status");
            String info = mo.pow > 0 ? cat + " · " + tr("bt_pow") + " " + mo.pow : cat;
            // Lesehinweis: Schaden + Effektivität (Rand rechts) und K.O.-Zone gegen aktuellen Gegner
            MiniBattle.Calc ec = estMine[i];
            String ef = (ec != null && !ec.status) ? eff(ec.eff) : "";
            int efw = ef.isEmpty() ? 0 : tw(ef, 0.75f) + 4;
            String rng = ""; int rcol = 0xFFFFFF;
            if (ec != null && !ec.status) {   // Status-Attacken machen keinen Schaden
                if (ec.immune) { rng = tr("bt_a_imm"); rcol = 0xFF6A6A; }
                else {
                    rng = ec.fixed ? String.valueOf(ec.max) : (ec.min + "-" + ec.max);
                    // "KO" marks a guaranteed KO when even the minimum reaches the foe's HP, and
                    // "KO?" a possible KO when only the maximum does.
                    if (ec.min >= e.hp) { rng += " " + tr("bt_a_ko"); rcol = 0xFFD166; }       // sicheres K.O.
                    else if (ec.max >= e.hp) { rng += " " + tr("bt_a_ko") + "?"; rcol = 0xFFE9A8; }
                }
            }
            int rw = rng.isEmpty() ? 0 : tw(rng, 0.7f) + 6;
            fit(g, info, x + 30, y + 19, Ui.argb(0xC8D0E8, al), 0.62f, w - 30 - 10 - efw - rw, false);
            if (!rng.isEmpty()) tx(g, rng, x + w - 8 - efw - tw(rng, 0.7f), y + 18, Ui.argb(rcol, al), 0.7f, true);
            if (!ef.isEmpty()) {
                int ec2 = ec.eff > 1 ? 0xFFB347 : (ec.eff == 0 ? 0xFF6A6A : 0xAAB6D4);
                tx(g, ef, x + w - 8 - tw(ef, 0.75f), y + 18, Ui.argb(ec2, al), 0.75f, true);
            }
        }
    }

    private void buttonsParty(class_332 g, float t) {
        java.util.List<MiniBattle.Mon> pl = battle.player;
        for (int i = 0; i < 6; i++) {
            int x = px + 20 + (i % 3) * 162, y = py + 208 + (i / 3) * 36, w = 156, h = 32;
            if (i >= pl.size()) { dsBtn(g, x, y, w, h, 0x4A5270, 0f, false); continue; }
            MiniBattle.Mon m = pl.get(i);
            // The active mon is highlighted in gold but cannot be clicked; fainted mons are
            // dimmed.
            boolean dead = !m.alive(), active = i == battle.pAct && !dead, on = !active && !dead;
            int col = typeRgb(m.types.length > 0 ? m.types[0] : "normal");
            float hh = hov(7 + i, on && in(x, y, w, h));
            dsBtn(g, x, y, w, h, active ? 0xFFD166 : col, hh, on || active);
            int al = dead ? 120 : 255;
            Ui.typeIcon(g, m.types.length > 0 ? m.types[0] : "normal", x + 8, y + 3, 12);
            String lv = "Lv" + m.lv; int lw = tw(lv, 0.7f);
            fit(g, m.name, x + 24, y + 4, Ui.argb(0xFFFFFF, al), 0.8f, w - 24 - 8 - lw - 4, true);
            tx(g, lv, x + w - 8 - lw, y + 5, Ui.argb(0xFFD166, al), 0.7f, true);
            float f = m.hp / (float) m.maxHp;
            bar(g, x + 24, y + 15, w - 32, 4, f, hpRgb(f));
            tx(g, m.hp + "/" + m.maxHp, x + 24, y + 22, Ui.argb(0xDDE4FF, al), 0.65f, false);
            if (active || dead) {
                String tag = dead ? tr("bt_fainted_tag") : tr("bt_active");
                tx(g, tag, x + w - 8 - tw(tag, 0.65f), y + 22, Ui.argb(dead ? 0xFF6A6A : 0xFFD166, 255), 0.65f, true);
            }
        }
    }

    private void buttonsResult(class_332 g, float t) {
        int y = py + 252;
        float h0 = hov(14, in(px + 20, y, 114, 24));
        dsBtn(g, px + 20, y, 114, 24, 0x4CD964, h0, true); ctr(g, tr("bt_rematch"), px + 20 + 57, y + 8, 0xFFFFFFFF, 0.85f, true);
        float h2 = hov(12, in(px + 138, y, 114, 24));
        dsBtn(g, px + 138, y, 114, 24, 0xFFD166, h2, true); ctr(g, tr("bt_coach"), px + 138 + 57, y + 8, 0xFFFFFFFF, 0.85f, true);
        float h3 = hov(11, in(px + 256, y, 114, 24));
        dsBtn(g, px + 256, y, 114, 24, 0x6CC8FF, h3, true); ctr(g, tr("bt_data"), px + 256 + 57, y + 8, 0xFFFFFFFF, 0.85f, true);
        float h1 = hov(15, in(px + 374, y, 126, 24));
        dsBtn(g, px + 374, y, 126, 24, 0xFF7A45, h1, true); ctr(g, tr("bt_arena"), px + 374 + 63, y + 8, 0xFFFFFFFF, 0.85f, true);
    }

    /** Schnitt-Übergang: gestaffelte Streifen ziehen sich abwechselnd nach links/rechts zurück und geben die Szene frei. */
    private void drawWipe(class_332 g, float t) {
        float end = 39.95f;   // lang genug für die letzte Reihe
        // Each 10 px stripe row i retracts from T_WIPE + 0.55 * i over 14 units, for example row 0
        // from 10 to 24 and row 10 from 15.5 to 29.5; from t = 39.95 on, nothing is drawn.
        if (t >= end) return;
        // Flushes and clears the depth buffer so the wipe draws over the 3D models.
        g.method_51452(); RenderSystem.clear(256, class_310.field_1703); // Tiefenpuffer leeren, damit die Blende über allem liegt
        // Arena-Eintritt: schwarze Vollbild-Blende über 450 ms ausblenden
        if (fromArena != 0 && System.currentTimeMillis() - fromArena < 600) {
            float p = Math.min(1f, (System.currentTimeMillis() - fromArena) / 450f);
            // The black overlay goes from full alpha to 0 over 450 ms and extends by vw and vh
            // beyond the panel on each side.
            g.method_25294(px - vw, py - vh, px + pw + vw, py + ph + vh, Ui.argb(0, 255 - (int) (255 * p)));
        }
        // Streifen à 10 px, pro Reihe zeitlich versetzt
        int rows = (ph - 8 + 9) / 10;
        for (int i = 0; i < rows; i++) {
            float p = Math.max(0f, Math.min(1f, (t - T_WIPE - i * 0.55f) / 14f));
            float e = Ui.ease(p);
            int w = Math.round((pw - 4) * (1 - e));   // pro Reihe alternierend von links/rechts
            if (w <= 0) continue;
            int y = py + 4 + i * 10, h = Math.min(10, py + ph - 4 - y);
            if (h <= 0) continue;
            boolean left = i % 2 == 0;
            // Even rows retract toward the left edge and odd rows toward the right, each with an
            // accent-coloured 2 px edge.
            int x = left ? px + 2 : px + pw - 2 - w;
            g.method_25294(x, y, x + w, y + h, 0xFF05070F);
            if (w > 3) g.method_25294(left ? x + w - 2 : x, y, left ? x + w : x + 2, y + h, Ui.argb(accent, 255));
        }
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        // dt is clamped to 0..3 so that a stall or a backward time step does not make tweens jump.
        float dt = Math.max(0, Math.min(3f, t - lastT));
        lastT = t;
        rmx = mx; rmy = my;
        // Undoes the scene transform below (panel x = px + u is drawn at bX + bs * u), so hit
        // tests inside the scaled scene can use unscaled coordinates.
        hx = px + Math.round((mx - bX) / bs);   // Maus in Panel-Koordinaten (Szene nutzt px+)
        hy = py + Math.round((my - bY) / bs);
        // Plays the entry sounds once, as soon as the wipe starts.
        if (!wipeSnd && t >= T_WIPE) { wipeSnd = true; snd("entity.enderman.teleport", 0.3f, 1.2f); snd("block.note_block.bell", 0.4f, 1.2f); }
        // Event progress runs before the tween and the delayed sounds, so a newly begun event's
        // targets and sounds take effect in the same frame.
        step(t);
        tween(dt);
        runLater(t);
        float fdt = fx.dt();

        // Ambiente in festen Abständen
        lastDt = dt;
        ambAcc += dt;
        if (ambAcc >= 5.0f) { ambAcc = 0f; ambient(t); }
        // Pushes the matrix, then translates by (bX, bY), scales by bs and translates by (-px,
        // -py), which turns panel point px + u into screen point bX + bs * u.
        g.method_51448().method_22903();
        g.method_51448().method_46416(bX, bY, 0);
        g.method_51448().method_22905(bs, bs, 1f);
        g.method_51448().method_46416(-px, -py, 0);
        drawScene(g, t);
        // Flushing and clearing the depth buffer after the models lets the effects and info boxes
        // drawn next sit on top of them.
        g.method_51452(); drawModels(g, t); g.method_51452(); RenderSystem.clear(256, class_310.field_1703);
        drawEffects(g, t);
        drawInfo(g, 1, px + 26, py + 14, 200, 42, t);
        drawInfo(g, 0, px + 296, py + 118, 200, 54, t);
        drawFloats(g, t);
        drawBottom(g, t);
        fx.draw(g, fdt);
        g.method_51452();
        g.method_51448().method_22909();
        // Analyse-Panel außerhalb der skalierten Szene
        drawAnalysis(g, t);
        drawWipe(g, t);

        int hot = hotIndex();
        // The click sound plays only on moving onto a new control, not when leaving one.
        if (hot != lastHot) { if (hot >= 0) snd("ui.button.click", 0.12f, 1.5f); lastHot = hot; }
    }

    /** Index des gerade gehoverten Interaktions-Elements (für den Hover-Ton). */
    private int hotIndex() {
        // Returns the same indices as the hover slots; the gimmick buttons are checked first
        // because they share the bar with the other controls.
        if (mode == M_CMD || mode == M_FIGHT) for (int i = 0; i < 4; i++) if (in(gimX(i), gimY(), 69, 17)) return 16 + i;   // Gimmick-Knöpfe
        if (mode == M_FIGHT && teraPick) {                                        // Tera-Typwahl (Mosaik)
            for (int i = 0; i < 18; i++) if (in(px + 20 + (i % 9) * 54, py + 208 + (i / 9) * 35, 51, 32)) return i % 16;
            return -1;
        }
        if (mode == M_CMD) {
            if (in(px + 20, py + 208, 290, 68)) return 0;
            if (in(px + 318, py + 208, 182, 32)) return 1;
            if (in(px + 318, py + 244, 182, 32)) return 2;
        } else if (mode == M_FIGHT) {
            for (int i = 0; i < battle.pa().nMv; i++) if (in(px + 20 + (i % 2) * 242, py + 208 + (i / 2) * 36, 236, 32)) return 3 + i;
        } else if (mode == M_PARTY) {
            for (int i = 0; i < battle.player.size(); i++) if (in(px + 20 + (i % 3) * 162, py + 208 + (i / 3) * 36, 156, 32)) return 7 + i;
        } else if (mode == M_RESULT) {
            if (in(px + 20, py + 252, 114, 24)) return 14;
            if (in(px + 138, py + 252, 114, 24)) return 12;
            if (in(px + 256, py + 252, 114, 24)) return 11;
            if (in(px + 374, py + 252, 126, 24)) return 15;
        }
        return -1;
    }

    private void nextMessage() {
        if (cur == null || cur.type != 0) return;
        int len = msgText.length();
        // The first call on a message that is still typing shows the whole text by moving t0 back.
        // Example: 36 characters set t0 to lastT - 20.01. A second call sets advance, which ends
        // the event.
        if ((lastT - t0) * 1.8f >= len) { advance = true; }
        else { t0 = lastT - len / 1.8f - 0.01f; }                      // ganze Zeile sofort zeigen
    }

    private void sendMove(int i) {
        MiniBattle.Mon p = battle.pa();
        // Out-of-range slots are ignored. A move that cannot be used, or a Z move that does not
        // fit the armed gimmick, is refused, and the armed gimmick stays armed.
        if (i < 0 || i >= p.nMv) return;
        if (!battle.canUse(i)) { Ui.deny(); return; }   // nicht einsetzbar → abweisen
        if (armed == 3 && !battle.zFits(p, i)) {       // Z passt nicht zur Attacke → abweisen (Schalter bleibt)
            Ui.deny(); tipHold(tr("bt_z_nofit")); return;
        }
        Ui.click();
        int gk = armed; String tera = teraSel;
        // The gimmick and tera choice are cleared before the new turn's events are queued, so they
        // are never reused on the next turn.
        armed = 0; teraSel = ""; teraPick = false;
        queue.addAll(battle.useMove(i, gk, tera));
        mode = M_BUSY;
    }

    @Override
    protected boolean scroll(double mx, double my, double amount) {
        if (!feed.isEmpty() && Ui.inside((int) mx, (int) my, feedX, feedY, feedW, feedH)) {
            // One slot per wheel notch; upward scrolling (positive amount) lowers feedScroll,
            // moving toward the newest entries.
            feedScroll -= (int) Math.signum(amount);
            feedScroll = Math.max(0, Math.min(Math.max(0, feed.size() - 1), feedScroll));
            return true;
        }
        return false;
    }

    @Override
    protected boolean drag(double mx, double my) {
        // While the scroll bar is dragged, it decides the offset; drawFeed clamps the upper end.
        if (feedBar.dragging()) { feedScroll = Math.max(0, feedBar.to(my)); return true; }
        return false;
    }

    @Override
    protected void release() { feedBar.release(); }

    @Override
    protected boolean click(double mx, double my, int button) {
        if (button != 0) return false;
        int rx0 = (int) mx, ry0 = (int) my;
        // Order matters: the feed bar, analysis tabs and dynamax buttons are checked first with
        // raw coordinates, and only after them the scene controls with panel coordinates.
        int fs = feedBar.press(mx, my, feedScroll);
        if (fs >= 0) { feedScroll = fs; return true; }
        for (int i = 0; i < 4; i++) if (Ui.inside(rx0, ry0, tabLeft(i), tabY(), tabW(), 12)) { if (tab != i) { tab = i; Ui.click(); } return true; }   // Analyse-Tabs (maus-bezogen)
        if (clickDyn(rx0, ry0)) return true;
        int x = px + Math.round((float) ((mx - bX) / bs)), y = py + Math.round((float) ((my - bY) / bs));   // Panel-Koordinaten für die Knöpfe
        // 1) Mitteilungen: Klick → Zeile fertig / nächste Zeile
        if (cur != null && cur.type == 0 && mode == M_BUSY) { nextMessage(); return true; }
        // 2) Gimmick-Knöpfe
        if (mode == M_CMD || mode == M_FIGHT) for (int i = 0; i < 4; i++) {
            if (Ui.inside(x, y, gimX(i), gimY(), 69, 17)) {
                int kind = GIM_KIND[i], blk = battle.gimBlock(kind);
                // Clicking an armed gimmick again disarms it.
                if (armed == kind) { armed = 0; teraSel = ""; Ui.click(); return true; }   // erneuter Klick = zurück
                // Z ohne passende Attacke wird gar nicht erst angemeldet
                boolean zAny = false;
                // Z can only be armed if at least one of the active mon's moves fits it.
                if (kind == 3) for (int m = 0; m < battle.pa().nMv; m++) if (battle.zFits(battle.pa(), m)) zAny = true;
                if (blk == 0 && !(kind == 3 && !zAny)) {
                    Ui.click(); armed = 0; teraSel = "";
                    // Tera first opens the type picker and is armed only once a type is chosen;
                    // every other kind is armed at once. In both cases the mode switches to the
                    // fight menu.
                    if (kind == 1) teraPick = true; else armed = kind;   // Tera: erst Typ wählen, dann erst loslegen
                    mode = M_FIGHT; return true;
                }
                Ui.deny();
                // A refused Z without a fitting move gets its own tip; otherwise the block reason
                // from gimBlock is held as a tip.
                if (kind == 3 && blk == 0) tipHold(tr("bt_z_nofit")); else if (blk != 0) tipHold(tr("bt_gb_" + blk));
                return true;
            }
        }
        // 2b) Tera-Typwahl (Mosaik) — der Zurück-Knopf bricht ab
        if (mode == M_FIGHT && teraPick) {
            if (Ui.inside(x, y, px + 426, py + 187, 74, 17)) { Ui.click(); teraPick = false; return true; }
            for (int i = 0; i < 18; i++)
                if (Ui.inside(x, y, px + 20 + (i % 9) * 54, py + 208 + (i / 9) * 35, 51, 32)) {
                    Ui.click(); teraSel = TbData.TYPES[i]; armed = 1; teraPick = false; return true;
                }
            // During the tera pick, every other click in the scene is swallowed.
            return true;    // das Mosaik deckt den Move-Bereich ab; alles andere ist inaktiv
        }
        // 3) Hauptmenü
        if (mode == M_CMD) {
            if (Ui.inside(x, y, px + 20, py + 208, 290, 68)) { Ui.click(); mode = M_FIGHT; return true; }
            // Opening the party menu voluntarily clears any armed gimmick and tera choice.
            if (Ui.inside(x, y, px + 318, py + 208, 182, 32)) { Ui.click(); mode = M_PARTY; forced = false; armed = 0; teraSel = ""; teraPick = false; return true; }
            if (Ui.inside(x, y, px + 318, py + 244, 182, 32)) { Ui.click(); method_25419(); return true; }
            return super.click(mx, my, button);
        }
        // 4) Angriffsmenü
        if (mode == M_FIGHT) {
            if (Ui.inside(x, y, px + 426, py + 187, 74, 17)) { Ui.click(); mode = M_CMD; return true; }
            for (int i = 0; i < 4; i++)
                if (Ui.inside(x, y, px + 20 + (i % 2) * 242, py + 208 + (i / 2) * 36, 236, 32)) { sendMove(i); return true; }
            return super.click(mx, my, button);
        }
        // 5) Party-Swap
        if (mode == M_PARTY) {
            if (!forced && Ui.inside(x, y, px + 426, py + 187, 74, 17)) { Ui.click(); mode = M_CMD; return true; }
            for (int i = 0; i < battle.player.size(); i++)
                if (Ui.inside(x, y, px + 20 + (i % 3) * 162, py + 208 + (i / 3) * 36, 156, 32)) {
                    MiniBattle.Mon m = battle.player.get(i);
                    // The active mon and fainted mons are refused with a deny sound.
                    if (i == battle.pAct || !m.alive()) { Ui.deny(); return true; }
                    Ui.click(); boolean f = forced; forced = false;
                    java.util.List<MiniBattle.Ev> evs = battle.switchTo(i, f);
                    // When switchTo returns no events, the switch did not happen: forced is
                    // restored, and the mode stays on the party menu.
                    if (evs.isEmpty()) { Ui.deny(); forced = f; return true; }
                    queue.addAll(evs); mode = M_BUSY; return true;
                }
            return super.click(mx, my, button);
        }
        // 6) Ergebnis → Auswahl
        if (mode == M_RESULT) {
            // The rematch builds a new screen from the same team index and tags; since playerDynLv
            // is static, the dynamax level carries over.
            if (Ui.inside(x, y, px + 20, py + 252, 114, 24)) { Ui.click(); field_22787.method_1507(new TbBattleScreen(teamIdx, foesNbt, teamNbt)); return true; }   // Nochmal
            if (Ui.inside(x, y, px + 138, py + 252, 114, 24)) { Ui.click(); field_22787.method_1507(new TbReportScreen(teamIdx, foesNbt, teamNbt, battle).from(this)); return true; }   // Coach mit Gegner
            if (Ui.inside(x, y, px + 256, py + 252, 114, 24)) { Ui.click(); field_22787.method_1507(new TbHistoryScreen(teamIdx, foesNbt, teamNbt).from(this)); return true; }   // Verlauf
            if (Ui.inside(x, y, px + 374, py + 252, 126, 24)) { Ui.click(); method_25419(); return true; }
            return super.click(mx, my, button);
        }
        return super.click(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Space, Enter and keypad Enter (GLFW codes 32, 257, 335) advance a playing message like a
        // click does.
        if ((keyCode == 32 || keyCode == 257 || keyCode == 335) && cur != null && cur.type == 0 && mode == M_BUSY) {
            nextMessage();
            return true;
        }
        // Keys 1 to 4 (codes 49-52) pick the matching move slot in the fight menu through the same
        // checks as a click.
        if (mode == M_FIGHT && keyCode >= 49 && keyCode <= 52) {       // 1-4 = Attacke wählen
            sendMove(keyCode - 49);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
