// Stand-in for Cobblemon's DefaultActionResponse: let the battle pick (first usable move).
package com.cobblemon.mod.common.battles;

public class DefaultActionResponse extends ShowdownActionResponse {
    public DefaultActionResponse() {}

    @Override
    public boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet, boolean forceSwitch) { return true; }

    @Override
    public String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet) { return "default"; }
}
