// Stand-in for Minecraft's ClickableWidget (intermediary class_339): position, message, active/visible, click hit-test.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_6379 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private int x, y, w, h;
    private class_2561 message;
    private float alpha = 1f;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.w = width; this.h = height; this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** Called when a left click lands on the active, visible widget (stand-in name). */
    public void onClick(double mouseX, double mouseY) {}

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || !field_22764 || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        // No click sound plays here; Minecraft's widget plays its press sound before onClick.
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return field_22764 && mx >= x && my >= y && mx < x + w && my < y + h;
    }

    public void method_25355(class_2561 message) { this.message = message; }

    public class_2561 method_25369() { return message; }

    public void method_25350(float alpha) { this.alpha = alpha; }

    /** The alpha set by setAlpha (stand-in name). */
    public float widgetAlpha() { return alpha; }

    /**
     * The tooltip is dropped; Minecraft keeps it and shows it while the widget is hovered or
     * focused.
     */
    public void method_47400(class_7919 tooltip) { }

    @Override public void method_25365(boolean focused) { this.focused = focused; }
    public boolean method_25370() { return focused; }
    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return w; }
    public int method_25364() { return h; }
    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
}
