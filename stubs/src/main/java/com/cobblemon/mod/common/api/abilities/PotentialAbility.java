// Stand-in for Cobblemon's PotentialAbility: an ability a form may have, with its priority (LOW/LOWEST = hidden).
package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.api.Priority;

public interface PotentialAbility {
    AbilityTemplate getTemplate();
    Priority getPriority();
}
