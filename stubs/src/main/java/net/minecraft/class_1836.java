// Stand-in for Minecraft's TooltipType (intermediary class_1836): inert.
package net.minecraft;

/**
 * Has no ADVANCED constant, unlike Minecraft's TooltipType.
 */
public interface class_1836 {
    /** BASIC. */
    class_1837 field_41070 = new class_1837(false);

    /** TooltipType.Default. */
    record class_1837(boolean advanced) implements class_1836 {
    }
}
