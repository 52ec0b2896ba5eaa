// Stand-in for Minecraft's Formatting (intermediary class_124): the constants this mod uses, in vanilla order.
package net.minecraft;

public enum class_124 {
    /** GOLD */ field_1065(0xFFAA00),
    /** GRAY */ field_1080(0xAAAAAA),
    /** DARK_GRAY */ field_1063(0x555555),
    /** GREEN */ field_1060(0x55FF55),
    /** AQUA */ field_1075(0x55FFFF),
    /** RED */ field_1061(0xFF5555),
    /** LIGHT_PURPLE */ field_1076(0xFF55FF),
    /** YELLOW */ field_1054(0xFFFF55),
    /** WHITE */ field_1068(0xFFFFFF),
    /** BOLD */ field_1067(null),
    /** ITALIC */ field_1056(null);

    /** 0xRRGGBB for colours, null for modifiers (plain, not intermediary). */
    public final Integer colorValue;

    class_124(Integer colorValue) {
        this.colorValue = colorValue;
    }

    public boolean isColor() {
        return colorValue != null;
    }
}
