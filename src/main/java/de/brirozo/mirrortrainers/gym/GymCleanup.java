package de.brirozo.mirrortrainers.gym;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleEndedEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.battle.CloneBattleActor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Removes leftover gym Pokemon (battle clones and Pokemon tied to a clone NPC) from the world
 * after a battle:
 *  <ul>
 *    <li>a lost battle is swept shortly after it ends,</li>
 *    <li>a won battle is remembered and swept when the player disconnects,</li>
 *    <li>a player disconnecting mid-battle triggers a sweep.</li>
 *  </ul>
 */
public final class GymCleanup {
    private GymCleanup() {}

    /** Everything we need to find and remove one gym's leftover clones. */
    private record Ctx(
            class_5321<class_1937> dim, double x, double y, double z,
            UUID cloneId,                  // the NPC clone's own UUID
            Set<UUID> cloneUuids,          // every Pokemon uuid of the clone's team
            Set<UUID> trackedEntities,     // entities of the clone's Pokemon
            long endTick                   // server tick the context was captured at
    ) {}

    /** A scheduled sweep awaiting its delay. */
    private record Job(long due, Ctx ctx) {}

    /**
     * Pending sweeps are kept in insertion order, not sorted by due tick, so onTick checks every
     * entry on each tick.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /** player -> clone ctx captured at a won battle's end, for matching a later disconnect.
     *  Pruned once it grows past 256 entries. */
    private static final Map<UUID, Ctx> LAST = new HashMap<>();

    /**
     * At 20 ticks per second, 40 ticks is about 2 seconds after the captured end tick.
     */
    private static final int DELAY = 40;          // ticks after the captured end tick
    private static final long RECENT = 20 * 30L;  // remember a battle for ~30s

    /** Horizontal entity scan radius around the gym. */
    private static final double RADIUS = 24.0;

