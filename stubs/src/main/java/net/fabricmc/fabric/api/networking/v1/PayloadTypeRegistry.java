// Stand-in for Fabric API's PayloadTypeRegistry: only what this mod and the networking stand-ins use.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** The codec of each payload id, per direction; sending encodes with it, receiving decodes with it. */
public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>();
    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return S2C;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return C2S;
    }

    /** Registers (or replaces) the codec for an id. */
    public <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        // Re-registering an id replaces the codec here, while Fabric API throws an
        // IllegalArgumentException for a repeated id in one direction.
        codecs.put(id, codec);
        return new class_8710.class_9155<>(id, codec);
    }

    public boolean has(class_8710.class_9154<?> id) {
        return codecs.containsKey(id);
    }

    /** Writes the payload with its id's codec into a fresh buffer. */
    public class_9129 encode(class_8710 payload) {
        class_9129 buf = new class_9129();
        codec(payload.method_56479()).encode(buf, payload);
        return buf;
    }

    /** Reads a payload of this id from the buffer, which it must use up. */
    public class_8710 decode(class_8710.class_9154<?> id, class_9129 buf) {
        class_8710 payload = codec(id).decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException(buf.readableBytes() + " extra bytes after payload " + id);
        return payload;
    }

    @SuppressWarnings("unchecked")
    private class_9139<class_9129, class_8710> codec(class_8710.class_9154<?> id) {
        class_9139<? super B, ?> c = codecs.get(id);
        if (c == null) throw new IllegalArgumentException("Payload id not registered: " + id);
        return (class_9139<class_9129, class_8710>) (Object) c;
    }
}
