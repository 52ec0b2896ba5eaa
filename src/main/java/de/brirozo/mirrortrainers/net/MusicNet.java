package de.brirozo.mirrortrainers.net;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

/**
 * Sendet dem Client die Kampfmusik; am Kampfende wird sie fuer alle
 * beteiligten Spieler zurueckgesetzt.
 */
public final class MusicNet {

    /** Sound-ID fuer Stille. */
    public static final String SILENT = "mirrortrainers:battle.silent";

    private MusicNet() {}

    public static void register() {
        // Runs at low priority and sends an empty track to every battle player, which resets their
        // music.
        CobblemonEvents.BATTLE_ENDED.subscribe(Priority.LOW, event -> {
            try {
                for (class_3222 player : event.getBattle().getPlayers()) {
                    send(player, "");
                }
            } catch (Exception ignored) {
                // Battle ohne erreichbare Spieler
            }
        });
    }

    /** Setzt den Kampf-Track eines Spielers; leerer String setzt ihn zurueck. */
    public static void send(class_3222 player, String soundId) {
        class_2487 data = new class_2487();
        // A null sound ID is sent as an empty string, which means reset.
        data.method_10582("Track", soundId == null ? "" : soundId);
        ServerPlayNetworking.send(player, new DataPayload("music", data));
    }
}
