/*
 * Shows the chosen team against a configurable list of up to six foes and starts a battle between
 * them. `teamIdx` picks the team: an index into `TbData.teams`, or -2 for the team built by
 * `TbData.buildParty`. Each frame, `drawContent` draws six member cards on the left, the focused
 * foe's detail panel on the right and a foe-count row at the bottom. Clicks and scrolling edit
 * `TbData.foes()` and the foe-tab selection in place, and persist them with
 * `TbData.saveDummies()`. Pressing start sets `startAt`, which blocks input and hides the buttons.
 * From then on, `drawStart` plays a 1100 ms transition on every frame and opens `TbBattleScreen`
 * once at its end.
 */
package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

/**
 * `px`, `py`, `pw`, `ph`, `vw`, `vh`, `age`, `accent` and `field_22787` are not declared here, so
 * they come from `TbScreen` or its ancestors.
 */
public class TbArenaScreen extends TbScreen {
    /**
     * Switches to the arena track as soon as `startBattle` has stamped `startAt`; before that the
     * team menu track plays.
     */
    @Override protected String menuTrack() { return startAt != 0 ? "mirrortrainers:music.arena" : "mirrortrainers:music.menu_team"; }

    /**
     * `CW` and `CH` are one member card's width and height, and `GAP` is the horizontal gap
     * between cards; the vertical gap is a literal 4 in `drawContent`.
     */
    private static final int CW = 94, CH = 101, GAP = 4;
    /**
     * `TOPY` is the top offset of both the cards and the foe panel, so the foe panel is `BOTY -
     * TOPY` = 206 px tall. `DX` is the foe panel's x offset from `px` and `DW` its width.
     */
    private static final int TOPY = 32, BOTY = 238, DX = 310, DW = 200;
    /**
     * Index into `TbData.foes()` of the foe shown in detail; it is not clamped on every list
     * change, so readers such as `dummy()` clamp it themselves.
     */
    private int focus = 0;
    /**
     * One eased hover amount per foe chip and per foe tab; each frame moves them 30% of the way
     * toward 1 when hovered and 0 when not.
     */
    private final float[] chipHov = new float[6];
    private final float[] tabHov = new float[4];
    /**
     * Static, so it is shared by every instance. Unknown ids are cached as the empty stack too, so
     * a bad id is resolved only once.
     */
    private static final Map<String, class_1799> ICONS = new HashMap<>();

    /**
     * Values of 0 and up index `TbData.teams`, and -2 selects the party team; any other negative
     * value makes `team()` return null.
     */
    private final int teamIdx;
    private class_4185 bBack, bEdit, bStart, bTake;
    /**
     * Eased hover per member card, written for indexes 0 to 5 in `drawContent`.
     */
    private final float[] hov = new float[7];
    /**
     * Hover for the count row's minus button, plus button and last-battle button, in the index
     * order used by `over`.
     */
    private final float[] ballHov = new float[3];
    /**
     * Card positions are recomputed every frame, including the entry slide and hover lift, and
     * `click()` reuses them so hit tests match what was last drawn.
     */
    private final int[] cx = new int[6], cy = new int[6];
    /**
     * Entry progress per card, from 0 to 1, which drives card alpha and slide.
     */
    private final float[] cin = new float[6];
    /**
     * Takes bursts from clicks, resizes and the transition; `drawContent` advances it with `dt()`
     * and draws it each frame, even for an empty team.
     */
    private final Sparks fx = new Sparks(140);
    /**
     * Base time for the staggered entry animations and for the 2500 ms grace period in `ready()`.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * Last hovered card index, or -1; kept so the hover sound plays only when the hovered card
     * changes.
     */
    private int lastHot = -1;
    /**
     * Time of the last `resize`; `drawCount` enlarges the count digit for 300 ms after it.
     */
    private long countAt = 0;

    /**
     * Only non-negative indices are remembered in `TbData.lastTeam`, so the party screen (-2)
     * leaves the previous choice alone.
     */
    public TbArenaScreen(int teamIdx) {
        super(class_2561.method_43471("mirrortrainers.gui.tb_arena_title"), 520, 290);
        this.teamIdx = teamIdx;
        if (teamIdx >= 0) TbData.lastTeam = teamIdx;
        accent = 0xFF7A45;
        TbData.askDummy();
    }

    /**
     * True only for -2, the index `usePartyTeam` opens this screen with.
     */
    private boolean party() { return teamIdx == -2; }

    /**
     * Returns null for an out-of-range index, so every caller checks for null before using the
     * team.
     */
    private class_2487 team() {
        return party() ? TbData.partyTeam
                : (teamIdx >= 0 && teamIdx < TbData.teams.size()) ? TbData.teams.get(teamIdx) : null;
    }

    /**
     * Clamps `focus` into 0 to `size-1` without storing it; for example, `focus` 4 with three foes
     * returns the third foe. An empty list gives null.
     */
    private class_2487 dummy() {
        List<class_2487> l = TbData.foes();
        if (l.isEmpty()) return null;
        return l.get(Math.max(0, Math.min(l.size() - 1, focus)));
    }

    /**
     * Seeds one default foe only once both the dummy data and the catalog are ready and the list
     * is still empty. Each foe then gets defaults from cached species info, or a request for that
     * info if none is cached yet. It is rerun from `build`, `tbRefresh` and tab switches, so foes
     * fill in as info arrives.
     */
    static void ensureDummy() {
        if (TbData.dummyReady && TbData.catalogReady && TbData.foes().isEmpty())
            TbData.foes().add(TbData.defaultDummy());
        for (class_2487 m : TbData.foes()) {
            TbData.Info in = TbData.info.get(m.method_10558("Sp"));
            if (in != null) TbData.fillDefaults(m, in);
            else TbData.askInfo(m.method_10558("Sp"));
        }
    }

    /**
     * Re-runs the default filling and the button checks whenever `tbRefresh` is invoked.
     */
    @Override public void tbRefresh() { ensureDummy(); updateButtons(); }

