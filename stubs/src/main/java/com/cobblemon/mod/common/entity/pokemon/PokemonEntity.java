// Stand-in for Cobblemon's PokemonEntity: a Pokémon sent out into the world (battle id, owner, death drops through its delegate).
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;
import net.minecraft.*;

public class PokemonEntity extends class_1309 implements class_6025 {
    private final Pokemon pokemon;
    private final PokemonServerDelegate delegate = new PokemonServerDelegate(this);
    private UUID battleId;
    private UUID ownerUuid;

    public PokemonEntity(class_1937 world, Pokemon pokemon) {
        super(world);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() { return pokemon; }
    public PokemonServerDelegate getDelegate() { return delegate; }
    public UUID getBattleId() { return battleId; }
    public PokemonBattle getBattle() { return BattleRegistry.getBattle(battleId); }
    public boolean isBattleClone() { return pokemon.isBattleClone(); }
    public void setOwnerUuid(UUID ownerUuid) { this.ownerUuid = ownerUuid; }

    @Override public UUID method_6139() { return ownerUuid; }

    /** The owner (player or NPC) when it can be found. */
    @Override
    public class_1309 method_35057() {
        if (ownerUuid == null) return null;
        if (method_37908() instanceof class_3218 w && w.method_14190(ownerUuid) instanceof class_1309 l) return l;
        return method_5682() == null ? null : method_5682().method_3760().method_14602(ownerUuid);
    }

    @Override public class_2561 method_5477() { return pokemon.getDisplayName(false); }

    /** Sends the active slot's Pokémon out next to its actor's entity (stand-in for Cobblemon's send-out). */
    public static void sendOut(PokemonBattle battle, ActiveBattlePokemon active) {
        class_1309 owner = active.getActor() instanceof EntityBackedBattleActor<?> backed ? backed.getEntity() : null;
        if (owner == null || !(owner.method_37908() instanceof class_3218 world)) return;
        Pokemon p = active.getBattlePokemon().getEffectedPokemon();
        PokemonEntity pe = new PokemonEntity(world, p);
        pe.battleId = battle.getBattleId();
        pe.ownerUuid = owner.method_5667();
        double yaw = Math.toRadians(owner.method_36454());
        pe.method_5808(owner.method_23317() - Math.sin(yaw) * 2 + active.getSlot(), owner.method_23318(),
                owner.method_23321() + Math.cos(yaw) * 2, owner.method_36454(), 0f);
        p.setEntity(pe);
        world.method_8649(pe);
    }

    /** Takes the Pokémon's entity out of the world. */
    public static void recall(BattlePokemon bp) {
        PokemonEntity pe = bp.getEntity();
        if (pe == null) return;
        pe.method_31472();
        bp.getEffectedPokemon().setEntity(null);
    }

    /** The Pokémon fainted: its entity dies (dropping loot unless {@code playerOwned}) and leaves the world. */
    public static void faint(BattlePokemon bp, boolean playerOwned) {
        PokemonEntity pe = bp.getEntity();
        if (pe == null) return;
        if (!playerOwned) pe.delegate.doDeathDrops();
        recall(bp);
    }
}
