// Stand-in for Minecraft's EntitySelector (intermediary class_2300): @s/@p/@a/@e/@r, a player name or an entity UUID.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_2300 {
    private final String selector;

    public class_2300(String selector) {
        this.selector = selector;
    }

    /** Plain: the matching entities for a command source (players only when {@code playersOnly}). */
    public List<class_1297> resolve(class_2168 src, boolean playersOnly) {
        MinecraftServer server = src.method_9211();
        List<class_3222> players = server.method_3760().method_14571();
        List<class_1297> out = new ArrayList<>();
        switch (selector) {
            case "@s" -> { if (src.entity() != null) out.add(src.entity()); }
            case "@p" -> {
                // Takes the running player, else the first listed, with no distance check;
                // Minecraft's @p picks the player nearest the source's position.
                if (src.method_44023() != null) out.add(src.method_44023());
                else if (!players.isEmpty()) out.add(players.get(0));
            }
            case "@a" -> out.addAll(players);
            case "@r" -> { if (!players.isEmpty()) out.add(players.get((int) (Math.random() * players.size()))); }
            case "@e" -> { for (class_3218 w : server.worlds()) out.addAll(w.entities()); }
            default -> {
                class_3222 byName = server.method_3760().method_14566(selector);
                if (byName != null) out.add(byName);
                else {
                    try {
                        UUID id = UUID.fromString(selector);
                        for (class_3218 w : server.worlds()) if (w.method_14190(id) != null) out.add(w.method_14190(id));
                    } catch (IllegalArgumentException e) {
                        return Collections.emptyList();
                    }
                }
            }
        }
        out.removeIf(e -> e.method_31481() || playersOnly && !(e instanceof class_3222));
        return out;
    }

    @Override
    public String toString() {
        return selector;
    }
}
