// Stand-in for Cobblemon's Move: a move a Pokémon knows, with its current PP.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;
import net.minecraft.class_5250;

public class Move {
    private final MoveTemplate template;
    private int currentPp;

    public Move(MoveTemplate template, int currentPp) {
        this.template = template;
        this.currentPp = currentPp;
    }

    public MoveTemplate getTemplate() { return template; }
    public String getName() { return template.getName(); }
    public class_5250 getDisplayName() { return template.getDisplayName(); }
    public ElementalType getType() { return template.getElementalType(); }
    public DamageCategory getDamageCategory() { return template.getDamageCategory(); }
    public int getCurrentPp() { return currentPp; }
    public void setCurrentPp(int pp) { currentPp = Math.max(0, Math.min(pp, template.getPp())); }
    public int getMaxPp() { return template.getPp(); }
}
