// Stand-in for Fabric Loader's FabricLoader: only what this mod and the host use.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The loader as the mod sees it: the game folder and its config folder. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The host's game folder, or {@code run} while the host has not set one. */
    public Path getGameDir() {
        Path dir = host.Host.gameDir();
        // Falls back to a relative run folder; the real loader always reports the directory it was
        // launched in.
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
}
