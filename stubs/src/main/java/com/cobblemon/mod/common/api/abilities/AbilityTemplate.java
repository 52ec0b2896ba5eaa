// Stand-in for Cobblemon's AbilityTemplate: name plus lang keys for display name and description.
package com.cobblemon.mod.common.api.abilities;

public class AbilityTemplate {
    private final String name;

    public AbilityTemplate(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public String getDisplayName() { return "cobblemon.ability." + name; }
    public String getDescription() { return "cobblemon.ability." + name + ".desc"; }
    public Ability create() { return new Ability(this); }
}
