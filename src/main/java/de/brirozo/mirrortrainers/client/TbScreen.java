package de.brirozo.mirrortrainers.client;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1144;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4185;
import net.minecraft.class_7923;

/**
 * Shared base for the team-browse screens.
 */
abstract class TbScreen extends GymScreenBase implements TbData.Listener {
    @Override protected String menuTrack() { return "mirrortrainers:music.menu_team"; }

    protected TbScreen(class_2561 t, int w, int h) {
        super(t, w, h);
        accent = 0x9B6CFF;
    }

    /**
     * Every key gets the "mirrortrainers.gui." prefix; a is passed as format arguments.
     */
    static String tr(String k, Object... a) {
        return class_2561.method_43469("mirrortrainers.gui." + k, a).getString();
    }

    @Override public void tbRefresh() {}

    // ---------------------------------------------------------------- text helpers

    int tw(String s, float k) { return (int) Math.ceil(field_22793.method_1727(s) * k); }

    void tx(class_332 g, String s, int x, int y, int col, float k, boolean sh) {
        // Skips the whole draw when the colour is not visible.
        if (!Ui.vis(col)) return;
        // Translation and scale go on a pushed layer that is popped again, so they do not affect
        // later draws.
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0f);
        g.method_51448().method_22905(k, k, 1f);
        g.method_51439(field_22793, class_2561.method_43470(s), 0, 0, col, sh);
        g.method_51448().method_22909();
    }

    void ctr(class_332 g, String s, int cx, int y, int col, float k, boolean sh) {
        // Centres using the scaled width.
        tx(g, s, cx - tw(s, k) / 2, y, col, k, sh);
    }

    /** Draws text scaled, ellipsising it so it never exceeds {@code maxW} pixels. */
    void fit(class_332 g, String s, int x, int y, int col, float k, int maxW, boolean sh) {
        String r = s;
        if (field_22793.method_1727(s) * k > maxW) {
            // The limit is in unscaled font pixels, minus the ellipsis width, so the cut text plus
            // "…" fits after scaling. Example: maxW 60 at k 0.5 allows 120 unscaled pixels.
            // Math.max keeps the limit at least 1.
            int lim = Math.max(1, (int) (maxW / k) - field_22793.method_1727("…"));
            r = field_22793.method_27523(s, lim) + "…";
        }
        tx(g, r, x, y, col, k, sh);
    }

    /** 11px status badge: green check / red cross on a small filled tile. */
    void badge(class_332 g, int x, int y, boolean ok, int al) {
        int c = ok ? 0x6CFF9A : 0xFF5A5A;
        g.method_25294(x, y, x + 11, y + 11, Ui.argb(c, al));
        // The dark tile is drawn over the coloured rim with a 1 px inset, then tinted at 22% of
        // al.
        g.method_25294(x + 1, y + 1, x + 10, y + 10, Ui.argb(0x0E1424, Math.min(255, al)));
        g.method_25294(x + 1, y + 1, x + 10, y + 10, Ui.argb(c, (int) (al * 0.22f)));
        int[][] tick = {{2, 5}, {3, 6}, {4, 7}, {5, 6}, {6, 5}, {7, 4}, {8, 3}};
        if (ok) for (int[] q : tick) g.method_25294(x + q[0], y + q[1], x + q[0] + 1, y + q[1] + 2, Ui.argb(c, al));
        else for (int i = 0; i < 6; i++) {
            g.method_25294(x + 2 + i, y + 2 + i, x + 4 + i, y + 4 + i, Ui.argb(c, al));
            g.method_25294(x + 2 + i, y + 7 - i, x + 4 + i, y + 9 - i, Ui.argb(c, al));
        }
    }

    /** A "this does not belong here" stamp over a member frame: red corner brackets,
     *  faint tint and a diagonal cut. {@code al} 0..255. */
    void banMark(class_332 g, int x, int y, int w, int h, int al) {
        // Frames under 8 px in either direction get no stamp.
        if (w < 8 || h < 8) return;
        int red = 0xFF4A4A;
        g.method_25294(x, y, x + w, y + h, Ui.argb(red, (int) (al * 0.16f)));
        // Bracket arms are a quarter of the shorter side, at least 3. Example: 40×40 gives 10.
        int c = Math.max(3, Math.min(w, h) / 4);
        // corner brackets
        int edgeAlpha = Ui.vis(Ui.argb(red, al)) ? al : 0;
        g.method_25294(x, y, x + c, y + 1, Ui.argb(red, edgeAlpha));                       // TL -
        g.method_25294(x, y, x + 1, y + c, Ui.argb(red, edgeAlpha));                       // TL |
        g.method_25294(x + w - c, y + h - 1, x + w, y + h, Ui.argb(red, edgeAlpha));       // BR -
        g.method_25294(x + w - 1, y + h - c, x + w, y + h, Ui.argb(red, edgeAlpha));       // BR |
        g.method_25294(x + w - c, y, x + w, y + 1, Ui.argb(red, (int) (edgeAlpha * 0.5f))); // TR
        g.method_25294(x + w - 1, y, x + w, y + c, Ui.argb(red, (int) (edgeAlpha * 0.5f)));
        g.method_25294(x, y + h - 1, x + c, y + h, Ui.argb(red, (int) (edgeAlpha * 0.5f)));
        g.method_25294(x, y + h - c, x + 1, y + h, Ui.argb(red, (int) (edgeAlpha * 0.5f)));
        // the cut: a crisp slash with a dark shadow
        int inset = Math.max(2, Math.min(w, h) / 8);
        int sw = w - inset * 2, sh = h - inset * 2;
        int steps = Math.max(sw, sh);
        for (int i = 0; i < steps; i++) {
            int px = x + inset + i * sw / steps, py = y + inset + i * sh / steps;
            g.method_25294(px - 1, py, px + 3, py + 1, Ui.argb(0x000000, (int) (al * 0.35f)));
            g.method_25294(px, py, px + 2, py + 1, Ui.argb(red, (int) (al * 0.85f)));
        }
    }

    /** Cuts {@code s} so that at {@code k} scale it fits {@code maxW} px. */
    String trim(String s, int maxW, float k) {
        // Converts the scaled width back to unscaled pixels before cutting. Example: 85 px at 0.85
        // allows 100 unscaled pixels.
        return field_22793.method_27523(s, Math.max(1, (int) (maxW / k)));
    }

    /** Small outlined tag (origin/reason) with a coloured pip; returns its draw width. */
    int pill(class_332 g, int x, int y, String text, int rgb) {
        // Width is the text at 0.75 scale plus 8 px of padding; the outline adds 1 px on every
        // side.
        int w = tw(text, 0.75f) + 8;
        g.method_25294(x - 1, y - 1, x + w + 1, y + 10, Ui.argb(rgb, 150));
        g.method_25294(x, y, x + w, y + 9, Ui.argb(0x0E1424, 235));
        g.method_25294(x, y, x + w, y + 9, Ui.argb(rgb, 60));
        g.method_25294(x, y, x + 2, y + 9, Ui.argb(rgb, 255));
        tx(g, text, x + 5, y + 1, 0xFFFFFFFF, 0.75f, false);
        return w;
    }

    /** Origin pill plus (if banned) an explicit red "Banned" pill. */
    int marks(class_332 g, int x, int y, class_2487 m, boolean ranked) {
        int col = TbData.originColor(m);
        int w = pill(g, x, y, tr(TbData.originKey(m)), col);
        // The banned pill only shows on ranked teams with at least one ban reason.
        if (ranked && !TbData.bannedReasons(m).isEmpty())
            w += 3 + pill(g, x + w + 3, y, "✘ " + tr("tb_banned"), 0xFF4D4D);
        return w;
    }

    /** Display name for a stored {@code Sp} id. */
    String speciesName(class_2487 m) {
        // Unknown ids fall back to a capitalised form of the raw id.
        TbData.Sp s = TbData.speciesById.get(m.method_10558("Sp"));
        if (s != null) return s.name;
        return TbData.capName(m.method_10558("Sp"));
    }

    /**
     * Translates the compact member shape ("Sp"/"Asp") into the one the renderer expects
     * ("Species"/"Asp"/"Name"), adding the fusion body aspects and the shiny aspect.
     */
    static class_2487 view(class_2487 m) {
        class_2487 v = new class_2487();
        String sp0 = m.method_10558("Sp");
        // List type 8 means string tags in the NBT format; only string entries are read back.
        class_2499 asp = m.method_10554("Asp", 8).method_10612();
        if (TbData.isFusionId(sp0)) {
            String body = TbData.fusionBody(sp0);
            sp0 = TbData.fusionHead(sp0);
            // Skips adding the fusion aspects if the stored list already carries them, so they are
            // not duplicated.
            if (!TbData.containsStr(asp, "fusionmon-fusion")) {
                asp.add(class_2519.method_23256("fusionmon-fusion"));
                asp.add(class_2519.method_23256("fusionmon-body-" + body.substring(body.indexOf(':') + 1)));
                TbData.Info bi = TbData.partInfo(body);
                TbData.Form bf = TbData.pickForm(bi, m.method_10558("BForm"));
                // The first form counts as the base form and adds no body aspects. A missing form
                // adds none either.
                if (bf != null && bf != bi.forms.get(0))
                    for (String aspect : bf.aspects) asp.add(class_2519.method_23256("fusionmon-bodyaspect-" + aspect));
            }
        }
        v.method_10582("Species", sp0);
        if (m.method_10577("Shiny") && !TbData.containsStr(asp, "shiny")) asp.add(class_2519.method_23256("shiny"));
        v.method_10566("Asp", asp);
        // Name is the id without its namespace. Example: "ns:pikachu" gives "pikachu"; an id with
        // no colon is kept whole.
        v.method_10582("Name", sp0.substring(sp0.indexOf(':') + 1));
        return v;
    }

    // ---------------------------------------------------------------- team accessors

    static class_2499 mons(class_2487 team) { return team.method_10554("Mons", 10); }
    static int teamSize(class_2487 team) { return 6; }
    static boolean ranked(class_2487 team) { return true; }
    /** Accent of a team box: fixed violet for empty, else tinted by the team's first type. */
    static int modeColor(class_2487 team) {
        // An empty team gets the fixed violet; otherwise the colour of its first member's type.
        return mons(team).isEmpty() ? 0xB06CFF : typeRgb(teamType(team));
    }
    /** Thin dark progress bar; {@code rgb} 6-digit, {@code f} = fill 0..1. */
    static void bar(class_332 g, int x, int y, int w, int h, float f, int rgb) {
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF2A3350);
        g.method_25294(x, y, x + w, y + h, 0xFF0A0E1A);
        // f is clamped to 0..1 and rounded, so no fill is drawn below half a pixel.
        int fw = Math.round(w * Math.max(0, Math.min(1, f)));
        if (fw > 0) {
            g.method_25294(x, y, x + fw, y + h, Ui.argb(rgb, 255));
            g.method_25294(x, y, x + fw, y + Math.max(1, h / 3), 0x50FFFFFF);   // top gloss
        }
    }

    /**
     * Animated loading fill: {@code value} eases in with a staggered per-bar delay and a bright
     * leading edge while it grows.
     */
    static void loadBar(class_332 g, int x, int y, int w, int h, float value, float since, int idx,
                        int rgb, float t) {
        // Bar idx starts 0.07 later than bar idx−1 and takes 0.45 to reach full. Example: bar 2
        // begins at since = 0.14 and completes at 0.59.
        float k = Math.max(0, Math.min(1, (since - idx * 0.07f) / 0.45f));     // staggered intro
        // This cubic is 0 at k = 0 and 1 at k = 1, and overshoots in between. Example: k = 0.8
        // gives 1 − 0.0176 + 0.048 ≈ 1.03.
        float e = 1f + 2.2f * (k - 1) * (k - 1) * (k - 1) + 1.2f * (k - 1) * (k - 1); // easeOutBack
        // The overshoot only shows when value is below 1, because the result is clamped to 0..1.
        float f = Math.max(0, Math.min(1, value * (k <= 0 ? 0 : e)));
        bar(g, x, y, w, h, f, rgb);
        // The lead edge only draws during the intro, not once the bar has settled.
        if (k > 0 && k < 1) {
            int tip = x + Math.round(w * f);
            g.method_25294(tip - 1, y - 1, tip + 2, y + h + 1, 0xCCFFFFFF);          // glowing lead edge
        }
    }

    /** Integer colour blend {@code from} → {@code to} by {@code k∈0..1}. */
    static int mix(int from, int to, float k) {
        k = Math.max(0, Math.min(1, k));
        // Blends each channel linearly; alpha in the inputs is ignored and the result is always
        // opaque. Example: mix(0x000000, 0xFF0000, 0.5) gives 0xFF7F0000.
        int r = (int) (((from >> 16) & 0xFF) * (1 - k) + ((to >> 16) & 0xFF) * k);
        int gg = (int) (((from >> 8) & 0xFF) * (1 - k) + ((to >> 8) & 0xFF) * k);
        int bb = (int) ((from & 0xFF) * (1 - k) + (to & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (gg << 8) | bb;
    }

    /** Cycles through the hue wheel — the Rainbow-Mode tint. */
    static int rainbow(float t, float off) {
        // The second modulo keeps the hue in 0..1 even when t or off is negative. One full hue
        // cycle takes about 83 units of t.
        return 0xFF000000 | Color.HSBtoRGB(((t * 0.012f + off) % 1f + 1f) % 1f, 0.7f, 1f);
    }

    /** Hover button: coloured rim, gradient face, moving stipple, a sweeping shine, a left colour
     *  stripe, a growing underline and corner LEDs on hover. Selected buttons stay lit.
     *  {@code h} = hover 0..1. */
    @Override
    protected void drawBtn(class_332 g, class_4185 b, int col, boolean isSel, float h, float t) {
        int x = b.method_46426(), y = b.method_46427(), w = b.method_25368(), hh = b.method_25364();
        boolean act = b.field_22763;
        // lift the face while hovered
        int lift = act && h > 0.5f ? 1 : 0;
        // The whole face moves up 1 px; the rim and everything after it use the lifted y.
        y -= lift;
        int c = (!act && !isSel) ? 0x4A5270 : col;
        // Selected buttons always have a full rim; disabled ones use 40; active ones go from 100
        // to 255 with hover.
        int edge = isSel ? 255 : (!act ? 40 : 100 + (int) (h * 155));
        // coloured rim
        g.method_25294(x - 1, y - 1, x + w + 1, y + hh + 1, Ui.argb(c, Math.min(255, edge)));
        // soft hover glow
        if (h > 0.2f && act) g.method_25294(x - 2, y + 2, x + w + 2, y + hh - 2, Ui.argb(c, (int) (h * 55)));
        int top = mix(0x2B3556, c, (isSel ? 0.45f : 0.16f) + h * 0.34f);
        int bot = mix(0x0E1325, c, (isSel ? 0.22f : 0.05f) + h * 0.18f);
        // Disabled buttons ignore the colour and hover blend.
        if (!act) { top = 0xFF1A2036; bot = 0xFF0E1322; }                  // dead = inert slate
        g.method_25296(x, y, x + w, y + hh, top, bot);
        // subtle moving stipple when active
        if (act) for (int xx = x + (int) (t * 0.5f) % 6; xx < x + w; xx += 6)
            g.method_25294(xx, y + 1, Math.min(x + w, xx + 1), y + hh - 1, 0x0AFFFFFF);
        // inner sheen (top) + dark rim (bottom)
        g.method_25294(x, y, x + w, y + 1, 0x38FFFFFF);
        g.method_25294(x, y + hh - 1, x + w, y + hh, 0x55000000);
        // colour stripe on the left edge
        g.method_25294(x, y, x + 3, y + hh, Ui.argb(c, !act && !isSel ? 70 : 255));
        // a thin slanted shine: continuous while hovered, otherwise once per cycle
        if (act && w > 24) {
            float cyc = t % 110f;
            // When not hovered, the shine crosses during the first 26 of every 110 units of t. The
            // rest of the time, −99 hides it.
            float pos = h > 0.4f ? (t * 2.4f % (w + hh + 18)) : (cyc < 26f ? (cyc / 26f) * (w + hh + 18) : -99f);
            if (pos > -50) for (int r = 0; r < hh; r += 2) {
                int left = Math.max(x + 2, x + (int) pos - r - 4), right = Math.min(x + w, x + (int) pos - r + 3);
                if (right > left) g.method_25294(left, y + r, right, Math.min(y + hh, y + r + 2),
                        h > 0.4f ? 0x30FFFFFF : 0x1CFFFFFF);
            }
        }
        // accent underline (grows with hover)
        if (act || isSel) {
            // Without hover the underline is 18% of the inner width; it reaches full width at full
            // hover or when selected.
            int gw = Math.round((w - 4) * (isSel ? 1f : 0.18f + 0.82f * h));
            g.method_25294(x + 2, y + hh - 2, x + 2 + gw, y + hh - 1, Ui.argb(c, 255));
        }
        // tiny corner LEDs (hover only)
        if (act && h > 0.5f) {
            // glow swings between 40 and 240; the second LED uses 255 − glow, so the two
            // alternate.
            int glow = (int) (140 + 100 * Math.sin(t * 0.5f));
            g.method_25294(x + w - 3, y + 1, x + w - 1, y + 3, Ui.argb(0xFFFFFF, Math.max(0, Math.min(255, glow))));
            g.method_25294(x + 4, y + hh - 4, x + 6, y + hh - 2, Ui.argb(0xFFFFFF, Math.max(0, Math.min(255, 255 - glow))));
        }
        // label text, centred, drop-shadow on lit buttons
        String s = field_22793.method_27523(b.method_25369().getString(), w - 8);
        int tc = (!act && !isSel) ? 0xFF6A7288 : 0xFFFFFFFF;
        g.method_51439(field_22793, class_2561.method_43470(s), x + (w - field_22793.method_1727(s)) / 2 + 1, y + (hh - 8) / 2, tc, act || isSel);
    }

    /** Themed text field: dark inset, glowing border, focus underline, hint text and a blinking
     *  cursor. Tracks its own hover/focus/appear eases off the clock. */
    void drawField(class_332 g, TbField f, int mx, int my, float t, boolean icon) {
        if (!f.field_22764) return;
        int x = f.method_46426(), y = f.method_46427(), w = f.method_25368(), h = f.method_25364();
        // Reveals over 380 ms from the field's appearAt time.
        float ap = Ui.ease(Math.min(1, (System.currentTimeMillis() - f.appearAt) / 380f));
        boolean hot = Ui.inside(mx, my, x, y, w, h);
        // Moves 30% of the remaining distance toward the target each frame, so hover fades in and
        // out over a few frames. Focus uses 25%.
        f.hov += ((hot ? 1f : 0f) - f.hov) * 0.3f;
        f.foc += ((f.method_25370() ? 1f : 0f) - f.foc) * 0.25f;
        // The box is at least 4 px wide even at the very start of the reveal.
        int vw = Math.max(4, Math.round(w * ap));                             // slide-in reveal
        int col = rainbowOn ? rainbow(t, 0f) : accent;
        float pulse = 0.65f + 0.35f * (float) Math.sin(t * 0.3f);
        int edge = (int) (90 + f.hov * 90 + f.foc * 75 * pulse);
        g.method_25294(x - 1, y - 1, x + vw + 1, y + h + 1, Ui.argb(col, Math.min(255, edge)));
        g.method_25294(x, y, x + vw, y + h, 0xFF0B1020);                       // dark inset
        g.method_25296(x, y, x + vw, y + h, Ui.argb(col, (int) (14 + f.hov * 20 + f.foc * 22)), 0);
        if (f.foc > 0.05f) {                                                   // grown focus underline
            int sw = Math.round(vw * f.foc);
            g.method_25294(x, y + h - 1, x + sw, y + h, Ui.argb(col, 255));
        }
        // Hint, icon and text only appear once the slide-in is past 35%, so they never spill
        // outside a half-revealed box.
        if (ap < 0.35f) return;
        int tx0 = x + (icon ? 14 : 5);
        if (icon) {                                                            // tiny search glyph
            int ix = x + 4, iy = y + h / 2 - 4, ic = Ui.argb(0xAAB6D4, (int) (150 + 100 * Math.max(f.hov, f.foc)));
            g.method_25294(ix + 1, iy, ix + 4, iy + 1, ic); g.method_25294(ix + 1, iy + 4, ix + 4, iy + 5, ic);
            g.method_25294(ix, iy + 1, ix + 1, iy + 4, ic); g.method_25294(ix + 4, iy + 1, ix + 5, iy + 4, ic);
            g.method_25294(ix + 5, iy + 5, ix + 7, iy + 7, ic);
        }
        String text = f.method_1882();
        int avail = vw - (tx0 - x) - 4;
        // The hint shows whenever the field is empty and unfocused. While focused and empty it
        // blinks with a 1 s period.
        if (text.isEmpty() && (!f.method_25370() || System.currentTimeMillis() / 500 % 2 == 1))
            tx(g, trim(f.hint, avail, 0.85f), tx0, y + (h - 7) / 2, 0xFF6A7288, 0.85f, false);
        String shown = text;
        boolean fits = tw(text, 0.85f) <= avail;
        // The width is passed in unscaled pixels (avail / 0.85). The cut comes from the front, so
        // the end of what is being typed stays visible.
        if (!fits) shown = field_22793.method_27524(text, (int) (avail / 0.85f), true);   // keep the tail
        if (!text.isEmpty()) tx(g, shown, tx0, y + (h - 7) / 2, 0xFFFFFFFF, 0.85f, false);
        if (f.method_25370() && System.currentTimeMillis() / 450 % 2 == 0) {      // typing cursor
            // The cursor index is clamped to 0..length so substring() cannot go out of range.
            int cur = Math.max(0, Math.min(text.length(), f.method_1881()));
            // When the text is cut, the cursor is pinned to the end of the visible tail instead of
            // its real index.
            int cx = fits ? tx0 + tw(text.substring(0, cur), 0.85f) : tx0 + tw(shown, 0.85f);
            g.method_25294(cx, y + 3, cx + 1, y + h - 3, 0xFFFFFFFF);
        }
    }

    // ---------------------------------------------------------------- tier / BST / type-fx

    static final int[] TIER_COL = {0x8892AC, 0x4CD964, 0x3FA9F5, 0xB06CFF, 0xFF8A3D, 0xFF4D4D};
    /** Rating tier from BST (0 … 5). */
    static int tier(int bst) { return bst < 300 ? 0 : bst < 400 ? 1 : bst < 500 ? 2 : bst < 600 ? 3 : bst < 700 ? 4 : 5; }

    /** Tier colour; the top tier (5) pulses between bright red and a dark crimson-blue. */
    static int tierRgb(int tier, float t) {
        // Negative tiers fall back to the first colour.
        if (tier < 5) return TIER_COL[Math.max(0, tier)];
        float k = 0.5f + 0.5f * (float) Math.sin(t * 0.35f);
        // For about one unit of t0.9 in every eleven, the pulse is forced to full brightness.
        if ((int) (t * 0.9f) % 11 == 0) k = 1f;   // occasional solid bright flash
        // At k = 1 this gives r 255, g 16, b 48; at k = 0 it gives r 140, g 0, b 160.
        int r = (int) (255 * (0.55f + 0.45f * k)), gr = (int) (16 * k), b = (int) (48 + 112 * (1 - k));
        return (r << 16) | (gr << 8) | b;
    }

    /** BST of a member's form (or species), 0 if unknown. */
    static int memberBst(class_2487 m) {
        TbData.Sp sp = TbData.speciesById.get(m.method_10558("Sp"));
        TbData.Form f = TbData.formOf(m, TbData.info.get(m.method_10558("Sp")));
        // With neither form nor species data, the all-zero array makes the BST 0.
        return bst(f != null ? f.base : sp != null ? sp.base : new int[6]);
    }

    /** Average member BST of a team, 0 for an empty team. */
    static int teamBst(class_2487 team) {
        class_2499 l = mons(team);
        if (l.isEmpty()) return 0;
        int s = 0;
        for (int i = 0; i < l.size(); i++) s += memberBst(l.method_10602(i));
        // Integer division truncates. Example: members at 500, 501 and 503 average to 501.
        return s / l.size();
    }

    static int bst(int[] b) {
        int s = 0;
        for (int v : b) s += v;
        return s;
    }

    /** 0xAARRGGBB tier colour. */
    int tierColor(int tier, float t) { return 0xFF000000 | tierRgb(tier, t); }

    /** Primary type colour (RRGGBB) — shared by the tile FX and the team-box tint. */
    static int typeRgb(String t) {
        // null is treated like an unknown type and gets the default colour.
        return switch (t == null ? "" : t) {
            case "fire" -> 0xF08030;    case "water" -> 0x6890F0;   case "grass" -> 0x78C850;  case "electric" -> 0xF8D030;
            case "ice" -> 0x98D8D8;     case "fighting" -> 0xC03028; case "poison" -> 0xA040A0; case "ground" -> 0xE0C068;
            case "flying" -> 0xA890F0;  case "psychic" -> 0xF85888; case "bug" -> 0xA8B820;   case "rock" -> 0xB8A038;
            case "ghost" -> 0x705898;   case "dragon" -> 0x7038F8;  case "dark" -> 0x705848;   case "steel" -> 0xB8B8D0;
            case "fairy" -> 0xEE99AC;
            default -> 0xA8A878;
        };
    }

    /** Primary/first type of {@code m} ("normal" if absent). */
    static String firstType(class_2487 m) {
        TbData.Sp sp = TbData.speciesById.get(m.method_10558("Sp"));
        TbData.Info inf = TbData.info.get(m.method_10558("Sp"));
        TbData.Form f = TbData.formOf(m, inf);
        String[] ty = TbData.typesOf(m, f, sp);
        // An empty type list or an empty first entry both fall back to "normal".
        return ty.length > 0 && !ty[0].isEmpty() ? ty[0] : "normal";
    }

    /** The team's type — that of its first member. Falls back to "normal". */
    static String teamType(class_2487 team) {
        class_2499 l = mons(team);
        return l.isEmpty() ? "normal" : firstType(l.method_10602(0));
    }

    /**
     * Per-type particle signature, gated by tier: higher tiers emit more often, and tiers 4+
     * add a second particle.
     */
    void typeFx(Sparks fx, int x, int y, int w, int h, String type, int tier, float t) {
        // Tier 0 emits on 12% of calls and tier 5 on 32%. The 0.55 cap is only reached from tier
        // 11 up.
        float chance = Math.min(0.55f, 0.12f + tier * 0.04f);                 // tier↑ → more frequent
        if (Math.random() > chance) return;
        float px = x + 6 + (float) Math.random() * Math.max(1, w - 12);
        float py = y + (float) Math.random() * h;
        float rx = (float) (Math.random() - 0.5), ry = (float) (Math.random() - 0.5);
        typeRgb(type);
        switch (type) {
            case "fire" -> fx.emit(px, y + h - 3, rx * 14, -22 - tier * 3, 0.9f, 1.6f, -14f, Math.random() < .5 ? 0xFF8A2D : 0xFFD166, 2);
            case "water" -> fx.emit(px, y + h - 3, rx * 10, -12, 1.4f, 0.9f, -6f, Math.random() < .4 ? 0xD6F0FF : 0x4FA3FF, 2);
            case "electric" -> fx.emit(px, py, rx * 150, ry * 60, 0.35f, 3f, 0f, Math.random() < .5 ? 0xFFF3A0 : 0xF8D030, 1);
            case "grass" -> fx.emit(px, y + 1, rx * 22 + 8, 14 + (float) Math.random() * 8, 1.6f, 0.8f, 0f, Math.random() < .5 ? 0x78C850 : 0x3F9A3A, 2);
            case "ice" -> fx.emit(px, y + 1, rx * 8, 12, 1.6f, 0.8f, 2f, Math.random() < .5 ? 0xFFFFFF : 0x98D8D8, 1);
            case "fighting" -> fx.emit(px, py, rx * 80, ry * 80, 0.4f, 2.6f, 0f, Math.random() < .5 ? 0xFF5A4A : 0xFFB37A, 2);
            case "poison" -> fx.emit(px, y + h - 3, rx * 10, -9, 1.5f, 0.8f, -4f, Math.random() < .5 ? 0xB04CC0 : 0x7CE04C, 2);
            case "ground" -> fx.emit(px, y + h - 2, rx * 26, -10, 0.8f, 1.2f, 36f, Math.random() < .5 ? 0xC9A24A : 0x8A6A32, 2);
            case "flying" -> fx.emit(x + (rx > 0 ? 0 : w), py, (rx > 0 ? 1 : -1) * (40 + (float) Math.random() * 30), 0, 0.9f, 1.5f, 0f, 0xE8E4FF, 1);
            case "psychic" -> fx.emit(px, y + h - 3, (float) Math.sin(t * 0.2 + px) * 14, -14, 1.3f, 0.9f, -4f, Math.random() < .5 ? 0xF85888 : 0xFFB0D0, 2);
            case "bug" -> fx.emit(px, py, rx * 30, ry * 30, 1.3f, 1.0f, 0f, Math.random() < .5 ? 0xD6F04C : 0xA8B820, 1);
            case "rock" -> fx.emit(px, y + 1, rx * 10, 10, 0.9f, 1.1f, 120f, Math.random() < .5 ? 0xB8A038 : 0x7A6E48, 2);
            case "ghost" -> fx.emit(px, y + h - 3, rx * 8, -8, 1.9f, 0.55f, -3f, Math.random() < .5 ? 0x9A7AD0 : 0x5A4880, 2);
            case "dragon" -> fx.emit(px, y + h - 3, rx * 46, -30 - tier * 3, 0.9f, 1.3f, -12f, Math.random() < .5 ? 0x7038F8 : 0x4FA3FF, 2);
            case "dark" -> fx.emit(px, y + h - 3, rx * 10, -9, 1.6f, 0.7f, -3f, Math.random() < .5 ? 0x2A1C3A : 0x6A4C8A, 2);
            case "steel" -> fx.emit(px, py, 0, 0, 0.35f, 2.2f, 0f, Math.random() < .5 ? 0xFFFFFF : 0xB8B8D0, 1);
            case "fairy" -> fx.emit(px, y + h - 3, rx * 12, -13, 1.4f, 0.8f, -4f, Math.random() < .5 ? 0xFFB0D0 : 0xFFFFFF, 2);
            default -> fx.emit(px, y + h - 3, rx * 8, -10, 1.2f, 1.0f, -3f, 0xE0E0F0, 1);
        }
        // The repeat call passes tier 0, so it can never recurse again.
        if (tier >= 4 && Math.random() < 0.5) typeFx(fx, x, y, w, h, type, 0, t); // high tiers double up
    }

    /** Hover aura AROUND a tile in the tier colour, stronger with higher tiers. */
    void aura(class_332 g, int x, int y, int w, int h, int tier, float hov, float t) {
        auraC(g, x, y, w, h, tier, hov, t, tierColor(tier, t));
    }

    /** {@link #aura} with an explicit colour. */
    void auraC(class_332 g, int x, int y, int w, int h, int tier, float hov, float t, int c) {
        if (hov < 0.05f || tier < 1) return;
        // Higher tiers pulse faster; tier 5 replaces this with the flickering variant below.
        float pulse = 0.55f + 0.45f * (float) Math.sin(t * (0.18f + tier * 0.07f));
        if (tier >= 5) pulse = 0.4f + 0.6f * Math.abs((float) Math.sin(t * 0.5f)) * (Math.random() < 0.12 ? 1.4f : 1f);
        // Pulse is capped at 1.2. Example: tier 5 at full hover gives 98 × 1.2 ≈ 117 alpha.
        int alpha = (int) (hov * (28 + tier * 14) * Math.min(1.2f, pulse));      // tier↑ → stronger
        g.method_25294(x - 2, y - 2, x + w + 2, y + h + 2, Ui.argb(c, Math.min(255, alpha)));
        if (tier >= 3) {                                  // a sweeping highlight for high tiers
            // The highlight wraps every w + 20 px; it starts 10 px before the left edge and is
            // clipped to the tile.
            int sx = x + (int) (t * (1.5f + tier) % (w + 20)) - 10;
            int left = Math.max(x, sx), right = Math.min(x + w, sx + 10);
            if (right > left) {
                g.method_25294(left, y, right, y + 1, Ui.argb(0xFFFFFF, (int) (hov * 220)));
                g.method_25294(left, y + h - 1, right, y + h, Ui.argb(0xFFFFFF, (int) (hov * 220)));
            }
        }
    }

    /** Rising energy motes for tiers 2+. Rate/colour scale with tier. */
    void flames(Sparks fx, int x, int y, int w, int h, int tier, float t) {
        if (tier < 2) return;
        // Tier 2 emits on 28% of calls, tier 5 on 55%.
        if (Math.random() > 0.1 + tier * 0.09) return;     // tier↑ → denser
        // Masked to RGB below because fx.emit takes the colour without alpha.
        int c = tier >= 5
                ? (Math.random() < 0.4 ? 0x1A0A24                 // dark smoke
                  : Math.random() < 0.5 ? 0xFF1A2E                 // red
                  : 0x9A1CFF)                                      // violet
                : tier == 4 ? (Math.random() < .5 ? 0xFFB347 : 0xFF5A2D) : TIER_COL[tier];
        float px = x + (float) Math.random() * w;
        fx.emit(px, y + h - 2, (float) (Math.random() - 0.5) * 14, -16 - tier * 8, 0.9f, 1.8f, -10f,
                c & 0xFFFFFF, tier >= 4 ? 2 : 1);
    }

    // ---------------------------------------------------------------- SOUND EFFECTS
    // UI cues, all via vanilla sounds; spammers (hover, counter ticks) are throttled.

    private static final Map<String, class_3414> SND = new HashMap<>();
    private long lastHoverSnd = 0;

    private static class_3414 snd(String id) {
        // With HashMap.computeIfAbsent, a null result is not stored. An id that fails to resolve
        // is looked up again on every call, while resolved ids are cached for the whole class.
        return SND.computeIfAbsent(id, k -> { try { return class_7923.field_41172.method_10223(class_2960.method_60655("minecraft", k)); } catch (Exception e) { return null; } });
    }

    /** Tiny tier-pitched chime on mouse-over of a tile (throttled). */
    void hoverSound(int bst) {
        long now = System.currentTimeMillis();
        // At most one hover chime per 90 ms, however fast the mouse crosses tiles.
        if (now - lastHoverSnd < 90) return;
        lastHoverSnd = now;
        // Pitch rises 0.03 per tier. Example: tier 5 plays at 1.15.
        play("block.amethyst_block.chime", 0.20f, 1.0f + tier(bst) * 0.03f);
    }

    /** Per-sound gain so each cue sits at a similar loudness. Keys = the sound ids, values
     *  multiply the caller's volume. */
    private static final Map<String, Float> GAIN = Map.ofEntries(
            Map.entry("entity.blaze.shoot", 0.50f),
            Map.entry("item.firecharge.use", 0.55f),
            Map.entry("block.fire.ambient", 0.70f),
            Map.entry("entity.lightning_bolt.impact", 0.40f),
            Map.entry("entity.generic.explode", 0.45f),
            Map.entry("block.glass.break", 0.65f),
            Map.entry("block.amethyst_cluster.break", 0.65f),
            Map.entry("entity.warden.heartbeat", 0.80f),
            Map.entry("entity.player.levelup", 0.55f),
            Map.entry("block.bell.use", 0.60f),
            Map.entry("entity.enderman.teleport", 0.60f),
            Map.entry("entity.generic.splash", 0.60f),
            Map.entry("entity.experience_orb.pickup", 0.75f),
            Map.entry("block.beacon.power_select", 0.60f),
            Map.entry("block.note_block.bell", 0.80f));
    /** Global volume factor applied on top of {@link #GAIN}. */
    private static final float MASTER = 0.85f;

    /** Sound ids played since the last {@link #stopFx}, so it can stop them. */
    private final Set<String> played = new HashSet<>();
    /** Delayed cues: {due time, id, volume, pitch}. */
    private final List<Object[]> soundQueue = new ArrayList<>();
    private long lastTick = 0;

    /** Play one cue at a per-id gain (×{@link #GAIN} ×{@link #MASTER}, capped at 1) and pitch. */
    void play(String id, float vol, float pitch) {
        class_3414 e = snd(id); if (e == null) return;
        played.add(id);
        // Example: "entity.warden.heartbeat" at 0.6 gives 0.6 × 0.8 × 0.85 ≈ 0.41. Ids missing
        // from GAIN use a gain of 1. The result is never above 1.
        Ui.snd(e, Math.min(1f, vol * GAIN.getOrDefault(id, 1f) * MASTER), pitch);
    }

    /** Raw play — caller supplies the final volume. */
    private void playRaw(String id, float vol, float pitch) {
        class_3414 e = snd(id); if (e == null) return;
        // Still recorded in played, so stopFx can stop raw cues too.
        played.add(id); Ui.snd(e, vol, pitch);
    }

    /** Schedules a cue {@code delayMs} from now; at most 12 are queued. */
    void later(int delayMs, String id, float vol, float pitch) {
        // Past 12 pending cues, further ones are silently dropped.
        if (soundQueue.size() < 12)
            soundQueue.add(new Object[]{System.currentTimeMillis() + delayMs, id, vol, pitch});
    }

    private void runQueue() {
        if (soundQueue.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Walks backwards so removing index i does not shift entries still to be visited. Entries
        // that are not due yet stay in the queue for a later frame.
        for (int i = soundQueue.size() - 1; i >= 0; i--) {
            Object[] q = soundQueue.get(i);
            // Entries hold a boxed Long due time and boxed Float volume and pitch, so these casts
            // depend on the exact types that later() puts in.
            if ((Long) q[0] <= now) { soundQueue.remove(i); play((String) q[1], (Float) q[2], (Float) q[3]); }
        }
    }

    /** Ends every sound started since the last call and cancels queued cues, so a new effect
     *  cleanly replaces whatever was playing. */
    void stopFx() {
        // Queued cues are cancelled even when nothing has played yet.
        soundQueue.clear();
        if (played.isEmpty()) return;
        class_1144 sm = class_310.method_1551().method_1483();
        // Stops every id recorded since the last stopFx, whichever cue played it.
        for (String id : played) sm.method_4875(class_2960.method_60655("minecraft", id), class_3419.field_15248);
        played.clear();
    }

    /** Leaving the screen stops its sounds. */
    @Override public void method_25432() { stopFx(); super.method_25432(); }

    /** Soft tick during a counter. Throttled to one per 45 ms; pitch climbs with {@code frac}. */
    void counterTick(float frac) {
        long now = System.currentTimeMillis();
        // At most one tick per 45 ms.
        if (now - lastTick < 45) return;
        lastTick = now;
        // frac is clamped to 0..1, so the pitch stays within 0.55..1.95.
        play("block.note_block.xylophone", 0.15f, 0.55f + Math.max(0, Math.min(1, frac)) * 1.4f);
    }

    // ---------------------------------------------------------------- POPS
    // Short-lived effects (flash, vignette, shake, floating text, plaques) drawn above the panel.

    private static final class Pop {
        long at; float x, y; int kind, rgb;
        int flash;        // viewport colour flash strength, 0 = none
        float shake;      // screen-shake amplitude
        String text;      // floating word / line (null = none)
        boolean fall;     // text drifts down
        boolean anchored; float lx, ly;   // fixed label position
        float rx, ry, rw, rh;             // target rect
        int bx1, by1, bx2, by2;           // plaque box
        boolean vig;      // coloured vignette at the viewport edge
        float wave;
        int group;        // supersede key: new pops of the same group replace older ones
        int tcx, tcy;
        int tw0;
        boolean placed;
        boolean rise;     // text rises and fades
        int tier;         // text tier (0..10)
        int step = -1;    // 10 = plaque, 13/14 = form up/down
        boolean done;
        final float[] seed = new float[8];
    }
    private final List<Pop> pops = new ArrayList<>();
    private long lastBrk = 0; private int brkCount = 0; // rapid breaks share one toast (×N)

    private Pop pop(float x, float y, int rgb, String text, int group) {
        // A group keeps at most one live pop, since any older pop of the same group is dropped
        // here. After that, the oldest pops are evicted until fewer than four remain, so the list
        // never exceeds four.
        pops.removeIf(o -> o.group == group);     // a pop of this group is REPLACED
        while (pops.size() >= 4) pops.remove(0);
        Pop p = new Pop();
        p.group = group; p.at = System.currentTimeMillis(); p.rgb = rgb; p.text = text;
        // Keeps the pop 80 px from the sides and 50 px from the top and bottom. If the panel is
        // narrower than 160 px, the left bound wins.
        p.x = Math.max(px + 80, Math.min(px + pw - 80, x));   // kept on-screen
        p.y = Math.max(py + 50, Math.min(py + ph - 50, y));
        for (int i = 0; i < 8; i++) p.seed[i] = (float) Math.random();
        pops.add(p);
        return p;
    }

    /** Screen shake hooks for the viewport drawer. */
    @Override protected int shakeX() { return shakeAxis(0.05f, 0f); }
    @Override protected int shakeY() { return shakeAxis(0.065f, 1.7f); }
    private int shakeAxis(float freq, float ph) {
        if (pops.isEmpty()) return 0;
        long now = System.currentTimeMillis();
        float amp = 0f;
        for (Pop p : pops) {
            if (p.shake <= 0) continue;
            float a = now - p.at;
            // smooth rise to a peak at 260ms, then a 760ms linear tail
            float env = a < 260 ? (a / 260f) * (a / 260f) * (3 - 2 * (a / 260f))
                    : Math.max(0, 1 - (a - 260) / 760f);
            // Among overlapping pops, only the strongest shake counts; they are not summed.
            amp = Math.max(amp, p.shake * env);
        }
        // Amplitudes under half a pixel round to no shake. The two axes use different frequency
        // and phase so the motion is not a straight diagonal.
        return amp < 0.5f ? 0 : Math.round(amp * (float) Math.sin(now * freq + ph));
    }

    /** The BST ladder, one step per 50 above 300: 0 … 10. −1 below 300. */
    static int fxStep(int bst) { return bst < 300 ? -1 : Math.min(10, (bst - 300) / 50); }

    /** A small cloud of rising motes around a point. */
    private void motes(float x, float y, int rgb, int n, float spread) {
        for (int i = 0; i < n; i++)
            eggFx.emit(x + (float) (Math.random() - 0.5) * spread, y + (float) (Math.random() - 0.5) * 6,
                    (float) (Math.random() - 0.5) * 10, -8 - (float) Math.random() * 16, 1.3f, 0.8f, -10f,
                    i % 3 == 0 ? 0xFFFFFF : rgb, 2);
    }

    /** Level confirm sound: a fanfare at level 100, a short cat squeak otherwise. */
    void play100(int lv) {
        if (lv == 100) {
            play("entity.player.levelup", 0.6f, 1.2f);
            later(150, "block.amethyst_block.chime", 0.5f, 1.8f);   // the sparkle tail
        } else playRaw("entity.cat.hurt", 0.35f, 1.8f);
    }

    /** Result sound for a BST, in three bands along the {@link #fxStep} ladder. */
    void powerDone(int bst) {
        // Stopping first keeps sounds from a previous effect from overlapping the new one, and
        // clears its queued cues.
        stopFx();                  // new effect: kill any previous one first
        int st = fxStep(bst);
        if (st < 0) {              // below the ladder
            playRaw("entity.cat.hurt", 0.4f, 1.7f);
            return;
        }
        if (st <= 3) {             // 0-3: bell + chime
            play("block.note_block.bell", 0.6f, 1.0f + st * 0.12f);
            later(100, "block.amethyst_block.chime", 0.45f, 1.0f + st * 0.1f);
        } else if (st <= 7) {      // 4-7: drum + bass
            play("block.note_block.basedrum", 0.8f, 0.7f - (st - 4) * 0.05f);
            later(120, "block.note_block.bass", 0.6f, 0.6f);
            later(240, "block.note_block.iron_xylophone", 0.35f, 0.7f);
        } else {                   // 8-10: heartbeat + deep bass
            play("entity.warden.heartbeat", 0.8f, 0.8f);
            later(420, "entity.warden.heartbeat", 0.8f, 0.8f);
            play("block.note_block.bass", 0.7f, 0.45f);
        }
    }

    /** Click on a Pokémon: a rising word, flash/shake and sounds sized by its BST step. */
    void pokeClick(int bst, float x, float y) {
        // Same as powerDone: any earlier effect is cut off before this one starts.
        stopFx();                   // new effect: kill any previous one first
        int st = fxStep(bst);
        if (st < 0) {              // below the ladder: a falling word and a grey puff
            // Below 200 is the "poot" variant; 200..299 gets the plain falling word.
            boolean poot = bst < 200;
            Pop p = pop(x, y, 0x8892AC, tr(poot ? "tb_fx_poot" : "tb_fx0"), 0);
            p.fall = true;
            for (int i = 0; i < 7; i++)   // a little grey puff
                eggFx.emit(x + (float) (Math.random() - 0.5) * 24, y - 4,
                        (float) (Math.random() - 0.5) * 10, 6, 1f, 0.9f, 110f,
                        i % 2 == 0 ? 0x8FA6C8 : 0x6A7288, 2);
            if (poot) {
                playRaw("block.note_block.didgeridoo", 0.95f, 0.5f);
                playRaw("block.note_block.bass", 0.6f, 0.5f);
                playRaw("entity.pig.hurt", 0.3f, 0.5f);
                eggFx.burst(x, y + 6, 0x9A8A4A, 10, 26f);   // a brown cloud
            }
            playRaw("entity.cat.hurt", 0.55f, 1.7f);
            if (!poot) {
                playRaw("entity.villager.no", 0.6f, 0.85f);
            }
            return;
        }
        // one colour per BST step 0..10
        int[] cols = {0x6CFF9A, 0x4FB6FF, 0x5CF0E0, 0xFFE04A, 0xFF6AD5, 0xFF8A3D, 0x7FF0FF, 0xFFD166, 0xFF1A2E, 0xFF2A3E, 0xFFFFFF};
        // The cols array has exactly 11 entries so that index st (0..10 from fxStep) always stays
        // in range.
        Pop p = pop(x, y, cols[st], tr("tb_fxs" + st), 0);
        // Step −1 means neither the plaque (10) nor the form drawing (13+) runs for this pop; only
        // the rising word does.
        p.step = -1;
        p.rise = true; p.tier = st;   // a word rising up, bigger with the step
        // The BST label rolls up from zero to the clicked value.
        bstFx(0, bst);

        // There is no case 9; step 9 falls to the default branch.
        switch (st) {
            case 0 -> { play("block.note_block.bell", 0.6f, 1.2f); later(100, "block.amethyst_block.chime", 0.4f, 1.0f); }
            case 1 -> { play("block.bubble_column.bubble_pop", 0.7f, 1.2f); later(110, "block.note_block.flute", 0.45f, 1.2f); }
            case 2 -> { p.flash = 12; play("block.note_block.chime", 0.6f, 1.1f); later(110, "block.note_block.pling", 0.4f, 1.4f); }
            case 3 -> { p.flash = 22; play("entity.lightning_bolt.impact", 0.5f, 1.6f); play("block.note_block.bit", 0.5f, 1.7f); later(100, "block.note_block.iron_xylophone", 0.4f, 1.2f); }
            case 4 -> { p.flash = 16; play("block.note_block.basedrum", 0.8f, 0.7f); play("entity.blaze.shoot", 0.6f, 0.75f); later(150, "block.note_block.bass", 0.6f, 0.65f); }
            case 5 -> { p.flash = 30; play("entity.blaze.shoot", 0.7f, 0.8f); play("item.firecharge.use", 0.6f, 0.85f); play("block.note_block.basedrum", 0.8f, 0.6f); later(160, "block.note_block.bass", 0.6f, 0.55f); }
            case 6 -> { p.flash = 20; play("block.note_block.basedrum", 0.85f, 0.55f); play("entity.iron_golem.damage", 0.5f, 0.8f); later(140, "block.note_block.iron_xylophone", 0.45f, 0.6f); later(260, "block.note_block.bass", 0.65f, 0.5f); }
            case 7 -> { p.flash = 30; play("block.note_block.basedrum", 0.9f, 0.5f); play("entity.iron_golem.attack", 0.6f, 0.6f); play("block.note_block.didgeridoo", 0.6f, 0.7f); later(170, "entity.blaze.shoot", 0.6f, 0.6f); later(330, "block.note_block.bass", 0.7f, 0.5f); }
            case 8 -> { // shake + vignette, heartbeat and a deep rumble
                p.shake = 1.2f; p.vig = true;
                play("entity.warden.heartbeat", 0.8f, 0.8f);
                later(420, "entity.warden.heartbeat", 0.8f, 0.8f);
                play("block.note_block.bass", 0.7f, 0.45f);
                play("entity.enderman.teleport", 0.4f, 0.55f);
                play("entity.wither.hurt", 0.3f, 0.6f);
            }
            case 10 -> {     // top step
                p.flash = 100; p.shake = 2.4f; p.vig = true;
                play("entity.generic.explode", 0.9f, 0.5f);
                play("entity.warden.sonic_boom", 0.3f, 0.7f);
                play("block.note_block.bass", 0.9f, 0.35f);
                play("entity.lightning_bolt.impact", 0.6f, 0.7f);
                later(250, "entity.warden.heartbeat", 0.9f, 0.7f);
                later(500, "entity.warden.heartbeat", 0.9f, 0.7f);
                later(750, "entity.warden.heartbeat", 0.9f, 0.7f);
                later(300, "block.note_block.didgeridoo", 0.6f, 0.5f);
                later(600, "block.note_block.bass", 0.8f, 0.3f);
                later(900, "entity.enderman.scream", 0.25f, 0.5f);
            }
            default -> {     // step 9: explosion + heartbeats
                p.flash = 100; p.shake = 1.8f; p.vig = true;
                play("entity.generic.explode", 0.8f, 0.6f);
                play("entity.lightning_bolt.impact", 0.6f, 0.8f);
                play("block.note_block.bass", 0.8f, 0.4f);
                play("entity.wither.shoot", 0.3f, 0.6f);
                later(380, "entity.warden.heartbeat", 0.8f, 0.8f);
                later(780, "entity.warden.heartbeat", 0.8f, 0.8f);
            }
        }
    }

    /** Outlined rectangle ({@code th}px frame in the given colour at the given alpha). */
    void frameRect(class_332 g, int x1, int y1, int x2, int y2, int rgb, int alpha, int th) {
        int c = Ui.argb(rgb, Math.max(0, Math.min(255, alpha)));
        g.method_25294(x1, y1, x2, y1 + th, c);      // top
        g.method_25294(x1, y2 - th, x2, y2, c);      // bottom
        g.method_25294(x1, y1, x1 + th, y2, c);      // left
        g.method_25294(x2 - th, y1, x2, y2, c);      // right
    }

    /** Tiny cross-shaped sparkle glint. */
    private void glint(class_332 g, int x, int y, int size, int rgb, int alpha) {
        if (size <= 0 || alpha <= 3) return;
        int c = Ui.argb(rgb, Math.min(255, alpha));
        g.method_25294(x - size, y, x + size + 1, y + 1, c);          // −
        g.method_25294(x, y - size, x + 1, y + size + 1, c);          // |
        g.method_25294(x - size / 2, y - size / 2, x + size / 2 + 1, y + size / 2 + 1, Ui.argb(0xFFFFFF, Math.min(255, alpha / 2)));
    }

    /** Fading frame that grows outward from the pop's plaque box. */
    private void ringR(class_332 g, Pop p, long age, int delay, int rgb, float grow, int th) {
        long tt = age - delay;
        // Each ring lives 800 ms after its delay.
        if (tt <= 0 || tt > 800) return;
        // Ease-out: k 0.5 gives 0.75, so most of the growth happens early.
        float k = tt / 800f, eo = 1 - (1 - k) * (1 - k);     // ease-out
        int inf = Math.round(2 + eo * grow);
        frameRect(g, p.bx1 - inf, p.by1 - inf, p.bx2 + inf, p.by2 + inf, rgb, (int) (220 * (1 - k)), th);
    }

    // ---- BST / STAT delta animations ---------------------------------------------------------

    /** Last BST change: the label eases from → to. */
    long bstAt = 0, shinyAt = 0;
    int bstFrom, bstTo, bstSt = -1;
    /** Per-stat pop times: [0 = base stat / 1 = IV][stat index]. */
    final long[][] statAt = new long[2][6];
    static final float BARMAX = 150f;

    /** Starts the BST label roll from {@code from} to {@code to}. */
    void bstFx(int from, int to) {
        bstAt = System.currentTimeMillis(); bstFrom = from; bstTo = to; bstSt = Math.max(0, fxStep(to));
    }

    /** The value the label shows: rolls from → to shortly after {@link #bstFx}, else {@code actual}. */
    int bstShown(int actual) {
        long age = System.currentTimeMillis() - bstAt;
        // The roll only applies while the caller passes the value it was started for. If the BST
        // changes again, or 1500 ms pass, the real value shows at once.
        if (bstSt < 0 || age > 1500 || actual != bstTo) return actual;
        // The roll lasts 650 ms and then holds at bstTo until the 1500 ms cut-off. Example: from 0
        // to 540 at 325 ms shows 540 × ease(0.5).
        return Math.round(bstFrom + (bstTo - bstFrom) * Ui.ease(Math.min(1f, age / 650f)));
    }

    /** Animated text: per-char hopping letters, a white sweep across the line and, on the big
     *  tiers, jitter, rainbow colours and symbol scramble. Falls back to plain tx() once the
     *  animation is over. tx() semantics (top-left pos). */
    void animText(class_332 g, String s, int x, int y, int col, float sc, long at, int st, boolean sh) {
        long age = System.currentTimeMillis() - at;
        int tier = Math.min(10, st);
        long lim = tier >= 9 ? 1900 : 1300;
        // Outside the animation window, or with no start time or a negative tier, the line is
        // drawn plainly. Tiers 9+ animate for 1900 ms, others for 1300 ms.
        if (at == 0 || st < 0 || age > lim) { tx(g, s, x, y, col, sc, sh); return; }
        int rgb = col & 0xFFFFFF, al = col >>> 24, n = s.length();
        boolean crazy = tier >= 9;
        int w = tw(s, sc), h = Math.round(9 * sc);
        // brief backdrop flash behind the line
        if (age < 600)
            g.method_25294(x - 2, y - 2, x + w + 2, y + h, Ui.argb(crazy ? rainbow(age / 8f, 0) & 0xFFFFFF : rgb,
                    (int) ((crazy ? 110 : 70) * (1 - age / 600f))));
        // Each letter starts later than the previous one: 16 ms at tier 0, 6 ms at tier 10, never
        // under 4 ms.
        long stagger = Math.max(4, 16 - tier);
        for (int i = 0; i < n; i++) {
            char ch = s.charAt(i);
            if (ch == ' ') continue;
            long la = age - i * stagger;
            int lx = x + tw(s.substring(0, i), sc);
            float k = la <= 0 ? 0f : Math.min(1f, la / 300f), flash = la <= 0 ? 1f : 1 - Ui.ease(k);   // landing flash fades
            float amp = crazy ? 1.0f + tier * 0.45f : 1.0f + tier * 0.2f;
            // The hop peaks after 130 ms and lands after 260 ms. The height is amp: 2.0 at tier 5;
            // for tiers 9+, 1 + 0.45 per tier, so 5.5 at tier 10.
            int hop = la > 0 && la < 260 ? Math.round(amp * (float) Math.sin(Math.PI * la / 260.0)) : 0;
            // crazy: extra wobble
            if (crazy && la > 0) hop += Math.round(1.5f * (float) Math.sin(age * 0.03f + i));
            int jx = 0, jy = 0;
            if (tier >= 8 && age < (crazy ? 1500 : 900)) {   // jitter on the big tiers
                long fr = age / 45;
                int r = crazy ? 5 : 3;
                // A fixed formula per 45 ms frame and letter, so the jitter is stable within a
                // frame. r 3 gives offsets −1..1, r 5 gives −2..2.
                jx = (int) ((fr * 31 + i * 17) % r) - r / 2;
                jy = (int) ((fr * 53 + i * 29) % r) - r / 2;
            }
            int c = rgb;
            if (tier >= 2) {                                   // a white spark sweeps the line
                // A single-character line sits at the middle of the sweep, which avoids dividing
                // by zero.
                float f = n > 1 ? (float) i / (n - 1) : 0.5f;
                // The white spot moves from the first letter at 250 ms to the last at 700 ms;
                // letters within 0.15 of it are lightened.
                float dd = Math.abs(f - (age - 250f) / 450f);
                if (dd < 0.15f) c = mix(c, 0xFFFFFF, (1 - dd / 0.15f) * 0.8f) & 0xFFFFFF;
            }
            if (crazy && (tier == 10 || age < 800))            // rainbow letters, staggered hues
                c = rainbow(age / 10f + i * 6f, i * 0.07f) & 0xFFFFFF;
            c = mix(c, 0xFFFFFF, flash * 0.9f) & 0xFFFFFF;     // hot-white at the start
            String ch1 = String.valueOf(ch);
            // The replacement symbol changes every 50 ms; about one letter in five is scrambled at
            // any moment.
            if (crazy && age < 1000 && la > 0 && (age / 50 * 7 + i * 13) % 5 == 0)  // brief symbol scramble
                ch1 = String.valueOf("#@%&?!$".charAt((int) ((age / 50 + i) % 7)));
            if (tier >= 3 && age < 800) {                      // afterimage copies around the letter
                int ga = (int) (70 * (1 - age / 800f));
                tx(g, ch1, lx - 1 + jx, y - hop + jy, Ui.argb(rgb, ga), sc, false);
                tx(g, ch1, lx + 1 + jx, y - hop + jy, Ui.argb(rgb, ga), sc, false);
                if (crazy) {
                    tx(g, ch1, lx + jx, y - hop + jy - 1, Ui.argb(rgb, ga), sc, false);
                    tx(g, ch1, lx + jx, y - hop + jy + 1, Ui.argb(rgb, ga), sc, false);
                }
            }
            tx(g, ch1, lx + jx, y - hop + jy, Ui.argb(c, al), sc, sh);
        }
    }

    /** Greedy word-wrap into at most {@code maxLines} px-width lines; the last line is trimmed
     *  with an ellipsis when text remains. Newlines count as spaces. */
    List<String> wrapTx(String text, int maxW, float sc, int maxLines) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        StringBuilder cur = new StringBuilder();
        // Runs of spaces collapse, so no empty words are produced.
        for (String word : text.replace('\n', ' ').split(" +")) {
            String t = cur.length() == 0 ? word : cur + " " + word;
            // A single word that is too wide is still put on a line by itself rather than split.
            if (tw(t, sc) > maxW && cur.length() != 0) {
                // On the last allowed line, the word and an ellipsis are appended and the whole
                // line is cut to maxW. This marks that text remains.
                if (out.size() == maxLines - 1) { out.add(trim(cur + " " + word + " …", maxW, sc)); return out; }
                out.add(cur.toString());
                cur = new StringBuilder(word);
            } else cur = new StringBuilder(t);
        }
        if (cur.length() > 0) out.add(trim(cur.toString(), maxW, sc));
        return out;
    }

    /** Fading frame with a diagonal light band travelling across and two corner glints —
     *  the "that box just changed" highlight. */
    void sweepRect(class_332 g, int x, int y, int w, int h, long at, int rgb) {
        long age = System.currentTimeMillis() - at;
        if (at == 0 || age > 800) return;
        float k = Math.min(1f, age / 700f);
        frameRect(g, x, y, x + w, y + h, rgb, (int) (230 * (1 - k)), 1);
        // a bright diagonal band crossing the whole rect
        int bw = Math.max(6, w / 8), span = w + bw + h;
        for (int yy = y; yy < y + h; yy += 2) {
            // Each row shifts 0.6 px left, which slants the band. It starts fully left of the rect
            // and leaves on the right at k = 1.
            int bx = x + Math.round(k * span) - bw - Math.round((yy - y) * 0.6f);
            int left = Math.max(x, bx), right = Math.min(x + w, bx + bw);
            if (right > left)
                g.method_25294(left, yy, right, Math.min(y + h, yy + 2), Ui.argb(0xFFFFFF, (int) (150 * (1 - k * 0.6f))));
        }
        // 2 corner sparkle glints
        int gs = Math.max(1, Math.min(4, h / 2 - 1));
        // The glints peak at 250 ms and are gone by 500 ms.
        int ga = (int) (255 * (1 - k) * (float) Math.sin(Math.PI * Math.min(1f, age / 500f)));
        glint(g, x + 4, y + 3, gs, 0xFFFFFF, ga);
        glint(g, x + w - 4, y + h - 3, gs, rgb, ga);
    }

    /** Plaque for step-10 pops: flying shards, an outward ring and a titled slab with a light sweep. */
    private void drawPlaque(class_332 g, Pop p, long age) {
        float sc = 0.9f;
        int tw0 = tw(p.text, sc), w = tw0 + 30, h = 18, m = 36;
        int cm = p.anchored ? 8 : m;   // anchored plaques may sit closer to the viewport edge
        // The plaque is kept 36 px (8 px when anchored) from the viewport sides.
        int cx = Math.max(px + cm + w / 2, Math.min(px + pw - cm - w / 2, p.anchored ? (int) p.lx : (int) p.x));
        int cy = p.anchored ? (int) p.ly : Math.max(py + 24, (int) p.y - 24);
        // The plaque is kept 6 px inside the top and bottom.
        cy = Math.max(py + 6, Math.min(py + ph - h - 6, cy));
        p.bx1 = cx - w / 2; p.bx2 = cx + w / 2; p.by1 = cy; p.by2 = cy + h;

        float x = p.x, y = p.y;
            int rgb = p.rgb;
            if (age < 1000) { // impact: falling shards + expanding ring
                float tt = age / 1000f, fade = 1 - tt;
                for (int c = 0; c < 8; c++) {
                    float vy = -30 - p.seed[c] * 60;
                    // Eight shards start 10 px apart and spread outward from the middle, moving up
                    // at first and then falling.
                    int cxk = Math.round(x - 78 + c * 10 + (c - 3.5f) * tt * 26f);
                    int cyk = Math.round(y + vy * tt + 150 * tt * tt);
                    g.method_25294(cxk, cyk, cxk + 9, cyk + 6, Ui.argb(rgb, (int) (255 * fade)));
                    g.method_25294(cxk, cyk, cxk + 9, cyk + 2, Ui.argb(0xFFFFFF, (int) (200 * fade)));
                }
                ringR(g, p, age, 0, 0xFFFFFF, 8, 1);
            }
            float in = Ui.ease(Math.min(1, age / 220f));
            // Fades out between 1200 and 1600 ms, inside the 1700 ms pop lifetime.
            float out = age > 1200 ? 1 - (age - 1200) / 400f : 1;
            int alpha = (int) (255 * in * out);
            if (alpha > 6) {
                // The slab opens from half width to full width as it eases in.
                int hw = Math.max(2, Math.round(w * (0.5f + 0.5f * in) / 2)), x1 = cx - hw, x2 = cx + hw;
                g.method_25294(x1, cy, x2, cy + h, Ui.argb(0x0A0F1E, (int) (245 * in * out)));
                frameRect(g, x1, cy, x2, cy + h, p.rgb, alpha, 1);
                g.method_25294(x1, cy, x1 + 3, cy + h, Ui.argb(p.rgb, alpha));   // accent stripes
                g.method_25294(x2 - 3, cy, x2, cy + h, Ui.argb(p.rgb, alpha));
                if (age > 120 && age < 700) {                           // moving light sweep
                    float k = (age - 120) / 580f;
                    int sx = x1 + Math.round(k * (x2 - x1 + 20)) - 10;
                    int left = Math.max(x1, sx), right = Math.min(x2, sx + 10);
                    if (right > left) g.method_25294(left, cy, right, cy + h, Ui.argb(0xFFFFFF, (int) (70 * out)));
                }
                // The title only appears once the slab is mostly open.
                if (in > 0.6f) tx(g, p.text, cx - tw0 / 2, cy + 5, Ui.argb(p.rgb, alpha), sc, true);
            }
    }

    private void drawStep(class_332 g, Pop p, long age) {
        int rgb = p.rgb;
        switch (p.step) {
        case 13 -> {     // form up: growing rings + rising pips + top wash
                    if (age > 1400) break;
                    int rx = Math.round(p.rx), ry = Math.round(p.ry), rw = Math.round(p.rw), rh = Math.round(p.rh);
                    for (int k = 0; k < 3; k++) {                          // stacked outward pulses
                        // Three rings, each starting 160 ms after the previous one and lasting 900
                        // ms.
                        long tt = age - k * 160L;
                        if (tt > 0 && tt <= 900) {
                            float eo = 1 - (1 - tt / 900f) * (1 - tt / 900f);
                            int inf = Math.round(eo * 8);
                            frameRect(g, rx - inf, ry - inf, rx + rw + inf, ry + rh + inf,
                                    k % 2 == 0 ? rgb : 0xFFD166, (int) (210 * (1 - tt / 900f)), 2);
                        }
                    }
                    float fade = 1 - age / 1400f;
                    for (int c = 0; c < 5; c++) {                          // rising pips
                        int bx = rx + 12 + c * 29;
                        // Pips wrap every rh + 24 px of travel; rows outside the rect are skipped,
                        // not clipped.
                        float pos = (age * 0.12f + c * 23) % (rh + 24);
                        float top = ry + rh - pos;
                        for (int s2 = 0; s2 < 6; s2++) {
                            int y1 = Math.round(top + s2 * 4);
                            if (y1 >= ry && y1 + 4 <= ry + rh) g.method_25294(bx, y1, bx + 5, y1 + 4,
                                    Ui.argb(c % 2 == 0 ? rgb : 0xFFFFFF, (int) (170 * fade * (1 - s2 / 6f))));
                        }
                    }
                    g.method_25294(rx, ry, rx + rw, ry + 8, Ui.argb(rgb, (int) (90 * fade)));
        }
        case 14 -> {     // form down: shrinking rings + dark wash + sinking streaks
                    if (age > 1400) break;
                    int rx = Math.round(p.rx), ry = Math.round(p.ry), rw = Math.round(p.rw), rh = Math.round(p.rh);
                    for (int k = 0; k < 3; k++) {                          // shrinking rings
                        long tt = age - k * 160L;
                        if (tt > 0 && tt <= 900) {
                            float eo = 1 - (1 - tt / 900f) * (1 - tt / 900f);
                            int inf = Math.round((1 - eo) * 8);
                            frameRect(g, rx - inf, ry - inf, rx + rw + inf, ry + rh + inf, rgb,
                                    (int) (200 * (tt / 900f < 0.2f ? tt / 180f : 1 - tt / 900f)), 2);
                        }
                    }
                    g.method_25294(rx, ry, rx + rw, ry + rh, Ui.argb(0x05080F, (int) (110 * Math.sin(Math.PI * Math.min(1f, age / 1400f)))));
                    float fade = 1 - age / 1400f;
                    for (int c = 0; c < 5; c++) {                          // streaks sinking in
                        int bx = rx + 12 + c * 29;
                        float pos = (age * 0.10f + c * 23) % (rh + 24);
                        float head = ry + pos;
                        for (int s2 = 0; s2 < 6; s2++) {
                            int y1 = Math.round(head - s2 * 4);
                            if (y1 >= ry && y1 + 4 <= ry + rh) g.method_25294(bx, y1, bx + 5, y1 + 4,
                                    Ui.argb(0x6A7A9A, (int) (150 * fade * (1 - s2 / 6f))));
                        }
                    }
        }
            default -> {}
        }
    }

    /** Effect after a stat/form change: up = green rising rings + a rising harp melody,
     *  down = grey-blue shrinking rings + falling bass, same = a single chime. */
    void formPop(int delta, float rx, float ry, float rw, float rh) {
        int rgb = delta > 0 ? 0x6CFF9A : delta < 0 ? 0x8FA0C8 : 0x4FB6FF;
        String txt = delta > 0 ? tr("tb_fx_formup", "+" + delta)
                : delta < 0 ? tr("tb_fx_formdown", "−" + -delta) : tr("tb_fx_formsame");
        Pop p = pop(rx + rw / 2f, ry + rh / 2f, rgb, null, 4);
        // Step 15 (no change) draws nothing in drawStep. Only its sound and label position apply.
        p.step = delta > 0 ? 13 : delta < 0 ? 14 : 15;
        p.rx = rx; p.ry = ry; p.rw = rw; p.rh = rh; p.anchored = true;
        p.lx = rx + rw / 2f; p.ly = ry + 6;
        p.flash = delta > 0 ? 18 : 0;
        if (delta > 0) {   // rising harp melody
            play("block.note_block.harp", 0.5f, 0.8f);
            later(90, "block.note_block.harp", 0.5f, 1.0f);
            later(180, "block.note_block.harp", 0.5f, 1.26f);
            later(270, "block.note_block.harp", 0.55f, 1.5f);
            later(360, "block.amethyst_block.chime", 0.6f, 1.6f);
            // The extra fanfare is only queued for big gains (40 or more).
            if (delta >= 40) later(460, "entity.player.levelup", 0.4f, 1.2f);
        } else if (delta < 0) {   // falling bass
            play("block.note_block.bass", 0.6f, 0.9f);
            later(130, "block.note_block.bass", 0.6f, 0.75f);
            later(260, "block.note_block.bass", 0.65f, 0.6f);
            later(260, "block.note_block.didgeridoo", 0.3f, 0.6f);
        } else play("block.note_block.chime", 0.5f, 1.2f);
    }

    /** Shiny cue: marks the time and plays a bright chime. */
    void shinyPop(float x, float y) {
        shinyAt = System.currentTimeMillis();
        play("block.amethyst_block.chime", 0.8f, 1.9f);
        play("entity.player.levelup", 0.45f, 1.7f);
        later(120, "block.amethyst_block.chime", 0.6f, 2.0f);
    }

    /** Stat change cue: {@code idx} = stat index, {@code iv} = IV (true) or base stat (false),
     *  {@code full} = a stronger variant. */
    void statPop(int idx, boolean iv, boolean full) {
        // idx must be 0..5, the six-slot width of statAt; any other value throws.
        statAt[iv ? 1 : 0][idx] = System.currentTimeMillis();
        if (iv) {   // chime + xp pickup
            play("block.amethyst_block.chime", 0.55f, full ? 1.6f : 1.3f);
            play("entity.experience_orb.pickup", 0.5f, full ? 2.0f : 1.6f);
            if (full) later(120, "block.amethyst_block.chime", 0.45f, 2.0f);
        } else {    // blaze shot + bass
            play("entity.blaze.shoot", 0.55f, full ? 0.65f : 0.85f);
            play("block.note_block.bass", 0.45f, full ? 0.6f : 0.8f);
            if (full) later(110, "entity.lightning_bolt.impact", 0.4f, 1.3f);
        }
    }

    /** Break toast: a plaque with flash and shake; breaks within 700 ms of each other are
     *  counted on one toast (×N) with lighter sounds. */
    void breakPop(float bx, float by, float bw, float bh, int rgb, float lx, float ly) {
        long now = System.currentTimeMillis();
        Pop old = null;
        // Since pop() replaces by group, there is at most one group-3 pop. It is only reused if
        // the previous break was under 700 ms ago.
        for (Pop o : pops) if (o.group == 3) old = o;   // same group as the break toast
        if (old != null && now - lastBrk < 700) { // burst: same toast, higher count
            brkCount++;
            old.text = tr("tb_fx_break") + " ×" + brkCount;
            // Pulls the start time forward to at most 300 ms ago. This keeps the toast well inside
            // its 1700 ms lifetime while breaks keep coming. Example: a break 1500 ms into the
            // toast resets its age to 300.
            old.at = Math.max(old.at, now - 300);  // keep it visible while the burst goes on
            play("block.note_block.basedrum", 0.5f, Math.min(1.6f, 0.6f + brkCount * 0.08f));
            play("block.chain.break", 0.4f, Math.min(1.5f, 0.9f + brkCount * 0.06f));
        } else {                                   // fresh break
            brkCount = 1;
            Pop p = pop(bx + bw, by - 6, rgb, tr("tb_fx_break"), 3);
            if (lx >= 0) { p.anchored = true; p.lx = lx; p.ly = ly; }
            p.step = 10;
            p.flash = 40; p.shake = 1.4f;
            playRaw("entity.iron_golem.damage", 0.8f, 0.8f);
            playRaw("block.chain.break", 0.9f, 0.9f);
            later(70, "block.note_block.basedrum", 0.9f, 0.6f);
            later(130, "block.vault.activate", 0.8f, 1.2f);
            later(230, "block.note_block.bass", 0.8f, 0.6f);
        }
        lastBrk = now;
    }

    /** Stat gauge for 0-150. Above 150 the bar pulses white, gets dark notches and a jagged
     *  over-limit tail grows to the right, occasionally throwing sparks. */
    void statBar(class_332 g, int x, int y, int w, int h, float v, int rgb, int ext, float t) {
        bar(g, x, y, w, h, Math.min(1, v / BARMAX), rgb);
        // Values up to 150.5 only get the plain bar; the margin keeps a value at exactly 150 from
        // showing the over-limit effects.
        if (v <= 150.5f) return;
        // Reaches full strength 60 past the limit. Example: 180 gives 0.5.
        float over = Math.min(1, (v - BARMAX) / 60f);    // how far past the limit
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.6f);
        // pulsing white wash across the whole bar
        g.method_25294(x, y, x + w, y + h, Ui.argb(0xFFFFFF, (int) (50 + 90 * pulse)));
        // dark notches near the end of the bar
        for (int k = 0; k < 3; k++) {
            int cxk = x + w - 3 - k * 7;
            g.method_25294(cxk, y, cxk + 1, y + h / 2 + 1, 0xFF0A0E1A);
            g.method_25294(cxk + 1, y + h / 2, cxk + 2, y + h, 0xFF0A0E1A);
        }
        // the over-limit tail: length grows with the excess, jittering height, fading out
        int len = Math.round(ext * (0.5f + 0.5f * over));
        for (int s = 0; s < len; s++) {
            // len is at least 1 inside the loop, so this division is safe.
            float k = (float) s / len;
            int jit = (int) ((Math.sin(t * 0.9f + s * 1.7f) * 0.5 + 0.5) * 2.5);
            g.method_25294(x + w + s, y - jit, x + w + s + 1, y + h + jit,
                    Ui.argb(mix(rgb, 0xFFFFFF, 0.6f - k * 0.5f) & 0xFFFFFF, (int) (240 * (1 - k * 0.85f))));
        }
        if (Math.random() < 0.10)   // occasional sparks
            eggFx.emit(x + w + len * 0.4f, y, (float) (Math.random() - 0.3) * 14, -18,
                    0.7f, 1.7f, 24f, Math.random() < .5 ? 0xFFFFFF : rgb, 1);
    }

    // ---- pop rendering
    private void drawPops(class_332 g) {
        if (pops.isEmpty()) return;
        g.method_51448().method_22903();
        // Depth 1000 puts the pops above panels and the egg scene drawn earlier in the same frame.
        g.method_51448().method_46416(0, 0, 1000);   // above panels and the egg scene
        // The pushed layer must be popped even if drawing throws. Otherwise every later draw this
        // frame would sit at the raised depth.
        try { drawPops0(g); } finally { g.method_51448().method_22909(); }
    }
    private void drawPops0(class_332 g) {
        long now = System.currentTimeMillis();
        // Iterates backwards so pops.remove(i) inside the loop does not skip the next element.
        for (int i = pops.size() - 1; i >= 0; i--) {
            Pop p = pops.get(i);
            long age = now - p.at;
            // 1700 ms is the hard lifetime of every pop. All the timed parts below (flash 380,
            // vignette 1500, plaque 1600, form rings 1400) finish before it.
            if (age > 1700) { pops.remove(i); continue; }
            int big = 4000;

                if (p.flash > 0 && age < 380) // colour flash on the viewport
                    g.method_25294(px, py, px + pw, py + ph, Ui.argb(p.rgb, (int) (Math.min(p.flash, 24) * (1 - age / 380f))));
                if (p.vig && age < 1500) { // colour vignette at the viewport edges, pulsing and fading
                    float k = 1 - age / 1500f;
                    int alpha = (int) (110 * k * (0.6f + 0.4f * (float) Math.sin(age * 0.03f)));
                    for (int s = 0; s < 3; s++) {
                        int th = 5 * (s + 1);
                        int al = Math.max(0, (alpha - s * 24) * 2 / 3);
                        g.method_25294(px, py, px + pw, py + 5, Ui.argb(p.rgb, al));                      // top
                        g.method_25294(px, py + ph - 5, px + pw, py + ph, Ui.argb(p.rgb, al));            // bottom
                        g.method_25294(px, py, px + 5, py + ph, Ui.argb(p.rgb, al));                      // left
                        g.method_25294(px + pw - 5, py, px + pw, py + ph, Ui.argb(p.rgb, al));            // right
                        if (s != 0) {
                            int o = s * 5;          // inner top/bottom bands
                            g.method_25294(px + o, py + o, px + pw - o, py + o + 5, Ui.argb(p.rgb, al));
                            g.method_25294(px + o, py + ph - o - 5, px + pw - o, py + ph - o, Ui.argb(p.rgb, al));
                        }
                    }
                }
                if (p.step == 10) drawPlaque(g, p, age);
                else if (p.step >= 13) drawStep(g, p, age);
                if (p.rise && p.text != null && !p.text.isEmpty()) { // rising word, sized by tier
                    float in = Ui.ease(Math.min(1, age / 160f));
                    float out = age > 1100 ? 1 - (age - 1100) / 450f : 1;
                    int alpha = (int) (255 * in * out);
                    if (alpha > 6) {
                        // Scale grows with the tier: 0.95 at tier 0, 1.11 at tier 8, 1.39 at tier
                        // 10.
                        float k = 0.95f + p.tier * 0.02f + (p.tier >= 9 ? 0.12f * (p.tier - 8) : 0f);
                        // The word rises 12 px over 900 ms but never above 4 px below the panel
                        // top.
                        int ty = Math.max(py + 4, Math.round(p.y - 14 - Math.min(1, age / 900f) * 12));
                        int w = tw(p.text, k), tx0 = Math.max(px + 4, Math.min(px + pw - w - 4, (int) p.x - w / 2));
                        if (p.tier >= 9) {   // rainbow echoes under the word
                            for (int e = 3; e >= 1; e--) {
                                int ex = tx0 + Math.round((float) Math.sin(age * 0.02f + e) * 2 * e);
                                tx(g, p.text, ex, ty + e * 5, Ui.argb(rainbow(age / 8f, e * 0.15f) & 0xFFFFFF, alpha / (e + 2)), k, false);
                            }
                        }
                        animText(g, p.text, tx0, ty, Ui.argb(p.rgb, alpha), k, p.at, p.tier, true);
                    }
                }
                if (p.fall && p.text != null && !p.text.isEmpty()) { // word drifting down
                    float in = Ui.ease(Math.min(1, age / 180f));
                    float out = age > 1100 ? 1 - (age - 1100) / 500f : 1;
                    int alpha = (int) (255 * in * out);
                    if (alpha > 6) {
                        float k = 0.85f + 0.1f * (1 - Math.min(1, age / 300f));
                        int ty = (int) (p.y - 18 + age * 0.02f);
                        int w = tw(p.text, k), tx0 = Math.max(px + 4,
                                Math.min(px + pw - w - 4, (int) p.x - w / 2));
                        tx(g, p.text, tx0, ty, Ui.argb(p.rgb, alpha), k, true);
                    }
                }
        }
    }

    // ---------------------------------------------------------------- EASTER EGGS

    private final Sparks eggFx = new Sparks(160);
    private String eggText = ""; private long eggAt = 0; private int eggCol = 0xFFFFFF;
    private int titleClicks = 0; private long titleAt = 0;
    boolean rainbowOn = false;

    private String eggTyped = "";   // the raw typed text
    private int eggSt = 5;          // animText tier of the egg line
    private int eggX = -1, eggY, eggW, eggH; private boolean eggField = false;

    /** The field box the egg line is drawn inside. */
    void eggBox(int x, int y, int w, int h) { eggX = x; eggY = y; eggW = w; eggH = h; }

    /** Shorthand: in-field egg line with one colour. */
    private void eg(String text, int col) { egg(text, col, col, 5, true); }

    /** Maps a non-ASCII (translated) name to the English species id or a known alias, so
     *  non-English names still unlock their easter egg. */
    private static String eggAlias(String s) {
        // Pure ASCII input, including empty input, is returned unchanged without scanning the
        // species list.
        if (s.isEmpty() || s.chars().allMatch(c -> c < 128)) return s; // fast path: already ASCII
        for (TbData.Sp sp : TbData.species) {  // localised species name
            String t = Srch.norm(Srch.species(sp.id));
            // On a match with a localised species name, returns the id without its namespace, in
            // lower case, so the English switch cases below apply.
            if (!t.isEmpty() && t.equals(s)) return sp.id.replaceAll("^.*:", "").toLowerCase(Locale.ROOT);
        }
        // The non-ASCII keys here map to the English ids on the right; ASCII ids fall through
        // unchanged.
        return switch (s) {                   // common aliases across languages
            case "\u706b\u7bad\u961f", "\u706b\u7bad\u968a", "\u706b\u7bad", "\u30ed\u30b1\u30c3\u30c8\u56e3" -> "rocket";
            case "\u5c0f\u667a", "\u30b5\u30c8\u30b7", "satoshi" -> "ash";
            case "\u5c0f\u667a\u7684\u76ae\u5361\u4e18", "\u5c0f\u667a\u76ae\u5361\u4e18", "\u30b5\u30c8\u30b7\u306e\u30d4\u30ab\u30c1\u30e5\u30a6" -> "ashpikachu";
            case "\u55b5\u55b5", "\u30cb\u30e3\u30fc\u30b9" -> "meowth";
            case "\u7f3a\u5931no", "missingno" -> "missingno";
            default -> s;
        };
    }

    /** Checks the search text for easter eggs; called on every keystroke. */
    void eggCheck(String raw) {
        eggTyped = raw == null ? "" : raw;
        // Normalised first, then aliased, so the switch below only ever sees normalised ids or
        // aliases.
        String s = eggAlias(Srch.norm(eggTyped));
        // scenes: the two credit names and the severe word list
        String flat = s.replace(" ", "").replace("_", "").replace("-", "").replace(".", "");
        if (flat.contains("stormweaver")) { startScene(1); return; }   // gold scene
        if (flat.contains("kairiver")) { startScene(2); return; }      // coin scene
        // The severe list is checked on the flattened text before any other easter egg. A hit
        // starts the censor scene and nothing else fires.
        for (String b : SEVERE) if (flat.contains(b)) { startScene(3); return; }
        switch (s) {
            // ⚡ Pokémon
            case "pikachu", "pika", "25" -> eg("⚡ Pika Pika!", 0xFFE04A);
            case "raichu" -> eg("Pika… CHU! ⚡", 0xFFB347);
            case "pichu" -> eg("Pi-chu! (tiny sparks)", 0xFFE04A);
            case "ashpikachu" -> eg("Ash's Pikachu never gives up!", 0xFFE04A);
            case "rocket" -> eg("Prepare for trouble… and make it double!", 0xFF5A5A);
            case "meowth", "52" -> eg("That's right! Meowth, that's right!", 0xFFE04A);
            case "magikarp", "129" -> eg("Splash! … But nothing happened.", 0x6AB4FF);
            case "gyarados", "130" -> eg("Splash turned into RAAAWR!", 0x3FA9F5);
            case "mew", "151" -> eg("Mew? Mew!", 0xFF8AC8);
            case "mewtwo", "150" -> eg("…I was made to fight.", 0xB06CFF);
            case "ditto", "132" -> eg("Ditto transformed into your search bar!", 0xC9A0FF);
            case "snorlax", "143" -> eg("Zzz… it is blocking the path.", 0x7FC8C8);
            case "missingno", "missingno." -> egg("M\u0337I\u0337S\u0337S\u0337I\u0337N\u0337G\u0337N\u0337O\u0337 \u2593\u2592\u2591", 0xFF4D4D, 0xFF4D4D, 8, true);
            case "ash" -> eg("I wanna be the very best!", 0xFF6A6A);
            case "charmander", "4" -> eg("Char! The flame on its tail burns.", 0xFF8A3D);
            case "charizard", "6" -> eg("I don't obey weak trainers!", 0xFF8A3D);
            case "bulbasaur", "1" -> eg("Bulba-saur! Vine whip ready.", 0x6CFF9A);
            case "squirtle", "7" -> eg("Squirtle Squad, assemble!", 0x4FB6FF);
            case "eevee", "133" -> eg("Eevee can become anything. Choose wisely!", 0xD9A066);
            case "gengar", "94" -> eg("Gar-gar-gar… I'm right behind you.", 0xB06CFF);
            case "gastly", "92" -> eg("Gas gas gas… boo!", 0xB06CFF);
            case "lucario", "448" -> eg("I can feel your aura!", 0x4FB6FF);
            case "greninja", "658" -> eg("A water shuriken flies by. Silent.", 0x4FB6FF);
            case "dragonite", "149" -> eg("Dragonite delivers. Gently!", 0xFFB347);
            case "rayquaza", "384" -> eg("ROAR! The sky is mine.", 0x6CFF9A);
            case "arceus", "493" -> eg("In the beginning there was Arceus.", 0xFFFFFF);
            case "psyduck", "54" -> eg("Psy… duck? My head hurts…", 0xFFE04A);
            case "jigglypuff", "39" -> eg("Jigglypuff sings… everyone sleeps. Zzz", 0xFF8AC8);
            case "slowpoke", "79" -> eg("Slowpoke is thinking… five seconds later: aha.", 0xFF8AC8);
            case "togepi", "175" -> eg("Choke-chokabo! Togepi is happy.", 0xFFFFFF);
            case "mimikyu", "778" -> eg("It's not Pikachu. Don't look at it!", 0xFFE04A);
            case "garchomp", "445" -> eg("Land shark at Mach speed!", 0x4FB6FF);
            case "lapras", "131" -> eg("Lapras sings a lullaby across the sea.", 0x6AB4FF);
            case "onix", "95" -> eg("Rock snake coming through…", 0xC8B08A);
            case "bidoof", "399" -> eg("Bidoof. The best Pokémon. Fact.", 0xD9A066);
            case "cleffa", "173" -> eg("Cleffa twinkles at the stars.", 0xFF8AC8);
            // ⚡ mods / genre
            case "oak" -> eg("Ah, there you are! A world of Pokémon awaits.", 0xFFFFFF);
            case "pokemon" -> eg("Gotta catch 'em all!", 0xFFE04A);
            case "cobblemon" -> eg("Cobblemon rocks! Pokémon in Minecraft.", 0x6CFF9A);
            case "herobrine" -> eg("Herobrine removed this Pokémon.", 0xFFFFFF);
            case "steve" -> eg("Steve has no Pokémon. Only dirt.", 0xB08850);
            case "creeper" -> eg("Ssssss… wrong game!", 0x6CFF9A);
            case "minecraft" -> eg("Block game? Nope: Pokémon game.", 0x6CFF9A);
            // 💬 Humor
            case "hallo", "hello", "hi", "hey" -> eg("Hi! Now type a Pokémon, not a greeting.", 0xFFFFFF);
            case "test", "asdf", "qwer", "qwertz", "qwerty", "123", "1234" -> eg("Test passed. Pokémon: none.", 0xFFB36A);
            case "lol", "xd", "haha" -> eg("Not even Psyduck laughs at that.", 0xFFE04A);
            case "hack", "cheat", "hacks" -> eg("Team Rocket would be proud…", 0xFF5A5A);
            case "noob" -> eg("The only noob here is a Magikarp.", 0x6AB4FF);
            default -> {
                // FUN entries take precedence; the roast only runs when no FUN keyword matched.
                if (fun(s)) return; // FUN entry fired
                roast(s);           // insults / gibberish → playful roast
            }
        }
    }

    // ---- roasting: profanity/gibberish → a funny Pokémon one-liner (rate-limited) -------------
    private static final String[] ROASTS = {
        "Wow. Your mom must be so proud. 😐",
        "Pokémon can read, you know.",
        "Even Magikarp has better manners.",
        "Team Rocket called: too rude for them.",
        "Psyduck judges you silently.",
        "Slowpoke needs 5 s to forgive you.",
        "Language! Prof. Oak is watching.",
        "Snorlax rolled its eyes. Zzz…",
        "Typing that won't evolve you.",
        "Nice try. Pikachu used Ignore.",
        "Your Pokédex entry: 'rude'."
    };
    private static final String[] BAD = {
        // EN + DE profanity/insult fragments (substring match)
        "scheiss", "scheiß", "fuck", "shit", "dumm", "stupid", "idiot", "arsch",
        "hurensohn", "bitch", "kack", "depp", "trottel", "wichser", "fotze",
        "ass", "mist", "doof", "blöd", "bloed", "penis", "sex", "nigg",
        "hass", "hate", "suck", "fick", "fresse", "hure", "schlampe", "spast",
        "behindert", "pisser", "kacke", "scheisse", "bastard", "dick", "cunt",
        "retard", "loser", "verpiss", "halt die", "shut up", "stfu", "wtf",
        "moron", "dummkopf", "volltrottel", "vollidiot", "dreck", "mongo",
        "lappen", "opfer", "affe", "pimmel", "titten", "boob"
    };
    private static final String[] ROASTS_DE = {
        "Deine Mutter wäre so stolz. 😐",
        "Pokémon können lesen, weißt du?",
        "Sogar Karpador hat bessere Manieren.",
        "Team Rocket meldet: zu unhöflich selbst für uns.",
        "Enton schaut dich schweigend an.",
        "Lahmus braucht 5 Sekunden, um dir zu verzeihen.",
        "Sprache! Prof. Eich schaut zu.",
        "Relaxo hat mit den Augen gerollt. Zzz…",
        "So entwickelst du dich nicht weiter.",
        "Netter Versuch. Pikachu setzt Ignorieren ein.",
        "Dein Pokédex-Eintrag: 'unhöflich'.",
        "Evoli will jetzt nicht mehr mit dir spielen.",
        "Schiggy hat sich in seinen Panzer verkrochen.",
        "Das Pokémon-Center hat dafür keine Heilung."
    };
    private long lastRoast = 0;

    /** Severe-tier trigger fragments (slurs / explicit). A hit starts the censor scene. */
    private static final String[] SEVERE = {
        "nigg", "neger", "nazi", "hitler", "kanak", "schwuchtel", "faggot", "fagot",
        "porn", "porno", "fotze", "nutte", "wichs", "wixx", "schwanz", "vagina",
        "penis", "pussy", "dildo", "cumshot", "blowjob", "handjob", "tittenfick",
        "vergewalt", "killyourself", "sexy", "nudes", "nacktbild", "orgasm",
        "erotik", "hentai", "milf", "bdsm", "fetisch", "chink", "judensau", "zigeuner"
    };
    private int typoCount = 0;
    private long typoAt = 0;

    /** True when the translation marks the client as German. */
    static boolean de() { return tr("tb_is_de").equals("1"); }

    /** FUN entries ({keyword, EN msg, DE msg, rrggbb accent}). A keyword matches exactly, or as a
     *  substring once it has 5+ characters. */
    private static final String[][] FUN = {{"kartoffel", "A wild potato appears! It is not very effective.", "Eine wilde Kartoffel erscheint! Es ist nicht sehr effektiv.", "D9A066"},
        {"potato", "Potato-chu! Not a Pokémon, but we respect it.", "Kartoffel-chu! Kein Pokémon, aber Respekt.", "D9A066"},
        {"pizza", "Pizza used Heal Pulse. Mamma mia!", "Pizza setzt Vitalkraft ein. Mamma mia!", "FFB347"},
        {"döner", "Döner used Hunger Strike. It's super effective!", "Döner setzt Heißhunger ein. Das war sehr effektiv!", "FFB347"},
        {"doener", "Döner used Hunger Strike. It's super effective!", "Döner setzt Heißhunger ein. Das war sehr effektiv!", "FFB347"},
        {"kaffee", "Coffee: Speed +2. Sleep: gone.", "Kaffee: Initiative +2. Schlaf: weg.", "B08850"},
        {"coffee", "Coffee: Speed +2. Sleep: gone.", "Kaffee: Initiative +2. Schlaf: weg.", "B08850"},
        {"bier", "Slowpoke says: only after the battle.", "Lahmus sagt: erst nach dem Kampf.", "FFD84A"},
        {"amogus", "Amogus? Ejected. Not an Impostor… not a Pokémon.", "Amogus? Rausgeworfen. Kein Pokémon.", "FF5A5A"},
        {"sus", "That search is a little sus…", "Die Suche ist ein bisschen verdächtig…", "FF5A5A"},
        {"42", "The answer to everything. But not a Pokémon.", "Die Antwort auf alles. Aber kein Pokémon.", "6AB4FF"},
        {"69", "Nice.", "Nice.", "FF8AC8"},
        {"420", "Snorlax is already asleep.", "Relaxo schläft schon.", "6CFF9A"},
        {"1337", "Elite hacker detected. Pokédex says: lol.", "Elite-Hacker erkannt. Pokédex sagt: lol.", "6CFF9A"},
        {"nevergonna", "Never gonna give you up… Pikachu!", "Never gonna give you up… Pikachu!", "FFE04A"},
        {"rickroll", "Never gonna give you up… Pikachu!", "Never gonna give you up… Pikachu!", "FFE04A"},
        {"uwu", "Eevee blushes. uwu", "Evoli wird rot. uwu", "FF8AC8"},
        {"owo", "What's this? A Pokémon? OwO", "Was ist das? Ein Pokémon? OwO", "FF8AC8"},
        {"liebe", "Pikachu loves you too. ♥", "Pikachu hat dich auch lieb. ♥", "FF8AC8"},
        {"love", "Pikachu loves you too. ♥", "Pikachu hat dich auch lieb. ♥", "FF8AC8"},
        {"mama", "Hi Mom! Say hi to Prof. Oak.", "Hi Mama! Grüß Prof. Eich.", "FFFFFF"},
        {"gold", "Meowth: Pay Day! Cha-ching!", "Mauzi: Zahltag! Ka-tsching!", "FFD84A"},
        {"geld", "Meowth: Pay Day! Cha-ching!", "Mauzi: Zahltag! Ka-tsching!", "FFD84A"},
        {"money", "Meowth: Pay Day! Cha-ching!", "Mauzi: Zahltag! Ka-tsching!", "FFD84A"},
        {"pokeball", "Go! Pokéball! ...it broke out. Again.", "Los, Pokéball! ...er ist wieder ausgebrochen.", "FF5A5A"},
        {"masterball", "Master Ball: the cheater's best friend.", "Meisterball: der beste Freund jedes Schummlers.", "B06CFF"},
        {"shiny", "✦ *sparkle* ✦ A shiny? Not today…", "✦ *funkel* ✦ Ein Schillerndes? Heute nicht…", "FFE04A"},
        {"legendary", "Legendary? Only the search bar is.", "Legendär? Höchstens die Suchleiste.", "FFB347"},
        {"nein", "Pikachu used Sad Eyes. Say yes!", "Pikachu setzt Dackelblick ein. Sag ja!", "FFE04A"},
        {"bruh", "Bruh. Even Psyduck facepalmed.", "Bruh. Sogar Enton hat sich an den Kopf gefasst.", "FFE04A"},
        {"ok", "Okay… Pokémon: still none.", "Okay… Pokémon: immer noch keins.", "FFB36A"},
        {"help", "Prof. Oak: Help is on the way! (Type a name.)", "Prof. Eich: Hilfe naht! (Tipp einen Namen.)", "FFFFFF"},
        {"hilfe", "Prof. Eich: Hilfe naht! (Tipp einen Namen.)", "Prof. Eich: Hilfe naht! (Tipp einen Namen.)", "FFFFFF"},
        {"kekw", "KEKW. Slowpoke finally got it.", "KEKW. Lahmus hat's endlich verstanden.", "FFE04A"},
        {"mimimi", "Mimikyu heard that and is not amused.", "Mimigma hat das gehört und ist nicht amüsiert.", "FFE04A"},
        {"nuzlocke", "Brave. Please say goodbye to your Pokémon first.", "Mutig. Verabschiede dich vorher von deinen Pokémon.", "FF5A5A"},
        {"waifu", "Gardevoir noticed this. She is blushing.", "Guardevoir hat das gemerkt. Sie wird rot.", "FF8AC8"},
        {"sigma", "Sigma Snorlax: sleeps 20 hours a day.", "Sigma-Relaxo: schläft 20 Stunden am Tag.", "7FC8C8"},
        {"skibidi", "Skibidi Slowpoke… five seconds later: toilet.", "Skibidi-Lahmus… fünf Sekunden später: Toilette.", "FF8AC8"},
        {"rizz", "Rizz level: Jynx. Kiss incoming.", "Rizz-Level: Rossana. Kuss im Anflug.", "FF8AC8"},};

    /** Shows the matching FUN line, if any. Shares the roast rate limit (1.2 s here). */
    private boolean fun(String s) {
        // Shares lastRoast with roast(), so a FUN line and a roast cannot fire within 1.2 s of
        // each other. Input shorter than 2 characters never matches.
        if (s.length() < 2 || System.currentTimeMillis() - lastRoast < 1200) return false;
        for (String[] f : FUN) {
            // Short keywords must match exactly; those of 5+ characters also match inside longer
            // text. Example: "ok" does not fire for "okay", while "kaffee" fires for
            // "kaffeepause". The first entry in array order wins.
            if (s.equals(f[0]) || (f[0].length() >= 5 && s.contains(f[0]))) {
                lastRoast = System.currentTimeMillis();
                int c = Integer.parseInt(f[3], 16);
                // The animText tier is randomised between 5 and 8.
                egg(de() ? f[2] : f[1], c, c, 5 + (int) (Math.random() * 4), true);
                return true;
            }
        }
        return false;
    }

    // ================= EASTER-EGG SCENES =================================================
    private long sceneAt = 0; private int sceneKind = 0; // 0=none, 1=gold scene, 2=coin scene, 3=censor, 4=typo
    private int sceneChimes = 0, sceneBurst = 0;
    private static final long SCENE_MS = 5600;
    /**
     * Censor runs 4400 ms, typo 5000 ms, the two credit scenes 5600 ms.
     */
    private long sceneDur() { return sceneKind == 3 ? 4400 : sceneKind == 4 ? 5000 : SCENE_MS; }

    private void startScene(int kind) {
        long now = System.currentTimeMillis();
        // Runs first: while any scene is still inside its duration, every new start request is
        // dropped, even one of another kind. A new scene can only begin after the running one has
        // timed out.
        if (sceneKind != 0 && now - sceneAt < sceneDur()) return; // never restart a running scene
        // Clears the line and burst and chime counters so the new scene picks fresh ones. It also
        // clears any egg line so it does not show under the curtain.
        sceneKind = kind; sceneAt = now; sceneChimes = 0; sceneBurst = 0; sceneLine = "";
        eggText = "";
        Ui.chime();
        int cx = px + pw / 2, cy = py + ph / 2;
        eggFx.ring(cx, cy, kind == 1 ? 0xFFD166 : kind == 2 ? 0x6CFF9A : kind == 3 ? 0xFF5A5A : 0xFFE04A, 28, 110f);
        eggFx.burst(cx, cy, 0xFFFFFF, 30, 130f);
    }

    /** Tiny pixel crown: gold body, dark band, gems. {@code sc} = pixel size. */
    private void crown(class_332 g, int x, int y, int sc, int alpha) {
        int gold = Ui.argb(0xFFD166, alpha);
        int dark = Ui.argb(0xB8860B, alpha);
        int gem = Ui.argb(0xFF4D6D, alpha);
        // Pixel codes: 0 is empty, 1 gold, 4 the dark band, 2 and 3 gems. At 13 columns and scale
        // 3 the crown is 39 px wide, which is why it is drawn from cx − 19.
        int[][] rows = {{0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0}, {0, 1, 1, 0, 0, 1, 1, 1, 0, 0, 1, 1, 0},
                {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 2, 1, 1, 1, 3, 1, 1, 1, 2, 1, 1},
                {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}};
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                int v = rows[r][c];
                if (v != 0) g.method_25294(x + c * sc, y + r * sc, x + c * sc + sc, y + r * sc + sc,
                        v == 1 ? gold : v == 4 ? dark : gem);
            }
        }
    }

    /** A spinning coin: width follows |cos(phase)|. */
    private void coin(class_332 g, int cx, int cy, int r, float phase, int alpha) {
        // The face narrows to 1 px when edge-on, because of Math.max below.
        float w = Math.abs((float) Math.cos(phase));                    // edge-on thickness
        int hw = Math.max(1, Math.round(r * w));
        g.method_25294(cx - hw, cy - r, cx + hw, cy + r, Ui.argb(0xB8860B, alpha));          // dark rim
        if (hw > 2) g.method_25294(cx - hw + 1, cy - r + 1, cx + hw - 1, cy + r - 1, Ui.argb(0xFFD166, alpha));  // gold face
        if (hw > 4) g.method_25294(cx - 1, cy - r + 3, cx + 1, cy + r - 3, Ui.argb(0xB8860B, alpha)); // engraved bar
    }

    private static final String[] CENSOR_EN = {   // ← slurs / explicit words
        "Prof. Oak confiscated your keyboard.",
        "Mom has been notified. 😐",
        "Pikachu used Thunderbolt on the censor. It's super effective!",
        "This search is now rated E for Everyone.",
        "Nurse Joy refuses to heal that.",
        "Team Rocket would not even say that.",
        "The Pokédex does not know such words."
    };
    private static final String[] CENSOR_DE = {   // ← slurs / explicit words
        "Prof. Eich hat deine Tastatur konfisziert.",
        "Mama wurde benachrichtigt. 😐",
        "Pikachu setzt Donnerblitz auf den Zensor ein. Sehr effektiv!",
        "Diese Suche ist jetzt ab 0 freigegeben.",
        "Schwester Joy weigert sich, das zu heilen.",
        "Nicht mal Team Rocket würde das sagen.",
        "Das Pokédex kennt solche Wörter nicht."
    };
    private static final String[] TYPO_EN = {   // ← repeated typos → funny hand diagnosis
        "Diagnosis: a Slowpoke is typing for you.",
        "Your fingers are confused. They hurt themselves in confusion!",
        "Psyduck borrowed your keyboard. Headache incoming.",
        "A wild Zubat used Supersonic on your hands.",
        "Keyboard operated by a Magikarp. Splash!",
        "Team Rocket swapped your keys. Again.",
        "Ditto tried to become your keyboard and failed.",
        "Smeargle thinks typing is an art form."
    };
    private static final String[] TYPO_DE = {   // ← repeated typos → funny hand diagnosis
        "Diagnose: Ein Lahmus tippt für dich.",
        "Deine Finger sind verwirrt. Sie verletzen sich vor Verwirrung selbst!",
        "Enton hat sich deine Tastatur geliehen. Kopfschmerzen im Anflug.",
        "Ein wildes Zubat hat Superschall auf deine Hände eingesetzt.",
        "Tastatur wird von einem Karpador bedient. Platscher!",
        "Team Rocket hat deine Tasten vertauscht. Schon wieder.",
        "Ditto wollte deine Tastatur werden und ist gescheitert.",
        "Smeargle hält Tippen für Kunst."
    };
    private String sceneLine = "";

    /** Kinds 3-4: censor and typo scenes.
     *  Censor → flashing red/blue edge bands, a falling gavel, a title slab and a random line.
     *  Typo   → the typed letters orbit the centre in rainbow colours, with a title and a line. */
    private void drawCensorTypo(class_332 g, float t, long age, float v, int cx, int cy) {
        boolean cen = sceneKind == 3;
        if (cen) {
            // alarm frame: alternating red/blue edge bands
            boolean red = (age / 220 & 1) == 0;
            for (int i = 0; i < 18; i++) {
                int alpha = (int) (90 * v * (1 - i / 18f));
                g.method_25294(px + i * 2, py, px + i * 2 + 2, py + ph, Ui.argb(red ? 0xFF3030 : 0x3070FF, alpha));
                g.method_25294(px + pw - i * 2 - 2, py, px + pw - i * 2, py + ph, Ui.argb(red ? 0x3070FF : 0xFF3030, alpha));
            }
            // falling gavel
            float drop = Ui.ease(Math.min(1, Math.max(0, age - 120) / 260f));
            int hy = cy - 64 - (int) ((1 - drop) * 60);
            int hx = cx - 15;
            g.method_25294(hx, hy, hx + 30, hy + 14, Ui.argb(0x8A8A99, (int) (255 * v)));      // gavel head
            g.method_25294(hx + 12, hy + 14, hx + 18, hy + 34, Ui.argb(0x8B5A2B, (int) (255 * v))); // handle
            if (age > 380 && age < 700) eggFx.burst(cx, cy - 26, 0xFFFFFF, 3, 60f);  // impact
            // the title slab, the line and a row of blocks
            float shake = age > 380 && age < 900 ? (float) Math.sin(age * 0.09) * 3 : 0;
            String title = tr("egg_cen_title");
            float k = 2.2f;
            int w = tw(title, k), x0 = cx - w / 2 + (int) shake, ty = cy - 22;
            g.method_25294(x0 - 10, ty - 6, x0 + w + 10, ty + Math.round(8 * k) + 6, Ui.argb(0x2A0808, (int) (230 * v)));
            int bc = Ui.argb(red ? 0xFF5050 : 0x5090FF, (int) (255 * v));
            g.method_25294(x0 - 10, ty - 6, x0 + w + 10, ty - 4, bc);
            g.method_25294(x0 - 10, ty + Math.round(8 * k) + 4, x0 + w + 10, ty + Math.round(8 * k) + 6, bc);
            tx(g, title, x0, ty, Ui.argb(0xFFFFFF, (int) (255 * v)), k, true);
            // The line is picked once per scene, because startScene resets sceneLine to empty. The
            // index is taken from CENSOR_DE.length, so both censor arrays must keep the same
            // length.
            if (sceneLine.isEmpty()) sceneLine = (de() ? CENSOR_DE : CENSOR_EN)[(int) (Math.random() * CENSOR_DE.length)];
            float sub = Ui.ease(Math.min(1, Math.max(0, age - 700) / 500f));
            ctr(g, sceneLine, cx, ty + Math.round(8 * k) + 16, Ui.argb(0xFFD166, (int) (255 * sub * v)), 1f, true);
            // censor bar
            StringBuilder bars = new StringBuilder();
            for (int i = 0; i < 14; i++) bars.append('▓');
            ctr(g, bars.toString(), cx, ty + Math.round(8 * k) + 32, Ui.argb(0xFF5A5A, (int) (200 * sub * v)), 0.9f, false);
        } else {
            // the typed word's letters orbit the centre in rainbow colours
            float wob = (float) Math.sin(age * 0.012);
            String word = eggTyped != null && !eggTyped.isEmpty() ? eggTyped : "???";
            // At most 14 letters orbit; an empty input shows "???".
            if (word.length() > 14) word = word.substring(0, 14);
            for (int i = 0; i < word.length(); i++) {
                double an = age * 0.004 + i * (Math.PI * 2 / word.length());
                int lx = cx + (int) (Math.cos(an) * 90), ly = cy - 18 + (int) (Math.sin(an) * 34);
                int col = rainbow(t, i * 0.09f) & 0xFFFFFF;
                tx(g, String.valueOf(word.charAt(i)), lx, ly, Ui.argb(col, (int) (255 * v)), 1.4f, true);
            }
            for (int i = 0; i < 5; i++) {               // star orbit above
                double an = -age * 0.006 + i * (Math.PI * 2 / 5);
                tx(g, "✦", cx - 4 + (int) (Math.cos(an) * 52), cy - 62 + (int) (Math.sin(an) * 9), Ui.argb(0xFFE04A, (int) (255 * v)), 1.1f, true);
            }
            // wobbling title under the orbit, then the line
            String title = tr("egg_typo_title");
            float k = 1.8f;
            int w = tw(title, k);
            tx(g, title, cx - w / 2 + (int) (wob * 4), cy + 26, Ui.argb(0xFFE04A, (int) (255 * v)), k, true);
            // As with the censor lines, the index uses TYPO_DE.length, so TYPO_EN and TYPO_DE must
            // stay the same length.
            if (sceneLine.isEmpty()) sceneLine = (de() ? TYPO_DE : TYPO_EN)[(int) (Math.random() * TYPO_DE.length)];
            float sub = Ui.ease(Math.min(1, Math.max(0, age - 900) / 500f));
            ctr(g, sceneLine, cx, cy + 48, Ui.argb(0xC8D0E8, (int) (255 * sub * v)), 0.95f, true);
        }
        // One spark burst per 380 ms of age; sceneBurst counts how many have fired. Bursts stop
        // 800 ms before the end.
        if (age < dur2() - 800 && age / 380 > sceneBurst) {   // sparks throughout
            sceneBurst++;
            eggFx.burst(px + 40 + (float) Math.random() * (pw - 80), py + 40 + (float) Math.random() * (ph * 0.5f), cen ? 0xFF5A5A : 0xFFE04A, 8, 45f);
        }
    }
    private long dur2() { return sceneDur(); }

    /** Dark-overlay scene with title, lines, fireworks and chimes. */
    private void drawScene(class_332 g, float t) {
        if (sceneKind == 0) return;
        long age = System.currentTimeMillis() - sceneAt;
        long dur = sceneDur();
        // Expiry clears sceneKind here, which is what lets startScene accept a new scene.
        if (age > dur) { sceneKind = 0; return; }
        float in = Ui.ease(Math.min(1, age / 350f));
        // Fades out over the last 800 ms; Math.max keeps v from going negative at the boundary.
        float out = age > dur - 800 ? Math.max(0, (dur - age) / 800f) : 1f;
        float v = in * out; // master reveal/fade
        int cx = px + pw / 2, cy = py + ph / 2;

        g.method_25294(px, py, px + pw, py + ph, Ui.argb(0x04050E, (int) (190 * v))); // the curtain

        if (sceneKind >= 3) { drawCensorTypo(g, t, age, v, cx, cy); return; }

        boolean blackOver = sceneKind == 1;
        int c1 = blackOver ? 0xFFD166 : 0x6CFF9A, c2 = blackOver ? 0xFF4D6D : 0x4FB6FF;
        // light rays (kind 1) or a coin rain (kind 2)
        if (blackOver) {
            float rot = age * 0.0006f;
            for (int i = 0; i < 12; i++) {
                double an = rot + i * Math.PI / 6;
                for (int st = 8; st < 140; st += 5) {
                    int alpha = (int) (110 * v * (1 - st / 140f));
                    if (alpha < 6) continue;
                    int x = cx + (int) (Math.cos(an) * st), y = cy + (int) (Math.sin(an) * st * 0.6);
                    g.method_25294(x, y, x + 2, y + 2, Ui.argb(i % 2 == 0 ? c1 : c2, alpha));
                }
            }
        } else {  // coins falling, spinning
            for (int i = 0; i < 9; i++) {
                float fall = (age * 0.00022f + i * 0.113f) % 1f;
                // Each coin has a fixed column inside the panel and its own phase, so the nine
                // fall staggered.
                int x = px + 14 + (i * 53 + 17) % Math.max(1, pw - 28), y = py - 8 + Math.round(fall * (ph + 16));
                coin(g, x, y, 5, age * 0.012f + i, (int) (230 * v));
            }
        }

        int ty = cy - 22;
        // the crown / big coin drops in
        float drop = Ui.ease(Math.min(1, Math.max(0, age - 100) / 500f));
        if (blackOver)
            crown(g, cx - 19, cy - 52 - (int) ((1 - drop) * 40) + (int) (Math.sin(age * 0.006) * 2), 3, (int) (255 * v));
        else coin(g, cx, cy - 42 - (int) ((1 - drop) * 40), 9, age * 0.008f, (int) (255 * v)); // coin flipping
        // the title: each letter drops in staggered, then a light sweep travels it
        String title = blackOver ? "Stormweaver" : "Kai_River";
        float k = 2.4f;
        // The title starts at its centred left edge and cxp advances by each letter's width.
        int total = tw(title, k), x0 = cx - total / 2, cxp = x0;
        for (int i = 0; i < title.length(); i++) {
            String ch = String.valueOf(title.charAt(i));
            float li = Ui.ease(Math.min(1, Math.max(0, age - 250 - i * 70) / 380f));
            int yy = ty - (int) ((1 - li) * 46) + (blackOver ? 0 : (int) (Math.sin(age * 0.008 + i * 0.7) * 3));
            int col = blackOver ? rainbow(t, i * 0.07f) : mix(c1, c2, 0.5f + 0.5f * (float) Math.sin(age * 0.004 + i * 0.5));
            int al = (int) (255 * li * v);
            tx(g, ch, cxp, yy, Ui.argb(col & 0xFFFFFF, al), k, true);
            cxp += tw(ch, k);
        }
        // light sweep across the title once it has landed
        float sh = ((age - 900) % 1500) / 1500f;
        if (age > 900 && sh >= 0) {
            int sx = x0 + (int) (sh * (total + 40)) - 20;
            g.method_25294(Math.max(x0, sx), ty - 2, Math.min(x0 + total, sx + 8), ty + Math.round(8 * k), Ui.argb(0xFFFFFF, (int) (70 * v)));
        }
        // two lines fade in under the title (translated)
        float sub = Ui.ease(Math.min(1, Math.max(0, age - 1100) / 500f));
        String l1 = tr(blackOver ? "egg_bog_1" : "egg_shu_1"), l2 = tr(blackOver ? "egg_bog_2" : "egg_shu_2");
        ctr(g, l1, cx, ty + Math.round(8 * k) + 10 - (int) ((1 - sub) * 8), Ui.argb(c1, (int) (255 * sub * v)), 1.1f, true);
        float sub2 = Ui.ease(Math.min(1, Math.max(0, age - 1700) / 500f));
        ctr(g, l2, cx, ty + Math.round(8 * k) + 26, Ui.argb(0xC8D0E8, (int) (255 * sub2 * v)), 0.85f, true);

        // fireworks until shortly before the end + up to three chimes
        if (age < dur - 900) {
            // Catches up on every burst due since the last frame, one per 260 ms of age. A slow
            // frame therefore fires several at once instead of skipping them.
            int want = (int) (age / 260);
            while (sceneBurst < want) {
                sceneBurst++;
                float fx = px + 30 + (float) Math.random() * (pw - 60), fy = py + 24 + (float) Math.random() * (ph * 0.6f);
                int col = blackOver ? (rainbow(t, (float) Math.random()) & 0xFFFFFF) : (Math.random() < 0.5 ? 0xFFD166 : 0x6CFF9A);
                eggFx.burst(fx, fy, col, 14, 70f);
                if (sceneBurst % 3 == 0) eggFx.ring(fx, fy, 0xFFFFFF, 10, 45f);
            }
            // Up to three chimes, at ages past 600, 1300 and 2000 ms.
            if (sceneChimes < 3 && age > 600 + sceneChimes * 700) { sceneChimes++; Ui.chime(); }
        }
    }

    private void roast(String s) {
        // Needs at least 3 characters and 1.8 s since the last roast or FUN line.
        if (s.length() < 3 || System.currentTimeMillis() - lastRoast < 1800) return;
        String line = null;
        for (String b : BAD) if (s.contains(b)) {
            String[] r = de() ? ROASTS_DE : ROASTS;
            line = r[(int) (Math.random() * r.length)]; break;
        }
        // Five or more characters without any vowel (y counts) are treated as a keyboard mash.
        if (line == null && s.length() >= 5 && !s.matches(".*[aeiouy].*"))
            line = "A cat walked over your keyboard. 🐱";   // no vowels = keyboard mash
        // Matches any character repeated four or more times in a row, such as "xxxx" or "1111".
        if (line == null && s.matches(".*(.)\\1{3,}.*"))
            line = "Stuck key? Even Ditto is confused.";     // xxxxx / 11111
        if (line == null) return;
        lastRoast = System.currentTimeMillis();
        egg(line, 0xFFB36A, 0xFFB36A, 8, true);
    }

    /** A search found nothing → one of five translated lines with the query. */
    void eggMiss(String q) { egg(tr("tb_egg_miss" + (int) (Math.random() * 5), q), 0xFFB36A, 0xFFB36A, 8, true); }

    /** "Did you mean …?" lines for a near-miss species name. */
    private static final String[] TYPO = {
        "Did you mean %s? Your fingers evolved wrong!",
        "%s? Typo detected! Spelling is super effective.",
        "Psyduck knows it: it's %s!",
        "Team Rocket stole a letter. Try %s!",
        "%s\u2026 you were SO close. Slowpoke approves.",
        "Was it %s? Missingno. grins.",};

    void eggTypo(String name) {
        long now = System.currentTimeMillis();
        // more than 45 s since the last typo resets the counter; the third in a row starts the scene
        typoCount = now - typoAt > 45000 ? 1 : typoCount + 1;
        typoAt = now;
        if (typoCount >= 3) {
            typoCount = 0;
            startScene(4);
            return;
        }
        egg(String.format(TYPO[(int) (Math.random() * TYPO.length)], name), 0xFFB36A, 0xFFB36A, 8, true);
    }

    /** Plain toast message. */
    void toast(String text, int col) { egg(text, col, col, 5, false); }

    /** Shows an egg line: inside the egg field box if one is set and {@code inField}, otherwise as
     *  a centred toast near the bottom. */
    private void egg(String text, int col, int fxCol, int st, boolean inField) {
        eggText = text; eggCol = col; eggAt = System.currentTimeMillis(); eggSt = st;
        // The in-field placement needs eggBox() to have been called; eggX starts at −1, which
        // forces the bottom toast.
        eggField = inField && eggX >= 0;
        // in-field: small burst at the right edge; toast: bigger burst plus a ring
        int cx = eggField ? eggX + eggW - 24 : px + pw / 2;
        int cy = eggField ? eggY + eggH / 2 : py + ph - 42;
        eggFx.burst(cx, cy, fxCol, eggField ? 8 : 22, eggField ? 34f : 90f);
        if (!eggField) eggFx.ring(cx, cy, fxCol, 16, 70f);
        Ui.chime();
    }

    /** Egg tick — called once per frame by the subclass. Always draws the particles so they
     *  finish even after a scene ends. */
    void drawEgg(class_332 g, float t) {
        // dt is read before anything else this frame, so the particle step matches the frame it is
        // drawn in.
        float dt = eggFx.dt();
        // In rainbow mode the screen accent is overwritten every frame, so anything reading accent
        // follows the hue cycle.
        if (rainbowOn) accent = rainbow(t, 0f) & 0xFFFFFF;

        long age = System.currentTimeMillis() - eggAt;
        if (!eggText.isEmpty() && age < 3200) {
            float in = Ui.ease(Math.min(1, age / 250f));
            float out = age > 2600 ? 1 - (age - 2600) / 600f : 1;
            int alpha = (int) (255 * in * out);
            if (eggField) {
                // right-aligned inside the field, beside the typed text
                int typedW = field_22793.method_1727(eggTyped) + 12;   // where the real input ends (+ cursor)
                int avail = eggW - typedW - 8;           // room beside the input
                // scale the text down until it fits; only then cut it with an ellipsis
                float sc = 0.8f; while (sc > 0.55f && tw(eggText, sc) > avail) sc -= 0.05f;
                String shown = tw(eggText, sc) > avail ? trim(eggText, Math.max(10, avail - 6), sc) + "…" : eggText;
                int w = tw(shown, sc), x = eggX + eggW - 4 - w;
                int y = eggY + Math.max(1, (eggH - Math.round(8 * sc)) / 2);
                // With 24 px or less beside the input, the in-field line is skipped entirely
                // rather than squeezed.
                if (avail > 24) {
                    g.method_25294(x - 3, eggY + 2, eggX + eggW - 2, eggY + eggH - 2, Ui.argb(eggCol, (int) (38 * in * out)));
                    animText(g, shown, x, y, Ui.argb(eggCol, alpha), sc, eggAt, eggSt, true);
                }
            } else {
                int w = tw(eggText, 0.9f) + 16;               // small bottom toast inside the panel
                int x = px + (pw - w) / 2, y = py + ph - 48 + (int) ((1 - in) * 8);
                g.method_25294(x - 1, y - 1, x + w + 1, y + 13, Ui.argb(eggCol, alpha / 2));
                g.method_25294(x, y, x + w, y + 12, Ui.argb(0x0A0F1E, Math.min(255, alpha)));
                tx(g, eggText, x + 8, y + 2, Ui.argb(eggCol, alpha), 0.9f, true);
            }
        }
        // Order matters: the scene curtain covers the toast, pops go above the scene, and
        // particles are drawn last.
        drawScene(g, t); // scene on top of any toast
        runQueue(); // delayed sound cues
        drawPops(g);
        eggFx.draw(g, dt);
    }

    /** Seven quick clicks on the title bar toggle rainbow mode. */
    @Override
    protected boolean click(double mx, double my, int button) {
        // The hit box is 140×18 px, centred on the panel's top edge.
        if (Ui.inside(mx, my, px + pw / 2 - 70, py, 140, 18)) {
            long now = System.currentTimeMillis();
            // Clicks more than 900 ms apart restart the count; seven within that rhythm toggle
            // rainbow mode.
            titleClicks = now - titleAt > 900 ? 1 : titleClicks + 1;
            titleAt = now;
            Ui.click();
            if (titleClicks >= 7) {
                // The count restarts after the toggle, so the next toggle needs seven more clicks.
                titleClicks = 0;
                rainbowOn = !rainbowOn;
                egg(rainbowOn ? "★ Rainbow mode ★" : "Rainbow mode off", 0xFFFFFF, 0xFFD166, 9, false);
                return true;
            }
        }
        return super.click(mx, my, button);
    }

    static List<String> noBans() { return Collections.emptyList(); }
}
