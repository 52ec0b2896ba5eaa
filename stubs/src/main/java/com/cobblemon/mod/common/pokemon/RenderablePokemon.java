// Stand-in for Cobblemon's RenderablePokemon: what a model widget shows (species, aspects, held item).
package com.cobblemon.mod.common.pokemon;

import java.util.Set;
import net.minecraft.class_1799;

public class RenderablePokemon {
    /**
     * Keeps none of its arguments, unlike Cobblemon's class, which stores them.
     */
    public RenderablePokemon(Species species, Set<String> aspects, class_1799 heldItem) {}
}
