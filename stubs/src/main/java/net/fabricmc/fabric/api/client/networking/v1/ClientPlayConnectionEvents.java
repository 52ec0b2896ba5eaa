// Stand-in for Fabric API's ClientPlayConnectionEvents: only what this mod and the host use.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    /**
     * Null listeners fail only when fired here; Fabric rejects them at registration.
     */
    public static final Event<Join> JOIN =
            new Event<>(ls -> (h, s, c) -> ls.forEach(l -> l.onPlayReady(h, s, c)));
    public static final Event<Disconnect> DISCONNECT =
            new Event<>(ls -> (h, c) -> ls.forEach(l -> l.onPlayDisconnect(h, c)));

    public interface Join { void onPlayReady(class_634 handler, PacketSender sender, class_310 client); }
    public interface Disconnect { void onPlayDisconnect(class_634 handler, class_310 client); }
}
