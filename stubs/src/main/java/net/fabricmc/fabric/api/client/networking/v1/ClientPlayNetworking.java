// Stand-in for Fabric API's ClientPlayNetworking: only what this mod and the server side use.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.server.MinecraftServer;

/** Client side of the custom payloads of the local player. */
public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** What a receiver learns about the packet: the client. */
    public record Context(class_310 client) {}

    /**
     * Always replaces the receiver and returns true, while Fabric API keeps the first one and
     * returns false when the id already has one.
     */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(id, handler);
        return true;
    }

    /** Encodes the payload with its C2S codec; the server decodes and handles it on its thread. */
    public static void send(class_8710 payload) {
        class_9129 buf = PayloadTypeRegistry.playC2S().encode(payload);
        MinecraftServer server = host.Host.server();
        // Without a running server the payload is dropped silently, while Fabric API throws when
        // sending outside a game.
        if (server == null) return;
        server.execute(() -> ServerPlayNetworking.receive(
                server.method_3760().method_14566(host.Host.localName()), payload.method_56479(), buf));
    }

    public static boolean canReceive(class_8710.class_9154<?> id) {
        return RECEIVERS.containsKey(id);
    }

    /**
     * Delivers an already decoded S2C payload to its receiver. As with a network thread, the
     * receiver runs on the calling (server) thread, not on the client's; it hands work over itself.
     */
    @SuppressWarnings("unchecked")
    public static void receive(class_8710 payload) {
        PlayPayloadHandler<class_8710> h = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (h != null) h.receive(payload, new Context(class_310.method_1551()));
    }
}
