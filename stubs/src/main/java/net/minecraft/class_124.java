// Stand-in for Minecraft's Formatting (intermediary class_124): the constants this mod uses, in vanilla order.
package net.minecraft;

public enum class_124 {
    /** GOLD */ field_1065('6', 0xFFAA00),
    /** GRAY */ field_1080('7', 0xAAAAAA),
    /** DARK_GRAY */ field_1063('8', 0x555555),
    /** GREEN */ field_1060('a', 0x55FF55),
    /** AQUA */ field_1075('b', 0x55FFFF),
    /** RED */ field_1061('c', 0xFF5555),
    /** LIGHT_PURPLE */ field_1076('d', 0xFF55FF),
    /** YELLOW */ field_1054('e', 0xFFFF55),
    /** WHITE */ field_1068('f', 0xFFFFFF),
    /** BOLD */ field_1067('l', null),
    /** ITALIC */ field_1056('o', null);

    /** Formatting code character (plain, not intermediary). */
    public final char code;
    /** 0xRRGGBB for colours, null for modifiers (plain, not intermediary). */
    public final Integer colorValue;

    class_124(char code, Integer colorValue) {
        this.code = code;
        this.colorValue = colorValue;
    }

    public boolean isColor() {
        return colorValue != null;
    }
}
