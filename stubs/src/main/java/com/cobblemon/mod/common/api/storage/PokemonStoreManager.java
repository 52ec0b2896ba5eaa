// Stand-in for Cobblemon's PokemonStoreManager: parties and PCs kept in memory per player UUID.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_3222;

public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();
    private final Map<UUID, PCStore> pcs = new ConcurrentHashMap<>();

    public PlayerPartyStore getParty(class_3222 player) { return getParty(player.method_5667()); }
    public PCStore getPC(class_3222 player) { return getPC(player.method_5667()); }
    public PlayerPartyStore getParty(UUID playerId) { return parties.computeIfAbsent(playerId, PlayerPartyStore::new); }
    public PCStore getPC(UUID playerId) { return pcs.computeIfAbsent(playerId, PCStore::new); }
}
