package de.brirozo.mirrortrainers.ranked;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.config.ConfigWriter;
import de.brirozo.mirrortrainers.config.MirrorConfig;

import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/** Konfiguration des eigenständigen Ranked-Moduls ({@code cobblemon-multi-battle-ranked.json}). */
public final class RankedConfig {

    /**
     * Before load() this is a bare instance with no fixUp(), so ranks is empty and
     * rankFor()/normalTop() would throw on ranks.get(0). load() must run before any rank lookup.
     */
    private static RankedConfig INSTANCE = new RankedConfig();
    /** Von fixUp() auf true gesetzt, wenn Werte automatisch migriert wurden; load() schreibt die
     *  Datei dann neu (ohne dass der Nutzer sie anfassen muss). */
    private static boolean MIGRATED = false;

    /**
     * Coordinates of one player spot in an arena, read as-is from the JSON.
     */
    public static class Pos { public double x; public double y; public double z; }

    /**
     * One arena hosts one battle at a time. The render() text asks for two positions, player 1
     * then player 2.
     */
    public static class Arena {
        public String world = "minecraft:overworld";
        public List<Pos> playerPositions = new ArrayList<>();
    }

    /**
     * One rank step. Champion status comes from the champion flag, not from minElo, so a champion
     * entry may share minElo with a normal rank.
     */
    public static class RankDef {
        public String name = "";
        public int minElo = 0;
        public String color = "AAAAAA";
        public String suffix = "";
        public List<String> winCommands = new ArrayList<>();
        public List<String> icons = new ArrayList<>();
        public String winText = "";
        public int seasonAmount = 0;
        public boolean champion = false;
    }

    /**
     * Module switch. rankedDisabled below is a separate emergency switch, and either one can block
     * ranked.
     */
    public boolean rankedEnabled = true;
    /** Notfall-Schalter: true = niemand kann der Ranked-Queue beitreten, kein neuer Ranked-Kampf startet. */
    public boolean rankedDisabled = false;
    /** Start-Elo jedes neuen Spielers (und nach jedem Saison-Reset). */
    public int initialElo = 500;
    public int eloKFactor = 64;
    public int minElo = 0;
    public double loserProtectionRate = 0.8;
    public int maxQueueTime = 300;
    public double maxEloMultiplier = 2.0;
    /** Gewinn-Minimum: jeder Sieg bringt mindestens diesen Anteil des K-Faktors (0.5 = wie gegen
     *  einen gleich starken Gegner). */
    public double minEloGainRate = 0.5;
    /** Siegesserien-Bonus pro Sieg in Folge auf den Elo-Gewinn (0.1 = +10%/Sieg). */
    public double streakBonusPerWin = 0.10;
    /** Ab so vielen Siegen in Folge steigt der Serien-Bonus nicht mehr. */
    public int streakBonusMax = 5;
    public int maxEloDifference = 1000;
    /** 1 = die ausgewogenen Elo-Defaults wurden schon einmal angewendet. 0 -> beim Laden einmalig
     *  setzen + speichern, danach nie wieder. */
    public int eloPreset = 0;
    /** Pause in Minuten nach jedem Ranked-Kampf, bevor der Spieler wieder in die Queue kann. */
    public int cooldownMinutes = 10;
    /** Ranked-Sperre in Minuten nach einem Forfeit/Disconnect (0 = keine). */
    public int forfeitBanMinutes = 30;
    public int singlesTeamSize = 3;
    public int doublesTeamSize = 4;
    /** true = gespeichertes Team folgt Änderungen seiner Pokémon (Moves/Items/EVs …).
     *  false = eine geänderte Figur fällt aus dem Team, bis neu gespeichert wird.
     *  Geprüft wird nur beim Queue-Beitritt, nicht pro Tick. */
    public boolean teamAutoUpdate = true;
    public int level = 100;
    /** true = in Casual-Battles werden alle Pokémon auf {@link #casualLevel} gesetzt (Standard).
     *  false = Original-Level. */
    public boolean casualForceLevel = true;
    public int casualLevel = 100;
    /** Fusionmon-Unterstützung (Standard AUS): true = Fusionmon-Fusionen sind in Ranked/Casual-Battles
     *  erlaubt und der Team-Builder zeigt die Fusion-Vorschau. */
    public boolean fusionmonEnabled = false;
    /** true = Casual-Battles sind erlaubt (Standard). false = die Casual-Queue ist geschlossen. */
    public boolean casualEnabled = true;
    /** Sekunden Wartezeit zwischen zwei Casual-Battles eines Spielers (0 = keine, Standard). */
    public int casualCooldownSeconds = 0;
    /** Sekunden Reaktionszeit pro Zug in Casual-Battles (0 = aus, Standard). Bei Ablauf wird der
     *  Zug übersprungen. */
    public int casualTurnTimerSeconds = 0;
    /** Größte erlaubte Casual-Teamgröße (1-6, Standard 6). Kleinere Teams gehen immer. */
    public int casualMaxTeamSize = 6;
    /** Saisonlänge in Monaten. */
    public int seasonMonths = 3;
    /** Saisonlänge in Tagen. 0 = die Monatszahl ({@link #seasonMonths}) wird benutzt. */
    public int seasonDays = 0;
    /** Siegesserie im höchsten Normal-Rang für Champion. */
    public int championStreak = 10;
    /** Sekunden pro Zug für jeden Kämpfer (10-600); der Countdown wird angezeigt. */
    public int turnTimerSeconds = 60;
    /** false = Ranked-Battles können nicht gespectatet werden. */
    public boolean allowSpectate = true;
    /** Geldbefehl für Rang-Belohnungen; der Betrag wird angehängt
     *  (Standard: {@code cobbledollars give {player}}). */
    public String moneyCommand = "cobbledollars give {player}";
    /** Symbol/Name angezeigter Belohnungen in Menüs und der Admin-Ansicht (Standard {@code $}); für
     *  reine Optik. Für andere Währung den {@link #moneyCommand} passend wählen. */
    public String moneyLabel = "$";
    /** Anzeigename der Item-Belohnung in der Admin-Ansicht (z.B. „Items", „Candies", „wishes") —
     *  rein für die Optik, für andere Items {@link #rewardItem} setzen. */
    public String rewardLabel = "Items";
    /** Anzeigename der Saison-Belohnung. */
    public String seasonLabel = "Points";
    /** Item-Belohnung der Rangleiter; Standard: rare_candy. */
    public String rewardItem = "cobblemon:rare_candy";
    /** Bag-Items (Tränke, Revives …) im Ranked blockieren. */
    public boolean blockBagItems = true;
    /** Queue-Beitritt öffentlich im Chat ansagen (Name, Rang, Elo). */
    public boolean broadcastQueue = true;

