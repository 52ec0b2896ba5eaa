// Stand-in for Cobblemon's PokemonStats: a stat → value map (IVs, EVs).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import java.util.HashMap;
import java.util.Map;

public abstract class PokemonStats {
    private final Map<Stat, Integer> values = new HashMap<>();

    public abstract int getAcceptableRangeMax();

    public int getOrDefault(Stat stat) { return values.getOrDefault(stat, 0); }

    public void set(Stat stat, int value) { values.put(stat, Math.max(0, Math.min(getAcceptableRangeMax(), value))); }

    /** The six values in HP, Atk, Def, SpA, SpD, Spe order (stand-in, used for NBT). */
    public int[] toArray() {
        int[] a = new int[6];
        for (int i = 0; i < 6; i++) a[i] = getOrDefault(Stats.values()[i]);
        return a;
    }

    public void fromArray(int[] a) { for (int i = 0; i < 6 && i < a.length; i++) set(Stats.values()[i], a[i]); }
}
