// Stand-in for Minecraft's RenderSystem: only what this mod calls; the shader colour tints the Java2D frame.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    /** Current shader colour (r, g, b, a), read by the DrawContext stand-in. */
    public static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};

    /**
     * This body is empty, and so is enableBlend's; Minecraft's versions pass these calls on to
     * OpenGL.
     */
    public static void clear(int mask, boolean getError) {}

    public static void enableBlend() {}

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }
}