    // --- Wetten auf Ranked-Kämpfe ------------------------------------------------------------

    /** Zuschauer können CobbleDollar auf Ranked-Kämpfe setzen. */
    public boolean betEnabled = true;
    /** Gebühr in Prozent vom Gewinn des Siegers (nicht vom Einsatz). 0 = gratis. */
    public int betFeePercent = 10;
    /** Wetten schließen, sobald so viele Pokémon (beider Seiten zusammen) besiegt sind. */
    public int betMaxFaints = 2;
    /** Wetten sind nur in den ersten N Sekunden eines Battles erlaubt (0 = nur die betMaxFaints-Regel). */
    public int betWindowSeconds = 120;
    /** Bietet einer 100K/500K, hat der andere so viele Sekunden zum Annehmen, sonst bleibt der Einsatz. */
    public int betCallSeconds = 20;
    /** Befehl, den der Wettende selbst ausführt, um sein Guthaben zu lesen; die erste Zahl in der
     *  Ausgabe zählt. Muss ein Query-Befehl deiner Economy-Mod sein. Ist kein Guthaben lesbar, wird
     *  die Wette abgelehnt — nie gratis. */
    public String betBalanceCommand = "cobbledollars query";
    /** Konsolen-Befehl für die Abbuchung des Wetteinsatzes; {player}/{amount} werden ersetzt.
     *  Auszahlungen gehen über moneyCommand. */
    public String betTakeCommand = "cobbledollars remove {player} {amount}";
    /** Konsolen-Befehl zum Überweisen von Wettgewinn/-rückgabe; {player} wird ersetzt, der Betrag
     *  am Ende angefügt. Für anderes Geld zusammen mit betBalanceCommand/betTakeCommand ändern. */
    public String betPayCommand = "cobbledollars give {player}";
    /** Battlemusik für Ranked-Kämpfe (Sound-ID, z.B. {@code mirrortrainers:battle.ranked}). */
    public String battleMusic = "mirrortrainers:battle.ranked";

