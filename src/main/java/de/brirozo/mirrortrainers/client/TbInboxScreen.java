/*
 * Lists the shared teams waiting in TbData.inbox, previews the selected team's members, and sends
 * accept or decline requests that carry only that entry's Id. build places the buttons, asks for
 * the inbox with "tb_inbox" and calls update. tbRefresh calls update again whenever the data is
 * refreshed. sel and scroll are indices into TbData.inbox, and update, drag and scroll keep them
 * in range as the list changes size. Accepting is allowed only while the player holds fewer than 8
 * teams. drawContent eases the hover glow for each visible row and uses lastSel and selAt to fade
 * the preview in after each change of selection.
 */
package de.brirozo.mirrortrainers.client;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Shared teams waiting for this player: accept into a free slot or decline. */
public class TbInboxScreen extends TbScreen {
    private static final int ROW = 30;
    private static final int VISIBLE = 6;
    private static final int LISTW = 280;

    private int sel = 0;
    private int scroll = 0;
    private class_4185 bAccept, bDecline;
    private final ScrollBar bar = new ScrollBar();
    /**
     * One hover level per visible row position rather than per inbox entry, so after scrolling a
     * row's glow carries over to whatever entry now sits there.
     */
    private final float[] hov = new float[VISIBLE];
    private final Sparks fx = new Sparks(90);
    /**
     * Time of the last change of selection; the preview's fade-in is measured from it.
     */
    private long selAt = System.currentTimeMillis();
    private int lastSel = -1;

    public TbInboxScreen() {
        super(class_2561.method_43471("mirrortrainers.gui.tb_inbox_title"), 520, 290);
    }

    @Override
    protected void build() {
        int y = py + ph - 28;
        bAccept = method_37063(class_4185.method_46430(
                        class_2561.method_43470("\u2714 " + tr("tb_accept")).method_27692(class_124.field_1060),
                        b -> accept())
                .method_46434(px + 10, y, 150, 20).method_46431());
        bDecline = method_37063(class_4185.method_46430(
                        class_2561.method_43470("\u2718 " + tr("tb_decline")).method_27692(class_124.field_1061),
                        b -> decline())
                .method_46434(px + 164, y, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(tr("back")), b -> send("tb_open"))
                .method_46434(px + pw - 76, y, 66, 20).method_46431());
        // The request goes out after the buttons exist, so a refresh that arrives afterwards can
        // set their enabled state through update.
        send("tb_inbox");
        update();
    }

    @Override
    public void tbRefresh() {
        update();
    }

    private void update() {
        int n = TbData.inbox.size();
        // Clamps sel into 0..n-1, or to 0 when the inbox is empty, e.g. n=3 and sel=5 gives
        // min(5,2)=2; with n=0, cur() then returns null because 0 < 0 fails.
        sel = Math.max(0, Math.min(sel, Math.max(0, n - 1)));
        // The largest scroll is n-VISIBLE, e.g. 10 entries allow scroll 0..4, so the last window
        // shows entries 4 to 9.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, n - VISIBLE)));
        // Skips the button state while the buttons have not been created yet.
        if (bAccept != null) {
            // Accept needs an entry and fewer than 8 own teams; Decline only needs an entry.
            bAccept.field_22763 = n > 0 && TbData.teams.size() < 8;
            bDecline.field_22763 = n > 0;
        }
    }

    private class_2487 cur() {
        return sel < TbData.inbox.size() ? TbData.inbox.get(sel) : null;
    }

    private void accept() {
        class_2487 o = cur();
        // Checked again on press, because the button state changes only when update runs and the
        // data may change in between.
        if (o == null || TbData.teams.size() >= 8) {
            Ui.deny();
            return;
        }
        class_2487 d = new class_2487();
        // Only the entry's Id goes back in the request, not the team itself.
        d.method_10544("Id", o.method_10537("Id"));
        send("tb_inbox_accept", d);
        Ui.chime();
        shinyBurst();
    }

    /** Sparkle burst after claiming a team (colour 0x6CFF9A). */
    private void shinyBurst() {
        fx.burst(px + 90, py + ph - 18, 0x6CFF9A, 22, 80f);
        fx.ring(px + 90, py + ph - 18, 0x6CFF9A, 16, 70f);
    }

