// Stand-in for Minecraft's Window (intermediary class_1041): a fixed 854x480 window at GUI scale 2.
package net.minecraft;

public final class class_1041 {
    /**
     * Fixed values; Minecraft's window reports its current, resizable size.
     */
    public static final int WIDTH = 854, HEIGHT = 480, SCALE = 2;

    public int method_4480() { return WIDTH; }

    public int method_4507() { return HEIGHT; }

    /** GUI-scaled width (stand-in name). */
    public int scaledWidth() { return WIDTH / SCALE; }

    /** GUI-scaled height (stand-in name). */
    public int scaledHeight() { return HEIGHT / SCALE; }
}
