package de.brirozo.mirrortrainers.client;

import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/**
 * Plays battle and menu music streams on the music sound channel, fading between tracks.
 * Battle tracks take precedence over menu tracks.
 */
public final class BattleMusic {
    private BattleMusic() {}

    private static Fader current;
    private static String currentId = "";
    private static boolean currentMenu = false;

    /** Start a battle track (fading out whatever is playing) or fade out (id blank). */
    public static void play(String id) {
        if (id == null) id = "";
        // Already playing this battle track (or already silent): nothing to do. A menu track is replaced.
        if (id.equals(currentId) && !currentMenu && (id.isEmpty() || current != null)) return;
        // Battle tracks always play at volume 0.8.
        start(id, 0.8f, false);
    }

    /**
     * Start a menu track with the given volume or fade out (id blank).
     */
    static void playMenu(String id, float gain) {
        if (id == null) id = "";
        if (id.isEmpty()) {
            // Leaving a menu stops the menu track, but never a battle track.
            if (currentMenu && current != null) start("", 0f, true);
            return;
        }
        // A playing battle track blocks any menu track; the requested menu id is then dropped, not
        // queued.
        if (current != null && !currentMenu) return; // battle tracks always win over the menu track
        if (id.equals(currentId) && current != null && currentMenu) return; // same menu track already playing
        start(id, gain, true);
    }

    private static void start(String id, float gain, boolean menu) {
        // Recorded before parsing, so an unparseable id becomes current with nothing playing;
        // since current stays null, a later call with the same id tries again.
        currentId = id;
        currentMenu = menu;
        // The old track only fades; it ends itself once silent, so the two overlap during the
        // crossfade.
        if (current != null) {
            current.fadeOut();
            current = null;
        }
        if (id.isEmpty()) return;
        class_2960 sid = class_2960.method_12829(id);
        if (sid == null) return; // unparseable id: keep the channel silent
        // A new Fader starts at level 0 and fades in.
        current = new Fader(class_3414.method_47908(sid), gain);
        class_310.method_1551().method_1483().method_4873(current);
    }

    /** Fade out the current track and reset the state immediately. */
    public static void stopNow() {
        if (current != null) current.fadeOut();
        // State resets at once while the old track is still fading, so a following play or
        // playMenu starts fresh.
        current = null;
        currentId = "";
        currentMenu = false;
    }

    /** A looping music sound that fades its own volume in and out over time. */
    private static final class Fader extends class_1101 {
        private float level = 0f;
        private float target = 1f;
        private final float gain;

        Fader(class_3414 event, float gain) {
            super(event, class_3419.field_15253, class_5819.method_43047());
            this.field_5446 = true; // loops the track
            this.field_5451 = 0;
            this.field_18936 = true; // never attenuated by distance
            this.field_5440 = class_1113.class_1114.field_5478;
            this.field_5442 = 0.0001f;
            this.gain = gain;
        }

        /** Fade out; playback stops once silent. */
        void fadeOut() {
            target = 0f;
        }

        @Override
        public void method_16896() {
            // Each call moves level one step: 1 / 0.025 = 40 calls up, 1 / 0.035 ≈ 29 calls down.
            if (level < target) level = Math.min(target, level + 0.025f); // ~2 s fade in
            else if (level > target) level = Math.max(target, level - 0.035f); // ~1.5 s fade out
            // Level is scaled by gain, e.g. level 0.5 with the battle gain 0.8 gives 0.4.
            this.field_5442 = Math.max(0.0001f, level * gain); // keep a tiny floor volume
            // Playback ends only after fadeOut; the clamp above makes level reach exactly 0 so
            // this check can pass.
            if (target <= 0f && level <= 0f) this.method_24876();
        }
    }
}
