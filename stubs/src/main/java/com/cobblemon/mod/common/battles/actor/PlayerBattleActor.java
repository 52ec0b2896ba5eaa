// Stand-in for Cobblemon's PlayerBattleActor: an online player's side of a battle.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

public class PlayerBattleActor extends BattleActor implements EntityBackedBattleActor<class_3222> {
    private final class_243 initialPos;

    public PlayerBattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        super(uuid, pokemonList);
        class_3222 p = getEntity();
        this.initialPos = p == null ? null : p.method_19538();
    }

    /** The online player, or null. */
    @Override
    public class_3222 getEntity() {
        MinecraftServer s = host.Host.server();
        return s == null ? null : s.method_3760().method_14602(getUuid());
    }

    @Override public class_243 getInitialPos() { return initialPos; }
    @Override public ActorType getType() { return ActorType.PLAYER; }

    @Override
    public class_5250 getName() {
        class_3222 p = getEntity();
        return p != null ? p.method_5477().method_27661() : class_2561.method_43470(getUuid().toString());
    }

    @Override public class_5250 nameOwned(String name) { return getName().method_10852(class_2561.method_43470("'s " + name)); }
    /**
     * The theme is ignored here; Cobblemon's PlayerBattleActor keeps it as the music theme for
     * this player's battle.
     */
    public void setBattleTheme(class_2960 battleTheme) {}
}
