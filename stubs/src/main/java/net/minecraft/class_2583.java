// Stand-in for Minecraft's Style (intermediary class_2583): colour and modifiers as a value object.
package net.minecraft;

import java.util.Objects;

/** Immutable style; null fields are unset (inherit from the parent text). */
public final class class_2583 {
    public static final class_2583 EMPTY = new class_2583(null, null, null, null, null, null);

    private final class_5251 color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;

    private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** getColor() (nullable). */
    public class_5251 method_10973() { return color; }

    /** withBold(Boolean). */
    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic, underlined, strikethrough, obfuscated); }

    /** withColor(int rgb). */
    public class_2583 method_36139(int rgb) { return withColor(class_5251.of(rgb)); }

    // ---- plain helpers (not intermediary) ----
    public class_2583 withColor(class_5251 c) { return new class_2583(c, bold, italic, underlined, strikethrough, obfuscated); }
    public class_2583 withItalic(Boolean b) { return new class_2583(color, bold, b, underlined, strikethrough, obfuscated); }
    public boolean bold() { return Boolean.TRUE.equals(bold); }
    public boolean italic() { return Boolean.TRUE.equals(italic); }
    public boolean underlined() { return Boolean.TRUE.equals(underlined); }
    public boolean strikethrough() { return Boolean.TRUE.equals(strikethrough); }
    public boolean obfuscated() { return Boolean.TRUE.equals(obfuscated); }

    /** Applies a formatting: a colour replaces the colour, a modifier switches it on. */
    public class_2583 withFormatting(class_124 f) {
        if (f.isColor()) return withColor(class_5251.of(f.colorValue));
        return switch (f) {
            case field_1067 -> method_10982(true);
            case field_1056 -> withItalic(true);
            default -> this;
        };
    }

    /** This style with unset fields taken from the parent. */
    public class_2583 withParent(class_2583 p) {
        return new class_2583(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
                underlined != null ? underlined : p.underlined, strikethrough != null ? strikethrough : p.strikethrough,
                obfuscated != null ? obfuscated : p.obfuscated);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + "}";
    }
}
