/*
 * Boots the game, gives Player a Battle Mirror by command, expects the confirmation message and
 * checks that NoBattleDropsMixin is among the applied mixins.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start: entrypoints run, the mixins are applied, the server answers and stops. */
class StartTest extends GameTest {
    @Test
    void startsWithMixinsAndAnswersCommands() {
        run("/multibattle give Player");
        await("You received a Battle Mirror!");
        assertTrue(game.mixins().stream().anyMatch(l -> l.contains("NoBattleDropsMixin")));
    }
}
