// Stand-in for Minecraft's CustomModelDataComponent (intermediary class_9280).
package net.minecraft;

/** value() is the intermediary record accessor comp_2382(). */
public record class_9280(int comp_2382) {
}
