// Stand-in for Fabric API's AttachmentTarget (injected into entities): only what this mod uses.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Map;

/**
 * Something that carries attachments. The implementor (the entity) only supplies its own map;
 * the values live there, one per attachment type.
 */
public interface AttachmentTarget {
    /** The implementor's own mutable map of attachment values. */
    Map<AttachmentType<?>, Object> attachmentMap();

    @SuppressWarnings("unchecked")
    default <A> A getAttached(AttachmentType<A> type) {
        return (A) attachmentMap().get(type);
    }

    /** Sets (or with null removes) the value and returns the previous one. */
    @SuppressWarnings("unchecked")
    default <A> A setAttached(AttachmentType<A> type, A value) {
        return (A) (value == null ? attachmentMap().remove(type) : attachmentMap().put(type, value));
    }
}
