// Stand-in for Minecraft's ComponentType (intermediary class_9331): a named key for item stack components.
package net.minecraft;

public interface class_9331<T> {
    /** Plain (not intermediary): the component id, e.g. minecraft:custom_data. */
    class_2960 id();

    /** Plain factory. */
    static <T> class_9331<T> named(class_2960 id) {
        return () -> id;
    }
}
