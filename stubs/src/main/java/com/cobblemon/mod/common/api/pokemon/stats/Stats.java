// Stand-in for Cobblemon's Stats enum (the six permanent stats).
package com.cobblemon.mod.common.api.pokemon.stats;

public enum Stats implements Stat {
    /**
     * Cobblemon's Stats also has the battle-only EVASION and ACCURACY, which this stub leaves out.
     */
    HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED
}
