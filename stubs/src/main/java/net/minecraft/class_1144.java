// Stand-in for Minecraft's SoundManager (intermediary class_1144): plays nothing, records each play/stop and ticks tickable sounds.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1144 {
    /** Every sound ever played, in order (stand-in). */
    public final List<class_1113> played = new CopyOnWriteArrayList<>();
    /** Tickable sounds still playing (stand-in). */
    public final List<class_1117> playing = new CopyOnWriteArrayList<>();
    /** "play ID" / "stop ID" lines, in order (stand-in). */
    public final List<String> log = new CopyOnWriteArrayList<>();

    /** The id of a sound event as text (stand-in helper). */
    public static String id(class_3414 s) {
        return s == null ? "none" : String.valueOf(s.id);
    }

    private void note(String line) {
        log.add(line);
        host.Console.out("[sound] " + line);
    }

    public void method_4873(class_1113 sound) {
        played.add(sound);
        if (sound instanceof class_1117 t) playing.add(t);
        note("play " + id(sound.sound()));
    }

    /** Records a sound played at the player (ClientPlayerEntity.playSound; stand-in helper). */
    public void playAt(class_3414 sound, float volume, float pitch) {
        method_4873(new class_1109(sound, class_3419.field_15248, volume, pitch));
    }

    /** Stops the sounds with that id (all when null) in that category (any when null). */
    public void method_4875(class_2960 id, class_3419 category) {
        playing.removeIf(s -> (id == null || id.equals(s.sound() == null ? null : s.sound().id))
                && (category == null || !(s instanceof class_1102 a) || a.category() == category));
        note("stop " + (id == null ? "all" : id.toString()));
    }

    /** Ticks the tickable sounds; drops the finished ones (called each client tick). */
    public void tick() {
        for (class_1117 s : playing) {
            s.method_16896();
            if (s.isDone()) {
                playing.remove(s);
                note("stop " + id(s.sound()));
            }
        }
    }
}
