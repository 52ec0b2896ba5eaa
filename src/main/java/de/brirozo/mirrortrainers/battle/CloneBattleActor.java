/*
 * Adapts an NPC entity and its battle team into an AI-driven battle actor whose identity, display
 * name and starting position all come from that NPC. The constructor passes the NPC-derived id,
 * the team and the AI to the base actor, and records the NPC's position once.
 */
package de.brirozo.mirrortrainers.battle;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Wraps a spawned mirror clone's party as a Cobblemon battle actor backed by its NPC entity.
 */
public class CloneBattleActor extends AIBattleActor implements EntityBackedBattleActor<NPCEntity> {
    private final NPCEntity npc;
    private final class_243 initialPos;

    public CloneBattleActor(NPCEntity npc, List<BattlePokemon> team, BattleAI ai) {
        super(npc.method_5667(), team, ai);
        this.npc = npc;
        // Captured at construction only, so later movement of the NPC does not change this value.
        this.initialPos = npc.method_19538();
    }

    @Override public NPCEntity getEntity() { return npc; }

    /** Where the NPC stood when this actor was created. */
    public class_243 getInitialPos() { return initialPos; }
    @Override public ActorType getType() { return ActorType.NPC; }
    /**
     * Read from the NPC on every call, so the actor's name follows the NPC's current name.
     */
    @Override public class_5250 getName() { return npc.method_5476().method_27661(); }
    /**
     * Appends "'s " and the given name, e.g. a clone named Red owning Pikachu yields Red's
     * Pikachu.
     */
    @Override public class_5250 nameOwned(String name) { return getName().method_10852(class_2561.method_43470("'s " + name)); }
}
