/*
 * Turns a stored gym record into a persistent, invulnerable NPC that battles with the owner's
 * saved team, and lets players challenge it. spawn loads the team snapshot, creates the NPC,
 * attaches a compound holding the owner UUID, sets its party and look, adds it to the world and
 * applies the owner's skin. challenge runs a fixed chain of checks, each of which can stop early:
 * record placed, global switches, gym open, own gym, owner online, already battling, per-gym
 * cooldown, then cross-gym cooldown. It then builds a level-adjusted format and both teams, starts
 * the battle, and on success records the battle id and timestamps. Per-gym timestamps live in a
 * map shared with GymManager.
 */
package de.brirozo.mirrortrainers.clone;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.npc.configuration.NPCBattleConfiguration;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.battle.CloneBattleActor;
import de.brirozo.mirrortrainers.battle.MirrorBattleAI;
import de.brirozo.mirrortrainers.config.MirrorConfig;
import de.brirozo.mirrortrainers.gym.GymManager;
import de.brirozo.mirrortrainers.gym.GymRecord;
import de.brirozo.mirrortrainers.gym.GymTypes;
import de.brirozo.mirrortrainers.net.MusicNet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Spawning, data and challenging of clones.
 */
public final class CloneManager {

    /**
     * Custom NPC class id for clones.
     */
    public static final class_2960 NPC_CLASS = class_2960.method_60655("mirrortrainers", "mirror_clone");

    // per gym-owner -> (challenger -> last battle ms), shared with GymManager
    private static final Map<UUID, Map<UUID, Long>> LAST_BATTLE = GymManager.LAST_BATTLE;
    /** Last battle per challenger across all gyms, for the next-gym cooldown. */
    private static final Map<UUID, Long> LAST_ANY = new HashMap<>();

    private CloneManager() {
    }

    /**
     * Only NPCEntity instances can carry clone data; any other entity yields null, which isClone
     * and ownerOf both rely on.
     */
    public static class_2487 data(class_1297 e) {
        return e instanceof NPCEntity ? e.getAttached(MirrorTrainers.CLONE_DATA) : null;
    }

    public static boolean isClone(class_1297 e) {
        return data(e) != null;
    }

    public static UUID ownerOf(class_1297 e) {
        class_2487 d = data(e);
        // Returns null both for non-clones and for clone data that has no Owner UUID entry.
        return d != null && d.method_25928("Owner") ? d.method_25926("Owner") : null;
    }

    /**
     * Spawns a fresh clone for a gym from a stored team. Returns null if the team is empty.
     */
    public static NPCEntity spawn(class_3218 world, class_243 pos, float yaw, GymRecord rec) {
        // An empty snapshot returns before any entity is created, so nothing is spawned.
        List<Pokemon> team = TeamSnapshot.load(rec.team, world.method_30349(), true);
        if (team.isEmpty()) {
            return null;
        }

        NPCEntity npc = new NPCEntity(world);

        // Falls back to the "standard" class when the custom one is not registered; if neither is
        // found, setNpc is skipped.
        NPCClass cls = NPCClasses.getByIdentifier(NPC_CLASS);
        if (cls == null) {
            cls = NPCClasses.INSTANCE.getByName("standard");
        }
        if (cls != null) {
            npc.setNpc(cls);
        }
        npc.initialize(1);

        // Position, head yaw and body yaw all use the same yaw, so the clone faces the given
        // direction on spawn.
        npc.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, 0f);
        npc.method_5847(yaw);
        npc.method_5636(yaw);

        // This attached compound is what marks the entity as a clone for data, isClone and
        // ownerOf; it is set before the entity enters the world.
        class_2487 data = new class_2487();
        data.method_25927("Owner", rec.owner);
        npc.setAttached(MirrorTrainers.CLONE_DATA, data);

        setTeam(npc, team);
        applyLook(npc, rec);

        world.method_8649(npc);
        applySkin(npc, rec.owner, rec.ownerName);

