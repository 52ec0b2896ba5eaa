/*
 * Registers a handler for right-clicks on entities. It acts only on clone NPCs and checks the
 * player's distance to the clone. The clone's owner gets the gym screen unless the config lets
 * owners challenge their own gym. Everyone else starts a challenge.
 */
package de.brirozo.mirrortrainers.clone;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import de.brirozo.mirrortrainers.config.MirrorConfig;
import de.brirozo.mirrortrainers.net.GymNet;

import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_3222;

/**
 * Right-clicking a clone challenges it; the owner opens the Gym item instead,
 * unless owners may challenge their own gym.
 */
public final class InteractionHandler {
    private InteractionHandler() {}

    public static void register() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Anything that is not a clone NPC gets a result other than the claiming one used
            // below.
            if (!(entity instanceof NPCEntity npc) || !CloneManager.isClone(npc)) {
                return class_1269.field_5811;
            }
            // For this world check and for any other hand, the click is claimed but nothing runs.
            // The cast to a server player below relies on this check.
            if (world.method_8608() || hand != class_1268.field_5808) {
                return class_1269.field_5812; // claim it, do nothing
            }
            class_3222 p = (class_3222) player;
            double max = MirrorConfig.get().maxInteractDistance;
            // The value is compared against max squared, so it is a squared distance. For example,
            // a limit of 6 rejects anything above 36.
            if (p.method_5858(npc) > max * max) {
                return class_1269.field_5812;
            }
            UUID owner = CloneManager.ownerOf(npc);
            // A clone with no known owner skips this branch and can always be challenged.
            if (owner != null && owner.equals(p.method_5667())
                    && !MirrorConfig.get().ownerCanChallengeOwnGym) {
                GymNet.openForItem(p);
                return class_1269.field_5812;
            }
            CloneManager.challenge(p, npc);

            return class_1269.field_5812;
        });
    }
}
