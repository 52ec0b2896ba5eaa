/*
 * End-to-end tests drive a running game through console lines to check ranked and casual play:
 * team saving and validation, queueing and arena placement, the turn timer, forfeit results with
 * Elo and rewards, casual records and cooldowns, and muted advancements. RankedGame writes the
 * ranked config into the game directory in prepare, before the game starts. It then offers helpers
 * that give Pokémon, save teams, start matches and poll printed lines or the screen listing. The
 * helpers share the joined list, so a player's first join must go through give, teams or
 * startMatch; reconfigure rewrites the file and reloads it mid-test.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Ranked and casual play (J20–J25): several players, one arena laid into the ranked config before the start. */
class RankedJobsTest extends RankedGame {

    @Test
    void j20HomeShowsStandingTeamAndRefreshesItself() {
        // give returns one id per species in order, and singlesTeamSize is 1, so a single id makes
        // a valid ranked team.
        String c = give("Player", "charmander").get(0);
        run("send r_save_team {Mode:\"singles\",Ids:[\"" + c + "\"]}", "send r_join {Mode:\"singles\"}");
        String home = awaitScreen("Singles queue");
        assertTrue(home.contains("Unranked") && home.contains("Next: Bronze at 1000 Elo") && home.contains("Charmander"), home);
        // Another op bans the team's species: the open home asks again by itself and shows why the team is invalid.
        run("join Bob op", "as Bob", "send r_ban_toggle {Key:\"species:cobblemon:charmander\"}", "as Player");
        // No screen is reopened here, so the ban text can only appear if the open home screen
        // refreshes itself.
        assertTrue(awaitScreen("Charmander: species is banned").contains("RankedHomeScreen"));
    }

    @Test
    void j21TeamScreenMarksIllegalCandidatesAndSavesBySize() {
        // The ids keep the order of the species: index 0 is Charmander, 1 is Squirtle and 2 is
        // Pikachu.
        List<String> id = give("Player", "charmander", "squirtle", "pikachu");
        run("send r_ban_toggle {Key:\"species:cobblemon:pikachu\"}", "send r_team {Mode:\"singles\"}");
        String team = awaitScreen("species is banned");
        assertTrue(team.contains("Squirtle") && team.contains("species is banned"), team);
        // Two ids for singles, whose size is 1, give the wrong-count message before any ban check.
        assertTrue(run(save("singles", id.get(0), id.get(1))).contains("[actionbar] Your team has the wrong number of Pokémon."));
        assertTrue(run(save("singles", id.get(2))).contains("[actionbar] Pikachu: species is banned"));
        // Casual takes 1…max and knows no bans; ranked takes exactly the size.
        assertFalse(run(save("casual", id.get(0), id.get(2))).stream().anyMatch(l -> l.startsWith("[actionbar]")));
        run(save("singles", id.get(0)));
        assertTrue(awaitScreen("Team of 2 ready").contains("Charmander"));
        // Without teamAutoUpdate a changed Pokémon drops out of the saved team.
        reconfigure("\"teamAutoUpdate\":false");
        // With teamAutoUpdate false, changing a party member's level makes it drop out of the
        // saved team, so the ready count falls from 2 to 1.
        run("party level 1 30", "send r_open");
        assertFalse(awaitScreen("Team of 1 ready").contains("Charmander"));
        assertTrue(run("send r_join {Mode:\"singles\"}").contains("[actionbar] Your team doesn't have enough Pokémon."));
    }

    @Test
    void j22QueuePairsTwoPlayersFacingEachOtherFrozenThenBattle() {
        // teams joins Bob, gives Player Charmander and Bob Pikachu, and leaves Player acting.
        teams("singles");
        run("as Player", "send r_join {Mode:\"singles\"}");
        await("[chat] [Ranked] Player [Unranked · 500 Elo] joined the Singles queue (1 waiting)");
        assertTrue(run("send r_join {Mode:\"singles\"}").contains("[actionbar] You are already in the queue."));
        // Without the broadcast a queued player is told on the action bar.
        assertTrue(has(run("send admin_set {Key:\"broadcastQueue\",Val:0.0d}", "as Bob", "send r_join {Mode:\"singles\"}"),
                "[actionbar Bob] You joined the ranked queue."));
        assertTrue(await("[to Bob] r_intro").contains("Name:\"Player\""));
        await("[screen] RankedIntroScreen");
        // Normalising "yaw -0.0" to "yaw 0.0" keeps the check independent of the sign of zero.
        List<String> at = run("entities").stream().map(l -> l.replace("yaw -0.0", "yaw 0.0")).toList();
        // The positions come from arena(0): Player stands at z 0 and Bob at z 10, with yaws that
        // face each other, and both are frozen by effects until the battle starts.
        assertTrue(has(at, "'Player' minecraft:overworld 10.00 64.00 0.00 yaw 0.0 effects minecraft:slowness,minecraft:jump_boost,minecraft:resistance"), at::toString);
        assertTrue(has(at, "'Bob' minecraft:overworld 10.00 64.00 10.00 yaw -180.0 effects"), at::toString);
        // The 16 s wait covers the intro freeze before the first turn.
        awaitFor("[showdown] |turn|1", 16000);
        assertFalse(has(run("entities"), "effects"));
    }