        // The sound plays at the clone's block position with a null source player, so nearby
        // players hear it.
        world.method_8396(null, npc.method_24515(), class_3417.field_26980, class_3419.field_15248, 1f, 1.2f);
        return npc;
    }

    /**
     * Gives the NPC a fresh party holding up to six of the given Pokemon.
     */
    public static void setTeam(NPCEntity npc, List<Pokemon> team) {
        // A new party store replaces any party the NPC already had; entries past index 5 are
        // silently dropped.
        NPCPartyStore party = new NPCPartyStore(npc);
        for (int i = 0; i < team.size() && i < 6; i++) {
            party.set(i, team.get(i));
        }
        npc.setParty(party);
    }

    /**
     * Applies owner-derived look: typed name, persistent, battle bridge enabled.
     */
    public static void applyLook(NPCEntity npc, GymRecord rec) {
        // Capitalises the first letter for the display name, e.g. type "fire" gives "<ownerName>'s
        // Fire Gym"; an empty type shows "?".
        String type = rec.type.isEmpty() ? "?" : rec.type.substring(0, 1).toUpperCase() + rec.type.substring(1);
        class_2561 name = class_2561.method_43470(rec.ownerName + "'s " + type + " Gym")
                .method_27694(st -> st.method_36139(GymTypes.color(rec.type)).method_10982(true));
        npc.method_5665(name);
        npc.method_5880(true);
        // Skill is clamped to at least 1, so a configured difficulty of 0 or below still yields
        // skill 1.
        npc.setSkill(Math.max(1, MirrorConfig.get().difficulty));
        npc.setMovable(Boolean.FALSE);
        npc.setInvulnerable(Boolean.TRUE);
        npc.setLeashable(Boolean.FALSE);
        npc.setAllowProjectileHits(Boolean.FALSE);
        npc.method_5971();

        // An existing battle configuration is reused, keeping its other settings; only these three
        // flags are forced on.
        NPCBattleConfiguration bc = npc.getBattle();
        if (bc == null) {
            bc = new NPCBattleConfiguration();
            npc.setBattle(bc);
        }
        bc.setCanChallenge(true);
        bc.setHealAfterwards(true); // heal after the battle
        bc.setSimultaneousBattles(true); // multiple players can challenge one clone at once
    }

    /**
     * Applies the owner's skin to the clone.
     */
    public static void applySkin(NPCEntity npc, UUID owner, String playerName) {
        SkinLoader.apply(npc, owner, playerName);
    }

    /**
     * Player challenges the clone: builds format/teams and starts a Cobblemon battle.
     */
    public static void challenge(class_3222 player, NPCEntity npc) {
        UUID ownerId = ownerOf(npc);
        GymRecord rec = ownerId == null ? null : GymManager.get(ownerId);
        MirrorConfig cfg = MirrorConfig.get();

        // This refusal is silent; every later refusal sends the player a coloured action-bar
        // message explaining why.
        if (rec == null || !rec.placed) {
            return;
        }
        if (!cfg.gymEnabled || cfg.gymBattlesDisabled) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.gym_disabled")
                    .method_27692(class_124.field_1061), true);
            return;
        }
        if (!rec.enabled || rec.needsTeam) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.gym_closed")
                    .method_27692(class_124.field_1061), true);
            return;
        }
        if (!cfg.ownerCanChallengeOwnGym && rec.owner.equals(player.method_5667())) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.own_gym")
                    .method_27692(class_124.field_1054), true);
            return;
        }
        // The owner counts as online only if the server's player list finds a player with that
        // UUID.
        if (cfg.requireOwnerOnline && player.method_5682().method_3760().method_14602(rec.owner) == null) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.owner_offline")
                    .method_27692(class_124.field_1054), true);
            return;
        }

        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.already_battling")
                    .method_27692(class_124.field_1061), true);
            return;
        }

        long now = System.currentTimeMillis();
        // A negative per-gym cooldown means use the config default; 0 disables it. Example: last
        // battle at 10 000 ms, cooldown 30 s, now 25 000 ms gives left 15 000, shown as 15; 1 ms
        // left still shows 1 because of the round-up.
        int cd = rec.cooldownSec >= 0 ? rec.cooldownSec : cfg.defaultChallengeCooldownSeconds;
        // The per-owner map is created here if missing, so the success path can store the new
        // timestamp into it.
        Map<UUID, Long> perGym = LAST_BATTLE.computeIfAbsent(rec.owner, k -> new HashMap<>());
        Long last = perGym.get(player.method_5667());
        if (cd > 0 && last != null) {
            long left = last + cd * 1000L - now;
            if (left > 0) {
                player.method_7353(class_2561.method_43469("mirrortrainers.msg.cooldown", (left + 999) / 1000)
                        .method_27692(class_124.field_1054), true);
                return;
            }
        }
        // Cross-gym cooldown, ignored in one's own gym
        long anyCd = cfg.nextGymCooldownMinutes * 60_000L;
        // Example: nextGymCooldownMinutes 5 gives anyCd 300 000; with 90 500 ms left, sec is 91
        // and the message reads 1:31.
        Long lastAny = LAST_ANY.get(player.method_5667());
        if (anyCd > 0 && lastAny != null && !rec.owner.equals(player.method_5667())) {
            long left = lastAny + anyCd - now;
            if (left > 0) {
                long sec = (left + 999) / 1000;
                player.method_7353(class_2561.method_43469("mirrortrainers.msg.cooldown_any",
                        String.format("%d:%02d", sec / 60, sec % 60)).method_27692(class_124.field_1054), true);
                return;
            }
        }

        CloneSettings s = CloneSettings.fromConfig();
        BattleFormat base = BattleFormat.Companion.getGEN_9_SINGLES();
        // Copies Gen 9 singles into a new rule-set HashSet and changes only the level value to
        // s.level.
        BattleFormat format = base.copy(base.getMod(), base.getBattleType(),
                new HashSet<>(base.getRuleSet()), base.getGen(), s.level);

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        List<BattlePokemon> playerTeam;
        // With a level set, each battle member has held-item drops turned off, is set to that
        // level and healed before battle; otherwise the party is used as it stands.
        if (s.level > 0) {
            playerTeam = party.toBattleTeam(true, true, null);
            playerTeam.forEach(pp -> {
                pp.getEffectedPokemon().setCanDropHeldItem$common(false);
                pp.getEffectedPokemon().setLevel(s.level);
                pp.getEffectedPokemon().heal();
            });
        } else {
            playerTeam = party.toBattleTeam(false, false, null);
        }
        // The challenger needs at least one member with health above zero; 1 is passed as the
        // required count in the message.
        if (playerTeam.stream().noneMatch(p -> p.getHealth() > 0)) {
            player.method_7353(class_2561.method_43469("mirrortrainers.msg.not_enough", 1)
                    .method_27692(class_124.field_1061), true);
            return;
        }

        // A missing party is rejected here, and an empty battle team is rejected after the level
        // changes below.
        if (npc.getParty() == null) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.clone_not_enough")
                    .method_27692(class_124.field_1061), true);
            return;
        }
        List<BattlePokemon> cloneTeam = npc.getParty().toBattleTeam(true, true, null);
        // Held-item drops are turned off for the clone's members regardless of level, unlike the
        // player's team which only does this when a level is set.
        cloneTeam.forEach(pp -> pp.getEffectedPokemon().setCanDropHeldItem$common(false));
        if (s.level > 0) {
            cloneTeam.forEach(pp -> {
                pp.getEffectedPokemon().setLevel(s.level);
                pp.getEffectedPokemon().heal();
            });
        }
        if (cloneTeam.isEmpty()) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.clone_not_enough")
                    .method_27692(class_124.field_1061), true);
            return;
        }

        var playerActor = new PlayerBattleActor(player.method_5667(), playerTeam);
        // No battle theme in gyms: a bundled silent sound replaces it, the gym music is sent separately.
        var silentTheme = class_2960.method_12829("mirrortrainers:battle.silent");
        if (silentTheme != null) {
            playerActor.setBattleTheme(silentTheme);
        }
        CloneBattleActor cloneActor = new CloneBattleActor(npc, cloneTeam,
                new MirrorBattleAI(s));
        BattleStartResult result = BattleRegistry.startBattle(format, new BattleSide(new BattleActor[]{playerActor}), new BattleSide(new BattleActor[]{cloneActor}), false);

        if (result instanceof SuccessfulBattleStart ok) {
            UUID battleId = ok.getBattle().getBattleId();
            // The new id is added to a copy of the NPC's battle ids and written back to its
            // tracked data, so simultaneous battles each stay listed.
            Set<UUID> ids = new HashSet<>(npc.getBattleIds());
            ids.add(battleId);
            npc.method_5841().method_12778(NPCEntity.Companion.getBATTLE_IDS(), ids);
            // Timestamps are stored only after a successful start, so refused or failed attempts
            // never begin a cooldown.
            perGym.put(player.method_5667(), now);
            // Own-gym battles do not update the cross-gym timestamp, matching the check that
            // ignores it there.
            if (!rec.owner.equals(player.method_5667())) {
                // prune expired entries so the map can't grow forever
                if (LAST_ANY.size() > 256) {
                    // Pruning runs only once more than 256 challengers are tracked and drops
                    // entries older than 24 hours (86 400 000 ms); recent entries stay, so the
                    // size is not hard-capped.
                    LAST_ANY.values().removeIf(t -> now - t > 86_400_000L);
                }
                LAST_ANY.put(player.method_5667(), now);
            }
            GymManager.save();
            // The battle theme was silenced above; the music chosen by the clone settings is sent
            // to the challenger here instead.
            MusicNet.send(player, s.music);
        } else {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.battle_failed")
                    .method_27692(class_124.field_1061), true);
        }
    }
}
