// Stand-in for Cobblemon's PokemonStoreManager: parties and PCs per player UUID, kept in the world folder (host-pokemon.dat) over a restart.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;
import org.slf4j.LoggerFactory;

public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();
    private final Map<UUID, PCStore> pcs = new ConcurrentHashMap<>();

    public PlayerPartyStore getParty(class_3222 player) { return getParty(player.method_5667()); }
    public PCStore getPC(class_3222 player) { return getPC(player.method_5667()); }
    public PlayerPartyStore getParty(UUID playerId) { return parties.computeIfAbsent(playerId, PlayerPartyStore::new); }
    public PCStore getPC(UUID playerId) { return pcs.computeIfAbsent(playerId, PCStore::new); }

    private static Path file(MinecraftServer s) {
        return s.method_27050(class_5218.field_24188).resolve("host-pokemon.dat");
    }

    /** Plain: writes every party (with slots) and PC into the world folder; the host calls it when the server stops. */
    public void save(MinecraftServer s) {
        // All players' parties and PCs share one file here, whereas Cobblemon's own manager stores
        // them through registered store factories that by default keep separate files per player
        // and store.
        class_2487 ps = new class_2487(), pc = new class_2487(), root = new class_2487();
        parties.forEach((id, party) -> {
            class_2499 l = new class_2499();
            for (int i = 0; i < 6; i++) {
                Pokemon p = party.get(i);
                if (p == null) continue;
                class_2487 t = p.saveToNBT(s.method_30611(), new class_2487());
                t.method_10569("Slot", i);
                l.add(t);
            }
            ps.method_10566(id.toString(), l);
        });
        pcs.forEach((id, box) -> {
            class_2499 l = new class_2499();
            for (Pokemon p : box) l.add(p.saveToNBT(s.method_30611(), new class_2487()));
            pc.method_10566(id.toString(), l);
        });
        root.method_10566("Parties", ps);
        root.method_10566("PCs", pc);
        try {
            class_2507.method_30614(root, file(s));
        } catch (Exception e) {
            LoggerFactory.getLogger("Cobblemon").warn("Could not save parties and PCs", e);
        }
    }

    /** Plain: reads what {@link #save} wrote; the host calls it when the server starts. */
    public void load(MinecraftServer s) {
        if (!Files.exists(file(s))) return;
        try {
            class_2487 root = class_2507.method_30613(file(s), class_2505.method_53898());
            class_2487 ps = root.method_10562("Parties"), pc = root.method_10562("PCs");
            for (String id : ps.keys()) {
                class_2499 l = ps.method_10554(id, 10);
                PlayerPartyStore party = getParty(UUID.fromString(id));
                for (int i = 0; i < l.size(); i++)
                    party.set(l.method_10602(i).method_10550("Slot"), new Pokemon().loadFromNBT(s.method_30611(), l.method_10602(i)));
            }
            for (String id : pc.keys()) {
                class_2499 l = pc.method_10554(id, 10);
                PCStore box = getPC(UUID.fromString(id));
                for (int i = 0; i < l.size(); i++) box.add(new Pokemon().loadFromNBT(s.method_30611(), l.method_10602(i)));
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("Cobblemon").warn("Could not load parties and PCs", e);
        }
    }
}
