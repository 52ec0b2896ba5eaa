package de.brirozo.mirrortrainers.util;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reflective accessor for the Cobblemon species registry. Calls {@code getSpecies}
 * statically or on {@code INSTANCE}, and falls back to the implemented species.
 */
public final class SpeciesCatalog {
    private SpeciesCatalog() {
    }

    public static List<Species> all() {
        try {
            Method m = PokemonSpecies.class.getMethod("getSpecies");
            // An instance method is called on the singleton in the static INSTANCE field.
            Object target = Modifier.isStatic(m.getModifiers()) ? null
                    : PokemonSpecies.class.getField("INSTANCE").get(null);
            Object r = m.invoke(target);
            // A null, non-collection or empty result falls back to the implemented species. Either
            // way, a new list is returned.
            if (r instanceof Collection<?> c && !c.isEmpty()) return new ArrayList<>((Collection<Species>) c);
        } catch (Throwable ignored) {
        }
        return new ArrayList<>(PokemonSpecies.getImplemented());
    }
}
