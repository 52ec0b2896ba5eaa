// Stand-in for Cobblemon's PersistentStatus (burn, paralysis, …).
package com.cobblemon.mod.common.pokemon.status;

import com.cobblemon.mod.common.api.pokemon.status.Status;

public class PersistentStatus extends Status {
    public PersistentStatus(String showdownName) { super(showdownName); }
}
