// Stand-in for Minecraft's DataComponentTypes (intermediary class_9334): only what this mod calls.
package net.minecraft;

/**
 * Unlike Minecraft, these keys enter no registry.
 */
public final class class_9334 {
    /** CUSTOM_DATA. */
    public static final class_9331<class_9279> field_49628 = class_9331.named(class_2960.method_60655("minecraft", "custom_data"));
    /** CUSTOM_MODEL_DATA. */
    public static final class_9331<class_9280> field_49637 = class_9331.named(class_2960.method_60655("minecraft", "custom_model_data"));

    private class_9334() {
    }
}
