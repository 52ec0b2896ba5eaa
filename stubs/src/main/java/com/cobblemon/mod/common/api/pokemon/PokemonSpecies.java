// Stand-in for Cobblemon's PokemonSpecies registry (Kotlin object; getSpecies is also reached by reflection).
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.StandInData;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_2960;

public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();

    private PokemonSpecies() {}

    public static Species getByIdentifier(class_2960 id) {
        return id != null && "cobblemon".equals(id.method_12836()) ? StandInData.SPECIES.get(id.method_12832()) : null;
    }

    /** By name or id, e.g. "pikachu", "Pikachu" or "cobblemon:pikachu". */
    public static Species getByName(String name) {
        if (name == null) return null;
        String n = name.toLowerCase(Locale.ROOT);
        return StandInData.SPECIES.get(n.startsWith("cobblemon:") ? n.substring(10) : n);
    }

    public static List<Species> getImplemented() { return new ArrayList<>(StandInData.SPECIES.values()); }

    public static Collection<Species> getSpecies() { return getImplemented(); }

}
