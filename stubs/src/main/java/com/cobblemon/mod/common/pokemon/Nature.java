// Stand-in for Cobblemon's Nature: raises one stat by 10 % and lowers another.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import net.minecraft.class_2960;

public class Nature {
    private final class_2960 name;
    private final Stat increasedStat, decreasedStat;

    public Nature(String name, Stat increasedStat, Stat decreasedStat) {
        this.name = class_2960.method_60655("cobblemon", name);
        this.increasedStat = increasedStat;
        this.decreasedStat = decreasedStat;
    }

    public class_2960 getName() { return name; }
    /** A lang key such as "cobblemon.nature.adamant". */
    public String getDisplayName() { return "cobblemon.nature." + name.method_12832(); }

    public double multiplier(Stat stat) {
        return stat == increasedStat && stat != decreasedStat ? 1.1 : stat == decreasedStat && stat != increasedStat ? 0.9 : 1.0;
    }
}
