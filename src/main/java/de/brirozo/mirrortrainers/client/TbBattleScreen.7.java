package de.brirozo.mirrortrainers.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_332;

public class TbBattleScreen extends TbScreen {
    private int rcX;
    private int rcY;
    /**
     * Static, so the chosen level is shared by every instance and carries over when the screen is
     * opened again.
     */
    static int playerDynLv = 0;

    /**
     * Indexed [side][stat 0..5]. statFloats writes into it the same start time it gives the
     * matching stat float, so a cell's flash and its float line up; -99 is a start time before any
     * real one.
     */
    private final float[][] statFlash = {{-99.0F,-99.0F,-99.0F,-99.0F,-99.0F,-99.0F},{-99.0F,-99.0F,-99.0F,-99.0F,-99.0F,-99.0F}};
    private final int[][] statFlashCol = new int[2][6];

    private static final class Feed { String s; String who=""; String what=""; String from=""; String to=""; String note=""; int kind; int pct; float at; }
    private final List<Feed> feed = new ArrayList<>();
    private final ScrollBar feedBar = new ScrollBar();
    private int feedScroll = 0; private int feedX; private int feedY; private int feedW; private int feedH;

    private final MiniBattle battle;
    private final float[] hpDisp = new float[2];
    private final int[][] stageDisp = new int[2][8];
    private final int[] stDisp = new int[2];
    private final boolean[] cfDisp = new boolean[2];

    private static final class Fl { String s; float x; float y; float t0; float k; int col; }
    private final List<Fl> floats = new ArrayList<>();
    private final int[] maxDisp = new int[2];
    private final int[] gimDisp = new int[2];
    private final String[][] typesDisp = new String[2][];
    private final String[] abNameDisp = new String[]{"", ""};
    private final String[] gimText = new String[]{"", ""};

    private final Sparks fx = new Sparks(240);

    private final MiniBattle.Mon[] anaMon = new MiniBattle.Mon[2];
    private final boolean[] anaDead = new boolean[2];

    private final String[] formDisp = new String[]{"", ""};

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
        int ballsW = (s == 0 ? battle.player.size() : battle.enemies.size()) * 8;
        drawBalls(g, s, x + w - 6 - ballsW + 2, yy + 2);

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
        // typesDisp[s] must be set whenever the side has a mon, or this loop throws.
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

        // Math.max(1, ...) avoids dividing by zero when the max is 0. For example, 45 of 180 gives
        // 0.25, shown as 25%.
        float f = Math.max(0, Math.min(1, hpDisp[s] / Math.max(1, maxDisp[s])));
        String hp = tr("bt_a_hp", Math.round(hpDisp[s]), maxDisp[s], Math.round(f * 100));
        int hw = tw(hp, 0.66F);
        tx(g, "HP", cx, yy + 37, Ui.argb(TbData.STAT_COL[0], 255), 0.6F, false);
        bar(g, cx + 15, yy + 37, cwid - 15 - hw - 4, 6, f, hpRgb(f));
        tx(g, hp, cx + cwid - hw, yy + 37, Ui.argb(0xDDE4FF, al), 0.66F, false);

