/*
 * Draws one mon twice, changing only its single move, and reads PokeView's private static statKey
 * by reflection after each draw; the two keys must differ.
 */
package de.brirozo.mirrortrainers.client;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.lang.reflect.Field;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

/** A Pokémon card restarts its stat and move animation when only its moves change. */
class PokeViewTest {

    @Test
    void aChangeOfMovesRestartsTheAnimation() throws Exception {
        class_332 g = new class_332(427, 240);
        PokeView.draw(g, mon("ember"), 0, 0, 0f, 0xFFFFFF);
        String before = statKey();
        PokeView.draw(g, mon("slash"), 0, 0, 0f, 0xFFFFFF);
        assertNotEquals(before, statKey());
    }

    private static class_2487 mon(String move) {
        class_2487 m = new class_2487();
        m.method_10582("Name", "Charmander");
        m.method_10569("Level", 20);
        class_2487 mv = new class_2487();
        mv.method_10582("Name", move);
        class_2499 moves = new class_2499();
        moves.add(mv);
        m.method_10566("Moves", moves);
        return m;
    }

    private static String statKey() throws Exception {
        // statKey is static, so get(null) reads it; renaming the field breaks this test only at
        // run time, through NoSuchFieldException.
        Field f = PokeView.class.getDeclaredField("statKey");
        f.setAccessible(true);
        return (String) f.get(null);
    }
}
