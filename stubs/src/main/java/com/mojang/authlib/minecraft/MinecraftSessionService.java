// Stand-in for authlib's MinecraftSessionService: profile and texture lookup (served on this machine by the host).
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;
import java.util.UUID;

public interface MinecraftSessionService {
    /** The profile (with textures) for an id, or null when unknown. */
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);

    MinecraftProfileTextures getTextures(GameProfile profile);
}
