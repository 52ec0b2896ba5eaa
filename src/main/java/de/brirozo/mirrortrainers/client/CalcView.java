package de.brirozo.mirrortrainers.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_332;

/** Detail pane of the calculator: verdict, bar and the full decomposed damage chain, all
 *  derived from the {@link MiniBattle.Calc} of the computed formula. Pure view; nothing
 *  here affects the fight.
 *  <p>The result count-ups and the damage bar both tween toward their value
 *  (see {@link Ui#ease}) and the verdict pills fade in one after another. {@code age} is
 *  ticks since the calculation became relevant; the caller keeps that clock and passes it in. */
final class CalcView {

    private CalcView() {
    }

    /**
     * Whole factors print without decimals ("x2"). Others get two decimals with one trailing zero
     * trimmed, so 1.5 gives "1.50", then "x1.5", and 1.25 stays "x1.25".
     */
    static String fmt(float v) {
        if (v == Math.rint(v)) return "x" + (int) v;
        String s = String.format(Locale.ROOT, "%.2f", v); // 1.20 reads as 1.2
        if (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return "x" + s;
    }

    /** Damage as a percentage of the target's max HP. */
    static String pct(int dmg, int hpMax) {
        // A non-positive max HP would divide by zero, so it reads as "0%".
        if (hpMax <= 0) return "0%";
        float p = dmg * 100f / hpMax;
        // From 10% up the value is rounded to a whole number. Below that it keeps one decimal,
        // e.g. 12 of 300 gives "4.0%".
        return (p >= 10 ? String.valueOf(Math.round(p)) : String.format(Locale.ROOT, "%.1f", p)) + "%";
    }

    // Vertical clip bottom for the chain pass; lines that would end below it are skipped.
    // MAX = no clip.
    static int limit = Integer.MAX_VALUE;

    /**
     * Line height is 12.5 per unit of scale, e.g. k = 1 gives 13.
     */
    static int lineH(float k) {
        return Math.round(12.5f * k);
    }

    /** One "label start factor label ... = end" line, wrapping its modifiers onto indented
     *  lines when they run past the width. */
    private static int chain(TbScreen s, class_332 g, int x, int y,
                             int w, int al, float k, String head, String start,
                             List<MiniBattle.Mod> mods, int kind, String end) {
        int lh = lineH(k);
        int cx = x, right = x + w;
        // If even the first line would cross the clip, nothing is drawn and y comes back
        // unchanged.
        if (y + lh > limit) return y;
        String h = head + " ";
        s.tx(g, h, cx, y, Ui.argb(0x8FA0C8, al), k, false);
        cx += s.tw(h, k);
        String st = start + "  ";
        s.tx(g, st, cx, y, Ui.argb(0xFFFFFF, al), k, false);
        cx += s.tw(st, k);
        for (MiniBattle.Mod m : mods) {
            if (m.kind != kind) continue;
            // A neutral factor of exactly 1 shows "-" instead of "x1".
            String f = m.f == 1f ? "-" : fmt(m.f), lab = m.label;
            int fw = s.tw(f + " ", k), lw = s.tw(lab + "  ", k);
            // Wrap only once something sits past the 12px margin. A modifier too wide for an empty
            // line stays on it instead of wrapping again. Continuation lines indent by 10.
            if (cx + fw + lw > right && cx > x + 12) {
                y += lh;
                cx = x + 10;
                // Clipped after a wrap: the remaining modifiers and the result are dropped.
                if (y + lh > limit) return y;
            }
            boolean helps = kind == 2 ? m.f < 1f : m.f > 1f; // for defense a factor below 1 helps the attacker
            int col = m.f == 1f ? 0xAAB6D4 : (helps ? 0x6CFF9A : 0xFF7A7A);
            s.tx(g, f + " ", cx, y, Ui.argb(col, al), k, false);
            s.tx(g, lab + "  ", cx + fw, y, Ui.argb(0xC8D0E8, al), k, false);
            cx += fw + lw;
        }
        String e = "= " + end; // the result closes the line
        int ew = s.tw(e, k);
        // The result may wrap too, but unlike the modifiers it is not checked against the clip.
        if (cx + ew > right && cx > x + 12) {
            y += lh;
            cx = x + 10;
        }
        s.tx(g, e, cx, y, Ui.argb(0xFFD166, al), k, true);
        return y + lh;
    }

    /** "2" instead of the float "2.0" for whole effectiveness factors. */
    private static String eff2(float f) {
        return f == Math.rint(f) ? String.valueOf((int) f) : String.valueOf(f);
    }

    private static int count(List<MiniBattle.Mod> mods, int kind) {
        int n = 0;
        for (MiniBattle.Mod m : mods) if (m.kind == kind) n++;
        return n;
    }

    /**
     * This is an estimate: six fixed lines, one for a note, one per three modifiers and one spare.
     * Seven modifiers and no note at k = 1 give 13 * 9 = 117.
     */
    static int height(MiniBattle.Calc c, float k) {
        int lh = lineH(k);
        if (c == null) return lh;
        // Status and immune moves only draw the header and one message.
        if (c.status || c.immune) return lh * 3;
        // Estimated from the mods themselves, so it follows what chain() draws.
        int n = 6 + (c.note.isEmpty() ? 0 : 1);
        n += (count(c.mods, 0) + count(c.mods, 1) + count(c.mods, 2) + count(c.mods, 3)) / 3;
        return lh * (n + 1);
    }

    /** Draws the calculation below any previous figures and returns the y just past it. */
    static int draw(TbScreen s, class_332 g, MiniBattle.Calc c,
                    boolean preview, int x, int y, int w, int al, float k) {
        // An age of 1000 is far past every tween and fade (all done by age 22), so the figures
        // show fully settled.
        return draw(s, g, c, preview, x, y, w, al, k, 1000f);
    }

    /** One verdict pill (tag text on a tinted chip), fading in as {@code pop} runs 0..1;
     *  nothing is drawn until then. Returns the x for the next pill. */
    private static int pill(TbScreen s, class_332 g, int x, int y,
                            String t, int rgb, int al, float k, float pop) {
        // Pills appear in order of start time, so skipping one before its start never leaves a
        // gap.
        if (pop <= 0f) return x;
        int a = (int) (al * Math.min(1f, pop));
        int pw = s.tw(t, k) + 6;
        // The chip is 9px tall at k = 0.62 and scales with k from there.
        int ph = Math.round(9f * k / 0.62f);
        g.method_25294(x, y - 1, x + pw, y - 1 + ph, Ui.argb(rgb, (int) (a * 0.28f)));
        g.method_25294(x, y - 1, x + 1, y - 1 + ph, Ui.argb(rgb, a)); // 1px edge
        s.tx(g, t, x + 4, y + 1, Ui.argb(rgb, a), k, true);
        return x + pw + 3;
    }

    /** @param preview  true = dry run: a range instead of an actual value
     *  @param age      ticks the calculation has been relevant. Drives the tween and the
     *                  pill stagger. */
    static int draw(TbScreen s, class_332 g, MiniBattle.Calc c,
                    boolean preview, int x, int y, int w, int al, float k, float age) {
        int lh = lineH(k);
        if (c == null) {
            s.tx(g, TbScreen.tr("bt_a_nohit"), x, y, Ui.argb(0x8FA0C8, al), k, false);
            return y + lh;
        }
        // Header: type icon, move and attacker > defender.
        Ui.typeIcon(g, c.type == null || c.type.isEmpty() ? "normal" : c.type, x, y - 1, Math.max(8, lh));
        String who = c.atk.label() + "  >  " + c.def.label();
        s.fit(g, c.move + "   " + who, x + lh + 3, y, Ui.argb(0xFFFFFF, al), k + 0.05f, w - lh - 3, true);
        y += lh + 2;

        if (c.status) {
            s.fit(g, TbScreen.tr("bt_a_status"), x, y, Ui.argb(0xAAB6D4, al), k, w, false);
            return y + lh;
        }
        if (c.immune) {
            s.fit(g, TbScreen.tr("bt_a_noeffect") + " " + c.immuneWhy, x, y, Ui.argb(0xFF7A7A, al), k + 0.05f, w, true);
            return y + lh;
        }

        // --- verdict block ----
        int hp = Math.max(1, c.hpMax);
        int ecol = c.eff > 1f ? 0xFFB347 : (c.eff < 1f ? 0xAAB6D4 : 0xFFFFFF);
        // The count-up and the bar both finish after 16 ticks.
        float e = Ui.ease(Math.max(0f, Math.min(1f, age / 16f)));
        if (preview) {
            // damage range with its share of max HP
            String big;
            if (c.fixed) big = c.max + " " + TbScreen.tr("bt_a_dmg") + " (" + pct(c.max, hp) + ")";
            else big = c.min + " - " + c.max + " " + TbScreen.tr("bt_a_dmg")
                    + " (" + pct(c.min, hp) + " - " + pct(c.max, hp) + ")";
            s.fit(g, big, x, y, Ui.argb(ecol, al), k + 0.25f, w, true);
            y += Math.round(lh * 1.45f);
        } else {
            // the actual hit: the damage figure counts up toward its value
            int shown = Math.round(c.dmg * e);
            String num = "-" + shown;
            float bk = k + 0.45f;
            s.tx(g, num, x, y, Ui.argb(ecol, al), bk, true);
            // Spacing comes from the final number, so the HP label does not shift while the digits
            // count up.
            int cx = x + s.tw("-" + c.dmg, bk) + 4;
            s.tx(g, "HP", cx, y + Math.round(lh * 0.55f), Ui.argb(0xAAB6D4, al), k, false);
            cx += s.tw("HP", k) + 5;
            // Damage as % of the target's max HP, counting up with the number above it.
            String pc = pct(Math.round(c.dmg * e), c.hpMax);
            s.tx(g, pc, cx, y + Math.round(lh * 0.35f), Ui.argb(0xFFFFFF, al), k + 0.2f, true);
            // Same for the percentage: it is measured at its final value.
            cx += s.tw(pct(c.dmg, c.hpMax), k + 0.2f) + 8;
            // verdict pills, one after another: crit, effectiveness, KO
            boolean ko = c.hpBefore - c.dmg <= 0;
            float bk2 = k * 0.95f;
            int by2 = y + Math.round(lh * 0.5f);
            if (c.crit) cx = pill(s, g, cx, by2, TbScreen.tr("bt_a_pill_crit"), 0xFFD166, al, bk2, (age - 6f) / 5f);
            if (c.eff > 1f) cx = pill(s, g, cx, by2, TbScreen.tr("bt_a_pill_super", eff2(c.eff)), 0xFFB347, al, bk2, (age - 9f) / 5f);
            else if (c.eff < 1f && c.eff > 0f) cx = pill(s, g, cx, by2, TbScreen.tr("bt_a_pill_resist", eff2(c.eff)), 0x8FA0C8, al, bk2, (age - 9f) / 5f);
            // KO is the last pill, so its returned x is not needed.
            if (ko) pill(s, g, cx, by2, TbScreen.tr("bt_a_pill_ko"), 0xFF5A5A, al, bk2, (age - 12f) / 5f);
            y += Math.round(lh * 1.9f);
            // HP bar: the fill slides from the old value toward the new one, with a dim
            // trailing segment for the HP being lost
            int before = Math.max(0, c.hpBefore), after = Math.max(0, c.hpBefore - c.dmg);
            int bw = Math.max(20, w - 2);
            // The fractions are capped at 1, so HP above max cannot overrun the bar.
            float fb = Math.min(1f, (float) before / hp), fa = Math.min(1f, (float) after / hp);
            float fCur = fb + (fa - fb) * e; // the live fill slides instead of snapping
            g.method_25294(x, y, x + bw, y + 5, Ui.argb(0x0A0E18, al));
            int hpCol = fCur > 0.5f ? 0x4CD964 : (fCur > 0.2f ? 0xFFD166 : 0xFF5A5A);
            g.method_25294(x, y, x + Math.round(bw * fCur), y + 5, Ui.argb(hpCol, al));
            // the "eaten" segment between the live fill and the old mark
            g.method_25294(x + Math.round(bw * fCur), y, x + Math.round(bw * fb), y + 5,
                    Ui.argb(0xFF5A5A, (int) (al * 0.55f * (1f - e * 0.6f))));
            g.method_25294(x, y, x + bw, y + 1, Ui.argb(0xFFFFFF, (int) (al * 0.12f)));
            y += 7;
            // the raw HP under the bar, counting down with the rest
            int hpv = Math.round(before + (after - before) * e);
            String hl = before + " > " + hpv + " / " + c.hpMax + " HP";
            s.tx(g, hl, x, y, Ui.argb(0x8FA0C8, al), k * 0.92f, false);
            y += lh;
        }

        // supporting info: lower weight so the actual hit stays the biggest thing in here
        String sub;
        if (c.fixed) sub = TbScreen.tr("bt_a_fixed");
        else if (preview) sub = TbScreen.tr("bt_a_critmax", c.critMax)
                + (c.hits > 1 ? "  -  " + TbScreen.tr("bt_a_hits", (c.hitsMin == c.hits ? String.valueOf(c.hits) : c.hitsMin + "-" + c.hits)) : "");
        else sub = TbScreen.tr("bt_a_range", c.min, c.max)
                + (c.crit ? "  -  " + TbScreen.tr("bt_a_wascrit") : "")
                + "  -  " + TbScreen.tr("bt_a_hpleft", Math.max(0, c.hpBefore - c.dmg), c.hpMax);
        // The supporting line fades in a beat after the number (from age 8).
        int dim = (int) (al * 0.7f * Ui.ease(Math.max(0f, Math.min(1f, (age - 8f) / 14f))));
        // Below alpha 4 the line is treated as invisible. The chain is skipped as well, since it
        // is drawn at this same alpha.
        if (dim < 4) return y + lh * 4; // not visible yet: reserve space for the lines to come
        s.fit(g, sub, x, y, Ui.argb(0x8FA0C8, dim), k * 0.95f, w, false);
        y += lh + 2;
        // Fixed damage has no formula to decompose.
        if (c.fixed) return y;

        // --- the chain: each stage of the formula on its own labeled line ---------------
        // drawn at the same faded alpha as the sub line above
        al = dim;
        y = chain(s, g, x, y, w, al, k, TbScreen.tr("bt_a_power"), String.valueOf(c.bp), c.mods, 0, String.valueOf(c.bpEff));
        y = chain(s, g, x, y, w, al, k, TbScreen.tr(c.cat == 0 ? "bt_a_atk" : "bt_a_spa"), String.valueOf(c.a0), c.mods, 1, String.valueOf(c.aFin));
        y = chain(s, g, x, y, w, al, k, TbScreen.tr(c.cat == 0 ? "bt_a_def" : "bt_a_spd"), String.valueOf(c.d0), c.mods, 2, String.valueOf(c.dFin));
        // The base-damage line follows the same clip as the chain lines.
        if (y + lh <= limit) {
            s.fit(g, TbScreen.tr("bt_a_base", c.lv, c.bpEff, c.aFin, c.dFin) + " = " + c.base, x, y, Ui.argb(0x8FA0C8, al), k, w, false);
            y += lh;
        }
        // Final multipliers on the base damage: the range for a preview, the raw result for a hit.
        y = chain(s, g, x, y, w, al, k, TbScreen.tr("bt_a_mult"), String.valueOf(c.base), c.mods, 3, preview ? (c.min + " - " + c.max) : String.valueOf(c.raw));

        if (!c.note.isEmpty() && y + lh <= limit) {
            s.fit(g, c.note, x, y, Ui.argb(0xFFD166, al), k, w, true);
            y += lh;
        }
        return y;
    }
}
