// Stand-in for Minecraft's CommandOutput (intermediary class_2165): where command feedback goes.
package net.minecraft;

public interface class_2165 {
    /** sendMessage(message). */
    void method_43496(class_2561 message);

    /** shouldReceiveFeedback(). */
    boolean method_9200();

    /** shouldTrackOutput(). */
    boolean method_9202();

    /** shouldBroadcastConsoleToOps(). */
    boolean method_9201();
}
