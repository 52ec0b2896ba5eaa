/*
 * Carries a named action and a data compound as a network payload registered under
 * mirrortrainers:action; CODEC encodes it with write and decodes it with read.
 */
package de.brirozo.mirrortrainers.net;

import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Action payload: action name + optional data compound. */
public record ActionPayload(String action, class_2487 data) implements class_8710 {
    public static final class_8710.class_9154<ActionPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("mirrortrainers", "action"));
    public static final class_9139<class_9129, ActionPayload> CODEC =
            class_9139.method_56438(ActionPayload::write, ActionPayload::read);

    /**
     * For actions that need no arguments, data starts as an empty compound.
     */
    public ActionPayload(String action) {
        this(action, new class_2487());
    }

    private void write(class_9129 buf) {
        // The action name is written with a cap of 64, the same limit that read uses.
        buf.method_10788(action, 64);
        buf.method_10794(data);
    }

    private static ActionPayload read(class_9129 buf) {
        String action = buf.method_10800(64);
        class_2487 data = buf.method_10798();
        // A null compound from the buffer becomes an empty one, so receivers never get null data.
        return new ActionPayload(action, data != null ? data : new class_2487());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
