package de.brirozo.mirrortrainers.gym;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.clone.CloneManager;
import de.brirozo.mirrortrainers.clone.TeamSnapshot;
import de.brirozo.mirrortrainers.config.MirrorConfig;
import de.brirozo.mirrortrainers.util.AsyncWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * All gym logic: placement, team, reward, reward command, gym-type lock and the admin
 * approval flow for type changes.
 *
 * Own saved data (NBT).
 */
public final class GymManager {

    /**
     * One gym per owner, keyed by owner UUID. Insertion order is kept, so all() and the save file
     * list gyms in creation order.
     */
    private static final Map<UUID, GymRecord> GYMS = new LinkedHashMap<>();
    /** gym uuid -> player uuid -> timestamp of last battle */
    public static final Map<UUID, Map<UUID, Long>> LAST_BATTLE = new HashMap<>();
    /** player uuid -> timestamp of the last CobbleDollar win reward (anti-farm) */
    private static final Map<UUID, Long> WIN_PAY = new HashMap<>();
    /** players who already received the free Battle Mirror */
    private static final java.util.Set<UUID> WELCOMED = new java.util.HashSet<>();
    /** player -> timestamp of the last teleport to a gym clone */
    private static final Map<UUID, Long> LAST_TELEPORT = new HashMap<>();
    /**
     * Null until load runs.
     */
    private static Path file;

