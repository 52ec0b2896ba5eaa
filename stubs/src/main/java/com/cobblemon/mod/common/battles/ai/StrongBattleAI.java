// Stand-in for Cobblemon's StrongBattleAI: the strongest usable move (power, ×1.5 for its own type), no deeper play.
package com.cobblemon.mod.common.battles.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.*;

public class StrongBattleAI implements BattleAI {
    /**
     * The skill is ignored here; Cobblemon's StrongBattleAI uses it to decide how often it plays
     * its best choice.
     */
    public StrongBattleAI(int skill) {}

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle, BattleSide aiSide,
                                         ShowdownMoveset moveset, boolean forceSwitch) {
        if (forceSwitch || moveset == null) return RandomBattleAI.switchOut(active, null);
        InBattleMove best = null;
        double bestScore = -1;
        for (InBattleMove m : RandomBattleAI.usable(moveset)) {
            MoveTemplate t = Moves.getByName(m.getId());
            double score = t == null ? 0 : t.getPower();
            if (t != null && active.getBattlePokemon() != null)
                for (ElementalType type : active.getBattlePokemon().getEffectedPokemon().getTypes()) if (type == t.getElementalType()) score *= 1.5;
            if (score > bestScore) { bestScore = score; best = m; }
        }
        return best == null ? new DefaultActionResponse() : new MoveActionResponse(best.getId(), RandomBattleAI.target(aiSide), null);
    }
}
