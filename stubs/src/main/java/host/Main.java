// Host glue: the entry that starts Mixin and runs host.Launcher inside a fresh GameLoader.
package host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigSource;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Plays Fabric Loader's part for mixins: Mixin is started once per JVM with the configs named in
 * every fabric.mod.json ("mixins"); each start of the game gets a new {@link GameLoader} that
 * applies them, so the mod's static state starts fresh.
 */
public final class Main {
    private static IMixinTransformer transformer;

    private Main() { }

    /** README command: the launcher's main, run through a GameLoader. */
    public static void main(String[] args) throws Throwable {
        // exec:java runs in Maven's JVM, whose -q sets SLF4J's default level to error: the game logs at info.
        if (System.getProperty("maven.home") != null) System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        GameLoader gl = loader();
        Thread.currentThread().setContextClassLoader(gl);
        try {
            gl.loadClass("host.Launcher").getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** For tests: boots the game over gameDir in a new GameLoader (host.Launcher.boot). */
    public static GameHandle boot(Path gameDir) {
        GameHandle h = new GameHandle(loader());
        h.call("host.Launcher", "boot", new Class<?>[]{Path.class}, gameDir);
        return h;
    }

    /** A new GameLoader over the one transformer of this JVM. */
    public static synchronized GameLoader loader() {
        if (transformer == null) transformer = startMixin();
        return new GameLoader(transformer, Main.class.getClassLoader());
    }

    private static IMixinTransformer startMixin() {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);   // single player
        try {
            Enumeration<URL> mods = Main.class.getClassLoader().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (Reader r = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
                    if (!mod.has("mixins")) continue;
                    String id = mod.has("id") ? mod.get("id").getAsString() : "?";
                    // Only the config name is read from an object entry: its environment key is
                    // ignored, so every config is added whatever the side, unlike Fabric Loader,
                    // which skips configs meant for the other environment.
                    IMixinConfigSource src = new IMixinConfigSource() {
                        public String getId() { return id; }
                        public String getDescription() { return id; }
                    };
                    for (JsonElement m : mod.getAsJsonArray("mixins"))   // a name, or {"config": name, …}
                        Mixins.addConfiguration(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString(), src);
                }
            }
            // The game starts now: Mixin leaves its pre-init phase (package-private step).
            Method go = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            go.setAccessible(true);
            go.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException("Mixin start failed", e);
        }
        return HostMixinService.factory.createTransformer();
    }
}
