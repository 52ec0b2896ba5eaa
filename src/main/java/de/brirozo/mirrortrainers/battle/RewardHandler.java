/*
 * Turns battle-victory events involving mirror clones into gym-manager calls; register must run
 * once for anything to be reported. The handler makes two passes: a clone on the winning side
 * triggers onCloneWon for every losing player, and a clone on the losing side triggers onGymWon
 * for every winning player.
 */
package de.brirozo.mirrortrainers.battle;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.clone.CloneManager;
import de.brirozo.mirrortrainers.gym.GymManager;

import java.util.UUID;

/** Reports the results of battles against mirror clones to the gym manager. */
public final class RewardHandler {
    private RewardHandler() {}

    /**
     * Subscribes the victory handler at normal priority.
     */
    public static void register() {
        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.NORMAL, RewardHandler::onVictory);
    }

    private static void onVictory(BattleVictoryEvent event) {
        try {
            // Clone won: report each losing player.
            for (BattleActor winner : event.getWinners()) {
                if (!(winner instanceof CloneBattleActor cloneActor)) continue;
                UUID owner = CloneManager.ownerOf(cloneActor.getEntity());
                // A clone with no owner recorded by CloneManager is ignored, so nothing is
                // reported for it.
                if (owner == null) continue;
                for (BattleActor loser : event.getLosers()) {
                    // Non-player losers and players whose entity is null are skipped.
                    if (loser instanceof PlayerBattleActor pl && pl.getEntity() != null) {
                        GymManager.onCloneWon(pl.getEntity().method_5682(), owner, pl.getEntity());
                    }
                }
            }
            // Clone lost: report each winning player.
            for (BattleActor loser : event.getLosers()) {
                if (!(loser instanceof CloneBattleActor cloneActor)) continue;
                UUID owner = CloneManager.ownerOf(cloneActor.getEntity());
                if (owner == null) continue;
                for (BattleActor winner : event.getWinners()) {
                    if (winner instanceof PlayerBattleActor pa && pa.getEntity() != null) {
                        GymManager.onGymWon(pa.getEntity(), owner);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged here and not propagated, so one bad result does not disturb
            // event dispatch.
            MirrorTrainers.LOGGER.error("Error while handling gym battle result", e);
        }
    }
}
