// Stand-in for Cobblemon's LootDroppedEvent: a Pokémon entity is about to drop loot; cancel to stop it.
package com.cobblemon.mod.common.api.events.drops;

import com.cobblemon.mod.common.api.events.Cancelable;
import net.minecraft.class_1309;

public class LootDroppedEvent extends Cancelable {
    private final class_1309 entity;

    public LootDroppedEvent(class_1309 entity) { this.entity = entity; }

    public class_1309 getEntity() { return entity; }
}
