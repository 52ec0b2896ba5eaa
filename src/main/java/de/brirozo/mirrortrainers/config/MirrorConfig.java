package de.brirozo.mirrortrainers.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.brirozo.mirrortrainers.MirrorTrainers;

import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Server config ({@code config/cobblemon-multi-battle.json}). Comments are rendered on save.
 * Changes are applied in game with {@code /multibattle reload}.
 */
public final class MirrorConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * load() replaces this object rather than changing its fields, so a reference kept from get()
     * before a reload keeps the old values.
     */
    private static MirrorConfig INSTANCE = new MirrorConfig();

    // ---------- gym ----------
    public int takeBackCooldownMinutes = 120;
    // 2h cooldown between battles of the same player against one gym
    public int defaultChallengeCooldownSeconds = 7200;

    // Minutes a player must wait after a gym battle before challenging ANY gym again.
    // 0 = no global pause (only per-gym cooldowns apply).
    public int nextGymCooldownMinutes = 0;
    public boolean requireOwnerOnline = true;
    public boolean ownerCanChallengeOwnGym = false;

    public boolean teleportEnabled = true;
    public int teleportCooldownSeconds = 10;

    public double maxInteractDistance = 8.0;

    // ---------- battle ----------
    public int difficulty = 4;            // 0 = random moves, 1-5 = Cobblemon AI levels
    public boolean allowMega = true;
    public boolean allowTera = true;
    public boolean allowZMoves = true;
    public boolean allowDynamax = true;
    // 0 = keep original levels of both sides
    public int forceLevel = 0;
    public String music = "mirrortrainers:battle.mirror";

    // ---------- rewards (CobbleDollars) ----------

    // Whole player-gym system on/off. Ranked Mode can be used on its own.
    // Operators can still open everything.
    public boolean gymEnabled = true;

    // Paid to the CLONE VAULT when the clone wins (vault is collectable by the owner).
    public int cloneWinDollars = 5000;
    // Max amount a clone vault can hold.
    public int cloneVaultMax = 100000;

    // Hours between two gym-vault collections by the owner (default 72 = 3 days).
    public int vaultCollectCooldownHours = 72;

    // Minutes until the same player can receive challengerWinDollars again (default 120).
    // They can still battle in between, just without money.
    public int winRewardCooldownMinutes = 120;
    // Paid directly to the CHALLENGER when they beat a clone.
    public int challengerWinDollars = 10000;
    // Command template. {player} = player name, {amount} = amount.
    // Change it here to match your CobbleDollars version.
    public String dollarCommand = "cobbledollars give {player} {amount}";

    // true = on first open of Player Gyms every player gets ONE free gym mirror automatically.
    // false = nobody is given one; operators hand them out.
    public boolean welcomeMirror = false;

    // false = Team Builder hidden (players can't build/edit/share teams)
    public boolean teamBuilderEnabled = true;

    // EMERGENCY switch: when true, nobody can START a gym battle anymore
    // (running battles end normally). Default: off.
    public boolean gymBattlesDisabled = false;

    /** Returns the config instance. */
    public static MirrorConfig get() {
        return INSTANCE;
    }

    // ---------- file i/o ----------

    public static void migrateOld(Path target, String oldName) {
        // Moves the file from its old name only when no file exists under the new name, so an
        // existing config is never overwritten. Failures are only logged, and load() carries on
        // with whatever file is there.
        try {
            Path old = target.resolveSibling(oldName);

            if (!Files.exists(target) && Files.exists(old)) {
                Files.move(old, target);
            }
        } catch (Exception e) {
            MirrorTrainers.LOGGER.warn("Could not move old config {}", oldName, e);
        }
    }
    /**
     * Both load() and save() use this single path. migrateOld() moves "mirrortrainers.json" to
     * this name.
     */
    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("cobblemon-multi-battle.json");
    }

    /**
     * Reads the file, applies the legacy adjustments, clamps values via fixUp() and rewrites the
     * file if needed. If anything throws, defaults go into INSTANCE without saving, so the
     * unreadable file is left on disk as it was.
     */
    public static void load() {
        Path file = path();
        migrateOld(file, "mirrortrainers.json");
        // Starts true so that a first start with no file writes a commented default file.
        boolean needsBackfill = true;
        try {
            if (Files.exists(file)) {
                String raw = Files.readString(file, StandardCharsets.UTF_8);
                // rewrite when the config is not yet in the commented format,
                // or when fields are missing (backfill so admins see them)
                needsBackfill = !raw.contains("// ")
                    || raw.contains("Notfall-Schalter")  // old wording -> new plain wording
                    || raw.contains("Ein / Aus")
                    || !raw.contains("cloneVaultMax")
                    || !raw.contains("welcomeMirror")
                    || !raw.contains("teamBuilderEnabled");
                // file from a version without the vault fields: reset the money values and
                // the per-gym pause to their defaults
                boolean legacy = !raw.contains("cloneVaultMax");
                // a file without the welcomeMirror field comes from an older install: keep
                // the free mirror on for it. New installs write welcomeMirror=false up front,
                // so they never hit this path.
                boolean legacyWelcome = !raw.contains("welcomeMirror");
                // Parsed from the string already read, so the file is read only once.
                try (Reader r = new StringReader(raw)) {
                    MirrorConfig read = ConfigWriter.read(r, MirrorConfig.class);
                    // A null result keeps the current INSTANCE unchanged.
                    if (read != null) {
                        // These three values are overwritten no matter what the old file held. All
                        // other fields keep the values that were read.
                        if (legacy) {
                            read.cloneWinDollars = 5000;
                            read.challengerWinDollars = 10000;
                            read.defaultChallengeCooldownSeconds = 7200;
                        }
                        if (legacyWelcome) read.welcomeMirror = true;
                        // fixUp() runs before the object becomes visible through get(), so callers
                        // never see out-of-range values from the file.
                        INSTANCE = read.fixUp();
                    }
                }
            } else {
                INSTANCE = new MirrorConfig();
            }
            // Runs after INSTANCE is set, so the rewritten file holds the migrated, clamped values
            // plus every current field and comment. The load() check looks for the keys
            // cloneVaultMax, welcomeMirror and teamBuilderEnabled; renaming them in render() would
            // make every load count as legacy.
            if (needsBackfill) save();
        } catch (Exception e) {
            MirrorTrainers.LOGGER.error("Could not read {}, using defaults", file, e);
            // Defaults are used but not written, so the admin can still fix the broken file.
            INSTANCE = new MirrorConfig();
        }
    }

    /**
     * Always writes INSTANCE, so callers change fields through get() before calling this. Errors
     * are only logged.
     */
    public static void save() {
        try {
            Files.createDirectories(path().getParent());
            Files.writeString(path(), render(INSTANCE), StandardCharsets.UTF_8);
        } catch (Exception e) {
            MirrorTrainers.LOGGER.error("Could not write {}", path(), e);
        }
    }

    /**
     * Defines the whole file layout. A public field without a field() call here is still read, but
     * it disappears from the file on the next save.
     */
    private static String render(MirrorConfig c) {
        return new ConfigWriter()
            .header("Cobblemon Multi Battle - Player Gyms (server config)",
                    "Lines starting with // are comments. Apply changes in game with /multibattle reload (operators).",
                    "Ranked Mode has its own file: cobblemon-multi-battle-ranked.json. Gym rewards, gym on/off and cooldowns per gym are set in the in-game Admin tool.")

            .section("---------------- Gym clones ----------------")
            .field("takeBackCooldownMinutes", c.takeBackCooldownMinutes, "Minutes a placed clone must stay before its owner may take it back.")
            .field("defaultChallengeCooldownSeconds", c.defaultChallengeCooldownSeconds, "Pause in seconds between two battles of a player against the same gym (changeable per gym in the Admin tool).")
            .field("nextGymCooldownMinutes", c.nextGymCooldownMinutes, "Minutes a player must wait after a gym battle before challenging ANY next gym (default 0 = off, e.g. 15). Works on top of the per-gym pause above.")
            .field("requireOwnerOnline", c.requireOwnerOnline, "true = a gym can only be challenged / teleported to while its owner is online.")
            .field("ownerCanChallengeOwnGym", c.ownerCanChallengeOwnGym, "true = owners may challenge their own clone.")
            .field("teleportEnabled", c.teleportEnabled, "false = the teleport button in the gym list is disabled.")
            .field("teleportCooldownSeconds", c.teleportCooldownSeconds, "Seconds of pause between two gym teleports of a player.")
            .field("maxInteractDistance", c.maxInteractDistance, "Maximum distance in blocks from which a clone can be clicked.")

            .section("---------------- On / Off ----------------")
            .field("teamBuilderEnabled", c.teamBuilderEnabled, "MODULE SWITCH: true = the Team Builder (build and share teams) is available. false = hidden for players. Default: true. Other modules: gymEnabled (this file) and rankedEnabled (ranked config).")
            .field("welcomeMirror", c.welcomeMirror, "true = every player gets ONE free Gym Mirror the first time they open Player Gyms. false = nobody gets one automatically; operators hand them out (Admin tool > Give mirror, or /multibattle give). Default for new installs: false.")
            .field("gymEnabled", c.gymEnabled, "false = the whole player gym system is off on this server (ranked can be used on its own). MODULE SWITCH (default true). Also in the Admin tool under Modules. Operators can still open everything.")

            .section("---------------- Rewards (CobbleDollars) ----------------",
                     "A player may challenge each gym every defaultChallengeCooldownSeconds (default 7200 = 2 hours).",
                     "If the challenger loses: they lose nothing, but the clone gets cloneWinDollars in its vault (max. cloneVaultMax).",
                     "If the challenger wins: they get challengerWinDollars - but only once per winRewardCooldownMinutes, no matter how many gyms they beat.",
                     "The owner can only collect their clone's vault every vaultCollectCooldownHours hours.",
                     "The gym item (assigned per gym in the Admin tool) is given only ONCE per player and gym.")
            .field("cloneWinDollars", c.cloneWinDollars, "CobbleDollars the clone vault receives when the clone wins (0 = nothing).")
            .field("cloneVaultMax", c.cloneVaultMax, "Maximum a clone vault can store.")
            .field("vaultCollectCooldownHours", c.vaultCollectCooldownHours, "Hours between two vault collections by the owner (default 72 = 3 days).")
            .field("challengerWinDollars", c.challengerWinDollars, "CobbleDollars for the CHALLENGER when they beat a clone (0 = nothing).")
            .field("winRewardCooldownMinutes", c.winRewardCooldownMinutes, "Minutes until the same player can receive challengerWinDollars again (default 120). They can still battle meanwhile but get no money.")
            .field("dollarCommand", c.dollarCommand, "Command that pays out CobbleDollars. {player} = name, {amount} = amount. Change it if your CobbleDollars version uses a different command.")

            .section("---------------- Emergency switch ----------------")
            .field("gymBattlesDisabled", c.gymBattlesDisabled, "true = EMERGENCY: nobody can start a gym battle (running battles end normally). Also switchable in the Admin tool under Gym settings.")

            .section("---------------- Gym battles ----------------")
            .field("difficulty", c.difficulty, "Clone strength: 0 = random moves, 1 to 5 = Cobblemon AI (5 = strongest).")
            .field("allowMega", c.allowMega, "Allow Mega Evolution for clones.")
            .field("allowTera", c.allowTera, "Allow Terastallization for clones.")
            .field("allowZMoves", c.allowZMoves, "Allow Z-Moves for clones.")
            .field("allowDynamax", c.allowDynamax, "Allow Dynamax for clones.")
            .field("forceLevel", c.forceLevel, "0 = keep original levels, otherwise both sides in gym battles are set to this level (1-100).")
            .field("music", c.music, "Battle music of gym battles (sound id). Included: mirrortrainers:battle.mirror, battle.rival, battle.champion, battle.ranked.")

            .build();
    }

    /**
     * Clamps values read from the file: difficulty to 0-5, forceLevel to 0-100,
     * nextGymCooldownMinutes to 0-1440, and the other listed counters only to at least 0. For
     * example, difficulty 9 becomes 5 and forceLevel -3 becomes 0. A blank command or music id
     * falls back to the field default.
     */
    private MirrorConfig fixUp() {
        difficulty = Math.max(0, Math.min(5, difficulty));
        takeBackCooldownMinutes = Math.max(0, takeBackCooldownMinutes);
        defaultChallengeCooldownSeconds = Math.max(0, defaultChallengeCooldownSeconds);
        nextGymCooldownMinutes = Math.max(0, Math.min(1440, nextGymCooldownMinutes)); // cap 24h
        forceLevel = Math.max(0, Math.min(100, forceLevel));
        cloneWinDollars = Math.max(0, cloneWinDollars);
        cloneVaultMax = Math.max(0, cloneVaultMax);
        vaultCollectCooldownHours = Math.max(0, vaultCollectCooldownHours);
        winRewardCooldownMinutes = Math.max(0, winRewardCooldownMinutes);
        challengerWinDollars = Math.max(0, challengerWinDollars);
        if (dollarCommand == null || dollarCommand.isBlank()) dollarCommand = "cobbledollars give {player} {amount}";
        if (music == null || music.isBlank()) music = "mirrortrainers:battle.mirror";
        return this;
    }
}
