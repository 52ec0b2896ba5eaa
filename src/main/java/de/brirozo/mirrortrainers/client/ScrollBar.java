package de.brirozo.mirrortrainers.client;

import net.minecraft.class_332;

/**
 * A draggable, jump-to-click scrollbar for the list panels. Reports a scroll position and
 * lets the mouse drive it directly: click anywhere on the track to jump there, or grab the
 * thumb to drag.
 */
final class ScrollBar {
    private int x, y, h, total, visible;
    private boolean drag;
    private int grab;

    /** @param total full item count, @param visible how many fit, i.e. the scrollable range = total-visible. */
    void set(int x, int y, int h, int total, int visible) {
        this.x = x;
        this.y = y;
        this.h = h;
        this.total = total;
        this.visible = visible;
    }

    boolean active() {
        // The bar only exists when items overflow.
        return total > visible;
    }

    private int thumbH() {
        // Thumb size is proportional with a 14px floor. For h = 100, visible = 5 and total = 20 it
        // is 25px.
        return Math.max(14, h * visible / Math.max(1, total));
    }

    private int thumbY(int scroll) {
        // The scroll range 0..total - visible maps onto the track minus the thumb. max(1, …)
        // avoids dividing by zero.
        return y + (h - thumbH()) * scroll / Math.max(1, total - visible);
    }

    void draw(class_332 g, int scroll, int color) {
        if (!active()) return;
        g.method_25294(x, y, x + 4, y + h, 0x40FFFFFF); // track
        int ty = thumbY(scroll);
        g.method_25294(x, ty, x + 4, ty + thumbH(), drag ? 0xFFFFFFFF : color); // thumb
    }

    /** Grabs the thumb (centering it under the cursor on a track click) and returns the new scroll. */
    int press(double mx, double my, int scroll) {
        // The hit zone is widened 3px left and 4px right of the 4px track. -1 means not hit and
        // must be checked by the caller.
        if (!active() || mx < x - 3 || mx > x + 8 || my < y || my > y + h) return -1;
        int ty = thumbY(scroll), th = thumbH();
        drag = true;
        // Pressing on the thumb keeps the grab offset so it doesn't jump; a track press centres
        // the thumb on the cursor.
        grab = my >= ty && my <= ty + th ? (int) (my - ty) : th / 2;
        return to(my);
    }

    int to(double my) {
        int th = thumbH();
        double f = (my - grab - y) / Math.max(1, h - th);
        // The fraction is clamped to 0..1, then scaled. With total = 20 and visible = 5, halfway
        // gives 8.
        return (int) Math.round(Math.max(0, Math.min(1, f)) * (total - visible));
    }

    boolean dragging() {
        return drag;
    }

    void release() {
        drag = false;
    }
}
