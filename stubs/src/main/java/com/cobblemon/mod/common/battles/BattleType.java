// Stand-in for Cobblemon's BattleType: singles or doubles (active slots per actor).
package com.cobblemon.mod.common.battles;

public interface BattleType {
    BattleType SINGLES = new Simple("singles", 1);
    BattleType DOUBLES = new Simple("doubles", 2);

    String getName();

    int getSlotsPerActor();

    record Simple(String getName, int getSlotsPerActor) implements BattleType {}
}
