// Stand-in for Minecraft's DynamicRegistryManager (intermediary class_5455): a marker over the static registries.
package net.minecraft;

public interface class_5455 extends class_7225.class_7874 {
    /** Plain (not intermediary): the one shared instance. */
    class_6890 INSTANCE = new class_6890() {
    };

    /** DynamicRegistryManager.Immutable. */
    interface class_6890 extends class_5455 {
    }
}
