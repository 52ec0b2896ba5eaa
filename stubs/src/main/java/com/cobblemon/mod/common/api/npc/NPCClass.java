// Stand-in for Cobblemon's NPCClass: an NPC preset, known by id.
package com.cobblemon.mod.common.api.npc;

import net.minecraft.class_2960;

public class NPCClass {
    private final class_2960 resourceIdentifier;

    public NPCClass(class_2960 resourceIdentifier) { this.resourceIdentifier = resourceIdentifier; }

    public class_2960 getResourceIdentifier() { return resourceIdentifier; }
    @Override public String toString() { return resourceIdentifier.toString(); }
}
