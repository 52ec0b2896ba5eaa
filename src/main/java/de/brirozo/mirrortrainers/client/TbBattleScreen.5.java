package de.brirozo.mirrortrainers.client;

import java.util.Random;
import net.minecraft.class_332;

public class TbBattleScreen extends TbScreen {
    // ===================================================================
    // Effekte / Sounds
    // ===================================================================
    private final MiniBattle.Mon[] shown = new MiniBattle.Mon[2];

    /**
     * Every "...At" timestamp starts at -99 to mean "never triggered". Checks compare against -50
     * or use windows shorter than t + 99, so nothing shows before the first trigger. Index 0 and 1
     * are the two sides.
     */
    private final float[] flashAt = {-99, -99};
    private final float[] auraAt = {-99, -99};
    private final float[] arrowAt = {-99, -99};
    private final boolean[] arrowUp = new boolean[2];
    private final int[] arrowN = new int[2];
    private final int[] auraCol = new int[2];

    // Angriff und Popup
    private float mvAt = -99;
    private float popAt = -99;
    private int mvSide = 0, mvCat = 0, popSide = 0, popKind = 0;
    private boolean mvFoe = true;
    private String mvType = "normal";
    private String popText = "";

    // Statusanzeigen pro Seite
    private final int[] stDisp = new int[2];
    private final int[] scrDisp = new int[2];      // Schild-Bits
    private final boolean[] cfDisp = new boolean[2]; // Verwirrung
    private final float[] cantAt = {-99, -99};
    private final int[] cantKind = new int[2];
    private final int[] gimDisp = new int[2];      // aktives Gimmick pro Seite
    private final String[] gimText = {"", ""};
    private final float[] dynK = {1f, 1f};

    private final Sparks fx = new Sparks(240);
    private final float[] morphAt = {-99, -99};
    private final float[] miniAt = {-99, -99};
    private int mvFx = 0;
    private String mvKey = "";

    /**
     * Effekte über dem Kampffeld: Treffer-Blitz, Status-Aura, Verwandlung,
     * Werte-Pfeile, Angriffs-Animation, Statusmarker und das Fähigkeits-/Item-Popup.
     */
    private void drawEffects(class_332 g, float t) {
        // Treffer-Blitz, Aura, Verwandlung und Werte-Pfeile
        for (int s = 0; s < 2; s++) {
            // The flash lasts 9 ticks, and its alpha drops from 110 toward 0.
            float a = t - flashAt[s];
            if (a >= 0 && a < 9 && shown[s] != null) {
                int al = (int) (110 * (1 - a / 9f));
                ell(g, Math.round(cxOf(s)), Math.round(cyOf(s)), 34, 26, Ui.argb(0xFFFFFF, al));
            }
            // Over 16 ticks the aura grows from 26×20 to 60×42 while fading out.
            float k = (t - auraAt[s]) / 16f;
            if (k >= 0 && k <= 1 && shown[s] != null) {
                int rx = 26 + Math.round(k * 34), ry = 20 + Math.round(k * 22);
                ell(g, Math.round(cxOf(s)), Math.round(cyOf(s)), rx, ry,
                        Ui.argb(auraCol[s], (int) (70 * (1 - k))));
            }
            // Verwandlung: Leuchten um den Sprite
            float mk = (t - morphAt[s]) / 32f;
            // The glow lasts 0.7 × 32 ≈ 22 ticks. pk peaks at 1 at mk = 0.34 (about tick 11) and
            // reaches 0 at mk = 0.68.
            if (mk >= 0 && mk <= 0.7f && shown[s] != null) {
                int[] b = boxOf(s, t);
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
                    // Each arrow starts 0.1 later than the previous one. The factor 1.25 lets the
                    // first arrow finish at ak = 0.8.
                    float kk = Math.max(0, Math.min(1, ak * 1.25f - i * 0.1f));
                    // This spreads n arrows 14 px apart around the centre; n = 3 gives offsets
                    // -14, 0 and +14.
                    int ax = Math.round(cxOf(s) + (i - (n - 1) / 2f) * 14);
                    int ay = arrowUp[s] ? Math.round(feetY(s) - 10 - kk * 52)
                            : Math.round(baseY(s) + 6 + kk * 52);
                    // Arrows stay fully opaque until kk ≈ 0.545, then fade to 0 at kk = 1.
                    int al = (int) (255 * Math.min(1, (1 - kk) * 2.2f));
                    arrow(g, ax, ay, arrowUp[s], arrowUp[s] ? 0x6CFF9A : 0xFF6A6A, al);
                }
            }
        }
        drawMove(g, t);

