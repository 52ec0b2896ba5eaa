// Stand-in for Cobblemon's InBattleMove: one move of an active Pokémon in a request.
package com.cobblemon.mod.common.battles;

public class InBattleMove {
    private final String id, move, target;
    private final int pp, maxpp;
    private final boolean disabled;
    private final InBattleGimmickMove gimmickMove;

    public InBattleMove(String id, String move, int pp, int maxpp, String target, boolean disabled, InBattleGimmickMove gimmickMove) {
        this.id = id; this.move = move; this.pp = pp; this.maxpp = maxpp; this.target = target; this.disabled = disabled;
        this.gimmickMove = gimmickMove;
    }

    public String getId() { return id; }
    public String getMove() { return move; }
    public int getPp() { return pp; }
    public int getMaxpp() { return maxpp; }
    public String getTarget() { return target; }
    public boolean getDisabled() { return disabled; }
    public InBattleGimmickMove getGimmickMove() { return gimmickMove; }
}
