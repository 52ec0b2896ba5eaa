// Stand-in for Minecraft's AbstractServerCommandSource (intermediary class_8839): only what this mod calls.
package net.minecraft;

public interface class_8839<T> {
    /** hasPermissionLevel(level). */
    boolean method_9259(int level);
}
