// Stand-in for Cobblemon's EVs (0..252 per stat).
package com.cobblemon.mod.common.pokemon;

public class EVs extends PokemonStats {
    @Override public int getAcceptableRangeMax() { return 252; }
}
