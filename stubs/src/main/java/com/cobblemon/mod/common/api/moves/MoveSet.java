// Stand-in for Cobblemon's MoveSet: up to four moves.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MoveSet implements Iterable<Move> {
    public static final int MOVE_COUNT = 4;
    private final List<Move> moves = new ArrayList<>();

    public List<Move> getMoves() { return new ArrayList<>(moves); }

    /** Adds a move if there is room and it is not known yet. */
    public boolean add(Move move) {
        if (moves.size() >= MOVE_COUNT || moves.stream().anyMatch(m -> m.getName().equals(move.getName()))) return false;
        return moves.add(move);
    }

    public void clear() { moves.clear(); }

    public void heal() { moves.forEach(m -> m.setCurrentPp(m.getMaxPp())); }

    @Override public Iterator<Move> iterator() { return getMoves().iterator(); }
}
