// Stand-in for Minecraft's DefaultSkinHelper (intermediary class_1068): one default skin for everyone.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
    private static final class_8685 DEFAULT = new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png"));

    private class_1068() {}

    /**
     * Ignores uuid, which Minecraft uses to pick a skin.
     */
    public static class_8685 method_4648(UUID uuid) { return DEFAULT; }
}
