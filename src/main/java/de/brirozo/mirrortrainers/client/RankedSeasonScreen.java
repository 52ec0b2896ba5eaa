/*
 * Shows the end-of-season summary for the season whose number appears in the title, built entirely
 * from the tag passed to the constructor. drawContent re-reads that tag every frame and draws the
 * following from top to bottom: the final rank enlarged in its own color, the Elo and win/loss
 * line, the reward state, and the next season with its start Elo. build adds a claim button only
 * when "Reward" is positive, plus a close button. The claim button sends "r_claim" and then
 * "r_open".
 */
package de.brirozo.mirrortrainers.client;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Season end screen: final rank, reward, and the reset to start Elo. */
public class RankedSeasonScreen extends GymScreenBase {

    /**
     * Server-supplied season result. Nothing is derived or cached from it, so every frame reads
     * "Rank", "Elo", "Reward" and the other fields directly.
     */
    private final class_2487 data;

    @Override
    protected String menuTrack() {
        return "mirrortrainers:music.menu_ranked";
    }

    public RankedSeasonScreen(class_2487 data) {
        // The season number fills the title's format argument, and 360 by 200 is the panel size
        // handed to the base screen.
        super(class_2561.method_43469("mirrortrainers.gui.season_over_title", data.method_10550("Season")), 360, 200);
        this.data = data;
        this.accent = 0xFFD700;
    }

    @Override
    protected void build() {
        // Both buttons share one row, 28 px above the panel's bottom edge.
        int by = py + ph - 28;
        // A reward of zero or less gives no claim button; drawContent uses the same test to choose
        // between the ready and none texts, so the button and the text always agree.
        if (data.method_10550("Reward") > 0) {
            class_2561 cl = class_2561.method_43469("mirrortrainers.gui.season_claim",
                    data.method_10550("Reward") + " " + data.method_10558("Label"))
                    .method_27692(class_124.field_1065);
            // The button is at least 150 px wide and grows to the label width plus 16; for
            // example, a 170 px label gives a 186 px button.
            method_37063(class_4185.method_46430(cl, b -> {
                // The claim is sent before the reopen request, so both messages go out in that
                // order from one click.
                send("r_claim");
                send("r_open");
            }).method_46434(px + 10, by, Math.max(150, field_22793.method_27525(cl) + 16), 20).method_46431());
        }
        // The close button is right-aligned: 80 px wide with a 10 px gap to the panel's right
        // edge.
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.close"), b -> method_25419())
                .method_46434(px + pw - 90, by, 80, 20).method_46431());
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float pt) {
        int cx = px + pw / 2;
        // The rank color is parsed from the "Color" hex string once per frame and is used only for
        // the enlarged rank text.
        int col = Ui.hex(data.method_10558("Color"));

        g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.season_over_sub").method_27692(class_124.field_1080),
                cx, py + 26, 0xAAAAAA);
        g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.season_final").method_27692(class_124.field_1080),
                cx, py + 46, 0xAAAAAA);

        // final rank, big, in its color
        var pose = g.method_51448();
        // The push/pop pair keeps the 2.2x scale from leaking into later draws. Translating to
        // (cx, py+58) before scaling makes text centered at 0,0 land centered on cx.
        pose.method_22903();
        pose.method_46416(cx, py + 58, 0);
        pose.method_22905(2.2f, 2.2f, 1f);
        g.method_27534(field_22793, class_2561.method_43470(data.method_10558("Rank"))
                .method_27694(s -> s.method_36139(col).method_10982(true)), 0, 0, 0xFFFFFF);
        pose.method_22909();

        // The Elo value, the localized Elo word and "wins / losses" are concatenated into one
        // centered line.
        g.method_27534(field_22793, class_2561.method_43470(data.method_10550("Elo") + " ")
                .method_10852(class_2561.method_43471("mirrortrainers.gui.elo"))
                .method_10852(class_2561.method_43470("  ·  " + data.method_10550("Wins") + " / " + data.method_10550("Losses"))),
                cx, py + 86, 0xFFFFFF);

        // The reward count is passed as an Integer format argument when positive; otherwise a
        // fixed none text is shown.
        class_2561 rw = data.method_10550("Reward") > 0
                ? class_2561.method_43469("mirrortrainers.gui.season_reward_ready", Integer.valueOf(data.method_10550("Reward")))
                        .method_27692(class_124.field_1065)
                : class_2561.method_43471("mirrortrainers.gui.season_reward_none").method_27692(class_124.field_1080);
        g.method_27534(field_22793, rw, cx, py + 108, 0xFFD966);
        if (data.method_10550("Reward") > 0)
            g.method_27534(field_22793, class_2561.method_43471("mirrortrainers.gui.season_collect")
                    .method_27692(class_124.field_1054), cx, py + 120, 0xFFFF55);

        // A 1 px divider line spans the panel minus 20 px margins, drawn in the accent color at
        // half alpha (128).
        g.method_25294(px + 20, py + 138, px + pw - 20, py + 139, Ui.argb(accent, 128));
        g.method_27534(field_22793, class_2561.method_43469("mirrortrainers.gui.season_next",
                data.method_10550("NextSeason"), data.method_10550("StartElo"))
                .method_27692(class_124.field_1075), cx, py + 148, 0x55FFFF);

    }
}