        // ---- Statusmarker pro Seite ----
        for (int s = 0; s < 2; s++) {
            // Markers are hidden while the sprite is scaled below 0.3.
            if (shown[s] == null || scaleOf(s, t) < 0.3f)
                continue;
            int cx = Math.round(cxOf(s)), cy = Math.round(cyOf(s));
            // Dynamax-Aura
            if (gimDisp[s] == 4) {
                // The alpha pulses between 16 and 36.
                int pulse = 26 + (int) (Math.sin(t * 0.15f) * 10);
                ell(g, cx, cy, Math.round(baseW(s) / 2f * dynK[s]) + 6,
                        Math.round(baseH(s) / 2f * dynK[s]) + 2,
                        Ui.argb(0xFF3D5A, pulse));
            }
            // Gimmick 1: Rauten in Typfarbe
            if (gimDisp[s] == 1) {
                int tc = typeRgb(gimText[s]);
                // Five diamonds 9 px apart, offsets -2..2. The outer ones sit 6 px lower, forming
                // a V.
                for (int i = 0; i < 5; i++) {
                    int dx = cx + (i - 2) * 9;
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
                    // 2.094 ≈ 2π/3, which places the three stars 120° apart on the orbit.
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
                    // Only bits 0 and 1 are read. Each one draws its own stripe, and any other
                    // bits have no effect.
                    if ((scrDisp[s] & (1 << b)) == 0)
                        continue;
                    int col = b == 0 ? 0x4FA3FF : 0xFFD84A;
                    // The stripes go on the outer side of each sprite: to the right for side 0 and
                    // to the left for side 1.
                    int x0 = cx + (s == 0 ? 54 + b * 6 : -60 - b * 6);
                    int pulse = 30 + (int) (Math.sin(t * 0.12f + b) * 10);
                    g.method_25296(x0, baseY(s) + 6, x0 + 3, baseY(s) + baseH(s),
                            Ui.argb(col, pulse + 40), Ui.argb(col, pulse));
                }
            }
            // Aussetzen der Art 1: Zickzack-Blitz über dem Sprite
            float ca = t - cantAt[s];
            if (ca >= 0 && ca < 18 && cantKind[s] == 1) {
                // The seed is fixed for about 0.83 ticks, so the zigzag stays still across frames
                // in that window instead of flickering every frame. Adding s gives the two sides
                // different shapes.
                Random rr = new Random((long) (t * 1.2f) + s);
                int px0 = cx, py0 = baseY(s) - 4;
                for (int sg = 0; sg < 6; sg++) {
                    // The horizontal offset is -20..20 px, and each segment steps 16..21 px down.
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
                // The popup eases in over the first 6 ticks. The second factor stays 1 until tick
                // 20, then falls linearly to 0 at tick 26, when the outer check stops drawing.
                float k = Ui.ease(Math.min(1, a / 6f)) * (a > 20 ? 1 - (a - 20) / 6f : 1);
                int w = 150, h = 16;
                int bx = popSide == 1 ? (px + 26) : (px + 296);
                int by = popSide == 1 ? (py + 62) : (py + 100);
                // The box slides in 20 px from the outer edge of its side.
                bx += Math.round((1 - k) * (popSide == 1 ? -20 : 20));
                int col = popKind == 0 ? 0xFFD166 : 0x6CC8FF;
                int al = (int) (255 * Math.max(0, k));
                g.method_25294(bx - 1, by - 1, bx + w + 1, by + h + 1, Ui.argb(col, al));
                g.method_25294(bx, by, bx + w, by + h, Ui.argb(0x0E1325, al));
                g.method_25294(bx, by, bx + 3, by + h, Ui.argb(col, al));
                String head = popKind == 0 ? tr("bt_pop_ab") : tr("bt_pop_it");
                int hw = tw(head, 0.6f);
                tx(g, head, bx + 7, by + 5, Ui.argb(col, al), 0.6f, false);
                // Text width is limited to what remains after the header and padding.
                fit(g, popText, bx + 11 + hw, by + 4, Ui.argb(0xFFFFFF, al), 0.75f, w - 16 - hw, true);
            }
        }
    }