    @Test
    void j23TurnTimerSkipsIdleTurnBagRefusedClausesWhenBanned() {
        // Banning both gimmicks should make Showdown announce the matching clauses as rules.
        run("send r_ban_toggle {Key:\"gimmick:tera\"}", "send r_ban_toggle {Key:\"gimmick:dynamax\"}");
        startMatch("singles");
        assertTrue(printed("[showdown] |rule|Dynamax Clause") && printed("[showdown] |rule|Terastal Clause"));
        // The pattern matches a HUD text line of two comma-separated numbers and a seconds count,
        // while no screen is open.
        assertTrue(awaitScreen(Pattern.compile("\\[text] \\d+,\\d+ \\d+s\n")).contains("[screen] none"));   // the HUD countdown
        assertTrue(run("battle choose Player bag potion").contains("[battle] invalid choice for p1a: bagitem potion"));
        run("battle choose Player ember");
        // Bob never chooses, and turnTimerSeconds is 10, so 12 s leaves room for the skip.
        awaitFor("[actionbar Bob] You took too long. Your turn was skipped.", 12000);
        await("[showdown] |turn|2");
        // With blockBagItems off the bag works again in ranked.
        run("send admin_set {Key:\"blockBagItems\",Val:0.0d}");
        assertTrue(run("battle choose Player bag potion").contains("[battle] Player chose bagitem potion"));
    }

    @Test
    void j24ForfeitGivesEloRankRewardsBanCooldownHistoryAndReturn() {
        // At 990, Player is 10 below Bronze at 1000, so a win crosses into Bronze.
        run("as Player", "send admin_elo {Player:\"" + uuid("Player") + "\",Elo:990}");
        teams("singles");
        // Moving Bob away from the arena lets the final check see him returned to 3 70 3.
        run("as Bob", "tp 3 70 3");
        startMatch("singles");
        run("battle forfeit Bob");
        // 990 + 32 = 1022 for Player, and 500 − 3 = 497 for Bob.
        await("[chat] You won! +32 Elo (now 1022).");
        await("[chat Bob] You lost. -3 Elo (now 497).");
        await("[chat Bob] You left the match. You are banned from ranked for a while.");
        await("[chat] [Ranked] Player [Unranked · 990 → 1022 Elo] defeated Bob [Unranked · 500 → 497 Elo] (forfeit)");
        await("[chat] Your rank is now Bronze!");
        await("[screen] RankedResultScreen");
        // Penalty:1 marks Bob's loss as a forfeit.
        assertTrue(await("[to Bob] r_result").contains("Won:0b,Penalty:1,From:500,To:497"));
        List<String> out = run("/lp user Player meta info", "/cobbledollars query Player", "as Bob", "send r_join {Mode:\"singles\"}",
                "as Player", "send r_join {Mode:\"singles\"}", "as Bob", "send r_history");
        // The suffix and the CobbleDollars balance check the rank reward and the money paid
        // through moneyCommand.
        assertTrue(has(out, "[LP] Player has suffix \"&r &#8B4513&l[Bronze]\"") && has(out, "Player has 7,000 CobbleDollars"), out::toString);
        // Bob, the leaver, gets the ban message; Player, the winner, only gets the cooldownMinutes
        // wait.
        assertTrue(has(out, "[actionbar Bob] You are banned from ranked for ") && has(out, "[actionbar] You can queue again in "), out::toString);
        assertTrue(has(out, "[to Bob] r_history {Entries:[{") && has(out, "MyName:\"Bob\",Opp:\"Player\",MyElo:500,OppElo:990,Delta:-3,Won:0b"), out::toString);
        // Polls "entities" every 250 ms for up to 17 s until Bob is back where he stood before the
        // match.
        awaitFor("'Bob' minecraft:overworld 3.00 70.00 3.00", 17000, "entities");
    }

