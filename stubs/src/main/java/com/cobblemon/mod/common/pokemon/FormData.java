// Stand-in for Cobblemon's FormData: a form's name, aspects, types, base stats, abilities and learnset (unset values come from the species).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormData {
    private final String name;
    private final List<String> aspects;
    private final ElementalType primaryType, secondaryType;
    private final Map<Stat, Integer> baseStats;
    private final AbilityPool abilities;
    private final Learnset moves;
    private final boolean battleOnly;
    Species species;

    public FormData(String name, List<String> aspects, ElementalType primaryType, ElementalType secondaryType,
                    Map<Stat, Integer> baseStats, AbilityPool abilities, Learnset moves, boolean battleOnly) {
        this.name = name; this.aspects = aspects; this.primaryType = primaryType; this.secondaryType = secondaryType;
        this.baseStats = baseStats; this.abilities = abilities; this.moves = moves; this.battleOnly = battleOnly;
    }

    public String getName() { return name; }
    public List<String> getAspects() { return new ArrayList<>(aspects); }
    public ElementalType getPrimaryType() { return primaryType != null ? primaryType : species.getPrimaryType(); }
    public ElementalType getSecondaryType() { return primaryType != null ? secondaryType : species.getSecondaryType(); }
    public Map<Stat, Integer> getBaseStats() { return baseStats.isEmpty() ? species.getBaseStats() : baseStats; }
    public AbilityPool getAbilities() { return abilities.isEmpty() ? species.getAbilities() : abilities; }
    public Learnset getMoves() { return moves != null ? moves : species.getMoves(); }
    public Boolean getBattleOnly() { return battleOnly; }

    public List<ElementalType> getTypes() {
        List<ElementalType> l = new ArrayList<>(2);
        l.add(getPrimaryType());
        if (getSecondaryType() != null) l.add(getSecondaryType());
        return l;
    }

    @Override public String toString() { return species.getName() + "/" + name; }
}
