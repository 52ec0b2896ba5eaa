// Stand-in for Cobblemon's Status: a status condition with its Showdown id.
package com.cobblemon.mod.common.api.pokemon.status;

public class Status {
    private final String showdownName;

    public Status(String showdownName) { this.showdownName = showdownName; }

    public String getShowdownName() { return showdownName; }
}
