// Host glue (stand-in launcher part): the console words that act on the client (keys, mouse, typing, screen, shot).
package host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import javax.imageio.ImageIO;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1041;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** Input goes to the open screen on the client thread; each word waits until a frame was drawn after it. */
public final class ClientConsole {
    /** Screen keys by name (GLFW codes). */
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("escape", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
            Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("home", 268), Map.entry("end", 269));
    private static double lastX, lastY;
    /** Modifier keys held during the current {@code click} (read by Screen.hasShiftDown / hasControlDown). */
    private static volatile boolean shift, ctrl;

    public static boolean shiftDown() { return shift; }

    public static boolean ctrlDown() { return ctrl; }

    private ClientConsole() {}

    public static void init() {
        Console.register("key", a -> run(() -> key(a.length > 1 ? a[1] : "")));
        Console.register("click", a -> {
            // Extra words: a mouse button number, and "shift" / "ctrl" held down during the click.
            int button = 0;
            for (int i = 3; i < a.length; i++) {
                // Vanilla's hasShiftDown and hasControlDown poll the real keyboard, but here only
                // click sets these flags, and only while its event runs, so the key word never
                // holds a modifier.
                if (a[i].equalsIgnoreCase("shift")) shift = true;
                else if (a[i].equalsIgnoreCase("ctrl")) ctrl = true;
                else button = Integer.parseInt(a[i]);
            }
            final int b = button;
            try {
                mouse(a, (s, x, y) -> s.method_25402(x, y, b));
            } finally {
                shift = false;
                ctrl = false;
            }
        });
        Console.register("release", a -> mouse(a, (s, x, y) -> s.method_25406(x, y, a.length > 3 ? Integer.parseInt(a[3]) : 0)));
        Console.register("drag", a -> {
            double px = lastX, py = lastY;
            mouse(a, (s, x, y) -> s.method_25403(x, y, 0, x - px, y - py));
        });
        Console.register("scroll", a -> mouse(a, (s, x, y) -> s.method_25401(x, y, 0, a.length > 3 ? Double.parseDouble(a[3]) : 1)));
        Console.register("type", a -> {
            String text = Console.rest(1);
            run(() -> {
                class_437 s = class_310.method_1551().field_1755;
                if (s != null) text.chars().forEach(c -> s.charTyped((char) c, 0));
            });
        });
        Console.register("screen", a -> {
            ClientHost.settle();
            class_437 s = ClientHost.lastScreen();
            Console.out("[screen] " + (s == null ? "none" : class_310.name(s)));
            for (String t : ClientHost.lastTexts()) Console.out("[text] " + t);
        });
        Console.register("shot", a -> {
            ClientHost.settle();
            BufferedImage img = ClientHost.lastFrame();
            File f = new File(a.length > 1 ? a[1] : "shot.png");
            try {
                if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
                if (img != null) ImageIO.write(img, "png", f);
                Console.out("[shot] " + f.getPath());
            } catch (IOException e) {
                Console.out("[shot] failed: " + e.getMessage());
            }
        });
    }

    private interface MouseAction { void on(class_437 screen, double x, double y); }

    /** Moves the cursor to (X, Y) in GUI pixels and hands the event to the open screen. */
    private static void mouse(String[] a, MouseAction action) {
        if (a.length < 3) {
            Console.out("[" + a[0] + "] usage: " + a[0] + " X Y");
            return;
        }
        double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
        lastX = x;
        lastY = y;
        run(() -> {
            class_310 mc = class_310.method_1551();
            mc.field_1729.moveTo(x * class_1041.SCALE, y * class_1041.SCALE);
            class_437 s = mc.field_1755;
            // Events are direct calls on the open screen rather than GLFW callbacks, so with no
            // screen open the word stops after moveTo.
            if (s == null) return;
            s.method_16014(x, y);
            action.on(s, x, y);
        });
    }

    /** Presses a key binding by its translation key, or sends a named key to the open screen. */
    private static void key(String name) {
        for (class_304 k : KeyBindingHelper.BINDINGS) {
            if (k.translationKey().equals(name)) {
                k.press();
                return;
            }
        }
        Integer code = KEYS.get(name.toLowerCase());
        class_437 s = class_310.method_1551().field_1755;
        if (code == null) Console.out("[key] unknown key " + name);
        else if (s != null) s.method_25404(code, 0, 0);
    }

    /** Runs the action on the client thread, then waits until the server and the client handled what followed. */
    private static void run(Runnable action) {
        class_310.method_1551().submitAndWait(action);
        ClientHost.settle();
        net.minecraft.server.MinecraftServer server = Host.server();
        if (server != null) server.submitAndWait(() -> {});
        ClientHost.settle();
    }
}
