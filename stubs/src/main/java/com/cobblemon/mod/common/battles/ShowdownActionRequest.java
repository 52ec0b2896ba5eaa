// Stand-in for Cobblemon's ShowdownActionRequest: what an actor must choose for this turn (one moveset per active slot).
package com.cobblemon.mod.common.battles;

import java.util.List;

public class ShowdownActionRequest {
    private final List<ShowdownMoveset> active;
    private final List<Boolean> forceSwitch;

    public ShowdownActionRequest(List<ShowdownMoveset> active, List<Boolean> forceSwitch) {
        this.active = active;
        this.forceSwitch = forceSwitch;
    }

    public List<ShowdownMoveset> getActive() { return active; }
    public boolean forceSwitch(int slot) { return slot < forceSwitch.size() && forceSwitch.get(slot); }
}
