// Stand-in for Minecraft's SoundCategory (intermediary class_3419): inert, the constants this mod uses.
package net.minecraft;

public enum class_3419 {
    /** MUSIC */ field_15253,
    /** PLAYERS */ field_15248
}
