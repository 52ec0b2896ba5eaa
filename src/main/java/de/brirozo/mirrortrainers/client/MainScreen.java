/*
 * Shows the player's own gym, reading every value from the tag passed to the constructor: type,
 * placement, enabled and team flags, coordinates, team list, vault amounts and two countdowns.
 * build() places the bottom button rows once. drawContent runs every frame and draws the icon, the
 * status card, the vault card and the six team rows, plus a PokeView preview of the member at sel.
 * It also refreshes the labels and enabled states of the take-back, vault and copy buttons from
 * timers measured since the screen opened. click checks the icon hit box first, then the team
 * rows, then defers to the base class; its hit boxes repeat the geometry used in drawContent.
 */
package de.brirozo.mirrortrainers.client;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.gym.GymTypes;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_746;

public class MainScreen extends GymScreenBase {

    /**
     * Never reassigned; countdowns subtract the time elapsed since opening instead of reading new
     * values from it.
     */
    private final class_2487 data;
    private final String type;

    @Override protected String menuTrack() { return MenuMusic.GYMS; }
    /**
     * Reference point for the TakeBackMs countdown in leftMs().
     */
    private final long openedAt;
    private class_4185 takeBack, copyBtn;

    /**
     * Starting at 0 means the copied label never shows before a click, since the current time
     * minus 0 is far above 1600.
     */
    private long copiedAt = 0;

    /**
     * Index of the team member shown in the preview; drawContent resets it to 0 when it points
     * past the end of the team.
     */
    private int sel = 0;

    /**
     * Shared by the vault-bar sparkles and the icon click bursts; drawContent reads fx.dt() once
     * per frame and passes the same value to fx.draw.
     */
    private final Sparks fx = new Sparks(110);

    /**
     * One hover easing value per team slot, from 0 to 1.
     */
    private final float[] rowHov = new float[6];

    /**
     * Index 0 belongs to the status card and index 1 to the vault card.
     */
    private final float[] cardHov = new float[2];

    /**
     * Moves cardHov[i] a quarter of the way toward 1 or 0 on each call, so the glow fades over
     * several frames; below 0.03 nothing is drawn. Otherwise it draws a 1-px border with alpha
     * 200*k and a 10-px sheen that sweeps across the card.
     */
    private void cardGlow(class_332 g, int i, int x, int y, int w, int h, int rgb, boolean hover, float t) {
        cardHov[i] += ((hover ? 1f : 0f) - cardHov[i]) * 0.25f;
        float k = cardHov[i];
        if (k < 0.03f) { return; }
        g.method_25294(x - 1, y - 1, x + w + 1, y,     Ui.argb(rgb, (int) (200 * k)));
        g.method_25294(x - 1, y + h, x + w + 1, y + h + 1, Ui.argb(rgb, (int) (200 * k)));
        g.method_25294(x - 1, y,     x,         y + h, Ui.argb(rgb, (int) (200 * k)));
        g.method_25294(x + w, y,     x + w + 1, y + h, Ui.argb(rgb, (int) (200 * k)));
        // The sheen starts 12 px left of the card and wraps after w+24 px of 2t; with w=94 and
        // t=20, bx = x+40-12 = x+28. It is clipped to the card below.
        int bx = x + (int) ((t * 2f) % (w + 24)) - 12;
        int a1 = Math.max(x, bx), a2 = Math.min(x + w, bx + 10);
        if (a2 > a1) { g.method_25294(a1, y, a2, y + h, Ui.argb(0xFFFFFF, (int) (34 * k))); }
    }

    public MainScreen(class_2487 data) {
        // Title key and a 474x250 panel size go to the base screen.
        super(class_2561.method_43471("mirrortrainers.gui.main_title"), 474, 250);
        this.openedAt = System.currentTimeMillis();
        this.data = data;
        this.type = data.method_10558("Type");
        this.accent = GymTypes.color(type);
    }
    /**
     * Remaining take-back wait, clamped at 0; e.g. TakeBackMs 5000 opened 2000 ms ago gives 3000.
     */
    private long leftMs() {
        return Math.max(0, data.method_10537("TakeBackMs") - (System.currentTimeMillis() - openedAt));
    }

