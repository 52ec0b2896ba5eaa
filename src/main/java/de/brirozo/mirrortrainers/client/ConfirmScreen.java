/*
 * Shows a confirmation dialog over a parent screen: the confirm button runs the supplied action
 * and then reopens the parent, while cancel and closing only reopen it. build places both buttons
 * along the panel's bottom edge using the base-class panel bounds; drawContent draws a pulsing
 * caution badge and the wrapped, centred message.
 */
package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Themed confirmation dialog for consequential actions. */
public class ConfirmScreen extends GymScreenBase {
    private final class_437 parent;
    private final String textKey;
    private final String yesKey;
    private final Runnable onYes;

    public ConfirmScreen(class_437 parent, int accent, String titleKey, String textKey, String yesKey, Runnable onYes) {
        super(class_2561.method_43471(titleKey), 300, 150);
        this.parent = parent;
        this.accent = 0xFFB020;                     // amber caution
        this.textKey = textKey;
        this.yesKey = yesKey;
        this.onYes = onYes;
    }

    @Override
    protected void build() {
        // Buttons are 20 px tall and sit 10 px above the panel's bottom; with ph 150 they span
        // py+120 to py+140.
        int by = py + ph - 30;
        // The action runs before the parent is reopened, so it still executes while this dialog is
        // the current screen.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43471(yesKey).method_27692(class_124.field_1065),
                b -> { onYes.run(); field_22787.method_1507(parent); })
                .method_46434(px + 14, by, 132, 20).method_46431());
        // With pw 300 this button starts at px+154, leaving an 8 px gap after the left one, which
        // ends at px+146.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.cancel"),
                b -> field_22787.method_1507(parent))
                .method_46434(px + pw - 14 - 132, by, 132, 20).method_46431());
    }

    @Override
    protected void drawContent(class_332 g, int mx, int my, float t) {
        int cx = px + pw / 2;
        int y0 = py + 34;
        // caution badge (procedural ⚠)
        float p = 0.5f + 0.5f * (float) Math.sin(t * 0.18f);
        // The pulse p swings between 0 and 1, so the badge border alpha ranges from 60 to 120.
        g.method_25294(cx - 13, y0 - 11, cx + 13, y0 + 13, Ui.argb(0xFFB020, (int) (60 + 60 * p)));
        g.method_25294(cx - 11, y0 - 9, cx + 11, y0 + 11, 0xFF1A1422);
        g.method_27534(this.field_22793,
                class_2561.method_43470("!").method_27695(new class_124[]{class_124.field_1065, class_124.field_1067}),
                cx, y0 - 4, 0xFFFFB020);

        List<String> lines = new ArrayList<>();
        // Wraps to pw-40, which is 260 px at the default width. Each line is rebuilt code point by
        // code point, so its styling is dropped before it is drawn centred 11 px apart.
        for (class_5481 ot : this.field_22793.method_1728(class_2561.method_43471(textKey), pw - 40)) {
            StringBuilder sb = new StringBuilder();
            ot.accept((i, st, cp) -> { sb.appendCodePoint(cp); return true; });
            lines.add(sb.toString());
        }
        int y = py + 56;
        for (String l : lines) {
            g.method_27534(this.field_22793, class_2561.method_43470(l), cx, y, 0xFFDDE3F0);
            y += 11;
        }
    }

    @Override
    public void method_25419() {
        // Escape returns to the parent without running the action.
        field_22787.method_1507(parent);
    }
}
