// Stand-in for Minecraft's Inventory (intermediary class_1263): only what this mod calls.
package net.minecraft;

public interface class_1263 {
    /** size(). */
    int method_5439();

    /** getStack(slot). */
    class_1799 method_5438(int slot);
}
