// Stand-in for Minecraft's SoundInstance (intermediary class_1113): what a played sound is.
package net.minecraft;

public interface class_1113 {
    /** AttenuationType. */
    enum class_1114 { field_5478 }

    /** The sound event (stand-in name). */
    class_3414 sound();
}
