/*
 * Saves NBT compounds on a background thread. write stores the newest compound per path in a
 * shared map and queues a drain task only when none is pending. The single worker writes that
 * compound to a temp sibling, then moves it over the target. flush waits for earlier tasks, and
 * backup copies an existing file aside.
 */
package de.brirozo.mirrortrainers.util;

import de.brirozo.mirrortrainers.MirrorTrainers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2487;
import net.minecraft.class_2507;

/**
 * Writes NBT on a single background thread and writes it atomically (write to a temp file,
 * then move over the target). Writes for the same path are coalesced - only the
 * newest pending snapshot is written.
 */
public final class AsyncWriter {
    /**
     * One thread runs tasks in submission order, which flush relies on; the daemon thread doesn't
     * keep the JVM alive.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mirrortrainers-io");
        t.setDaemon(true);
        return t;
    });
    private static final ConcurrentHashMap<Path, class_2487> LATEST = new ConcurrentHashMap<>();

    private AsyncWriter() {
    }

    public static void write(Path file, class_2487 root) {
        // Three writes before the worker runs queue one task, which writes only the third
        // compound.
        if (LATEST.put(file, root) == null) {
            POOL.execute(() -> drain(file));
        }
    }

    private static void drain(Path file) {
        // Removing before writing lets a write that arrives during disk I/O queue a fresh task
        // instead of being lost.
        class_2487 root = LATEST.remove(file);
        if (root == null) return;
        try {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            class_2507.method_30614(root, tmp);
            // The target is replaced only after the temp write succeeds, so a failure leaves the
            // old file.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            MirrorTrainers.LOGGER.error("Could not write {}", file, e);
        }
    }

    public static void backup(Path file, boolean corrupt) {
        try {
            if (!Files.exists(file)) return;
            Path to = file.resolveSibling(file.getFileName()
                    + (corrupt ? ".corrupt-" + System.currentTimeMillis() : ".bak"));
            Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            MirrorTrainers.LOGGER.warn("Could not back up {}", file, e);
        }
    }

    public static void flush() {
        try {
            // This empty task finishes only after every drain queued before it; a timeout is just
            // logged.
            POOL.submit(() -> {
            }).get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            MirrorTrainers.LOGGER.warn("Timed out while flushing saves", e);
        }
    }
}