    // --- LuckPerms-Suffix (Kommandos, falls ein anderes Rechte-Plugin) ------------------------

    /** Setzt den Rang-Suffix; {player} = Spieler, {suffix} = Wert aus dem Rang. */
    public String suffixSetCommand = "lp user {player} meta setsuffix 1 \"{suffix}\"";
    /** Wird vor den Suffix gesetzt, damit er nicht direkt am Namen klebt. */
    public String suffixSpacer = "&r ";
    /** Entfernt den Rang-Suffix (Rangwechsel ohne Suffix, Saisonende). */
    public String suffixClearCommand = "lp user {player} meta removesuffix 1";

    // --- Saisonbelohnung & Champion-Einmal-Preis ---------------------------------------------

    /** Kommando der Saisonbelohnung; Befehl leer lassen, um die Saison-Belohnung abzuschalten. */
    public String seasonRewardCommand = "";
    /** Kommandos, die ein Spieler beim ersten Champion-Titel EINMAL erhält (nie wieder). */
    public List<String> championOneTimeCommands = new ArrayList<>(List.of(
            "give {player} cobblemon:master_ball 1"));
    /** Icon in der Belohnungsansicht für den Champion-Einmal-Preis. */
    public String championOneTimeIcon = "cobblemon_utility:shinycard";

    // --- Kampfarenen -------------------------------------------------------------------------

    public List<Arena> battleArenas = new ArrayList<>();

    // --- Ränge (nach minElo sortiert) --------------------------------------------------------

    public List<RankDef> ranks = new ArrayList<>();

    /**
     * load() swaps in a new object, so a reference kept from an earlier get() does not see a
     * reload.
     */
    public static RankedConfig get() { return INSTANCE; }

    /** Effektives Level für den Modus: Ranked bekommt {@link #level}, Casual {@link #casualLevel},
     *  wenn {@link #casualForceLevel} an ist, sonst Original-Level ({@code 0}). */
    public int levelFor(boolean casual) {
        // 0 means "keep the original level". For example, casual with casualForceLevel off gives
        // 0, casual with it on gives casualLevel, and ranked always gives level.
        return casual ? (casualForceLevel ? casualLevel : 0) : level;
    }

    public static Path path() {
        // The file lives in the Fabric config directory under this fixed name.
        return FabricLoader.getInstance().getConfigDir().resolve("cobblemon-multi-battle-ranked.json");
    }

    public static void load() {
        Path p = path();
        // Runs before the existence check so that whatever it leaves at p is read below.
        MirrorConfig.migrateOld(p, "mirrortrainers_ranked.json");
        // Ohne vorhandene Datei wird sie neu mit Kommentaren geschrieben.
        boolean rewrite = true;
        try {
            if (Files.exists(p)) {
                // The raw text is kept so key presence can be tested before JSON parsing, which
                // cannot tell a missing key from a default value.
                String text = Files.readString(p, StandardCharsets.UTF_8);
                // altes/ungültiges Layout oder ein fehlender Key (rankedEnabled, turnTimerSeconds) -> neu schreiben,
                // damit der Admin das aktuelle Schema sieht.
                rewrite = !text.contains("// ")
                        || text.contains("Notfall-Schalter") || text.contains("Ein / Aus")
                        || !text.contains("rankedEnabled") || !text.contains("turnTimerSeconds");
                // Configs ohne diese Keys behalten die früheren Belohnungs-/Anzeigewerte
                boolean legacyReward = !text.contains("moneyCommand");
                // Checked separately from legacyReward, so a file can have the new money command
                // but still lack labels.
                boolean legacyLabels = !text.contains("moneyLabel");
                try (Reader r = new StringReader(text)) {
                    RankedConfig c = ConfigWriter.read(r, RankedConfig.class);
                    // If the reader yields null, INSTANCE falls back to fresh defaults, and a
                    // rewrite below saves those.
                    if (c != null) {
                        // These overrides must come before fixUp(). With an empty rank list,
                        // fixUp() builds the default ranks from moneyCommand and rewardItem, so a
                        // legacy file gets "balance {player} add" commands and the SOLAR_WISH
                        // item.
                        if (legacyReward) {
                            c.moneyCommand = "balance {player} add";
                            c.rewardItem = SOLAR_WISH;
                        }
                        if (legacyLabels) { c.moneyLabel = "$"; c.rewardLabel = "wishes"; c.seasonLabel = "RP"; }
                        INSTANCE = c.fixUp();
                    } else {
                        INSTANCE = new RankedConfig().fixUp();
                    }
                }
            } else {
                INSTANCE = new RankedConfig().fixUp();
            }
            // MIGRATED is cleared before save() so the next load() does not rewrite again without
            // a reason.
            if (rewrite || MIGRATED) {
                MIGRATED = false;
                save();
            }
        } catch (Exception e) {
            MirrorTrainers.LOGGER.error("Could not read ranked config, using defaults", e);
            INSTANCE = new RankedConfig().fixUp();
        }
    }

