// Stand-in for Minecraft's PositionedSoundInstance (intermediary class_1109): a one-shot UI sound.
package net.minecraft;

public class class_1109 extends class_1102 {
    public class_1109(class_3414 sound, class_3419 category, float volume, float pitch) {
        // Pitch is dropped here, unlike Minecraft, which stores it.
        super(sound, category, null);
        this.field_5442 = volume;
    }

    /** A sound on the master channel, not attenuated. */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound, null, volume, pitch); // null = master
    }
}
