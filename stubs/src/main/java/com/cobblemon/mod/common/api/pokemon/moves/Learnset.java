// Stand-in for Cobblemon's Learnset: level-up moves and TM moves.
package com.cobblemon.mod.common.api.pokemon.moves;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import java.util.*;

public class Learnset {
    private final TreeMap<Integer, List<MoveTemplate>> levelUpMoves = new TreeMap<>();
    private final List<MoveTemplate> tmMoves = new ArrayList<>();

    /** Adds a move learnt at a level; a negative level means a TM move. */
    public void add(int level, MoveTemplate move) {
        if (level < 0) tmMoves.add(move);
        else levelUpMoves.computeIfAbsent(level, k -> new ArrayList<>()).add(move);
    }

    public Set<MoveTemplate> getAllLegalMoves() {
        Set<MoveTemplate> s = new LinkedHashSet<>();
        levelUpMoves.values().forEach(s::addAll);
        s.addAll(tmMoves);
        return s;
    }

    /** Level-up moves up to a level, in learning order. */
    public List<MoveTemplate> getLevelUpMovesUpTo(int level) {
        List<MoveTemplate> l = new ArrayList<>();
        levelUpMoves.headMap(level, true).values().forEach(l::addAll);
        return l;
    }
}