    public static void save() {
        try {
            // Write failures are only logged. The in-memory INSTANCE stays in effect either way.
            Files.createDirectories(path().getParent());
            Files.writeString(path(), render(INSTANCE), StandardCharsets.UTF_8);
        } catch (Exception e) {
            MirrorTrainers.LOGGER.error("Could not write ranked config", e);
        }
    }

    /**
     * Field order and comment texts here shape the file the admin sees. The section texts are also
     * what load() tests for when deciding on a rewrite.
     */
    private static String render(RankedConfig c) {
        return new ConfigWriter()
                .header(
                "Cobblemon Multi Battle - Ranked Mode (server config)",
                "Lines starting with // are comments. Apply changes in game with /multibattle reload (operators).",
                "Bans (Pokemon, moves, abilities, items, Mega/Tera/Z/Dynamax) are NOT set here - use the Bans button in the in-game Ranked menu."
                )
                .section("---------------- On / Off ----------------")
                .field("rankedEnabled", c.rankedEnabled, "MODULE SWITCH (default true): false = Ranked is completely off on this server. Other modules: gymEnabled and teamBuilderEnabled (main config). Also switchable in the Admin tool under Modules.")
                .section("---------------- Emergency switch ----------------")
                .field("rankedDisabled", c.rankedDisabled, "true = EMERGENCY: nobody can join the ranked queue and no new ranked battle starts (running battles end normally). Also switchable in the Admin tool under Ranked settings.")
                .section("---------------- Elo ----------------")
                .field("initialElo", c.initialElo, "Starting Elo of every new player (and after every season reset).")
                .field("eloKFactor", c.eloKFactor, "How much Elo changes per battle (a win against an equal opponent gives half of this).")
                .field("minElo", c.minElo, "Elo can never fall below this value.")
                .field("loserProtectionRate", c.loserProtectionRate, "Losers only lose this share (0.8 = 80%) of what the winner gains.")
                .field("minEloGainRate", c.minEloGainRate, "Minimum gain per win as a share of the K factor (0.5 = as much as against an equal opponent), so more wins never give less Elo.")
                .field("streakBonusPerWin", c.streakBonusPerWin, "Bonus per win in a row on the Elo gain (0.1 = +10% per win).")
                .field("streakBonusMax", c.streakBonusMax, "The streak bonus stops growing after this many wins in a row.")
                .field("forfeitBanMinutes", c.forfeitBanMinutes, "Ranked ban in minutes after a forfeit or disconnect (0 = no ban).")
                .field("seasonDays", c.seasonDays, "Season length in days (0 = use seasonMonths instead).")
                .field("eloPreset", c.eloPreset, "Internal: 1 = the balanced Elo defaults were applied once. Do not change.")
                .field("maxEloMultiplier", c.maxEloMultiplier, "Bonus factor for wins against much stronger opponents (never more than this value).")
                .field("maxEloDifference", c.maxEloDifference, "Maximum Elo difference for two players to be matched.")
                .section("---------------- Queue & battles ----------------")
                .field("maxQueueTime", c.maxQueueTime, "Seconds a player waits in the queue before being removed automatically.")
                .field("cooldownMinutes", c.cooldownMinutes, "Pause in minutes after every ranked battle before the player can queue again.")
                .field("singlesTeamSize", c.singlesTeamSize, "Number of Pokemon in Singles mode (1v1).")
                .field("doublesTeamSize", c.doublesTeamSize, "Number of Pokemon in Doubles mode (2v2).")
                .field("teamAutoUpdate", c.teamAutoUpdate, "true = a saved team follows changes of its Pokemon (moves, item, EVs ...). false = a changed Pokemon drops out until the team is saved again. Checked only when queueing, never per tick.")
                .field("level", c.level, "All Pokemon are set to this level for ranked (0 = original level).")
                .field("casualForceLevel", c.casualForceLevel, "true = all Pokemon are set to casualLevel in casual battles (default). false = casual battles keep the original levels.")
                .field("casualLevel", c.casualLevel, "Level of all Pokemon in casual battles while casualForceLevel is on (1-100, default 100).")
                .field("fusionmonEnabled", c.fusionmonEnabled, "Fusionmon support (default false = off): true = Fusionmon fusions may be used in ranked / casual battles and the Team Builder shows the fusion preview.")
                .field("casualEnabled", c.casualEnabled, "true = casual battles can be played (default). false = the casual queue is closed.")
                .field("casualCooldownSeconds", c.casualCooldownSeconds, "Pause in seconds between two casual battles of a player (default 0 = none, play as much as you like).")
                .field("casualTurnTimerSeconds", c.casualTurnTimerSeconds, "Seconds a player has to choose per turn in casual battles (0 = no timer, default). When time is up the turn is skipped.")
                .field("casualMaxTeamSize", c.casualMaxTeamSize, "Biggest casual team (1-6, default 6). Smaller teams are always allowed.")
                .field("turnTimerSeconds", c.turnTimerSeconds, "Seconds each fighter has per turn (10-600). The countdown is shown on screen.")
                .field("allowSpectate", c.allowSpectate, "false = players cannot spectate ranked battles.")
                .field("blockBagItems", c.blockBagItems, "true = bag items (potions, revives, ...) are blocked in ranked battles.")
                .field("broadcastQueue", c.broadcastQueue, "true = joining the queue is announced in chat with name, rank and Elo.")
                .field("battleMusic", c.battleMusic, "Battle music of ranked battles (sound id).")
                .section("---------------- Arenas ----------------", "Each arena = one battle at a time. At most as many ranked battles run as arenas are listed.", "world = dimension (e.g. minecraft:overworld), playerPositions = exactly 2 positions (player 1 and player 2).", "Example: {\"world\":\"minecraft:overworld\",\"playerPositions\":[{\"x\":0,\"y\":100,\"z\":0},{\"x\":10,\"y\":100,\"z\":0}]}", "No arena is preconfigured - add at least one, otherwise ranked battles cannot start.", "After the battle the players are teleported back to where they were.")
                .field("battleArenas", c.battleArenas)
                .section("---------------- Season ----------------")
                .field("seasonMonths", c.seasonMonths, "Length of a season in months. Afterwards: Elo reset, season reward, suffixes removed.")
                .field("championStreak", c.championStreak, "Wins in a row at the highest normal rank needed to become Champion.")
                .section("---------------- Commands ----------------", "{player} = player name, {suffix} = rank suffix, {amount} = amount. Commands run as console.", "If the player is offline, the command runs on their next login.")
                .field("moneyCommand", c.moneyCommand, "Start of the command that pays money for rank rewards ({player} = name); the amount is added at the end. Default: CobbleDollars. Admin tool rewards use it.")
                .field("betEnabled", c.betEnabled, "true = spectators can bet CobbleDollars on ranked battles (casual battles never have bets).")
                .field("betFeePercent", c.betFeePercent, "Percent of the winner's WINNINGS that is removed (not of the stake). 10K vs 10K with 10: the winner gets 10K back + 9K.")
                .field("betWindowSeconds", c.betWindowSeconds, "A bet can only be offered / matched during the first N seconds of a battle (0 = until the faint limit below).")
                .field("betMaxFaints", c.betMaxFaints, "Betting closes when this many Pokemon of the whole battle have fainted.")
                .field("betCallSeconds", c.betCallSeconds, "When a bettor proposes a higher stake (100K / 500K), the other bettor has this many seconds to say yes. No answer = no, the stake stays.")
                .field("betBalanceCommand", c.betBalanceCommand, "Command run AS the bettor to read the balance; the first number of its output is used. Needs a query command of your economy mod. If the balance cannot be read, betting is refused (never free).")
                .field("betTakeCommand", c.betTakeCommand, "Console command that takes the stake ({player}, {amount}). Payouts use moneyCommand.")
                .field("betPayCommand", c.betPayCommand, "Console command start that pays winnings and refunds ({player} = name); the amount is added at the end. Change it (with betBalanceCommand / betTakeCommand) to bet with another currency.")
                .field("moneyLabel", c.moneyLabel, "Name of the money reward in menus / Admin tool (\"+500 $\"). Change it to your currency name.")
                .field("rewardLabel", c.rewardLabel, "Name of the reward item in the Admin tool (e.g. Items, Candies, wishes).")
                .field("seasonLabel", c.seasonLabel, "Name of the season reward (\"12000 Points\").")
                .field("rewardItem", c.rewardItem, "Item id used for the \"reward items\" row of every rank in the Admin tool (given with /give).")
                .field("suffixSetCommand", c.suffixSetCommand, "Sets the rank suffix (LuckPerms here).")
                .field("suffixSpacer", c.suffixSpacer, "Put in front of the suffix so it does not stick to the name (\"&r \" = reset code + space; LuckPerms often trims a plain space).")
                .field("suffixClearCommand", c.suffixClearCommand, "Removes the rank suffix (rank change without suffix, season end).")
                .field("seasonRewardCommand", c.seasonRewardCommand, "Season reward command (empty = off). {amount} comes from the rank's seasonAmount.")
                .field("championOneTimeCommands", c.championOneTimeCommands, "Commands a player gets ONCE (never again) when they become Champion for the first time.")
                .field("championOneTimeIcon", c.championOneTimeIcon, "Item icon for this reward in the Elo & rewards menu.")
                .section("---------------- Ranks ----------------", "Ordered by minElo. Fields per rank:", "  name        display name", "  minElo      rank applies from this Elo (Champion is reached through a win streak, not Elo)", "  color       colour in the menu (hex without #)", "  suffix      value for {suffix} in suffixSetCommand (empty = no suffix)", "  winCommands Commands bei JEDEM Ranked-Sieg in diesem Rang", "  icons       items in the menu, format \"namespace:item xCount\"", "  winText     text in the menu next to the icons", "  seasonAmount amount for {amount} at season end (0 = no reward)", "  champion    true = Champion rank")
                .field("ranks", c.ranks)
                .build();
    }

