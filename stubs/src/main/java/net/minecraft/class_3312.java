// Stand-in for Minecraft's UserCache (intermediary class_3312): profiles of known names (joined players, skin files).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class class_3312 {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

    /** findByName(name). */
    public Optional<GameProfile> method_14515(String name) {
        GameProfile p = byName.get(name.toLowerCase(Locale.ROOT));
        if (p == null && host.Skins.hasSkin(name)) p = new GameProfile(class_3222.offlineUuid(name), name);
        return Optional.ofNullable(p);
    }

    /** Plain: remembers a profile. */
    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }
}
