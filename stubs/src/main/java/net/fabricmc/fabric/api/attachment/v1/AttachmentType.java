// Stand-in for Fabric API's AttachmentType: only what this mod and the host use.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.class_2960;

/**
 * A kind of data that can be attached to an {@link AttachmentTarget}. Persistent types carry the
 * codec the host may use to save them with the target.
 */
public final class AttachmentType<A> {
    private final class_2960 id;
    private final Codec<A> codec;

    AttachmentType(class_2960 id, Codec<A> codec) {
        this.id = id;
        this.codec = codec;
    }

    public class_2960 identifier() {
        return id;
    }

    /** The codec for saving, or null if the attachment is not persistent. */
    public Codec<A> persistenceCodec() {
        return codec;
    }

    @Override
    public String toString() {
        return "AttachmentType[" + id + "]";
    }
}
