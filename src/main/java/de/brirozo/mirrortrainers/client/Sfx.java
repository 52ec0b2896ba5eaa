/*
 * Plays optional sound effects for the client, and every method swallows any Throwable so that
 * failures never reach the caller. play resolves its id through find, which stores each lookup in
 * a shared static map. cry builds its id from the species and plays it directly, without using
 * that cache.
 */
package de.brirozo.mirrortrainers.client;

final class Sfx {
    private Sfx() {}

    /**
     * A plain HashMap with no removal, so it gains one entry for each distinct id ever requested.
     */
    private static final java.util.Map<String, net.minecraft.class_3414> CACHE = new java.util.HashMap<>();
    private static final net.minecraft.class_3414 NONE = null;

    /** Sound-Event per Id nachschlagen; das Ergebnis (auch null) wird gecacht. */
    private static net.minecraft.class_3414 find(String id) {
        // containsKey is used instead of a null check, so an id whose lookup failed and was cached
        // as null is not looked up again.
        if (CACHE.containsKey(id)) return CACHE.get(id);
        net.minecraft.class_3414 e = NONE;
        try {
            // An id without a colon gets the minecraft namespace, so "foo" becomes minecraft:foo.
            // If parsing throws, e stays null.
            e = net.minecraft.class_7923.field_41172.method_10223(id.indexOf(':') >= 0
                    ? net.minecraft.class_2960.method_12829(id)
                    : net.minecraft.class_2960.method_60655("minecraft", id));
        } catch (Throwable ignored) {}
        CACHE.put(id, e);
        return e;
    }

    /** Pokémon-Schrei einer Spezies als UI-Sound abspielen. */
    static void cry(String species, float vol, float pitch) {
        try {
            net.minecraft.class_2960 sp = net.minecraft.class_2960.method_60654(species);
            // Example: the species cobblemon:pikachu yields the id cobblemon:pokemon.pikachu.cry.
            net.minecraft.class_2960 id = net.minecraft.class_2960.method_60655(sp.method_12836(), "pokemon." + sp.method_12832() + ".cry");
            net.minecraft.class_310.method_1551().method_1483().method_4873(
                    net.minecraft.class_1109.method_4757(net.minecraft.class_3414.method_47908(id), pitch, vol));
        } catch (Throwable ignored) {}
    }

    /** best-effort SFX: am Spieler mit begrenzter Lautstärke+Tonhöhe abspielen. */
    static void play(String id, float vol, float pitch) {
        try {
            net.minecraft.class_746 p = net.minecraft.class_310.method_1551().field_1724;
            if (p == null) return;
            net.minecraft.class_3414 e = find(id);
            if (e == null) return;
            // Volume is capped at 1 and pitch is clamped to 0.5..2, so a pitch of 3 plays at 2.
            p.method_5783(e, Math.min(1f, vol), Math.max(0.5f, Math.min(2f, pitch)));
        } catch (Throwable ignored) {}
    }
}
