// Stand-in for Fabric Loader's FabricLoader: only what this mod and the host use.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The loader as the mod sees it: the game folder, its config folder and the loaded mod ids. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Set<String> mods;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The host's game folder, or {@code run} while the host has not set one. */
    public Path getGameDir() {
        Path dir = host.Host.gameDir();
        return dir != null ? dir : Path.of("run");
    }

    /** {@code <gameDir>/config}, created if missing. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /**
     * True for the host's own ids, every id in a fabric.mod.json on the class path, and the ids in
     * the system property {@code host.mods} (comma or space separated).
     */
    public boolean isModLoaded(String id) {
        return modIds().contains(id) || Set.of(System.getProperty("host.mods", "").split("[,\\s]+")).contains(id);
    }

    private synchronized Set<String> modIds() {
        if (mods == null) {
            Set<String> ids = new LinkedHashSet<>(Set.of("minecraft", "java", "fabricloader", "fabric-api", "cobblemon"));
            try {
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                        if (json.has("id")) ids.add(json.get("id").getAsString());
                    }
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable mod file counts as no mod.
            }
            mods = ids;
        }
        return mods;
    }
}
