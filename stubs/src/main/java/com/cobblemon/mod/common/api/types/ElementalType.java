// Stand-in for Cobblemon's ElementalType: a type name and its cell in the type icon sheet.
package com.cobblemon.mod.common.api.types;

public class ElementalType {
    private final String name;
    private final int textureXMultiplier;

    public ElementalType(String name, int textureXMultiplier) {
        this.name = name;
        this.textureXMultiplier = textureXMultiplier;
    }

    public String getName() { return name; }
    /** Cell index in {@code cobblemon:textures/gui/types.png}. */
    public int getTextureXMultiplier() { return textureXMultiplier; }
    @Override public String toString() { return name; }
}
