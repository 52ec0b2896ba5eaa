// Stand-in for Minecraft's EquipmentSlot (intermediary class_1304): main hand plus a plain OFFHAND.
package net.minecraft;

public enum class_1304 {
    /** MAINHAND */ field_6173,
    OFFHAND
}