    private void decline() {
        class_2487 o = cur();
        if (o == null) return;
        class_2487 d = new class_2487();
        d.method_10544("Id", o.method_10537("Id"));
        send("tb_inbox_decline", d);
        Ui.deny();
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        float dt = fx.dt();
        tx(g, tr("tb_inbox_sub"), px + 10, py + 22, 0xFF8892AC, 0.85f, false);
        int lx = px + 10, ly = py + 36;

        int n = TbData.inbox.size();
        bar.set(lx + LISTW + 4, ly, ROW * VISIBLE - 2, n, VISIBLE);
        if (n == 0) ctr(g, tr("tb_inbox_empty"), lx + LISTW / 2, ly + 50, 0xFF8892AC, 0.95f, false);
        for (int i = 0; i < VISIBLE && scroll + i < n; i++) {
            int k = scroll + i;
            int y = ly + i * ROW;
            class_2487 o = TbData.inbox.get(k);
            class_2487 team = o.method_10562("Team");
            boolean hot = Ui.inside(mx, my, lx, y, LISTW, ROW - 3);
            boolean on = k == sel;
            // Moves the level 30% of the way toward 1 or 0 each frame; while hovered from 0 it
            // goes 0.3, 0.51, 0.657, and so on.
            hov[i] += ((hot ? 1f : 0f) - hov[i]) * 0.3f;
            int col = modeColor(team);
            // The border alpha is 230 for the selected row, otherwise 80 up to 180 as the hover
            // level rises.
            g.method_25294(lx - 1, y - 1, lx + LISTW + 1, y + ROW - 2,
                    Ui.argb(col, on ? 230 : 80 + (int) (hov[i] * 100)));
            g.method_25294(lx, y, lx + LISTW, y + ROW - 3, 0xFF141A2C);
            g.method_25296(lx, y, lx + LISTW, y + ROW - 3,
                    Ui.argb(col, on ? 70 : (int) (hov[i] * 40)), 0x141A2C);
            g.method_25294(lx, y, lx + 3, y + ROW - 3, Ui.argb(col, 255));
            fit(g, team.method_10558("Name"), lx + 9, y + 3, 0xFFFFFFFF, 0.95f, 150, true);
            tx(g, trim(tr("tb_inbox_from", o.method_10558("From")), 150, 0.8f), lx + 9, y + 15, 0xFF7FD6FF, 0.8f, false);
            int cnt = mons(team).size();
            tx(g, cnt + " / 6", lx + 170, y + 9, 0xFFAAB6D4, 0.8f, false);
            class_2499 ms = mons(team);
            // Right-aligns six 15px icon slots: LISTW-6-90 puts the first one 184px right of lx.
            int ix = lx + LISTW - 6 - 15 * 6;
            for (int j = 0; j < Math.min(6, ms.size()); j++) {
                TbData.Sp s = TbData.speciesById.get(ms.method_10602(j).method_10558("Sp"));
                // Draws only the first type, and skips species missing from speciesById.
                if (s != null && s.types.length > 0) Ui.typeIcon(g, s.types[0], ix + j * 15, y + 7, 13);
            }
        }
        bar.draw(g, scroll, Ui.argb(accent, 200));

        // ---- right: preview of the selected shared team ----
        int rx = px + 310, rw = pw - 320;
        g.method_25294(rx - 1, ly - 1, rx + rw + 1, ly + VISIBLE * ROW - 2, Ui.argb(accent, 90));
        g.method_25294(rx, ly, rx + rw, ly + VISIBLE * ROW - 3, 0xFF101626);
        // Also fires when update clamps sel, so the preview fades in again after a list shrink
        // moves the selection.
        if (sel != lastSel) {
            lastSel = sel;
            selAt = System.currentTimeMillis();
        }
        class_2487 o = cur();
        if (o != null) {
            // The progress goes linearly from 0 to 1 over 260 ms before easing, e.g. after 130 ms
            // it is 0.5.
            drawPreview(g, o, rx, ly, rw, Ui.ease(Math.min(1f, (System.currentTimeMillis() - selAt) / 260f)), t);
        }

        // The warning about a full roster replaces the usual hint only when there is something to
        // accept.
        if (n > 0 && TbData.teams.size() >= 8)
            tx(g, trim(tr("tb_inbox_full"), 250, 0.75f), px + 270, py + ph - 22, 0xFFFF7A7A, 0.75f, false);
        else
            tx(g, trim(tr("tb_inbox_hint"), pw - 20, 0.7f), px + 10, py + ph - 42, 0xFF8892AC, 0.7f, false);
        fx.draw(g, dt);
        drawEgg(g, t);
    }

