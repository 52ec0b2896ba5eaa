// Stand-in for Cobblemon's InBattleGimmickMove: the gimmick (e.g. Z) version of a move in a request.
package com.cobblemon.mod.common.battles;

public class InBattleGimmickMove {
    private final String move;
    private final boolean disabled;

    public InBattleGimmickMove(String move, boolean disabled) {
        this.move = move;
        this.disabled = disabled;
    }

    public String getMove() { return move; }
    public boolean getDisabled() { return disabled; }
}
