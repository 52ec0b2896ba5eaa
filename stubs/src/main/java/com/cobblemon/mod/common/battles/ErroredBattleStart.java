// Stand-in for Cobblemon's ErroredBattleStart: why a battle could not start.
package com.cobblemon.mod.common.battles;

import java.util.List;

public class ErroredBattleStart extends BattleStartResult {
    private final List<String> errors;

    public ErroredBattleStart(List<String> errors) { this.errors = errors; }

    public List<String> getErrors() { return errors; }
}