    /** Item-ID, auf die alte solar_wish-Einträge und Legacy-Configs gehoben werden. */
    private static final String SOLAR_WISH = "cobbleserverutils:desejo_de_arceus";

    /**
     * Reads this.rewardItem, moneyCommand and moneyLabel, so it must run after those are final.
     * For example, wish 2 and money 11000 with defaults give the commands "give {player}
     * cobblemon:rare_candy 2" and "cobbledollars give {player} 11000", the icon
     * "cobblemon:rare_candy x2" and the winText "+11000 $".
     */
    private RankDef rank(String name, int min, String color, String suffix, String cmds, int wish, int money, int season, boolean champ) {
        RankDef r = new RankDef();
        r.name = name; r.minElo = min; r.color = color; r.suffix = suffix; r.seasonAmount = season; r.champion = champ;
        if (wish > 0) { r.winCommands.add("give {player} " + this.rewardItem + " " + wish); r.icons.add(this.rewardItem + " x" + wish); }
        if (money > 0) { r.winCommands.add(moneyCommand + " " + money); r.winText = "+" + money + " " + moneyLabel; }
        return r;
    }

    private RankedConfig fixUp() {
        // Default ranks are generated only when the file has none. An existing list is never
        // merged with these.
        if (ranks == null || ranks.isEmpty()) {
            ranks = new ArrayList<>();
            ranks.add(rank("Unranked", 0,    "AAAAAA", "", "", 1, 5000,  0,    false));
            ranks.add(rank("Bronze",   1000, "8B4513", "&#8B4513&l[Bronze]", "", 1, 7000,  10000, false));
            ranks.add(rank("Silver",   1500, "C0C0C0", "&#C0C0C0&l[Silver]", "", 1, 9000,  15000, false));
            ranks.add(rank("Gold",     2000, "FFD700", "&#FFD700&l[Gold]", "", 2, 11000, 22000, false));
            ranks.add(rank("Platin",   2500, "4F6BFF", "&#0000FF&l[Platin]", "", 2, 13000, 30000, false));
            ranks.add(rank("Diamond",  3000, "00BFFF", "&#00BFFF&l[Diamond]", "", 3, 15000, 40000, false));
            ranks.add(rank("Master",   3500, "C0305A", "<gradient:#FF0000:#800080><b>[Master]</b></gradient>", "", 3, 17000, 60000, false));
            // Champion shares minElo 3500 with Master. The stable sort below keeps Master before
            // Champion, and rankFor() skips champion entries when matching Elo.
            RankDef ch = rank("Champion", 3500, "FF40FF", "<gradient:#FF0000:#FF00FF:#00FFFF><b>[Champion]</b></gradient>", "", 3, 20000, 80000, true);
            ranks.add(ch);
        }
        if (battleArenas == null) battleArenas = new ArrayList<>();
        // An empty arena list is allowed at load time. Ranked simply cannot start until one is
        // added.
        if (battleArenas.isEmpty()) {
            // Kein Crash — nur loggen, damit der Betreiber eine Arena einträgt.
            MirrorTrainers.LOGGER.warn("Ranked: no battleArenas configured in cobblemon-multi-battle-ranked.json - ranked battles cannot start until you add at least one arena (world + 2 player positions).");
        }
        // alte Item-ID solar_wish in Kommandos und Icons auf die aktuelle ID heben (Migration)
        boolean migrated = false;
        // The old item ID is replaced inside commands and icons in place, keeping any count
        // suffix, for example "... x2".
        for (RankDef r : ranks) {
            for (int i = 0; i < r.winCommands.size(); i++) {
                String c = r.winCommands.get(i);
                if (c.contains("cobblemonserverutils:solar_wish")) { r.winCommands.set(i, c.replace("cobblemonserverutils:solar_wish", SOLAR_WISH)); migrated = true; }
            }
            for (int i = 0; i < r.icons.size(); i++) {
                String c = r.icons.get(i);
                if (c.contains("cobblemonserverutils:solar_wish")) { r.icons.set(i, c.replace("cobblemonserverutils:solar_wish", SOLAR_WISH)); migrated = true; }
            }
        }
        // Alte Geld-Beträge der Standard-Ränge auf die aktuellen Werte senken (wish bleibt).
        int[][] oldNew = {{10000,5000},{11000,7000},{12000,9000},{13000,11000},{15000,13000},{17500,15000}};
        String[] names = {"Unranked","Bronze","Silver","Gold","Platin","Diamond"};
        for (RankDef r : ranks) {
            for (int k = 0; k < names.length; k++) {
                if (r.name.equals(names[k]) && !r.champion) {
                    String o = "balance {player} add " + oldNew[k][0];
                    for (int i = 0; i < r.winCommands.size(); i++) {
                        // Only a command that equals the old string exactly is touched, so edited
                        // amounts survive. The winText is rebuilt with a literal "$", not
                        // moneyLabel.
                        if (r.winCommands.get(i).equals(o)) { r.winCommands.set(i, "balance {player} add " + oldNew[k][1]); if (r.winText != null && r.winText.contains(String.valueOf(oldNew[k][0]))) r.winText = "+" + oldNew[k][1] + " $"; migrated = true; }
                    }
                }
            }
            // Master's old amount is not in the table above, so it is handled on its own (20000
            // becomes 17000).
            if (r.name.equals("Master") && !r.champion) {
                for (int i = 0; i < r.winCommands.size(); i++) {
                    if (r.winCommands.get(i).equals("balance {player} add 20000")) { r.winCommands.set(i, "balance {player} add 17000"); if (r.winText != null && r.winText.contains("20000")) r.winText = "+17000 $"; migrated = true; }
                }
            }
        }
        // Only signals load(). fixUp() itself never writes the file.
        if (migrated) MIGRATED = true; // Datei beim Laden neu schreiben
        // rankFor() and normalTop() rely on ascending minElo. The sort is stable, so entries with
        // equal minElo keep their file order.
        ranks.sort((a, b) -> Integer.compare(a.minElo, b.minElo));
        if (championOneTimeCommands == null) championOneTimeCommands = new ArrayList<>();
        if (battleMusic == null || battleMusic.isBlank()) battleMusic = "mirrortrainers:battle.ranked";
        // einmalig die ausgewogenen Elo-Defaults übernehmen. Danach ist eloPreset=1
        // und das Laden überschreibt NIE wieder — manuelle Anpassungen der Felder bleiben erhalten.
        if (eloPreset < 1) {
            eloKFactor = 64; minEloGainRate = 0.5; streakBonusPerWin = 0.10; streakBonusMax = 5;
            maxEloMultiplier = 2.0; loserProtectionRate = 0.8; maxEloDifference = 1000;
            eloPreset = 1; MIGRATED = true;
        }
        // Ranked turn timer range is 10-600 s. For example, 5 becomes 10 and 900 becomes 600.
        turnTimerSeconds = Math.max(10, Math.min(600, turnTimerSeconds));
        // Ranked level range is 0-100, where 0 keeps original levels. Casual has a floor of 1
        // because the casual force switch already covers "original".
        level = Math.max(0, Math.min(100, level));
        casualLevel = Math.max(1, Math.min(100, casualLevel));
        casualCooldownSeconds = Math.max(0, Math.min(3600, casualCooldownSeconds));
        // Zero or negative means the casual turn timer is off. Any other value is clamped to
        // 10-600, so 5 becomes 10 and -3 becomes 0.
        casualTurnTimerSeconds = casualTurnTimerSeconds <= 0 ? 0 : Math.max(10, Math.min(600, casualTurnTimerSeconds));
        casualMaxTeamSize = Math.max(1, Math.min(6, casualMaxTeamSize));
        // Leere/ungesetzte Belohnungswerte auf die Standardwerte heben
        if (moneyCommand == null || moneyCommand.isBlank()) moneyCommand = "cobbledollars give {player}";
        if (rewardItem == null || rewardItem.isBlank()) rewardItem = "cobblemon:rare_candy";
        if (moneyLabel == null) moneyLabel = "$";
        // Fee is capped at 50 percent of the winnings. For example, a 10K vs 10K bet with a fee of
        // 10 pays the winner 10K + 9K.
        betFeePercent = Math.max(0, Math.min(50, betFeePercent));
        betMaxFaints = Math.max(1, Math.min(12, betMaxFaints));
        // Alten 45-s-Standard auf 120 s heben (nur dieser exakte Wert; anderes wird respektiert, inkl. 0 = ohne Zeitfenster).
        if (betWindowSeconds == 45) betWindowSeconds = 120;
        betWindowSeconds = Math.max(0, Math.min(3600, betWindowSeconds));
        // Callers get at least 5 seconds to answer a stake raise and at most 120.
        betCallSeconds = Math.max(5, Math.min(120, betCallSeconds));
        if (betBalanceCommand == null || betBalanceCommand.isBlank()) betBalanceCommand = "cobbledollars query";
        if (betTakeCommand == null || betTakeCommand.isBlank()) betTakeCommand = "cobbledollars remove {player} {amount}";
        if (betPayCommand == null || betPayCommand.isBlank()) betPayCommand = "cobbledollars give {player}";
        if (rewardLabel == null) rewardLabel = "Items";
        if (seasonLabel == null) seasonLabel = "Points";
        // Empty means no season reward, so only null is replaced and blank stays as it is.
        if (seasonRewardCommand == null) seasonRewardCommand = "";
        // The K factor has a floor of 1, so a win always has a non-zero base.
        eloKFactor = Math.max(1, eloKFactor);
        singlesTeamSize = Math.max(1, Math.min(6, singlesTeamSize));
        // Doubles needs at least 2 Pokemon. Both team sizes are capped at 6.
        doublesTeamSize = Math.max(2, Math.min(6, doublesTeamSize));
        return this;
    }

    /** Rang für eine Elo-Zahl (der höchste passende Normal-Rang, nach minElo sortiert); Champions
     *  bekommen den Champion-Rang. */
    public RankDef rankFor(int elo, boolean champion) {
        // Starting from the first entry means an Elo below every minElo still gets the lowest
        // rank. For example, -50 gets Unranked with the default ranks.
        RankDef best = ranks.get(0);
        for (RankDef r : ranks) {
            // Champion entries never match by Elo. With the default ranks, 3600 without the
            // champion flag gives Master, and 2200 gives Gold.
            if (r.champion) { if (champion) best = r; continue; }
            if (elo >= r.minElo) best = r;
        }
        // Returns the first champion entry in list order. If the list has none, a champion falls
        // back to the Elo-based rank.
        if (champion) {
            for (RankDef r : ranks) if (r.champion) return r;
        }
        return best;
    }

    /** Höchster Normal-Rang. */
    public RankDef normalTop() {
        // Because of the sort, the last non-champion entry is the one with the highest minElo. If
        // every entry is a champion, the first entry is returned.
        RankDef top = ranks.get(0);
        for (RankDef r : ranks) if (!r.champion) top = r;
        return top;
    }
}
