// Stand-in for Minecraft's OrderedText (intermediary class_5481): only what this mod calls.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    /** Visits every code point with its style; stops when the visitor returns false. */
    boolean accept(class_5224 visitor);
}
