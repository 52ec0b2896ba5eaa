package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The server operator's jobs (J13–J19), driven through the Admin screen with clicks at the
 * positions its `screen` lines show (GUI 427×240), or through commands. Bob joins as a non-op.
 */
class AdminJobsTest extends GameTest {
    static final String BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b", PLAYER = "a01e3843-e521-3998-958a-f459800e4d11";
    private static final Pattern GAVE = Pattern.compile("id=([0-9a-f-]{36}) to (\\w+)");
    private String test;
    /** Names the running test before the game boots, so prepare() can lay that test's files. */
    @RegisterExtension
    final BeforeEachCallback naming = ctx -> test = ctx.getRequiredTestMethod().getName();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream out;

    /** One arena, one-Pokémon singles, a start Elo of 600; J17/J19 start from a ranked save; the log is kept. */
    @Override
    protected void prepare(Path g) throws Exception {
        out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { log.write(b); out.write(b); }
        }, true));
        Files.createDirectories(g.resolve("config"));
        if (test.startsWith("j13")) {
            Files.writeString(g.resolve("config/mirrortrainers.json"), "{\"difficulty\": 9, \"gymEnabled\": true}");
            return;
        }
        Files.writeString(g.resolve("config/cobblemon-multi-battle-ranked.json"), "{\"initialElo\": 600, \"singlesTeamSize\": 1, \"moneyCommand\": \"cobbledollars give {player}\", \"moneyLabel\": \"$\","
                + " \"battleArenas\": [{\"world\": \"minecraft:overworld\", \"playerPositions\": [{\"x\": 10, \"y\": 64, \"z\": 0}, {\"x\": 10, \"y\": 64, \"z\": 10}]}]}");
        if (test.startsWith("j17") || test.startsWith("j19")) {
            class_2499 ps = new class_2499();
            ps.add(player(BOB, "Bob", 1600, 2, 1, "Silver", System.currentTimeMillis() + 3_600_000L));
            ps.add(player(PLAYER, "Player", 900, 0, 1, "Unranked", 0));
            class_2487 root = new class_2487();
            root.method_10566("Players", ps);
            root.method_10544("SeasonStart", System.currentTimeMillis());
            root.method_10569("Season", 4);
            Files.createDirectories(g.resolve("world"));
            class_2507.method_30614(root, g.resolve("world/mirrortrainers_ranked.dat"));
        }
    }

    private static class_2487 player(String id, String name, int elo, int wins, int losses, String rank, long ban) {
        class_2487 c = new class_2487();
        c.method_25927("Id", UUID.fromString(id));
        c.method_10582("Name", name);
        c.method_10569("Elo", elo);
        c.method_10569("Wins", wins);
        c.method_10569("Losses", losses);
        c.method_10569("Games", wins + losses);
        c.method_10582("Rank", rank);
        c.method_10544("Ban", ban);
        return c;
    }

    @AfterEach
    void restoreOut() {
        System.setOut(out);
    }

    @Test
    void j13CheckReloadConfigFilesAndRedirect() throws Exception {
        assertTrue(log.toString().contains("WARN Mirror Trainers - [setup check] Ranked: no battleArenas set"), "setup check at start");
        Path main = dir.resolve("config/cobblemon-multi-battle.json"), ranked = dir.resolve("config/cobblemon-multi-battle-ranked.json");
        assertFalse(Files.exists(dir.resolve("config/mirrortrainers.json")));
        String m = Files.readString(main);
        assertTrue(m.contains("// Clone strength: 0 = random moves") && m.contains("\"difficulty\": 5,") && m.contains("\"cloneVaultMax\": 100000,"), m);
        assertTrue(Files.readString(ranked).contains("// MODULE SWITCH (default true)"));
        Files.writeString(main, m.replace("\"gymEnabled\": true", "\"gymEnabled\": false"));
        Files.writeString(ranked, "{\"rankedEnabled\": true, \"turnTimerSeconds\": 45, \"moneyCommand\": \"eco give {player}\", \"moneyLabel\": \"$\","
                + " \"rewardItem\": \"cobblemon:nope\", \"battleArenas\": [{\"world\": \"minecraft:nowhere\", \"playerPositions\": [{}, {}]},"
                + " {\"world\": \"minecraft:overworld\", \"playerPositions\": [{}]}, {\"world\": \"minecraft:the_nether\", \"playerPositions\": [{}, {}]}]}");
        List<String> o = run("join Bob", "/multibattle reload", "/mirrortrainers check");
        assertTrue(o.contains("[to Bob] modules {Gyms:0b,Builder:1b,Ranked:1b,Op:0b}") && o.contains("[chat] Mirror Trainers config reloaded."), o::toString);
        assertTrue(Files.readString(ranked).contains("\"turnTimerSeconds\": 45,"));
        int at = o.indexOf("[chat] Modules: Player Gyms OFF, Team Builder ON, Ranked ON.");
        assertEquals(List.of("[chat] Player Gyms are DISABLED in the config; free first Mirror: ON.",
                "[chat] Ranked arena #1: world 'minecraft:nowhere' does not exist on this server.",
                "[chat] Ranked arena #2: needs 2 player positions.",
                "[chat] Ranked arena #3 (minecraft:the_nether) is set.",
                "[chat] Ranked rewardItem 'cobblemon:nope' is not an item on this server - the rank reward items would fail. Change rewardItem in the ranked config.",
                "[chat] Money rewards use your custom command: eco give {player} <amount>."), o.subList(at + 1, at + 7));
        o = run("as Bob", "/multibattle check", "/mirrortrainers reload");
        assertEquals(2, o.stream().filter(l -> l.startsWith("[chat Bob] Unknown or incomplete command")).count(), o::toString);
        assertFalse(o.stream().anyMatch(l -> l.contains("Modules:") || l.contains("reloaded")));
    }

    @Test
    void j14ManageGymsFromTheGymsTab() {
        bobsGym();
        open();
        List<String> o = run("click 350 50", "type fir", "screen");
        assertTrue(has(o, "Bob") && !has(o, "Water") && has(o, "1 / 2 fir"), o::toString);
        run("key backspace", "key backspace", "key backspace", "click 103 50");  // chip "off": none yet
        assertTrue(has(run("screen"), "No gyms found."));
        run("click 19 50");
        assertTrue(has(run("click 401 66"), "[screen] ConfirmScreen"));       // Bob's pill: off asks first
        o = run("click 103 184", "screen", "interact Bob's");
        assertTrue(has(o, "1off") && has(o, "397,66 OFF") && o.contains("[actionbar] This gym is closed."), o::toString);
        run("click 31 209", "click 160 209", "key end", "key backspace", "key backspace", "key backspace", "key backspace", "type 30", "click 197 209");
        assertTrue(has(run("screen"), "⏱30s"));                                   // all on, 30 s for every gym
        run("interact Bob's", "battle win Player");
        assertTrue(run("interact Bob's").stream().anyMatch(l -> l.matches("\\[actionbar] You can challenge this gym again in (29|30) seconds\\.")), "30 s hold");
        o = run("click 34 80", "click 34 134");                                   // Player's gym: detail, empty hand
        assertTrue(o.contains("[actionbar] You have nothing in your hand."), o::toString);
        run("give minecraft:diamond 3", "hold 0", "click 34 134", "click 100 152", "type /give {player} minecraft:emerald 1", "click 353 152",
                "click 13 179", "key end", "key backspace", "key backspace", "type 99999999", "click 81 179");
        o = run("screen");
        assertTrue(has(o, "★ 3x Diamond") && has(o, "13,179 604800"), o::toString);
        o = run("click 160 134", "screen", "click 136 209", "click 103 184", "screen");
        assertTrue(has(o, "☆ –") && has(o, "Water · not placed"), o::toString);
        run("hold 1", "use");                                                      // the mirror came back
        await("[screen] MainScreen");
        // Bob's gym while Bob is away: the mirror is owed until he is back.
        run("leave Bob");
        open();
        run("click 343 209", "click 34 63", "click 136 209", "click 103 184", "join Bob");
        await("[chat Bob] Your gym was removed by an admin. You got your Battle Mirror back.");
    }

    @Test
    void j15SettingsTextsAndModules() throws Exception {
        run("join Bob");
        open();
        run("click 126 35", "click 389 157", "click 389 157 shift", "click 389 157 shift ctrl");
        assertTrue(has(run("screen"), ",157 100"), "0 +5 +50 +500 stops at 100");
        run("click 329 157 shift", "click 386 82");
        String m = Files.readString(dir.resolve("config/cobblemon-multi-battle.json"));
        assertTrue(m.contains("\"forceLevel\": 50,") && m.contains("\"welcomeMirror\": true,"), m);
        run("click 184 35", "click 389 120 ctrl");
        String r = Files.readString(dir.resolve("config/cobblemon-multi-battle-ranked.json"));
        assertTrue(r.contains("\"turnTimerSeconds\": 160,") && !m.contains("turnTimerSeconds"), r);
        for (int i = 0; i < 20; i++) run("scroll 200 120 -1");
        assertTrue(has(run("click 233 170"), "[screen] TextPromptScreen"));       // reward item id
        List<String> o = run("key end", "type _nope", "click 336 151");
        assertTrue(o.contains("[actionbar] That text is not allowed.") && has(o, "[screen] AdminScreen"), o::toString);
        run("click 233 170", "key end");
        for (int i = 0; i < 20; i++) run("key backspace");
        run("type minecraft:diamond", "key enter");
        r = Files.readString(dir.resolve("config/cobblemon-multi-battle-ranked.json"));
        assertTrue(r.contains("\"rewardItem\": \"minecraft:diamond\",") && r.contains("\"give {player} minecraft:diamond 1\"") && !r.contains("rare_candy"), r);
        o = run("click 377 20", "click 200 75");
        assertTrue(o.contains("[to Bob] modules {Gyms:0b,Builder:1b,Ranked:1b,Op:0b}"), o::toString);
        assertTrue(Files.readString(dir.resolve("config/cobblemon-multi-battle.json")).contains("\"gymEnabled\": false"));
        run("key escape", "key key.mirrortrainers.gyms");
        await("[screen] HubScreen");
        assertTrue(has(run("screen"), "Turned off by an admin"));
    }

    @Test
    void j16EmergencyStopForGymsAndRanked() {
        bobsGym();
        String c = gave("Bob", "charmander");
        run("as Bob", "send r_save_team {Mode:\"singles\",Ids:[\"" + c + "\"]}", "send r_join {Mode:\"singles\"}", "as Player");
        open();
        List<String> o = run("click 126 35", "click 40 52", "interact Bob's");
        assertTrue(o.contains("[chat Bob] Emergency stop: Gym battles turned off by an admin.") && o.contains("[chat] Emergency stop: Gym battles turned off by an admin.")
                && o.contains("[actionbar] Gym battles are turned off right now."), o::toString);
        assertTrue(run("click 40 52").contains("[chat Bob] Gym battles turned back on."));
        assertTrue(run("interact Bob's").stream().anyMatch(l -> l.startsWith("[showdown] |start")));
        o = run("click 184 35", "click 40 52", "wait 200");
        assertTrue(o.contains("[chat Bob] Emergency stop: Ranked turned off by an admin.") && o.contains("[chat Bob] Ranked is paused right now."), o::toString);
        o = run("as Bob", "send r_join {Mode:\"singles\"}", "send r_open");
        assertTrue(o.contains("[actionbar Bob] Ranked is paused right now.") && has(o, "InQueue:0b"), o::toString);
        run("as Player", "click 40 52", "as Bob");
        assertTrue(has(run("send r_join {Mode:\"singles\"}"), "joined the Singles queue"));
    }

    @Test
    void j17EloBansChampionAndBanManagers() {
        run("join Bob");
        assertTrue(has(run("as Bob", "send r_join {Mode:\"singles\"}", "as Player"), "[actionbar Bob] You are banned from ranked"));
        open();
        run("click 308 35", "click 60 78", "click 20 209", "key end");
        for (int i = 0; i < 4; i++) run("key backspace");
        List<String> o = run("type 1200", "click 66 209", "click 174 209", "click 121 209", "console lp user Bob meta info");
        assertTrue(o.containsAll(List.of("[chat Bob] An admin set your Elo to 1200.", "[chat Bob] Your rank is now Bronze!", "[chat Bob] An admin set your Elo to 1700.",
                "[chat Bob] Your rank is now Silver!", "[chat Bob] An admin set your Elo to 1600.", "[console] [LP] Bob has suffix \"&r &#C0C0C0&l[Silver]\"")), o::toString);
        o = run("click 206 209", "as Bob", "send r_join {Mode:\"singles\"}", "as Player");
        assertTrue(o.contains("[chat Bob] Your ranked ban was lifted.") && !has(o, "banned from ranked"), o::toString);
        o = run("click 243 209", "console lp user Bob meta info", "screen");
        assertTrue(o.contains("[chat Bob] You are the new Champion!") && has(o, "[LP] Bob has suffix \"&r <gradient:#FF0000:#FF00FF:#00FFFF><b>[Champion]")
                && has(o, "3500 Elo · Champion"), o::toString);
        assertTrue(run("click 60 78", "click 94 209").contains("[chat Bob] An admin set your Elo to 3000."));
        assertTrue(has(run("screen"), "3000 Elo · Diamond"), "the title goes below the top rank");
        assertTrue(has(run("as Bob", "send r_bans"), "[actionbar Bob] You don't have permission to do that."));
        o = run("as Player", "click 254 35", "click 60 78", "as Bob", "send r_bans");
        assertTrue(o.contains("[chat Bob] You can now manage the ranked banlist.") && has(o, "[to Bob] r_bans {Bans:[],Op:1b}"), o::toString);
        o = run("as Player", "click 221 64", "as Bob", "send r_bans");
        assertTrue(has(o, "[chat Bob] You can no longer") && has(o, "[actionbar Bob] You don't have permission"), o::toString);
    }

    @Test
    void j18PreviewTheCinematics() {
        open();
        assertTrue(run("click 24 20", "click 381 49", "click 240 70").contains("[actionbar] You need at least one Pokémon in your party."));
        assertTrue(run("click 332 49", "click 240 150").contains("[actionbar] You need at least one Pokémon in your party."));
        run("pokemon charmander 30", "pokemon squirtle 30");
        String[][] rows = {{"332", "70", "RankedResultScreen"}, {"332", "96", "RankedResultScreen"}, {"332", "123", "RankedIntroScreen"},
                {"332", "150", "RankedSpectateScreen"}, {"332", "176", "RankedSpectateScreen"}, {"381", "70", "CasualIntroScreen"},
                {"381", "96", "CasualResultScreen"}, {"381", "123", "CasualResultScreen"}, {"381", "150", "CasualResultScreen"}};
        for (String[] r : rows) {
            open();
            run("click " + r[0] + " 49", "click 240 " + r[1]);
            await("[screen] " + r[2]);
            run("wait 300");
        }
        assertTrue(has(run("wait 1200", "screen"), "DRAW"));
        assertFalse(printed("[client] error"), game.lines()::toString);
        open();
        assertTrue(has(run("click 308 35", "screen"), "600 Elo · Unranked"), "nothing stored");
    }

    @Test
    void j19EndAndResetSeasons() {
        run("join Bob");
        assertTrue(has(run("console lp user Bob meta info"), "[Silver]"));
        List<String> o = run("/multibattle season end", "console lp user Bob meta info", "as Bob", "send r_seasons", "send r_open");
        assertTrue(o.containsAll(List.of("[chat] Season 4 has ended! Open the ranked menu to see your reward.", "[chat Bob] Season 4 has ended! Open the ranked menu to see your reward.",
                "[chat] Ranked season ended.", "[console] [LP] Bob has suffix (none)")), o::toString);
        assertTrue(has(o, "[to Bob] r_season {Season:4,Rank:\"Silver\",Color:\"C0C0C0\",Elo:1600,Wins:2,Losses:1,Reward:15000,Label:\"Points\",NextSeason:5,StartElo:600}"), o::toString);
        assertTrue(has(o, "Players:[{Name:\"Bob\",Elo:1600,Wins:2,Losses:1,Rank:\"Silver\"") && has(o, "Current:5}"), o::toString);
        assertTrue(has(o, "[to Bob] r_home {Elo:600,Rank:\"Unranked\"") && has(o, "Season:5,"), o::toString);
        await("[screen] RankedSeasonScreen");
        assertTrue(has(run("screen"), "Season 4 is over!"));
        run("as Player");
        open();
        assertTrue(has(run("click 184 35", "click 356 52 shift", "screen"), "End 6 seasons"));
        o = run("click 370 52", "click 340 52", "as Bob", "send r_seasons");          // End, then Sure
        assertTrue(o.contains("[chat Bob] Season 5 has ended! Open the ranked menu to see your reward.") && has(o, "Current:11}"), o::toString);
        o = run("as Player", "/multibattle season reset", "as Bob", "send r_seasons");
        assertTrue(o.contains("[chat] Ranked reset: season 1, all Elo and history cleared.") && has(o, "[to Bob] r_seasons {Seasons:[],Current:1}"), o::toString);
    }

    // ---- helpers ----

    /** Bob places a Fire gym; Player places a Water gym (both with one party Pokémon). */
    private void bobsGym() {
        run("join Bob", "as Bob", "give mirrortrainers:battle_mirror", "pokemon charmander 20", "hold 0", "send pick_type {Type:\"fire\"}", "send mirror_party",
                "useon 5 64 5", "as Player", "/multibattle give Player", "pokemon squirtle 20", "hold 0", "send pick_type {Type:\"water\"}", "send mirror_party", "useon 9 64 5");
        assertTrue(printed("[actionbar Bob] Your gym is placed!") && printed("[actionbar] Your gym is placed!"));
    }

    private void open() {
        run("send admin_open");
        await("[screen] AdminScreen");
    }

    /** Gives the player a level-20 Pokémon and returns its id. */
    private String gave(String who, String species) {
        for (String l : run("as " + who, "pokemon " + species + " 20", "as Player")) {
            Matcher m = GAVE.matcher(l);
            if (m.find() && m.group(2).equals(who)) return m.group(1);
        }
        throw new AssertionError("no " + species + " for " + who);
    }
}
