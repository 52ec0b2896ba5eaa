// Host glue: the console word `advance ADVANCEMENT_ID` (the acting player completes an advancement).
package host;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2985;

/** Each player's advancement tracker lives here; completing an advancement announces it unless the mod mutes it. */
public final class AdvConsole {
    private static final Map<UUID, class_2985> TRACKERS = new HashMap<>();

    private AdvConsole() {}

    public static void init() {
        Console.register("advance", a -> {
            if (a.length < 2) { Console.out("usage: advance ADVANCEMENT_ID"); return; }
            ServerConsole.asPlayer(p -> {
                if (!TRACKERS.computeIfAbsent(p.method_5667(), u -> new class_2985(p)).method_12878(a[1], "done"))
                    Console.out("[advance] " + a[1] + " was already done");
            });
        });
    }
}
