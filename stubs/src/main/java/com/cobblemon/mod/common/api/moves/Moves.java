// Stand-in for Cobblemon's Moves registry (Kotlin object with @JvmStatic members).
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.StandInData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class Moves {
    private Moves() {}

    /** Lookup by lower-case id, e.g. "thunderbolt"; null when unknown. */
    public static MoveTemplate getByName(String name) { return name == null ? null : StandInData.MOVES.get(name.toLowerCase(Locale.ROOT)); }

    public static List<MoveTemplate> all() { return new ArrayList<>(StandInData.MOVES.values()); }

    public static Collection<String> names() { return new ArrayList<>(StandInData.MOVES.keySet()); }
}
