package de.brirozo.mirrortrainers.net;

import de.brirozo.mirrortrainers.config.MirrorConfig;
import de.brirozo.mirrortrainers.ranked.RankedConfig;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Sendet die Modul-Schalter an Clients; bei Aenderung an alle verteilt. */
public final class ModulesNet {

    private ModulesNet() {}

    public static void send(class_3222 player) {
        class_2487 data = new class_2487();
        data.method_10556("Gyms", MirrorConfig.get().gymEnabled);
        data.method_10556("Builder", MirrorConfig.get().teamBuilderEnabled);
        data.method_10556("Ranked", RankedConfig.get().rankedEnabled);
        // Op-Status, damit der Client auch bei abgeschalteten Modulen verwalten kann.
        data.method_10556("Op", player.method_5687(2));
        // Skips clients that cannot receive this channel, so broadcasting to every player is
        // possible.
        if (ServerPlayNetworking.canSend(player, DataPayload.ID)) {
            ServerPlayNetworking.send(player, new DataPayload("modules", data));
        }
    }

    public static void broadcast(MinecraftServer server) {
        // Re-sends the switches to every online player, for example after an admin changes a
        // module.
        for (class_3222 player : server.method_3760().method_14571()) {
            send(player);
        }
    }

    /** Builder ist verfuegbar, wenn eingeschaltet oder fuer Ops. */
    public static boolean builderOn(class_3222 player) {
        // Ops can use the builder even while it is switched off.
        return MirrorConfig.get().teamBuilderEnabled || player.method_5687(2);
    }
}
