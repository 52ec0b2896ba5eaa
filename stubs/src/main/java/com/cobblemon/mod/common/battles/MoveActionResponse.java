// Stand-in for Cobblemon's MoveActionResponse: use a move (with an optional target and gimmick).
package com.cobblemon.mod.common.battles;

public class MoveActionResponse extends ShowdownActionResponse {
    private final String moveName;
    private final String targetPnx;
    private String gimmickID;

    public MoveActionResponse(String moveName, String targetPnx, String gimmickID) {
        this.moveName = moveName;
        this.targetPnx = targetPnx;
        this.gimmickID = gimmickID;
    }

    public String getMoveName() { return moveName; }
    public String getTargetPnx() { return targetPnx; }
    public String getGimmickID() { return gimmickID; }
    public void setGimmickID(String gimmickID) { this.gimmickID = gimmickID; }

    /** Valid when not forced to switch, the move is in the moveset, usable, and any gimmick is offered. */
    @Override
    public boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet, boolean forceSwitch) {
        if (forceSwitch || showdownMoveSet == null || moveName == null) return false;
        if (gimmickID != null && !showdownMoveSet.offers(gimmickID)) return false;
        for (InBattleMove m : showdownMoveSet.getMoves()) {
            if (m.getId().equals(moveName)) return !m.getDisabled() && m.getPp() > 0;
        }
        return false;
    }

    @Override
    public String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset showdownMoveSet) {
        return "move " + moveName + (targetPnx == null ? "" : " " + targetPnx) + (gimmickID == null ? "" : " " + gimmickID);
    }
}