    private GymManager() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(GymManager::load);
        // Saves on stop as well, because the write is asynchronous and only the flush makes it
        // reach the disk before the process exits.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            save();
            // put the final write on the disk before the JVM dies
            AsyncWriter.flush();
        });
        // pays out owed CobbleDollars and pending mirror refunds once the owner is online again
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> payRefund(handler.method_32311())));
    }

    private static void load(MinecraftServer server) {
        // Clears state first so a restart within the same JVM doesn't mix in the previous world's
        // gyms.
        GYMS.clear();
        LAST_BATTLE.clear();
        WIN_PAY.clear();
        WELCOMED.clear();
        file = server.method_27050(class_5218.field_24188).resolve("mirrortrainers_gyms.dat");
        try {
            if (Files.exists(file)) {
                class_2487 root = class_2507.method_30613(file, class_2505.method_53898());
                // Type 10 selects compound tags, so entries of any other type are skipped.
                for (var element : root.method_10554("Gyms", 10)) {
                    GymRecord record = GymRecord.fromNbt((class_2487) element);
                    GYMS.put(record.owner, record);
                }
                for (var element : root.method_10554("Battles", 10)) {
                    class_2487 battle = (class_2487) element;
                    LAST_BATTLE.computeIfAbsent(battle.method_25926("Gym"), k -> new HashMap<>())
                            .put(battle.method_25926("Player"), battle.method_10537("T"));
                }
                for (var element : root.method_10554("Welcomed", 10)) {
                    WELCOMED.add(((class_2487) element).method_25926("Id"));
                }
                for (var element : root.method_10554("WinPay", 10)) {
                    class_2487 winPay = (class_2487) element;
                    WIN_PAY.put(winPay.method_25926("Id"), winPay.method_10537("T"));
                }
                // only now that the file really loaded we back it up as good
                AsyncWriter.backup(file, false);
            }
        } catch (Exception e) {
            MirrorTrainers.LOGGER.error("Could not read gym data - "
                    + "the original file was kept as .corrupt-<time> next to it", e);
            // keep the unreadable file as corrupt instead of backing it up as good
            AsyncWriter.backup(file, true);
        }
    }

    /** Free Battle Mirror for first-joiners. */
    public static void welcomeMirror(class_3222 player) {
        if (!MirrorConfig.get().welcomeMirror) return;
        if (WELCOMED.contains(player.method_5667())) return;
        class_1661 inv = player.method_31548();
        // Someone who already HAS a mirror or owns a gym counts as welcomed, too -
        // so the offer never comes back.
        boolean has = GYMS.containsKey(player.method_5667());
        for (int i = 0; i < inv.method_5439() && !has; i++)
            if (inv.method_5438(i).method_31574(MirrorTrainers.BATTLE_MIRROR)) has = true;
        if (has) {
            WELCOMED.add(player.method_5667());
            save();
            return;
        }
        // A result below zero means no free slot. The player is not marked as welcomed, so the
        // offer comes back on a later call.
        if (inv.method_7376() < 0) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.mirror_full").method_27692(class_124.field_1054), false);
            return;
        }
        inv.method_7394(new class_1799(MirrorTrainers.BATTLE_MIRROR));
        WELCOMED.add(player.method_5667());
        save();
        player.method_7353(class_2561.method_43471("mirrortrainers.msg.welcome_mirror").method_27692(class_124.field_1075), false);
    }

    public static void save() {
        // file is set only in load, so a save before the server has started does nothing.
        if (file == null) return;
        try {
            class_2487 root = new class_2487();
            class_2499 list = new class_2499();
            for (GymRecord record : GYMS.values()) list.add(record.toNbt());
            root.method_10566("Gyms", list);
            // drop cooldown entries that are long expired, so the file doesn't grow
            // forever with stale player/gym pairs
            long keep = System.currentTimeMillis() - 3 * 24L * 3_600_000L;
            // Drops battle entries for gyms that no longer exist. For the others it prunes player
            // timestamps older than keep, then drops the gym entry once its map is empty, so an
            // empty inner map is never written.
            LAST_BATTLE.entrySet().removeIf(gymEntry -> !GYMS.containsKey(gymEntry.getKey())
                    || gymEntry.getValue().values().removeIf(t -> t < keep) && gymEntry.getValue().isEmpty()
                    || gymEntry.getValue().isEmpty());
            WIN_PAY.values().removeIf(t -> t < keep);
            class_2499 battles = new class_2499();
            for (var gymEntry : LAST_BATTLE.entrySet())
                for (var playerEntry : gymEntry.getValue().entrySet()) {
                    if (playerEntry.getValue() < keep) continue;
                    class_2487 tag = new class_2487();
                    tag.method_25927("Gym", gymEntry.getKey());
                    tag.method_25927("Player", playerEntry.getKey());
                    tag.method_10544("T", playerEntry.getValue());
                    battles.add(tag);
                }
            root.method_10566("Battles", battles);
            class_2499 wp = new class_2499();
            for (var winEntry : WIN_PAY.entrySet()) {
                if (winEntry.getValue() < keep) continue;
                class_2487 tag = new class_2487();
                tag.method_25927("Id", winEntry.getKey());
                tag.method_10544("T", winEntry.getValue());
                wp.add(tag);
            }
            root.method_10566("WinPay", wp);
            class_2499 wl = new class_2499();
            for (UUID id : WELCOMED) {
                class_2487 tag = new class_2487();
                tag.method_25927("Id", id);
                wl.add(tag);
            }
            root.method_10566("Welcomed", wl);
            AsyncWriter.write(file, root);
        } catch (Exception e) {
            MirrorTrainers.LOGGER.error("Could not write gym data", e);
        }
    }

    /**
     * Unlike of, this never creates a record and returns null for players without a gym.
     */
    public static GymRecord get(UUID owner) {
        return GYMS.get(owner);
    }

    public static GymRecord of(class_3222 player) {
        // Creates an empty record on first use and refreshes the stored name each call, so renamed
        // players show their current name.
        GymRecord record = GYMS.computeIfAbsent(player.method_5667(), GymRecord::new);
        record.ownerName = player.method_7334().getName();
        return record;
    }

    /**
     * This is the live map view, so it reflects later additions.
     */
    public static Collection<GymRecord> all() {
        return GYMS.values();
    }

    /** Pays CobbleDollars through the configured command.
     *  {player} and {amount} get replaced by the payout's data. */
    private static void payDollars(MinecraftServer server, String player, long amount) {
        // Zero or negative amounts never run the command. A failing command is only logged.
        if (amount <= 0) return;
        String cmd = MirrorConfig.get().dollarCommand
                .replace("{player}", player).replace("{amount}", String.valueOf(amount));
        try {
            server.method_3734().method_44252(server.method_3739().method_9217(), cmd);
        } catch (Exception e) {
            MirrorTrainers.LOGGER.warn("CobbleDollars command failed: {}", cmd, e);
        }
    }

    /** A clone beat a challenger: the owner's vault grows, up to a cap.
     *  The owner themselves never fills their own vault this way. */
    public static void onCloneWon(MinecraftServer server, UUID owner, class_3222 challenger) {
        GymRecord record = GYMS.get(owner);
        MirrorConfig cfg = MirrorConfig.get();
        if (record == null || owner.equals(challenger.method_5667())) return;
        // Wins are counted even when dollar payouts are off or the vault is full.
        record.wins++;
        if (cfg.cloneWinDollars <= 0) {
            save();
            return;
        }
        // Example: vault 900, win 250, cap 1000 gives a vault of 1000, and the owner is told +100.
        // When the vault stays unchanged it is already at the cap and no message is sent.
        long before = record.vault;
        record.vault = Math.min(cfg.cloneVaultMax, record.vault + cfg.cloneWinDollars);
        if (record.vault == before) { // already full
            save();
            return;
        }
        save();
        class_3222 ownerPlayer = server.method_3760().method_14602(owner);
        if (ownerPlayer != null)
            ownerPlayer.method_7353(class_2561.method_43469("mirrortrainers.msg.vault_gain",
                    challenger.method_7334().getName(), record.vault - before, record.vault,
                    cfg.cloneVaultMax).method_27692(class_124.field_1065), false);
    }

    /** How long until the gym's vault can be paid out again (0 = can be collected now). */
    public static long vaultLeftMs(GymRecord record) {
        long cooldown = MirrorConfig.get().vaultCollectCooldownHours * 3_600_000L;
        // Zero once the cooldown since the last collection has run out. It is never negative.
        return Math.max(0, record.lastCollect + cooldown - System.currentTimeMillis());
    }

    /** Collects the vault - the dollars the clone has won so far. null = success. */
    public static String collectVault(class_3222 player) {
        GymRecord record = GYMS.get(player.method_5667());
        if (record == null || record.vault <= 0) return "mirrortrainers.msg.vault_empty";
        if (vaultLeftMs(record) > 0) return "mirrortrainers.msg.vault_wait";

        // The vault is zeroed and saved before the command runs, so a second call right after
        // finds it empty instead of paying again.
        long amount = record.vault;
        record.vault = 0;
        record.lastCollect = System.currentTimeMillis();
        save();
        payDollars(player.method_5682(), player.method_7334().getName(), amount);
        player.method_7353(class_2561.method_43469("mirrortrainers.msg.vault_collected", amount)
                .method_27692(class_124.field_1065), false);
        return null;
    }

    /** Pay out the gym-bound CobbleDollars and owed mirrors on the owner's login. */
    private static void payRefund(class_3222 player) {
        GymRecord record = GYMS.get(player.method_5667());
        if (record == null) return;
        // Cleared and saved before the payout command runs, so a second login can't pay the same
        // amount again.
        if (record.owedDollars > 0) {
            long amount = record.owedDollars;
            record.owedDollars = 0;
            save();
            payDollars(player.method_5682(), player.method_7334().getName(), amount);
            player.method_7353(class_2561.method_43469("mirrortrainers.msg.owed_paid", amount)
                    .method_27692(class_124.field_1065), false);
        }
        // mirrors owed from an admin removal while the owner was offline
        if (record.refund > 0) {
            // One mirror per owed count, each through give so a full inventory drops them.
            for (int i = 0; i < record.refund; i++) give(player, new class_1799(MirrorTrainers.BATTLE_MIRROR));
            record.refund = 0;
            save();
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.refund").method_27692(class_124.field_1060), false);
        }
    }

    public static void give(class_3222 player, class_1799 stack) {
        // Whatever doesn't fit in the inventory is dropped at the player instead of being lost.
        if (!player.method_7270(stack)) {
            player.method_7328(stack, false);
        }
    }

    // ---- Gym type ----

    /** Picks the initial gym type. Returns null on success. */
    public static String setType(class_3222 player, String type) {
        if (!GymTypes.valid(type)) return "mirrortrainers.msg.bad_type";
        GymRecord record = of(player);
        // The first type is set only once. Later changes go through requestChange and admin
        // approval.
        if (!record.type.isEmpty()) return "mirrortrainers.msg.type_locked";
        record.type = type;
        record.team = new class_2499();
        record.needsTeam = true;
        save();
        return null;
    }

    /** Requests a gym-type change - goes to a pending state until an admin decides. */
    public static String requestChange(class_3222 player, String type) {
        if (!GymTypes.valid(type)) return "mirrortrainers.msg.bad_type";
        GymRecord record = of(player);
        if (record.type.isEmpty()) return "mirrortrainers.msg.bad_type";
        if (record.type.equals(type)) return "mirrortrainers.msg.same_type";
        // A newer request replaces any earlier pending type.
        record.pendingType = type;
        save();
        // tell every admin
        MinecraftServer server = player.method_5682();
        for (class_3222 online : server.method_3760().method_14571()) {
            // Permission level 2 is the threshold for being told about the request.
            if (online.method_5687(2)) {
                online.method_7353(class_2561.method_43469("mirrortrainers.msg.change_request",
                        record.ownerName, record.type, type).method_27692(class_124.field_1065), false);
                online.method_37908().method_8396(null, online.method_24515(), class_3417.field_14793.comp_349(), class_3419.field_15248, 0.8f, 1.4f);
            }
        }
        return null;
    }

    // ---- Pokemon team ----

    /**
     * Maps the Pokemon the given player owns (party, then PC) by UUID.
     * If where is given, it records whether each one sits in the party or the PC.
     */
    public static Map<UUID, Pokemon> ownedPokemon(class_3222 player, Map<UUID, String> where) {
        Map<UUID, Pokemon> out = new LinkedHashMap<>();
        try {
            for (Pokemon mon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
                if (mon == null) continue;
                out.put(mon.getUuid(), mon);
                if (where != null) where.put(mon.getUuid(), "Party");
            }
            for (Pokemon mon : Cobblemon.INSTANCE.getStorage().getPC(player)) {
                if (mon == null) continue;
                // Party is read first. putIfAbsent keeps the party entry and its "Party" location
                // if the same UUID also shows up in the PC.
                out.putIfAbsent(mon.getUuid(), mon);
                if (where != null) where.putIfAbsent(mon.getUuid(), "PC");
            }
        } catch (Exception e) {
            MirrorTrainers.LOGGER.warn("Could not read storage of {}", player.method_7334().getName(), e);
        }
        return out;
    }

    /** Saves the chosen team (list of Pokemon UUIDs) to the record and to the clone. */
    public static String saveTeam(class_3222 player, List<UUID> ids) {
        GymRecord record = of(player);
        if (record.type.isEmpty()) return "mirrortrainers.msg.no_type";
        // Duplicate IDs collapse while keeping pick order. The size limit of 6 applies to the
        // distinct Pokemon.
        Set<UUID> unique = new LinkedHashSet<>(ids);
        if (unique.isEmpty()) return "mirrortrainers.msg.team_empty";
        if (unique.size() > 6) return "mirrortrainers.msg.team_too_big";

        Map<UUID, Pokemon> owned = ownedPokemon(player, null);
        class_5455 reg = player.method_37908().method_30349();
        class_2499 snapshot = new class_2499();
        // Every Pokemon is checked and copied before the record is touched. Any failure returns
        // early with the previous team intact.
        for (UUID id : unique) {
            Pokemon mon = owned.get(id);
            if (mon == null) return "mirrortrainers.msg.not_yours";
            if (!GymTypes.matches(mon, record.type)) {
                player.method_7353(class_2561.method_43469("mirrortrainers.msg.type_mismatch", mon.getDisplayName(false), cap(record.type))
                        .method_27692(class_124.field_1061), false);
                return "mirrortrainers.msg.type_mismatch_short";
            }
            try {
                Pokemon copy = mon.clone(true, reg);
                snapshot.add(copy.saveToNBT(reg, new class_2487()));
            } catch (Exception e) {
                MirrorTrainers.LOGGER.warn("Could not copy a Pokemon", e);
                return "mirrortrainers.msg.copy_failed";
            }
        }
        // only look the clone up when one is placed
        NPCEntity live = record.placed ? findClone(player.method_5682(), record) : null;
        // A clone in battle blocks the change before anything is written, so record and clone
        // never disagree.
        if (live != null && live.isInBattle()) return "mirrortrainers.msg.clone_busy";
        record.team = snapshot;
        record.needsTeam = false;
        if (live != null) {
            CloneManager.setTeam(live, TeamSnapshot.load(record.team, reg, true));
            CloneManager.applyLook(live, record);
        }
        save();
        return null;
    }

    // ---- Placement ----

    /** Places the clone. null means success. */
    public static String place(class_3222 player, class_3218 world, class_243 pos, float yaw) {
        GymRecord record = of(player);
        if (record.type.isEmpty()) return "mirrortrainers.msg.no_type";
        if (record.placed) return "mirrortrainers.msg.already_placed";
        // needsTeam stays set after a type is picked or changed until saveTeam stores a matching
        // team.
        if (record.needsTeam || record.team.isEmpty()) return "mirrortrainers.msg.team_empty";
        NPCEntity npc = CloneManager.spawn(world, pos, yaw, record);
        if (npc == null) return "mirrortrainers.msg.spawn_failed";
        record.placed = true;
        record.cloneId = npc.method_5667();
        // Dimension and position are stored for findClone, which loads this chunk, and for
        // teleport, which targets this spot.
        record.dim = world.method_27983().method_29177().toString();
        record.x = pos.field_1352;
        record.y = pos.field_1351;
        record.z = pos.field_1350;
        record.yaw = yaw;
        // The take-back cooldown starts here.
        record.takeBackAt = System.currentTimeMillis() + MirrorConfig.get().takeBackCooldownMinutes * 60_000L;
        save();
        return null;
    }

    /** Milliseconds left until a placed clone may be taken back (0 = removable now / no clone placed). */
    public static long takeBackLeftMs(GymRecord record) {
        // Zero when nothing is placed, so callers can treat it as "removable now".
        return record.placed ? Math.max(0, record.takeBackAt - System.currentTimeMillis()) : 0;
    }

    /** Removes the clone and returns the Battle Mirror. null means success. */
    public static String takeBack(class_3222 player) {
        GymRecord record = of(player);
        if (!record.placed) return "mirrortrainers.msg.not_placed";

        long left = takeBackLeftMs(record);
        if (left > 0) {
            player.method_7353(class_2561.method_43469("mirrortrainers.msg.take_back_wait", formatTime(left))
                    .method_27692(class_124.field_1054), false);
            return "mirrortrainers.msg.take_back_wait_short";
        }

        // If the clone can't be found, for example because its dimension is gone, the record is
        // still cleared and the mirror still returned.
        NPCEntity npc = findClone(player.method_5682(), record);
        if (npc != null) {
            // A clone in battle aborts before any change, so the mirror isn't handed out twice.
            if (npc.isInBattle()) return "mirrortrainers.msg.clone_busy";
            npc.method_31472();
        }
        record.placed = false;
        record.cloneId = null;
        save();
        give(player, new class_1799(MirrorTrainers.BATTLE_MIRROR));
        return null;
    }

    /** Admin removal of a clone - returns the mirror to the owner, or owes it until the next login. */
    public static void adminRemove(MinecraftServer server, GymRecord record) {
        if (!record.placed) return;
        NPCEntity npc = findClone(server, record);
        if (npc != null) npc.method_31472();
        record.placed = false;
        record.cloneId = null;
        class_3222 owner = server.method_3760().method_14602(record.owner);
        if (owner != null) give(owner, new class_1799(MirrorTrainers.BATTLE_MIRROR));
        else record.refund++;
        save();
    }

    /** Admin decision on a gym-type change. */
    public static void adminDecide(MinecraftServer server, GymRecord record, boolean approve) {
        if (record.pendingType.isEmpty()) return;
        class_3222 owner = server.method_3760().method_14602(record.owner);
        // Approving a pending type that is no longer valid ends in the denied branch, and the
        // pending type is cleared either way.
        if (approve && GymTypes.valid(record.pendingType)) {
            record.type = record.pendingType;
            // A new type discards the old team. The clone is emptied and the owner must save a new
            // team before placing again.
            record.team = new class_2499();
            record.needsTeam = true;
            NPCEntity live = record.placed ? findClone(server, record) : null;
            if (live != null) {
                CloneManager.setTeam(live, new ArrayList<>());
                CloneManager.applyLook(live, record);
            }
            if (owner != null)
                owner.method_7353(class_2561.method_43469("mirrortrainers.msg.change_approved", cap(record.type))
                        .method_27692(class_124.field_1060), false);
        } else if (owner != null) {
            owner.method_7353(class_2561.method_43471("mirrortrainers.msg.change_denied").method_27692(class_124.field_1061), false);
        }
        record.pendingType = "";
        save();
    }

    // ---- Reward (the item held in the hand) ----

    /** Stores the item in the hand as the reward. Returns false if there isn't one. */
    public static boolean setRewardFromHand(class_3222 player, GymRecord record) {
        class_1799 hand = player.method_6047();
        if (hand.method_7960()) return false;
        var reg = player.method_5682().method_30611().method_57093(class_2509.field_11560);
        // The copy is encoded with registry-aware ops. A result that isn't a compound tag is
        // refused and the reward stays unchanged.
        var res = class_1799.field_24671.encodeStart(reg, hand.method_7972()).result();
        if (res.isEmpty() || !(res.get() instanceof class_2487 stackNbt)) return false;
        record.reward = stackNbt;
        save();
        return true;
    }

    public static class_1799 rewardStack(MinecraftServer server, GymRecord record) {
        // An empty or unparsable reward tag yields the empty stack, which onGymWon skips.
        if (record.reward.method_33133()) return class_1799.field_8037;
        var reg = server.method_30611().method_57093(class_2509.field_11560);
        var res = class_1799.field_24671.parse(reg, record.reward).result();
        return res.orElse(class_1799.field_8037);
    }

    /** Called from the battle result: grants the reward and runs the gym reward command. */
    public static void onGymWon(class_3222 winner, UUID owner) {
        GymRecord record = GYMS.get(owner);
        if (record == null) return;
        MinecraftServer server = winner.method_5682();
        // only count defeats by REAL challengers - self-tests by the owner don't
        // distort the W/L record
        if (!record.owner.equals(winner.method_5667())) {
            record.losses++;
            save();
        }
        winner.method_7353(class_2561.method_43469("mirrortrainers.msg.gym_won", record.ownerName, cap(record.type))
                .method_27692(class_124.field_1065), false);

        // beating a gym pays a fixed amount, with a per-player cooldown
        int win = MirrorConfig.get().challengerWinDollars;
        if (win > 0 && !record.owner.equals(winner.method_5667())) {
            long now = System.currentTimeMillis();
            long cooldown = MirrorConfig.get().winRewardCooldownMinutes * 60_000L;
            Long last = WIN_PAY.get(winner.method_5667());
            if (last != null && now - last < cooldown) {
                long left = last + cooldown - now;
                // Rounds up to whole minutes: 61_000 ms left shows as 2, so the message never says
                // 0 while a wait remains.
                winner.method_7353(class_2561.method_43469("mirrortrainers.msg.win_cd", (left + 59_999) / 60_000)
                        .method_27692(class_124.field_1054), false);
            } else {
                // Only a paid win starts the cooldown, so a message that the cooldown is still
                // running doesn't extend it.
                WIN_PAY.put(winner.method_5667(), now); // the cooldown only starts when something is paid
                save();
                payDollars(server, winner.method_7334().getName(), win);
                winner.method_7353(class_2561.method_43469("mirrortrainers.msg.dollars_earned", win)
                        .method_27692(class_124.field_1065), false);
            }
        }

        // The dollar payout above runs even for gyms without a reward. Only the item and command
        // depend on hasReward.
        if (!record.hasReward()) return;
        // Self-tests by the owner don't trigger the reward.
        if (record.owner.equals(winner.method_5667())) return;
        // one reward per player (per gym), no repeat farming
        if (record.claimed.contains(winner.method_5667())) {
            winner.method_7353(class_2561.method_43471("mirrortrainers.msg.already_rewarded").method_27692(class_124.field_1080), false);
            return;
        }
        // The player is marked as claimed before the item and command run, so this gym never pays
        // them twice.
        record.claimed.add(winner.method_5667());
        class_1799 stack = rewardStack(server, record);
        if (!stack.method_7960()) give(winner, stack);
        if (!record.rewardCommand.isBlank()) {
            String cmd = record.rewardCommand
                    .replace("{player}", winner.method_7334().getName())
                    .replace("{gym}", record.ownerName);
            try {
                server.method_3734().method_44252(server.method_3739().method_9217(), cmd);
            } catch (Exception e) {
                MirrorTrainers.LOGGER.warn("Gym reward command failed: {}", cmd, e);
            }
        }
        save();
        winner.method_7353(class_2561.method_43469("mirrortrainers.msg.reward", record.ownerName).method_27692(class_124.field_1065), false);
        winner.method_37908().method_8396(null, winner.method_24515(), class_3417.field_14709, class_3419.field_15248, 0.8f, 1.0f);
    }

    // ---- Teleport to a placed clone ----

    /**
     * Teleports the player next to a placed clone. Returns null on success, or
     * a translate key for the failure reason. The teleport runs as an
     * "execute in [dimension] run tp ..." command, so it works across dimensions.
     */
    public static String teleport(class_3222 player, UUID owner) {
        MirrorConfig cfg = MirrorConfig.get();
        GymRecord record = GYMS.get(owner);
        if (!cfg.teleportEnabled) return "mirrortrainers.msg.tp_disabled";
        if (record == null || !record.placed || !record.enabled) return "mirrortrainers.msg.gym_closed";

        MinecraftServer server = player.method_5682();
        if (cfg.requireOwnerOnline && server.method_3760().method_14602(owner) == null)
            return "mirrortrainers.msg.owner_offline";

        long now = System.currentTimeMillis();
        Long last = LAST_TELEPORT.get(player.method_5667());
        if (last != null && now - last < cfg.teleportCooldownSeconds * 1000L)
            return "mirrortrainers.msg.tp_wait";
        // entries of long-logged-out players would otherwise sit in the map forever
        if (LAST_TELEPORT.size() > 128) {
            long cooldown = cfg.teleportCooldownSeconds * 1000L;
            LAST_TELEPORT.values().removeIf(v -> now - v >= cooldown);
        }
        // The cooldown is stamped before the command runs, so a failed teleport still counts
        // against it.
        LAST_TELEPORT.put(player.method_5667(), now);

        // land 2 blocks in front of the clone, facing it
        double rad = Math.toRadians(record.yaw);
        double tx = record.x - Math.sin(rad) * 2.0;
        double tz = record.z + Math.cos(rad) * 2.0;
        float lookYaw = record.yaw + 180f;

        // Locale.ROOT keeps '.' as the decimal separator, so the coordinates parse as command
        // arguments on any server locale.
        String cmd = String.format(java.util.Locale.ROOT,
                "execute in %s run tp %s %.2f %.2f %.2f %.1f 0",
                record.dim, player.method_5845(), tx, record.y, tz, lookYaw);
        try {
            server.method_3734().method_44252(server.method_3739().method_9217(), cmd);
            return null;
        } catch (Exception e) {
            MirrorTrainers.LOGGER.warn("Teleport failed: {}", cmd, e);
            return "mirrortrainers.msg.tp_failed";
        }
    }

    /** Finds the placed clone of a gym. */
    public static NPCEntity findClone(MinecraftServer server, GymRecord record) {
        // Returns null whenever the clone can't be located, and callers treat that as "no live
        // clone".
        if (record.cloneId == null) return null;
        class_2960 id = class_2960.method_12829(record.dim);
        if (id == null) return null;
        class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, id));
        if (world == null) return null;
        try {
            // load the clone's chunk first, then look the clone up by UUID
            world.method_8497((int) Math.floor(record.x) >> 4, (int) Math.floor(record.z) >> 4);
            class_1297 entity = world.method_14190(record.cloneId);
            // Another entity could carry the stored UUID, so only an NPC that CloneManager
            // recognises as a clone counts.
            return entity instanceof NPCEntity npc && CloneManager.isClone(npc) ? npc : null;
        } catch (Exception e) {
            // not reachable
            return null;
        }
    }

    public static String cap(String s) {
        // "fire" becomes "Fire". null or empty shows as "?".
        return s == null || s.isEmpty() ? "?" : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /** Formats a remaining-cooldown value for the wait messages: "4h 07m" / "12m 03s". */
    public static String formatTime(long ms) {
        // Rounds up to whole seconds, so 1 ms shows as "0m 01s". 14_820_000 ms gives "4h 07m".
        long sec = (ms + 999) / 1000;
        long h = sec / 3600, m = sec % 3600 / 60, s = sec % 60;
        return h > 0 ? String.format("%dh %02dm", h, m) : String.format("%dm %02ds", m, s);
    }
}