    /**
     * Member cards of the offered team; they fade and slide in as {@code in} goes from 0 to 1.
     */
    private void drawPreview(class_332 g, class_2487 o, int rx, int ly, int rw, float in, float t) {
        class_2487 team = o.method_10562("Team");
        int al = (int) (255 * in);
        fit(g, team.method_10558("Name"), rx + 8, ly + 6, Ui.argb(0xFFFFFF, al), 1.05f, rw - 14, true);
        tx(g, trim(tr("tb_inbox_from", o.method_10558("From")), rw - 14, 0.8f), rx + 8, ly + 19,
                Ui.argb(0x7FD6FF, al), 0.8f, false);
        class_2499 ms = mons(team);
        final int rowH = 22;
        for (int i = 0; i < ms.size(); i++) {
            int y = ly + 32 + i * rowH;
            // The offset shrinks from 12px at in=0 to 0 at in=1, e.g. 6px at in=0.5.
            int slide = (int) ((1f - in) * 12);
            class_2487 m = ms.method_10602(i);
            int tc = tier(memberBst(m));
            g.method_25294(rx + 8, y + slide, rx + rw - 8, y + rowH - 3 + slide, Ui.argb(0xFFFFFF, (int) (22 * in)));
            g.method_25294(rx + 8, y + slide, rx + 11, y + rowH - 3 + slide, Ui.argb(tierRgb(tc, t), al));
            fit(g, speciesName(m), rx + 15, y + 3 + slide, Ui.argb(0xFFFFFF, al), 0.85f, 64, true);
            tx(g, "Lv" + m.method_10550("Lv") + (m.method_10577("Shiny") ? " \u2605" : ""), rx + 84, y + 3 + slide,
                    Ui.argb(0xAAB6D4, al), 0.75f, false);
            String item = m.method_10558("Item");
            tx(g, trim(item.isEmpty() ? TbData.capName(m.method_10558("Nat")) : TbData.capName(item), rw - 40, 0.65f),
                    rx + 15, y + 12 + slide, Ui.argb(0x8892AC, al), 0.65f, false);
            if (!TbData.bannedReasons(m).isEmpty())
                tx(g, "\u2718", rx + rw - 22, y + 5 + slide, Ui.argb(0xFF5A5A, al), 0.85f, true);
        }
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        // A non-negative result is the new scroll position from the scroll bar, and it takes
        // priority over selecting a row.
        int s = bar.press(mx, my, scroll);
        if (s >= 0) {
            scroll = s;
            return true;
        }
        int lx = px + 10, ly = py + 36;
        if (Ui.inside(mx, my, lx, ly, LISTW, VISIBLE * ROW)) {
            // Maps the height to a row, e.g. my-ly=65 gives 65/30=2, so k=scroll+2.
            int k = scroll + (int) ((my - ly) / ROW);
            // Clicking the row that is already selected is not consumed here and passes on to
            // super.click.
            if (k < TbData.inbox.size() && k != sel) {
                sel = k;
                Ui.click();
                fx.burst((float) mx, (float) my, accent, 8, 34f);
                teamBst(TbData.inbox.get(k).method_10562("Team"));
                return true;
            }
        }
        return super.click(mx, my, button);
    }

    @Override
    protected boolean drag(double mx, double my) {
        if (bar.dragging()) {
            // Uses the same upper bound as update, so dragging cannot show empty rows past the
            // end.
            scroll = Math.max(0, Math.min(Math.max(0, TbData.inbox.size() - VISIBLE), bar.to(my)));
            return true;
        }
        return false;
    }

    @Override
    protected void release() {
        bar.release();
    }

    @Override
    protected boolean scroll(double mx, double my, double amount) {
        // Moves one row per wheel event whatever the amount is; a positive amount scrolls toward
        // the top.
        scroll = Math.max(0, Math.min(Math.max(0, TbData.inbox.size() - VISIBLE), scroll - (int) Math.signum(amount)));
        return true;
    }
}
