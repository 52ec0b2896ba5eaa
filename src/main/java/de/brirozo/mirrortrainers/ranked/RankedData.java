/*
 * Keeps all Ranked state in static collections and moves it to and from one file as a single root
 * compound. load clears every collection, resets the season to 1, reads the file if it exists and
 * then prunes by season. save rebuilds the whole root from current state on each call, and it
 * writes only after load has set the path. Players are mapped by UUID and serialized through
 * PlayerData's paired toNbt/fromNbt keys. Match history, casual history and season snapshots are
 * bounded lists trimmed oldest-first on insert, and prune also ages history and snapshots out by
 * their Season tag.
 */
package de.brirozo.mirrortrainers.ranked;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.util.AsyncWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/** Persistent Ranked state: per-player Elo/records, match history, seasons and the team ban list. */
public final class RankedData {
    /**
     * Cap on ranked match history entries. addHistory drops the oldest entries beyond it, so after
     * the 301st add the list holds entries 2 to 301.
     */
    public static final int MAX_HISTORY = 300;

    /** One player's ranked record, stored as one entry of the "Players" list. */
    public static final class PlayerData {
        public UUID id;
        public String name = "";
        public int elo;
        public int wins;
        public int losses;
        public int streak;
        public int bestStreak;
        public int games;
        public int champStreak;
        public boolean champion;
        public boolean championRewarded;
        /** When the cooldown ends; past timestamp = none. */
        public long cooldownUntil;
        /** When the player's ban ends; past timestamp = none. */
        public long banUntil;
        /** Battles forfeited. */
        public int forfeits;
        /** Season number already awarded to this player. */
        public int seasonReward;
        /** A season-end result kept for showing to the player. */
        public int noticeSeason;
        public int noticeElo;
        public int noticeWins;
        public int noticeLosses;
        public String noticeRank = "";
        public String noticeColor = "";
        /** The player's current rank title. */
        public String rankName = "";
        /** Saved team per format. */
        public java.util.List<String> singlesTeam = new java.util.ArrayList<>();
        public java.util.List<String> doublesTeam = new java.util.ArrayList<>();
        public java.util.List<String> casualTeam = new java.util.ArrayList<>();
        public java.util.List<String> pending = new java.util.ArrayList<>();
        /** Per-player Casual tallies. */
        public int casualWins;
        public int casualLosses;
        public int casualStreak;
        public int casualBest;
        /** Coins held in escrow for a Casual bet; folded into betPending on load. */
        public long betEscrow;
        /** Coins pledged for a Casual bet that is not yet settled. */
        public long betPending;
        /** The player's stored pre-battle state. */
        public class_2487 back = new class_2487();

        /**
         * Writes every field under a short key that fromNbt reads back. Renaming a key on only one
         * side makes that field come back at its default on the next load.
         */
        class_2487 toNbt() {
            class_2487 c = new class_2487();
            c.method_25927("Id", id);
            c.method_10582("Name", name);
            c.method_10569("Elo", elo);
            c.method_10569("Wins", wins);
            c.method_10569("Losses", losses);
            c.method_10569("Streak", streak);
            c.method_10569("Best", bestStreak);
            c.method_10569("Games", games);
            c.method_10556("Champ", champion);
            c.method_10556("ChampRew", championRewarded);
            c.method_10569("CStreak", champStreak);
            c.method_10544("Cd", cooldownUntil);
            c.method_10544("Ban", banUntil);
            c.method_10569("Ff", forfeits);
            c.method_10569("SRw", seasonReward);
            c.method_10569("NSe", noticeSeason);
            c.method_10569("NEl", noticeElo);
            c.method_10569("NWi", noticeWins);
            c.method_10569("NLo", noticeLosses);
            c.method_10582("NRk", noticeRank);
            c.method_10582("NCo", noticeColor);
            c.method_10582("Rank", rankName);
            c.method_10566("S", strings(singlesTeam));
            c.method_10566("D", strings(doublesTeam));
            c.method_10566("C", strings(casualTeam));
            c.method_10566("P", strings(pending));
            c.method_10569("CaW", casualWins);
            c.method_10569("CaL", casualLosses);
            c.method_10569("CaS", casualStreak);
            c.method_10569("CaB", casualBest);
            c.method_10544("BE", betEscrow);
            c.method_10544("BP", betPending);
            c.method_10566("Back", back);
            return c;
        }

