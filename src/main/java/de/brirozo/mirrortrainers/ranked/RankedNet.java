/*
 * Routes client requests, each named by an action string, into the ranked system and answers with
 * DataPayload replies built from class_2487 objects. handle checks the request in a fixed order:
 * spectate-leave is handled first, then the rankedEnabled switch applies to non-op players, then
 * each action checks op or canBan before calling RankedManager, RankedData or SpectateNet. The
 * send methods read shared state from RankedConfig.get(), RankedData and RankedManager and write
 * it under fixed string keys, which the receiving side must read back under the same names. The
 * sendTest methods build fake results, intros and spectator states from the player's own party and
 * never write Elo or history. fail and good give feedback after an action: fail shows a message
 * and plays a sound, good only plays a sound.
 */
package de.brirozo.mirrortrainers.ranked;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import de.brirozo.mirrortrainers.net.DataPayload;
import de.brirozo.mirrortrainers.net.PokeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

/**
 * Packet-Dispatcher fuer alle Ranked-Inhalte (Status, Teams, Verlauf, Ranglisten, Sperren).
 */
public final class RankedNet {
    /**
     * Caps how many PC Pokemon sendTeam adds to the candidate list. Party Pokemon and already
     * selected Pokemon do not count toward it, and a PC Pokemon already listed from the party does
     * not use up a slot.
     */
    private static final int PC_LIMIT = 90;

    /**
     * All members are static, so the class is never instantiated.
     */
    private RankedNet() {
    }

