/*
 * Carries the gym screens between server and client. register sets up one payload type in each
 * direction and queues every incoming action through the server executor into handle, which
 * dispatches on the action string. Gym actions change state through GymManager and then push a
 * fresh screen with sendMain, sendCandidates, sendGyms or sendPickType. Actions prefixed tb_ and
 * r_ go to TeamBuilderNet and RankedNet, and admin_ actions go to handleAdmin, which ends by
 * rebuilding the admin screen in sendAdmin. Every outgoing screen is one compound labelled with a
 * kind string and sent through send, while fail and ok give the player feedback.
 */
package de.brirozo.mirrortrainers.net;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.clone.TeamSnapshot;
import de.brirozo.mirrortrainers.config.MirrorConfig;
import de.brirozo.mirrortrainers.gym.GymManager;
import de.brirozo.mirrortrainers.gym.GymRecord;
import de.brirozo.mirrortrainers.gym.GymTypes;
import de.brirozo.mirrortrainers.ranked.RankedConfig;
import de.brirozo.mirrortrainers.ranked.RankedData;
import de.brirozo.mirrortrainers.ranked.RankedManager;
import de.brirozo.mirrortrainers.ranked.RankedNet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/** Verwaltet alle Screens über einen Dispatcher. */
public final class GymNet {

    /** Obergrenze für die an den Client gesendete Kandidatenliste. */
    private static final int MAX_CANDIDATES = 500;

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private GymNet() {}

    /**
     * Registers DataPayload for server-to-client traffic and ActionPayload for client-to-server
     * traffic, then the global receiver that decodes ActionPayload.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(DataPayload.ID, DataPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ActionPayload.ID, ActionPayload.CODEC);
        // The receiver does not handle the action directly: it queues the work with
        // context.server().execute.
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.ID, (payload, context) ->
                context.server().execute(() -> {
                    // An exception thrown by one action is logged with the action name and
                    // swallowed, so the queued task finishes and later actions are still handled.
                    try {
                        handle(context.player(), payload);
                    } catch (Exception error) {
                        MirrorTrainers.LOGGER.error("Error while handling action {}", payload.action(), error);
                    }
                }));
    }

    /** Öffnet den passenden Screen für das Item. */
    public static void openForItem(class_3222 player) {
        // While the gym's type is the empty string the player gets the type picker, and otherwise
        // the main screen; the open_main action routes here too.
        GymRecord gym = GymManager.of(player);
        if (gym.type.isEmpty()) {
            sendPickType(player);
        } else {
            sendMain(player);
        }
    }

    // ---------------------------------------------------------------------------
    // Eingehende Aktionen
    // ---------------------------------------------------------------------------

