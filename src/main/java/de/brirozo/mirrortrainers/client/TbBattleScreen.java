package de.brirozo.mirrortrainers.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2561;

public class TbBattleScreen extends TbScreen {

    private static final int SX = 10, SY = 8, SW = 500, SH = 170;
    private static final int BLK_W = 504, BLK_H = 280, BLK_L = 8, BLK_T = 6; // Sprite-Layer-Bounds

    @Override
    protected String menuTrack() { return "mirrortrainers:music.arena"; }

    private float bs = 1.3f;                                   // Sprite-Zoom
    private int bX, bY;                                        // Sprite-Origin-Offset
    private int rcX, rcY, rcW, rcH;                            // rechte Kommando-Spalte
    private int stX, stY, stW, stH;                            // Statuspanel-Reihe unten
    static int playerDynLv = 0;
    static long fromArena = 0L;
    /**
     * The first index is the side, 0 for the player and 1 for the enemy, as in side(). -99 keeps
     * every flash timer in the past until set.
     */
    private final float[][] statFlash = {{-99, -99, -99, -99, -99, -99}, {-99, -99, -99, -99, -99, -99}};
    private final int[][] statFlashCol = new int[2][6];

    private static final class Feed { String s, who = "", what = "", from = "", to = "", note = ""; int kind, pct; float at; }
    private final List<Feed> feed = new ArrayList<>();
    private final ScrollBar feedBar = new ScrollBar();
    private int feedScroll = 0;
    private int feedX, feedY, feedW, feedH;

    private static final float T_WIPE = 10f;
    private static final float T_START = 38f;

    private static final int M_BUSY = 0, M_CMD = 1, M_FIGHT = 2, M_PARTY = 3, M_RESULT = 4;

    private final int teamIdx;
    private final int count;
    private final class_2487 teamNbt;
    private final List<class_2487> foesNbt;
    private final MiniBattle battle;
    private final ArrayDeque<MiniBattle.Ev> queue = new ArrayDeque<>();

    private MiniBattle.Ev cur;
    private float t0;                                          // Start des aktuellen Events
    private float lastT = 0f;                                  // letzter Render-Zeitstempel
    private boolean advance;
    private boolean wipeSnd;
    private String msgText = "";
    private String lastMsg = "";
    private int mode = 0;                                      // 0 busy,1 cmd,2 fight,3 party,4 result
    private int enemyLeft;
    private boolean forced = false;
    private int hx = -1, hy = -1, lastHot = -1;

    private final MiniBattle.Mon[] shown = new MiniBattle.Mon[2];
    private final float[] hpDisp = new float[2];
    private final float[] hpTgt = new float[2];
    private final float[] inAt = {-99, -99}, outAt = {-99, -99}, outDur = {14, 14};
    private final float[] shakeAt = {-99, -99}, flashAt = {-99, -99};
    private final float[] lungeAt = {-99, -99}, auraAt = {-99, -99}, arrowAt = {-99, -99};
    private final boolean[] arrowUp = new boolean[2];
    private final int[] arrowN = new int[2];
    private final int[] auraCol = new int[2];
    private final int[][] stageDisp = new int[2][8];
    private final Map<MiniBattle.Mon, Float> hpMem = new IdentityHashMap<>();
    private float mvAt = -99f, popAt = -99f, ambAcc = 0f, lastDt = 0f;
    private int mvSide = 0, mvCat = 0, popSide = 0, popKind = 0;
    private int weatherDisp = 0;
    private boolean mvFoe = true;
    private String mvType = "normal", popText = "";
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

    private static final class Fl { String s; float x, y, t0, k; int col; }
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
    private final Sparks fx = new Sparks(240);
    private final float[] hv = new float[20];
    private final MiniBattle.Mon[] anaMon = new MiniBattle.Mon[2];
    private final boolean[] anaDead = new boolean[2];
    private final String[] formDisp = {"", ""};
    private final float[] morphAt = {-99, -99};
    private final float[] miniAt = {-99, -99};
    private final boolean[] morphSwap = new boolean[2];
    private final MiniBattle.Ev[] morphEv = new MiniBattle.Ev[2];
    private final int[] lungeKind = new int[2];
    private int mvFx = 0;
    private int ringN = -1;
    private String mvKey = "";
    private int armed = 0;
    private String teraSel = "";
    private boolean teraPick = false;
    private int rmx = -1;
    private int rmy = -1;

