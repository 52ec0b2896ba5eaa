/*
 * Draws and drives the saved-team list: a scrollable column of up to MAX teams on the left, a
 * detail card for the selected team on the right, and a row of action buttons along the bottom.
 * The team list lives in TbData.teams and is shared with the other Tb screens. Each change (new
 * team, party copy, duplicate, delete) adjusts sel and scroll, calls TbData.saveTeams and then
 * updateButtons, so button flags follow the list. Each frame draws flat backgrounds first, then
 * models, then clears depth and draws the text overlay. Clicks go first to the scroll bar, then to
 * list rows and their icons, then to the card tiles and header.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.LinkedHashSet;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

public class TbHomeScreen extends TbScreen {
    /**
     * ROW is the row pitch; rows are drawn ROW - 3 tall, leaving a 3 px gap. MAX caps the team
     * count and is checked by newTeam, testParty, copyAt and the New button flag.
     */
    private static final int ROW = 41, VISIBLE = 5, LISTW = 276, MAX = 8;

    /**
     * sel is the selected team index, scroll is the team index of the top visible row, and
     * confirmDel is the row armed for deletion, or -1 when none is armed.
     */
    private int sel = 0, scroll = 0, confirmDel = -1;
    /**
     * Time the delete was armed; drawContent disarms it once more than 3500 ms have passed.
     */
    private long confirmAt = 0L;
    /**
     * Hover easing values. hov is indexed by team index, tileHov by card tile, and actHov by idx *
     * 2 + icon, with two icons per team.
     */
    private final float[] hov = new float[24], tileHov = new float[6], actHov = new float[48];
    /**
     * Runs from 0 to 1 at 4 per second after each selection change; its eased value fades and
     * slides the card in.
     */
    private float selAnim = 0f;
    private class_4185 bNew, bOpen, bSend, bInbox, bTest, bParty, bFusion;
    private final ScrollBar bar = new ScrollBar();
    /**
     * Click and hover particles. Its dt() also supplies the frame time used for selAnim.
     */
    private final Sparks fx = new Sparks(90);
    /**
     * lastSel detects a selection change so selAnim can restart. lastHot detects a change of
     * hovered row so the hover sound plays once per change.
     */
    private int lastSel = -1, lastHot = -1;

    /**
     * Base time for the staggered slide-in computed by rowIn.
     */
    private final long openedAt = System.currentTimeMillis();

    /**
     * Time of the last row click, compared against 350 ms for double-click detection.
     */
    private long lastClick = 0L;
    /**
     * Mouse position saved by drawContent so cardBg and the tile model loop can test tile hover
     * without extra parameters.
     */
    private int hmx, hmy;

    public TbHomeScreen() {
        super(class_2561.method_43471("mirrortrainers.gui.tb_title"), 520, 290);
        // Starts on the team last viewed, because drawContent writes sel back to TbData.lastTeam.
        // The value is clamped once teams are known.
        sel = TbData.lastTeam;
    }

    /**
     * Stays false until clampSel first sees a non-empty team list, so the initial
     * scroll-to-selection happens once.
     */
    private boolean revealed = false;

    @Override
    public void tbRefresh() {
        // Re-clamps selection and scroll against the current list, then re-evaluates the button
        // flags.
        clampSel();
        updateButtons();
    }

    private void clampSel() {
        // With no teams, sel and scroll are left untouched, so a remembered sel survives until the
        // list arrives.
        if (TbData.teams.isEmpty()) return;
        if (!revealed) {
            // First time teams are known: scroll so the remembered team is visible
            revealed = true;

            sel = Math.max(0, Math.min(sel, TbData.teams.size() - 1));
            // Places the selection at the bottom of the view when it is past the first page. For
            // example, sel 7 with 8 teams gives min(7 - 5 + 1, 8 - 5) = 3, so rows 3 to 7 show.
            // sel 2 gives a negative value, clamped to 0.
            scroll = Math.max(0, Math.min(sel - VISIBLE + 1, Math.max(0, TbData.teams.size() - VISIBLE)));
        }
        // On every call, sel stays in 0 to size - 1 and scroll stays in 0 to size - VISIBLE. With
        // fewer than VISIBLE teams, scroll is 0.
        sel = Math.max(0, Math.min(sel, Math.max(0, TbData.teams.size() - 1)));
        scroll = Math.max(0, Math.min(scroll, Math.max(0, TbData.teams.size() - VISIBLE)));
    }

    @Override
    protected void build() {
        int y = py + ph - 28;
        // Widths, in order: New, Open, Test, Send, Inbox, Party, Back. They add up to 478.
        int[] w = {92, 54, 56, 62, 78, 84, 52};
        int sum = 0;
        for (int v : w) sum += v;
        int x = px + 10;
        // Leftover width is shared equally among the six gaps. For example, a pw of 520 gives (520
        // - 20 - 478) / 6 = 3 px per gap.
        int gap = (pw - 20 - sum) / 6;
        bNew = method_37063(class_4185.method_46430(class_2561.method_43470("+ " + tr("tb_new_team"))
                            .method_27692(class_124.field_1076), b -> newTeam())
                    .method_46434(x, y, w[0], 20).method_46431());
        x += w[0] + gap;
        bOpen = method_37063(class_4185.method_46430(class_2561.method_43470(tr("tb_open"))
                            .method_27692(class_124.field_1060), b -> openSel())
                    .method_46434(x, y, w[1], 20).method_46431());
        x += w[1] + gap;
        bTest = method_37063(class_4185.method_46430(class_2561.method_43470("▶ " + tr("tb_test"))
                            .method_27692(class_124.field_1065), b -> testSel())
                    .method_46434(x, y, w[2], 20).method_46431());
        x += w[2] + gap;
        bSend = method_37063(class_4185.method_46430(class_2561.method_43470("→ " + tr("tb_send"))
                            .method_27692(class_124.field_1075), b -> sendSel())
                    .method_46434(x, y, w[3], 20).method_46431());
        x += w[3] + gap;
        // Party is placed fifth with width w[5]; Inbox comes after it and uses w[4].
        bParty = method_37063(class_4185.method_46430(class_2561.method_43470(tr("tb_party_btn"))
                            .method_27692(class_124.field_1075), b -> testParty())
                    .method_46434(x, y, w[5], 20)
                    .method_46436(class_7919.method_47407(class_2561.method_43471("mirrortrainers.gui.tb_party_btn.tip")))
                    .method_46431());
        // Asks for the player's own party while building, so testParty can usually build a team
        // from it when pressed.
        TbData.askOwn();
        x += w[5] + gap;
        bInbox = method_37063(class_4185.method_46430(class_2561.method_43470(tr("tb_inbox")), b -> {
                    Ui.click();
                    field_22787.method_1507(new TbInboxScreen());
                })
                .method_46434(x, y, w[4], 20).method_46431());
        // Back is right-aligned to the panel edge, outside the gap layout.
        method_37063(class_4185.method_46430(class_2561.method_43470(tr("back")),
                        b -> field_22787.method_1507(new HubScreen(true)))
                .method_46434(px + pw - 10 - w[6], y, w[6], 20).method_46431());

        // Placed in the top-right corner of the panel. Its two flags are set in updateButtons.
        bFusion = method_37063(class_4185.method_46430(class_2561.method_43470("⚗ " + tr("tb_fusion_btn")).method_27692(class_124.field_1076), b -> {
            Ui.click();
            field_22787.method_1507(new TbFusionScreen());
        }).method_46434(px + pw - 94 - 10, py + 5, 94, 16).method_46431());
        // Runs after every button exists, because updateButtons does nothing while bNew is still
        // null.
        clampSel();
        updateButtons();
    }

    /**
     * True when the selected team, with its index capped at the last team, has at least one
     * member. Send and Test both require this.
     */
    private boolean hasMons() {
        return !TbData.teams.isEmpty()
                && !mons(TbData.teams.get(Math.min(sel, TbData.teams.size() - 1))).isEmpty();
    }

    private void updateButtons() {
        // tbRefresh can run before build has created the buttons.
        if (bNew == null) return;
        if (bFusion != null) {
            // Both Fusion flags need fusionOn, and the second also needs catalogReady.
            bFusion.field_22764 = TbData.fusionOn;
            bFusion.field_22763 = TbData.fusionOn && TbData.catalogReady;
        }
        // New needs room below MAX, Open needs any team, and Send and Test need members in the
        // selected team.
        bNew.field_22763 = TbData.teams.size() < MAX;
        bOpen.field_22763 = !TbData.teams.isEmpty();
        bSend.field_22763 = hasMons();
        bTest.field_22763 = hasMons();
        // When inboxCount is positive, the label shows the count and uses a different colour.
        bInbox.method_25355(class_2561.method_43470(TbData.inboxCount > 0
                        ? tr("tb_inbox_n", TbData.inboxCount) : tr("tb_inbox"))
                .method_27692(TbData.inboxCount > 0 ? class_124.field_1065 : class_124.field_1080));
    }

    /**
     * Appends an empty team in "free" mode, selects it, scrolls to the end, saves, and opens its
     * editor.
     */
    private void newTeam() {
        if (TbData.teams.size() >= MAX) {
            Ui.deny();
            return;
        }
        class_2487 t = new class_2487();
        // The number is size + 1 taken before adding, so with 3 teams the new one is numbered 4.
        // After deletions, numbers can repeat.
        t.method_10582("Name", tr("tb_team_n", TbData.teams.size() + 1));
        t.method_10582("Mode", "free");
        t.method_10566("Mons", new class_2499());
        TbData.teams.add(t);
        sel = TbData.teams.size() - 1;
        clampSel();
        // Scrolls so the new last row is visible. For example, 7 teams gives scroll 2, showing
        // rows 2 to 6.
        scroll = Math.max(0, TbData.teams.size() - VISIBLE);
        TbData.saveTeams();
        Ui.chime();
        updateButtons();
        field_22787.method_1507(new TbTeamScreen(sel));
    }

    private void sendSel() {
        if (!hasMons()) {
            Ui.deny();
            return;
        }
        Ui.click();
        field_22787.method_1507(new TbSendScreen(sel));
    }

    private void testParty() {
        // The MAX check comes before the party is built.
        if (TbData.teams.size() >= MAX) { Ui.deny(); return; }
        if (!TbData.buildParty()) {
            // Party not known yet: ask the server again
            TbData.ownAsked = false;
            TbData.askOwn();
            Ui.deny();
            return;
        }
        // The party team is added as a new list entry. Unlike newTeam, the player stays on this
        // screen.
        class_2487 t = TbData.partyTeam.method_10553();
        TbData.teams.add(t);
        sel = TbData.teams.size() - 1;
        clampSel();
        scroll = Math.max(0, TbData.teams.size() - VISIBLE);
        TbData.saveTeams();
        Ui.chime();
        updateButtons();
    }

    private void testSel() {
        if (!hasMons()) {
            Ui.deny();
            return;
        }
        Ui.click();
        field_22787.method_1507(new TbArenaScreen(sel));
    }

    private void openSel() {
        if (TbData.teams.isEmpty()) return;
        Ui.click();
        field_22787.method_1507(new TbTeamScreen(sel));
    }

    private void copyAt(int idx) {
        // Rejects a bad index and also rejects any copy once the list is full.
        if (idx < 0 || idx >= TbData.teams.size() || TbData.teams.size() >= MAX) {
            Ui.deny();
            return;
        }
        class_2487 c = TbData.teams.get(idx).method_10553();
        // The duplicate takes the trimmed source name with " 2" appended, so copying a copy stacks
        // the suffix.
        c.method_10582("Name", trim(c.method_10558("Name"), 150, 1f) + " 2");
        TbData.teams.add(c);
        sel = TbData.teams.size() - 1;
        clampSel();
        scroll = Math.max(0, TbData.teams.size() - VISIBLE);
        TbData.saveTeams();
        Ui.chime();
        updateButtons();
    }

    private void deleteAt(int idx) {
        // Out-of-range indexes are ignored silently, with no deny sound.
        if (idx < 0 || idx >= TbData.teams.size()) return;
        // First click only arms the delete; a second click on the same row confirms it
        if (confirmDel != idx) {
            confirmDel = idx;
            confirmAt = System.currentTimeMillis();
            Ui.deny();
            return;
        }
        // sel keeps its number, so deleting a row above the selection moves it onto the following
        // team. clampSel then pulls it back if it was the last row; for example, 3 teams with sel
        // 2, after deleting row 2, leaves sel 1.
        TbData.teams.remove(idx);
        confirmDel = -1;
        clampSel();
        TbData.saveTeams();
        Ui.deny();
        updateButtons();
    }

    private int lx() {
        return px + 10;
    }

    private int ly() {
        return py + 30;
    }

    private int rx() {
        // The card area starts 12 px to the right of the list and fills the rest of the panel
        // width.
        return px + 10 + LISTW + 12;
    }

    private int rw() {
        return pw - 20 - LISTW - 12;
    }

    private int listH() {
        return 202;
    }

    /**
     * Icon k 0, delete, sits 18 px from the list's right edge. Icon k 1, copy, sits 17 px further
     * left.
     */
    private int actX(int k) {
        return lx() + LISTW - 18 - k * 17;
    }

    private int actY(int row) {
        return ly() + row * ROW + 18;
    }

    /**
     * Returns x, y, width and height of card tile i in a 3 by 2 grid. The grid sits below a 42 px
     * header and leaves 40 px at the bottom for the footer. The height is always (202 - 82 - 4) /
     * 2 = 58. For example, an rw of 202 gives a width of (202 - 16 - 8) / 3 = 59.
     */
    private int[] tile(int i) {
        int cols = 3, rows = 2, x0 = rx() + 8, y0 = ly() + 42;
        int cw = (rw() - 16 - (cols - 1) * 4) / cols;
        int ch = (listH() - 42 - 40 - (rows - 1) * 4) / rows;
        return new int[]{x0 + (i % cols) * (cw + 4), y0 + (i / cols) * (ch + 4), cw, ch};
    }

    private float rowIn(int i) {
        // Each row starts 55 ms after the one above it and eases over 320 ms. For example, row 2
        // at 300 ms gives (300 - 110) / 320 ≈ 0.59 before easing. Callers turn this into a slide
        // of up to -18 px.
        return Ui.ease(Math.max(0, Math.min(1, (System.currentTimeMillis() - openedAt - i * 55L) / 320f)));
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        // Keeps the remembered team current so that the next TbHomeScreen opens on it.
        if (!TbData.teams.isEmpty()) TbData.lastTeam = sel;

        float dt = fx.dt();
        hmx = mx;
        hmy = my;
        PokeView.allowModels(24);
        // An armed delete lapses after 3.5 s without a second click.
        if (confirmDel >= 0 && System.currentTimeMillis() - confirmAt > 3500) confirmDel = -1;

        int n = TbData.teams.size();
        tx(g, tr("tb_sub"), lx(), py + 19, 0xFF8892AC, 0.8f, false);

        bar.set(lx() + LISTW + 3, ly(), listH(), n, VISIBLE);

        if (sel != lastSel) {
            lastSel = sel;
            selAnim = 0f;
        }
        selAnim = Math.min(1f, selAnim + dt * 4f);
        float sin = Ui.ease(selAnim);
        // cur is null when there are no teams or sel is out of range, and then the card is
        // skipped.
        class_2487 cur = n > 0 && sel < n ? TbData.teams.get(sel) : null;

        int hotNow = -1;
        // First pass: row backgrounds and slot frames only. Models and text come in later passes.
        for (int i = 0; i < VISIBLE; i++) {
            int idx = scroll + i, y = ly() + i * ROW, slide = Math.round((1f - rowIn(i)) * -18f);
            g.method_51448().method_22903();
            g.method_51448().method_46416(slide, 0, 0);
            // Unused rows draw a faint placeholder. The matrix is popped before continue so pushes
            // and pops stay balanced.
            if (idx >= n) {
                g.method_25294(lx(), y, lx() + LISTW, y + ROW - 3, Ui.argb(0xFFFFFF, 12));
                g.method_51448().method_22909();
                continue;
            }
            class_2487 team = TbData.teams.get(idx);
            int col = modeColor(team);
            boolean hot = Ui.inside(mx, my, lx(), y, LISTW, ROW - 3);
            if (hot) hotNow = idx;
            // Moves 30% of the way toward 1 or 0 each frame, which smooths the glow on hover and
            // unhover.
            hov[idx] += ((hot ? 1f : 0f) - hov[idx]) * 0.30f;
            float h = hov[idx];
            boolean isSel = idx == sel;
            int tier = tier(teamBst(team));
            // The tier is raised to at least 1 for the aura.
            auraC(g, lx(), y, LISTW, ROW - 3, Math.max(1, tier), h, t, 0xFF000000 | col);
            g.method_25294(lx() - 1, y - 1, lx() + LISTW + 1, y + ROW - 2, Ui.argb(col, isSel ? 230 : 80 + (int) (h * 100)));
            g.method_25294(lx(), y, lx() + LISTW, y + ROW - 3, 0xFF141A2C);
            g.method_25296(lx(), y, lx() + LISTW, y + ROW - 3, Ui.argb(col, isSel ? 70 : (int) (h * 40)), 0x141A2C);
            g.method_25294(lx(), y, lx() + 3, y + ROW - 3, Ui.argb(col, 0xFF));
            class_2499 mons = mons(team);
            for (int k = 0; k < 6; k++) {
                int sx = lx() + 8 + k * 26, sy = y + 14;
                if (k < mons.size()) {
                    // Filled slots get a frame tinted by originColor. Their models are drawn
                    // later, in the model passes.
                    g.method_25294(sx - 1, sy - 1, sx + 24 + 1, sy + 24 + 1, Ui.argb(TbData.originColor(mons.method_10602(k)), 140));
                    g.method_25296(sx, sy, sx + 24, sy + 24, 0xFF1B2338, 0xFF0A0E18);
                } else {
                    g.method_25294(sx, sy, sx + 24, sy + 24, Ui.argb(0xFFFFFF, 14));
                }
            }
            g.method_51448().method_22909();

            // Drawn after the pop, so hover particles ignore the slide offset.
            if (hot) typeFx(fx, lx(), y, LISTW, ROW - 3, teamType(team), tier, t);
        }
        // The hover sound plays only when the hovered row changes, not on every frame over it.
        if (hotNow != lastHot) {
            if (hotNow >= 0) hoverSound(teamBst(TbData.teams.get(hotNow)));
            lastHot = hotNow;
        }

        int rx = rx(), rw = rw(), ly = ly();
        int pcol = cur == null ? accent : modeColor(cur);
        // Border alpha rises from 60 to 120 as the card animates in.
        g.method_25294(rx - 1, ly - 1, rx + rw + 1, ly + listH() + 1, Ui.argb(pcol, (int) (60 + 60 * sin)));
        g.method_25294(rx, ly, rx + rw, ly + listH(), 0xFF101626);
        if (cur != null) cardBg(g, cur, sin);

        g.method_51452();

        if (cur != null) {
            class_2499 mons = mons(cur);
            // PokeView.still is false only for the hovered tile, and it is reset to false after
            // each draw.
            for (int i = 0; i < Math.min(6, mons.size()); i++) {
                int[] tl = tile(i);
                boolean over = Ui.inside(hmx, hmy, tl[0], tl[1], tl[2], tl[3]);
                PokeView.still = !over;
                PokeView.drawModel(g, view(mons.method_10602(i)), tl[0] + 3, tl[1] + 3, tl[2] - 6, Math.max(20, tl[3] - 26), t + i * 9f, true, false, 325f, over ? 24f : 0f, 4);
                PokeView.still = false;
            }
        }

        // Pass 0 draws the selected/hovered row's models, pass 1 the others
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < VISIBLE; i++) {
                int idx = scroll + i;
                int y = ly() + i * ROW;
                if (idx >= n) continue;
                // Pass 0 takes only rows that are selected or hovered; pass 1 takes all other
                // visible rows.
                if ((idx == sel || idx == hotNow) != (pass == 0)) continue;
                int slide = Math.round((1f - rowIn(i)) * -18f);
                class_2499 mons = mons(TbData.teams.get(idx));
                g.method_51448().method_22903();
                g.method_51448().method_46416(slide, 0, 0);
                boolean rowHot = (idx == hotNow);
                PokeView.still = !rowHot;
                for (int k = 0; k < Math.min(6, mons.size()); k++)
                    PokeView.drawModel(g, view(mons.method_10602(k)), lx() + 8 + k * 26, y + 14, 24, 24, t + k * 7f, true, false, 325f, rowHot ? 22f : 0f, 3);
                PokeView.still = false;
                g.method_51448().method_22909();
            }
        }
        g.method_51452();

        // Clear the depth buffer so the text overlay draws above the models
        RenderSystem.clear(256, class_310.field_1703);
        // Third pass: names, counts, empty-slot dashes, ban marks, BST and action icons, drawn
        // over the models.
        for (int i = 0; i < VISIBLE; i++) {
            int idx = scroll + i, y = ly() + i * ROW, slide = Math.round((1f - rowIn(i)) * -18f);
            g.method_51448().method_22903();
            g.method_51448().method_46416(slide, 0, 0);
            if (idx >= n) {
                // The empty-list hint appears only in the first row.
                if (n == 0 && i == 0)
                    ctr(g, tr("tb_empty"), lx() + LISTW / 2, y + 16, 0xFF8892AC, 0.9f, false);
                g.method_51448().method_22909();
                continue;
            }
            class_2487 team = TbData.teams.get(idx);
            class_2499 mons = mons(team);
            boolean isSel = idx == sel;
            boolean hot = Ui.inside(mx, my, lx(), y, LISTW, ROW - 3);
            fit(g, team.method_10558("Name"), lx() + 9, y + 3, 0xFFFFFFFF, 0.95f, 206, true);
            String cnt = mons.size() + " / 6";
            // The count turns green at a full 6.
            tx(g, cnt, lx() + LISTW - 8 - tw(cnt, 0.8f), y + 4, mons.size() >= 6 ? 0xFF6CFF9A : 0xFFAAB6D4, 0.8f, false);
            for (int k = 0; k < 6; k++) {
                int sx = lx() + 8 + k * 26, sy = y + 14;
                if (k >= mons.size()) {
                    g.method_25294(sx + 9, sy + 11, sx + 15, sy + 12, Ui.argb(0xFFFFFF, 50));
                } else if (!TbData.bannedReasons(mons.method_10602(k)).isEmpty()) {
                    banMark(g, sx, sy, 24, 24, 0xFF);
                }
            }
            if (!mons.isEmpty()) {
                // ax is just right of the six 26 px slots, at 8 + 156 + 8.
                int avg = teamBst(team), tc = tierRgb(tier(avg), t), ax = lx() + 8 + 156 + 8;
                tx(g, "BST " + avg, ax, y + 17, Ui.argb(tc, 0xFF), 0.75f, true);
                // The key is built from the tier number; for example, tier 3 reads "tb_pw3".
                tx(g, tr("tb_pw" + tier(avg)), ax, y + 27, 0xFF8FA0C8, 0.6f, false);
            }
            // Delete and copy icons are drawn only on the selected or hovered row.
            if (isSel || hot) drawActions(g, idx, i, mx, my);
            g.method_51448().method_22909();
        }
        bar.draw(g, scroll, Ui.argb(accent, 200));

        // Card text is drawn after the depth clear, so it sits above the tile models.
        if (cur != null) cardFg(g, cur, sin, t);

        fx.draw(g, dt);
        drawEgg(g, t);
    }

    /**
     * Draws the two row icons and a hover label to their left. The delete icon turns solid red and
     * shows "?" while armed. The copy icon is two overlapping squares.
     */
    private void drawActions(class_332 g, int idx, int row, int mx, int my) {
        int y = actY(row);
        for (int k = 0; k < 2; k++) {
            int x = actX(k);
            boolean hot = Ui.inside(mx, my, x, y, 14, 14);
            int ai = idx * 2 + k;
            // Indexes past actHov's 48 entries get no easing, and their hover value stays 0.
            if (ai < actHov.length) actHov[ai] += ((hot ? 1f : 0f) - actHov[ai]) * 0.30f;
            float h = ai < actHov.length ? actHov[ai] : 0f;
            boolean del = k == 0, ask = del && confirmDel == idx;
            int c = del ? 0xFF5A5A : 0x6CC8FF;
            g.method_25294(x - 1, y - 1, x + 15, y + 15, Ui.argb(c, ask ? 255 : 90 + (int) (h * 150)));
            g.method_25294(x, y, x + 14, y + 14, ask ? 0xFF4A1218 : (h > 0.5f ? 0xFF2A3354 : 0xFF121828));
            if (del) ctr(g, ask ? "?" : "✕", x + 7, y + 3, 0xFFFFFFFF, 0.9f, false);
            else {
                g.method_25294(x + 3, y + 3, x + 9, y + 9, 0xFF9AA6C4);
                g.method_25294(x + 4, y + 4, x + 8, y + 8, h > 0.5f ? 0xFF2A3354 : 0xFF121828);
                g.method_25294(x + 6, y + 6, x + 12, y + 12, 0xFFFFFFFF);
            }
        }

        boolean hd = Ui.inside(mx, my, actX(0), y, 14, 14), hc = Ui.inside(mx, my, actX(1), y, 14, 14);
        // Hovering delete shows "delete", or the confirm prompt when this row is armed. Hovering
        // copy shows "copy".
        String lab = hd ? (confirmDel == idx ? tr("tb_sure") : tr("tb_delete")) : hc ? tr("tb_copy") : "";
        if (!lab.isEmpty())
            tx(g, lab, actX(1) - 4 - tw(lab, 0.65f), y + 4, hd ? 0xFFFF8A8A : 0xFF9AD8FF, 0.65f, false);
    }

    /**
     * Draws the card header gradient and the tile backgrounds, with alpha scaled by in. dy lowers
     * a tile by up to 10 px while in is 0 and lifts a hovered tile by up to 2 px. For example, in
     * 0.5 with full hover gives dy 5 - 2 = 3.
     */
    private void cardBg(class_332 g, class_2487 team, float in) {
        int rx = rx(), rw = rw(), ly = ly();
        int col = modeColor(team);
        g.method_25296(rx, ly, rx + rw, ly + 36, Ui.argb(col, (int) (102 * in)), Ui.argb(col, 6));
        g.method_25294(rx, ly + 36, rx + rw, ly + 37, Ui.argb(col, (int) (200 * in)));
        class_2499 mons = mons(team);
        for (int i = 0; i < 6; i++) {
            int[] tl = tile(i);
            boolean has = i < mons.size(), hot = Ui.inside(hmx, hmy, tl[0], tl[1], tl[2], tl[3]);
            tileHov[i] += ((hot ? 1f : 0f) - tileHov[i]) * 0.30f;
            float h = tileHov[i];
            int dy = Math.round((1f - in) * 10) - Math.round(h * 2);
            if (!has) {
                g.method_25294(tl[0], tl[1], tl[0] + tl[2], tl[1] + tl[3], Ui.argb(0xFFFFFF, (int) ((12f + 16f * h) * in)));
                g.method_25294(tl[0], tl[1], tl[0] + tl[2], tl[1] + 1, Ui.argb(0xFFFFFF, (int) (20 * in)));
            } else {
                class_2487 m = mons.method_10602(i);
                int oc = TbData.originColor(m);
                boolean ban = !TbData.bannedReasons(m).isEmpty();
                // A banned member gets a solid red frame. Other members get an originColor frame
                // that brightens with hover.
                if (ban) {
                    g.method_25294(tl[0] - 1, tl[1] - 1 + dy, tl[0] + tl[2] + 1, tl[1] + tl[3] + 1 + dy, Ui.argb(0xFF5A5A, (int) (255 * in)));
                } else {
                    g.method_25294(tl[0] - 1, tl[1] - 1 + dy, tl[0] + tl[2] + 1, tl[1] + tl[3] + 1 + dy, Ui.argb(oc, (int) ((60f + 150f * h) * in)));
                }
                g.method_25294(tl[0], tl[1] + dy, tl[0] + tl[2], tl[1] + tl[3] + dy, 0xFF141A2C);
                g.method_25296(tl[0] + 3, tl[1] + 3 + dy, tl[0] + tl[2] - 3, tl[1] + tl[3] - 23 + dy, 0xFF1B2338, 0xFF0A0E18);
                g.method_25296(tl[0], tl[1] + dy, tl[0] + tl[2], tl[1] + tl[3] + dy, Ui.argb(oc, (int) ((34f + 48f * h) * in)), 0x141A2C);
            }
        }
    }

    /**
     * Draws the card text: name, count, a subtitle, per-tile labels and BST bars, and a footer
     * with the team average and up to 8 type icons.
     */
    private void cardFg(class_332 g, class_2487 team, float in, float t) {
        int rx = rx(), rw = rw(), ly = ly(), al = (int) (255 * in);
        class_2499 mons = mons(team);
        fit(g, team.method_10558("Name"), rx + 10, ly + 5, Ui.argb(0xFFFFFF, al), 1.1f, rw - 70, true);
        String cnt = mons.size() + " / 6";
        tx(g, cnt, rx + rw - 8 - tw(cnt, 0.9f), ly + 7, Ui.argb(mons.size() >= 6 ? 0x6CFF9A : 0xAAB6D4, al), 0.9f, false);
        int bad = TbData.rankedBad(team);
        if (!mons.isEmpty()) {
            // If any members are banned, the subtitle shows their count; otherwise it shows the
            // average level.
            String sub = bad > 0 ? tr("tb_banned_n", bad) : tr("tb_avg") + " Lv" + avgLv(mons);
            tx(g, sub, rx + 10, ly + 22, Ui.argb(bad > 0 ? 0xFF6A6A : 0x8892AC, al), 0.7f, bad > 0);
        } else tx(g, tr("tb_team_empty_hint"), rx + 10, ly + 22, Ui.argb(0x8892AC, al), 0.7f, false);

        // Keeps types in first-seen order across members and drops duplicates.
        LinkedHashSet<String> types = new LinkedHashSet<>();
        int tot = 0;
        for (int i = 0; i < 6; i++) {
            int[] tl = tile(i);
            int dy = Math.round((1f - in) * 10) - Math.round(tileHov[i] * 2);
            if (i >= mons.size()) {
                ctr(g, "+", tl[0] + tl[2] / 2, tl[1] + tl[3] / 2 - 6, Ui.argb(0xFFFFFF, (int) ((90f + 120f * tileHov[i]) * in)), 1.3f, false);
                ctr(g, trim(tr("tb_add"), tl[2] - 4, 0.65f), tl[0] + tl[2] / 2, tl[1] + tl[3] / 2 + 6, Ui.argb(0x8892AC, al), 0.65f, false);
                continue;
            }
            class_2487 m = mons.method_10602(i);
            int bst = memberBst(m), tc = tierRgb(tier(bst), t);
            tot++;
            TbData.Sp sp = TbData.speciesById.get(m.method_10558("Sp"));
            TbData.Form f = TbData.formOf(m, TbData.info.get(m.method_10558("Sp")));
            for (String ty : TbData.typesOf(m, f, sp)) if (!ty.isEmpty()) types.add(ty);
            fit(g, speciesName(m), tl[0] + 4, tl[1] + tl[3] - 21 + dy, Ui.argb(0xFFFFFF, al), 0.75f, tl[2] - 8, true);
            String lv = "Lv" + m.method_10550("Lv"), bs = String.valueOf(bst);
            tx(g, lv, tl[0] + 4, tl[1] + tl[3] - 11 + dy, Ui.argb(0xAAB6D4, al), 0.62f, false);
            tx(g, bs, tl[0] + tl[2] - 4 - tw(bs, 0.65f), tl[1] + tl[3] - 11 + dy, Ui.argb(tc, al), 0.65f, true);
            if (!TbData.bannedReasons(m).isEmpty()) banMark(g, tl[0] + 3, tl[1] + 3 + dy, tl[2] - 6, Math.max(12, tl[3] - 27), al);
            g.method_25294(tl[0] + 3, tl[1] + tl[3] - 2 + dy, tl[0] + tl[2] - 3, tl[1] + tl[3] - 1 + dy, 0xFF0A0E1A);
            // The bar fills in proportion to bst / 800, capped at 1. For example, BST 600 on a 59
            // px tile fills round(53 × 0.75) = 40 px.
            g.method_25294(tl[0] + 3, tl[1] + tl[3] - 2 + dy, tl[0] + 3 + Math.round((tl[2] - 6) * Math.min(1f, bst / 800f) * in), tl[1] + tl[3] - 1 + dy, Ui.argb(tc, al));
        }

        int fy = ly + listH() - 36;
        g.method_25294(rx + 8, fy - 3, rx + rw - 8, fy - 2, Ui.argb(0xFFFFFF, (int) (24 * in)));
        // With no members, the separator still shows but the footer stops here.
        if (tot == 0) return;
        int avg = teamBst(team), tr0 = tier(avg), tc = tierRgb(tr0, t);
        tx(g, tr("tb_avg") + " BST " + avg, rx + 8, fy + 1, Ui.argb(tc, al), 0.8f, true);
        tx(g, tr("tb_pw" + tr0), rx + 8, fy + 12, Ui.argb(0xAAB6D4, al), 0.7f, false);
        // The icons are right-aligned: each extra icon moves the row's left edge 11 px further
        // left.
        int tix = rx + rw - 8 - Math.min(types.size(), 8) * 11, k = 0;
        for (String ty : types) {
            if (k >= 8) break;
            Ui.typeIcon(g, ty, tix + k * 11, fy + 1, 10);
            k++;
        }
        g.method_25294(rx + 8, fy + 25, rx + rw - 8, fy + 29, 0xFF0A0E1A);
        // The team bar uses a 750 scale, not the 800 used for members.
        g.method_25294(rx + 8, fy + 25, rx + 8 + Math.round((rw - 16) * Math.min(1f, avg / 750f) * in), fy + 29, Ui.argb(tc, al));
    }

    /**
     * Integer average that rounds down, for example levels 50 and 51 give 50. An empty list gives
     * 0 thanks to max(1, size).
     */
    private static int avgLv(class_2499 mons) {
        int s = 0;
        for (int i = 0; i < mons.size(); i++) s += mons.method_10602(i).method_10550("Lv");
        return s / Math.max(1, mons.size());
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        // bar.press returns the new scroll when the bar was hit, and a negative value otherwise.
        int s = bar.press(mx, my, scroll);
        if (s >= 0) {
            scroll = s;
            return true;
        }
        int n = TbData.teams.size();
        if (Ui.inside(mx, my, lx(), ly(), LISTW, VISIBLE * ROW)) {
            // The row comes from the offset below ly. For example, a click 90 px down gives 90 /
            // 41 = row 2.
            int row = (int) ((my - ly()) / ROW), idx = scroll + row;
            if (idx < n && row >= 0 && row < VISIBLE) {
                // Icon hits are checked before selection, so pressing delete or copy does not
                // change sel.
                if (button == 0 && Ui.inside(mx, my, actX(0), actY(row), 14, 14)) {
                    deleteAt(idx);
                    return true;
                }
                if (button == 0 && Ui.inside(mx, my, actX(1), actY(row), 14, 14)) {
                    copyAt(idx);
                    return true;
                }
                // Double click on the selected row opens it
                if (idx == sel && button == 0 && System.currentTimeMillis() - lastClick < 350) {
                    openSel();
                    return true;
                }
                // Recorded on every other row click. A first click selects the row, and a second
                // click within 350 ms opens it.
                lastClick = System.currentTimeMillis();
                if (idx != sel) {
                    sel = idx;
                    // Switching rows disarms any pending delete.
                    confirmDel = -1;
                    Ui.click();
                    fx.burst((float) mx, (float) my, accent, 8, 34f);
                    updateButtons();
                }
                return true;
            }
        }
        if (n > 0 && sel < n && button == 0) {
            class_2499 mons = mons(TbData.teams.get(sel));
            for (int i = 0; i < 6; i++) {
                int[] tl = tile(i);
                if (!Ui.inside(mx, my, tl[0], tl[1], tl[2], tl[3])) continue;
                Ui.click();
                fx.burst((float) mx, (float) my, accent, 10, 40f);
                // A filled tile edits that member. An empty tile opens the picker at mons.size(),
                // the next free slot, whichever empty tile was clicked.
                if (i < mons.size()) field_22787.method_1507(new TbEditScreen(sel, i));
                else field_22787.method_1507(new TbPickScreen(sel, mons.size()));
                return true;
            }
            // Clicking the 37 px card header opens the team, like Open.
            if (Ui.inside(mx, my, rx(), ly(), rw(), 37)) {
                openSel();
                return true;
            }
        }
        return super.click(mx, my, button);
    }

    @Override
    protected boolean drag(double mx, double my) {
        if (bar.dragging()) {
            // Maps the bar's drag position into the valid scroll range, 0 to size - VISIBLE.
            scroll = Math.max(0, Math.min(Math.max(0, TbData.teams.size() - VISIBLE), bar.to(my)));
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
        // Each wheel event moves exactly one row, whatever its magnitude; a positive amount
        // scrolls up. The event is always consumed.
        scroll = Math.max(0, Math.min(Math.max(0, TbData.teams.size() - VISIBLE), scroll - (int) Math.signum(amount)));
        return true;
    }
}
