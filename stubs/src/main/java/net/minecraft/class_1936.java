// Stand-in for Minecraft's WorldAccess (intermediary class_1936): only what this mod calls.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public interface class_1936 {
    /** playSound(except player, pos, sound, category, volume, pitch): inert. */
    void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch);

    /** getServer(): null on the client. */
    MinecraftServer method_8503();
}