    @Test
    void j25CasualMatchWithoutEloKeepsCasualRecordAndCooldown() {
        // A 60 s casual cooldown makes the later "0:5" check mean 50–59 s left; with forced levels
        // off, the Pokémon keep level 20.
        reconfigure("\"casualCooldownSeconds\":60,\"casualForceLevel\":false");
        teams("casual");
        run("as Bob", "tp 3 70 3");
        startMatch("casual");
        assertTrue(printed("[to Bob] c_intro {Name:\"Player\"") && !printed("r_intro") && !printed("|rule|"));
        // give creates level 20 Pokémon, so L20 shows that casual leaves their levels unchanged.
        assertTrue(printed("|Charmander, L20|") && printed("|Pikachu, L20|"), "casual keeps the own levels");
        assertTrue(run("battle choose Player bag potion").contains("[battle] Player chose bagitem potion"));
        run("battle win Bob");
        assertTrue(await("[to Bob] c_result").contains("Draw:0b,Won:1b"));
        await("[screen] CasualResultScreen");
        assertFalse(printed("Elo"));
        List<String> out = run("send r_join {Mode:\"casual\"}", "as Bob", "send r_open", "send r_history");
        assertTrue(has(out, "[actionbar] You can join casual again in 0:5"), out::toString);
        // The casual win lands in CW and CEntries, while Elo stays at the starting 500 and the
        // entry carries zero Elo values.
        assertTrue(has(out, "Elo:500,") && has(out, "CW:1,CL:0") && has(out, "CEntries:[{") && has(out, "Opp:\"Player\",MyElo:0,OppElo:0,Delta:0,Won:1b"), out::toString);
        awaitFor("'Bob' minecraft:overworld 3.00 70.00 3.00", 11000, "entities");
    }

    @Test
    void advancementsAreMutedDuringAMatchAndTenSecondsAfterItsEnd() {
        teams("casual");
        // Outside a match, advancements are announced normally.
        run("as Bob", "advance story/root");
        await("[chat] Bob completed the advancement [story/root]");
        run("as Player", "send r_join {Mode:\"casual\"}", "as Bob", "send r_join {Mode:\"casual\"}");
        await("[to Bob] c_intro");
        // Once c_intro is sent, the players are paired and announcements are already muted.
        assertFalse(has(run("advance story/mine_stone"), "completed the advancement"));
        awaitFor("[showdown] |turn|1", 12000);
        assertFalse(has(run("battle win Bob", "advance story/smelt_iron", "wait 2000"), "completed the advancement"));
        // The 2 s and 8.5 s waits add up to 10.5 s after the win, just past the ten-second mute.
        run("wait 8500");
        assertTrue(run("advance story/upgrade_tools").contains("[chat] Bob completed the advancement [story/upgrade_tools]"));
    }
}

/** A game with the ranked config (one arena, singles of 1, doubles of 2, 10 s turns) and the helpers of the ranked tests. */
abstract class RankedGame extends GameTest {
    /**
     * Group 1 captures the new Pokémon's id and group 2 the receiving player.
     */
    private static final Pattern GAVE = Pattern.compile("\\[cobblemon\\] gave .* id=(\\S+) to (\\S+)");

    @Override
    protected void prepare(Path gameDir) throws Exception {
        // An empty extra yields the default config with the single arena at z 0.
        config(gameDir, "");
    }

