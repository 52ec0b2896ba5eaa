// Stand-in for Cobblemon's RandomBattleAI: a random usable move, or a random healthy switch when forced.
package com.cobblemon.mod.common.battles.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.*;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import java.util.Random;

public class RandomBattleAI implements BattleAI {
    private final Random random = new Random();

    public RandomBattleAI() {}

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle, BattleSide aiSide,
                                         ShowdownMoveset moveset, boolean forceSwitch) {
        if (forceSwitch || moveset == null) return switchOut(active, random);
        List<InBattleMove> usable = usable(moveset);
        if (usable.isEmpty()) return new DefaultActionResponse();
        return new MoveActionResponse(usable.get(random.nextInt(usable.size())).getId(), target(aiSide), null);
    }

    static List<InBattleMove> usable(ShowdownMoveset moveset) {
        return moveset.getMoves().stream().filter(m -> !m.getDisabled() && m.getPp() > 0).toList();
    }

    /** The first occupied active slot of the other side. */
    static String target(BattleSide aiSide) {
        for (var a : aiSide.getOppositeSide().getActors())
            for (ActiveBattlePokemon ap : a.getActivePokemon()) if (ap.getBattlePokemon() != null) return ap.getPNX();
        return null;
    }

    /** A switch to a healthy benched Pokémon (random one if {@code random} is set, else the first). */
    static ShowdownActionResponse switchOut(ActiveBattlePokemon active, Random random) {
        List<BattlePokemon> bench = active.getActor().getPokemonList().stream()
                .filter(p -> p.getHealth() > 0 && active.getActor().getActivePokemon().stream().noneMatch(a -> a.getBattlePokemon() == p)).toList();
        if (bench.isEmpty()) return new DefaultActionResponse();
        return new SwitchActionResponse(bench.get(random == null ? 0 : random.nextInt(bench.size())).getUuid());
    }
}
