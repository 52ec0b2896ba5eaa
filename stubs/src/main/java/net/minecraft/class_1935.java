// Stand-in for Minecraft's ItemConvertible (intermediary class_1935).
package net.minecraft;

public interface class_1935 {
    /** Plain (not intermediary): the item. */
    class_1792 asItem();
}
