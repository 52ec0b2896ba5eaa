// Stand-in for Minecraft's PlayerManager (intermediary class_3324): the online players and their op levels.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> ops = new ConcurrentHashMap<>();

    /** getPlayer(uuid): null when not online. */
    public class_3222 method_14602(UUID id) {
        for (class_3222 p : players) if (p.method_5667().equals(id)) return p;
        return null;
    }

    /** getPlayer(name), ignoring case: null when not online. */
    public class_3222 method_14566(String name) {
        for (class_3222 p : players) if (p.method_7334().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** getPlayerList(). */
    public List<class_3222> method_14571() {
        // An unmodifiable view, so adding or removing through it throws; Minecraft's getPlayerList
        // returns the live list itself.
        return Collections.unmodifiableList(players);
    }

    /** broadcast(text, overlay): sent to every player. */
    public void method_43514(class_2561 message, boolean overlay) {
        for (class_3222 p : players) p.method_7353(message, overlay);
    }

    /** Plain: adds / removes an online player. */
    public void add(class_3222 p) { players.add(p); }
    public void remove(class_3222 p) { players.remove(p); }

    /** Plain: op level of a name (0 = not op). */
    public void setOp(String name, int level) { ops.put(name.toLowerCase(Locale.ROOT), level); }
    public int opLevel(GameProfile profile) { return ops.getOrDefault(profile.getName().toLowerCase(Locale.ROOT), 0); }
}
