// Stand-in host state (not part of any product): the running server, the game folder and who acts.
package host;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/** Static state shared by the launcher, the stand-ins and the console extensions. */
public final class Host {
    static volatile MinecraftServer server;
    static volatile Path gameDir;
    static volatile String acting = "Player";

    private Host() {}

    public static MinecraftServer server() { return server; }
    public static Path gameDir() { return gameDir; }
    /** The local player's name (the one with the client). */
    public static String localName() { return "Player"; }
    /** The player later console lines act as (set by {@code as NAME}). */
    public static String actingName() { return acting; }
}
