// Stand-in for Cobblemon's InBattleMove: one move of an active Pokémon in a request.
package com.cobblemon.mod.common.battles;

public class InBattleMove {
    private final String id;
    private final int pp;
    private final boolean disabled;
    private final InBattleGimmickMove gimmickMove;

    public InBattleMove(String id, int pp, boolean disabled, InBattleGimmickMove gimmickMove) {
        this.id = id; this.pp = pp; this.disabled = disabled;
        this.gimmickMove = gimmickMove;
    }

    public String getId() { return id; }
    public int getPp() { return pp; }
    public boolean getDisabled() { return disabled; }
    public InBattleGimmickMove getGimmickMove() { return gimmickMove; }
}
