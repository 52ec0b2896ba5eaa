// Stand-in for Cobblemon's NPCBattleConfiguration: whether and how an NPC battles.
package com.cobblemon.mod.common.api.npc.configuration;

public class NPCBattleConfiguration {
    private boolean canChallenge, healAfterwards, simultaneousBattles;

    public NPCBattleConfiguration() {}

    public boolean getCanChallenge() { return canChallenge; }
    public void setCanChallenge(boolean b) { canChallenge = b; }
    public boolean getHealAfterwards() { return healAfterwards; }
    public void setHealAfterwards(boolean b) { healAfterwards = b; }
    public boolean getSimultaneousBattles() { return simultaneousBattles; }
    public void setSimultaneousBattles(boolean b) { simultaneousBattles = b; }
}
