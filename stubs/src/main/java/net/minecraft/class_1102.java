// Stand-in for Minecraft's AbstractSoundInstance (intermediary class_1102): keeps the sound's state.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    protected float field_5442 = 1f;
    protected class_1113.class_1114 field_5440;
    protected boolean field_5446;
    protected int field_5451;
    protected boolean field_18936;
    private final class_3414 sound;
    private final class_3419 category;

    /**
     * The random argument is ignored here; Minecraft's AbstractSoundInstance keeps it.
     */
    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this.sound = sound;
        this.category = category;
    }

    @Override public class_3414 sound() { return sound; }
    /** The category (stand-in name). */
    public class_3419 category() { return category; }
}
