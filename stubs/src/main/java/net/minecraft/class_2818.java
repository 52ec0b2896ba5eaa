// Stand-in for Minecraft's WorldChunk (intermediary class_2818): inert, all chunks are always loaded.
package net.minecraft;

public class class_2818 {
    public final int x, z;

    public class_2818(int x, int z) {
        this.x = x;
        this.z = z;
    }
}
