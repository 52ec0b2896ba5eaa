// Stand-in for Cobblemon's MoveTemplate: a move's fixed data (type, category, power, accuracy, PP, priority, crit ratio).
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

public class MoveTemplate {
    private final String name, englishName;
    private final ElementalType elementalType;
    private final DamageCategory damageCategory;
    private final double power, accuracy, critRatio;
    private final int pp, priority;

    public MoveTemplate(String name, String englishName, ElementalType type, DamageCategory category, double power,
                        double accuracy, int pp, int priority, double critRatio) {
        this.name = name; this.englishName = englishName; this.elementalType = type; this.damageCategory = category;
        this.power = power; this.accuracy = accuracy; this.pp = pp; this.priority = priority; this.critRatio = critRatio;
    }

    public String getName() { return name; }
    /**
     * Gives a literal text of the English name from the data file, unlike Cobblemon, whose move
     * display name is a translatable lang key.
     */
    public class_5250 getDisplayName() { return class_2561.method_43470(englishName); }
    public ElementalType getElementalType() { return elementalType; }
    public DamageCategory getDamageCategory() { return damageCategory; }
    public double getPower() { return power; }
    public double getAccuracy() { return accuracy; }
    public int getPp() { return pp; }
    public int getPriority() { return priority; }
    public double getCritRatio() { return critRatio; }
    /** The English name from the data file (stand-in). */
    public String englishName() { return englishName; }
    public Move create() { return new Move(this, pp); }
    @Override public String toString() { return name; }
}
