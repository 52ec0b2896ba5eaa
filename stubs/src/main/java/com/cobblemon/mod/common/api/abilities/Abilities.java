// Stand-in for Cobblemon's Abilities registry (Kotlin object with @JvmStatic members).
package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.StandInData;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Abilities {
    private Abilities() {}

    public static List<AbilityTemplate> all() { return new ArrayList<>(StandInData.ABILITIES.values()); }

    public static AbilityTemplate get(String name) { return name == null ? null : StandInData.ABILITIES.get(name.toLowerCase(Locale.ROOT)); }
}
