// Host glue (stand-in launcher part): runs the client's "Render thread" at 20 ticks/s and renders each frame with Java2D.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;

/** The client side of the host: tick loop, frames, join and leave. */
public final class ClientHost {
    private static volatile boolean running;
    private static Thread thread;
    private static volatile BufferedImage lastFrame;
    private static volatile List<class_332.Drawn> lastTexts = List.of();
    private static volatile class_437 lastScreen;
    private static final Set<String> reported = ConcurrentHashMap.newKeySet();

    private ClientHost() {}

    /** Creates the client and starts the "Render thread". */
    public static synchronized void start() {
        if (running) return;
        class_310 mc = class_310.method_1551();
        running = true;
        thread = new Thread(ClientHost::loop, "Render thread");
        thread.setDaemon(true);
        mc.setThread(thread);
        thread.start();
    }

    /**
     * Each pass runs one tick and draws exactly one frame, so frames come 20 a second. Vanilla
     * ticks at that rate but draws frames separately, as often as its frame limit allows.
     */
    private static void loop() {
        long next = System.nanoTime();
        while (running) {
            tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else next = System.nanoTime();
        }
    }

    /** One client tick: queued tasks, END_CLIENT_TICK, screen tick, tickable sounds, one frame. */
    public static void tick() {
        class_310 mc = class_310.method_1551();
        mc.runTasks();
        // END_CLIENT_TICK fires here before the screen's tick, whereas Fabric fires it at the end
        // of the vanilla client tick, after the screen has ticked.
        safe("tick event", () -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc));
        class_437 s = mc.field_1755;
        if (s != null) safe("screen tick", s::method_25393);
        safe("sounds", mc.method_1483()::tick);
        render();
    }

    /** Renders a frame: the open screen, then the HUD callbacks; keeps the image and the drawn strings. */
    public static void render() {
        class_310 mc = class_310.method_1551();
        class_1041 w = mc.method_22683();
        class_332 ctx = new class_332(w.scaledWidth(), w.scaledHeight());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        ctx.method_25294(0, 0, w.scaledWidth(), w.scaledHeight(), 0xFF2A3340); // stands for the world behind
        int mx = (int) (mc.field_1729.method_1603() / class_1041.SCALE), my = (int) (mc.field_1729.method_1604() / class_1041.SCALE);
        class_437 s = mc.field_1755;
        if (s != null) safe("render " + class_310.name(s), () -> s.method_25394(ctx, mx, my, 0f));
        // The HUD callbacks draw after the open screen, so the HUD lies over it, while vanilla
        // draws the in-game HUD first and the screen on top.
        safe("hud", () -> HudRenderCallback.EVENT.invoker().onHudRender(ctx, class_9779.ZERO));
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        lastFrame = ctx.image();
        lastTexts = List.copyOf(ctx.texts);
        lastScreen = s;
    }

    /** Creates the client world and player and fires ClientPlayConnectionEvents.JOIN. */
    public static void joined(UUID uuid, String name) {
        class_310 mc = class_310.method_1551();
        mc.submitAndWait(() -> {
            GameProfile profile = new GameProfile(uuid, name);
            class_634 handler = new class_634();
            handler.addPlayer(profile);
            mc.setNetworkHandler(handler);
            mc.field_1687 = new class_638();
            mc.field_1724 = new class_746(mc.field_1687, profile);
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, PacketSender.NONE, mc);
        });
    }

    /** Closes the screen (its close may still send), fires ClientPlayConnectionEvents.DISCONNECT and ends the thread. */
    public static void stop() {
        class_310 mc = class_310.method_1551();
        if (!running) return;
        mc.submitAndWait(() -> {
            mc.method_1507(null);
            class_634 h = mc.method_1562();
            if (h != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(h, mc);
            mc.field_1724 = null;
            mc.field_1687 = null;
            mc.setNetworkHandler(null);
        });
        running = false;
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until the tick that is running now (if any) and one more have finished, frame included. */
    public static void settle() {
        class_310 mc = class_310.method_1551();
        if (!running || mc.isOnThread()) return;
        mc.submitAndWait(() -> {});
        mc.submitAndWait(() -> {});
    }

    public static BufferedImage lastFrame() { return lastFrame; }

    /**
     * The strings drawn in the last frame as "x,y text" (GUI pixels). Repeats of a string within 3 px
     * are dropped, and strings drawn piece by piece along a line (animated titles) are joined.
     */
    public static List<String> lastTexts() {
        List<class_332.Drawn> kept = new ArrayList<>();
        outer:
        for (class_332.Drawn d : lastTexts) {
            for (class_332.Drawn k : kept)
                if (k.text().equals(d.text()) && Math.abs(k.x() - d.x()) <= 3 && Math.abs(k.y() - d.y()) <= 3) continue outer;
            kept.add(d);
        }
        List<String> out = new ArrayList<>();
        StringBuilder cur = null;
        float lastY = 0, end = 0, cell = 0;
        for (class_332.Drawn d : kept) {
            if (cur != null && Math.abs(d.y() - lastY) <= 2 && d.x() >= end - 1 && d.x() - end <= 1.6f * cell) {
                if (d.x() - end > 0.5f * cell) cur.append(' ');
                cur.append(d.text());
            } else {
                if (cur != null) out.add(cur.toString());
                cur = new StringBuilder(Math.round(d.x()) + "," + Math.round(d.y()) + " " + d.text());
            }
            lastY = d.y();
            end = d.x() + d.w();
            cell = d.w() / Math.max(1, d.text().codePointCount(0, d.text().length()));
        }
        if (cur != null) out.add(cur.toString());
        return out;
    }

    /** The screen that was open when the last frame was drawn. */
    public static class_437 lastScreen() { return lastScreen; }

    /**
     * A failing tick, render or HUD callback is only reported and the loop goes on, where vanilla
     * would stop the client with a crash report.
     */
    private static void safe(String what, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | LinkageError e) {
            report(what, e);
        }
    }

    /** Prints an error from the client thread once per distinct message (a broken render would repeat 20 times a second). */
    public static void report(String what, Throwable e) {
        if (reported.add(what + ": " + e)) {
            Console.out("[client] error in " + what + ": " + e);
            e.printStackTrace();
        }
    }
}
