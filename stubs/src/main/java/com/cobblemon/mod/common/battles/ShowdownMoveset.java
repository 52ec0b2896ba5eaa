// Stand-in for Cobblemon's ShowdownMoveset: the moves and gimmick options of one active Pokémon in a request.
package com.cobblemon.mod.common.battles;

import java.util.List;

public class ShowdownMoveset {
    private final List<InBattleMove> moves;
    private boolean canMegaEvo, canUltraBurst, canDynamax;
    private List<InBattleGimmickMove> canZMove;
    private String canTerastallize;

    /**
     * Nothing here sets the gimmick fields, so they stay false or null and offers answers false
     * for every id, unlike Cobblemon, which reads them from Showdown's request.
     */
    public ShowdownMoveset(List<InBattleMove> moves) { this.moves = moves; }

    public List<InBattleMove> getMoves() { return moves; }
    public boolean getCanMegaEvo() { return canMegaEvo; }
    public boolean getCanUltraBurst() { return canUltraBurst; }
    public boolean getCanDynamax() { return canDynamax; }
    public List<InBattleGimmickMove> getCanZMove() { return canZMove; }
    public String getCanTerastallize() { return canTerastallize; }

    /** Removes a gimmick option from this request. */
    public void blockGimmick(Gimmick gimmick) {
        switch (gimmick) {
            case MEGA_EVOLUTION -> canMegaEvo = false;
            case ULTRA_BURST -> canUltraBurst = false;
            case DYNAMAX -> canDynamax = false;
            case Z_POWER -> canZMove = null;
            case TERASTALLIZATION -> canTerastallize = null;
        }
    }

    /** Whether a gimmick id ("mega", "ultra", "zmove", "terastal", "max") is offered. */
    public boolean offers(String gimmickId) {
        return switch (gimmickId) {
            case "mega" -> canMegaEvo;
            case "ultra" -> canUltraBurst;
            case "zmove" -> canZMove != null;
            case "terastal" -> canTerastallize != null;
            case "max" -> canDynamax;
            default -> false;
        };
    }

    public enum Gimmick {
        MEGA_EVOLUTION("mega"), Z_POWER("zmove"), DYNAMAX("max"), ULTRA_BURST("ultra"), TERASTALLIZATION("terastal");

        private final String id;

        Gimmick(String id) { this.id = id; }

        public String getId() { return id; }
    }
}
