// Stand-in for Minecraft's WorldView (intermediary class_4538): only what this mod calls.
package net.minecraft;

public interface class_4538 {
    /** getRegistryManager(). */
    class_5455 method_30349();

    /** isClient(). */
    boolean method_8608();
}