    public TbBattleScreen(int teamIdx, List<class_2487> foes, class_2487 team) {
        super(class_2561.method_43471("mirrortrainers.gui.tb_arena_title"), 680, 400);
        accent = 16742981;
        this.teamIdx = teamIdx;
        var fl = new ArrayList<class_2487>();
        for (var f : foes) if (fl.size() < 6) fl.add(f.method_10553());   // höchstens 6 Gegner
        this.foesNbt = fl;
        // count never drops below 1, even with no foes. enemyLeft starts from it.
        this.count = Math.max(1, fl.size());
        this.teamNbt = team.method_10553();
        var members = new ArrayList<class_2487>();
        for (class_2520 e : mons(teamNbt)) members.add((class_2487) e);
        this.battle = new MiniBattle(members, foesNbt);
        // The static dynamax level is applied to every player mon before start() produces its
        // opening events.
        for (var pm : battle.player) pm.dynLv = playerDynLv;
        TbHistoryScreen.last = battle;
        enemyLeft = count;
        queue.addAll(battle.start());
    }

    @Override
    protected void build() { layout(); }

    // bis zum echten Rand wachsen
    @Override
    protected void sizeToWindow() {
        // The panel fills the window minus 8 px but never goes below the 680×400 passed to the
        // base screen.
        pw = Math.max(680, field_22789 - 8);
        ph = Math.max(400, field_22790 - 8);
    }

    private void layout() {
        final int m = 6;
        // The status row takes 27 % of the panel height, clamped to 128..172. For example, ph 400
        // gives 108, raised to 128, and ph 700 gives 189, cut to 172.
        stH = Math.max(128, Math.min(172, Math.round(ph * 0.27f)));
        final int availH = ph - 18 - stH;
        final float bsH = availH / (float) BLK_H;              // fit vertically …
        // 236 is the smallest right-column width, so the sprite block only gets what is left after
        // it.
        final float bsW = (pw - 18 - 236) / (float) BLK_W;     // … and in the left column
        bs = Math.max(0.8f, Math.min(2.4f, Math.min(bsH, bsW)));
        // Rounding down keeps the block from growing past the space it was fitted to. For example,
        // bsH 1.23 and bsW 1.41 give min 1.23, then floor(24.6)/20 = 1.20.
        bs = (float) Math.floor(bs * 20f) / 20f;               // auf 0,05-Schritte runden

        final int blkW = Math.round(BLK_W * bs), blkH = Math.round(BLK_H * bs);
        rcW = Math.max(236, Math.min(340, pw - 18 - blkW));
        final int total = blkW + m + rcW;
        // When the columns are wider than the panel, (pw - total)/2 goes negative, and the max
        // keeps the left edge at least m inside.
        final int left = px + Math.max(m, (pw - total) / 2);   // centre the columns in the panel
        final int top = py + m + Math.max(0, (availH - blkH) / 2);

        // Shifting the origin by the scaled layer bounds puts the sprite layer's top-left corner
        // exactly at (left, top).
        bX = Math.round(left - bs * BLK_L);
        bY = Math.round(top - bs * BLK_T);

        rcX = left + blkW + m;
        rcY = top;
        rcH = blkH;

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
        // The shake decays linearly over 400 ms. For example, amp 6 at 200 ms gives 3. Below half
        // a pixel it returns 0, so rounding does not leave a 1 px jitter. Before any shakePanel
        // call, shakeAmp is 0 and nothing moves.
        final long a = System.currentTimeMillis() - shakeStart;
        if (a > 400 || shakeAmp <= 0) return 0;
        final float amp = shakeAmp * (1f - a / 400f);
        return amp < 0.5f ? 0 : Math.round(amp * (float)
                Math.sin(System.currentTimeMillis() * freq + ph));
    }

    /**
     * X and Y use different frequencies and phases so the panel does not shake along a single
     * diagonal.
     */
    @Override protected int shakeX() { return super.shakeX() + shk(0.05f, 0f); }
    @Override protected int shakeY() { return super.shakeY() + shk(0.065f, 1.7f); }

