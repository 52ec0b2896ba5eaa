// Stand-in for Cobblemon's BattleActor: one participant of a battle, its Pokémon, active slots, pending request and chosen actions.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_5250;

public abstract class BattleActor {
    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;
    private final List<ActiveBattlePokemon> activePokemon = new ArrayList<>();
    private final List<ShowdownActionResponse> responses = new ArrayList<>();
    private PokemonBattle battle;
    private BattleSide side;
    private String showdownId = "";
    private ShowdownActionRequest request;
    private boolean mustChoose;

    public BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = pokemonList;
    }

    public UUID getUuid() { return uuid; }
    public List<BattlePokemon> getPokemonList() { return pokemonList; }
    public List<ActiveBattlePokemon> getActivePokemon() { return activePokemon; }
    public PokemonBattle getBattle() { return battle; }
    public BattleSide getSide() { return side; }
    public String getShowdownId() { return showdownId; }
    public ShowdownActionRequest getRequest() { return request; }
    public boolean getMustChoose() { return mustChoose; }
    public List<ShowdownActionResponse> getResponses() { return responses; }

    /** Stores the chosen actions, one per active slot; the battle acts once every actor chose. */
    public void setActionResponses(List<ShowdownActionResponse> actions) {
        responses.clear();
        responses.addAll(actions);
        mustChoose = false;
    }

    /** Engine hook (stand-in): joins the actor to a battle. */
    public void setup(PokemonBattle battle, BattleSide side, String showdownId) {
        this.battle = battle;
        this.side = side;
        this.showdownId = showdownId;
    }

    /** Engine hook (stand-in): a new request; the actor must choose again. */
    public void setRequest(ShowdownActionRequest request) {
        this.request = request;
        this.mustChoose = request != null;
        responses.clear();
    }

    public abstract ActorType getType();

    public abstract class_5250 getName();

    public abstract class_5250 nameOwned(String name);
}
