// Stand-in for Cobblemon's AbilityTemplate: name plus lang keys for display name and description.
package com.cobblemon.mod.common.api.abilities;

public class AbilityTemplate {
    private final String name;
    private final String englishName;
    private final String englishDescription;

    public AbilityTemplate(String name, String englishName, String englishDescription) {
        this.name = name;
        this.englishName = englishName;
        this.englishDescription = englishDescription;
    }

    public String getName() { return name; }
    public String getDisplayName() { return "cobblemon.ability." + name; }
    public String getDescription() { return "cobblemon.ability." + name + ".desc"; }
    /** English texts from the data file (stand-in; used for the console and the lang file). */
    public String englishName() { return englishName; }
    public String englishDescription() { return englishDescription; }
    public Ability create() { return new Ability(this); }
}
