// Stand-in for Cobblemon's AIBattleActor: an actor whose choices come from a BattleAI.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AIBattleActor extends BattleActor {
    private final BattleAI battleAI;

    public AIBattleActor(UUID gameId, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        super(gameId, pokemonList);
        this.battleAI = battleAI;
    }

    /** Asks the AI for one action per active slot of the pending request and stores them (the battle runs the turn on checkForInputDispatch). */
    public void onChoiceRequested() {
        if (getRequest() == null || getBattle() == null) return;
        List<ShowdownActionResponse> out = new ArrayList<>();
        List<ShowdownMoveset> sets = getRequest().getActive();
        for (int i = 0; i < getActivePokemon().size(); i++) {
            ActiveBattlePokemon active = getActivePokemon().get(i);
            ShowdownMoveset ms = i < sets.size() ? sets.get(i) : null;
            out.add(battleAI.choose(active, getBattle(), getSide(), ms, getRequest().forceSwitch(i)));
        }
        setActionResponses(out);
    }
}
