// Stand-in for Minecraft's Style (intermediary class_2583): colour and modifiers as a value object.
package net.minecraft;

import java.util.Objects;

/** Immutable style; null fields are unset (inherit from the parent text). */
public final class class_2583 {
    public static final class_2583 EMPTY = new class_2583(null, null, null);

    private final class_5251 color;
    private final Boolean bold, italic;

    private class_2583(class_5251 color, Boolean bold, Boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    /** getColor() (nullable). */
    public class_5251 method_10973() { return color; }

    /** withBold(Boolean). */
    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic); }

    /** withColor(int rgb). */
    public class_2583 method_36139(int rgb) { return withColor(class_5251.of(rgb)); }

    // ---- plain helpers (not intermediary) ----
    public class_2583 withColor(class_5251 c) { return new class_2583(c, bold, italic); }
    public class_2583 withItalic(Boolean b) { return new class_2583(color, bold, b); }
    public boolean bold() { return Boolean.TRUE.equals(bold); }

    /** Applies a formatting: a colour replaces the colour, a modifier switches it on. */
    public class_2583 withFormatting(class_124 f) {
        if (f.isColor()) return withColor(class_5251.of(f.colorValue));
        return switch (f) {
            case field_1067 -> method_10982(true);
            case field_1056 -> withItalic(true);
            default -> this;
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + "}";
    }
}