    // Linie aus Quadraten der Breite w
    private static void line(class_332 g, float x1, float y1, float x2, float y2, int w, int col) {
        // The step count is the longer axis divided by (w - 1), so neighbouring squares overlap by
        // one pixel. For example, dx = 40, dy = 10 and w = 3 give n = 20, which draws 21 squares.
        // The Math.max calls keep w = 1 and zero-length lines from dividing by zero.
        int n = Math.max(1, (int) (Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / Math.max(1, w - 1)));
        int o = w / 2;
        for (int i = 0; i <= n; i++) {
            int x = Math.round(x1 + (x2 - x1) * i / n), y = Math.round(y1 + (y2 - y1) * i / n);
            g.method_25294(x - o, y - o, x - o + w, y - o + w, col);
        }
    }

    // Gefüllte Raute mit Radius r
    private static void diamond(class_332 g, int cx, int cy, int r, int col) {
        // Each row is 2·(r − |i|) + 1 wide. For r = 3 the widths are 1, 3, 5, 7, 5, 3, 1.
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
            // This ring sits at a fixed position relative to the panel, not at side s.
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
        default:
            // Only this branch sets auraAt, so only unlisted kinds get the expanding aura in
            // drawEffects.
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
        // Status moves with an mvFx value are drawn entirely by drawStatusFx and skip the regular
        // flight animation.
        if (mvCat == 2 && mvFx != 0) {
            drawStatusFx(g, t);
            return;
        }
        // Contact moves take 20 ticks and all others take 25.
        float dur = (mvCat == 0 ? 20f : 25f);
        float k = (t - mvAt) / dur;
        // k may run to 1.1, so the final frames hold at kk = 1. Nothing is drawn at all while
        // mvFoe is false.
        if (k < 0 || k > 1.1f || !mvFoe)
            return;
        int from = mvSide, to = 1 - mvSide;
        int col = typeRgb(mvType);
        float ax = cxOf(from), ay = cyOf(from), bx = cxOf(to), by = cyOf(to);

        // Kontaktangriff: Staub am Angreifer, Wirkung direkt am Ziel
        if (mvCat == 0) {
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
                    // Eight rays 45° apart, rotated by 0.3 rad. Even-numbered rays are thicker and
                    // white.
                    double a = i * Math.PI / 4 + 0.3;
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
                    // The three scratches start 0.25 apart and are drawn only once their length is
                    // above 0.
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
            float kc = k / 0.28f;
            int r = 3 + Math.round(kc * 10);
            int ox = Math.round(ax), oy = Math.round(ay);
            ell(g, ox, oy, r + 6, r + 6, Ui.argb(col, 60));
            ell(g, ox, oy, r + 2, r + 2, Ui.argb(col, 140));
            ell(g, ox, oy, r, r, Ui.argb(col, 230));
            ell(g, ox, oy, Math.max(1, r / 2), Math.max(1, r / 2), 0xFFFFFFFF);
            return;
        }
        // Maps the rest of the move, k 0.28..1, onto kk 0..1. The clamp keeps the overrun up to
        // 1.1 at 1.
        float kk = Math.min(1, (k - 0.28f) / 0.72f);

        switch (grp(mvType)) {
        case 1: // Blitz: Zickzack zum Ziel, danach Einschläge
            if (kk > 0.15f && kk < 0.8f) {
                // The seed from t × 1.6 redraws the bolt shape roughly every 0.6 ticks, not every
                // frame.
                Random rr = new Random((long) (t * 1.6f));
                float px0 = ax, py0 = ay;
                int segs = 7;
                for (int sg = 1; sg <= segs; sg++) {
                    float f = (float) sg / segs;
                    float nx = ax + (bx - ax) * f;
                    // The last segment has no vertical jitter, so the bolt ends exactly on the
                    // target.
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
                // Each crystal falls over half the kk range, starting at 0.1 + i × 0.05. The last
                // one lands at kk = 0.85.
                float f = Math.max(0, Math.min(1, (kk - 0.1f - i * 0.05f) / 0.5f));
                if (f <= 0 || f >= 1)
                    continue;
                int xx = Math.round(bx - 40 + i * 16), yy = Math.round(baseY(to) - 20 + (by - baseY(to) + 20) * f);
                diamond(g, xx, yy, 5, Ui.argb(0xBFF3FF, 230));
                diamond(g, xx, yy, 2, 0xFFFFFFFF);
            }
            // During the first half of kk, the emission point sweeps from attacker to target.
            if (kk < 0.5f)
                fx.emit(ax + (bx - ax) * kk * 2, ay, 0, 0, 0.4f, 3f, 0, 0x8FE6FF, 2);
            break;
        case 6: // Brocken fallen aufs Ziel
            for (int i = 0; i < 5; i++) {
                float f = Math.max(0, Math.min(1, (kk - 0.05f - i * 0.07f) / 0.4f));
                if (f <= 0 || f >= 1)
                    continue;
                // Squaring f makes the chunks speed up as they fall instead of moving at a
                // constant rate.
                int xx = Math.round(bx - 36 + i * 18), yy = Math.round(baseY(to) - 30 + (by - baseY(to) + 30) * f * f);
                g.method_25294(xx - 5, yy - 5, xx + 5, yy + 5, 0xFF6F6A63);
                g.method_25294(xx - 5, yy - 5, xx + 3, yy - 3, 0xFF9C968C);
                g.method_25294(xx - 5, yy + 3, xx + 5, yy + 5, 0xFF3D3A36);
            }
            break;
        case 7:
        case 8: // Energiekugel mit Trabanten, danach Druckwelle am Ziel
        {
            // The orb reaches the target at kk = 0.8. From then on only the shock ring is drawn.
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
                // After arrival, the ring grows from radius 10 to 34 at kk = 1. Its alpha falls
                // from 120 to 44, and Math.max keeps alpha from going negative.
                int rr = 10 + Math.round((kk - 0.8f) * 120);
                ell(g, Math.round(bx), Math.round(by), rr, (rr * 3) / 4,
                        Ui.argb(col, Math.max(0, 120 - Math.round((kk - 0.8f) * 380))));
            }
            break;
        }
        default: // Standard: Geschosse im Bogen mit Schweif
            for (int j = 0; j < 3; j++) {
                // Projectiles run on absolute ticks, not on kk. They launch 7 ticks after mvAt,
                // which matches the end of the 0.28 × 25 charge phase. Each flies for 12 ticks,
                // and the three shots are staggered by 1.6 ticks.
                float f = (t - mvAt - 7 - j * 1.6f) / 12f;
                if (f < 0 || f > 1)
                    continue;
                // The arc peaks 18 px above the straight line, halfway along the flight.
                float ox = ax + (bx - ax) * f, oy = ay + (by - ay) * f - (float) Math.sin(Math.PI * f) * 18;
                int ix = Math.round(ox), iy = Math.round(oy);
                g.method_25294(ix - 4, iy - 4, ix + 4, iy + 4, Ui.argb(col, 120));
                g.method_25294(ix - 3, iy - 3, ix + 3, iy + 3, Ui.argb(col, 255));
                g.method_25294(ix - 1, iy - 1, ix + 1, iy + 1, 0xFFFFFFFF);
                // Group 2 uses alternating fire colours and a fixed upward drift for its trail.
                int trail = grp(mvType) == 2 ? (Math.random() < 0.5 ? 0xFFD84A : 0xFF8A3D) : col;
                fx.emit(ox, oy, (float) (Math.random() - 0.5) * 24, grp(mvType) == 2 ? -18 : (float) (Math.random() - 0.5) * 24,
                        0.5f, 3f, 0, trail, 2);
            }
            break;
        }
    }

}