    public static void register() {
        CobblemonEvents.BATTLE_ENDED.subscribe(Priority.LOWEST, GymCleanup::onEnded);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                onDisconnect(handler.method_32311(), server));
        ServerTickEvents.END_SERVER_TICK.register(GymCleanup::onTick);
    }

    /** Battle ended. Resolve the clone context right now, while the battle still exists. */
    private static void onEnded(BattleEndedEvent event) {
        try {
            PokemonBattle battle = event.getBattle();
            Ctx ctx = context(battle);
            if (ctx == null) return;
            // Lost battle: sweep shortly.
            if (!event.getWasVictory()) {
                schedule(ctx);
                return;
            }
            // Won battle: remember the context so the sweep runs when the player disconnects.
            // Prune old entries so the map can't grow unbounded.
            if (LAST.size() > 256) {
                // Drops entries captured more than RECENT ticks before this one. For example, an
                // entry at endTick 1000 checked against 1700 gives 700 > 600, so it is removed. If
                // every entry is recent, the map stays above 256.
                LAST.values().removeIf(c -> ctx.endTick() - c.endTick() > RECENT);
            }
            // Every player of the battle points at the same context, and a newer win overwrites
            // that player's older entry.
            for (class_3222 p : battle.getPlayers()) LAST.put(p.method_5667(), ctx);
        } catch (Throwable t) {
            MirrorTrainers.LOGGER.warn("Gym cleanup (battle end) failed", t);
        }
    }

    /** Player left. Sweep their gym's leftovers. */
    private static void onDisconnect(class_3222 player, MinecraftServer server) {
        try {
            // Clones from a won battle stay on the field until their owner leaves - then we sweep.
            Ctx last = LAST.remove(player.method_5667());
            PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
            Ctx ctx = battle != null ? context(battle) : null;
            // Memory is used only within RECENT ticks of capture. If it was captured at 1000, a
            // disconnect at 1500 uses it, but one at 1700 drops it.
            if (ctx == null && last != null && server.method_3780() - last.endTick() <= RECENT) {
                ctx = last; // no running battle - fall back to the battle-end memory
            }
            if (ctx != null) schedule(ctx);
        } catch (Throwable t) {
            MirrorTrainers.LOGGER.warn("Gym cleanup (disconnect) failed", t);
        }
    }

    /** Clone set + location for a battle, or null if no clone is involved. */
    private static Ctx context(PokemonBattle battle) {
        // Only the first clone actor whose NPC sits in a server world is used, and any further
        // clone actors are ignored.
        for (BattleActor actor : battle.getActors()) {
            if (!(actor instanceof CloneBattleActor clone)) continue;
            NPCEntity npc = clone.getEntity();
            if (npc == null || !(npc.method_37908() instanceof class_3218 sw)) continue;

            Set<UUID> uuids = new HashSet<>();
            Set<UUID> tracked = new HashSet<>();
            // Pokemon uuids (battle, effected, original) go into one set for the area scan. Entity
            // uuids go into another for the direct lookup in run.
            for (BattlePokemon bp : clone.getPokemonList()) {
                add(uuids, bp.getUuid());
                Pokemon eff = bp.getEffectedPokemon();
                Pokemon org = bp.getOriginalPokemon();
                if (eff != null) {
                    add(uuids, eff.getUuid());
                    addEntity(tracked, eff.getEntity());
                }
                if (org != null) add(uuids, org.getUuid());
                addEntity(tracked, bp.getEntity());
            }
            // endTick is the server tick at capture, so a context built on disconnect is timed
            // from the disconnect.
            return new Ctx(sw.method_27983(), npc.method_23317(), npc.method_23318(), npc.method_23321(),
                    npc.method_5667(), uuids, tracked, sw.method_8503().method_3780());
        }
        return null;
    }

    /**
     * The due tick is endTick + 40, so a context captured at 1000 is due at 1040. A remembered
     * context reused later is usually already past due and runs on the next tick.
     */
    private static void schedule(Ctx ctx) { JOBS.add(new Job(ctx.endTick() + DELAY, ctx)); }

    private static void add(Set<UUID> set, UUID id) { if (id != null) set.add(id); }
    private static void addEntity(Set<UUID> set, PokemonEntity e) { if (e != null) set.add(e.method_5667()); }

    private static void onTick(MinecraftServer server) {
        if (JOBS.isEmpty()) return;
        long now = server.method_3780();
        // Due jobs are removed before running, so a failing pass is logged and never retried.
        for (Iterator<Job> it = JOBS.iterator(); it.hasNext(); ) {
            Job job = it.next();
            if (job.due() > now) continue;
            it.remove();
            try { run(server, job.ctx()); } catch (Throwable t) {
                MirrorTrainers.LOGGER.warn("Gym cleanup pass failed", t);
            }
        }
    }

    private static void run(MinecraftServer server, Ctx ctx) {
        class_3218 world = server.method_3847(ctx.dim());
        // If the dimension is not present on the server, the job is dropped.
        if (world == null) return;

        // 1) tracked clone Pokemon entities are removed unless they are still in a running battle.
        for (UUID id : ctx.trackedEntities()) {
            // Entities that are not found fail the instanceof check and are skipped.
            class_1297 e = world.method_14190(id);
            if (e instanceof PokemonEntity pe && !inLiveBattle(pe)) remove(pe);
        }

        // 2) stop here if the NPC clone is in another running battle.
        class_1297 npc = world.method_14190(ctx.cloneId());
        // Tracked entities were already handled above, and only the area scan is skipped here. An
        // NPC that is not found does not block the scan.
        if (npc instanceof NPCEntity n && inLiveBattle(n)) return; // another fight is on

        // 3) scan the gym area for stray leftovers that nothing above caught.
        sweep(world, ctx.x(), ctx.y(), ctx.z(), ctx.cloneId(), ctx.cloneUuids());
    }

    /** True if this NPC is still in an active (not ended) battle. */
    private static boolean inLiveBattle(NPCEntity npc) {
        // The battle ids are checked as well, so an NPC flagged in battle whose battles have all
        // ended still counts as free.
        if (!npc.isInBattle()) return false;
        for (UUID id : npc.getBattleIds()) {
            PokemonBattle b = BattleRegistry.getBattle(id);
            if (b != null && !b.getEnded()) return true;
        }
        return false;
    }

    // --- sweep ------------------------------------------------------------------------

    private static void sweep(class_3218 world, double x, double y, double z,
                              UUID cloneId, Set<UUID> cloneUuids) {
        // The box spans 48 blocks horizontally and 24 vertically around the stored NPC position.
        class_238 box = new class_238(x - RADIUS, y - 12, z - RADIUS, x + RADIUS, y + 12, z + RADIUS);
        List<PokemonEntity> found =
                world.method_8390(PokemonEntity.class, box, e -> isLeftover(e, cloneId, cloneUuids));
        for (PokemonEntity e : found) remove(e);
    }

    private static boolean isLeftover(PokemonEntity e, UUID cloneId, Set<UUID> cloneUuids) {
        if (e.method_31481()) return false; // already being discarded
        // only entities at least 100 ticks old are considered
        if (e.field_6012 < 100 && !inLiveBattle(e)) return false;
        if (inLiveBattle(e)) return false; // still part of a running battle
        Pokemon p = e.getPokemon();
        if (p == null) return false;
        // This matches any battle clone in the box, not only this clone's team.
        if (p.isBattleClone()) return true;        // any battle clone in this gym area
        if (cloneUuids.contains(p.getUuid())) return true; // one of the clone team's Pokemon
        UUID owner = e.method_6139();               // owned by the clone NPC
        return owner != null && owner.equals(cloneId);
    }

    /** A live, non-ended battle attached to this entity? */
    private static boolean inLiveBattle(PokemonEntity e) {
        // No battle id, or an unknown or ended battle, counts as not in battle.
        UUID bid = e.getBattleId();
        if (bid == null) return false;
        PokemonBattle b = BattleRegistry.getBattle(bid);
        return b != null && !b.getEnded();
    }

    private static void remove(PokemonEntity e) {
        MirrorTrainers.LOGGER.info("Removed a leftover gym Pokemon ({}) at {} - it was still standing after its battle ended",
                e.method_5477().getString(), e.method_24515().method_23854());
        e.method_31472();
    }
}
