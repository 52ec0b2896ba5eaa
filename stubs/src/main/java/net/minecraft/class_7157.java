// Stand-in for Minecraft's CommandRegistryAccess (intermediary class_7157): only a callback parameter here.
package net.minecraft;

public interface class_7157 {
    class_7157 INSTANCE = new class_7157() {
    };
}