        /**
         * Builds a fresh record from one stored entry. Its id becomes the map key in load, so each
         * stored "Id" should be present and unique.
         */
        static PlayerData fromNbt(class_2487 c) {
            PlayerData p = new PlayerData();
            p.id = c.method_25926("Id");
            p.name = c.method_10558("Name");
            p.elo = c.method_10550("Elo");
            p.wins = c.method_10550("Wins");
            p.losses = c.method_10550("Losses");
            p.streak = c.method_10550("Streak");
            p.bestStreak = c.method_10550("Best");
            p.games = c.method_10550("Games");
            p.champion = c.method_10577("Champ");
            p.championRewarded = c.method_10577("ChampRew");
            p.champStreak = c.method_10550("CStreak");
            p.cooldownUntil = c.method_10537("Cd");
            p.banUntil = c.method_10537("Ban");
            p.forfeits = c.method_10550("Ff");
            p.seasonReward = c.method_10550("SRw");
            p.noticeSeason = c.method_10550("NSe");
            p.noticeElo = c.method_10550("NEl");
            p.noticeWins = c.method_10550("NWi");
            p.noticeLosses = c.method_10550("NLo");
            p.noticeRank = c.method_10558("NRk");
            p.noticeColor = c.method_10558("NCo");
            p.rankName = c.method_10558("Rank");
            p.singlesTeam = list(c.method_10554("S", 8));
            p.doublesTeam = list(c.method_10554("D", 8));
            p.casualTeam = list(c.method_10554("C", 8));
            p.pending = list(c.method_10554("P", 8));
            p.casualWins = c.method_10550("CaW");
            p.casualLosses = c.method_10550("CaL");
            p.casualStreak = c.method_10550("CaS");
            p.casualBest = c.method_10550("CaB");
            // Fold any escrowed coins into the pending pledge.
            p.betPending = c.method_10537("BP") + c.method_10537("BE");
            p.betEscrow = 0;
            p.back = c.method_10562("Back");
            return p;
        }
    }

    /**
     * Keyed by UUID in insertion order, so save writes players in the order they were first added
     * and a reload keeps that order.
     */
    private static final Map<UUID, PlayerData> PLAYERS = new LinkedHashMap<>();
    private static final List<class_2487> HISTORY = new ArrayList<>();
    private static final List<class_2487> CASUAL_HISTORY = new ArrayList<>();
    public static final int MAX_CASUAL_HISTORY = 80;
    /**
     * Ban keys that the rule checks match as exact strings, such as "species:<id>", "move:<name>"
     * or "gimmick:mega". Insertion order is kept when saved.
     */
    private static final Set<String> BANS = new LinkedHashSet<>();
    /**
     * Maps a player UUID to the last stored name for players allowed to manage the ban list.
     * isBanManager checks only the UUID.
     */
    private static final Map<UUID, String> BAN_MANAGERS = new LinkedHashMap<>();
    private static long seasonStart = System.currentTimeMillis();
    private static int season = 1;
    /**
     * Save path set by load. It stays null until then, and save checks for that.
     */
    private static Path file;

    private RankedData() {}

    /**
     * Converts each string to a string tag in iteration order. An empty collection gives an empty
     * list.
     */
    static class_2499 strings(Collection<String> in) {
        class_2499 l = new class_2499();
        for (String s : in) {
            l.add(class_2519.method_23256(s));
        }
        return l;
    }

