// Stand-in for Minecraft's SkinTextures (intermediary class_8685): only carried around; skins are not drawn.
package net.minecraft;

public final class class_8685 {
    /** The skin texture id (stand-in). */
    public final class_2960 texture;

    public class_8685(class_2960 texture) { this.texture = texture; }
}