    @Override
    protected void build() {
        // Bottom button row sits 28 px above the panel's lower edge; the upper row is 24 px
        // higher.
        int by = py + ph - 28;
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("mirrortrainers.gui.edit_team").method_27692(class_124.field_1075),
                        b -> send("team_candidates"))
                .method_46434(px + 10, by - 24, 112, 20).method_46431());
        // Sends take_back only through the confirm screen's yes action; this screen is passed to
        // it.
        takeBack = method_37063(class_4185.method_46430(
                class_2561.method_43471("mirrortrainers.gui.take_back"), b -> {
                    Ui.click();
                    field_22787.method_1507(new ConfirmScreen(this, accent,
                            "mirrortrainers.gui.confirm_take_title", "mirrortrainers.gui.confirm_take_text",
                            "mirrortrainers.gui.confirm_take_yes", () -> send("take_back")));
                }).method_46434(px + 128, by - 24, 124, 20).method_46431());
        method_37063(class_4185.method_46430(
                class_2561.method_43471("mirrortrainers.gui.change_type"), b -> {
                    Ui.click();
                    field_22787.method_1507(new PickTypeScreen(true, type));
                }).method_46434(px + 258, by - 24, 112, 20).method_46431());

        // Label and enabled state are overwritten every frame in drawContent while the flag set
        // from VaultOn is true.
        vaultBtn = method_37063(class_4185.method_46430(
                class_2561.method_43471("mirrortrainers.gui.vault_collect"),
                b -> send("collect_vault")).method_46434(px + 376, by - 24, 88, 20).method_46431());
        vaultBtn.field_22764 = data.method_10577("VaultOn");
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.back"),
                b -> field_22787.method_1507(new HubScreen(true))).method_46434(px + 10, by, 112, 20).method_46431());
        boolean hasPos = data.method_10577("Placed");
        // Copies the coordinates as "X Y Z", e.g. "120 64 -30", and stamps copiedAt for the label
        // swap.
        copyBtn = method_37063(class_4185.method_46430(
                class_2561.method_43471("mirrortrainers.gui.copy_coords").method_27692(class_124.field_1076),
                b -> {
                    if (field_22787 != null) {
                        field_22787.field_1774.method_1455(
                                data.method_10550("X") + " " + data.method_10550("Y") + " " + data.method_10550("Z"));
                    }
                    copiedAt = System.currentTimeMillis();
                    Ui.chime();
                }).method_46434(px + 128, by, 124, 20).method_46431());
        // Copy is only enabled when the clone is placed.
        copyBtn.field_22763 = hasPos;
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.close"),
                b -> method_25419()).method_46434(px + 258, by, 112, 20).method_46431());
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        float dt = fx.dt();
        // Shows the copied label for 1600 ms after a copy, then switches back.
        if (copyBtn != null) {
            copyBtn.method_25355(System.currentTimeMillis() - copiedAt < 1600
                    ? class_2561.method_43471("mirrortrainers.gui.copied").method_27692(class_124.field_1060)
                    : class_2561.method_43471("mirrortrainers.gui.copy_coords").method_27692(class_124.field_1076));
        }

        // Left column is 94 px wide; the 72 px icon is centred, so icx = lx + 11, which is the
        // offset click() uses.
        int colW = 94, lx = px + 10, isz = 72;
        int icx = lx + (colW - isz) / 2, icy = py + 22;
        // punch is 1 right after an icon click and falls linearly to 0 over 260 ms, scaling the
        // icon by up to 1.14.
        float punch = Math.max(0, 1f - (System.currentTimeMillis() - iconPunchMs) / 260f);
        float bob = (float) (Math.sin(t * 0.12f) * 2.5);

        for (int k = 0; k < 10; k++) {
            // 0.6283 is 2π/10, so the ten dots are spaced evenly on an ellipse with radii 46 and
            // 40.
            float ang = t * 0.045f + k * 0.6283f;
            float ox = icx + isz / 2f + (float) Math.cos(ang) * 46;
            float oy = icy + isz / 2f + (float) Math.sin(ang) * 40 + bob * 0.5f;
            // Alpha oscillates between 64 and 176.
            int al = (int) (64 + 112 * (0.5 + 0.5 * Math.sin(t * 0.2f + k)));
            g.method_51448().method_22903();
            // Translating by the fractional part keeps sub-pixel motion smooth while the fill call
            // takes whole pixels.
            g.method_51448().method_46416(ox - (int) ox, oy - (int) oy, 0);
            g.method_25294((int) ox, (int) oy, (int) ox + 2, (int) oy + 2, Ui.argb(accent, al));
            g.method_51448().method_22909();
        }

        g.method_51448().method_22903();
        g.method_51448().method_46416(icx + isz / 2f, icy + isz / 2f + bob, 0);
        float isc = 1f + 0.14f * punch;
        g.method_51448().method_22905(isc, isc, 1f);
        Ui.typeIcon(g, type, -isz / 2, -isz / 2, isz);
        g.method_51448().method_22909();

        String title = Ui.cap(type) + " Gym";
        g.method_51448().method_22903();
        g.method_51448().method_46416(lx + colW / 2f, py + 98, 0);
        g.method_51448().method_22905(1.15f, 1.15f, 1f);
        g.method_27534(field_22793,
                class_2561.method_43470(title).method_27694(s -> s.method_36139(accent).method_10982(true)), 0, 0, 0xFFFFFF);
        g.method_51448().method_22909();
        // Underline width is the scaled title width capped at colW, then pulsed between 70% and
        // 100% of that.
        int uw = (int) (Math.min(colW, field_22793.method_1727(title) * 1.15f) * (0.85f + 0.15f * Math.sin(t * 0.1f)));
        g.method_25294(lx + colW / 2 - uw / 2, py + 110, lx + colW / 2 + uw / 2, py + 111, Ui.argb(accent, 176));
        String leader = class_2561.method_43469("mirrortrainers.gui.gym_leader",
                field_22787 != null && field_22787.field_1724 != null ? field_22787.field_1724.method_5477().getString() : "").getString();
        Ui.fitCentered(g, field_22793, leader, lx + colW / 2, py + 114, colW, 0xFF8890A8, false);

        // Status priority is disabled, then needs team, then placed, then not placed; only the
        // last one sets a hint line.
        boolean placed = data.method_10577("Placed"), needs = data.method_10577("NeedsTeam"), off = !data.method_10577("Enabled");
        int sy = py + 125;
        int sc; String head, sub = "";
        if (off)        { sc = 0xFF5555; head = class_2561.method_43471("mirrortrainers.gui.gym_off").getString(); }
        else if (needs) { sc = 0xFFD166; head = class_2561.method_43471("mirrortrainers.gui.needs_team").getString(); }
        else if (placed){ sc = 0x3DDC84; head = class_2561.method_43471("mirrortrainers.gui.clone_placed").getString(); }
        else            { sc = 0x8890A8; head = class_2561.method_43471("mirrortrainers.gui.clone_not_placed").getString();
                          sub = class_2561.method_43471("mirrortrainers.gui.clone_hint").getString(); }
        g.method_25294(lx - 1, sy - 1, lx + colW + 1, sy + 27, Ui.argb(sc, 112));
        g.method_25294(lx, sy, lx + colW, sy + 26, 0xFF141A2C);
        g.method_25294(lx, sy, lx + 2,    sy + 26, Ui.argb(sc, 255));

        cardGlow(g, 0, lx, sy, colW, 26, sc, Ui.inside(mx, my, lx, sy, colW, 26), t);

        // Pulsing status dot with an expanding ring while the clone is active
        int dotA = (placed && !off) ? (int) (160 + 95 * Math.sin(t * 0.25f)) : 255;
        g.method_25294(lx + 7, sy + 5, lx + 12, sy + 10, Ui.argb(sc, Math.max(64, Math.min(255, dotA))));
        if (placed && !off) {
            // Ring grows from 0 to 7 px and its alpha drops by 16 per step, from 128.
            int ring = (int) ((t * 0.5f) % 8);
            g.method_25294(lx + 9 - ring / 2 - 1, sy + 7 - ring / 2 - 1,
                    lx + 9 + ring / 2 + 2, sy + 7 - ring / 2, Ui.argb(sc, Math.max(0, 128 - ring * 16)));
        }
        // Heading width is limited to colW - 22 so it clears the dot at the left.
        g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(head, colW - 22)),
                lx + 16, sy + 4, Ui.argb(sc, 255) | 0xFF000000, true);

        // Coordinates appear only for a placed, enabled gym whose team is ready.
        if (placed && !off && !needs) {
            String[] lb = {"X", "Y", "Z"}; int[] lc = {0xFF6B6B, 0x6BE08A, 0x6BA8FF};
            int[] val = {data.method_10550("X"), data.method_10550("Y"), data.method_10550("Z")};

            // Shrink the coordinate line so it fits the card width
            int total = 0;
            for (int k = 0; k < 3; k++) {
                total += field_22793.method_1727(lb[k]) + 2 + field_22793.method_1727(String.valueOf(val[k])) + (k < 2 ? 5 : 0);
            }
            // ks shrinks but never enlarges; e.g. total 100 gives ks = 80/100 = 0.8. Math.max(1,
            // total) avoids dividing by zero.
            float ks = Math.min(1f, (float) (colW - 14) / Math.max(1, total));

            g.method_51448().method_22903();

            // Shifting down by (1-ks)*4 keeps smaller text roughly centred in the line.
            g.method_51448().method_46416(lx + 7, sy + 15 + (1f - ks) * 4f, 0);
            g.method_51448().method_22905(ks, ks, 1f);
            int cx = 0;
            for (int k = 0; k < 3; k++) {
                g.method_51439(field_22793, class_2561.method_43470(lb[k]), cx, 0, 0xFF000000 | lc[k], false);
                cx += field_22793.method_1727(lb[k]) + 2;
                String v = String.valueOf(val[k]);
                g.method_51439(field_22793, class_2561.method_43470(v), cx, 0, 0xFFDDE3F0, false);
                cx += field_22793.method_1727(v) + 5;
            }
            g.method_51448().method_22909();
        } else if (!sub.isEmpty()) {
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(sub, colW - 12)),
                    lx + 7, sy + 15, 0xFF8890A8, false);
        }

        if (data.method_10577("VaultOn")) {
            int vy = py + 162, vh = 28;
            long va = data.method_10537("Vault");
            // VaultMax is floored at 1 for the division; e.g. 750 of 1000 gives fill 0.75 and,
            // with bw 84, a 63 px bar.
            int vmax = Math.max(1, data.method_10550("VaultMax"));
            float fill = Math.max(0f, Math.min(1f, (float) va / vmax));
            boolean full = va >= vmax;
            // When the vault is full the border alpha pulses between 112 and 191.
            g.method_25294(lx - 1, vy - 1, lx + colW + 1, vy + vh + 1,
                    Ui.argb(0xFFD166, 112 + (full ? (int) (79 * (0.5 + 0.5 * Math.sin(t * 0.3f))) : 0)));
            g.method_25294(lx, vy, lx + colW, vy + vh, 0xFF141A2C);
            g.method_25294(lx, vy, lx + 2,    vy + vh, 0xFFFFD166);
            cardGlow(g, 1, lx, vy, colW, vh, 0xFFD166, Ui.inside(mx, my, lx, vy, colW, vh), t);
            Ui.coin(g, lx + 11, vy + 7, t);
            g.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.vault").method_27692(class_124.field_1065),
                    lx + 20, vy + 3, 0xFFFFD700, true);
            if (full) {
                String fl = class_2561.method_43471("mirrortrainers.gui.vault_full").getString();
                g.method_51439(field_22793, class_2561.method_43470(fl), lx + colW - 4 - field_22793.method_1727(fl), vy + 3, 0xFFFF5555, true);
            }
            g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(
                            String.format("%,d / %,d", va, vmax), colW - 8)),
                    lx + 6, vy + 14, 0xFFFFE9A0, false);
            int bx0 = lx + 5, bw = colW - 10;
            int bwFill = Math.round(bw * fill);
            g.method_25294(bx0, vy + 23, bx0 + bw, vy + 26, 0xFF2A3045);
            if (bwFill > 0) {
                g.method_25296(bx0, vy + 23, bx0 + bwFill, vy + 26, 0xFFFFE680, 0xFFE0A000);
                // Sheen band sweeps only over the filled part of the bar.
                int sh = bx0 + (int) ((t * 1.8f) % (bw + 16)) - 8;
                int s1 = Math.max(bx0, sh), s2 = Math.min(bx0 + bwFill, sh + 7);
                if (s2 > s1) { g.method_25294(s1, vy + 23, s2, vy + 26, 0x77FFFFFF); }
                // Spark chance scales with dt, at 6 times dt when full and 2.5 times dt otherwise,
                // so the rate does not depend on frame count.
                if (Math.random() < dt * (full ? 6f : 2.5f)) {
                    fx.emit(bx0 + (float) Math.random() * bwFill, vy + 22,
                            0, -16 - (float) Math.random() * 14, 1.0f, 1.1f, -4f, 0xFFD700, 2);
                }
            }
        }

        // Drawn after the vault card so particles, including icon bursts, appear on top of it.
        fx.draw(g, dt);

        int tx = px + 110, tyy = py + 30, lw = 150;
        // 10 is the NBT compound type id; entries of other types are not returned in this list.
        class_2499 team = data.method_10554("Team", 10);
        g.method_51439(field_22793, class_2561.method_43471("mirrortrainers.gui.team").method_27692(class_124.field_1075),
                tx, tyy - 2, 0x55FFFF, true);
        String cnt = team.size() + " / 6";
        g.method_51439(field_22793, class_2561.method_43470(cnt), tx + lw - field_22793.method_1727(cnt), tyy - 2,
                team.size() >= 6 ? 0xFF6CFF9A : 0xFFAAB6D4, true);

        // Frame-rate-independent easing factor; dt 0.05 gives 1 - e^-0.8 ≈ 0.55.
        float rowEase = 1f - (float) Math.exp(-dt * 16f);
        for (int i = 0; i < 6; i++) {
            int y = tyy + 12 + i * 20;
            boolean has = i < team.size();
            boolean hover = Ui.inside(mx, my, tx, y, lw, 18);
            rowHov[i] += ((hover ? 1f : 0f) - rowHov[i]) * rowEase;
            float h = rowHov[i];
            // Slide-in: row i starts 16 px to the right and reaches 0 at t = 2i + 16/3; e.g. row 2
            // is at 16 when t=4 and at 4 when t=8.
            float slide = Math.max(0, 16 - (t - i * 2) * 3);
            g.method_51448().method_22903();
            g.method_51448().method_46416(slide + h * 2f, 0, 0);
            if (has) {
                // Selected row uses stronger gradient and bar alpha that do not depend on hover.
                boolean on = i == sel;
                g.method_25294(tx, y, tx + lw, y + 18, 0xFF181E32);
                g.method_25296(tx, y, tx + lw, y + 18,
                        Ui.argb(accent, on ? 128 : (int) (20 + 52 * h)),
                        Ui.argb(accent, on ? 48 : 4));
                g.method_25294(tx, y, tx + (on ? 3 : 2), y + 18,
                        Ui.argb(accent, on ? 255 : (int) (80 + 144 * h)));
                if (h > 0.05f) {
                    int bx = tx + (int) ((t * 2.2f + i * 9) % (lw + 24)) - 12;
                    int a1 = Math.max(tx, bx), a2 = Math.min(tx + lw, bx + 10);
                    if (a2 > a1) { g.method_25294(a1, y, a2, y + 18, Ui.argb(0xFFFFFF, (int) (30 * h))); }
                }
                class_2487 m = team.method_10602(i);
                g.method_51439(field_22793, class_2561.method_43470(String.valueOf(i + 1)), tx + 7, y + 5,
                        Ui.argb(accent, on ? 255 : 170) | 0xFF000000, true);
                String lvs = "Lv." + m.method_10550("Level") + (m.method_10577("Shiny") ? " \u2605" : "");
                // Space for the name after reserving 56 px for the number and type icons, plus the
                // level text and a 6 px gap.
                int availN = lw - 56 - field_22793.method_1727(lvs) - 6;
                String nmS = m.method_10558("Name");
                // Name scale is between 0.6 and 1. With availN 60, width 80 gives kk 0.75, which
                // fits exactly; width 120 gives 0.6, which is still 72 px, so the name is trimmed
                // to 96 px plus an ellipsis.
                float kk = Math.max(0.6f, Math.min(1f, (float) availN / Math.max(1, field_22793.method_1727(nmS))));
                if (field_22793.method_1727(nmS) * kk > availN) {
                    nmS = field_22793.method_27523(nmS, (int) (availN / kk) - 4) + "\u2026";
                }
                g.method_51448().method_22903();
                g.method_51448().method_46416(tx + 17, y + 5 + (1f - kk) * 4f, 0);
                g.method_51448().method_22905(kk, kk, 1f);
                g.method_51439(field_22793, class_2561.method_43470(nmS), 0, 0, 0xFFFFFFFF, true);
                g.method_51448().method_22909();
                // Level text follows the scaled name width plus 5 px.
                g.method_51439(field_22793, class_2561.method_43470(lvs), tx + 17 + (int) (field_22793.method_1727(nmS) * kk) + 5, y + 5, 0xFFFFD966, true);
                int ix = tx + lw - 2;
                // Type icons are laid out right to left, starting with the last type
                String[] types = m.method_10558("Types").split(",");
                // Unknown type ids are skipped, and each drawn icon moves the cursor 17 px left.
                for (int k = types.length - 1; k >= 0; k--) {
                    if (GymTypes.valid(types[k])) { ix -= 17; Ui.typeIcon(g, types[k], ix, y + 1, 16); }
                }
            } else {
                g.method_25294(tx, y, tx + lw, y + 18, 0x40202030);
                g.method_25294(tx, y, tx + 2,  y + 18, 0x30FFFFFF);
                g.method_51439(field_22793, class_2561.method_43470("+ " + class_2561.method_43471("mirrortrainers.gui.empty_slot").getString()),
                        tx + 7, y + 5, Ui.argb(0x8890A8, (int) (110 + 120 * h)), false);
            }
            g.method_51448().method_22909();
        }

        if (team.size() > 0) {
            // Team can shrink between frames, so sel is reset before indexing.
            if (sel >= team.size()) { sel = 0; }
            // Preview occupies a 196 px wide area at the panel's right side.
            PokeView.draw(g, team.method_10602(sel), px + pw - 10 - 196, py + 30, t, accent);
        }

        if (vaultBtn != null && vaultBtn.field_22764) {
            // Vault wait is measured from vaultOpened. The button is enabled only when there is
            // something to collect and the wait is over. The label shows empty, the remaining
            // time, or the collect amount, in that order of checks.
            long vl = Math.max(0, data.method_10537("VaultLeftMs") - (System.currentTimeMillis() - vaultOpened));
            boolean has = data.method_10537("Vault") > 0;
            vaultBtn.field_22763 = has && vl <= 0;
            vaultBtn.method_25355(!has ? class_2561.method_43471("mirrortrainers.gui.vault_empty")
                    : vl > 0 ? class_2561.method_43469("mirrortrainers.gui.vault_in", formatTime(vl))
                    : class_2561.method_43469("mirrortrainers.gui.vault_collect",
                    String.format("%,d", data.method_10537("Vault"))));
        }
        long left = leftMs();
        // Take-back is enabled only once the clone is placed and leftMs() reaches 0.
        takeBack.field_22763 = placed && left <= 0;
        takeBack.method_25355(placed && left > 0
                ? class_2561.method_43469("mirrortrainers.gui.take_back_in", formatTime(left))
                : class_2561.method_43471("mirrortrainers.gui.take_back"));
    }

    /**
     * Set by the field initializer, before the constructor body sets openedAt.
     */
    private final long vaultOpened = System.currentTimeMillis();
    private class_4185 vaultBtn;

    /**
     * Click-streak state for the gym icon.
     */
    private int iconClicks;
    private long iconLastMs;
    private long iconPunchMs;

    @Override
    protected boolean click(double mx, double my, int button) {
        // Clicking the gym icon; five quick clicks in a row trigger a bigger burst
        if (Ui.inside(mx, my, px + 10 + 11, py + 22, 72, 72)) {
            long now = System.currentTimeMillis();
            iconPunchMs = now;
            // Gaps over 1300 ms restart the streak at 1.
            iconClicks = (now - iconLastMs > 1300) ? 1 : iconClicks + 1;
            iconLastMs = now;
            class_746 pl = class_310.method_1551().field_1724;
            float cx = px + 10 + 47, cy = py + 58;
            // The fifth click resets the streak, plays two sounds and fires four bursts that
            // alternate between the accent colour and white.
            if (iconClicks >= 5) {
                iconClicks = 0;
                if (pl != null) {
                    pl.method_5783(MirrorTrainers.R_REWARD, 0.8f, 1.1f);
                    pl.method_5783(MirrorTrainers.R_CARD, 0.6f, 1.5f);
                }
                for (int k = 0; k < 4; k++) {
                    fx.burst(cx, cy, k % 2 == 0 ? accent : 0xFFFFFF, 18, 80f + k * 14f);
                }
            } else {
                // Pitch rises with the streak: 0.8 + 0.13n, e.g. 1.32 on the fourth click.
                if (pl != null) { pl.method_5783(MirrorTrainers.R_TICK, 0.4f, 0.8f + 0.13f * iconClicks); }
                fx.burst(cx, cy, accent, 6, 40f);
            }
            return true;
        }
        int size = data.method_10554("Team", 10).size();
        for (int i = 0; i < 6; i++) {
            // Row boxes at py + 42 + 20i equal tyy + 12 + 20i in drawContent. A filled slot
            // selects that member; an empty slot sends team_candidates like the edit-team button.
            if (Ui.inside(mx, my, px + 110, py + 42 + i * 20, 150, 18)) {
                Ui.click();
                if (i < size) { sel = i; } else { send("team_candidates"); }
                return true;
            }
        }
        return super.click(mx, my, button);
    }

    private static String formatTime(long ms) {
        // Rounds up to whole seconds, so 1 ms shows "0m 01s". 3 661 000 ms becomes 3661 s, shown
        // as "1h 01m" with the seconds dropped.
        long sec = (ms + 999) / 1000;
        long h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
        return h > 0 ? String.format("%dh %02dm", h, m) : String.format("%dm %02ds", m, s);
    }
}
