// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the local player, mirroring its server-side self; sounds go to the sound manager.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_746 extends class_742 {
    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** The local player on the integrated server, or null (stand-in helper). */
    public static class_3222 serverSide() {
        MinecraftServer s = host.Host.server();
        class_746 p = class_310.method_1551().field_1724;
        return s == null || p == null ? null : s.method_3760().method_14602(p.method_5667());
    }

    @Override public double method_23317() { class_3222 p = serverSide(); return p != null ? p.method_23317() : super.method_23317(); }
    @Override public double method_23318() { class_3222 p = serverSide(); return p != null ? p.method_23318() : super.method_23318(); }
    @Override public double method_23321() { class_3222 p = serverSide(); return p != null ? p.method_23321() : super.method_23321(); }
    @Override public float method_36454() { class_3222 p = serverSide(); return p != null ? p.method_36454() : super.method_36454(); }

    @Override
    public class_1799 method_5998(class_1268 hand) {
        class_3222 p = serverSide();
        return p != null ? p.method_5998(hand) : super.method_5998(hand);
    }

    public void method_5783(class_3414 sound, float volume, float pitch) {
        // Played without a position, unlike Minecraft, which plays the sound at the player's
        // location in the world.
        class_310.method_1551().method_1483().playAt(sound, volume, pitch);
    }
}
