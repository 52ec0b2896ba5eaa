// Stand-in for Minecraft's MinecraftServer (name kept in intermediary): worlds, players, commands and the 20 ticks/s server thread.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The integrated server. Work from other threads is handed over with {@link #execute} (queued,
 * run inline when already on the server thread) or {@link #submitAndWait}.
 */
public class MinecraftServer implements class_2165, Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private final Path gameDir;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170();
    private final class_3312 userCache = new class_3312();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean running;
    private Thread thread;
    private int ticks;

    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** getPlayerManager(). */
    public class_3324 method_3760() { return playerManager; }
    /** getCommandManager(). */
    public class_2170 method_3734() { return commandManager; }
    /** getTicks(). */
    public int method_3780() { return ticks; }
    /** getUserCache(). */
    public class_3312 method_3793() { return userCache; }
    /** getRegistryManager(). */
    public class_5455.class_6890 method_30611() { return class_5455.INSTANCE; }
    /** getSessionService(): profiles and skins served on this machine. */
    public MinecraftSessionService method_3844() { return host.Skins.SESSION; }
    /** getWorld(key): null when there is no such dimension. */
    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }
    /** Plain: the overworld and all worlds. */
    public class_3218 overworld() { return worlds.get(class_1937.OVERWORLD); }
    public List<class_3218> worlds() { return new ArrayList<>(worlds.values()); }

    /** getCommandSource(): the server console, level 4, at the overworld spawn. */
    public class_2168 method_3739() {
        // The position is fixed at 0.5, 64, 0.5, unlike Minecraft, which places the console source
        // at the overworld spawn point.
        return new class_2168(this, new class_243(0.5, 64, 0.5), overworld(), 4, "Server", this, null);
    }

    /** getSavePath(path): below {@code <gameDir>/world}, created if missing. */
    public Path method_27050(class_5218 path) {
        Path p = gameDir.resolve("world").resolve(path.relativePath()).normalize();
        try {
            // The folder is created here on every call, unlike Minecraft, which only returns the
            // path under the world's save directory.
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /** Plain: a player's permission level (op level). */
    public int permissionLevel(GameProfile profile) {
        return playerManager.opLevel(profile);
    }

    /** Plain: creates the overworld, the nether and the end. */
    public void createWorlds() {
        for (class_5321<class_1937> k : List.of(class_1937.OVERWORLD, class_1937.THE_NETHER, class_1937.THE_END))
            worlds.put(k, new class_3218(this, k));
    }

    // --- Console output: the server's own command output ---
    @Override public void method_43496(class_2561 message) { host.Console.out("[console] " + message.getString()); }
    @Override public boolean method_9200() { return true; }
    @Override public boolean method_9202() { return true; }
    @Override public boolean method_9201() { return false; }

    // --- Thread and game loop ---

    public boolean isOnThread() {
        return Thread.currentThread() == thread;
    }

    @Override
    public void execute(Runnable task) {
        if (isOnThread()) task.run();
        else tasks.add(task);
    }

    /** Runs the task on the server thread and waits for it; its exception is rethrown here. */
    public void submitAndWait(Runnable task) {
        if (isOnThread() || !running) {
            task.run();
            return;
        }
        CompletableFuture<Void> f = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                task.run();
                f.complete(null);
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            f.join();
        } catch (java.util.concurrent.CompletionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw e;
        }
    }

    /** Starts the "Server thread": runs {@code startup} on it, then ticks 20 times a second until {@link #stop}. */
    public void start(Runnable startup) {
        CountDownLatch started = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        running = true;
        thread = new Thread(() -> {
            try {
                startup.run();
            } catch (Throwable t) {
                failure[0] = t;
                running = false;
            } finally {
                started.countDown();
            }
            loop();
        }, "Server thread");
        thread.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) throw new IllegalStateException("Server start failed", failure[0]);
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            next += 50_000_000L;
            try {
                tick();
            } catch (Throwable t) {
                // Unlike Minecraft, which stops the server with a crash report when a tick throws,
                // the error is only logged and the loop keeps ticking.
                LOGGER.error("Exception in server tick", t);
            }
            long wait;
            while (running && (wait = next - System.nanoTime()) > 0) {
                try {
                    Runnable r = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (r != null) runTask(r);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
            if (next < System.nanoTime() - 1_000_000_000L) next = System.nanoTime();
        }
        Runnable r;
        while ((r = tasks.poll()) != null) runTask(r);
    }

    private void runTask(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            LOGGER.error("Exception in server task", t);
        }
    }

    private void tick() {
        Runnable r;
        while ((r = tasks.poll()) != null) runTask(r);
        for (class_3218 w : worlds.values()) w.tick();
        // Only the end-of-tick event fires here; unlike Fabric, nothing invokes START_SERVER_TICK
        // before the tick.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        ticks++;
    }

    /** Stops the loop after the queued tasks and waits for the thread to end. */
    public void stop() {
        if (thread == null) return;
        tasks.add(() -> running = false);
        if (!isOnThread()) {
            try {
                thread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
