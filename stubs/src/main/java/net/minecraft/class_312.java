// Stand-in for Minecraft's Mouse (intermediary class_312): the last cursor position in window pixels.
package net.minecraft;

public class class_312 {
    private volatile double x, y;

    public double method_1603() { return x; }

    public double method_1604() { return y; }

    /** Moves the cursor, in window pixels (stand-in name). */
    public void moveTo(double x, double y) { this.x = x; this.y = y; }
}
