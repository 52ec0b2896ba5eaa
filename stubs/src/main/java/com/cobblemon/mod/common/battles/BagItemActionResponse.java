// Stand-in for Cobblemon's BagItemActionResponse: use a bag item on a Pokémon (valid by default).
package com.cobblemon.mod.common.battles;

public class BagItemActionResponse extends ShowdownActionResponse {
    private final String itemName;

    public BagItemActionResponse(String itemName) { this.itemName = itemName; }

    public String getItemName() { return itemName; }

    @Override
    public boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet, boolean forceSwitch) { return true; }

    @Override
    public String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet) { return "bagitem " + itemName; }
}
