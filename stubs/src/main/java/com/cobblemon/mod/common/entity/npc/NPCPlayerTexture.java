// Stand-in for Cobblemon's NPCPlayerTexture: a player skin (PNG bytes) and its model type.
package com.cobblemon.mod.common.entity.npc;

public class NPCPlayerTexture {
    private final byte[] texture;
    private final NPCPlayerModelType model;

    public NPCPlayerTexture(byte[] texture, NPCPlayerModelType model) {
        this.texture = texture;
        this.model = model;
    }

    public byte[] getTexture() { return texture; }
    public NPCPlayerModelType getModel() { return model; }
}
