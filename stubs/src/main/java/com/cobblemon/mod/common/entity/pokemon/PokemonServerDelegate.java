// Stand-in for Cobblemon's PokemonServerDelegate: server-side behaviour of a Pokémon entity (here: its death drops).
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.drops.LootDroppedEvent;

public class PokemonServerDelegate {
    private final PokemonEntity entity;

    public PokemonServerDelegate(PokemonEntity entity) { this.entity = entity; }

    public PokemonEntity getEntity() { return entity; }

    /** Posts LOOT_DROPPED; unless a handler cancels, "drops" by printing {@code [drop] <species>}. */
    public void doDeathDrops() {
        // No items reach the world here, unlike Cobblemon's delegate, which spawns the Pokémon's
        // drops.
        CobblemonEvents.LOOT_DROPPED.postThen(new LootDroppedEvent(entity),
                e -> host.Console.out("[drop] " + entity.getPokemon().getSpecies().getResourceIdentifier().method_12832()));
    }
}
