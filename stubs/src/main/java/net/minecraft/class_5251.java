// Stand-in for Minecraft's TextColor (intermediary class_5251): only what this mod calls.
package net.minecraft;

public final class class_5251 {
    private final int rgb;

    private class_5251(int rgb) {
        this.rgb = rgb;
    }

    /** Plain factory (not intermediary). */
    public static class_5251 of(int rgb) {
        return new class_5251(rgb & 0xFFFFFF);
    }

    /** getRgb(): 0xRRGGBB. */
    public int method_27716() {
        return rgb;
    }

    @Override public boolean equals(Object o) { return o instanceof class_5251 c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    /**
     * Always a hex code, whereas Minecraft prints the name for named colours.
     */
    @Override public String toString() { return String.format("#%06X", rgb); }
}
