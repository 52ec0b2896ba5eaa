// Stand-in for Cobblemon's InBattleGimmickMove: the gimmick (e.g. Z) version of a move in a request.
package com.cobblemon.mod.common.battles;

public class InBattleGimmickMove {
    private boolean disabled;

    public boolean getDisabled() { return disabled; }
}