    /**
     * Reverse of strings: reads each element's string value in list order.
     */
    static List<String> list(class_2499 l) {
        List<String> out = new ArrayList<>();
        for (class_2520 e : l) {
            out.add(e.method_10714());
        }
        return out;
    }

    public static void load(MinecraftServer server) {
        // Clearing first means a second load, for example for another world, starts from empty
        // state instead of merging with the previous one.
        PLAYERS.clear(); HISTORY.clear(); CASUAL_HISTORY.clear(); SEASONS.clear(); BANS.clear(); BAN_MANAGERS.clear();
        // These defaults apply when the file is missing or lacks the season keys.
        seasonStart = System.currentTimeMillis();
        season = 1;
        file = server.method_27050(class_5218.field_24188).resolve("mirrortrainers_ranked.dat");
        try {
            if (Files.exists(file)) {
                class_2487 root = class_2507.method_30613(file, class_2505.method_53898());
                for (class_2520 e : root.method_10554("Players", 10)) {
                    PlayerData p = PlayerData.fromNbt((class_2487) e);
                    // A later entry with the same UUID replaces an earlier one.
                    PLAYERS.put(p.id, p);
                }
                for (class_2520 e : root.method_10554("History", 10)) {
                    HISTORY.add((class_2487) e);
                }
                for (class_2520 e : root.method_10554("CHistory", 10)) {
                    CASUAL_HISTORY.add((class_2487) e);
                }
                for (class_2520 e : root.method_10554("Seasons", 10)) {
                    SEASONS.add((class_2487) e);
                }
                BANS.addAll(list(root.method_10554("Bans", 8)));
                for (class_2520 e : root.method_10554("BanMgrs", 10)) {
                    class_2487 c = (class_2487) e;
                    BAN_MANAGERS.put(c.method_25926("Id"), c.method_10558("Name"));
                }
                // Only keys that are present override the defaults set above. A file without them
                // keeps season 1 and a start time equal to load time.
                if (root.method_10545("SeasonStart")) {
                    seasonStart = root.method_10537("SeasonStart");
                }
                if (root.method_10545("Season")) {
                    season = root.method_10550("Season");
                }
                // Applies the season retention window to what was read, since the file may hold
                // entries older than that window.
                prune();
                AsyncWriter.backup(file, false);
            }
        } catch (Exception e) {
            MirrorTrainers.LOGGER.error("Could not read ranked data - the original file was kept as .corrupt-<time> next to it", e);
            AsyncWriter.backup(file, true);
        }
    }

    public static void save() {
        if (file == null) return; // save() before load() must never write a null path
        try {
            class_2487 root = new class_2487();
            class_2499 pl = new class_2499();
            // Each save serializes all players, history lists, bans and ban managers from scratch;
            // nothing is written incrementally.
            for (PlayerData p : PLAYERS.values()) {
                pl.add(p.toNbt());
            }
            root.method_10566("Players", pl);
            class_2499 h = new class_2499();
            h.addAll(HISTORY);
            root.method_10566("History", h);
            class_2499 ch = new class_2499();
            ch.addAll(CASUAL_HISTORY);
            root.method_10566("CHistory", ch);
            class_2499 sl = new class_2499();
            sl.addAll(SEASONS);
            root.method_10566("Seasons", sl);
            root.method_10566("Bans", strings(BANS));
            class_2499 bm = new class_2499();
            for (Map.Entry<UUID, String> e : BAN_MANAGERS.entrySet()) {
                class_2487 c = new class_2487();
                c.method_25927("Id", e.getKey());
                c.method_10582("Name", e.getValue());
                bm.add(c);
            }
            root.method_10566("BanMgrs", bm);
            root.method_10544("SeasonStart", seasonStart);
            root.method_10569("Season", season);
            AsyncWriter.write(file, root);
        } catch (Exception e) {
            MirrorTrainers.LOGGER.error("Could not write ranked data", e);
        }
    }

