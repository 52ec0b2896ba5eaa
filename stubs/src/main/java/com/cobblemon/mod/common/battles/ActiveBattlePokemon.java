// Stand-in for Cobblemon's ActiveBattlePokemon: one active slot of an actor (p1a, p2b, …).
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class ActiveBattlePokemon {
    private final BattleActor actor;
    private final int slot;
    private BattlePokemon battlePokemon;

    public ActiveBattlePokemon(BattleActor actor, int slot) {
        this.actor = actor;
        this.slot = slot;
    }

    public BattleActor getActor() { return actor; }
    public PokemonBattle getBattle() { return actor.getBattle(); }
    public BattlePokemon getBattlePokemon() { return battlePokemon; }
    public void setBattlePokemon(BattlePokemon battlePokemon) { this.battlePokemon = battlePokemon; }
    public int getSlot() { return slot; }
    public String getPNX() { return actor.getShowdownId() + (char) ('a' + slot); }

    /** Showdown's "p1a: Name" form. */
    public String showdownRef() { return getPNX() + ": " + (battlePokemon == null ? "" : battlePokemon.getName()); }
}
