// Stand-in for Cobblemon's AbilityPool: prioritized potential abilities of a species or form.
package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.api.PrioritizedList;
import com.cobblemon.mod.common.api.Priority;

public class AbilityPool extends PrioritizedList<PotentialAbility> {
    /** Adds a template under a priority (stand-in convenience). */
    public void add(Priority priority, AbilityTemplate template) {
        add(priority, new PotentialAbility() {
            @Override public AbilityTemplate getTemplate() { return template; }
            @Override public Priority getPriority() { return priority; }
        });
    }

    /** The first non-hidden ability, else the first one. */
    public AbilityTemplate first() {
        AbilityTemplate any = null;
        for (PotentialAbility p : this) {
            if (p.getPriority().ordinal() < Priority.LOW.ordinal()) return p.getTemplate();
            if (any == null) any = p.getTemplate();
        }
        return any;
    }
}
