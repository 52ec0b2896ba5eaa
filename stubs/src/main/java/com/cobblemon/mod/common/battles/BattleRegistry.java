// Stand-in for Cobblemon's BattleRegistry (Kotlin object with @JvmStatic members): starts and finds battles.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import java.util.*;
import net.minecraft.class_3222;

public final class BattleRegistry {
    private static final Map<UUID, PokemonBattle> BATTLES = Collections.synchronizedMap(new LinkedHashMap<>());

    private BattleRegistry() {}

    /** Starts a battle unless an actor has no healthy Pokémon or a player is offline or already battling. */
    public static BattleStartResult startBattle(BattleFormat battleFormat, BattleSide side1, BattleSide side2, boolean canPreempt) {
        List<BattleActor> all = new ArrayList<>(Arrays.asList(side1.getActors()));
        all.addAll(Arrays.asList(side2.getActors()));
        for (BattleActor a : all) {
            if (a.getPokemonList().stream().noneMatch(p -> p.getHealth() > 0)
                    || a instanceof PlayerBattleActor p && (p.getEntity() == null || getBattleByParticipatingPlayerId(a.getUuid()) != null))
                return new ErroredBattleStart();
        }
        PokemonBattle battle = new PokemonBattle(battleFormat, side1, side2);
        BATTLES.put(battle.getBattleId(), battle);
        for (BattleActor a : all) {
            if (a instanceof EntityBackedBattleActor<?> e && e.getEntity() instanceof NPCEntity npc) npc.addBattleId(battle.getBattleId());
        }
        battle.start();
        return new SuccessfulBattleStart(battle);
    }

    public static PokemonBattle getBattle(UUID id) { return id == null ? null : BATTLES.get(id); }

    public static PokemonBattle getBattleByParticipatingPlayer(class_3222 player) {
        return player == null ? null : getBattleByParticipatingPlayerId(player.method_5667());
    }

    public static PokemonBattle getBattleByParticipatingPlayerId(UUID playerId) {
        for (PokemonBattle b : battles()) {
            for (BattleActor a : b.getActors()) if (a instanceof PlayerBattleActor && a.getUuid().equals(playerId)) return b;
        }
        return null;
    }

    /** The running battles, oldest first (stand-in). */
    public static List<PokemonBattle> battles() {
        synchronized (BATTLES) { return new ArrayList<>(BATTLES.values()); }
    }

    public static void closeBattle(PokemonBattle battle) { BATTLES.remove(battle.getBattleId()); }
}
