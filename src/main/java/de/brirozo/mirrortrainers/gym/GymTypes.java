/*
 * Maps elemental type names to list positions and display colours, and reads a Pokemon's types as
 * lowercase names for matching. indexOf is the shared lookup behind valid and color, while typesOf
 * feeds matches.
 */
package de.brirozo.mirrortrainers.gym;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The 18 elemental types and their UI colours. */
public final class GymTypes {
    public static final String[] ALL = {
        "normal", "fire", "water", "grass", "electric", "ice",
        "fighting", "poison", "ground", "flying", "psychic", "bug",
        "rock", "ghost", "dragon", "dark", "steel", "fairy"
    };

    /**
     * COLORS[i] is the colour for ALL[i], so both arrays must keep the same order and length.
     */
    public static final int[] COLORS = {
        0xA8A878, 0xF08030, 0x6890F0, 0x78C850, 0xF8D030, 0x98D8D8,
        0xC03028, 0xA040A0, 0xE0C068, 0xA890F0, 0xF85888, 0xA8B820,
        0xB8A038, 0x705898, 0x7038F8, 0x705848, 0xB8B8D0, 0xEE99AC
    };

    private GymTypes() {}

    public static boolean valid(String type) {
        return indexOf(type) >= 0;
    }

    public static int indexOf(String type) {
        if (type == null) return -1;
        // The match is exact and case-sensitive, so "Fire" gives -1; typesOf lowercases its names
        // so that they compare directly against ALL.
        for (int i = 0; i < ALL.length; i++) if (ALL[i].equals(type)) return i;
        return -1;
    }

    public static int color(String type) {
        int i = indexOf(type);
        // A null or unknown type falls back to white.
        return i < 0 ? 0xFFFFFF : COLORS[i];
    }

    /** lowercase names of a Pokemon's 1-2 types */
    public static List<String> typesOf(Pokemon p) {
        List<String> out = new ArrayList<>(2);
        // An exception while reading types returns whatever names were already added, possibly
        // none, so matches then gives false.
        try {
            for (ElementalType t : p.getTypes()) {
                out.add(t.getName().toLowerCase(Locale.ROOT));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static boolean matches(Pokemon p, String type) {
        return typesOf(p).contains(type);
    }
}