    private static void handle(class_3222 player, ActionPayload payload) {
        // data is the compound the client sent, and each case reads its own fields by name, such
        // as Type, Ids, Owner or Key.
        class_2487 data = payload.data();
        // Permission level 2 counts as op here; the flag lets the player past the gym-disabled
        // block below and gates the admin_ branch.
        boolean op = player.method_5687(2);
        // Team-builder (tb_) and ranked (r_) actions skip the gym switch, so they still work while
        // gyms are turned off.
        boolean exempt = payload.action().startsWith("r_") || payload.action().startsWith("tb_");
        // All three conditions must hold to block an action: for example, a non-op sending
        // pick_type with gyms off gets gym_off, while an op, or anyone sending r_ or tb_ actions,
        // continues.
        if (!op && !MirrorConfig.get().gymEnabled && !exempt) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.gym_off")
                    .method_27692(class_124.field_1061), true);
            return;
        }

        switch (payload.action()) {
            case "open_gyms" -> {
                // welcomeMirror runs before the gym list is built and sent.
                GymManager.welcomeMirror(player);
                sendGyms(player);
            }
            case "open_main" -> openForItem(player);
            case "pick_type" -> {
                // setType returns a translation key on error and null on success; every GymManager
                // call in this switch follows that convention, and the key is shown through fail.
                String error = GymManager.setType(player, data.method_10558("Type"));
                if (error != null) {
                    fail(player, error);
                    return;
                }
                ok(player);
                sendMain(player);
            }
            case "team_candidates" -> sendCandidates(player);
            case "save_team" -> {
                List<UUID> ids = new ArrayList<>();
                // Ids is read as a list of string tags (NBT type 8), and each tag's text is parsed
                // as a UUID.
                for (class_2520 tag : data.method_10554("Ids", 8)) {
                    try {
                        // A malformed entry is skipped rather than aborting the save: for example,
                        // three IDs with one malformed entry reach saveTeam as a list of two.
                        ids.add(UUID.fromString(tag.method_10714()));
                    } catch (IllegalArgumentException ignored) {
                        // Ungültige UUID — diesen Eintrag überspringen.
                    }
                }
                String error = GymManager.saveTeam(player, ids);
                if (error != null) {
                    fail(player, error);
                    // After a rejected save the candidate list is sent again so the player can
                    // correct the choice; only success moves on to the main screen.
                    sendCandidates(player);
                    return;
                }
                ok(player);
                sendMain(player);
            }
            case "mirror_party" -> {
                // Team-Set aus der Gruppe belegen (nur Mons, die der Gym-Typ erlaubt).
                GymRecord gym = GymManager.of(player);
                // The party is walked in slot order, and only non-null members that match the gym
                // type are taken, up to six: for example, a party with two non-matching and four
                // matching members yields four IDs.
                List<UUID> ids = new ArrayList<>();
                try {
                    for (Pokemon mon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
                        if (mon != null && GymTypes.matches(mon, gym.type) && ids.size() < 6) {
                            ids.add(mon.getUuid());
                        }
                    }
                } catch (Exception ignored) {
                    // Keine Gruppe
                }
                // An empty list covers both a party with no match and a party that could not be
                // read, since the catch above leaves ids empty; both cases report party_no_match.
                if (ids.isEmpty()) {
                    fail(player, "mirrortrainers.msg.party_no_match");
                    return;
                }
                // The IDs from the party go through the same saveTeam check as a manual pick.
                String error = GymManager.saveTeam(player, ids);
                if (error != null) {
                    fail(player, error);
                    return;
                }
                ok(player);
                sendMain(player);
            }
            case "collect_vault" -> {
                // The main screen is resent whether or not collecting succeeded, so the shown
                // vault numbers stay current.
                String error = GymManager.collectVault(player);
                if (error != null) {
                    fail(player, error);
                } else {
                    ok(player);
                }
                sendMain(player);
            }
            case "take_back" -> {
                // On error the take-back ends at the message without resending the screen.
                String error = GymManager.takeBack(player);
                if (error != null) {
                    fail(player, error);
                    return;
                }
                ok(player);
                sendMain(player);
            }
            case "request_change" -> {
                // On success the player hears ok and sees the change_sent message before the main
                // screen refreshes.
                String error = GymManager.requestChange(player, data.method_10558("Type"));
                if (error != null) {
                    fail(player, error);
                    return;
                }
                ok(player);
                player.method_7353(class_2561.method_43471("mirrortrainers.msg.change_sent")
                        .method_27692(class_124.field_1075), true);
                sendMain(player);
            }
            case "tp" -> {
                try {
                    // The Owner string is parsed inside the try, so a malformed value lands in the
                    // catch and the action ends silently, with no sound and no message.
                    String error = GymManager.teleport(player, UUID.fromString(data.method_10558("Owner")));
                    if (error != null) {
                        fail(player, error);
                        return;
                    }
                    // The sound plays at the player's current block position only when teleport
                    // returned no error; no screen is sent afterwards.
                    player.method_37908().method_8396(null, player.method_24515(), class_3417.field_14879,
                            class_3419.field_15248, 0.8F, 1.2F);
                } catch (IllegalArgumentException ignored) {
                    // Ungültige UUID
                }
            }
            // Unmatched actions are forwarded by prefix, and an action with none of the three
            // prefixes is ignored without feedback.
            default -> {
                if (payload.action().startsWith("tb_")) {
                    TeamBuilderNet.handle(player, payload.action(), data);
                    return;
                }
                if (payload.action().startsWith("r_")) {
                    RankedNet.handle(player, payload.action(), data);
                    return;
                }
                if (payload.action().startsWith("admin_")) {
                    // Ops already passed the gym switch above, but admin_ actions still need op
                    // here; a non-op gets no_permission instead.
                    if (!op) {
                        fail(player, "mirrortrainers.msg.no_permission");
                        return;
                    }
                    handleAdmin(player, payload.action(), data);
                    return;
                }
            }
        }
    }

    /** Admin-Aktionen (nur Op). */
    private static void handleAdmin(class_3222 player, String action, class_2487 data) {
        MinecraftServer server = player.method_5682();
        // gym stays null unless an Owner is given, parses as a UUID and is looked up through
        // GymManager.get; each case that targets one gym skips its work when gym is null.
        GymRecord gym = null;
        // Owner must be a non-empty string tag (type 8) before parsing, so admin actions that send
        // no Owner never reach UUID.fromString.
        if (data.method_10573("Owner", 8) && !data.method_10558("Owner").isEmpty()) {
            try {
                gym = GymManager.get(UUID.fromString(data.method_10558("Owner")));
            } catch (IllegalArgumentException ignored) {
                // Ungültige UUID
            }
        }
        switch (action) {
            // admin_open changes nothing, but leaving the switch still reaches sendAdmin, which
            // builds the screen.
            case "admin_open" -> { /* reiner Aufruf, unten neu gerendert */ }
            case "admin_set" -> {
                // Feedback and the broadcast follow only a successful set; the broadcast is sent
                // only when the key is a module switch, so every online client learns the new
                // module state. A failed set gives no feedback.
                if (AdminSettings.set(data.method_10558("Key"), data.method_10574("Val"))) {
                    ok(player);
                    if (AdminSettings.isModule(data.method_10558("Key"))) {
                        ModulesNet.broadcast(player.method_5682());
                    }
                }
            }
            case "admin_set_text" -> {
                if (AdminSettings.setText(data.method_10558("Key"), data.method_10558("Text"))) ok(player);
                else fail(player, "mirrortrainers.msg.bad_text");
            }
            case "admin_emergency" -> {
                // The new emergency state is announced to every player, with the scope's
                // translated name; On chooses both the on or off message and its style.
                AdminSettings.setEmergency(data.method_10558("Scope"), data.method_10577("On"));
                player.method_5682().method_3760().method_43514(
                        class_2561.method_43469(
                                data.method_10577("On")
                                        ? "mirrortrainers.msg.emergency_on"
                                        : "mirrortrainers.msg.emergency_off",
                                class_2561.method_43471("mirrortrainers.gui." + "scope_"
                                        + data.method_10558("Scope")))
                                .method_27692(data.method_10577("On") ? class_124.field_1061 : class_124.field_1060),
                        false);
            }
            case "admin_toggle" -> {
                if (gym != null) {
                    // Flips one gym's enabled flag and saves at once.
                    gym.enabled = !gym.enabled;
                    GymManager.save();
                }
            }
            case "admin_all" -> {
                // Sets every gym to the same state instead of flipping each one.
                boolean on = data.method_10577("Enabled");
                for (GymRecord entry : GymManager.all()) {
                    entry.enabled = on;
                }
                GymManager.save();
            }
            case "admin_cooldown" -> {
                // Seconds are clamped to 0..604800 (seven days): for example, -5 becomes 0 and
                // 1000000 becomes 604800. With no gym selected, the value is written to every gym.
                int sec = Math.max(0, Math.min(604800, data.method_10550("Sec")));
                if (gym != null) {
                    gym.cooldownSec = sec;
                } else {
                    for (GymRecord entry : GymManager.all()) {
                        entry.cooldownSec = sec;
                    }
                }
                GymManager.save();
            }
            case "admin_reward_hand" -> {
                // hand_empty is shown only when a gym was found and setRewardFromHand returned
                // false.
                if (gym != null && !GymManager.setRewardFromHand(player, gym)) {
                    fail(player, "mirrortrainers.msg.hand_empty");
                }
            }
            case "admin_reward_cmd" -> {
                if (gym != null) {
                    // Section signs become spaces, the ends are trimmed, one leading slash is
                    // dropped and the rest is cut to 200 characters: for example, " /give @p dirt
                    // " is stored as "give @p dirt".
                    String cmd = data.method_10558("Cmd").replace('§', ' ').trim();
                    if (cmd.startsWith("/")) cmd = cmd.substring(1);
                    gym.rewardCommand = cmd.length() > 200 ? cmd.substring(0, 200) : cmd;
                    GymManager.save();
                }
            }
            case "admin_reward_clear" -> {
                if (gym != null) {
                    // Clearing the reward also empties claimed, so every player can claim a reward
                    // that is set later.
                    gym.reward = new class_2487();
                    gym.rewardCommand = "";
                    gym.claimed.clear();
                    GymManager.save();
                }
            }
            case "admin_remove" -> {
                if (gym != null) {
                    GymManager.adminRemove(server, gym);
                }
            }
            case "admin_decide" -> {
                if (gym != null) {
                    GymManager.adminDecide(server, gym, data.method_10577("Yes"));
                }
            }
            case "admin_give" -> {
                try {
                    // The mirror is given only to an online target; for an offline or unknown
                    // player nothing happens except the admin screen refresh.
                    class_3222 target = server.method_3760().method_14602(
                            UUID.fromString(data.method_10558("Player")));
                    if (target != null) {
                        GymManager.give(target, new class_1799(MirrorTrainers.BATTLE_MIRROR));
                        target.method_7353(class_2561.method_43471("mirrortrainers.msg.received_mirror")
                                .method_27692(class_124.field_1075), false);
                        player.method_7353(class_2561.method_43469("mirrortrainers.msg.gave_mirror",
                                        target.method_5477()).method_27692(class_124.field_1060), true);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Ungültige UUID
                }
            }
            case "admin_unban" -> {
                try {
                    RankedManager.adminClearBan(server, UUID.fromString(data.method_10558("Player")));
                } catch (IllegalArgumentException ignored) {}
            }
            // Testanzeigen; danach wird der Admin-Screen nicht neu gesendet
            case "admin_test_intro" -> {
                RankedNet.sendTestIntro(player);
                return;
            }
            case "admin_test_casual" -> {
                // Each test case sends a preview only to the admin's own client.
                RankedNet.sendTestCasual(player, data.method_10550("Kind"));
                return;
            }
            case "admin_test_spectate" -> {
                RankedNet.sendTestSpectate(player, data.method_10577("Doubles"));
                return;
            }
            case "admin_test_anim" -> {
                RankedNet.sendTestResult(player, data.method_10577("Won"),
                        data.method_10577("RankTest"), data.method_10550("RankIdx"));
                return;
            }
            // Count is clamped to 1..50 before the season ends: for example, 0 becomes 1 and 80
            // becomes 50.
            case "admin_season_end" -> RankedManager.endSeason(server,
                    Math.max(1, Math.min(50, data.method_10550("Count"))));
            case "admin_elo" -> {
                try {
                    RankedManager.adminSetElo(server, UUID.fromString(data.method_10558("Player")),
                            data.method_10550("Elo"));
                } catch (IllegalArgumentException ignored) {}
            }
            case "admin_champion" -> {
                try {
                    RankedManager.adminMakeChampion(server, UUID.fromString(data.method_10558("Player")));
                } catch (IllegalArgumentException ignored) {}
            }
            case "admin_banmgr" -> {
                try {
                    UUID id = UUID.fromString(data.method_10558("Player"));
                    // Adding needs the target online, because the stored name comes from its
                    // profile. Removal works by ID, even for offline players, and gives ok only
                    // when an entry was actually removed.
                    Map<UUID, String> mgrs = RankedData.banManagers();
                    class_3222 target = server.method_3760().method_14602(id);
                    if (data.method_10577("Add")) {
                        if (target != null) {
                            mgrs.put(id, target.method_7334().getName());
                            target.method_7353(class_2561.method_43471("mirrortrainers.msg.perm_given")
                                    .method_27692(class_124.field_1065), false);
                            ok(player);
                        }
                    } else if (mgrs.remove(id) != null) {
                        if (target != null) {
                            target.method_7353(class_2561.method_43471("mirrortrainers.msg.perm_taken")
                                    .method_27692(class_124.field_1054), false);
                        }
                        ok(player);
                    }
                    // The ranked data is saved after every parsed request, even when nothing
                    // changed.
                    RankedData.save();
                } catch (IllegalArgumentException ignored) {}
            }
            // Unknown admin actions return without resending the admin screen.
            default -> { return; }
        }
        // Every handled admin action except the test previews ends here, so the client always
        // receives the full admin state after a change.
        sendAdmin(player);
    }

    /**
     * Shows the translation key as a styled message and plays an error sound at the player; the
     * key comes from a GymManager result or a fixed msg key.
     */
    private static void fail(class_3222 player, String key) {
        player.method_7353(class_2561.method_43471(key).method_27692(class_124.field_1061), true);
        player.method_37908().method_8396(null, player.method_24515(), class_3417.field_15008, class_3419.field_15248,
                0.6F, 1.0F);
    }

    /**
     * Success gives only a sound and no message.
     */
    private static void ok(class_3222 player) {
        player.method_37908().method_8396(null, player.method_24515(), class_3417.field_26980,
                class_3419.field_15248, 0.8F, 1.3F);
    }

    // ---------------------------------------------------------------------------
    // Ausgehende Daten
    // ---------------------------------------------------------------------------

    private static void send(class_3222 player, String kind, class_2487 data) {
        // Each screen update is one DataPayload, and its kind string labels the screen, such as
        // main, team_pick, gyms or admin.
        ServerPlayNetworking.send(player, new DataPayload(kind, data));
    }

    private static void sendPickType(class_3222 player) {
        class_2487 data = new class_2487();
        // The op flag travels with the picker screen.
        data.method_10556("Op", player.method_5687(2));
        send(player, "pick_type", data);
    }

    /**
     * Builds the main screen from the player's gym record: type and pending type, status flags,
     * take-back and vault timers in milliseconds, the rounded location, reward and vault state,
     * and the saved team.
     */
    public static void sendMain(class_3222 player) {
        GymRecord gym = GymManager.of(player);
        class_2487 data = new class_2487();
        data.method_10582("Type", gym.type);
        data.method_10582("Pending", gym.pendingType);
        data.method_10556("NeedsTeam", gym.needsTeam);
        data.method_10556("Placed", gym.placed);
        data.method_10556("Enabled", gym.enabled);
        data.method_10556("Op", player.method_5687(2));
        data.method_10544("TakeBackMs", GymManager.takeBackLeftMs(gym));
        // Standort des Gyms:
        data.method_10582("Dim", gym.dim);
        // Coordinates are floored rather than cast, so -0.5 becomes -1 and not 0.
        data.method_10569("X", (int) Math.floor(gym.x));
        data.method_10569("Y", (int) Math.floor(gym.y));
        data.method_10569("Z", (int) Math.floor(gym.z));
        data.method_10556("HasReward", gym.hasReward());
        // Wie viele Spieler die Belohnung schon abgeholt haben.
        data.method_10569("Claimed", gym.claimed.size());
        data.method_10544("Vault", gym.vault);
        data.method_10569("VaultMax", MirrorConfig.get().cloneVaultMax);
        data.method_10544("VaultLeftMs", GymManager.vaultLeftMs(gym));
        // VaultOn is true only when cloneWinDollars is above zero.
        data.method_10556("VaultOn", MirrorConfig.get().cloneWinDollars > 0);
        class_2499 team = new class_2499();
        // The stored team snapshot is loaded back into Pokemon against the player's world, and
        // each member is described with an empty Where and Ok set to true.
        for (Pokemon mon : TeamSnapshot.load(gym.team, player.method_37908().method_30349(), true)) {
            team.add(describe(mon, null, true));
        }
        data.method_10566("Team", team);
        send(player, "main", data);
    }

    private static class_2487 describe(Pokemon mon, String where, boolean ok) {
        // Starts from PokeData.of with the configured forced level, then adds Where (null becomes
        // the empty string) and the Ok flag.
        class_2487 compound = PokeData.of(mon, MirrorConfig.get().forceLevel);
        compound.method_10582("Where", where == null ? "" : where);
        compound.method_10556("Ok", ok);
        return compound;
    }

    private static void sendCandidates(class_3222 player) {
        GymRecord gym = GymManager.of(player);
        // Without a type there is nothing to match candidates against, so the type picker is shown
        // instead.
        if (gym.type.isEmpty()) {
            sendPickType(player);
            return;
        }
        // ownedPokemon fills where with a location string per UUID while it returns the owned map;
        // each candidate looks up its location by the same key.
        Map<UUID, String> where = new LinkedHashMap<>();
        Map<UUID, Pokemon> owned = GymManager.ownedPokemon(player, where);
        class_2499 list = new class_2499();
        for (Map.Entry<UUID, Pokemon> entry : owned.entrySet()) {
            // At most 500 entries are sent: for example, 620 owned Pokemon send the first 500 in
            // the owned map's iteration order. Types that do not match are still listed, with Ok
            // false.
            if (list.size() >= MAX_CANDIDATES) break;
            Pokemon mon = entry.getValue();
            list.add(describe(mon, where.get(entry.getKey()), GymTypes.matches(mon, gym.type)));
        }
        class_2487 data = new class_2487();
        data.method_10582("Type", gym.type);
        data.method_10566("Cands", list);
        send(player, "team_pick", data);
    }

    private static void sendGyms(class_3222 player) {
        MinecraftServer server = player.method_5682();
        class_2499 list = new class_2499();
        for (GymRecord gym : GymManager.all()) {
            // Only placed gyms that have a type are listed, and disabled ones are hidden from
            // non-ops.
            if (!gym.placed || gym.type.isEmpty()) continue;
            if (!gym.enabled && !player.method_5687(2)) continue;
            class_2487 compound = new class_2487();
            compound.method_10582("Owner", gym.owner.toString());
            compound.method_10582("OwnerName", gym.ownerName);
            compound.method_10582("Type", gym.type);
            compound.method_10582("Dim", gym.dim);
            compound.method_10569("X", (int) Math.floor(gym.x));
            compound.method_10569("Y", (int) Math.floor(gym.y));
            compound.method_10569("Z", (int) Math.floor(gym.z));
            // Online is true when the owner is found among the connected players.
            compound.method_10556("Online", server.method_3760().method_14602(gym.owner) != null);
            compound.method_10556("Enabled", gym.enabled);
            compound.method_10556("Reward", gym.hasReward());
            // Claimed and Mine depend on the viewing player, so each player gets their own list.
            compound.method_10556("Claimed", gym.claimed.contains(player.method_5667()));
            compound.method_10556("Mine", gym.owner.equals(player.method_5667()));
            list.add(compound);
        }
        class_2487 data = new class_2487();
        data.method_10566("Gyms", list);
        data.method_10556("Op", player.method_5687(2));
        data.method_10556("NeedOnline", MirrorConfig.get().requireOwnerOnline);
        send(player, "gyms", data);
    }

    private static void sendAdmin(class_3222 player) {
        MinecraftServer server = player.method_5682();
        class_2499 list = new class_2499();
        for (GymRecord gym : GymManager.all()) {
            // The admin list skips only records with neither a type nor a pending type, so
            // unplaced and disabled gyms still appear.
            if (gym.type.isEmpty() && gym.pendingType.isEmpty()) continue;
            class_2487 compound = new class_2487();
            compound.method_10582("Owner", gym.owner.toString());
            compound.method_10582("OwnerName", gym.ownerName);
            compound.method_10582("Type", gym.type);
            compound.method_10582("Pending", gym.pendingType);
            compound.method_10556("Placed", gym.placed);
            compound.method_10556("Enabled", gym.enabled);
            compound.method_10556("Online", server.method_3760().method_14602(gym.owner) != null);
            // A negative cooldownSec means the config default applies: for example, -1 shows
            // defaultChallengeCooldownSeconds.
            compound.method_10569("Cooldown",
                    gym.cooldownSec >= 0 ? gym.cooldownSec : MirrorConfig.get().defaultChallengeCooldownSeconds);
            class_1799 rewardStack = GymManager.rewardStack(server, gym);
            // An empty reward stack is sent as the empty string, and otherwise as count and name,
            // for example "3x Diamond".
            compound.method_10582("RewardItem", rewardStack.method_7960()
                    ? "" : rewardStack.method_7947() + "x " + rewardStack.method_7964().getString());
            compound.method_10582("RewardCmd", gym.rewardCommand);
            compound.method_10569("Wins", gym.wins);
            compound.method_10569("Losses", gym.losses);
            compound.method_10544("Vault", gym.vault);
            compound.method_10544("VaultMax", MirrorConfig.get().cloneVaultMax);
            compound.method_10569("Claimed", gym.claimed.size());
            compound.method_10569("X", (int) Math.floor(gym.x));
            compound.method_10569("Y", (int) Math.floor(gym.y));
            compound.method_10569("Z", (int) Math.floor(gym.z));
            list.add(compound);
        }
        // Alle Online-Spieler für die Online-Auswahl (Geschenk, Ban …).
        class_2499 players = new class_2499();
        for (class_3222 other : server.method_3760().method_14571()) {
            class_2487 compound = new class_2487();
            compound.method_10582("Name", other.method_7334().getName());
            compound.method_10582("Id", other.method_5845());
            // Ranked data is looked up for each online player by UUID together with the current
            // display name.
            RankedData.PlayerData rd = RankedData.player(other.method_5667(),
                    other.method_5477().getString());
            compound.method_10569("Elo", rd.elo);
            // The remaining ban time is clamped at zero, so a ban that has already ended reads as
            // 0.
            compound.method_10544("BanMs", Math.max(0L,
                    rd.banUntil - System.currentTimeMillis()));
            // The rank name comes from rankFor with the player's elo and champion flag.
            compound.method_10582("Rank", RankedConfig.get().rankFor(rd.elo, rd.champion).name);
            players.add(compound);
        }
        class_2487 data = new class_2487();
        data.method_10566("Gyms", list);
        data.method_10566("Players", players);
        data.method_10569("DefaultCooldown", MirrorConfig.get().defaultChallengeCooldownSeconds);
        data.method_10566("Settings", AdminSettings.describe());
        class_2499 mg = new class_2499();
        for (var en : RankedData.banManagers().entrySet()) {
            class_2487 compound = new class_2487();
            compound.method_10582("Id", en.getKey().toString());
            compound.method_10582("Name", en.getValue());
            mg.add(compound);
        }
        data.method_10566("Managers", mg);
        data.method_10556("GymOff", MirrorConfig.get().gymBattlesDisabled);
        StringBuilder ff = new StringBuilder();
        for (RankedData.PlayerData pd : RankedData.players()) {
            // Players with three or more forfeits are joined into one warning text: for example,
            // two such players give "A 3x, B 5x", and with none the text stays empty.
            if (pd.forfeits >= 3) {
                ff.append(ff.length() > 0 ? ", " : "").append(pd.name).append(" ").append(pd.forfeits).append("x");
            }
        }
        data.method_10582("FfWarn", ff.toString());
        data.method_10556("RankedOff", RankedConfig.get().rankedDisabled);
        // Rang-Leiter mit Champion-Flag fuer die Anzeige:
        class_2499 ladder = new class_2499();
        // The ladder lists the configured ranks in config order, with name, colour and champion
        // flag.
        for (RankedConfig.RankDef rk : RankedConfig.get().ranks) {
            class_2487 compound = new class_2487();
            compound.method_10582("Name", rk.name);
            compound.method_10582("Color", rk.color);
            compound.method_10556("Champ", rk.champion);
            ladder.add(compound);
        }
        data.method_10566("Ladder", ladder);
        send(player, "admin", data);
    }
}
