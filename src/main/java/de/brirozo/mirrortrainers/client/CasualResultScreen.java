/*
 * Shows an animated end-of-match result built from a compound tag. The constructor reads the
 * outcome flags, both names and ids, and both team lists, and picks a quote index. Each frame, the
 * draw method takes the elapsed time t since creation and fits a fixed 427×240 scene to the
 * window. It then runs the win, draw or lose timeline, the shared quote, two team panels and the
 * particles, and adds full-frame flashes, letterbox bars and a hint on top. Sounds and bursts that
 * must happen once are gated by the bit masks fired and popped, because the draw method runs every
 * frame. A click after 900 ms starts a 450 ms fade to black, after which the screen is left.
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
import net.minecraft.class_7833;

public class CasualResultScreen extends class_437 {

    private final boolean won;
    private final boolean draw;
    private final String me;
    private final String opp;
    private final UUID meId;
    private final UUID oppId;
    /**
     * Filled once in the constructor from the tag's team lists. panel reads these lists for the
     * count label and up to six cards.
     */
    private final List<class_2487> mine = new ArrayList<>();
    private final List<class_2487> theirs = new ArrayList<>();
    /**
     * Receives ring and burst effects from the three show methods and is drawn once per frame
     * inside the scaled scene.
     */
    private final Sparks fx = new Sparks(260);
    /**
     * Wall-clock creation time in milliseconds. Every timeline offset below is measured from it.
     */
    private final long born = System.currentTimeMillis();
    /**
     * 0 selects the res_under quote key, and 1 to 6 select res1 to res6.
     */
    private final int line;
    /**
     * Bit mask behind once(): bit 0 is the main impact, bit 1 is the settled-scale bell of a draw,
     * and bits 10–13 are timed notes. Only one show method runs per screen, so their bits cannot
     * collide.
     */
    private int fired = 0;
    /**
     * shows counts the fireworks (at most six) and nextShow is the elapsed time in ms when the
     * next one is due.
     */
    private int shows = 0;
    /**
     * Bits 0–5 mark left-panel cards that have appeared, and bits 6–11 mark right-panel cards.
     */
    private int popped = 0;
    private long nextShow = 1200;
    /**
     * 0 while open. Otherwise it holds the wall-clock time of the closing click.
     */
    private long closeAt = 0;
    /**
     * Equals 1 minus the fade-out progress, and most alphas in the scene are multiplied by it.
     */
    private float vis = 1f;
    private class_745 meE;
    private class_745 oppE;
    /**
     * Per-streak values for 30 falling streaks: rx is the lane position in [0,1), ry the vertical
     * phase in [0,240), and rs the speed in [60,130).
     */
    private final float[] rx = new float[30];
    private final float[] ry = new float[30];
    private final float[] rs = new float[30];

    public CasualResultScreen(class_2487 tag) {
        super(class_2561.method_43471("mirrortrainers.casual.title"));
        won = tag.method_10577("Won");
        draw = tag.method_10577("Draw");
        me = tag.method_10558("Me");
        opp = tag.method_10558("Opp");
        UUID a = null;
        UUID b = null;
        // A failed read of either id leaves a and b null, and they are then replaced by random
        // ids. If the first read throws, b stays null even when OppUuid exists.
        try {
            a = tag.method_25926("MeUuid");
            b = tag.method_25926("OppUuid");
        } catch (Throwable ignored) {
        }
        meId = a == null ? UUID.randomUUID() : a;
        oppId = b == null ? UUID.randomUUID() : b;
        // Reads each list with element type 10 and casts every entry to a compound.
        for (class_2520 e : tag.method_10554("MyTeam", 10)) {
            mine.add((class_2487) e);
        }
        for (class_2520 e : tag.method_10554("OppTeam", 10)) {
            theirs.add((class_2487) e);
        }
        // laimėta su mažiau pokemonų — ypatinga citata
        boolean underdog = won && mine.size() < theirs.size();
        line = underdog ? 0 : 1 + Math.floorMod(meId.hashCode() + (int) (born / 60000), 6);
        for (int i = 0; i < rx.length; i++) {
            rx[i] = (float) Math.random();
            ry[i] = (float) Math.random() * 240;
            rs[i] = 60 + (float) Math.random() * 70;
        }
    }

    @Override
    protected void method_25426() {
        GymScreenBase.opening = false;
        // Builds the two entities that panel passes to CasualFx.player.
        meE = CasualFx.dummy(meId, me);
        oppE = CasualFx.dummy(oppId, opp);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        // fonas piešiamas pačiame render
    }

    /**
     * Returns true only on the first call for a given bit, and false on every later call. For
     * example, with fired at 0, once(10) sets fired to 1024 and returns true, and a second
     * once(10) returns false. Valid bits are 0–31.
     */
    private boolean once(int bit) {
        if ((fired & (1 << bit)) != 0) {
            return false;
        }
        fired |= 1 << bit;
        return true;
    }

    /**
     * Even indices land in x 8..64 and odd indices in x 363..419, which keeps the middle strip
     * 64..363 clear.
     */
    private static float lane(float r, int i) {
        return (i % 2 == 0) ? 8 + r * 56 : 363 + r * 56;
    }

    @Override
    public void method_25394(class_332 g, int rawX, int rawY, float partialTick) {
        PokeView.beginFrame();
        long now = System.currentTimeMillis();
        long t = now - born;
        float out = 0;
        // While closing, out eases from 0 to 1 over 450 ms. Once 450 ms have passed,
        // method_1507(null) is called on the client and the frame returns without drawing.
        if (closeAt > 0) {
            out = Ui.ease(CasualFx.prog(now, closeAt, 450));
            if (now - closeAt >= 450) {
                class_310.method_1551().method_1507(null);
                return;
            }
        }
        vis = 1 - out;
        // The value read here is passed to fx.draw later in the same frame.
        float dt = fx.dt();
        // 427×240 scena užpildo ekraną be iškraipymo
        float sc = Math.min(field_22789 / 427f, field_22790 / 240f);
        // Example: in an 800×600 window, sc = min(1.874, 2.5) = 1.874, ox = 0 and oy ≈ 75.2, so
        // the margins sit above and below the scene.
        float ox = (field_22789 - 427 * sc) / 2f;
        float oy = (field_22790 - 240 * sc) / 2f;
        // Ramps from 0 to 1 over the first 450 ms. The backdrop alpha tops out at 240, not full
        // opacity.
        float bgIn = Ui.ease(CasualFx.prog(t, 0, 450));
        g.method_25294(0, 0, field_22789, field_22790, Ui.argb(0x05080E, (int) (240 * bgIn)));

        // ——— scena ———
        float shake = draw ? shakeAt(t, 800, 300, 2.4f)
                : (won ? shakeAt(t, 1000, 320, 2.4f) : shakeAt(t, 820, 400, 3.4f));
        // Between this push and the pop after fx.draw, all coordinates are 427×240 scene units,
        // offset by the shake.
        g.method_51448().method_22903();
        g.method_51448().method_46416(ox + (float) Math.sin(t * 0.1) * shake * sc,
                oy + (float) Math.cos(t * 0.12) * shake * sc, 0);
        g.method_51448().method_22905(sc, sc, 1);
        if (won) {
            showWin(g, t, bgIn);
        } else if (draw) {
            showDraw(g, t, bgIn);
        } else {
            showLose(g, t, bgIn);
        }

        // ——— motyvuojanti citata po herojumi (bendra visiems trims) ———
        float sp = Ui.ease(CasualFx.prog(t, 2000, 500));
        String sub = class_2561.method_43471(line == 0 ? "mirrortrainers.casual.res_under"
                : "mirrortrainers.casual.res" + line).getString();
        // 360 scaled pixels equal about 439 unscaled ones at scale 0.82 (360/0.82 ≈ 439). That is
        // why the truncation width is 439 minus the ellipsis width.
        if (field_22793.method_1727(sub) * 0.82f > 360) {
            sub = field_22793.method_27523(sub, 439 - field_22793.method_1727("…")) + "…";
        }
        // The quote rises 4 scene units while it fades in between t = 2000 and 2500.
        CasualFx.txt(g, field_22793, sub, 213.5f, 100f + (1 - sp) * 4, 0xDDE6F2, sp * 0.92f * vis, 0.82f);

        // ——— abi juostos: treneris ant pjedestalo ir jo komanda ———
        panel(g, t, true);
        panel(g, t, false);

        fx.draw(g, dt);
        g.method_51448().method_22909();

        // ——— perėjimo blyksniai visame kadre ———
        float fl = draw ? flash(t, 800, 300, 0.4f)
                : (won ? flash(t, 1000, 320, 0.55f) : 0);
        float rfl = (!won && !draw) ? flash(t, 820, 360, 0.3f) : 0;
        if (fl > 0.01f) {
            Ui.flush(g);
            g.method_25294(0, 0, field_22789, field_22790, Ui.argb(0xFFFFFF, CasualFx.alpha(fl)));
        } else if (rfl > 0.01f) {
            Ui.flush(g);
            g.method_25294(0, 0, field_22789, field_22790, Ui.argb(0xFF7A7A, CasualFx.alpha(rfl)));
        }

        // letterbox — juodos juostos viršuje ir apačioje
        Ui.flush(g);
        // The bar height adds oy, so the bars also cover the vertical margin outside the scene. At
        // 800×600 with bgIn = 1 that is 18×1.874+75.2 ≈ 108 px.
        int bh = (int) (18 * bgIn * sc + oy);
        g.method_25294(0, 0, field_22789, bh, 0xFF000000);
        g.method_25294(0, field_22790 - bh, field_22789, field_22790, 0xFF000000);

        // „spausk mygtuką“ išlenda tik tada, kai panelės jau visai aprimusios
        float hp = Ui.ease(CasualFx.prog(t, 3300, 400));
        // Hidden while closing or before the backdrop has finished fading in. The sine term makes
        // the alpha pulse between 0.3 and 1.0 times hp.
        if (hp > 0.02f && closeAt == 0 && bgIn > 0.99f) {
            g.method_51448().method_22903();
            g.method_51448().method_46416(ox, oy, 0);
            g.method_51448().method_22905(sc, sc, 1);
            CasualFx.txt(g, field_22793, class_2561.method_43471("mirrortrainers.casual.res_hint").getString(),
                    213.5f, 227f, 0x9AA2BA, hp * (0.65f + 0.35f * (float) Math.sin(t * 0.005)), 0.78f);
            g.method_51448().method_22909();
        }
        // Drawn last so that the fade to black covers everything, including the letterbox and the
        // hint.
        if (out > 0) {
            Ui.flush(g);
            g.method_25294(0, 0, field_22789, field_22790, Ui.argb(0x000000, CasualFx.alpha(out)));
        }
    }

    // ——— efektų dalys ———

    private void showWin(class_332 g, long t, float bgIn) {
        int cx = 213;
        // The back easing can overshoot, and min(1.1, rise) caps the trophy at y = 20.4 instead of
        // 24.
        float rise = CasualFx.back(CasualFx.prog(t, 350, 750));
        float impact = Ui.ease(CasualFx.prog(t, 1000, 600));
        float sp = Ui.ease(CasualFx.prog(t, 150, 500)) * (1 - impact * 0.6f);
        // šviesos spindulys virš taurės
        if (sp > 0.02f) {
            // 26 strips of 2 px form a widening beam. Half-width is 6 at y = 18 and, by integer
            // division, 22 at y = 68.
            for (int y = 18; y < 70; y += 2) {
                int half = 6 + (y - 18) / 3;
                g.method_25294(cx - half, y, cx + half, y + 2,
                        Ui.argb(0xFFF3B0, CasualFx.alpha(0.10f * sp)));
            }
        }
        CasualFx.halo(g, cx, 44, 54, 0xFFC83D, impact * (0.8f + 0.2f * (float) Math.sin(t * 0.006)) * vis);
        CasualFx.fan(g, cx, 44, 0xFFC83D, impact * 0.3f * vis, t, 15, 24, 150);

        // taurė kyla su atšokimu
        float ty = 60 - 36 * Math.min(1.1f, rise);
        CasualFx.trophy(g, cx, ty, 3.0f, 0xFFC83D, Ui.ease(CasualFx.prog(t, 350, 250)) * vis);
        // Between t = 1300 and 2000 a 3-px glint sweeps from cx-14 to cx+14. Its alpha peaks at
        // mid-sweep: 0.5·(1-|sh-0.5|·2).
        float sh = CasualFx.prog(t, 1300, 700);
        if (sh > 0 && sh < 1 && vis > 0.05f) {
            g.method_25294(Math.round(cx - 14 + sh * 28), Math.round(ty + 3), Math.round(cx - 11 + sh * 28),
                    Math.round(ty + 30), Ui.argb(0xFFFFFF, CasualFx.alpha(0.5f * (1 - Math.abs(sh - 0.5f) * 2) * vis)));
        }

        if (t >= 1000 && once(0)) {
            CasualFx.snd("ui.toast.challenge_complete", 0.7f, 1.0f);
            CasualFx.snd("entity.player.levelup", 0.5f, 1.2f);
            fx.ring(cx, 46, 0xFFC83D, 40, 170);
            fx.burst(cx, 46, 0xFFFFFF, 24, 160);
        }
        // The first firework fires at t = 1200, then one every 460 ms or more, six in all. shows
        // is incremented first, so odd counts fire on the right (x 297..387) and even counts on
        // the left (x 40..130).
        if (t >= nextShow && shows < 6) {
            nextShow = t + 460;
            shows++;
            float fx0 = shows % 2 == 0 ? 40 + (float) Math.random() * 90 : 297 + (float) Math.random() * 90;
            float fy0 = 30 + (float) Math.random() * 36;
            int c = shows % 3 == 0 ? 0x4CD9A0 : shows % 3 == 1 ? 0xFFC83D : 0xFF9AD5;
            fx.burst(fx0, fy0, c, 20, 100);
            fx.ring(fx0, fy0, 0xFFFFFF, 12, 65);
            CasualFx.snd(shows % 2 == 0 ? "entity.firework_rocket.blast" : "entity.firework_rocket.twinkle",
                    0.35f, 0.9f + (float) Math.random() * 0.3f);
        }
        // konfeti iš abiejų pusių (vengia vidurio)
        for (int i = 0; i < rx.length; i++) {
            // y wraps into -10..250, and streaks fall at rs·0.001 units per ms, that is 60–130
            // units per second.
            float yy = ((t * rs[i] * 0.001f) + ry[i]) % 260 - 10;
            int xx = (int) (lane(rx[i], i) + Math.sin(t * 0.002 + i) * 5);
            g.method_25294(xx, (int) yy, xx + 2, (int) yy + 3,
                    Ui.argb(i % 3 == 0 ? 0x4CD9A0 : (i % 3 == 1 ? 0xFFC83D : 0xFFFFFF),
                            CasualFx.alpha(0.38f * bgIn * impact * vis)));
        }
        String title = class_2561.method_43471("mirrortrainers.casual.win").getString();
        CasualFx.letters(g, field_22793, title, 213.5f, 76, 2.4f, t, 900, 60, vis, 46,
                i -> TbScreen.mix(0xFFC83D, 0xFFF3B0, 0.5f + 0.5f * (float) Math.sin(t * 0.006 - i * 0.6)));
        // Four bells at 900, 1040, 1180 and 1320 ms, with pitch rising from 0.8 to 1.4, use
        // once-bits 10–13.
        for (int i = 0; i < 4; i++) {
            if (t > 900 + i * 140 && once(10 + i)) {
                CasualFx.snd("block.note_block.bell", 0.5f, 0.8f + i * 0.2f);
            }
        }
    }

    private void showLose(class_332 g, long t, float bgIn) {
        int cx = 213;
        float fall = CasualFx.prog(t, 350, 470);
        // The grey trophy drops from y = -16 to 24 with a bounce between t = 350 and 820.
        float ty = -16 + 40 * CasualFx.bounce(fall);
        // raudonas gradientas viršuje
        g.method_25296(0, 18, 427, 90, Ui.argb(0xFF7A7A, CasualFx.alpha(0.10f * bgIn * vis)),
                Ui.argb(0xFF7A7A, 0));
        CasualFx.halo(g, cx, 44, 44, 0xFF7A7A, Ui.ease(CasualFx.prog(t, 820, 700)) * 0.4f * vis);
        CasualFx.trophy(g, cx, ty, 3.0f, 0x8A94A6, Ui.ease(CasualFx.prog(t, 350, 200)) * vis);
        // skilimo plyšiai taurėje
        if (t >= 820 && vis > 0.05f) {
            float c = Ui.ease(CasualFx.prog(t, 820, 260));
            int cy = (int) ty;
            int[][] seg = {{0, 1}, {-1, 3}, {1, 5}, {-1, 7}, {0, 9}};
            // The loop bound is 5·c, so cracks appear one by one. With c = 0.5, i < 2.5 draws
            // three pieces.
            for (int i = 0; i < seg.length * c; i++) {
                g.method_25294(cx + seg[i][0] * 3, cy + seg[i][1] * 3 + 1, cx + seg[i][0] * 3 + 2,
                        cy + seg[i][1] * 3 + 6, Ui.argb(0xFF7A7A, CasualFx.alpha(0.9f * vis)));
            }
        }
        if (t >= 820 && once(0)) {
            CasualFx.snd("block.anvil.land", 0.45f, 0.6f);
            CasualFx.snd("block.glass.break", 0.4f, 0.8f);
            fx.burst(cx, 62, 0x8A94A6, 20, 90);
            fx.burst(cx, 62, 0xFF7A7A, 10, 70);
        }
        for (int i = 0; i < rx.length; i++) {
            // Rain falls at 1.6× the confetti rate (96–208 units per second) in 1×6 streaks with
            // no sideways sway.
            float yy = ((t * rs[i] * 0.0016f) + ry[i]) % 260 - 10;
            int xx = (int) lane(rx[i], i);
            g.method_25294(xx, (int) yy, xx + 1, (int) yy + 6,
                    Ui.argb(0x9DB2D8, CasualFx.alpha(0.3f * bgIn * vis)));
        }
        String title = class_2561.method_43471("mirrortrainers.casual.lose").getString();
        CasualFx.letters(g, field_22793, title, 213.5f, 76, 2.3f, t, 1000, 80, vis, -30,
                i -> TbScreen.mix(0xFF7A7A, 0xC8D0E0, 0.25f + 0.2f * (float) Math.sin(t * 0.004 + i)));
        // Bass notes play at 1000, 1260 and 1520 ms with falling pitch 0.9, 0.72 and 0.54.
        for (int i = 0; i < 3; i++) {
            if (t > 1000 + i * 260 && once(10 + i)) {
                CasualFx.snd("block.note_block.bass", 0.55f, 0.9f - i * 0.18f);
            }
        }
    }

    private void showDraw(class_332 g, long t, float bgIn) {
        int cx = 213;
        int by = 32;
        float bp = Ui.ease(CasualFx.prog(t, 250, 550));
        // dvi šviesos juostos iš kraštų susitinka centre ir užgęsta
        if (t < 1300) {
            // The bars reach the centre when bp reaches 1, fade out from 800 to 1300 ms, and are
            // not drawn after 1300 ms.
            float fadeB = t < 800 ? 1f : (1 - CasualFx.prog(t, 800, 500));
            int bl = Math.round(cx * bp);
            int yy = by + 24;
            for (int s = 0; s < 2; s++) {
                int x1 = s == 0 ? 0 : 427 - bl;
                int x2 = s == 0 ? bl : 427;
                int rgb = s == 0 ? 0x4CD9A0 : 0xFFD166;
                // Skips a side while its bar is under 2 px wide, as it is near t = 250.
                if (x2 - x1 < 2) {
                    continue;
                }
                g.method_25296(x1, yy - 6, x2, yy, Ui.argb(rgb, 0), Ui.argb(rgb, CasualFx.alpha(0.28f * fadeB * vis)));
                g.method_25296(x1, yy, x2, yy + 6, Ui.argb(rgb, CasualFx.alpha(0.28f * fadeB * vis)), Ui.argb(rgb, 0));
                g.method_25294(x1, yy - 1, x2, yy + 1, Ui.argb(0xFFFFFF, CasualFx.alpha(0.8f * fadeB * vis)));
            }
        }
        if (t >= 800 && once(0)) {
            CasualFx.snd("item.shield.block", 0.7f, 1.0f);
            CasualFx.snd("block.amethyst_block.chime", 0.6f, 1.4f);
            fx.ring(cx, by + 24, 0xFFFFFF, 34, 140);
            fx.burst(cx, by + 24, 0x4CD9A0, 14, 100);
            fx.burst(cx, by + 24, 0xFFD166, 14, 100);
        }
        CasualFx.halo(g, cx, by + 24, 46, 0x6CA8FF, Ui.ease(CasualFx.prog(t, 800, 600)) * 0.7f * vis);
        // svarstyklės virpa (slopstanti sinusoidė)
        float p = CasualFx.prog(t, 800, 1500);
        // Damped swing in degrees: 20 at p = 0, about 3.0 at p = 0.5 (20·e^-1.6·cos 7). It is
        // forced to exactly 0 at p = 1, when t reaches 2300.
        float ang = p >= 1 ? 0f : (float) (Math.exp(-3.2 * p) * Math.cos(p * 14.0)) * 20f;
        float appear = Ui.ease(CasualFx.prog(t, 600, 300)) * vis;
        g.method_25294(cx - 1, by, cx + 1, by + 30, Ui.argb(0xB8C4DC, CasualFx.alpha(appear)));
        g.method_25294(cx - 10, by + 29, cx + 10, by + 32, Ui.argb(0xB8C4DC, CasualFx.alpha(appear)));
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx, by, 0);
        // The beam rotates about the pivot at (cx, by), and pan undoes the rotation so the dishes
        // hang level.
        g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(ang));
        g.method_25294(-40, -1, 40, 1, Ui.argb(0xE6EEFF, CasualFx.alpha(appear)));
        pan(g, -40, ang, 0x4CD9A0, appear);
        pan(g, 40, ang, 0xFFD166, appear);
        g.method_51448().method_22909();
        // Fires once when the swing ends at t ≥ 2300.
        if (p >= 1 && once(1)) {
            CasualFx.snd("block.bell.use", 0.5f, 1.4f);
        }

        String title = class_2561.method_43471("mirrortrainers.casual.draw").getString();
        CasualFx.letters(g, field_22793, title, 213.5f, 76, 2.4f, t, 1000, 85, vis, 28,
                i -> TbScreen.mix(0x4CD9A0, 0xFFD166, 0.5f + 0.5f * (float) Math.sin(t * 0.004 + i * 0.9)));
    }

    private void pan(class_332 g, int x, float beamAng, int rgb, float a) {
        g.method_51448().method_22903();
        // Pivots at the beam end and draws the 12-unit string, then the dish below it.
        g.method_51448().method_46416(x, 0, 0);
        g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(-beamAng));
        g.method_25294(0, 0, 1, 12, Ui.argb(0xE6EEFF, CasualFx.alpha(a)));
        g.method_25294(-9, 12, 10, 15, Ui.argb(rgb, CasualFx.alpha(a)));
        g.method_25294(-7, 15, 8, 16, Ui.argb(rgb, CasualFx.alpha(a * 0.6f)));
        g.method_51448().method_22909();
    }

    private void panel(class_332 g, long t, boolean left) {
        // The right panel starts 150 ms later, and each panel slides 22 units in from its own
        // outer side.
        long at0 = 2200 + (left ? 0 : 150);
        float in = Ui.ease(CasualFx.prog(t, at0, 500));
        if (in <= 0) {
            return;
        }
        String nm = left ? me : opp;
        List<class_2487> tm = left ? mine : theirs;
        int col = left ? 0x4CD9A0 : 0xFFD166;
        // kiekviena juosta: modelis ant pjedestalo, šalia vardas ir komandos kortelės
        int x0 = left ? 14 : 221;
        int slide = Math.round((1 - in) * (left ? -22 : 22));
        // With no slide, the models stand at x 38 (left) and 389 (right). The text columns start
        // at 66 and 221, 140 wide, with centres at 136 and 291.
        int modelX = x0 + (left ? 24 : 168) + slide;
        int zx = x0 + (left ? 52 : 0) + slide;
        int zw = 140;
        int tcx = zx + zw / 2;
        // The left panel belongs to this player, so after a loss the right panel is the winner. In
        // a draw neither panel is winner or loser.
        boolean winner = !draw && (left == won);
        boolean loser = !draw && !winner;
        // pjedestalo plokštelė — kojų vieta
        CasualFx.pedestal(g, modelX, 192, col, in * vis, t, 0.62f);
        long jt = Math.max(0L, t - 2800);
        // Hops use the positive half of a sine, 9 units high, with a period of about 1396 ms.
        // swing is a 0..1 sawtooth every 625 ms. Both start at 2800 ms.
        float jump = winner ? Math.max(0, (float) Math.sin(jt * 0.0045)) * 9f
                * Ui.ease(CasualFx.prog(t, 2800, 300)) : 0f;
        float swing = winner ? ((float) (jt * 0.0016 % 1.0) * Ui.ease(CasualFx.prog(t, 2800, 300))) : 0f;
        boolean crouch = loser && t > 2700;
        // laimėtojas šokinėja ir mojuoja, pralaimėjęs tupi nuleista galva
        CasualFx.player(g, left ? meE : oppE, left ? meId : oppId,
                modelX, 114, 194,
                left ? 14f : -14f, loser ? 4.0f : -2f,
                t + (left ? 0 : 400), swing, crouch, jump, 0.8f,
                col);
        // vardas stulpelio centre, sutrumpinamas, jei netelpa
        String shown = nm;
        float nk = 0.95f;
        if (field_22793.method_1727(shown) * nk > zw - 4) {
            // Scaled width is capped at 136, that is about 143 unscaled pixels at 0.95, minus the
            // ellipsis.
            shown = field_22793.method_27523(shown, (int) ((zw - 4) / nk) - field_22793.method_1727("…")) + "…";
        }
        CasualFx.txt(g, field_22793, shown, tcx, 116f, 0xFFFFFF, in * vis, nk);
        CasualFx.txt(g, field_22793, class_2561.method_43469("mirrortrainers.casual.count", tm.size()).getString(),
                tcx, 128f, col, in * vis, 0.72f);

        // iki 6 komandos kortelių, po 3 eilėje
        int n = Math.min(6, tm.size());
        int rowW = 140;
        for (int i = 0; i < n; i++) {
            // Cards appear 140 ms apart from 2500 ms, and the right side is offset by a further 70
            // ms.
            long d0 = 2500 + i * 140 + (left ? 0 : 70);
            float k = CasualFx.prog(t, d0, 420);
            if (k <= 0) {
                continue;
            }
            int bit = left ? i : 6 + i;
            // kortelė pažymima pasirodžiusi; garsas tik pirmajai
            if ((popped & (1 << bit)) == 0) {
                popped |= 1 << bit;
                // Only the first card of each side plays the chime, at a higher pitch on the
                // right.
                if (i == 0) {
                    CasualFx.snd("block.note_block.chime", 0.5f, left ? 1.0f : 1.2f);
                }
            }
            int row = i / 3;
            int c = i % 3;
            // Each row is centred on its own width. With five cards, row 0 is 140 wide and row 1
            // is 92 wide, so cards 3 and 4 start at tcx-46 and tcx+2.
            int cnt = Math.min(3, n - row * 3);
            int rw = cnt * 44 + (cnt - 1) * 4;
            int cardX = tcx - rw / 2 + c * 48;
            int cardY = 139 + row * 39;
            // Each card drops 8 units into place as its eased progress rises. The overshoot is
            // clamped to 1 for the alpha argument.
            CasualFx.mon(g, field_22793, tm.get(i), cardX, cardY + Math.round((1 - CasualFx.back(k)) * 8), 44, 24,
                    t, Math.min(1f, CasualFx.back(k)), vis * in);
        }
    }

    private static float shakeAt(long t, long at, long len, float amp) {
        float p = CasualFx.prog(t, at, len);
        // Falls off linearly from amp to 0 across the window and is 0 outside it.
        return (p <= 0 || p >= 1) ? 0 : amp * (1 - p);
    }

    private static float flash(long t, long at, long len, float peak) {
        float p = CasualFx.prog(t, at, len);
        // Quadratic falloff, so the flash is at a quarter of its peak halfway through.
        return (p <= 0 || p >= 1) ? 0 : peak * (1 - p) * (1 - p);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // uždaryti paspaudimu galima praėjus 0,9 s nuo atidarymo
        long now = System.currentTimeMillis();
        // Clicks after 900 ms are consumed. Only the first one sets closeAt, so repeat clicks do
        // not restart the fade. Earlier clicks go to the superclass handler.
        if (now - born > 900) {
            if (closeAt == 0) {
                closeAt = now;
            }
            return true;
        }
        return super.method_25402(mx, my, button);
    }

}
