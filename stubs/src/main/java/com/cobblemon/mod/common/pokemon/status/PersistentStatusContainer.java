// Stand-in for Cobblemon's PersistentStatusContainer: the status a Pokémon carries.
package com.cobblemon.mod.common.pokemon.status;

public class PersistentStatusContainer {
    /**
     * Never assigned in this stub, so getStatus always returns null, unlike Cobblemon's container,
     * which is built with its status.
     */
    private PersistentStatus status;

    public PersistentStatus getStatus() { return status; }
}
