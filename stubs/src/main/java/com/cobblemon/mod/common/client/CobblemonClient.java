// Stand-in for Cobblemon's CobblemonClient object: the client's current battle, read off the integrated server's registry.
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import net.minecraft.class_3222;

public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();
    private ClientBattle battle;

    private CobblemonClient() {}

    /** The local player's battle, or null. */
    public ClientBattle getBattle() {
        // Looked up on each call from the server's battle registry by the local player's name,
        // unlike Cobblemon, where battle packets from the server set it.
        String local = host.Host.localName();
        for (PokemonBattle b : BattleRegistry.battles()) {
            if (b.getEnded()) continue;
            for (BattleActor a : b.getActors()) {
                class_3222 p = a instanceof PlayerBattleActor pa ? pa.getEntity() : null;
                if (p != null && p.method_7334().getName().equals(local)) {
                    if (battle == null || !battle.getBattleId().equals(b.getBattleId())) battle = new ClientBattle(b.getBattleId());
                    return battle;
                }
            }
        }
        return battle = null;
    }
}
