// Stand-in launcher (not part of any product): plays the loader's and the integrated server's part for a single-player game.
package host;

import com.cobblemon.mod.common.Cobblemon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

/**
 * Start order: every fabric.mod.json on the class path ("main" entrypoints, then "client"), the
 * server over the game folder (commands, SERVER_STARTING, worlds, SERVER_STARTED, saved entities, parties and PCs), the client, the
 * local player {@code Player} (op level 4), the console words; then stdin lines until EOF or
 * {@code quit}. Tests use {@link #boot}, {@link #line} and {@link #shutdown}.
 */
public final class Launcher {
    private static final List<String> MOD_IDS = new ArrayList<>();
    private static volatile boolean stopped;

    private Launcher() {}

    public static void main(String[] args) throws IOException {
        boot(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String l;
        while (!stopped && (l = in.readLine()) != null) line(l);
        shutdown();
        System.exit(0);
    }

    /** The ids of the mods found on the class path. */
    public static List<String> modIds() {
        return Collections.unmodifiableList(MOD_IDS);
    }

    /** Everything up to reading stdin. */
    public static void boot(Path gameDir) {
        stopped = false;
        Host.gameDir = gameDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(Host.gameDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Skins.start();
        List<String[]> entrypoints = readMods();
        // The stub ignores any adapter key of an entrypoint and always builds the class through
        // its no-argument constructor, unlike Fabric Loader, which hands the entry to the named
        // language adapter.
        for (String[] e : entrypoints) if (e[0].equals("main")) ((ModInitializer) create(e[1])).onInitialize();
        for (String[] e : entrypoints) if (e[0].equals("client")) ((ClientModInitializer) create(e[1])).onInitializeClient();

        MinecraftServer server = new MinecraftServer(Host.gameDir);
        Host.server = server;
        server.start(() -> {
            Commands.register(server.method_3734().method_9235());
            CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), class_7157.INSTANCE, class_2170.class_5364.INTEGRATED);
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
            server.createWorlds();
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            EntitySaves.load(server);
            Cobblemon.INSTANCE.getStorage().load(server);
        });
        ClientHost.start();
        Host.acting = Host.localName();
        ServerConsole.join(Host.localName(), 4);
        ServerConsole.init();
        ClientConsole.init();
        CobbleConsole.init();
        AdvConsole.init();
    }

    /** Runs one console line and waits until it ran. */
    public static void line(String consoleLine) {
        Console.run(consoleLine);
    }

    /** Screen closed, client DISCONNECT, players' DISCONNECT, SERVER_STOPPING, save, SERVER_STOPPED; the server thread ends. */
    public static synchronized void shutdown() {
        MinecraftServer server = Host.server;
        if (stopped || server == null) return;
        stopped = true;
        ClientHost.stop();
        server.submitAndWait(() -> {
            for (class_3222 p : List.copyOf(server.method_3760().method_14571())) ServerConsole.leave(p);
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            EntitySaves.save(server);
            Cobblemon.INSTANCE.getStorage().save(server);
        });
        server.stop();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        Skins.stop();
        Host.server = null;
    }

    /** Each {@code {kind, class}} entrypoint of every fabric.mod.json on the class path, in file order. */
    private static List<String[]> readMods() {
        List<String[]> out = new ArrayList<>();
        MOD_IDS.clear();
        try {
            for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
                    if (mod.has("id")) MOD_IDS.add(mod.get("id").getAsString());
                    if (!mod.has("entrypoints")) continue;
                    for (var kind : mod.getAsJsonObject("entrypoints").entrySet())
                        for (JsonElement e : kind.getValue().getAsJsonArray())   // a class name, or {"value": name}
                            out.add(new String[]{kind.getKey(), e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString()});
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static Object create(String cls) {
        try {
            return Class.forName(cls, true, Launcher.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + cls, e);
        }
    }
}
