// Stand-in for Minecraft's Screen (intermediary class_437): children, focus, input routing, ESC closing, plain background.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_4069, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Called by MinecraftClient.setScreen: sets client, size and text renderer, clears the children, runs init(). */
    public final void initScreen(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {}

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T drawableElement) {
        drawables.add(drawableElement);
        children.add(drawableElement);
        return drawableElement;
    }

    protected void method_37066(class_364 child) {
        if (child instanceof class_4068 d) drawables.remove(d);
        children.remove(child);
        if (focused == child) focused = null;
    }

    protected void method_37067() {
        drawables.clear();
        children.clear();
        focused = null;
    }

    protected void method_48265(class_364 element) { method_25395(element); }

    @Override public List<? extends class_364> method_25396() { return children; }

    @Override public class_364 getFocused() { return focused; }

    @Override
    public void method_25395(class_364 element) {
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    @Override public boolean isDragging() { return dragging; }
    @Override public void setDragging(boolean dragging) { this.dragging = dragging; }
    @Override public void method_25365(boolean focused) { }

    /** Draws the drawable children in the order they were added. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 d : List.copyOf(drawables)) d.method_25394(context, mouseX, mouseY, delta);
    }

    /** A dark translucent wash over the whole screen. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
    }

    public boolean method_25421() { return true; }

    public boolean method_25422() { return true; }

    public void method_25393() {}

    public void method_25432() {}

    /**
     * Falls back to the global client when the screen was never initialised, whereas Minecraft's
     * close uses only the screen's own client.
     */
    public void method_25419() { (field_22787 != null ? field_22787 : class_310.method_1551()).method_1507(null); }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        // Tab and arrow-key focus navigation is absent here, unlike Minecraft's Screen.
        return class_4069.super.method_25404(keyCode, scanCode, modifiers);
    }

    /** hasShiftDown(): true while the console holds shift ({@code click X Y shift}). */
    public static boolean method_25442() { return host.ClientConsole.shiftDown(); }

    /** hasControlDown(): true while the console holds ctrl ({@code click X Y ctrl}). */
    public static boolean method_25441() { return host.ClientConsole.ctrlDown(); }
}
