// Stand-in for Minecraft's StringVisitable (intermediary class_5348): only what this mod calls.
package net.minecraft;

public interface class_5348 {
    /** The flattened plain text. */
    String getString();
}
