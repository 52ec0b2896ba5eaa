// Stand-in for Cobblemon's BattleEndResult.
package com.cobblemon.mod.common.api.battles.model;

public enum BattleEndResult { VICTORY, FORFEIT, STOPPED }
