/*
 * Shows a centred modal with a title, a hint line and one text field, prefilled with start and
 * capped at max characters. Confirming by button, Enter or keypad Enter sends the key and the
 * field text as admin_set_text through GymScreenBase.send. Cancel or Escape sends admin_open
 * instead.
 */
package de.brirozo.mirrortrainers.client;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** One labelled text field in a small modal; OK sends the text to the server,
 *  cancel goes back to the admin menu. */
public class TextPromptScreen extends class_437 {

    private final class_2561 title, hint;
    private final String key, start;
    private final int max;
    private class_342 field;
    private int bx, by;
    private static final int W = 380, H = 108;

    public TextPromptScreen(class_2561 title, class_2561 hint, String key, String start, int max) {
        super(title);
        this.title = title;
        this.hint = hint;
        this.key = key;
        this.start = start;
        this.max = max;
    }

    @Override protected void method_25426() {
        // Centres the W × H box on the screen; every widget is placed relative to bx and by.
        bx = (field_22789 - W) / 2;
        by = (field_22790 - H) / 2;
        field = new class_342(field_22793, bx + 12, by + 38, W - 24, 18, class_2561.method_43473());
        field.method_1880(max);
        field.method_1852(start);
        method_37063(field);
        // Focuses the field at once so typing goes straight into it.
        method_48265(field);
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.prompt_ok"), b -> done())
                .method_46434(bx + W - 12 - 100, by + H - 28, 100, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("mirrortrainers.gui.prompt_cancel"), b -> cancel())
                .method_46434(bx + W - 12 - 208, by + H - 28, 100, 18).method_46431());
    }

    private void done() {
        class_2487 d = new class_2487();
        d.method_10582("Key", key);
        d.method_10582("Text", field.method_1882());
        GymScreenBase.send("admin_set_text", d);
    }

    private void cancel() { GymScreenBase.send("admin_open"); }

    /**
     * 257 and 335 are GLFW's Enter and keypad Enter, and 256 is Escape.
     */
    @Override public boolean method_25404(int key, int scan, int mods) {
        if (key == 257 || key == 335) { done(); return true; }
        if (key == 256) { cancel(); return true; } // Escape → back to the admin menu
        return super.method_25404(key, scan, mods);
    }

    /**
     * Returning false stops the base screen from closing itself on Escape, which method_25404
     * handles instead.
     */
    @Override public boolean method_25422() { return false; }

    @Override public void method_25394(class_332 g, int mx, int my, float dt) {
        // Draws the background first, then the frame and text; super draws the widgets last so
        // they sit on top.
        method_25420(g, mx, my, dt);
        g.method_25294(bx - 1, by - 1, bx + W + 1, by + H + 1, 0xFFFFB020);
        g.method_25294(bx, by, bx + W, by + H, 0xF0141828);
        g.method_51439(field_22793, title.method_27661().method_27692(class_124.field_1067), bx + 12, by + 10, 0xFFFFB020, true);
        // The hint is trimmed to the box width minus the 12-pixel margins on each side.
        g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(hint.getString(), W - 24)),
                bx + 12, by + 24, 0xFF9AA4C0, false);
        super.method_25394(g, mx, my, dt);
    }
}
