// Stand-in for Cobblemon's BattleEndedEvent: posted last when a battle ends, with how it ended.
package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.BattleEndResult;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

public class BattleEndedEvent {
    private final PokemonBattle battle;
    private final BattleEndResult result;
    private final BattleActor forfeitedBy;

    public BattleEndedEvent(PokemonBattle battle, BattleEndResult result, BattleActor forfeitedBy) {
        this.battle = battle; this.result = result; this.forfeitedBy = forfeitedBy;
    }

    public PokemonBattle getBattle() { return battle; }
    public BattleEndResult getResult() { return result; }
    public BattleActor getForfeitedBy() { return forfeitedBy; }
    public boolean getWasVictory() { return result == BattleEndResult.VICTORY; }
    public boolean getWasForfeit() { return result == BattleEndResult.FORFEIT; }
}
