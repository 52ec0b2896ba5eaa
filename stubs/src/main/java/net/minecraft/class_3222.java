// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a joined player on the server.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 implements class_2165 {
    private final MinecraftServer server;
    /** Plain: the player's connection. */
    public final class_3244 networkHandler;
    private boolean disconnected;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.server = server;
        // The handler is made here, so the field is never null in this stub; in Minecraft the
        // field is set when the player's network handler is created on joining.
        this.networkHandler = new class_3244(this);
    }

    /** Plain: the offline-mode UUID of a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public MinecraftServer method_5682() { return server; }

    /** isDisconnected(). */
    public boolean method_14239() { return disconnected; }
    /** Plain: marks the player as gone. */
    public void setDisconnected() { disconnected = true; }

    @Override
    public int permissionLevel() {
        return server.permissionLevel(method_7334());
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (!disconnected) super.method_7353(message, overlay);
    }

    public class_2168 method_5671() {
        return new class_2168(this, method_19538(), (class_3218) method_37908(), permissionLevel(),
                method_7334().getName(), server, this);
    }

    @Override public void method_43496(class_2561 message) { method_7353(message, false); }
    @Override public boolean method_9200() { return true; }
    @Override public boolean method_9202() { return true; }
    @Override public boolean method_9201() { return true; }
}
