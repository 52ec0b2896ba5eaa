// Stand-in for Minecraft's CommandOutput (intermediary class_2165): where command feedback goes.
package net.minecraft;

public interface class_2165 {
    /** Plain: an output that drops everything. */
    class_2165 DUMMY = new class_2165() {
        @Override public void method_43496(class_2561 message) { }
        @Override public boolean method_9200() { return false; }
        @Override public boolean method_9202() { return false; }
        @Override public boolean method_9201() { return false; }
    };

    /** sendMessage(message). */
    void method_43496(class_2561 message);

    /** shouldReceiveFeedback(). */
    boolean method_9200();

    /** shouldTrackOutput(). */
    boolean method_9202();

    /** shouldBroadcastConsoleToOps(). */
    boolean method_9201();
}
