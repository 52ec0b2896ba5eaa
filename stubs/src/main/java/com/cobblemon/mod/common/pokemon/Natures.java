// Stand-in for Cobblemon's Natures registry.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.StandInData;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Natures {
    public static final Natures INSTANCE = new Natures();

    private Natures() {}

    /** By plain name ("adamant") or identifier string ("cobblemon:adamant"); null when unknown. */
    public static Nature getNature(String name) {
        if (name == null) return null;
        String n = name.toLowerCase(Locale.ROOT);
        return StandInData.NATURES.get(n.substring(n.indexOf(':') + 1));
    }

    public static List<Nature> all() { return new ArrayList<>(StandInData.NATURES.values()); }
}