    public static void handle(class_3222 player, String action, class_2487 nbt) {
        // op and canBan are computed once per request, so every branch below uses the same answer.
        // canBan is op or membership in RankedData's ban-manager set.
        boolean op = player.method_5687(2);
        boolean canBan = op || RankedData.isBanManager(player.method_5667());
        // Zuschauen verlassen ist IMMER erlaubt - auch wenn das Ranked-Modul gerade aus ist
        if (action.equals("r_spec_leave")) {
            // Returns straight away without sending any page back, so nothing else in this method
            // runs for a leave.
            SpectateNet.leave(player);
            return;
        }
        // Only non-op players are blocked while rankedEnabled is false. Ops still reach every
        // action below, including r_season_end and the ban editing.
        if (!op && !RankedConfig.get().rankedEnabled) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.r_off")
                    .method_27692(class_124.field_1061), true);
            return;
        }
        switch (action) {
            case "r_open" -> {
                // Zeigt ggf. zuerst den Saison-Hinweis, sonst die Hauptseite
                if (!RankedManager.showSeasonNotice(player)) sendHome(player);
            }
            case "r_claim" -> {
                // sendRewards follows whether or not the claim succeeded, so the client always
                // receives the current Claim value afterwards.
                RankedManager.claimSeasonReward(player.method_5682(), player);
                sendRewards(player);
            }
            case "r_join" -> {
                // join returns null on success or an error key; fail decodes the key, including
                // the "!"-prefixed cooldown and ban forms. The home page is sent in both cases.
                String err = RankedManager.join(player, nbt.method_10558("Mode"));
                if (err != null) fail(player, err);
                else good(player);
                sendHome(player); // immer Status senden
            }
            case "r_leave" -> {
                RankedManager.leave(player.method_5667());
                sendHome(player);
            }
            case "r_team" -> sendTeam(player, nbt.method_10558("Mode"));
            case "r_save_team" -> {
                List<UUID> ids = new ArrayList<>();
                // Entries that do not parse as a UUID are dropped without a message. A list made
                // only of bad entries reaches saveTeam as an empty list.
                for (class_2520 e : nbt.method_10554("Ids", 8)) {
                    try {
                        ids.add(UUID.fromString(e.method_10714()));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                String mode = nbt.method_10558("Mode");
                // saveTeam returns null when it has saved; otherwise its error key is shown and
                // the team screen is sent again, so the client gets the stored selection back.
                String err = RankedManager.saveTeam(player, mode, ids);
                if (err != null) {
                    fail(player, err);
                    sendTeam(player, mode);
                } else {
                    // Hinweis zeigen, falls das gespeicherte Team ungueltig ist
                    String why = RankedManager.validateTeam(player, mode);
                    if (why != null) fail(player, why);
                    else good(player);
                    sendHome(player);
                }
            }
            case "r_history" -> sendHistory(player);
            case "r_cboard" -> sendCasualBoard(player);
            case "r_rboard" -> sendRankedBoard(player);
            case "r_seasons" -> {
                class_2499 arr = new class_2499();
                List<class_2487> hist = RankedData.seasons();
                // Copies the season list backwards, so the entry stored last is first in Seasons.
                for (int i = hist.size() - 1; i >= 0; i--) arr.add(hist.get(i));
                class_2487 o = new class_2487();
                o.method_10566("Seasons", arr);
                // Current is the running season number, sent next to the list so both can be
                // compared.
                o.method_10569("Current", RankedData.season());
                send(player, "r_seasons", o);
            }
            case "r_rewards" -> sendRewards(player);
            // Every spectate action except r_spec_leave lands here only after the enabled check
            // above, so non-op players cannot reach these while the module is off.
            case "r_spec_list", "r_spec_switch", "r_spec_join", "r_spec_side",
                 "r_spec_bal", "r_spec_bet", "r_spec_prop", "r_spec_resp", "r_spec_cancel"
                    -> SpectateNet.handle(player, action, nbt);
            case "r_bans" -> {
                // The return leaves handle itself, not just the switch arm, so no ban page is sent
                // to players without permission.
                if (!canBan) {
                    fail(player, "mirrortrainers.msg.no_permission");
                    return;
                }
                sendBans(player);
            }
            case "r_banlist" -> sendBanlist(player); // read-only - darf JEDER sehen
            case "r_ban_toggle" -> {
                if (!canBan) {
                    fail(player, "mirrortrainers.msg.no_permission");
                    return;
                }
                String key = nbt.method_10558("Key");
                // A key must be at most 140 characters and have the form category:value, using one
                // of the seven listed categories and only lowercase letters, digits and _.:#/-
                // after the colon. For example "move:tackle" passes, but "Move:Tackle" or
                // "weather:rain" return silently with no feedback.
                if (key.length() > 140 || !key.matches("^(species|form|move|ability|item|gimmick|fusion):[a-z0-9_.:#/\\-]+$")) {
                    return;
                }
                // Fusionen nur als Gesamtsperre (fusion:all)
                if (key.startsWith("fusion:") && !key.equals("fusion:all"))
                    return;
                // Gimmicks nur als feste Keys sperrbar
                if (key.startsWith("gimmick:") && !Set.of("gimmick:mega", "gimmick:tera",
                        "gimmick:zmove", "gimmick:dynamax").contains(key))
                    return;
                // Toggles the key: remove returns true when it was present, and the add runs only
                // when it was not. Sending the same key twice therefore restores the original
                // state.
                if (!RankedData.bans().remove(key)) RankedData.bans().add(key);
                // Saves after every change, so a toggle is stored before the updated list is sent
                // back.
                RankedData.save();
                good(player);
                sendBans(player);
            }
            case "r_ban_hand" -> {
                // Sperre fuer das Item in der Haupthand umschalten
                if (!canBan) {
                    fail(player, "mirrortrainers.msg.no_permission");
                    return;
                }
                // Reads the stack in the player's main hand; an empty hand is reported and nothing
                // is saved.
                class_1799 h = player.method_6047();
                if (h.method_7960()) {
                    fail(player, "mirrortrainers.msg.ban_hand_empty");
                    return;
                }
                // When componentKeys returns any keys, the last one is banned. Otherwise the key
                // becomes "item:" plus the identifier that class_7923.field_41178 gives for the
                // stack's item. This key is not passed through the format checks of r_ban_toggle.
                List<String> ks = RankedRules.componentKeys(h);
                String key = ks.isEmpty() ? "item:" + class_7923.field_41178.method_10221(h.method_7909())
                        : ks.get(ks.size() - 1);
                // Steht der Key schon drin, wird er entfernt, sonst hinzugefuegt
                boolean had = RankedData.bans().remove(key);
                if (!had) RankedData.bans().add(key);
                RankedData.save();
                // had means the key was present and has just been removed, so it selects the "off"
                // message; otherwise the key was just added and the "on" message is used. The
                // stack's name is filled into the message.
                player.method_7353(class_2561.method_43469(had ? "mirrortrainers.msg.ban_hand_off"
                        : "mirrortrainers.msg.ban_hand_on", h.method_7964())
                        .method_27692(had ? class_124.field_1060 : class_124.field_1061), true);
                sendBans(player);
            }
            case "r_ban_clear" -> {
                if (!canBan) {
                    fail(player, "mirrortrainers.msg.no_permission");
                    return;
                }
                // Removes every ban key at once, then saves and sends the empty list.
                RankedData.bans().clear();
                RankedData.save();
                sendBans(player);
            }
            case "r_season_end" -> {
                // Ending a season needs op; canBan alone is not enough, unlike the ban actions
                // above.
                if (!op) {
                    fail(player, "mirrortrainers.msg.no_permission");
                    return;
                }
                // After the season ends, only the calling player receives a fresh home page here.
                RankedManager.endSeason(player.method_5682());
                sendHome(player);
            }
            // Unknown action strings are ignored without any reply.
            default -> {
            }
        }
    }

    // ====================== Feedback ======================

    private static void fail(class_3222 player, String key) {
        // Decodes the key prefixes. "!cooldown:", "!ccooldown:" and "!ban:" are followed by whole
        // seconds, shown as m:ss; for example "!cooldown:125" gives s = 125 and the text "2:05".
        // Any other "!" key is shown as literal text, and any key without "!" is treated as a
        // translation key. The bare "!" test must stay after the three prefixed tests, or it would
        // catch them as literal text. A tail that is not a number makes Long.parseLong throw.
        class_2561 msg;
        if (key.startsWith("!cooldown:")) {
            // Position 10 is the length of "!cooldown:"; the 11 and 5 below are the lengths of
            // "!ccooldown:" and "!ban:".
            long s = Long.parseLong(key.substring(10));
            msg = class_2561.method_43469("mirrortrainers.msg.r_cooldown",
                    String.format("%d:%02d", s / 60, s % 60));
        } else if (key.startsWith("!ccooldown:")) {
            long s = Long.parseLong(key.substring(11));
            msg = class_2561.method_43469("mirrortrainers.msg.c_cooldown",
                    String.format("%d:%02d", s / 60, s % 60));
        } else if (key.startsWith("!ban:")) {
            long s = Long.parseLong(key.substring(5));
            msg = class_2561.method_43469("mirrortrainers.msg.r_banned",
                    String.format("%d:%02d", s / 60, s % 60));
        } else if (key.startsWith("!")) {
            msg = class_2561.method_43470(key.substring(1));
        } else {
            msg = class_2561.method_43471(key);
        }
        // Shows the message to the player, then plays the failure sound through the player's level
        // at the player's position.
        player.method_7353(msg.method_27661().method_27692(class_124.field_1061), true);
        player.method_37908().method_8396(null, player.method_24515(), class_3417.field_15008,
                class_3419.field_15248, 0.6f, 1.0f);
    }

    /**
     * Plays a different sound with other volume and pitch arguments than fail, and shows no
     * message.
     */
    private static void good(class_3222 player) {
        player.method_37908().method_8396(null, player.method_24515(), class_3417.field_26980,
                class_3419.field_15248, 0.8f, 1.3f);
    }

    private static void send(class_3222 player, String action, class_2487 data) {
        // Every reply goes out as one DataPayload pairing the reply name, such as r_home or
        // r_team, with the data object.
        ServerPlayNetworking.send(player, new DataPayload(action, data));
    }

    // ====================== Hauptseite ======================

    public static void sendHome(class_3222 player) {
        // Builds the whole home page in a single reply. RankedData.player is looked up by UUID and
        // is passed the current name.
        RankedConfig cfg = RankedConfig.get();
        RankedData.PlayerData p = RankedData.player(player.method_5667(), player.method_5477().getString());
        // The rank depends on both elo and the champion flag, so a champion's shown rank may not
        // follow from Elo alone.
        RankedConfig.RankDef rank = cfg.rankFor(p.elo, p.champion);
        class_2487 o = new class_2487();
        o.method_10569("Elo", p.elo);
        o.method_10582("Rank", rank.name);
        o.method_10582("Color", rank.color);
        o.method_10569("Wins", p.wins);
        o.method_10569("Losses", p.losses);
        o.method_10569("Streak", p.streak);
        o.method_10569("Best", p.bestStreak);
        o.method_10556("Champion", p.champion);
        o.method_10556("InQueue", RankedManager.inQueue(player.method_5667()));
        o.method_10582("QMode", RankedManager.queueMode(player.method_5667()));
        long qSince = RankedManager.queueSince(player.method_5667());
        // A queueSince of 0 means the player is not queued, so 0 is sent. Otherwise the value is
        // the time waited: for example, queued 90000 ms ago gives 90000.
        o.method_10544("QWaitedMs", qSince == 0 ? 0 : System.currentTimeMillis() - qSince);
        o.method_10569("QMax", cfg.maxQueueTime);
        o.method_10569("QSize", RankedManager.queueSize());
        o.method_10569("Active", RankedManager.activeMatches());
        o.method_10569("Arenas", cfg.battleArenas.size());
        o.method_10556("InMatch", RankedManager.inMatch(player.method_5667()));
        // Remaining cooldown, ban and season time are clamped at 0, so times already in the past
        // are sent as 0 rather than as negative numbers.
        o.method_10544("CdMs", Math.max(0, p.cooldownUntil - System.currentTimeMillis()));
        o.method_10544("BanMs", Math.max(0, p.banUntil - System.currentTimeMillis()));
        o.method_10544("SeasonLeftMs", Math.max(0, RankedManager.seasonEnd() - System.currentTimeMillis()));
        o.method_10569("Season", RankedData.season());
        o.method_10569("SinglesSize", cfg.singlesTeamSize);
        o.method_10569("DoublesSize", cfg.doublesTeamSize);
        o.method_10556("Op", player.method_5687(2));
        // Repeats the canBan rule from handle, so the client sees the same permission the server
        // checks.
        o.method_10556("CanBan", player.method_5687(2) || RankedData.isBanManager(player.method_5667()));
        // Naechster Rang fuer den Fortschrittsbalken
        for (RankedConfig.RankDef rd : cfg.ranks) {
            // Takes the first non-champion rank in list order whose minElo is above the player's
            // Elo. This is the next higher rank only if cfg.ranks is sorted by minElo. With Elo
            // 1180 and minimums 1000, 1200, 1400, Next is the 1200 rank. When no rank qualifies,
            // Next and NextElo are left out.
            if (!rd.champion && rd.minElo > p.elo) {
                o.method_10582("Next", rd.name);
                o.method_10569("NextElo", rd.minElo);
                break;
            }
        }
        // Team-Vorschau (fuer den Modus-Button)
        for (String mode : List.of("singles", "doubles")) {
            class_2499 arr = new class_2499();
            // The same loop serves both modes. TeamS/WhyS hold singles and TeamD/WhyD hold
            // doubles.
            for (Pokemon pk : RankedManager.teamFor(player, mode)) arr.add(PokeData.brief(pk));
            o.method_10566("singles".equals(mode) ? "TeamS" : "TeamD", arr);
            // Grund mitsenden, falls das Team aktuell ungueltig ist
            String why = RankedManager.validateTeam(player, mode);
            // Why is "" for a valid team. A reason starting with "!" is sent as literal text
            // without the "!", and any other reason is resolved as a translation key on the
            // server.
            o.method_10582("singles".equals(mode) ? "WhyS" : "WhyD",
                    why == null ? "" : why.startsWith("!") ? why.substring(1)
                            : class_2561.method_43471(why).getString());
        }
        // Casual-Team
        {
            // The casual team goes through the same steps as the ranked modes, and QueueC adds the
            // number of players queued for casual.
            class_2499 arr = new class_2499();
            for (Pokemon pk : RankedManager.teamFor(player, "casual")) arr.add(PokeData.brief(pk));
            o.method_10566("TeamC", arr);
            String whyC = RankedManager.validateTeam(player, "casual");
            o.method_10582("WhyC", whyC == null ? "" : whyC.startsWith("!") ? whyC.substring(1)
                    : class_2561.method_43471(whyC).getString());
            o.method_10569("QueueC", RankedManager.queueCount("casual"));
        }

        // Casual-Spielerstatistiken
        o.method_10569("CW", p.casualWins);
        o.method_10569("CL", p.casualLosses);

        // Rangliste Top 8 + eigener Platz
        List<RankedData.PlayerData> sorted = new ArrayList<>();
        // Only players with at least one ranked game appear in the top list.
        for (RankedData.PlayerData x : RankedData.players()) if (x.games > 0) sorted.add(x);
        // Sorts by Elo, highest first. List.sort is stable, so players with equal Elo keep the
        // order RankedData.players() returned.
        sorted.sort((a, b) -> Integer.compare(b.elo, a.elo));
        class_2499 top = new class_2499();
        // Sends at most the first 8 entries; fewer players simply give a shorter list.
        for (int i = 0; i < Math.min(8, sorted.size()); i++) {
            RankedData.PlayerData x = sorted.get(i);
            RankedConfig.RankDef xr = cfg.rankFor(x.elo, x.champion);
            class_2487 e = new class_2487();
            e.method_10582("Name", x.name);
            e.method_10569("Elo", x.elo);
            e.method_10582("Rank", xr.name);
            e.method_10582("Color", xr.color);
            top.add(e);
        }
        o.method_10566("Top", top);
        // MyPos is matched by name, not by UUID, and stays 0 when the player has no ranked games.
        int pos = 0;
        for (int i = 0; i < sorted.size(); i++)
            if (sorted.get(i).name != null && sorted.get(i).name.equals(p.name)) {
                pos = i + 1;
                break;
            }
        o.method_10569("MyPos", pos);

        // Rang-Leiter komplett + eigene Form
        class_2499 ladder = new class_2499();
        // Sends every configured rank in config order, including champion ranks.
        for (RankedConfig.RankDef rd : cfg.ranks) {
            class_2487 e = new class_2487();
            e.method_10582("Name", rd.name);
            e.method_10569("Min", rd.minElo);
            e.method_10582("Color", rd.color);
            e.method_10556("Champ", rd.champion);
            ladder.add(e);
        }
        o.method_10566("Ladder", ladder);
        // Form: letzte 5 Spiele als Ergebnis-Liste (1=Sieg, 0=Niederlage)
        List<Integer> form = new ArrayList<>();
        List<class_2487> hist = RankedData.history();
        // Walks the history from the newest end and stops after 5 games that involve this player,
        // so Form lists the newest game first.
        for (int i = hist.size() - 1; i >= 0 && form.size() < 5; i--) {
            class_2487 g = hist.get(i);
            boolean a = g.method_25926("A").equals(player.method_5667());
            boolean mine = a || g.method_25926("B").equals(player.method_5667());
            if (!mine) continue;
            // On side A a Winner of 0 counts as a win, and on side B a Winner of 1 does. For
            // example, a player on side B with Winner 1 gets the value 1.
            form.add(g.method_10550("Winner") == (a ? 0 : 1) ? 1 : 0);
        }
        o.method_10539("Form", form.stream().mapToInt(Integer::intValue).toArray());
        send(player, "r_home", o);
    }

    // ====================== Testkampf ======================

    /**
     * Schickt ein Sieg/Niederlage-Ergebnis mit zufaelligem Gegner.
     * {@code rankTest}: Simuliere einen Rangwechsel (Sieg → Aufstieg in den gewaehlten Rang,
     * Niederlage → Abstieg in den gewaehlten Rang) - ohne echte Elo-Aenderung.
     */
    public static void sendTestResult(class_3222 player, boolean won, boolean rankTest, int rankIdx) {
        // Reads the stored Elo only to fill From and To; nothing is written back, so repeated
        // tests never change the real rating.
        RankedConfig cfg = RankedConfig.get();
        RankedData.PlayerData p = RankedData.player(player.method_5667(), player.method_5477().getString());
        Random rand = new Random();

        // Beide Teams: eigene Party (Gegner gemischt)
        List<class_2487> mine = new ArrayList<>();
        // Any failure while reading the party is swallowed, which leaves both teams empty; the
        // result is still sent.
        try {
            for (Pokemon pk : Cobblemon.INSTANCE.getStorage().getParty(player))
                if (pk != null) mine.add(PokeData.brief(pk));
        } catch (Throwable ignored) {
        }
        // The opponent team is a shuffled copy of the same party entries, so both sides show the
        // player's own Pokemon in different orders.
        List<class_2487> theirs = new ArrayList<>(mine);
        Collections.shuffle(theirs, rand);
        // Bis zu 3 Mons
        int n = Math.min(mine.size(), 3);
        class_2499 myT = new class_2499();
        class_2499 opT = new class_2499();
        for (int i = 0; i < n; i++) myT.add(mine.get(i));
        // Limits the opponent side to the same count n as the player's own side.
        for (int i = 0; i < Math.min(n, theirs.size()); i++) opT.add(theirs.get(i));

        // Elo-Fortschritt: +24..+43 nach Sieg, -43..-24 nach Niederlage (nach unten gedeckelt)
        String[] names = {"TestOpponent", "Rival_Test", "AshKetchum", "Gary_Oak", "Misty_Test"};
        // nextInt(20) gives 0 to 19, so gain ranges from 24 to 43.
        int gain = 24 + rand.nextInt(20);
        // A loss never goes below cfg.minElo. For example, from 1010 with minElo 1000 and gain 30
        // gives to = 1000.
        int from = p.elo, to = won ? from + gain : Math.max(cfg.minElo, from - gain);
        // rank is looked up for the new value and oldRank for the old one; together they form the
        // before-and-after pair sent as Rank and OldRank.
        RankedConfig.RankDef rank = cfg.rankFor(won ? to : to, p.champion);
        RankedConfig.RankDef oldRank = cfg.rankFor(from, p.champion);
        // Rangtest: auf die besser/schlechter-Seite der gewaehlten Zeile drehen
        if (rankTest && cfg.ranks.size() >= 2) {
            int top = cfg.ranks.size();
            int i = Math.max(0, Math.min(top - 1, rankIdx));
            // i is at least 1 so a lower rank exists. from starts 14 below the target's minElo,
            // and since gain is at least 24, to always lands at least 10 points inside the target
            // rank. With minElo 1500 and gain 30, from is 1486 and to is 1516.
            if (won) { // Aufstieg nach [i]: wir starten im Rang darunter
                i = Math.max(1, i);
                rank = cfg.ranks.get(i);
                oldRank = cfg.ranks.get(i - 1);
                from = Math.max(cfg.minElo, rank.minElo - 14);
                to = from + gain;
            } else { // Abstieg nach [i]: wir fallen aus dem Rang darueber
                // i is at most top-2 so a higher rank exists. from starts 14 above the upper
                // rank's minElo, so a loss of at least 24 always drops at least 10 below it. With
                // minElo 1500 and gain 30, from is 1514 and to is 1484.
                i = Math.min(top - 2, i);
                rank = cfg.ranks.get(i);
                oldRank = cfg.ranks.get(i + 1);
                from = oldRank.minElo + 14;
                to = Math.max(cfg.minElo, from - gain);
            }
        }

        class_2487 o = new class_2487();
        o.method_10556("Won", won);
        // A test result never carries a penalty.
        o.method_10569("Penalty", 0);
        o.method_10569("From", from);
        o.method_10569("To", to);
        o.method_10582("Me", player.method_5477().getString());
        o.method_10582("Opp", names[rand.nextInt(names.length)]);
        o.method_25927("MeUuid", player.method_5667());
        o.method_25927("OppUuid", UUID.randomUUID());
        o.method_10582("Rank", rank.name);
        o.method_10582("OldRank", oldRank.name);
        o.method_10582("Color", rank.color);
        // Hands rank and oldRank's name to RankedManager so that it can add its own emblem keys to
        // the same object.
        RankedManager.putEmblems(o, cfg, rank, oldRank.name);
        o.method_10566("MyTeam", myT);
        o.method_10566("OppTeam", opT);

        // Win text and icons are written only for a win.
        if (won) {
            // Gewinntext ohne Farbcodes/Tags + Symbole
            o.method_10582("WinText", rank.winText == null ? "" : rank.winText
                    .replaceAll("&#[0-9A-Fa-f]{6}", "").replaceAll("&.", "")
                    .replaceAll("<[^>]+>", "").trim());
            class_2499 icons = new class_2499();
            for (String ic : rank.icons) icons.add(class_2519.method_23256(ic));
            o.method_10566("Icons", icons);
        }
        send(player, "r_result", o);
    }

    // ====================== Casual-Testnachrichten (4 Varianten) ======================

    /**
     * 0 = Anfrage (c_intro), 1 = Sieg, 2 = Niederlage, 3 = Unentschieden (c_result).
     * Nutzt Fake-Daten aus der eigenen Party.
     */
    public static void sendTestCasual(class_3222 player, int kind) {
        // kind 0 sends an intro. Any other kind sends a result in which Won is true only for 1 and
        // Draw only for 3, so 2 and any other value show a loss.
        Random rand = new Random();
        List<class_2487> mine = partyBriefs(player);
        // Without any party Pokemon there is nothing to show, so the player gets a message instead
        // of a payload.
        if (mine.isEmpty()) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.test_need_mon")
                    .method_27692(class_124.field_1061), true);
            return;
        }
        List<class_2487> theirs = new ArrayList<>(mine);
        Collections.shuffle(theirs, rand);
        String[] names = {"TestOpponent", "Rival_Test", "AshKetchum", "Gary_Oak", "Misty_Test"};
        String opp = names[rand.nextInt(names.length)];

        class_2487 o = new class_2487();
        o.method_10582("Me", player.method_5477().getString());
        o.method_25927("MeUuid", player.method_5667());
        // The intro reads the opponent's id under "Uuid", while the result screens read it under
        // "OppUuid".
        o.method_25927(kind == 0 ? "Uuid" : "OppUuid", UUID.randomUUID());

        class_2499 theirTeam = new class_2499();
        // Both sides show at most 3 Pokemon, taken from the front of the shuffled and the
        // unshuffled lists.
        for (int i = 0; i < Math.min(3, theirs.size()); i++) theirTeam.add(theirs.get(i));

        if (kind == 0) { // Anfrage erhalten
            o.method_10582("Name", opp);
            o.method_10566("Team", theirTeam);
            o.method_10569("MyCount", Math.min(3, mine.size()));
            o.method_10544("Dur", 7200L);
            send(player, "c_intro", o);
            return;
        }
        class_2499 myTeam = new class_2499();
        for (int i = 0; i < Math.min(3, mine.size()); i++) myTeam.add(mine.get(i));
        o.method_10582("Opp", opp);
        o.method_10556("Draw", kind == 3);
        o.method_10556("Won", kind == 1);
        o.method_10566("MyTeam", myTeam);
        o.method_10566("OppTeam", theirTeam);
        send(player, "c_result", o);
    }

    /**
     * Collects brief entries for the non-null party slots. Any Throwable during the read yields an
     * empty or partial list instead of an error.
     */
    private static List<class_2487> partyBriefs(class_3222 player) {
        List<class_2487> mine = new ArrayList<>();
        try {
            for (Pokemon pk : Cobblemon.INSTANCE.getStorage().getParty(player))
                if (pk != null) mine.add(PokeData.brief(pk));
        } catch (Throwable ignored) {
        }
        return mine;
    }

    /**
     * Schickt einen Ranked-Intro-Screen mit Fake-Gegner - KEIN Kampf. Der Rang des
     * Gegners ist zufaellig (unabhaengig vom eigenen Elo).
     */
    public static void sendTestIntro(class_3222 player) {
        // Starts from the player's own rankInfo and then replaces Rank, Color, Champ and Tier with
        // a random configured rank. With no ranks configured the player's own values stay.
        RankedConfig cfg = RankedConfig.get();
        Random rand = new Random();
        class_2487 o = RankedManager.rankInfo(player);
        // Zufaelliger Rang (bewusst unabhaengig vom eigenen Elo)
        if (!cfg.ranks.isEmpty()) {
            int tier = rand.nextInt(cfg.ranks.size());
            RankedConfig.RankDef tierRank = cfg.ranks.get(tier);
            o.method_10582("Rank", tierRank.name);
            o.method_10582("Color", tierRank.color);
            o.method_10556("Champ", tierRank.champion);
            o.method_10569("Tier", tier);
        }
        o.method_10582("Name", "TestOpponent");
        o.method_25927("Uuid", UUID.randomUUID());
        // Gegner-Team: bis zu 3 gemischte eigene Party-Pokemon
        List<class_2487> theirs = partyBriefs(player);
        Collections.shuffle(theirs, rand);
        class_2499 oppTeam = new class_2499();
        for (int i = 0; i < Math.min(3, theirs.size()); i++) oppTeam.add(theirs.get(i));
        o.method_10566("Team", oppTeam);
        // Me is a second, fresh rankInfo, so it keeps the player's real rank even though the
        // top-level fields were overwritten.
        o.method_10566("Me", RankedManager.rankInfo(player));
        o.method_10556("Test", true);
        send(player, "r_intro", o);
    }

    // ====================== Test-Gegner: komplettes Spectator-Spielfeld ======================

    /**
     * Schickt einen Live-State (r_spec_state) mit zwei Fake-Seiten aus der eigenen Party.
     */
    public static void sendTestSpectate(class_3222 player, boolean doubles) {
        Random rand = new Random();
        List<class_2487> mine = partyBriefs(player);
        // The spectator demo needs at least one party Pokemon; otherwise the player gets a message
        // and nothing is sent.
        if (mine.isEmpty()) {
            player.method_7353(class_2561.method_43471("mirrortrainers.msg.test_need_mon")
                    .method_27692(class_124.field_1061), true);
            return;
        }
        List<class_2487> theirs = new ArrayList<>(mine);
        java.util.Collections.shuffle(theirs, rand);
        String[] names = {"NPC Red", "NPC Blue"};

        class_2499 parts = new class_2499();
        for (int s = 0; s < 2; s++) {
            // Side 0 shows the party in its normal order, side 1 the shuffled copy, so both sides
            // use the same Pokemon.
            List<class_2487> src = s == 0 ? mine : theirs;
            class_2487 p = new class_2487();
            p.method_10582("Name", names[s]);
            // Elo is random from 1200 to 2099 for each side and has no link to stored data.
            p.method_10569("Elo", 1200 + rand.nextInt(900));
            // Zufaelliger Rang aus der Server-Konfiguration
            RankedConfig rcfg = RankedConfig.get();
            // With no configured ranks the side gets an empty rank name and the colour "#FFFFFF".
            RankedConfig.RankDef rr = rcfg.ranks.isEmpty() ? null
                    : rcfg.ranks.get(rand.nextInt(rcfg.ranks.size()));
            p.method_10582("Rank", rr == null ? "" : rr.name);
            p.method_10582("Color", rr == null ? "#FFFFFF" : rr.color);
            p.method_10556("Champ", false);
            // Aktive Mons: gespiegelte Party-Pokemon (bei Doppel beide), mit voller HP
            class_2499 act = new class_2499();
            // One active Pokemon in singles and two in doubles, limited by the party size, each
            // with Hp and Max set to 100.
            for (int i = 0; i < Math.min(doubles ? 2 : 1, src.size()); i++) {
                class_2487 pk = src.get(i).method_10553();
                pk.method_10569("Hp", 100);
                pk.method_10569("Max", 100);
                act.add(pk);
            }
            // Alive equals Total, so every party Pokemon counts as still able to fight.
            p.method_10569("Alive", src.size()); // Rest gilt als "noch intakt"
            p.method_10569("Total", src.size());
            p.method_10566("Active", act);
            parts.add(p);
        }
        class_2487 o = new class_2487();
        o.method_10569("Turn", 1);
        o.method_10582("Mode", doubles ? "doubles" : "singles");
        o.method_10566("Sides", parts);
        o.method_10539("Watch", new int[]{1, 0});
        o.method_10556("Open", true);
        o.method_10556("Demo", true);
        // BetOn follows the live betEnabled setting, so the betting part of the demo appears only
        // when betting is on.
        o.method_10556("BetOn", RankedConfig.get().betEnabled);
        send(player, "r_spec_state", o);
    }

    // ====================== Ranglisten ======================

    private static void sendRankedBoard(class_3222 player) {
        // Builds the full ranked leaderboard: the top 30 rows plus the player's own entry.
        RankedConfig cfg = RankedConfig.get();
        List<RankedData.PlayerData> sorted = new ArrayList<>();
        for (RankedData.PlayerData x : RankedData.players()) if (x.games > 0) sorted.add(x);
        // Gleich-Elo: Tiebreaker ueber die hoehere Siegzahl
        sorted.sort((a, b) -> {
            int c = Integer.compare(b.elo, a.elo);
            return c != 0 ? c : Integer.compare(b.wins, a.wins);
        });
        class_2487 o = new class_2487();
        class_2499 arr = new class_2499();
        int myPos = 0;
        for (int i = 0; i < sorted.size(); i++) {
            RankedData.PlayerData x = sorted.get(i);
            // The position is checked before the cap below, so MyPos is correct even for places
            // after 30.
            if (x.id.equals(player.method_5667())) myPos = i + 1;
            // Rows stop at 30, but the loop goes on to the end only to find MyPos.
            if (i >= 30) continue;
            RankedConfig.RankDef r = cfg.rankFor(x.elo, x.champion);
            class_2487 e = new class_2487();
            e.method_10582("Name", x.name);
            e.method_25927("Id", x.id);
            e.method_10569("Elo", x.elo);
            e.method_10582("Rank", r.name);
            e.method_10582("Color", r.color);
            e.method_10556("Champ", x.champion);
            e.method_10569("W", x.wins);
            e.method_10569("L", x.losses);
            e.method_10569("S", x.streak);
            e.method_10569("B", x.bestStreak);
            arr.add(e);
        }
        // Eigener Eintrag - immer mitgesendet, auch ausserhalb der Top 30
        RankedData.PlayerData me = RankedData.player(player.method_5667(), player.method_5477().getString());
        RankedConfig.RankDef myRank = cfg.rankFor(me.elo, me.champion);
        o.method_10566("Rows", arr);
        o.method_10569("Total", sorted.size());
        o.method_10569("MyPos", myPos);
        o.method_10569("MyElo", me.elo);
        o.method_10582("MyRank", myRank.name);
        o.method_10582("MyColor", myRank.color);
        o.method_10556("MyChamp", me.champion);
        o.method_10569("MyW", me.wins);
        o.method_10569("MyL", me.losses);
        o.method_10569("MyS", me.streak);
        o.method_10569("MyB", me.bestStreak);
        send(player, "r_board", o);
    }

    /**
     * Casual-Rangliste: sortiert nach Siegen, dann Siegquote, dann bester Serie.
     */
    private static void sendCasualBoard(class_3222 player) {
        // Only players with at least one casual game are listed, which also keeps the win-rate
        // division below from dividing by zero.
        List<RankedData.PlayerData> sorted = new ArrayList<>();
        for (RankedData.PlayerData x : RankedData.players())
            if (x.casualWins + x.casualLosses > 0) sorted.add(x);
        sorted.sort((a, b) -> {
            int c = Integer.compare(b.casualWins, a.casualWins);
            if (c != 0) return c;
            // Win rate only decides between players with the same win count. For example, 10 wins
            // and 2 losses (0.83) rank above 10 wins and 5 losses (0.67).
            double ra = (double) a.casualWins / (a.casualWins + a.casualLosses);
            double rb = (double) b.casualWins / (b.casualWins + b.casualLosses);
            c = Double.compare(rb, ra);
            if (c != 0) return c;
            // The last tie-break is casualBest, higher first.
            return Integer.compare(b.casualBest, a.casualBest);
        });
        class_2487 o = new class_2487();
        class_2499 arr = new class_2499();
        int myPos = 0;
        for (int i = 0; i < sorted.size(); i++) {
            RankedData.PlayerData x = sorted.get(i);
            // As in sendRankedBoard, MyPos is found by UUID over the whole sorted list, while rows
            // stop at 30.
            if (x.id.equals(player.method_5667())) myPos = i + 1;
            if (i >= 30) continue;
            class_2487 e = new class_2487();
            e.method_10582("Name", x.name);
            e.method_25927("Id", x.id);
            e.method_10569("W", x.casualWins);
            e.method_10569("L", x.casualLosses);
            e.method_10569("S", x.casualStreak);
            e.method_10569("B", x.casualBest);
            arr.add(e);
        }
        RankedData.PlayerData me = RankedData.player(player.method_5667(), player.method_5477().getString());
        o.method_10566("Rows", arr);
        o.method_10569("Total", sorted.size());
        o.method_10569("MyPos", myPos);
        o.method_10569("MyW", me.casualWins);
        o.method_10569("MyL", me.casualLosses);
        o.method_10569("MyS", me.casualStreak);
        o.method_10569("MyB", me.casualBest);
        send(player, "c_board", o);
    }

    // ====================== Team ======================

    public static void sendTeam(class_3222 player, String mode) {
        // Any mode other than singles, doubles or casual sends nothing back.
        boolean casual = "casual".equals(mode);
        if (!"singles".equals(mode) && !"doubles".equals(mode) && !casual) return;
        class_2487 o = new class_2487();
        o.method_10582("Mode", mode);
        o.method_10569("Size", RankedManager.teamSize(mode));
        // Casual: ein einziges Pokemon ist okay
        o.method_10569("Min", casual ? 1 : RankedManager.teamSize(mode));
        o.method_10556("Auto", RankedConfig.get().teamAutoUpdate);
        // Casual uses teamFor, while the ranked modes use selectionFor for the current choice.
        List<Pokemon> sel = casual ? RankedManager.teamFor(player, mode)
                : RankedManager.selectionFor(player, mode);
        // Jedes Pokemon nur einmal senden (Deduplizierung ueber die UUID)
        Set<UUID> sent = new HashSet<>();
        class_2499 cands = new class_2499();
        try {
            // 1) Party, danach gewaehlte Mons, die nicht in der Party sind
            java.util.List<Pokemon> order = new ArrayList<>();
            for (Pokemon pk : Cobblemon.INSTANCE.getStorage().getParty(player))
                if (pk != null && sent.add(pk.getUuid())) order.add(pk);
            // partyN marks where the party ends. Every later candidate, including selected Pokemon
            // that are not in the party, is flagged Pc.
            int partyN = order.size();
            for (Pokemon pk : sel)
                if (sent.add(pk.getUuid())) order.add(pk);
            // 2) PC-Pokemon, hoechstens PC_LIMIT Stueck
            int pcN = 0;
            for (Pokemon pk : Cobblemon.INSTANCE.getStorage().getPC(player)) {
                if (pk == null) continue;
                // The limit is checked before the duplicate test, and only newly added PC Pokemon
                // raise pcN.
                if (pcN >= PC_LIMIT) break;
                if (sent.add(pk.getUuid())) { order.add(pk); pcN++; }
            }
            for (int i = 0; i < order.size(); i++) {
                Pokemon pk = order.get(i);
                // The candidate data uses the level from levelFor, which depends on whether the
                // mode is casual.
                class_2487 e = PokeData.of(pk, RankedConfig.get().levelFor(casual));
                String why = casual ? null : RankedRules.check(pk); // Casual kennt keine Ranked-Regeln
                e.method_10556("Ok", why == null);
                e.method_10582("Why", why == null ? "" : why);
                // i >= partyN is true for both selected and PC entries, so Pc means "not in the
                // party" rather than strictly "from the PC".
                e.method_10556("Pc", i >= partyN);
                cands.add(e);
            }
        } catch (Exception ignored) {
        }
        o.method_10566("Cands", cands);
        class_2499 ids = new class_2499();
        // Sel lists every selected UUID, even one that did not make it into Cands.
        for (Pokemon pk : sel) ids.add(net.minecraft.class_2519.method_23256(pk.getUuid().toString()));
        o.method_10566("Sel", ids);
        send(player, "r_team", o);
    }

    // ====================== Verlauf ======================

    public static void sendHistory(class_3222 player) {
        // Builds four lists: own and global for ranked, and the same two for casual.
        UUID me = player.method_5667();
        // Eintraege sind chronologisch angehaengt → von hinten = neueste oben
        class_2499 own = new class_2499();
        class_2499 global = new class_2499();
        List<class_2487> hist = RankedData.history();
        // The loop stops once own has 20 entries and global has 24, or when the history runs out.
        for (int i = hist.size() - 1; i >= 0 && (own.size() < 20 || global.size() < 24); i--) {
            class_2487 g = hist.get(i);
            boolean a = g.method_25926("A").equals(me);
            boolean mine = a || g.method_25926("B").equals(me);
            // Own entries are seen from the player's side, so Won tells whether the player won.
            if (mine && own.size() < 20) own.add(histEntry(g, a ? 0 : 1));
            // Global entries pass the Winner as the viewpoint, so they are seen from the winner's
            // side and Won is true whenever Winner is 0 or 1.
            if (global.size() < 24) global.add(histEntry(g, g.method_10550("Winner")));
        }
        // Casual-Verlauf (getrennte Liste, gleicher Screen-Aufbau)
        class_2499 cOwn = new class_2499();
        class_2499 cGlobal = new class_2499();
        List<class_2487> cHist = RankedData.casualHistory();
        // The casual history uses the same limits and the same viewpoint rules as the ranked loop
        // above.
        for (int i = cHist.size() - 1; i >= 0 && (cOwn.size() < 20 || cGlobal.size() < 24); i--) {
            class_2487 g = cHist.get(i);
            boolean a = g.method_25926("A").equals(me);
            boolean mine = a || g.method_25926("B").equals(me);
            if (mine && cOwn.size() < 20) cOwn.add(histEntry(g, a ? 0 : 1));
            if (cGlobal.size() < 24) cGlobal.add(histEntry(g, g.method_10550("Winner")));
        }

        class_2487 o = new class_2487();
        o.method_10566("Entries", own);
        o.method_10566("All", global);
        o.method_10566("CEntries", cOwn);
        o.method_10566("CAll", cGlobal);
        send(player, "r_history", o);
    }

    /** Baut einen Verlaufs-Eintrag aus Sicht von Seite 0 (A) oder 1 (B). */
    private static class_2487 histEntry(class_2487 g, int s) {
        // s 0 reads the A fields; any other value reads the B fields, and Won is true only when
        // Winner equals s.
        boolean a = s == 0;
        class_2487 e = new class_2487();
        e.method_10544("Time", g.method_10537("Time"));
        e.method_10582("Mode", g.method_10558("Mode"));
        e.method_10582("MyName", g.method_10558(a ? "AName" : "BName"));
        e.method_10582("Opp", g.method_10558(a ? "BName" : "AName"));
        e.method_10569("MyElo", g.method_10550(a ? "AElo" : "BElo"));
        e.method_10569("OppElo", g.method_10550(a ? "BElo" : "AElo"));
        // Delta is the stored Elo change for the chosen side only.
        e.method_10569("Delta", g.method_10550(a ? "ADelta" : "BDelta"));
        e.method_10556("Won", g.method_10550("Winner") == s);
        e.method_10566("My", g.method_10554(a ? "ATeam" : "BTeam", 10));
        e.method_10566("OppTeam", g.method_10554(a ? "BTeam" : "ATeam", 10));
        return e;
    }

    // ====================== Belohnungs-Info ======================

    private static String plain(String s) {
        // Removes the same colour and tag markup as the win text in sendTestResult, but does not
        // trim. Only Suffix goes through it; WinText below is sent unchanged.
        return s.replaceAll("&#[0-9A-Fa-f]{6}", "").replaceAll("&.", "").replaceAll("<[^>]+>", "");
    }

    /**
     * Sends the reward screen: the player's standing, champion streak against the configured
     * target, the season claim and every rank with its season amount and icons.
     */
    public static void sendRewards(class_3222 player) {
        RankedConfig cfg = RankedConfig.get();
        RankedData.PlayerData p = RankedData.player(player.method_5667(), player.method_5477().getString());
        class_2487 o = new class_2487();
        o.method_10569("Elo", p.elo);
        // Streak is champStreak, not the regular win streak, and Need is the champion streak the
        // config requires.
        o.method_10569("Streak", p.champStreak);
        o.method_10569("Need", cfg.championStreak);
        o.method_10556("Champion", p.champion);
        o.method_10582("Current", cfg.rankFor(p.elo, p.champion).name);
        o.method_10582("ChampIcon", cfg.championOneTimeIcon);
        o.method_10569("Season", RankedData.season());
        // Claim passes on the stored seasonReward value unchanged.
        o.method_10569("Claim", p.seasonReward);
        o.method_10582("SeasonLabel", cfg.seasonLabel);
        o.method_10544("SeasonLeftMs", Math.max(0, RankedManager.seasonEnd() - System.currentTimeMillis()));
        class_2499 ranks = new class_2499();
        for (RankedConfig.RankDef r : cfg.ranks) {
            class_2487 e = new class_2487();
            e.method_10582("Name", r.name);
            e.method_10582("Color", r.color);
            e.method_10569("Min", r.minElo);
            e.method_10582("Suffix", plain(r.suffix));
            e.method_10582("WinText", r.winText);
            e.method_10569("Season", r.seasonAmount);
            e.method_10556("Champion", r.champion);
            class_2499 icons = new class_2499();
            for (String ic : r.icons) icons.add(net.minecraft.class_2519.method_23256(ic));
            e.method_10566("Icons", icons);
            ranks.add(e);
        }
        o.method_10566("Ranks", ranks);
        send(player, "r_rewards", o);
    }

    // ====================== Bann-Liste ======================

    /** Oeffentliche Sperrliste (alle duerfen sie lesen) - inkl. Bag-Block-Status. */
    public static void sendBanlist(class_3222 player) {
        // Readable by any player: handle calls it without checking canBan. NoBag reports the
        // blockBagItems setting next to the list.
        class_2487 o = new class_2487();
        class_2499 ban = new class_2499();
        for (String b : RankedData.bans()) ban.add(net.minecraft.class_2519.method_23256(b));
        o.method_10566("Bans", ban);
        o.method_10556("NoBag", RankedConfig.get().blockBagItems);
        send(player, "r_banlist", o);
    }

    // ====================== Ban GUI ======================

    public static void sendBans(class_3222 player) {
        // The edit view sends the same Bans list as sendBanlist, plus an Op flag worked out with
        // the canBan rule from handle.
        class_2487 o = new class_2487();
        class_2499 ban = new class_2499();
        for (String b : RankedData.bans()) ban.add(net.minecraft.class_2519.method_23256(b));
        o.method_10566("Bans", ban);
        o.method_10556("Op", player.method_5687(2) || RankedData.isBanManager(player.method_5667()));
        send(player, "r_bans", o);
    }
}
