/*
 * Writes a ranked config and an NBT ranked save before boot, then opens the ranked screens and
 * checks their printed frames. lay is also used by BoardsRulesTest. The save's placeholders are
 * replaced with the current time and the two players' int-array ids before it is written. The
 * tests cover the own position on both boards, the history tabs and archived seasons, collecting
 * rewards and seeing the season panel only once, the ban list tabs, and ban editing by a ban
 * manager, which must survive a restart.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2507;
import net.minecraft.class_2522;

import org.junit.jupiter.api.Test;

/** J26–J30: leaderboards, history and seasons, rewards, the ban list and its editor. */
class BoardsJobsTest extends GameTest {
    /**
     * Int-array ids substituted for $P and $B in SAVE, so the "Player" and "Bob" entries belong to
     * the joined players.
     */
    static final String PLAYER = "[I;-1608632253,-450807400,-1786055591,-2146546415]";
    static final String BOB = "[I;-89793373,-1009502901,-1373905431,-442414277]";
    /** A ranked save in season 4: four players, ranked and casual history, two archived seasons, bans. */
    static final String SAVE = """
            {Season:4,SeasonStart:$NOWL,BanMgrs:[{Id:[I;1,2,3,4],Name:"Cid"}],
             Players:[
              {Id:$P,Name:"Player",Elo:800,Wins:3,Losses:1,Games:4,Best:2,Streak:1,CaW:2,CaL:2,CaB:1,
               SRw:12000,NSe:3,NEl:1300,NWi:9,NLo:4,NRk:"Bronze",NCo:"8B4513"},
              {Id:$B,Name:"Bob",Elo:800,Wins:5,Losses:2,Games:7,Best:4,CaW:2,CaL:0,CaB:2},
              {Id:[I;1,2,3,4],Name:"Cid",Elo:1200,Wins:1,Games:1,Best:1,CaW:3,CaL:5,CaB:1,Champ:1b,ChampRew:1b,CStreak:2,
               Cd:$NOWL,Ban:$NOWL,Ff:3,Rank:"Bronze",S:["a|1"],D:["b|2"],C:["c|3"],P:["say {player}"],CaS:1,BE:5L,BP:7L,Back:{X:1.5d}},
              {Id:[I;5,6,7,8],Name:"Dee",Elo:2000,Games:0,CaW:2,CaL:2,CaB:3}],
             History:[
              {Time:1700000100000L,Mode:"singles",A:$P,B:$B,AName:"Player",BName:"Bob",AElo:800,BElo:806,ADelta:30,BDelta:-24,
               Winner:0,ATeam:[{Name:"Charmander",Species:"cobblemon:charmander",Level:100}],BTeam:[{Name:"Squirtle",Species:"cobblemon:squirtle",Level:100}],Season:4},
              {Time:1700000200000L,Mode:"doubles",A:[I;1,2,3,4],B:$B,AName:"Cid",BName:"Bob",AElo:1200,BElo:800,ADelta:-20,BDelta:25,
               Winner:1,ATeam:[],BTeam:[],Season:4}],
             CHistory:[{Time:1700000300000L,Mode:"casual",A:[I;5,6,7,8],B:$P,AName:"Dee",BName:"Player",Winner:0,ATeam:[],BTeam:[]}],
             Seasons:[
              {Season:2,End:1690000000000L,Players:[{Name:"Cid",Elo:1600,Wins:8,Losses:1,Rank:"Silver",Color:"C0C0C0"}]},
              {Season:3,End:1695000000000L,Players:[{Name:"Player",Elo:1300,Wins:9,Losses:4,Rank:"Bronze",Color:"8B4513"}]}],
             Bans:["species:cobblemon:gengar","form:cobblemon:geodude#alola","move:ember","ability:torrent","item:cobblemon:leftovers","gimmick:tera"]}
            """;

    /** Lays the ranked config (one arena, singles of one, a season reward command) and the save above. */
    static void lay(Path g, String save) throws Exception {
        Files.createDirectories(g.resolve("config"));
        Files.writeString(g.resolve("config/cobblemon-multi-battle-ranked.json"), "{\"battleArenas\":[{\"world\":\"minecraft:overworld\","
                + "\"playerPositions\":[{\"x\":0,\"y\":100,\"z\":0},{\"x\":10,\"y\":100,\"z\":0}]}],\"singlesTeamSize\":1,"
                + "\"moneyCommand\":\"cobbledollars give {player}\",\"moneyLabel\":\"$\",\"seasonRewardCommand\":\"cobbledollars give {player} {amount}\"}");
        Files.createDirectories(g.resolve("world"));
        // "$NOW" is replaced first, so "$NOWL" ends up as "<millis>L". The $P and $B replacements
        // cannot clash with it.
        String s = save.replace("$NOW", String.valueOf(System.currentTimeMillis())).replace("$P", PLAYER).replace("$B", BOB);
        // The filled-in save text becomes a tag and is written to the ranked save file the game
        // loads on boot.
        class_2507.method_30614(class_2522.method_10718(s), g.resolve("world/mirrortrainers_ranked.dat"));
    }

    @Override
    protected void prepare(Path gameDir) throws Exception {
        lay(gameDir, SAVE);
    }

    /** Opens a screen by an action and prints its frame. */
    void show(String line, String screen) {
        // run clears the log, and the second run clears it again, so printed() afterwards only
        // sees the frame from the "screen" line.
        run(line);
        await("[screen] " + screen);
        run("wait 300", "screen");
    }

