// Stand-in for Minecraft's WorldChunk (intermediary class_2818): inert, all chunks are always loaded.
package net.minecraft;

/**
 * Empty here, unlike Minecraft's WorldChunk, which holds block data.
 */
public class class_2818 {
}
