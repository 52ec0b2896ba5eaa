// Stand-in for Cobblemon's ShowdownActionResponse: one chosen action, checked with isValid before it is used.
package com.cobblemon.mod.common.battles;

public abstract class ShowdownActionResponse {
    public abstract boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet, boolean forceSwitch);

    public abstract String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet);
}
