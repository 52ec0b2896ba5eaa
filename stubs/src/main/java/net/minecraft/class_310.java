// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the client singleton, its screen, task queue and parts.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public class class_310 implements Executor {
    private static volatile class_310 instance;
    public static final boolean field_1703 = false;
    public volatile class_746 field_1724;
    public volatile class_638 field_1687;
    public volatile class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_312 field_1729 = new class_312();
    public final class_309 field_1774 = new class_309();
    private final class_1041 window = new class_1041();
    private final class_1144 soundManager = new class_1144();
    private final class_320 session = new class_320();
    private volatile class_634 networkHandler;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;

    public static class_310 method_1551() {
        if (instance == null) synchronized (class_310.class) {
            if (instance == null) instance = new class_310();
        }
        return instance;
    }

    /** Opens the screen (null closes): removed() on the old one, then init at the GUI size. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        // This is skipped when the same screen is set again. Minecraft calls removed() on any open
        // screen.
        if (old != null && old != screen) old.method_25432();
        // Null simply closes the screen here. Minecraft's setScreen opens the title screen instead
        // when no world is loaded, and the death screen when the player is dead.
        field_1755 = screen;
        if (old != screen) host.Console.out("[screen] " + (screen == null ? "none" : name(screen)));
        if (screen != null) screen.initScreen(this, window.scaledWidth(), window.scaledHeight());
    }

    /** A screen's class name for the console (stand-in helper). */
    public static String name(Object screen) {
        String n = screen.getClass().getSimpleName();
        return n.isEmpty() ? screen.getClass().getName() : n;
    }

    public class_1144 method_1483() { return soundManager; }

    public class_634 method_1562() { return networkHandler; }

    /** Sets the network handler on join / clears it on leave (stand-in name). */
    public void setNetworkHandler(class_634 handler) { networkHandler = handler; }

    public class_3300 method_1478() { return class_3300.CLASS_PATH; }

    public class_1041 method_22683() { return window; }

    public class_320 method_1548() { return session; }

    /** Runs the task on the client thread: now when already on it, else at the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isOnThread()) task.run();
        else tasks.add(task);
    }

    /** Runs the task on the client thread and waits for it; its exception is rethrown (host). */
    public void submitAndWait(Runnable task) {
        if (thread == null || isOnThread() || !thread.isAlive()) {
            task.run();
            return;
        }
        FutureTask<Void> f = new FutureTask<>(task, null);
        tasks.add(f);
        try {
            f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new RuntimeException(e.getCause());
        }
    }

    /** Marks the client thread (host). */
    public void setThread(Thread thread) { this.thread = thread; }

    /** Whether the caller is on the client thread (stand-in name). */
    public boolean isOnThread() { return Thread.currentThread() == thread; }

    /** Runs the tasks queued before this call (host, once per tick on the client thread); later ones wait a tick. */
    public void runTasks() {
        Runnable r;
        for (int n = tasks.size(); n-- > 0 && (r = tasks.poll()) != null; ) {
            try {
                r.run();
            } catch (RuntimeException e) {
                host.ClientHost.report("task", e);
            }
        }
    }
}