    static void config(Path gameDir, String extra) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // If extra names battleArenas, it replaces the arena list entirely; otherwise arena(0)
        // comes first and extra follows after a comma. For example, extra "teamAutoUpdate":false
        // gives …"battleArenas":[…],"teamAutoUpdate":false}.
        Files.writeString(gameDir.resolve("config/cobblemon-multi-battle-ranked.json"), "// test\n{\"rankedEnabled\":true,\"turnTimerSeconds\":10,"
                + "\"singlesTeamSize\":1,\"doublesTeamSize\":2,\"cooldownMinutes\":1,\"moneyCommand\":\"cobbledollars give {player}\",\"moneyLabel\":\"$\","
                + (extra.contains("battleArenas") ? extra : "\"battleArenas\":[" + arena(0) + "]" + (extra.isEmpty() ? "" : "," + extra)) + "}");
    }

    static String arena(int z) {
        // Two standing spots 10 blocks apart along z.
        return "{\"world\":\"minecraft:overworld\",\"playerPositions\":[{\"x\":10,\"y\":64,\"z\":" + z + "},{\"x\":10,\"y\":64,\"z\":" + (z + 10) + "}]}";
    }

    /** Rewrites the ranked config with more keys (battleArenas among them replaces the one arena) and reloads it as the op Player. */
    void reconfigure(String extra) {
        // Wraps the checked exception so callers need no throws clause.
        try { config(dir, extra); } catch (Exception e) { throw new IllegalStateException(e); }
        // The reload is issued as the op Player, and Player stays the acting player afterwards.
        assertTrue(run("as Player", "/multibattle reload").contains("[chat] Mirror Trainers config reloaded."));
    }

    /** Gives the player (joining first if needed) Pokémon at level 20 and returns their ids. */
    List<String> give(String who, String... species) {
        // Player is always present; any other name is joined once, as recorded by printedEver.
        if (!who.equals("Player") && !printedEver(who)) run("join " + who);
        List<String> lines = new ArrayList<>(List.of("as " + who));
        for (String s : species) lines.add("pokemon " + s + " 20");
        List<String> ids = new ArrayList<>();
        for (String l : run(lines.toArray(String[]::new))) {
            Matcher m = GAVE.matcher(l);
            // Requiring group 2 to equal who ignores give lines meant for other players.
            if (m.find() && m.group(2).equals(who)) ids.add(m.group(1));
        }
        // Fails unless every requested species produced an id.
        assertEquals(species.length, ids.size());
        return ids;
    }

    /**
     * JUnit makes a new instance per test method by default, so this list starts empty in each
     * test.
     */
    private final List<String> joined = new ArrayList<>();

    /**
     * Returns false and records the name on its first call for a name, then returns true on every
     * later call.
     */
    private boolean printedEver(String who) {
        if (joined.contains(who)) return true;
        joined.add(who);
        return false;
    }

    static String save(String mode, String... ids) {
        // save("singles", "a", "b") yields send r_save_team {Mode:"singles",Ids:["a","b"]}.
        return "send r_save_team {Mode:\"" + mode + "\",Ids:[\"" + String.join("\",\"", ids) + "\"]}";
    }

    /** Player (Charmander) and Bob (Pikachu) save a team of one for the mode; Player acts afterwards. */
    void teams(String mode) {
        run("as Player", save(mode, give("Player", "charmander").get(0)));
        run("as Bob", save(mode, give("Bob", "pikachu").get(0)), "as Player");
    }

    /** Both queue for the mode, are paired and the battle reaches its first turn. */
    void startMatch(String mode) {
        // Teams are created only if Bob has not joined yet, so a test that saved its own teams
        // keeps them.
        if (!joined.contains("Bob")) teams(mode);
        run("as Player", "send r_join {Mode:\"" + mode + "\"}", "as Bob", "send r_join {Mode:\"" + mode + "\"}", "as Player");
        awaitFor("[showdown] |turn|1", 16000);
    }

    String uuid(String name) {
        // Returns the second space-separated token of the first entity line that contains the
        // quoted name.
        for (String l : run("entities")) if (l.contains("'" + name + "'")) return l.split(" ")[1];
        fail("no entity " + name);
        // fail always throws, so this return only satisfies the compiler.
        return null;
    }

    /** Waits up to ms for a printed line with the text (running the console line each 250 ms when given). */
    String awaitFor(String text, long ms, String... poll) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // The poll commands are sent on every pass, then all lines from game.lines() are
            // scanned for the text.
            for (String p : poll) game.line(p);
            for (String l : game.lines()) if (l.contains(text)) return l;
            // Polling passes sleep 250 ms between console commands; plain waits recheck every 20
            // ms.
            try { Thread.sleep(poll.length > 0 ? 250 : 20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        fail("no line with \"" + text + "\" in " + game.lines());
        return null;
    }

    String screenNow() {
        return String.join("\n", run("screen"));
    }

    /** Waits up to 8 s until the open screen (or the HUD) draws the text; returns the whole screen listing. */
    String awaitScreen(String text) {
        // Quoting the text makes it match literally, not as a regex.
        return awaitScreen(Pattern.compile(Pattern.quote(text)));
    }

    String awaitScreen(Pattern text) {
        long end = System.currentTimeMillis() + 8000;
        String s = "";
        while (System.currentTimeMillis() < end) {
            // The trailing newline lets patterns ending in \n, such as the HUD countdown pattern,
            // match the last listed line.
            s = screenNow() + "\n";
            if (text.matcher(s).find()) return s;
            try { Thread.sleep(200); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        // The message shows the last listing seen, to help diagnose the timeout.
        fail("the screen never showed \"" + text + "\":\n" + s);
        return null;
    }
}
