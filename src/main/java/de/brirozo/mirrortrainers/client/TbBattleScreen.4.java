package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_332;

public class TbBattleScreen extends TbScreen {

    /**
     * A sound queued to play once the time reaches at.
     */
    private final static class Snd {

        float at;
        String id;
        float vol;
        float pitch;
    }
    private final float[] dynK = {1f, 1f};
    private final float[] dynTo = {1f, 1f};
    private final Sparks fx = new Sparks(240);
    private final String[] formDisp = {"", ""};
    private final float[] morphAt = {-99f, -99f};
    private final boolean[] morphSwap = new boolean[2];
    private final MiniBattle.Ev[] morphEv = new MiniBattle.Ev[2];
    private int mvFx = 0;

    private void impact(int s, String type, float eff, boolean crit) {
        float x = cxOf(s);
        float y = cyOf(s);
        int col = typeRgb(type);
        // A crit always gives 30 particles. Otherwise super-effective gives 22, resisted 8 and
        // neutral 14.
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
                // The white burst has half as many particles, by integer division.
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
            // Status particles appear only once the mon is at least 60% scaled in.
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
                    // About one call in four adds a floating "z".
                    if (Math.random() < .25) {
                        addFloat("z", cxOf(s) + 20f, baseY(s) + 10f, 0xDDE4FF, .8f, t);
                    }
                }
                default -> {
                }
            }
        }
    }
    private final int count;
    private float lastT = 0f;
    private int enemyLeft;
    private final MiniBattle.Mon[] shown = new MiniBattle.Mon[2];
    private final float[] hpDisp = new float[2];
    private final float[] hpTgt = new float[2];
    private final float[] inAt = {-99f, -99f};
    private final int[][] stageDisp = new int[2][8];
    private final Map<MiniBattle.Mon, Float> hpMem = new IdentityHashMap<>();
    private float mvAt = -99f;
    private int mvSide = 0, mvCat = 0;
    private int weatherDisp = 0;
    private final int[] stDisp = new int[2];
    private final int[] spikesDisp = new int[2];
    private final boolean[] cfDisp = new boolean[2];
    private final boolean[] rocksDisp = new boolean[2];
    /**
     * Queued sounds, played and removed by runLater once due.
     */
    private final List<Snd> later = new ArrayList<>();
    private final int[] maxDisp = new int[2];
    private final int[] gimDisp = new int[2];
    private final int[][] statDisp = new int[2][6];
    private final String[][] typesDisp = new String[2][];
    private final String[] abNameDisp = {"", ""};
    private final String[] gimText = {"", ""};
    private final class_2487[] viewDisp = new class_2487[2];

    private static String statName(int i) {
        // Indices 0 to 5 come from TbData.STAT. Index 6 is accuracy and any higher index evasion.
        return i < 6 ? TbData.STAT[i] : tr(i == 6 ? "bt_acc_s" : "bt_eva_s");
    }

    private void tween(float dt) {
        for (int s = 0; s < 2; s++) {
            // Eases dynK toward dynTo by a share of the gap each frame. The share is capped at 1,
            // so from dt of about 8.3 up it lands on the target instead of overshooting.
            dynK[s] += (dynTo[s] - dynK[s]) * Math.min(1f, 0.12f * dt);
            if (shown[s] == null) continue;
            float d = hpTgt[s] - hpDisp[s];
            // The step is at least 0.4 HP per time unit, otherwise max/36, so a full bar drains in
            // about 36 units; with max 180 that is 5 per unit. Within one step of the target it
            // snaps to it, so the bar never oscillates.
            float step = Math.max(0.4f, maxDisp[s] / 36f) * dt;
            hpDisp[s] = Math.abs(d) <= step ? hpTgt[s] : hpDisp[s] + Math.signum(d) * step;
        }
    }

    private void runLater(float t) {
        // Walks backwards so that removing an entry by index never skips the one after it. An
        // entry whose vol is zero or below is dropped when due without playing.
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
            // Half-width of row dy from the ellipse equation. With rx 86 and ry 13 this is 86 at
            // dy 0 and 0 at dy ±13.
            int hw = (int) Math.round(rx * Math.sqrt(1 - (double) dy * dy / ((double) ry * ry)));
            g.method_25294(cx - hw, cy + dy, cx + hw, cy + dy + 1, col);
        }
    }

    private static void cf(class_332 g, int x1, int y1, int x2, int y2, int col, int minX, int maxX) {
        // Clips the fill to the scene's horizontal bounds and draws nothing once it lies fully
        // outside.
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
        for (int pass = 0; pass < 2; pass++) { // shadow first (1px down-right)
            // Pass 0 draws the shadow at half alpha, 1 px down-right. Pass 1 then draws the arrow
            // over it.
            int o = pass == 0 ? 1 : 0, cc = pass == 0 ? sh : c;
            if (up) {
                // Rows widen from 1 px at the tip to 7 px on row 3, with a 3 px wide stem below.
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
        // Above half is green and above a fifth is yellow; exactly 0.5 is still yellow.
        return f > 0.5f ? 0x4CD964 : f > 0.2f ? 0xFFD166 : 0xFF5A5A;
    }

    private void drawScene(class_332 g, float t) {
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
            // Cloud x wraps every 620 px from 60 px left of the scene, so each cloud enters
            // off-screen. Phases of 190 px keep the three apart, and cf clips whatever falls
            // outside.
            int cx = x - 60 + (int) ((t * (0.12f + i * 0.05f) + i * 190f) % 620f), cy = y + 14 + i * 22, w = 54 + i * 10;
            cf(g, cx + 6, cy - 3, cx + w - 6, cy, 0x90FFFFFF, x, r);
            cf(g, cx, cy, cx + w, cy + 6, 0x90FFFFFF, x, r);
            cf(g, cx + 8, cy + 6, cx + w - 8, cy + 8, 0x60FFFFFF, x, r);
        }

        // Side 1 is drawn first, so side 0's larger platform paints over it where they overlap.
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
                // ry is kept at 2 or more, so the ellipse rows never divide by zero while the mon
                // scales in.
                ell(g, cx, cy, Math.round((rx - 6) * sc), Math.max(2, Math.round((ry - 2) * sc)),
                        Ui.argb(typeColS(s), 55));
            }
            // hazards on THIS mon's side of the field
            if (rocksDisp[s]) // a scatter of little stones on the platform
            {
                for (int i = 0; i < 5; i++) {
                    int rxp = cx - rx / 2 + i * (rx / 4) + (i % 2) * 3, ryp = cy - 3 + (i % 3) * 3;
                    g.method_25294(rxp, ryp, rxp + 6, ryp + 5, 0xFF6F6A63);
                    g.method_25294(rxp + 1, ryp - 1, rxp + 5, ryp, 0xFF9C968C);
                    g.method_25294(rxp, ryp + 4, rxp + 6, ryp + 5, 0xFF3D3A36);
                }
            }
            for (int i = 0; i < spikesDisp[s]; i++) {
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
        if (weatherDisp == 0) {
            return;
        }
        switch (weatherDisp) {
            case 1 -> { // sunny: a warm bloom and a pulsing sun
                // Alpha pulses between 12 and 24.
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
                    // Wrapping by 500 and 170 keeps every streak inside the scene, and the
                    // per-index multipliers spread them out.
                    int rx = x + (int) ((i * 53 + t * 2.4f) % 500f);
                    int ry = y + (int) ((i * 37 + t * 9f + i * 11) % 170f);
                    g.method_25294(rx, ry, rx + 1, ry + 6, Ui.argb(0xBFE3FF, 150));
                }
            }
            case 3 -> { // sandstorm
                g.method_25294(x, y, r, y + 170, Ui.argb(0xC8A860, 55));
                for (int i = 0; i < 40; i++) {
                    int rx = x + (int) ((i * 59 + t * 7f) % 500f);
                    // The +170 keeps the operand non-negative, since the sine term reaches -6 and
                    // Java's % would return a negative row. Rows span y+40 to y+169.
                    int ry = y + 40 + (int) ((i * 29 + Math.sin(t * 0.1f + i) * 6 + 170) % 130);
                    g.method_25294(rx, ry, rx + 2, ry + 1, Ui.argb(0xE8D8A0, 170));
                }
            }
            default -> { // drifting pale flakes
                g.method_25294(x, y, r, y + 170, Ui.argb(0xE8F6FF, 40));
                for (int i = 0; i < 36; i++) {
                    // The +500 keeps the operand positive against the sine term, which reaches -8.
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
        // Marked as done before the null check, so drawModels does not retry every frame when no
        // event is pending.
        morphSwap[s] = true;
        if (ev == null) return;
        if (ev.view != null) viewDisp[s] = ev.view;
        // Gets a copy of the stats from before the change along with the new ones, taken before
        // statDisp is replaced.
        statFloats(s, statDisp[s].clone(), ev.st, lastT);
        if (ev.st != null) statDisp[s] = ev.st.clone();
        if (ev.types != null) typesDisp[s] = ev.types.clone();
        // An empty ability text keeps the previous name.
        if (!ev.text2.isEmpty()) abNameDisp[s] = ev.text2;
        formDisp[s] = ev.text;
        maxDisp[s] = ev.b;
        // HP is stored per mon object by identity and shown at once, with no tween, because hpDisp
        // and hpTgt are set together.
        hpMem.put(ev.mon, (float) ev.c);
        hpDisp[s] = hpTgt[s] = ev.c;
        fx.burst(cxOf(s), cyOf(s), 0xFFFFFF, 30, 130f);
        Sfx.cry(ev.mon.sp, 0.6f, 1.1f);
    }

    private void drawModels(class_332 g, float t) {
        for (int s = 0; s < 2; s++) {
            // morphAt at -50 or below means no form change is pending. A pending one is applied
            // once, 11 time units after morphAt.
            if (morphAt[s] <= -50f || morphSwap[s]) continue;
            if (t - morphAt[s] >= 11f) {
                swapForm(s);
            }
        }
        // While side 1 lunges it is drawn last, so it paints over side 0.
        int[] ord = lunging(1, t) ? new int[]{0, 1} : new int[]{1, 0};
        for (int s : ord) {
            if (shown[s] == null) continue;
            int[] b = boxOf(s, t);
            // Boxes under 6 px in either dimension are skipped.
            if (b[2] < 6 || b[3] < 6) continue;
            float bob = (float) Math.sin(t * 0.16f + s * 1.7f) * 1.6f;
            class_2487 v = viewDisp[s] != null ? viewDisp[s] : shown[s].view;
            // These are static flags, and finally resets them even if drawing throws, so other
            // PokeView draws are not affected.
            PokeView.battlePose = true;
            PokeView.clipTop = py + 8;
            try {
                // ck runs from 0 to 1 over the 30 time units after mvAt.
                float ck = (t - mvAt) / 30f;
                // flickering afterimages fanning out around the user of this move effect
                if (mvCat == 2 && mvFx == 3 && mvSide == s && ck > 0f && ck < 1f) {
                    // The spread rises from 0 to 1 and back to 0, peaking near ck 0.45 and
                    // reaching 0 near ck 0.91.
                    float sp = (float) Math.sin(Math.PI * Math.min(1f, ck * 1.1f));
                    for (int i = 0; i < 3; i++) {
                        // Each copy is hidden on one beat in three, rotating between copies. All
                        // copies stop after ck 0.88.
                        if (((int) (t * 0.9f) + i) % 3 != 0 && ck <= 0.88f) {
                            // Integer i/2 gives offsets of -26, +26 and -52 px times the spread.
                            // Vertical offsets are -5, 0 and +5.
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
        // The box starts sliding 6 time units after inAt and finishes 12 units later.
        float k = Ui.ease((t - inAt[s] - 6f) / 12f); // slide-in progress
        if (k <= 0) return;
        int al = (int) (255 * k);
        // Slides in from 14 px toward its own side's outer edge.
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
        // With no gimmick label no width is reserved, so the name gets the space.
        int gw = gl.isEmpty() ? 0 : tw(gl, 0.6f) + 8;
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
        // f is clamped to 0..1, and max HP is floored at 1, so a zero max never divides by zero.
        bar(g, x + 24, y + 19, w - 32, 6, f, hpRgb(f));

        // Own side's row sits 10 px lower to leave room for the exact HP text at y+29.
        int ry = y + (s == 1 ? 31 : 41);
        int cx = x + 8;
        if (s == 1) { // opponent: one pip per party member, lit while still left
            for (int i = 0; i < count; i++) {
                int bx = x + 8 + i * 9;
                // The first enemyLeft pips are lit and the rest are dimmed.
                int bc = i < enemyLeft ? 0xFF5A5A : 0x4A5270;
                g.method_25294(bx + 1, ry, bx + 5, ry + 6, Ui.argb(bc, al));
                g.method_25294(bx, ry + 1, bx + 6, ry + 5, Ui.argb(bc, al));
                g.method_25294(bx, ry + 3, bx + 6, ry + 4, Ui.argb(0xFFFFFF, al / 2)); // ball line
            }
            // Status chips start right after the last pip.
            cx = x + 8 + count * 9 + 6;
        } else { // own side: exact HP
            String hp = Math.round(hpDisp[s]) + "/" + maxDisp[s];
            tx(g, hp, x + w - 8 - tw(hp, 0.8f), y + 29,
                    Ui.argb(0xDDE4FF, al), 0.8f, true);
        }

        // status + stages
        if (stDisp[s] != 0 || cfDisp[s]) {
            // Value 7 is added as a second chip while cfDisp is set.
            int[] list = cfDisp[s] ? new int[]{stDisp[s], 7} : new int[]{stDisp[s]};
            for (int stv : list) {
                if (stv == 0) continue;
                String lab = statusTag(stv);
                int cw = tw(lab, 0.65f) + 6;
                // A chip that would cross the right edge ends the status row.
                if (cx + cw > x + w - 6) break;
                int cc = statusCol(stv);
                g.method_25294(cx, ry - 1, cx + cw, ry + 7, Ui.argb(cc, (int) (200 * k)));
                tx(g, lab, cx + 3, ry + 1, Ui.argb(0x10141F, al), 0.65f, false);
                cx += cw + 2;
            }
        }
        // Index 0 is never shown. Indices 6 and 7 are accuracy and evasion.
        for (int i = 1; i < 8; i++) {
            int v = stageDisp[s][i];
            if (v == 0) continue;
            String lab = statName(i) + (v > 0 ? "+" : "") + v;
            int cw = tw(lab, 0.6f) + 4;
            // Stages that no longer fit are dropped, along with all after them.
            if (cx + cw > x + w - 6) return;
            int cc = v > 0 ? 0x6CFF9A : 0xFF6A6A;
            g.method_25294(cx, ry - 1, cx + cw, ry + 7, Ui.argb(cc, (int) (70 * k)));
            g.method_25294(cx, ry - 1, cx + 1, ry + 7, Ui.argb(cc, al));
            tx(g, lab, cx + 3, ry + 1, Ui.argb(cc, al), 0.6f, false);
            cx += cw + 2;
        }
    }

}