    @Test
    void j26BoardsShowOwnPosition() {
        show("send r_rboard", "BoardScreen");
        // Three trainers, because Dee has Games:0. Player is #3 because Bob also has 800 Elo but
        // more wins.
        assertTrue(printed("Ranked Leaderboard") && printed("3 trainers on the board"));
        assertTrue(printed("You: #3 · 800 Elo · Unranked · 3W 1L · best streak 2"));
        show("send r_cboard", "BoardScreen");
        assertTrue(printed("4 trainers on the board") && printed("#4") && printed("You: #4 · 2W 2L · 50% · best streak 1"));
    }

    @Test
    void j27HistoryOwnAllCasualAndSeasons() {
        show("send r_history", "RankedHistoryScreen");
        assertTrue(printed("WIN vs Bob") && printed("+30"));
        assertFalse(printed("Bob beat Cid"));
        // Clicks the history tab that lists every player's ranked games.
        run("click 125 32", "wait 200", "screen");
        assertTrue(printed("★ Bob beat Cid") && printed("★ Player beat Bob"));
        // Clicks the casual tab.
        run("click 370 222", "wait 200", "screen");
        assertTrue(printed("★ Dee beat Player"));
        show("send r_seasons", "RankedSeasonsScreen");
        String s3 = await("Season 3"), s2 = await("Season 2");
        // Season 3 must be printed before season 2.
        assertTrue(game.lines().indexOf(s3) < game.lines().indexOf(s2), "newest season first");
        assertTrue(printed("1300") && printed("9-4"));
    }

    @Test
    void j28RewardsClaimAndSeasonPanelOnce() {
        // Uses game.line so the log is kept: the join's delayed notice may already have printed
        // the panel, and the await still finds it.
        game.line("send r_open");   // without clearing: the join's delayed notice may have shown the panel already
        await("[screen] RankedSeasonScreen");
        show("send r_rewards", "RankedRewardsScreen");
        // "Collect 12000" comes from the laid SRw:12000, and "+7000 $" from moneyLabel "$".
        assertTrue(printed("Champion streak: 0/10") && printed("Win reward") && printed("+7000 $") && printed("Collect 12000"));
        run("click 110 222");
        await("[chat] You collected 12000 Points!");
        run("/cobbledollars query Player");
        await("Player has 12,000 CobbleDollars");
        // A second claim must not pay again: the balance stays 12,000.
        run("send r_claim", "wait 200", "/cobbledollars query Player");
        await("Player has 12,000 CobbleDollars");
        run("send r_open");
        await("[screen] RankedHomeScreen");
        // Once the season panel has been shown, r_open goes to the home screen.
        assertFalse(printed("RankedSeasonScreen"));
    }

    @Test
    void j29BanlistTabsAndNoBagNote() {
        show("send r_banlist", "RankedBanlistScreen");
        // Species and form bans are counted together: Gengar and Alolan Geodude make "Pokémon
        // (2)".
        for (String t : new String[]{"Pokémon (2)", "Moves (1)", "Abilities (1)", "Items (1)", "Gimmicks (1)",
                "Gengar", "Bag items can't be used in ranked."})
            assertTrue(printed(t), t);
        run("click 120 27", "wait 200", "screen");
        assertTrue(printed("Ember") && printed("PWR 40"));
        run("click 195 27", "wait 200", "screen");
        assertTrue(printed("Torrent"));
        run("click 360 27", "wait 200", "screen");
        assertTrue(printed("Terastal"));
    }

    @Test
    void j30EditBansForManagersOnlyAndKeepThem() throws Exception {
        run("join Bob", "as Bob", "send r_bans");
        await("[actionbar Bob] You don't have permission to do that.");
        // Player makes Bob a ban manager, after which Bob gets the r_bans payload instead of a
        // refusal.
        run("as Player", "send admin_banmgr {Player:\"faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b\",Add:1b}", "as Bob", "send r_bans");
        await("[to Bob] r_bans {Bans:[");
        run("as Player", "pokemon charmander 20");
        // Takes the 36-character id from the "gave" line.
        String id = await("gave Charmander").replaceAll(".*id=([0-9a-f-]{36}).*", "$1");
        // The first toggle removes the laid ember ban so the team can be saved. The second toggle
        // bans ember again, so joining the queue rejects the team.
        run("send r_ban_toggle {Key:\"move:ember\"}", "send r_save_team {Mode:\"singles\",Ids:[\"" + id + "\"]}",
                "send r_ban_toggle {Key:\"move:ember\"}", "send r_join {Mode:\"singles\"}");
        await("[actionbar] Charmander: move Ember is banned");
        run("give minecraft:diamond", "send r_ban_hand");
        await("Diamond is now banned in ranked.");
        show("send r_bans", "RankedBanScreen");
        // Seven bans: the six laid, with ember removed and added again, plus the diamond.
        assertTrue(printed("Edit Ranked Bans") && printed("7 banned"));
        game.shutdown();
        game = host.Main.boot(dir);
        run("join Bob", "as Bob", "send r_banlist");
        // After the restart, ember is stored after the laid bans, with the diamond after it.
        assertTrue(await("[to Bob] r_banlist").contains("\"move:ember\",\"item:minecraft:diamond\"]"));
        run("send r_ban_clear");
        assertTrue(await("[to Bob] r_bans").contains("Bans:[]"));
    }
}
