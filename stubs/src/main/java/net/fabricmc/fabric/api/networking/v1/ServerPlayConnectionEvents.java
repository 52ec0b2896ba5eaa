// Stand-in for Fabric API's ServerPlayConnectionEvents: only what this mod uses.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    public static final Event<Join> JOIN =
            new Event<>(ls -> (h, s, srv) -> ls.forEach(l -> l.onPlayReady(h, s, srv)));
    public static final Event<Disconnect> DISCONNECT =
            new Event<>(ls -> (h, srv) -> ls.forEach(l -> l.onPlayDisconnect(h, srv)));

    public interface Join { void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server); }
    public interface Disconnect { void onPlayDisconnect(class_3244 handler, MinecraftServer server); }
}