    /**
     * A null or empty id returns the empty stack without touching the cache. An id that is
     * malformed or missing from `class_7923.field_41178` caches the empty stack, and exceptions
     * from parsing are swallowed.
     */
    static class_1799 icon(String id) {
        if (id == null || id.isEmpty()) return class_1799.field_8037;
        return ICONS.computeIfAbsent(id, k -> {
            try {
                class_2960 i = class_2960.method_60654(k);
                return class_7923.field_41178.method_10250(i)
                        ? new class_1799(class_7923.field_41178.method_10223(i)) : class_1799.field_8037;
            } catch (Exception e) { return class_1799.field_8037; }
        });
    }

    /**
     * Draws at `x`, `y` scaled by `k` around that corner. The push/pop pair keeps the translate
     * and scale from leaking into later draws; empty stacks draw nothing.
     */
    static void itemAt(class_332 g, class_1799 it, int x, int y, float k) {
        if (it.method_7960()) return;
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0.0F);
        g.method_51448().method_22905(k, k, 1.0F);
        g.method_51427(it, 0, 0);
        g.method_51448().method_22909();
    }

    @Override protected void build() {
        // Same y as `rowY()`, so the buttons share the bottom row with the foe-count controls.
        int y = py + ph - 28;
        bBack = method_37063(class_4185.method_46430(class_2561.method_43470(tr("back")), b -> {
            Ui.click(); field_22787.method_1507(new TbHomeScreen());
        }).method_46434(px + 10, y, 66, 20).method_46431());
        bEdit = method_37063(class_4185.method_46430(
                class_2561.method_43470(tr("dm_edit")).method_27692(class_124.field_1076), b -> {
            // Passes the current `focus` so the editor opens on the foe shown in the panel.
            Ui.click(); field_22787.method_1507(new TbDummyScreen(teamIdx, focus));
        }).method_46434(px + DX + 6, y, 94, 20).method_46431());
        // Only calls `startBattle`, which re-checks `ready()`, so a stale active flag cannot start
        // an unready battle.
        bStart = method_37063(class_4185.method_46430(
                class_2561.method_43470("\u25B6 " + tr("dm_start")).method_27692(class_124.field_1060),
                b -> startBattle()).method_46434(px + DX + 6 + 98, y, 96, 20).method_46431());
        TbData.askOwn();
        // The party screen gets no take button, leaving `bTake` null; `startBattle` null-checks it
        // for that reason.
        if (!party()) {
            bTake = method_37063(class_4185.method_46430(
                    class_2561.method_43470(tr("dm_take")).method_27692(class_124.field_1075),
                    b -> usePartyTeam()).method_46434(px + pw - 10 - 150, py + 8, 150, 18)
                    .method_46436(class_7919.method_47407(class_2561.method_43471("mirrortrainers.gui.dm_take.tip")))
                    .method_46431());
        }
        ensureDummy();
        class_2487 t = team();
        // Requests species info for each team member so `infosLoaded()` can become true; the cast
        // expects every entry of `mons(t)` to be a `class_2487`.
        if (t != null) for (class_2520 e : mons(t)) TbData.askInfo(((class_2487) e).method_10558("Sp"));
        updateButtons();
    }

    /**
     * False when there is no team. Otherwise true only when every team member's and every foe's
     * "Sp" has an entry in `TbData.info`.
     */
    private boolean infosLoaded() {
        class_2487 t = team();
        if (t == null) return false;
        for (class_2520 e : mons(t))
            if (!TbData.info.containsKey(((class_2487) e).method_10558("Sp"))) return false;
        for (class_2487 m : TbData.foes())
            if (!TbData.info.containsKey(m.method_10558("Sp"))) return false;
        return true;
    }

    /**
     * Requires a non-empty team, a foe and the catalog. Missing species info blocks starting only
     * for the first 2500 ms after opening; after that the battle may start without it.
     */
    private boolean ready() {
        class_2487 t = team();
        return t != null && !mons(t).isEmpty() && dummy() != null && TbData.catalogReady
                && (infosLoaded() || System.currentTimeMillis() - openedAt > 2500);
    }

    /**
     * `build()` creates the buttons, so before it runs `bStart` is null and this does nothing;
     * `bEdit` is set in the same call, so one check covers both.
     */
    private void updateButtons() {
        if (bStart == null) return;
        bStart.field_22763 = ready();
        bEdit.field_22763 = TbData.dummyReady && TbData.catalogReady;
    }

    /**
     * Rechecks every 10 ticks because the 2500 ms grace in `ready()` can expire without any data
     * event.
     */
    @Override public void method_25393() { super.method_25393(); if (age % 10 == 0) updateButtons(); }

    /**
     * 0 while idle; otherwise the wall-clock time the transition began, which gates input, shake,
     * music and `drawStart`.
     */
    private long startAt = 0;
    /**
     * Makes sure `TbBattleScreen` is opened only once, even though `drawStart` runs on every frame
     * after the time is up.
     */
    private boolean handed = false;
    private static final long START_MS = 1100;
    private static final int TABW = 20, TABH = 14;
    private static final int CHW = 29, CHH = 18, CHGAP = 3;
    private static final int SX0 = 84;

    /**
     * Ignores repeat presses once started and refuses with `Ui.deny()` when not ready. It hides
     * all four buttons so none can be pressed during the transition.
     */
    private void startBattle() {
        if (startAt != 0) return;
        if (!ready()) { Ui.deny(); return; }
        startAt = System.currentTimeMillis();
        if (bBack != null) bBack.field_22764 = false;
        if (bEdit != null) bEdit.field_22764 = false;
        if (bStart != null) bStart.field_22764 = false;
        if (bTake != null) bTake.field_22764 = false;
        Sfx.play("block.respawn_anchor.charge", 0.45F, 1.2F);
        Sfx.play("entity.lightning_bolt.thunder", 0.12F, 1.7F);
        MenuMusic.enter("mirrortrainers:music.arena");
    }

    /**
     * Progress `p` runs from 0 to 1 over `START_MS`. Stripes sweep in until about 0.7, a VS banner
     * pops in after 0.38, a white flash fades out between 0.40 and 0.55, and the screen fades to
     * black from 0.82. Once 1100 ms have passed, the battle screen is opened.
     */
    private void drawStart(class_332 g, float t) {
        long a = System.currentTimeMillis() - startAt;
        g.method_51452();
        // clear depth so the transition draws above the models
        RenderSystem.clear(256, class_310.field_1703);
        float p = Math.min(1, a / (float) START_MS);
        // Ceiling of `(ph - 8) / 10`: with `ph` 290 that is 291 / 10 = 29 rows of 10 px.
        int n = (ph - 8 + 9) / 10;
        for (int i = 0; i < n; i++) {
            // Each row starts 0.012 of progress later than the one above and fills within 0.45;
            // row 0 is full at `p` = 0.45 and row 20 at 0.69.
            float k = Ui.ease(Math.max(0, Math.min(1, (p - i * 0.012F) / 0.45F)));
            int w = Math.round((pw - 4) * k);
            if (w <= 0) continue;
            // The last row is clipped to the inner panel bottom, and a row with no room left is
            // skipped.
            int y = py + 4 + i * 10, h = Math.min(10, py + ph - 4 - y);
            if (h <= 0) continue;
            // Even rows grow from the left and odd rows from the right, each with a 2 px accent
            // strip on its leading edge.
            boolean left = (i % 2 == 0);
            int x = left ? px + 2 : px + pw - 2 - w;
            g.method_25294(x, y, x + w, y + h, 0xFF05070F);
            if (w > 3) g.method_25294(left ? x + w - 2 : x, y, left ? x + w : x + 2, y + h, Ui.argb(0xFF5A3D, 255));
        }
        if (p > 0.38F) {
            float k = Math.min(1, (p - 0.38F) / 0.20F);
            // `pop` is 2.6 when `Ui.ease(k)` gives 0 and 1 when it gives 1, so the text shrinks
            // into place.
            float pop = 1 + (1 - Ui.ease(k)) * 1.6F;
            int cxp = px + pw / 2, cyp = py + ph / 2;
            g.method_25294(px + 2, cyp - 1, px + pw - 2, cyp + 1, Ui.argb(0xFF5A3D, (int) (200 * k)));
            ctr(g, "VS", cxp, cyp - Math.round(16 * pop), Ui.argb(0xFFFFFF, (int) (255 * k)), 4F * pop, true);
            int fc = TbData.foes().size();
            // Singular text for one foe; otherwise the count is passed to the plural string.
            String vs = fc == 1 ? tr("dm_vs1") : tr("dm_vsn", fc);
            ctr(g, vs, cxp, cyp + 30, Ui.argb(0xFFD166, (int) (255 * k)), 1F, true);
        }
        // The flash alpha falls linearly from 170 at `p` = 0.40 to 0 at 0.55.
        if (p > 0.40F && p < 0.55F)
            g.method_25294(px, py, px + pw, py + ph, Ui.argb(0xFFFFFF, (int) (170 * (1 - (p - 0.40F) / 0.15F))));
        // Bursts fire on every frame that lands in the first 20 ms of each 140 ms cycle, so the
        // number of bursts depends on frame rate.
        if (p < 0.40F && a % 140 < 20) fx.burst(px + pw / 2F, py + ph / 2F, 0xFF5A3D, 6, 120);
        if (p > 0.82F) {
            int al = (int) (255 * Math.min(1, (p - 0.82F) / 0.18F));
            // Extends by `vw` and `vh` past the panel so the fade to black covers the surrounding
            // area too.
            g.method_25294(px - vw, py - vh, px + pw + vw, py + ph + vh, Ui.argb(0x000000, al));
        }
        // `handed` is set even when the team or foe list has gone missing; in that case no screen
        // opens and the black overlay stays.
        if (a >= START_MS && !handed) {
            handed = true;
            class_2487 tm = team();
            if (tm != null && !TbData.foes().isEmpty()) {
                TbBattleScreen.fromArena = System.currentTimeMillis();
                // Passes a new `ArrayList` of the current foe entries, so later changes to the
                // membership of `TbData.foes()` do not change the battle's list.
                field_22787.method_1507(new TbBattleScreen(teamIdx, new ArrayList<>(TbData.foes()), tm));
            }
        }
    }

    /**
     * Adds the start shake on top of the inherited shake; x and y use different frequencies and
     * phases so the motion is not diagonal.
     */
    @Override protected int shakeX() { return super.shakeX() + startShake(0.05F, 0); }
    @Override protected int shakeY() { return super.shakeY() + startShake(0.065F, 1.7F); }

    /**
     * Active only between progress 0.38 and 0.70. The amplitude falls linearly from 5 px to 0, so
     * at `p` = 0.54 it is 2.5, and the sine runs on wall-clock milliseconds.
     */
    private int startShake(float freq, float ph0) {
        if (startAt == 0) return 0;
        float p = (System.currentTimeMillis() - startAt) / (float) START_MS;
        if (p < 0.38F || p > 0.70F) return 0;
        return Math.round(5 * (1 - (p - 0.38F) / 0.32F) * (float) Math.sin(System.currentTimeMillis() * freq + ph0));
    }

    /**
     * The order matters: card layout and hover first, then backgrounds, then models between two
     * `method_51452` calls, then a depth clear so card text and foe details draw above the models.
     * The count row, sparks, transition and `drawEgg` come last.
     */
    @Override protected void drawContent(class_332 g, int mx, int my, float t) {
        float dt = fx.dt();
        class_2487 team = team();
        if (team == null) {
            ctr(g, tr("tb_empty"), px + pw / 2, py + ph / 2 - 4, 0xFF8892AC, 0.9F, false);
            // An unknown team still draws the sparks and the egg before returning.
            fx.draw(g, dt); drawEgg(g, t); return;
        }
        class_2499 mons = mons(team);

        tx(g, trim(team.method_10558("Name"), 280, 0.85F) + "  \u00b7  " + tr("dm_sub"),
                px + 10, py + 19, 0xFF8892AC, 0.8F, false);

        int hot = -1;
        for (int i = 0; i < 6; i++) {
            int bx = px + 10 + (i % 3) * (CW + GAP);
            int by = py + TOPY + (i / 3) * (CH + 4);
            // Each card starts 70 ms after the previous one and takes 340 ms, so card 5 begins at
            // 350 ms and finishes at 690 ms.
            float in = Ui.ease(Math.max(0, Math.min(1, (System.currentTimeMillis() - openedAt - i * 70L) / 340F)));
            boolean has = i < mons.size();
            // Only occupied slots can be hovered, and the last one hovered wins `hot`.
            boolean h = has && Ui.inside(mx, my, bx, by, CW, CH);
            if (h) hot = i;
            hov[i] += ((h ? 1 : 0) - hov[i]) * 0.30F;
            // Cards slide up from 14 px below while entering and rise up to 2 px when hovered.
            cin[i] = in; cx[i] = bx; cy[i] = by + Math.round((1 - in) * 14) - Math.round(hov[i] * 2);
        }
        // The click sound plays only when the pointer moves onto a new card, not when it leaves.
        if (hot != lastHot) {
            if (hot >= 0) Sfx.play("ui.button.click", 0.12F, 1.5F);
            lastHot = hot;
        }
        for (int i = 0; i < 6; i++) if (i < mons.size())
            cardBg(g, mons.method_10602(i), cx[i], cy[i], cin[i], hov[i]);
        else {
            // An empty slot gets a faint box with a small centred dash, both fading in with that
            // slot's entry progress.
            g.method_25294(cx[i], cy[i], cx[i] + CW, cy[i] + CH, Ui.argb(0xFFFFFF, (int) (12 * cin[i])));
            g.method_25294(cx[i] + CW / 2 - 6, cy[i] + CH / 2, cx[i] + CW / 2 + 6, cy[i] + CH / 2 + 1,
                    Ui.argb(0xFFFFFF, (int) (40 * cin[i])));
        }

        // The foe panel starts 200 ms after opening and eases in over 420 ms.
        float din = Ui.ease(Math.max(0, Math.min(1, (System.currentTimeMillis() - openedAt - 200L) / 420F)));
        class_2487 d = dummy();
        dummyBg(g, px + DX, py + TOPY, DW, BOTY - TOPY, t, din, d);

        g.method_51452();
        // Models are drawn only for the first six members, matching the six slots laid out above.
        for (int i = 0; i < Math.min(6, mons.size()); i++)
            PokeView.drawModel(g, view(mons.method_10602(i)), cx[i] + 3, cy[i] + 4, CW - 6, 50,
                    t, true, false, 325F, 22F, 6);
        if (d != null)
            PokeView.drawModel(g, view(d), px + DX + 4, py + TOPY + 27, DW - 8, 58,
                    t, true, false, 325F, 26F, 8);
        g.method_51452();
        // Clears depth again after the models so the foreground passes below draw over them.
        RenderSystem.clear(256, class_310.field_1703);

        for (int i = 0; i < Math.min(6, mons.size()); i++) cardFg(g, mons.method_10602(i), cx[i], cy[i], t, cin[i]);
        dummyFg(g, px + DX, py + TOPY, DW, BOTY - TOPY, t, din, d, mx, my);

        drawCount(g, mx, my, t);

        fx.draw(g, dt);
        if (startAt != 0) drawStart(g, t);
        drawEgg(g, t);
    }

    /**
     * The border and tint take the first type's colour, or white when there are no types. Hover
     * raises the border alpha from 70 to 220 at full entry.
     */
    private void cardBg(class_332 g, class_2487 m, int x, int y, float in, float h) {
        int al = (int) (255 * in);
        TbData.Sp sp = TbData.speciesById.get(m.method_10558("Sp"));
        TbData.Form f = TbData.formOf(m, TbData.info.get(m.method_10558("Sp")));
        String[] types = TbData.typesOf(m, f, sp);
        int tc = types.length > 0 ? typeRgb(types[0]) : 0xFFFFFF;
        g.method_25294(x - 1, y - 1, x + CW + 1, y + CH + 1, Ui.argb(tc, (int) ((70 + h * 150) * in)));
        g.method_25294(x, y, x + CW, y + CH, Ui.argb(0x141A2C, Math.min(255, al)));
        g.method_25296(x, y, x + CW, y + CH, Ui.argb(tc, (int) ((48 + h * 48) * in)), 0x141A2C);
        g.method_25294(x, y, x + CW, y + 2, Ui.argb(tc, al));
        g.method_25296(x + 3, y + 4, x + CW - 3, y + 54, Ui.argb(0x1B2338, Math.min(255, al)), Ui.argb(0x0A0E18, Math.min(255, al)));
    }

    private void cardFg(class_332 g, class_2487 m, int x, int y, float t, float in) {
        int al = (int) (255 * in);
        TbData.Sp sp = TbData.speciesById.get(m.method_10558("Sp"));
        TbData.Form f = TbData.formOf(m, TbData.info.get(m.method_10558("Sp")));
        String[] types = TbData.typesOf(m, f, sp);
        // The BST selects a tier, and the tier sets the colour of both the BST text and the bottom
        // bar.
        int bst = memberBst(m), tier = tier(bst), trgb = tierRgb(tier, t);

        fit(g, speciesName(m), x + 4, y + 57, Ui.argb(0xFFFFFF, al), 0.85F, CW - 8, true);
        String lv = "Lv" + m.method_10550("Lv"), bs = "BST " + bst;
        tx(g, lv, x + 4, y + 67, Ui.argb(0xAAB6D4, al), 0.7F, false);
        tx(g, bs, x + 10 + tw(lv, 0.7F), y + 67, Ui.argb(trgb, al), 0.7F, true);

        for (int k = 0; k < Math.min(2, types.length); k++) Ui.typeIcon(g, types[k], x + 4 + k * 14, y + 76, 12);
        itemAt(g, icon(m.method_10558("Item")), x + CW - 19, y + 75, 0.85F);
        String ab = abilityName(m, f);
        if (!ab.isEmpty()) fit(g, ab, x + 4, y + 90, Ui.argb(0x9AA6C4, al), 0.7F, CW - 8, false);

        g.method_25294(x + 3, y + CH - 2, x + CW - 3, y + CH - 1, 0xFF0A0E1A);
        // The bar fills 88 px at a BST of 800 or more; for example, a BST of 600 at full entry
        // gives 66 px.
        g.method_25294(x + 3, y + CH - 2, x + 3 + Math.round(88 * Math.min(1, bst / 800F) * in), y + CH - 1,
                Ui.argb(trgb, al));
    }

    /**
     * Returns "" when "Ab" is empty. It prefers the matching ability name from the form and falls
     * back to `TbData.capName` of the id when there is no form or no match.
     */
    static String abilityName(class_2487 m, TbData.Form f) {
        String id = m.method_10558("Ab");
        if (id.isEmpty()) return "";
        if (f != null) for (TbData.Ab a : f.abilities) if (a.id.equals(id)) return a.name;
        return TbData.capName(id);
    }

    private void dummyBg(class_332 g, int x, int y, int w, int h, float t, float in, class_2487 d) {
        // `pulse` swings between 0 and 1 with `t` and drives both the border glow and the floor
        // glow width.
        float pulse = 0.5F + 0.5F * (float) Math.sin(t * 0.14F);
        int c = 0xC25BFF;
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(c, (int) ((90 + pulse * 70) * in)));
        g.method_25294(x, y, x + w, y + h, 0xFF101626);
        g.method_25296(x, y, x + w, y + 22, Ui.argb(c, (int) (102 * in)), Ui.argb(c, 6));
        g.method_25294(x, y + 22, x + w, y + 23, Ui.argb(c, (int) (255 * in)));
        if (d == null) return;
        TbData.Sp sp = TbData.speciesById.get(d.method_10558("Sp"));
        TbData.Form f = TbData.formOf(d, TbData.info.get(d.method_10558("Sp")));
        String[] types = TbData.typesOf(d, f, sp);
        int sy = y + 27, sh = 58;
        g.method_25296(x + 4, sy, x + w - 4, sy + sh, 0xFF1B2338, 0xFF0A0E18);
        int gc = types.length > 0 ? typeRgb(types[0]) : c;
        // With `w` 200, the floor glow is between 128 and 160 px wide as `pulse` goes from 0 to 1.
        int gw = (int) ((w - 40) * (0.8F + 0.2F * pulse));
        g.method_25294(x + w / 2 - gw / 2, sy + sh - 6, x + w / 2 + gw / 2, sy + sh - 3, Ui.argb(gc, (int) (60 * in)));
    }

    /**
     * The four tabs are right-aligned in the foe panel, 6 px from its edge: 4 × 20 + 3 × 3 = 89 px
     * in total.
     */
    private int tabX(int i) { return px + DX + DW - 6 - (TABW * 4 + 3 * 3) + i * (TABW + 3); }
    private int tabY() { return py + TOPY + 4; }

    /**
     * Six chips of 29 px with 3 px gaps need 189 px, which fits the panel's 192 px inner width.
     */
    private int chipX(int i) { return px + DX + 4 + i * (CHW + CHGAP); }
    private int chipY() { return py + TOPY + 88; }

    /**
     * Codes 1 to 4 get distinct colours and everything else gets grey; callers clamp `Gim` to 0..4
     * first.
     */
    private int gimRgb(int gim) {
        switch (gim) {
            case 1: return 0x6CC8FF;
            case 2: return 0xFF6AD5;
            case 3: return 0xFFD166;
            case 4: return 0xFF3D5A;
            default: return 0x4A5270;
        }
    }

    /**
     * Right-aligned: `rx` is the badge's right edge and its width follows the text, so callers
     * step `rx` left by `badgeW` to chain badges.
     */
    private void badge(class_332 g, int rx, int y, String text, int rgb, int al) {
        int bw = tw(text, 0.7F) + 8, x = rx - bw;
        g.method_25294(x, y, x + bw, y + 11, Ui.argb(rgb, Math.min(255, al)));
        g.method_25294(x + 1, y + 1, x + bw - 1, y + 10, Ui.argb(0x0E1424, Math.min(255, al)));
        tx(g, text, x + 4, y + 2, Ui.argb(rgb, al), 0.7F, false);
    }

    private int badgeW(String text) { return tw(text, 0.7F) + 8; }

    /**
     * Draws the foe tabs, the title, the foe chips and then the full details of `d`; with no foe
     * it stops after the title.
     */
    private void dummyFg(class_332 g, int x, int y, int w, int h, float t, float in, class_2487 d, int mx, int my) {
        int al = (int) (255 * in);
        List<class_2487> list = TbData.foes();
        int n = list.size();

        for (int i = 0; i < 4; i++) {
            int tx0 = tabX(i), ty0 = tabY();
            boolean sel = i == TbData.dSel;
            // A tab counts as filled when its stored team is non-empty, or when it is the selected
            // tab and the live foe list has entries.
            boolean has = !TbData.dTeams.get(i).isEmpty() || (sel && n > 0);
            // Hover is ignored during the transition, matching `click()`, which swallows input
            // then.
            boolean hot = startAt == 0 && Ui.inside(mx, my, tx0, ty0, TABW, TABH);
            tabHov[i] += ((hot ? 1 : 0) - tabHov[i]) * 0.30F;
            int rgb = sel ? 0xFFFFFF : has ? 0xC25BFF : 0x4A5270;
            g.method_25294(tx0 - 1, ty0 - 1 - (sel ? 1 : 0), tx0 + TABW + 1, ty0 + TABH + 1,
                    Ui.argb(rgb, Math.min(255, (int) ((sel ? 230 : 90 + tabHov[i] * 150) * in))));
            g.method_25294(tx0, ty0 - (sel ? 1 : 0), tx0 + TABW, ty0 + TABH,
                    sel ? 0xFF2A2250 : 0xFF121829);
            ctr(g, String.valueOf(i + 1), tx0 + TABW / 2, ty0 + 3,
                    Ui.argb(sel ? 0xFFFFFF : has ? 0xD9B3FF : 0x6A7288, al), 0.9F, true);
            int cnt = TbData.dTeams.get(i).size();
            if (cnt > 0) tx(g, String.valueOf(cnt), tx0 + TABW - 5,
                    ty0 + TABH - 6, Ui.argb(0xFFD166, al), 0.5F, false);
        }
        // The title is limited to the space left of the first tab.
        fit(g, "VS  " + tr("dm_team", TbData.dSel + 1) + "  x" + n, x + 8, y + 7,
                Ui.argb(0xFFFFFF, al), 0.95F, tabX(0) - x - 14, true);

        if (d == null) { ctr(g, "...", x + w / 2, y + h / 2 - 4, 0xFF8892AC, 1F, false); return; }

        // A trailing "+" chip appears only while there are fewer than six foes: three foes give
        // four slots, and six foes give six.
        int slots = Math.min(6, n + (n < 6 ? 1 : 0));
        for (int i = 0; i < slots; i++) {
            int cx0 = chipX(i), cy0 = chipY();
            boolean plus = i >= n, sel = !plus && i == focus;
            boolean hot = startAt == 0 && Ui.inside(mx, my, cx0, cy0, CHW, CHH);
            chipHov[i] += ((hot ? 1 : 0) - chipHov[i]) * 0.30F;
            int rgb = 0x8892AC;
            String ty = "";
            if (!plus) {
                class_2487 m = list.get(i);
                TbData.Sp msp = TbData.speciesById.get(m.method_10558("Sp"));
                String[] tt = TbData.typesOf(m, TbData.formOf(m, TbData.info.get(m.method_10558("Sp"))), msp);
                if (tt.length > 0 && !tt[0].isEmpty()) { ty = tt[0]; rgb = typeRgb(ty); }
            }
            int up = sel ? 1 : 0;
            g.method_25294(cx0 - 1, cy0 - 1 - up, cx0 + CHW + 1, cy0 + CHH + 1, Ui.argb(sel ? 0xFFFFFF : rgb,
                    Math.min(255, (int) ((sel ? 200 + 55 * Math.sin(t * 0.18F) : 70 + chipHov[i] * 150) * in))));
            g.method_25294(cx0, cy0 - up, cx0 + CHW, cy0 + CHH, sel ? 0xFF1F2745 : 0xFF121829);
            g.method_25296(cx0, cy0 - up, cx0 + CHW, cy0 + CHH,
                    Ui.argb(rgb, Math.min(255, (int) ((sel ? 90 : 20 + chipHov[i] * 40) * in))), 0);
            if (plus) ctr(g, "+", cx0 + CHW / 2, cy0 + 5,
                    Ui.argb(0xFFD166, (int) ((150 + chipHov[i] * 105) * in)), 1.2F, true);
            else {
                if (!ty.isEmpty()) Ui.typeIcon(g, ty, cx0 + 3, cy0 + 3, 12);
                tx(g, String.valueOf(i + 1), cx0 + CHW - 10, cy0 + 5,
                        Ui.argb(sel ? 0xFFFFFF : 0xAAB6D4, al), 0.9F, true);
            }
        }

        TbData.Sp sp = TbData.speciesById.get(d.method_10558("Sp"));
        TbData.Info info = TbData.info.get(d.method_10558("Sp"));
        // Missing info is requested but drawing continues with null info, so defaults stand in
        // until it arrives.
        if (info == null) TbData.askInfo(d.method_10558("Sp"));
        TbData.Form f = TbData.formOf(d, info);
        String[] types = TbData.typesOf(d, f, sp);

        String lv = "Lv" + d.method_10550("Lv");
        int lw = tw(lv, 0.9F);
        fit(g, speciesName(d), x + 8, y + 110, Ui.argb(0xFFFFFF, al), 1.0F, w - 16 - lw - 8, true);
        tx(g, lv, x + w - 8 - lw, y + 111, Ui.argb(0xFFD166, al), 0.9F, true);
        for (int k = 0; k < Math.min(2, types.length); k++) Ui.typeIcon(g, types[k], x + 8 + k * 15, y + 122, 13);
        String tera = d.method_10558("Tera");
        int nx = x + 8 + Math.min(2, types.length) * 15 + 4;
        if (!tera.isEmpty()) {
            Ui.typeIcon(g, tera, nx, y + 122, 13);
            tx(g, "TERA", nx + 16, y + 125, Ui.argb(typeRgb(tera), al), 0.7F, true);
        }

        // An `Ai` of 1 means smart; any other value shows the random label.
        boolean smart = d.method_10550("Ai") == 1;
        int rx = x + w - 6;
        String ai = tr(smart ? "dm_ai_smart" : "dm_ai_random");
        // Badges are laid right to left: the AI badge first, then the gimmick badge to its left.
        badge(g, rx, y + 123, ai, smart ? 0xFF8A3D : 0x4CD964, al); rx -= badgeW(ai) + 3;
        // `Gim` is clamped to 0..4, and only gimmick 4 shows a level, `DLv` clamped to 0..10.
        int gim = Math.max(0, Math.min(4, d.method_10550("Gim")));
        if (gim > 0) {
            String gs = gim == 4 ? tr("dm_gs_4", Math.max(0, Math.min(10, d.method_10550("DLv")))) : tr("dm_gs_" + gim);
            badge(g, rx, y + 123, gs, gimRgb(gim), al);
        }

        String ab = abilityName(d, f);
        fit(g, tr("tb_ability") + ": " + (ab.isEmpty() ? "-" : ab), x + 8, y + 138,
                Ui.argb(0xBFC8E4, al), 0.75F, w - 16, false);
        class_1799 st = icon(d.method_10558("Item"));
        itemAt(g, st, x + 7, y + 146, 0.75F);
        // With an item icon, the name is shifted 13 px right and given 13 px less width; without
        // one, a placeholder label is shown.
        fit(g, st.method_7960() ? tr("tb_item") + ": -" : st.method_7964().getString(),
                x + (st.method_7960() ? 8 : 21), y + 149, Ui.argb(0xBFC8E4, al), 0.75F,
                w - (st.method_7960() ? 16 : 29), false);

        // Four move slots are always drawn. Unlisted slots show "-", and unknown move ids fall
        // back to `capName` with a "normal" type icon.
        class_2499 mv = d.method_10554("Mv", 8);
        int cw2 = (w - 20) / 2;
        for (int i = 0; i < 4; i++) {
            int mx0 = x + 8 + (i % 2) * (cw2 + 4), my0 = y + 160 + (i / 2) * 12;
            g.method_25294(mx0, my0, mx0 + cw2, my0 + 11, Ui.argb(0xFFFFFF, (int) (12 * in)));
            if (i < mv.size()) {
                TbData.Mv mo = TbData.moves.get(mv.method_10608(i));
                Ui.typeIcon(g, mo == null ? "normal" : mo.type, mx0 + 1, my0 + 1, 9);
                fit(g, mo == null ? TbData.capName(mv.method_10608(i)) : mo.name,
                        mx0 + 12, my0 + 2, Ui.argb(0xFFFFFF, al), 0.7F, cw2 - 14, false);
            } else tx(g, "-", mx0 + 12, my0 + 2, Ui.argb(0x6A7288, al), 0.7F, false);
        }
        int[] stats = TbData.stats(d, f, sp);
        for (int i = 0; i < 6; i++) {
            // A 3 × 2 grid; HP (index 0) is scaled against 720 and the other stats against 520, so
            // an HP of 360 fills half its bar.
            int sx = x + 8 + (i % 3) * ((w - 16) / 3), sy = y + 188 + (i / 3) * 9, sw = (w - 16) / 3 - 4;
            tx(g, TbData.STAT[i], sx, sy, Ui.argb(TbData.STAT_COL[i], al), 0.65F, false);
            String val = String.valueOf(stats[i]);
            tx(g, val, sx + sw - tw(val, 0.65F), sy, Ui.argb(0xFFFFFF, al), 0.65F, false);
            g.method_25294(sx, sy + 7, sx + sw, sy + 8, 0xFF0A0E1A);
            g.method_25294(sx, sy + 7, sx + Math.round(sw * Math.min(1, stats[i] / (i == 0 ? 720F : 520F)) * in), sy + 8,
                    Ui.argb(TbData.STAT_COL[i], al));
        }
    }

    /**
     * Shares y with the bottom button row placed in `build()`.
     */
    private int rowY() { return py + ph - 28; }
    private static final int BALLW = 18, BALLH = 20, BALLGAP = 2, COUNTW = 32;

    /**
     * A disabled button uses a fixed grey border at alpha 60 and dim text, whatever its hover
     * amount.
     */
    private void flatBtn(class_332 g, int x, int y, int w, int h, int rgb, float hv,
                         boolean on, String label, float k) {
        int c = on ? rgb : 0x4A5270;
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, Ui.argb(c, on ? 110 + (int) (hv * 145) : 60));
        if (on) g.method_25296(x, y, x + w, y + h, mix(0x2B3556, c, 0.25F + hv * 0.30F),
                mix(0x0E1325, c, 0.06F + hv * 0.14F));
        else g.method_25296(x, y, x + w, y + h, 0xFF1A2036, 0xFF0E1322);
        g.method_25294(x, y, x + w, y + 1, 0x30FFFFFF);
        // Centres 8 px-high text scaled by `k` vertically in the button.
        ctr(g, label, x + w / 2, y + Math.round((h - 8 * k) / 2), on ? -1 : 0xFF6B7494, k, true);
    }

    /**
     * Must match the layout in `drawCount`. Index 0 is minus at `sx`, index 1 is plus at `sx` +
     * 54, and any other index is the last-battle button at `sx` + 76, 146 px wide (`tw2` = 74).
     */
    private boolean over(double mx, double my, int i) {
        int w = BALLW, h = BALLH, gap = BALLGAP;
        int tw2 = w * 2 + COUNTW + gap * 3, sx = px + 84, y = rowY(), x;
        switch (i) {
            case 0: x = sx; break;
            case 1: x = sx + w + gap + COUNTW + gap; break;
            default: x = sx + tw2 + 2; w = 146;
        }
        return Ui.inside(mx, my, x, y, w, h);
    }

    /**
     * The hover amounts here use `over`, so hover and hit testing share one layout.
     */
    private void drawCount(class_332 g, int mx, int my, float t) {
        int w = BALLW, h = BALLH, gap = BALLGAP;
        int tw2 = w * 2 + COUNTW + gap * 3;
        int sx = px + 84, y = rowY();
        tx(g, tr("dm_count"), sx, y - 10, 0xFFAAB6D4, 0.7F, false);
        for (int i = 0; i < 3; i++) {
            boolean h2 = over(mx, my, i);
            ballHov[i] += ((h2 ? 1 : 0) - ballHov[i]) * 0.30F;
        }
        flatBtn(g, sx, y, w, h, 0xFFD166, ballHov[0], nf() > 1, "-", 1.2F);
        flatBtn(g, sx + w + gap + COUNTW + gap, y, w, h, 0xFFD166, ballHov[1], nf() < 6, "+", 1.2F);
        int nx = sx + w + gap;
        g.method_25294(nx - 1, y - 1, nx + COUNTW + 1, y + h + 1, Ui.argb(0xFFD166, 90));
        g.method_25294(nx, y, nx + COUNTW, y + h, 0xFF0E1424);
        long a = System.currentTimeMillis() - countAt;
        // For 300 ms after a resize, the digit scale drops from 1.60 back to 1.25.
        float bump = a < 300 ? 1 - a / 300F : 0;
        ctr(g, String.valueOf(nf()), nx + COUNTW / 2, y + Math.round((h - 8 * (1.25F + bump * 0.35F)) / 2),
                0xFFFFD166, 1.25F + bump * 0.35F, true);
        // The last-battle button is enabled only when `TbHistoryScreen.last` is set; `click()`
        // also checks the team and foes.
        boolean has = TbHistoryScreen.last != null;
        flatBtn(g, sx + tw2 + 2, y, 146, h, 0x6CC8FF, ballHov[2], has, tr("dm_last"), 0.85F);
    }

    /**
     * Returns true when the click was consumed, so `click()` stops there. Nothing is handled until
     * dummy data is ready.
     */
    private boolean clickFoes(double mx, double my, int button) {
        if (!TbData.dummyReady) return false;
        for (int i = 0; i < 4; i++) if (Ui.inside(mx, my, tabX(i), tabY(), TABW, TABH)) {
            // Non-left clicks on a tab are swallowed without effect, and clicking the selected tab
            // only plays a click.
            if (button != 0) return true;
            if (i == TbData.dSel) { Ui.click(); return true; }
            // Switching tabs resets `focus` and reseeds an empty list with a default foe before
            // saving.
            TbData.dSel = i; focus = 0; ensureDummy(); TbData.saveDummies();
            Ui.chime(); Sfx.play("block.note_block.bell", 0.3F, 0.8F + i * 0.2F);
            fx.burst((float) mx, (float) my, 0xC25BFF, 12, 50);
            return true;
        }
        int n = TbData.foes().size();
        int slots = Math.min(6, n + (n < 6 ? 1 : 0));
        for (int i = 0; i < slots; i++) if (Ui.inside(mx, my, chipX(i), chipY(), CHW, CHH)) {
            // The "+" chip adds a foe based on the last one and focuses it: with n foes the new
            // one is at index n.
            if (i >= n) { if (button == 0) { resize(n + 1); focus = n; } return true; }
            if (button == 1) {
                // Removal keeps at least one foe and clamps `focus` to the new last index, n-2.
                if (n > 1) { TbData.foes().remove(i); focus = Math.max(0, Math.min(focus, n - 2));
                    TbData.saveDummies(); Ui.click(); Sfx.play("block.note_block.bass", 0.35F, 0.9F); }
                else Ui.deny();
                return true;
            }
            // Any other button on a foe chip selects it.
            focus = i; Ui.click(); fx.burst((float) mx, (float) my, 0xC25BFF, 8, 40); return true;
        }
        return false;
    }

    /**
     * Scrolling over minus, plus or the count box changes the foe count by one within 1..6. During
     * the transition, scrolling goes straight to the inherited handler.
     */
    @Override protected boolean scroll(double mx, double my, double amount) {
        if (startAt != 0) return super.scroll(mx, my, amount);
        if (over(mx, my, 0) || over(mx, my, 1) || Ui.inside(mx, my, px + 84 + BALLW + BALLGAP,
                rowY(), COUNTW, BALLH)) {
            int target = Math.max(1, Math.min(6, nf() + (amount > 0 ? 1 : -1)));
            if (target != nf()) resize(target);
            return true;
        }
        return super.scroll(mx, my, amount);
    }

    /**
     * Never below 1, so the count shows 1 and minus is disabled even when the list is briefly
     * empty.
     */
    private int nf() { return Math.max(1, TbData.foes().size()); }

    /**
     * On failure, it clears `ownAsked` and calls `askOwn()` again before refusing. On success, it
     * opens a fresh screen with -2 so `party()` holds.
     */
    private void usePartyTeam() {
        if (!TbData.buildParty()) {
            TbData.ownAsked = false;
            TbData.askOwn();
            Ui.deny();
            return;
        }
        Ui.chime();
        Sfx.play("block.note_block.chime", 0.3F, 1.2F);
        field_22787.method_1507(new TbArenaScreen(-2));
    }

    /**
     * Grows by appending a `method_10553()` result of the current last foe (of `defaultDummy()`
     * when empty) and shrinks from the end. Going from 2 to 4 adds two copies based on foe 2, and
     * `focus` is clamped afterwards.
     */
    private void resize(int target) {
        List<class_2487> l = TbData.foes();
        target = Math.max(1, Math.min(6, target));
        while (l.size() < target)
            l.add((l.isEmpty() ? TbData.defaultDummy() : l.get(l.size() - 1)).method_10553());
        while (l.size() > target) l.remove(l.size() - 1);
        focus = Math.max(0, Math.min(l.size() - 1, focus));
        TbData.saveDummies();
        countAt = System.currentTimeMillis();
        Sfx.play("block.note_block.chime", 0.16F, 0.7F + target * 0.12F);
        // Centres the burst on the minus, count and plus group: (36 + 32 + 4) / 2 = 36 px from its
        // left.
        fx.burst(px + 84 + (BALLW * 2 + COUNTW + BALLGAP * 2) / 2, rowY() + 10, 0xFFD166, 8, 44);
    }

    /**
     * Everything is swallowed during the transition. Otherwise the count row goes first, then foe
     * tabs and chips, then member cards, and finally the inherited handler.
     */
    @Override protected boolean click(double mx, double my, int button) {
        if (startAt != 0) return true;
        if (button == 0) {
            if (over(mx, my, 0)) { if (nf() > 1) resize(nf() - 1); else Ui.deny(); return true; }
            // Adding from the plus button also focuses the new last foe.
            if (over(mx, my, 1)) { if (nf() < 6) { resize(nf() + 1); focus = nf() - 1; } else Ui.deny(); return true; }
            if (over(mx, my, 2)) {
                class_2487 tm = team();
                // Opening the history needs a stored last result, a team and at least one foe.
                if (TbHistoryScreen.last != null && tm != null && !TbData.foes().isEmpty()) {
                    Ui.click();
                    field_22787.method_1507(new TbHistoryScreen(teamIdx, new ArrayList<>(TbData.foes()), tm));
                } else Ui.deny();
                return true;
            }
        }
        if (clickFoes(mx, my, button)) return true;
        class_2487 team = team();
        if (team != null) for (int i = 0; i < Math.min(6, mons(team).size()); i++)
            if (Ui.inside(mx, my, cx[i], cy[i], CW, CH)) {
                Ui.click(); fx.burst((float) mx, (float) my, accent, 10, 44);
                // Party team cards play the click and burst but refuse to open the editor.
                if (party()) { Ui.deny(); return true; }
                field_22787.method_1507(new TbEditScreen(teamIdx, i, true)); return true;
            }
        return super.click(mx, my, button);
    }
}
