// Stand-in for Minecraft's CustomPayload (intermediary class_8710): only what this mod calls.
package net.minecraft;

public interface class_8710 {
    /** getId(). */
    class_9154<? extends class_8710> method_56479();

    /** CustomPayload.Id; the accessor is named id() in this stand-in. */
    record class_9154<T extends class_8710>(class_2960 id) {
    }

    /** CustomPayload.Type: an id with its codec. */
    record class_9155<B, T extends class_8710>(class_9154<T> id, class_9139<B, T> codec) {
    }
}
