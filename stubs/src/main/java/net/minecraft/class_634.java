// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the player list of the session.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_634 {
    private final Map<UUID, class_640> players = new ConcurrentHashMap<>();

    public class_640 method_2871(UUID uuid) { return players.get(uuid); }

    public Collection<class_640> method_2880() { return players.values(); }

    /** Puts a player into the list (stand-in name). */
    public void addPlayer(GameProfile profile) { players.put(profile.getId(), new class_640(profile)); }
}
