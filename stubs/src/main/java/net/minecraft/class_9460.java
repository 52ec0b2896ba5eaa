// Stand-in for Minecraft's EquipmentHolder (intermediary class_9460): only what this mod calls.
package net.minecraft;

public interface class_9460 {
    /** equipStack(slot, stack). */
    void method_5673(class_1304 slot, class_1799 stack);
}
