// Stand-in for Cobblemon's SwitchActionResponse: send in another of the actor's Pokémon.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.UUID;

public class SwitchActionResponse extends ShowdownActionResponse {
    private final UUID newPokemonId;

    public SwitchActionResponse(UUID newPokemonId) { this.newPokemonId = newPokemonId; }

    public UUID getNewPokemonId() { return newPokemonId; }

    /** Valid when the Pokémon belongs to the actor, is healthy and not already active. */
    @Override
    public boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet, boolean forceSwitch) {
        for (BattlePokemon bp : activeBattlePokemon.getActor().getPokemonList()) {
            if (!bp.getUuid().equals(newPokemonId)) continue;
            return bp.getHealth() > 0 && activeBattlePokemon.getActor().getActivePokemon().stream().noneMatch(a -> a.getBattlePokemon() == bp);
        }
        return false;
    }

    @Override
    public String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet) {
        return "switch " + (activeBattlePokemon.getActor().getPokemonList().stream().map(BattlePokemon::getUuid).toList().indexOf(newPokemonId) + 1);
    }
}
