// Stand-in for Cobblemon's BattlePokemon: a Pokémon in battle (the original and the copy that fights).
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;

public class BattlePokemon {
    public static final Companion Companion = new Companion();

    private final Pokemon originalPokemon;
    private final Pokemon effectedPokemon;

    public BattlePokemon(Pokemon originalPokemon, Pokemon effectedPokemon) {
        this.originalPokemon = originalPokemon;
        this.effectedPokemon = effectedPokemon;
    }

    public BattlePokemon(Pokemon pokemon) { this(pokemon, pokemon); }

    public Pokemon getOriginalPokemon() { return originalPokemon; }
    public Pokemon getEffectedPokemon() { return effectedPokemon; }
    public UUID getUuid() { return effectedPokemon.getUuid(); }
    public int getHealth() { return effectedPokemon.getCurrentHealth(); }
    public int getMaxHealth() { return effectedPokemon.getMaxHealth(); }
    public PokemonEntity getEntity() { return effectedPokemon.getEntity(); }
    /**
     * Gives the display name as a plain String here; Cobblemon's BattlePokemon.getName returns a
     * text component.
     */
    public String getName() { return effectedPokemon.getDisplayName(false).getString(); }

    public static final class Companion {
        private Companion() {}

        /** A battle copy: a clone with its own UUID that fights in place of the original. */
        public BattlePokemon safeCopyOf(Pokemon pokemon) {
            Pokemon copy = pokemon.clone(true, null);
            copy.setBattleClone(true);
            return new BattlePokemon(pokemon, copy);
        }
    }
}
