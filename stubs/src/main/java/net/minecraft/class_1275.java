// Stand-in for Minecraft's Nameable (intermediary class_1275): only what this mod calls.
package net.minecraft;

public interface class_1275 {
    /** getName(). */
    class_2561 method_5477();

    /** getDisplayName(). */
    default class_2561 method_5476() {
        return method_5477();
    }
}
