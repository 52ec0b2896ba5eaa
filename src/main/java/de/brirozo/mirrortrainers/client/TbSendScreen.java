/*
 * Shows the player names from TbData.players filtered by the search field, lets the user pick one,
 * and sends team idx to that player with "tb_share". refilter rebuilds shown from scratch on each
 * search edit and on tbRefresh. sel holds the chosen name, or "" for none, and is cleared whenever
 * the filter hides it. The Send button is enabled only while a name is selected. Both sending and
 * Back return to TbTeamScreen for the same idx.
 */
package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Pick a player and share one of your teams (copy) with them. */
public class TbSendScreen extends TbScreen {
    private static final int ROW = 22;
    private static final int VISIBLE = 8;
    private static final int LISTW = 270;

    private final int idx;
    private TbField search;
    private class_4185 bSend;
    private final List<String> shown = new ArrayList<>();
    private String sel = "";
    private int scroll = 0;
    private final ScrollBar bar = new ScrollBar();
    private final float[] hov = new float[200];
    private final Sparks fx = new Sparks(60);

    public TbSendScreen(int idx) {
        super(class_2561.method_43471("mirrortrainers.gui.tb_send_title"), 320, 270);
        this.idx = idx;
        // Records the team index in TbData as soon as the screen is made, before any request is
        // sent.
        TbData.lastTeam = idx;
    }

    @Override
    protected void build() {
        search = new TbField(this.field_22793, px + 10, py + 26, LISTW, 16, tr("tb_search_player"));
        search.method_1880(20);
        search.method_1863(s -> {
            refilter();
            eggCheck(s);
        });
        method_37063(search);
        bSend = method_37063(class_4185.method_46430(
                        class_2561.method_43470("\u2192 " + tr("tb_send_btn")).method_27692(class_124.field_1060),
                        b -> sendTeam())
                .method_46434(px + 10, py + ph - 28, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(tr("back")),
                        b -> this.field_22787.method_1507(new TbTeamScreen(idx)))
                .method_46434(px + pw - 76, py + ph - 28, 66, 20).method_46431());
        send("tb_players");
        refilter();
    }

    @Override
    public void tbRefresh() {
        refilter();
    }

    private void refilter() {
        // Before build has created the field, the query is empty and every name passes.
        String q = search == null ? "" : Srch.norm(search.method_1882());
        shown.clear();
        for (String n : TbData.players) {
            // Both the query and the name are normalised by Srch.norm before the substring test;
            // an empty query skips the test.
            if (!q.isEmpty() && !Srch.norm(n).contains(q)) continue;
            shown.add(n);
        }
        // A selection hidden by the filter is dropped, so Send never targets a name that is not
        // listed.
        if (!shown.contains(sel)) sel = "";
        scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - VISIBLE)));
        if (bSend != null) bSend.field_22763 = !sel.isEmpty();
    }

    private void sendTeam() {
        // Refuses when no name is chosen, when idx is now past the end of TbData.teams, or when
        // the team has no members.
        if (sel.isEmpty() || idx >= TbData.teams.size()
                || mons(TbData.teams.get(idx)).isEmpty()) {
            Ui.deny();
            return;
        }
        class_2487 d = new class_2487();
        d.method_10582("Target", sel);
        d.method_10566("Team", TbData.teams.get(idx).method_10553());
        send("tb_share", d);
        Ui.chime();
        this.field_22787.method_1507(new TbTeamScreen(idx));
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        float dt = fx.dt();
        drawField(g, search, mx, my, t, true);
        // Falls back to an empty compound so the header can still be drawn when idx is out of
        // range.
        class_2487 team = idx < TbData.teams.size() ? TbData.teams.get(idx) : new class_2487();
        tx(g, trim(tr("tb_send_what", team.method_10558("Name")), pw - 20, 0.85f), px + 10, py + 46,
                0xFFAAB6D4, 0.85f, false);

        // player list
        int lx = px + 10, ly = py + 58;
        bar.set(lx + LISTW + 4, ly, ROW * VISIBLE - 2, shown.size(), VISIBLE);
        // Tells apart no players at all from no names matching the search.
        if (shown.isEmpty())
            ctr(g, tr(TbData.players.isEmpty() ? "tb_send_none" : "tb_no_match"), lx + LISTW / 2, ly + 40,
                    0xFF8892AC, 0.9f, false);
        for (int i = 0; i < VISIBLE && scroll + i < shown.size(); i++) {
            int k = scroll + i;
            int y = ly + i * ROW;
            String n = shown.get(k);
            boolean hot = Ui.inside(mx, my, lx, y, LISTW, ROW - 3);
            boolean on = n.equals(sel);
            hov[i] += ((hot ? 1f : 0f) - hov[i]) * 0.3f;
            int col = on ? 0x4CD964 : 0x6C7A9C;
            g.method_25294(lx - 1, y - 1, lx + LISTW + 1, y + ROW - 2,
                    Ui.argb(col, on ? 230 : 70 + (int) (hov[i] * 120)));
            g.method_25294(lx, y, lx + LISTW, y + ROW - 3, 0xFF141A2C);
            g.method_25296(lx, y, lx + LISTW, y + ROW - 3,
                    Ui.argb(col, on ? 60 : (int) (hov[i] * 35)), 0x141A2C);
            g.method_25294(lx, y, lx + 3, y + ROW - 3, Ui.argb(col, 255));
            tx(g, trim(n, LISTW - 40, 0.95f), lx + 10, y + 5, 0xFFFFFFFF, 0.95f, true);
            if (on) tx(g, "\u2714", lx + LISTW - 16, y + 5, 0xFF6CFF9A, 0.95f, true);
        }
        bar.draw(g, scroll, Ui.argb(accent, 200));

        tx(g, trim(tr("tb_send_hint"), pw - 20, 0.7f), px + 10, py + ph - 42, 0xFF8892AC, 0.7f, false);
        fx.draw(g, dt);
        drawEgg(g, t);
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        int s = bar.press(mx, my, scroll);
        if (s >= 0) {
            scroll = s;
            return true;
        }
        int lx = px + 10, ly = py + 58;
        if (Ui.inside(mx, my, lx, ly, LISTW, VISIBLE * ROW)) {
            // Maps the height to a row, e.g. my-ly=50 gives 50/22=2, so k=scroll+2.
            int k = scroll + (int) ((my - ly) / ROW);
            // Unlike the inbox list, clicking the name that is already selected is still consumed
            // and plays the click again.
            if (k < shown.size()) {
                sel = shown.get(k);
                if (bSend != null) bSend.field_22763 = true;
                Ui.click();
                fx.burst((float) mx, (float) my, 0x4CD964, 8, 34f);
                return true;
            }
        }
        return super.click(mx, my, button);
    }

    @Override
    protected boolean drag(double mx, double my) {
        if (bar.dragging()) {
            // The upper bound shown.size()-VISIBLE follows the filtered list, e.g. 12 matches
            // allow scroll 0..4.
            scroll = Math.max(0, Math.min(Math.max(0, shown.size() - VISIBLE), bar.to(my)));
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
        // One row per wheel event; the same clamp keeps a short filtered list at scroll 0.
        scroll = Math.max(0, Math.min(Math.max(0, shown.size() - VISIBLE), scroll - (int) Math.signum(amount)));
        return true;
    }
}
