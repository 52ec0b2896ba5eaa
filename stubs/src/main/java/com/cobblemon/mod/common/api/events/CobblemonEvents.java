// Stand-in for Cobblemon's CobblemonEvents (Kotlin object with @JvmField observables): the events this mod subscribes to.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.battles.BattleEndedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.drops.LootDroppedEvent;
import com.cobblemon.mod.common.api.reactive.CancelableObservable;
import com.cobblemon.mod.common.api.reactive.EventObservable;

public final class CobblemonEvents {
    /**
     * Only these three events are declared here; Cobblemon's CobblemonEvents declares many more.
     */
    public static final EventObservable<BattleVictoryEvent> BATTLE_VICTORY = new EventObservable<>();
    public static final EventObservable<BattleEndedEvent> BATTLE_ENDED = new EventObservable<>();
    public static final CancelableObservable<LootDroppedEvent> LOOT_DROPPED = new CancelableObservable<>();

    private CobblemonEvents() {}
}
