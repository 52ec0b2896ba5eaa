// Stand-in for Cobblemon's Species: dex data, types, base stats, abilities, learnset and forms.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

public class Species {
    private final class_2960 resourceIdentifier;
    private final String name;
    private final int nationalPokedexNumber;
    private final ElementalType primaryType, secondaryType;
    private final HashMap<Stat, Integer> baseStats;
    private final AbilityPool abilities;
    private final Learnset moves;
    private final float maleRatio;
    private final FormData standardForm;
    private final List<FormData> forms = new ArrayList<>();

    public Species(String id, String name, int dex, ElementalType primaryType, ElementalType secondaryType,
                   HashMap<Stat, Integer> baseStats, AbilityPool abilities, Learnset moves, float maleRatio) {
        this.resourceIdentifier = class_2960.method_60655("cobblemon", id);
        this.name = name; this.nationalPokedexNumber = dex; this.primaryType = primaryType; this.secondaryType = secondaryType;
        this.baseStats = baseStats; this.abilities = abilities; this.moves = moves; this.maleRatio = maleRatio;
        this.standardForm = new FormData("Normal", List.of(), null, null, new HashMap<>(), new AbilityPool(), null, false);
        standardForm.species = this;
    }

    /** Adds an alternative form; the list of forms then starts with the standard form. */
    public void addForm(FormData form) {
        form.species = this;
        if (forms.isEmpty()) forms.add(standardForm);
        forms.add(form);
    }

    public class_2960 getResourceIdentifier() { return resourceIdentifier; }
    public String getName() { return name; }
    /**
     * A literal of the plain name here, unlike Cobblemon, which returns a translatable species
     * key.
     */
    public class_5250 getTranslatedName() { return class_2561.method_43470(name); }
    public int getNationalPokedexNumber() { return nationalPokedexNumber; }
    public ElementalType getPrimaryType() { return primaryType; }
    public ElementalType getSecondaryType() { return secondaryType; }
    public HashMap<Stat, Integer> getBaseStats() { return baseStats; }
    public AbilityPool getAbilities() { return abilities; }
    public Learnset getMoves() { return moves; }
    public float getMaleRatio() { return maleRatio; }
    public FormData getStandardForm() { return standardForm; }
    public List<FormData> getForms() { return new ArrayList<>(forms); }
    /** No species features in the stand-in. */
    public Set<String> getFeatures() { return Set.of(); }

    /** The form named so (case-insensitive), or the standard form. */
    public FormData getFormByName(String formName) {
        for (FormData f : forms) if (f.getName().equalsIgnoreCase(formName)) return f;
        return standardForm;
    }

    @Override public String toString() { return resourceIdentifier.toString(); }
}
