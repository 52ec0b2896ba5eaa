// Stand-in for Minecraft's RegistryKeys (intermediary class_7924): only what this mod calls.
package net.minecraft;

public final class class_7924 {
    /** WORLD. */
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.ofRegistry(class_2960.ofVanilla("dimension"));

    private class_7924() {
    }
}
