/*
 * Checks the server setup against the main and ranked configs and returns a list of status lines,
 * each starting with a 5-character tag, "OK   " or "WARN ". The check command colours these lines
 * by their tag, and log sends them to the logger at info or warn level. Module state is always
 * reported. When ranked is off, the check stops there. Otherwise it reports on each configured
 * arena, the reward item id and the money command.
 */
package de.brirozo.mirrortrainers;

import de.brirozo.mirrortrainers.config.MirrorConfig;
import de.brirozo.mirrortrainers.ranked.RankedConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/** Verifies the server setup against the config and logs warnings for missing parts.
 *  Run at startup and on `/multibattle check`. */
public final class ServerCheck {
    private ServerCheck() {}

    public static List<String> run(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        MirrorConfig m = MirrorConfig.get();
        RankedConfig r = de.brirozo.mirrortrainers.ranked.RankedConfig.get();

        out.add("OK   Modules: Player Gyms " + (m.gymEnabled ? "ON" : "OFF")
                + ", Team Builder " + (m.teamBuilderEnabled ? "ON" : "OFF")
                + ", Ranked " + (r.rankedEnabled ? "ON" : "OFF") + ".");
        out.add("OK   Player Gyms are " + (m.gymEnabled ? "enabled" : "DISABLED in the config")
                + "; free first Mirror: " + (m.welcomeMirror ? "ON" : "off (hand out mirrors with /multibattle give)") + ".");

        // If ranked is off, the arena, reward-item and money checks are skipped.
        if (!r.rankedEnabled) {
            out.add("OK   Ranked mode is disabled in the config (nothing else to check).");
            return out;
        }

        if (r.battleArenas == null || r.battleArenas.isEmpty()) {
            out.add("WARN Ranked: no battleArenas set - ranked battles cannot start. Add one (world + 2 player positions) in config/cobblemon-multi-battle-ranked.json and use /multibattle reload.");
        } else {
            // The counter starts at 1 before the first arena line, so the first arena is reported
            // as "#1".
            int i = 0;
            for (RankedConfig.Arena a : r.battleArenas) {
                i++;
                boolean worldOk = false;
                // A parse failure, a null id or a lookup exception all leave worldOk false, and
                // each of these is reported the same way as a missing world.
                try {
                    class_2960 id = class_2960.method_12829(a.world);
                    worldOk = id != null && server.method_3847(class_5321.method_29179(class_7924.field_41223, id)) != null;
                } catch (Exception ignored) {}
                // The world is checked first. An arena with a missing world and too few positions
                // only gets the world warning.
                if (!worldOk) out.add("WARN Ranked arena #" + i + ": world '" + a.world + "' does not exist on this server.");
                else if (a.playerPositions == null || a.playerPositions.size() < 2)
                    out.add("WARN Ranked arena #" + i + ": needs 2 player positions.");
                else out.add("OK   Ranked arena #" + i + " (" + a.world + ") is set.");
            }
        }

        // A valid reward item adds no line, and an exception here adds none either. Only an id
        // that is null or not in the item registry produces a warning.
        try {
            class_2960 id = class_2960.method_12829(r.rewardItem);
            if (id == null || !class_7923.field_41178.method_10250(id))
                out.add("WARN Ranked rewardItem '" + r.rewardItem + "' is not an item on this server - the rank reward items would fail. Change rewardItem in the ranked config.");
        } catch (Exception ignored) {}
        // Only the command's prefix is checked here. It is never run, so both branches are
        // reported as OK.
        if (r.moneyCommand.startsWith("balance") || r.moneyCommand.startsWith("cobbledollars"))
            out.add("OK   Money rewards use the command: " + r.moneyCommand + " <amount>. Make sure your economy mod provides it, or change moneyCommand.");
        else
            out.add("OK   Money rewards use your custom command: " + r.moneyCommand + " <amount>.");

        return out;
    }

    /**
     * Strips the 5-character tag from each line and logs WARN lines at warn level and all others
     * at info.
     */
    public static void log(MinecraftServer server) {
        for (String s : run(server)) {
            if (s.startsWith("WARN")) MirrorTrainers.LOGGER.warn("[setup check] " + s.substring(5).trim());
            else MirrorTrainers.LOGGER.info("[setup check] " + s.substring(5).trim());
        }
    }
}
