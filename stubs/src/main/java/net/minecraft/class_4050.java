// Stand-in for Minecraft's EntityPose (intermediary class_4050): only the constants this mod uses.
package net.minecraft;

public enum class_4050 {
    /** STANDING */ field_18076,
    /** CROUCHING */ field_18081
}