        int cw3 = cwid / 3;
        // Stats 1..5 fill a 3-column grid: k 0..2 form row 0 and k 3..4 form row 1. The stage
        // chips for 6 and 7 start in the free third column of row 1 (48 + 11 = 59).
        for (int i = 1; i < 6; i++) { int k = i - 1; statCell(g, s, i, cx + (k % 3) * cw3, yy + 48 + (k / 3) * 11, cw3 - 3); }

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
        for (MiniBattle.Mon pm : battle.player) if (pm.gimUsed || pm.dynTurns > 0) return true;
        return false;
    }

    private int dynBoxX(int cx) { return cx + tw(tr("bt_dyn_lv"), 0.62F) + 4; }
    /**
     * Must match the layout in drawCard: the player card sits at rcY + foeH() + 4, its row starts
     * 4 lower, and the dynamax row is 71 below that. If the two drift apart, clicks miss the drawn
     * buttons.
     */
    private int dynY() { return rcY + foeH() + 4 + 4 + 71; }

    private void drawDyn(net.minecraft.class_332 g, int cx, int y, int cwid) {
        boolean lock = dynLocked();
        int lv = playerDynLv;
        tx(g, tr("bt_dyn_lv"), cx, y + 1, lock ? 0xFF6F7A98 : 0xFFAAB6D4, 0.62F, false);
        int bx = dynBoxX(cx);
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
        // Fill width is 21 * lv / 10, so level 5 gives 10.5, which rounds to 11 px.
        g.method_25294(bx + 12, y + 7, bx + 12 + Math.round(21 * lv / 10F), y + 8, Ui.argb(0xFF3D5A, lock ? 90 : 255));
        ctr(g, String.valueOf(lv), bx + 22, y, lock ? 0xFF8892AC : (mix(0xFFD166, 0xFF3D5A, lv / 10F)) | 0xFF000000, 0.7F, true);
        tx(g, tr("bt_dyn_mult", String.format(java.util.Locale.ROOT, "%.2f", MiniBattle.dynMult(lv))), bx + 48, y + 1, lock ? 0xFF6F7A98 : 0xFFFF8AA0, 0.62F, false);
    }

    private boolean clickDyn(int rx, int ry) {
        if (dynLocked()) return false;
        int cx = rcX + 6, y = dynY(), bx = dynBoxX(cx);
        // Same hit boxes as drawDyn: minus at bx and plus at bx + 33, each 11x10.
        int d = Ui.inside(rx, ry, bx, y - 1, 11, 10) ? -1 : (Ui.inside(rx, ry, bx + 33, y - 1, 11, 10) ? 1 : 0);
        if (d == 0) return false;
        int nl = playerDynLv + d;
        // A step past 0..10 still consumes the click and plays the deny sound.
        if (nl < 0 || nl > 10) { Ui.deny(); return true; }
        playerDynLv = nl;
        // Only mons that have not used their gimmick take the new level.
        for (MiniBattle.Mon pm : battle.player) if (!pm.gimUsed) pm.dynLv = nl;
        // Pitch rises 0.08 per level, from 0.7 at level 0 to 1.5 at level 10.
        Sfx.play("block.note_block.pling", 0.35F, 0.7F + nl * 0.08F);
        fx.burst(rx, ry, mix(0xFFD166, 0xFF3D5A, nl / 10F), 6, 36);
        return true;
    }

    // Live feed: keeps the last 150 entries; a new entry scrolls the view back to the newest
    private void addFeed(MiniBattle.Ev ev, float t) {
        Feed f = new Feed();
        f.s = ev.text;
        // Kind 2 is shown as neutral. Positive kinds draw green, negative red and 0 purple.
        f.kind = ev.a == 2 ? 0 : ev.a;
        f.at = t;
        f.who = ev.who;
        f.what = ev.what;
        f.from = ev.from;
        f.to = ev.to;
        f.note = ev.note;
        f.pct = ev.b;
        feed.add(f);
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
        if (fw > 20) fit(g, field, fx0, y + 6, 0xFF8FA0C8, 0.58F, fw, false);
        g.method_25294(x + 6, y + 15, x + w - 6, y + 16, 0x22FFFFFF);

        int top = y + 19;
        int bot = y + h - 4;
        if (feed.isEmpty()) {
            List<String> hint = wrapTx(tr("bt_a_live_empty"), w - 16, 0.64F, 4);
            for (int i = 0; i < hint.size(); i++) tx(g, hint.get(i), x + 8, top + 2 + i * 10, 0xFF6F7A98, 0.64F, false);
            return;
        }
        // Only stored once the feed has entries. While it is empty they keep earlier values.
        feedX = x; feedY = y; feedW = w; feedH = h;
        int avail = bot - top;
        // row height scales with the available space
        int fh = avail >= 100 ? 36 : avail >= 66 ? 32 : 28;
        int vis = Math.max(1, avail / fh);
        // Clamps the scroll to 0..size - vis. With 10 entries and vis 3, at most 7.
        feedScroll = Math.max(0, Math.min(Math.max(0, feed.size() - vis), feedScroll));
        feedBar.set(x + w - 7, top, vis * fh - 2, feed.size(), vis);
        int yy = top;
        for (int j = 0; j < vis; j++) {
            // Newest first. feedScroll counts how many of the newest entries are skipped.
            int i = feed.size() - 1 - feedScroll - j;
            if (i < 0) break;
            Feed f = feed.get(i);
            // Entries with a "what" draw as a change block. The number is the 1-based list
            // position, so numbers shift once old entries drop past 150.
            if (!f.what.isEmpty()) { drawChange(g, f, x, yy, w - (feedBar.active() ? 8 : 0), t, i + 1, fh); yy += fh; continue; }
            float age = Math.max(0, t - f.at);
            float k = Ui.ease(Math.min(1, age / 8F));
            int col = f.kind > 0 ? 0x6CFF9A : f.kind < 0 ? 0xFF7A7A : 0xD9A0FF;
            int slide = Math.round((1 - k) * 16);
            // The highlight starts at alpha 70 and fades linearly to nothing over 50 time units.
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
        // Each offset is the text scale times 7 (0.78 × 7 = 5.46, 0.68 × 7 = 4.76, 0.90 × 7 = 6.3,
        // 0.62 × 7 = 4.34), so the runs of different sizes end on the same base line.
        tx(g, f.what, cx, base - Math.round(5.46F), Ui.argb(0xFFFFFF, (int) (255 * k)), 0.78F, true);
        cx += tw(f.what, 0.78F) + 6;
        String to = f.to;
        // NaN marks a value that is not an integer. If from parses but to does not, ta stays NaN,
        // the raw text is shown and the bar is skipped.
        double fa = Double.NaN, ta = Double.NaN;
        try {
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
        // Advances by the final value's width rather than the counting text, so the % chip does
        // not jump as digits change.
        cx += tw(trim(f.to, room / 2, 0.90F), 0.90F) + 6;
        // signed % chip that counts up, tinted to the change direction
        if (f.pct != Integer.MIN_VALUE && f.pct != 0) {
            String p = (f.pct > 0 ? "+" : "") + Math.round(f.pct * Ui.ease(Math.min(1, Math.max(0, age - 4) / 22F))) + "%";
            int pw = tw((f.pct > 0 ? "+" : "") + f.pct + "%", 0.62F) + 6;
            // the chip is sized for the wider of the final and the counting text
            int px = Math.min(x + w - 8 - pw, cx);
            int pwid = tw(p, 0.62F);
            int pwFull = Math.max(pw, pwid + 6);
            // Kept left of the right edge, and otherwise placed right after the new value.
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
        // An unchanged value makes no float. The float starts 6 units later.
        if (from == to) return;
        Fl f = new Fl();
        f.s = "HP " + from + " > " + to;
        f.x = cxOf(s);
        f.y = baseY(s) + 14;
        f.col = to > from ? 0x6CFF9A : 0xFF7A7A;
        f.k = 0.85F;
        f.t0 = t + 6;
        // Dropping the oldest before adding caps the list at 15 floats.
        if (floats.size() > 14) floats.remove(0);
        floats.add(f);
    }

    private void statFloats(int s, int[] old, int[] now, float t) {
        if (old == null || now == null) return;
        float x = cxOf(s);
        int n = 0;
        // Only stats 1..5 are compared, bounded by both array lengths. Each changed stat is
        // stacked 9 px lower and starts 3 units later than the one before.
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

}