    /** The player's record, created with the starting Elo on first touch; keeps the newest name. */
    public static PlayerData player(UUID id, String name) {
        // Looks the player up first. A new record starts at the configured initial Elo and is
        // stored before the name is applied.
        PlayerData p = PLAYERS.get(id);
        if (p == null) {
            p = new PlayerData();
            p.id = id;
            p.elo = RankedConfig.get().initialElo;
            PLAYERS.put(id, p);
        }
        // A null or empty name never overwrites a stored one, and a new record given no name keeps
        // "".
        if (name != null && !name.isEmpty()) {
            p.name = name;
        }
        return p;
    }

    public static PlayerData find(UUID id) {
        return PLAYERS.get(id);
    }

    /**
     * Returns the map's live values view. Removing from it removes players, and any change shows
     * up in the next save.
     */
    public static Collection<PlayerData> players() {
        return PLAYERS.values();
    }

    /**
     * Returns the live list. Callers that add to it directly skip the cap and the Season tag that
     * addHistory applies.
     */
    public static List<class_2487> history() {
        return HISTORY;
    }

    public static List<class_2487> casualHistory() {
        return CASUAL_HISTORY;
    }

    /**
     * Example: at 80 entries, one more add removes index 0, leaving the newest 80.
     */
    public static void addCasualHistory(class_2487 entry) {
        CASUAL_HISTORY.add(entry);
        while (CASUAL_HISTORY.size() > MAX_CASUAL_HISTORY) CASUAL_HISTORY.remove(0);
    }

    public static List<class_2487> seasons() {
        return SEASONS;
    }

    /**
     * Keeps only the three most recently added snapshots by insertion order, regardless of the
     * Season tag that prune uses.
     */
    public static void addSeason(class_2487 c) {
        SEASONS.add(c);
        while (SEASONS.size() > 3) SEASONS.remove(0);
    }

    /**
     * Live set. Changes take effect in the next RankedRules check and persist on the next save.
     */
    public static Set<String> bans() {
        return BANS;
    }

    public static Map<UUID, String> banManagers() {
        return BAN_MANAGERS;
    }

    public static boolean isBanManager(UUID id) {
        return BAN_MANAGERS.containsKey(id);
    }

    public static long seasonStart() {
        return seasonStart;
    }

    public static int season() {
        return season;
    }

    /**
     * The season increments before prune runs. Moving from season 5 to 6 therefore drops snapshots
     * and tagged history below season 4.
     */
    public static void newSeason(long start) {
        seasonStart = start;
        season++;
        prune();
    }

    /** Drop season snapshots and match history from more than two seasons before the current one. */
    public static void prune() {
        // Example: in season 5, min is 3, so entries tagged 3, 4 and 5 stay while 1 and 2 go. In
        // season 1 or 2, min is at most 0, so no snapshot tagged 1 or higher is dropped.
        int min = season - 2;
        SEASONS.removeIf(c -> c.method_10550("Season") < min); // >= min stay
        HISTORY.removeIf(c -> c.method_10550("Season") > 0 && c.method_10550("Season") < min); // 0 = untagged, kept
    }

    /** Clear history/snapshots and restart season numbering at 1. */
    public static void resetSeasons(long start) {
        // Player records, casual history, bans and ban managers are left untouched; only ranked
        // history and snapshots are cleared.
        seasonStart = start;
        season = 1;
        HISTORY.clear();
        SEASONS.clear();
    }

    private static final List<class_2487> SEASONS = new ArrayList<>();

    public static void addHistory(class_2487 entry) {
        // The tag is stamped before the entry is added, so every entry added here carries the
        // season it was played in.
        entry.method_10569("Season", season); // tagged so prune() can age it out with seasons
        HISTORY.add(entry);
        while (HISTORY.size() > MAX_HISTORY) HISTORY.remove(0);
    }
}
