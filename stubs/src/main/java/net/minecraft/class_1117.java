// Stand-in for Minecraft's TickableSoundInstance (intermediary class_1117): ticked each client tick while it plays.
package net.minecraft;

public interface class_1117 extends class_1113 {
    /** Whether it has finished (stand-in name). */
    boolean isDone();

    void method_16896();
}
