// Stand-in for Fabric API's AttachmentRegistry: only what this mod and the host use.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2960;

public final class AttachmentRegistry {
    private static final Map<class_2960, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();

    private AttachmentRegistry() {}

    public static <A> Builder<A> builder() {
        return new Builder<>();
    }

    /** The registered type with this id, or null (for the host loading saved attachments). */
    public static AttachmentType<?> get(class_2960 id) {
        return TYPES.get(id);
    }

    public static final class Builder<A> {
        private Codec<A> codec;

        private Builder() {}

        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        public AttachmentType<A> buildAndRegister(class_2960 id) {
            AttachmentType<A> type = new AttachmentType<>(id, codec);
            // A repeated id silently replaces the earlier type here, while Fabric API throws on a
            // duplicate registration.
            TYPES.put(id, type);
            return type;
        }
    }
}
