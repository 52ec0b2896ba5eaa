// Stand-in for Fabric API's ServerPlayNetworking: only what this mod and the launcher use.
package net.fabricmc.fabric.api.networking.v1;

import java.lang.reflect.RecordComponent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.server.MinecraftServer;

/**
 * Server side of the custom payloads. Every payload really goes through its registered codec:
 * S2C to the local player reaches the client receiver, S2C to anyone else is printed as
 * {@code [to NAME] kind {...}}; C2S payloads are decoded and handled on the server thread.
 */
public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** What a receiver learns about the packet: the server and the sending player. */
    public record Context(MinecraftServer server, class_3222 player) {}

    /**
     * Always replaces the receiver and returns true, while Fabric API keeps the first one and
     * returns false for a repeated id.
     */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(id, handler);
        return true;
    }

    /** True if the id is registered S2C (and, for the local player, its client listens to it). */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> id) {
        return PayloadTypeRegistry.playS2C().has(id)
                && (!isLocal(player) || ClientPlayNetworking.canReceive(id));
    }

    /**
     * Nothing goes over a connection: the payload is round-tripped through its S2C codec. The
     * local player's client gets the decoded copy directly, and any other player only sees a
     * printed line.
     */
    public static void send(class_3222 player, class_8710 payload) {
        PayloadTypeRegistry<class_9129> reg = PayloadTypeRegistry.playS2C();
        class_8710 copy = reg.decode(payload.method_56479(), reg.encode(payload));
        if (isLocal(player)) ClientPlayNetworking.receive(copy);
        else host.Console.out("[to " + player.method_7334().getName() + "] " + describe(copy));
    }

    /**
     * For the launcher's {@code send ACTION [SNBT]}: decodes the buffer with the C2S codec of the id
     * and runs its receiver on the server thread (inline when called there) as sent by the player.
     */
    public static void receiveFromClient(class_3222 player, class_2960 id, class_9129 buf) {
        receive(player, new class_8710.class_9154<class_8710>(id), buf);
    }

    /** Decodes and handles a C2S payload; used by the client stand-in and the launcher. */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, class_8710.class_9154<?> id, class_9129 buf) {
        MinecraftServer server = host.Host.server();
        Runnable task = () -> {
            class_8710 payload = PayloadTypeRegistry.playC2S().decode(id, buf);
            PlayPayloadHandler<class_8710> h = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
            if (h != null && player != null) h.receive(payload, new Context(server, player));
        };
        if (Thread.currentThread().getName().equals("Server thread")) task.run();
        else server.execute(task);
    }

    private static boolean isLocal(class_3222 player) {
        return player.method_7334().getName().equals(host.Host.localName());
    }

    /** "kind {snbt}" for (String, compound) records, else the payload's toString. */
    private static String describe(class_8710 p) {
        RecordComponent[] rc = p.getClass().getRecordComponents();
        if (rc != null && rc.length == 2 && rc[0].getType() == String.class && rc[1].getType() == class_2487.class) {
            try {
                return rc[0].getAccessor().invoke(p) + " " + rc[1].getAccessor().invoke(p);
            } catch (ReflectiveOperationException e) {
                // fall through to toString
            }
        }
        return p.toString();
    }
}
