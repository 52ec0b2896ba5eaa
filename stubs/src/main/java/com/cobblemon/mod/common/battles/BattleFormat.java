// Stand-in for Cobblemon's BattleFormat (Kotlin data class with a Companion holding the standard formats).
package com.cobblemon.mod.common.battles;

import java.util.HashSet;
import java.util.Set;

public class BattleFormat {
    public static final Companion Companion = new Companion();

    private final String mod;
    private final BattleType battleType;
    private final Set<String> ruleSet;
    private final int gen;
    /** Level that every Pokémon in the battle fights at; 0 or less keeps each one's own level. */
    private final int adjustLevel;

    public BattleFormat(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        this.mod = mod; this.battleType = battleType; this.ruleSet = ruleSet; this.gen = gen; this.adjustLevel = adjustLevel;
    }

    public BattleFormat copy(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        return new BattleFormat(mod, battleType, ruleSet, gen, adjustLevel);
    }

    public String getMod() { return mod; }
    public BattleType getBattleType() { return battleType; }
    public Set<String> getRuleSet() { return ruleSet; }
    public int getGen() { return gen; }
    public int getAdjustLevel() { return adjustLevel; }

    public static final class Companion {
        private final BattleFormat singles = new BattleFormat("cobblemon", BattleType.SINGLES, new HashSet<>(), 9, 0);
        private final BattleFormat doubles = new BattleFormat("cobblemon", BattleType.DOUBLES, new HashSet<>(), 9, 0);

        private Companion() {}

        public BattleFormat getGEN_9_SINGLES() { return singles; }
        public BattleFormat getGEN_9_DOUBLES() { return doubles; }
    }
}
