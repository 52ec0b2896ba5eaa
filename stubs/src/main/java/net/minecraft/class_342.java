// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): real editing (text, cursor, max length, listener, focus).
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> changedListener;
    private String suggestion;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    /** Sets the text (cut to the max length), puts the cursor at the end and tells the listener. */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
        changed();
    }

    public String method_1882() { return text; }

    public void method_1863(Consumer<String> changedListener) { this.changedListener = changedListener; }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, text.length());
            changed();
        }
    }

    public int method_1881() { return cursor; }

    public void method_1887(String suggestion) { this.suggestion = suggestion; }

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    /** Inserts at the cursor as far as the max length allows (stand-in name). */
    public void write(String s) {
        int room = maxLength - text.length();
        if (room <= 0 || s.isEmpty()) return;
        if (s.length() > room) s = s.substring(0, room);
        text = text.substring(0, cursor) + s + text.substring(cursor);
        cursor += s.length();
        changed();
    }

    private boolean editable() { return field_22764 && field_22763 && method_25370(); }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!editable() || chr < 32 || chr == 127 || chr == '§') return false;
        write(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!editable()) return false;
        switch (keyCode) {
            case 259 -> { // backspace
                // Removes one character even with Ctrl held; Minecraft erases a whole word then.
                if (cursor > 0) { text = text.substring(0, cursor - 1) + text.substring(cursor); cursor--; changed(); }
            }
            case 261 -> { // delete
                if (cursor < text.length()) { text = text.substring(0, cursor) + text.substring(cursor + 1); changed(); }
            }
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            case 86 -> { // Ctrl+V
                // Only Control counts here; Minecraft pastes with Command instead on macOS.
                if ((modifiers & 2) == 0) return false;
                write(class_310.method_1551().field_1774.getClipboard());
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!super.method_25402(mouseX, mouseY, button)) return false;
        // The cursor always goes to the end; Minecraft places it at the clicked character.
        cursor = text.length();
        return true;
    }

    /** Paints a dark box, the text (or the placeholder / suggestion in grey) and a cursor bar when focused. */
    @Override
    public void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.method_25294(x, y, x + w, y + h, 0xFF000000);
        int ty = y + (h - 8) / 2;
        if (text.isEmpty() && !method_25370() && placeholder != null) {
            g.method_51439(textRenderer, placeholder, x + 4, ty, 0xFF707070, true);
            return;
        }
        // The whole text is drawn from its start and may run past the box; Minecraft scrolls it to
        // keep the cursor in view.
        int end = g.method_51433(textRenderer, text, x + 4, ty, 0xFFE0E0E0, true);
        if (suggestion != null && !suggestion.isEmpty()) g.method_51433(textRenderer, suggestion, end, ty, 0xFF808080, true);
        if (method_25370()) {
            int cx = x + 4 + textRenderer.method_1727(text.substring(0, cursor));
            g.method_25294(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }
}