    // ── Szenen-Geometrie ────────────────────────────────────
    private static int side(final MiniBattle.Mon m) { return m.enemy ? 1 : 0; }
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
        final float sc = scaleOf(s, t) * dynK[s] * formScale(s, t);
        final int w = Math.round(baseW(s) * sc), h = Math.round(baseH(s) * sc);
        // The box is centred horizontally and anchored at the bottom, so scaling keeps the feet on
        // the same ground line.
        float x = cxOf(s) - w / 2f, y = baseY(s) + baseH(s) - h;
        // A lunge lasts 20 time units, and lungeKind selects the shape.
        final float k = (t - lungeAt[s]) / 20f;
        if (k >= 0 && k <= 1) {
            if (lungeKind[s] == 0) {                    // Sprung: Bogen zum Feind
                // The attacker moves out quadratically for 55 % of the time to 62 % of the way
                // toward the opponent's centre, then eases back by cosine. It also hops up to 9
                // px.
                final float f = k < 0.55f ? (k / 0.55f) * (k / 0.55f)
                        : (float) Math.cos(Math.PI / 2 * (k - 0.55f) / 0.45f);
                x += (cxOf(1 - s) - cxOf(s)) * 0.62f * f;
                y += (cyOf(1 - s) - cyOf(s)) * 0.5f * f
                        - (float) Math.sin(Math.PI * Math.min(1f, k / 0.55f)) * 9f;
            } else {                                    // kurzer Stoß nach hinten
                // The recoil peaks at 35 % of the time, 9 px away from the opponent and 3 px down.
                // Side 0 moves left, side 1 moves right.
                final float f = k < 0.35f ? (float) Math.sin(Math.PI / 2 * k / 0.35f)
                        : (float) Math.cos(Math.PI / 2 * (k - 0.35f) / 0.65f);
                x += (s == 0 ? -1 : 1) * Math.round(f * 9f);
                y += Math.round(f * 3f);
            }
        }
        final float a = t - shakeAt[s];                  // Wackeln nach Treffer
        // Hit wobble lasts 14 time units with an amplitude of 4 px that fades to 0.
        if (a >= 0 && a < 14)
            x += Math.round((float) Math.sin(a * 2.4f) * 4f * (1f - a / 14f));
        return new int[]{Math.round(x), Math.round(y), w, h};
    }

    /** Skalierung durch Formwechsel und Schrumpfen. */
    private float formScale(final int s, final float t) {
        float f = 1f;
        final float k = (t - morphAt[s]) / 32f;      // Formwechsel: kurz einsacken, dann zurück
        // The sprite dips to 0.70 at 34 % of the time, then recovers with a small bump of up to 6
        // %. At k=1, sin(π)=0, so it ends at exactly 1.
        if (k >= 0 && k <= 1)
            f *= k < 0.34f ? 1f - 0.30f * Ui.ease(k / 0.34f)
                    : 0.70f + 0.30f * Ui.ease((k - 0.34f) / 0.66f)
                      + (float) Math.sin(Math.PI * (k - 0.34f) / 0.66f) * 0.06f;
        final float m = (t - miniAt[s]) / 34f;       // schrumpfen und wieder wachsen
        // The sprite shrinks by up to 40 % at m=0.5 and is back to full size at m=1. Both effects
        // multiply when they overlap.
        if (m >= 0 && m <= 1)
            f *= 1f - 0.40f * (float) Math.sin(Math.PI * m);
        return f;
    }

    private boolean lunging(final int s, final float t) {
        final float k = (t - lungeAt[s]) / 20f;
        // Only the forward lunge counts, not the recoil.
        return k >= 0 && k <= 1 && lungeKind[s] == 0;
    }

    /**
     * A mon with no recorded HP yet shows full HP. The identity map keeps equal-looking mons
     * apart.
     */
    private float hpOf(final MiniBattle.Mon m) { return hpMem.getOrDefault(m, (float) m.maxHp); }

    private void snd(final String id, final float vol, final float pitch) {
        Sfx.play(id, vol, pitch);
    }

    private void sndLater(final float t, final float dt, final String id,
                          final float vol, final float pitch) {
        final var s = new Snd();
        // Playback time is absolute, t + dt in the same units as the render clock.
        s.at = t + dt; s.id = id; s.vol = vol; s.pitch = pitch;
        later.add(s);
    }

    private void addFloat(final String s, final float x, final float y, final int col,
                          final float k, final float t) {
        final var f = new Fl();
        f.s = s; f.x = x; f.y = y; f.col = col; f.k = k; f.t0 = t;
        // The oldest entry is dropped once more than 12 exist, so at most 13 floats are live.
        if (floats.size() > 12) floats.remove(0);
        floats.add(f);
    }

    private int typeCol(final MiniBattle.Mon m) {
        // A mon with an empty type list is coloured as "normal".
        return typeRgb(m.types.length > 0 ? m.types[0] : "normal");
    }

    private int typeColS(final int s) {
        // The fixed colour covers a side whose types have not been shown yet.
        return typesDisp[s] != null && typesDisp[s].length > 0
                ? typeRgb(typesDisp[s][0]) : 8950444;
    }
}
