/*
 * Holds the menu music track ids and drives BattleMusic.playMenu with a per-track gain. enter
 * starts a track and cancels any pending stop; leave only records a timestamp. tick stops the
 * music once 400 ms pass without a new enter, so moving between menus does not cut the track.
 */
package de.brirozo.mirrortrainers.client;

final class MenuMusic {

    static final String GYMS = "mirrortrainers:music.menu_gyms";
    static final String TEAM = "mirrortrainers:music.menu_team";

    static final String RANKED = "mirrortrainers:music.menu_ranked";

    static final String SPECTATE = "mirrortrainers:music.spectate";

    static final String ARENA = "mirrortrainers:music.arena";

    private MenuMusic() {}

    /**
     * 0 means no stop is pending.
     */
    private static long leftAt = 0;

    private static float gain(String track) {
        return switch (track) {
            case SPECTATE -> 0.22f;
            case ARENA -> 0.45f;
            default -> 0.32f;
        };
    }

    static void enter(String track) {
        leftAt = 0;
        if (track == null) {
            return;
        }
        // An empty track id is played with gain 0.
        BattleMusic.playMenu(track, track.isEmpty() ? 0f : gain(track));
    }

    static void leave() {
        leftAt = System.currentTimeMillis();
    }

    static void tick() {
        // Silences the music by playing an empty id at gain 0.
        if (leftAt != 0 && System.currentTimeMillis() - leftAt > 400) {
            leftAt = 0;
            BattleMusic.playMenu("", 0f);
        }
    }
}
