// Stand-in for Minecraft's Tameable (intermediary class_6025): only what this mod calls.
package net.minecraft;

import java.util.UUID;

public interface class_6025 {
    /** getOwnerUuid(). */
    UUID method_6139();

    /** getOwner(): the owner, when it is a living entity that can be found; null by default. */
    default class_1309 method_35057() {
        // Always null here, whereas Minecraft looks the owner up by its UUID.
        return null;
    }
}
