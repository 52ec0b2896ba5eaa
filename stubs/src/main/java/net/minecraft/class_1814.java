// Stand-in for Minecraft's Rarity (intermediary class_1814): only what this mod calls.
package net.minecraft;

/**
 * Only two constants exist here, whereas Minecraft's Rarity has four.
 */
public enum class_1814 {
    /** COMMON */ COMMON,
    /** RARE */ field_8903
}
