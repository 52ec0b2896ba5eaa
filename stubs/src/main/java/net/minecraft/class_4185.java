// Stand-in for Minecraft's ButtonWidget (intermediary class_4185): builder, press action on click, plain painting.
package net.minecraft;

public class class_4185 extends class_339 {
    /** PressAction: run when the button is clicked. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** Runs the press action (stand-in name). */
    public void onPress() { onPress.onPress(this); }

    @Override
    public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764 || !method_25370() || (keyCode != 257 && keyCode != 32 && keyCode != 335)) return false;
        onPress();
        return true;
    }

    /** Paints a plain box with the centred label; a button faded to (almost) nothing paints nothing. */
    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
        if (widgetAlpha() < 0.1f) return;
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        int a = Math.round(widgetAlpha() * 255) << 24;
        g.method_25294(x, y, x + w, y + h, a | (field_22763 ? 0x000000 : 0x202020));
        g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, a | (field_22763 ? 0x6C6C6C : 0x3A3A3A));
        class_327 tr = class_310.method_1551().field_1772;
        g.method_27534(tr, method_25369(), x + w / 2, y + (h - 8) / 2, a | (field_22763 ? 0xFFFFFF : 0xA0A0A0));
    }

    /** ButtonWidget.Builder. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, w = 150, h = 20;

        public class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.w = width; this.h = height;
            return this;
        }

        /**
         * The tooltip is ignored here, unlike Minecraft's builder, which stores it and shows it on
         * the built button.
         */
        public class_7840 method_46436(class_7919 tooltip) {
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, w, h, message, onPress);
        }
    }
}
