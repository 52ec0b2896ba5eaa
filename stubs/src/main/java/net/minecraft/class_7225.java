// Stand-in for Minecraft's RegistryWrapper (intermediary class_7225): only WrapperLookup.getOps.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public interface class_7225 {
    /** RegistryWrapper.WrapperLookup. */
    interface class_7874 {
        /** getOps(ops): registry-aware ops over the given ops. */
        default <V> class_6903<V> method_57093(DynamicOps<V> ops) {
            return new class_6903<>(ops);
        }
    }
}
