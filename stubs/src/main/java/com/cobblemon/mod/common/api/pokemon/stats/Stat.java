// Stand-in for Cobblemon's Stat interface.
package com.cobblemon.mod.common.api.pokemon.stats;

public interface Stat {}
