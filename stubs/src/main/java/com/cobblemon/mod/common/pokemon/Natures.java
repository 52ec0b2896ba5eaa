// Stand-in for Cobblemon's Natures registry.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.StandInData;
import java.util.Locale;

public final class Natures {
    private Natures() {}

    /** By plain name ("adamant") or identifier string ("cobblemon:adamant"); null when unknown. */
    public static Nature getNature(String name) {
        if (name == null) return null;
        String n = name.toLowerCase(Locale.ROOT);
        return StandInData.NATURES.get(n.substring(n.indexOf(':') + 1));
    }

}
