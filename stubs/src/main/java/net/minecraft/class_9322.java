// Stand-in for Minecraft's ComponentHolder (intermediary class_9322): only what this mod calls.
package net.minecraft;

public interface class_9322 {
    /** get(type): the component, null when absent. */
    <T> T method_57824(class_9331<? extends T> type);
}
