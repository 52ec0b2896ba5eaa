/*
 * Drives the gym jobs J1 to J12 through console lines. Each test creates players, mirrors, gym
 * types and teams, places clones and fights them, then checks actionbar and chat lines, screens
 * and entity listings. prepare writes a config with no cooldowns and force level 50, plus a slim
 * skin for Bob that the skin test uses. gym() is the common setup: it leaves a placed clone for
 * the named player and switches back to Player. Probe runs inside the game's class loader for
 * checks that need game classes.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.class_1761;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

/** The player-gym jobs J1–J12, each driven through the launcher's console lines. */
class GymJobsTest extends GameTest {
    /**
     * Bob's offline id, used as the Owner in admin messages.
     */
    static final String BOB = id("Bob");

    @Override
    protected void prepare(Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // The leading "// test" line means the config loader must accept comments. Zero cooldowns
        // let the tests repeat challenges and take-backs, and forceLevel 50 is why every battle
        // below shows L50.
        Files.writeString(gameDir.resolve("config/cobblemon-multi-battle.json"), "// test\n{\"cloneVaultMax\":100000,"
                + "\"welcomeMirror\":true,\"teamBuilderEnabled\":true,\"takeBackCooldownMinutes\":0,"
                + "\"defaultChallengeCooldownSeconds\":0,\"forceLevel\":50}");
        Files.createDirectories(gameDir.resolve("skins"));
        // A blank 64x64 image and an empty Bob.slim marker. The skin test expects the clone to
        // wear a slim skin and its cache to hold a copy of this file.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", gameDir.resolve("skins/Bob.png").toFile());
        Files.writeString(gameDir.resolve("skins/Bob.slim"), "");
    }

    /** The offline UUID the host gives a player name. */
    static String id(String name) {
        // A name-based (version 3) UUID, so the same name always gives the same id, including
        // across restarts.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** NAME joins (op gives the mirror), sets up a typed gym with its party's SPECIES, and places it at X 64 Z. */
    void gym(String name, String species, String type, int x, int z) {
        // Gives the mirror, adds a level-20 Pokémon of the species, picks the type, makes the
        // party the team and uses the mirror on the block at x 64 z. Then it switches back to
        // Player.
        run("join " + name, "/multibattle give " + name, "as " + name, "pokemon " + species + " 20",
                "send pick_type {Type:\"" + type + "\"}", "send mirror_party", "hold 0", "useon " + x + " 64 " + z, "as Player");
        await("[actionbar " + name + "] Your gym is placed!");
    }

    /** Prints the open screen until it shows the text; returns the printed lines. */
    List<String> screen(String text) {
        // Prints a new frame every 50 ms for up to five seconds. run clears the log, so the
        // returned list is only the matching frame.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<String> l = run("screen");
            if (l.stream().anyMatch(s -> s.contains(text))) return l;
            run("wait 50");
        }
        fail("no \"" + text + "\" on " + run("screen"));
        return null;
    }

    @Test
    void j1HubOpensOnKeyWithModuleStates() {
        // Turning gyms off is pushed to Bob as Gyms:0b. Player, who is an op, has the admin screen
        // open.
        run("join Bob", "send admin_set {Key:\"gymEnabled\",Val:0d}");
        await("[to Bob] modules {Gyms:0b,Builder:1b,Ranked:1b,Op:0b}");
        await("[screen] AdminScreen");
        // The hub key does nothing while another screen is open; escape closes it first.
        run("key key.mirrortrainers.gyms", "wait 200");
        assertFalse(printed("HubScreen"), "no hub over another screen");
        run("key escape", "key key.mirrortrainers.gyms");
        await("[screen] HubScreen");
        List<String> s = screen("Turned off by an admin");
        assertTrue(s.stream().anyMatch(l -> l.endsWith(" Admin")));
        assertTrue(s.stream().anyMatch(l -> l.endsWith(" Team Builder")));
        run("click 100 150");
        await("[screen] GymsScreen");
        run("key escape");
        await("[screen] none");
    }

    @Test
    void j2MirrorsByCommandAdminWelcomeAndItemGroup() {
        // @a reaches Player, Bob and Cara.
        run("join Bob", "join Cara", "/multibattle give @a");
        await("[chat] You received a Battle Mirror!");
        await("[chat Bob] You received a Battle Mirror!");
        await("[chat Cara] You received a Battle Mirror!");
        // Bob is not an op, so the give command does not even exist for him.
        run("as Bob", "/multibattle give Bob");
        await("[chat Bob] Unknown or incomplete command");
        run("as Player", "join Dan", "send admin_give {Player:\"" + id("Dan") + "\"}");
        await("[chat Dan] You received a Battle Mirror!");
        await("[actionbar] Gave a Battle Mirror to Dan.");
        // Eve opens the gym list twice but is welcomed with a mirror once. Dan already got a
        // mirror from admin_give, so he is not welcomed.
        run("join Eve", "as Eve", "send open_gyms", "send open_gyms", "as Dan", "send open_gyms");
        await("[to Dan] gyms");
        assertEquals(1, game.lines().stream().filter(l -> l.contains("[chat Eve] Welcome! You got a Battle Mirror.")).count());
        assertFalse(printed("[chat Dan] Welcome!"), "who holds a mirror gets none");
        // Calls Probe by class name so it runs on the game's own classes.
        game.call(Probe.class.getName(), "itemGroup", new Class<?>[0]);
        await("[group] Mirror Trainers: mirrortrainers:battle_mirror");
    }

    @Test
    void j3GymTypeIsPickedOnce() {
        run("/multibattle give Player", "hold 0", "use");
        await("[screen] PickTypeScreen");
        run("send pick_type {Type:\"lava\"}");
        await("[actionbar] That is not a valid type.");
        // Clicks a type and confirms it; the next screen shows it was Fire.
        run("click 140 60", "click 160 217");
        await("[screen] MainScreen");
        List<String> s = screen("Needs a team");
        assertTrue(s.stream().anyMatch(l -> l.endsWith(" Fire Gym")));
        run("send pick_type {Type:\"water\"}");
        await("[actionbar] Your gym type is already set.");
    }

    @Test
    void j4TeamFromOwnedMatchingPokemon() {
        run("join Bob", "as Bob", "pokemon charmander 15", "as Player", "pokemon charmander 20 name=Sparky",
                "pokemon charizard 30 pc", "pokemon squirtle 10");
        String bobs = idOf(await("to Bob (party)")), squirtle = idOf(await("gave Squirtle"));
        // The gates as the test expects them, in order: no type, a Pokémon that is not owned, a
        // wrong type, more than six.
        run("send save_team {Ids:[\"" + squirtle + "\"]}");
        await("[actionbar] Choose a gym type first.");
        run("send pick_type {Type:\"fire\"}", "send save_team {Ids:[\"" + bobs + "\"]}");
        await("[actionbar] One of these Pokémon is no longer yours.");
        await("[screen] TeamPickScreen");
        run("send save_team {Ids:[\"" + squirtle + "\"]}");
        await("[chat] Squirtle is not a Fire-type Pokémon.");
        StringBuilder seven = new StringBuilder();
        // Seven random ids, which nobody owns. The size message still comes back, so the count is
        // checked before ownership.
        for (int i = 0; i < 7; i++) seven.append(i > 0 ? "," : "").append('"').append(UUID.randomUUID()).append('"');
        run("send save_team {Ids:[" + seven + "]}");
        await("[actionbar] A gym team can have at most 6 Pokémon.");
        // Search by species finds the nicknamed Charmander, by place the Charizard in the PC.
        run("wait 200", "click 60 88", "type charm");
        List<String> s = screen("Sparky Lv.");
        assertFalse(s.stream().anyMatch(l -> l.contains("Charizard")));
        // Five backspaces clear "charm", then the search is by place.
        run("key backspace", "key backspace", "key backspace", "key backspace", "key backspace", "type pc");
        s = screen("Charizard Lv.");
        assertFalse(s.stream().anyMatch(l -> l.contains("Sparky Lv")));
        // Two backspaces clear "pc"; the click at the bottom brings the Squirtle into the list.
        run("key backspace", "key backspace", "click 200 222");
        s = screen("Squirtle Lv.");
        // Picks the first row and saves the team.
        run("click 60 100", "click 310 222");
        await("[screen] MainScreen");
        s = screen("1 Sparky Lv.");
        assertTrue(s.stream().anyMatch(l -> l.endsWith(" 1 / 6")));
        // mirror_party takes the party as the team, keeping only fire types: Sparky is kept and
        // the Squirtle in the party is left out.
        run("send mirror_party");
        screen("1 Sparky Lv.");
        assertFalse(run("screen").stream().anyMatch(l -> l.contains("Squirtle")));
    }

    @Test
    void j5PlaceTheCloneFacingThePlayer() {
        // Two mirrors. The first use before there is a team opens the main screen instead of
        // placing the clone.
        run("/multibattle give Player", "/multibattle give Player", "pokemon charmander 20",
                "send pick_type {Type:\"fire\"}", "hold 0", "useon 5 64 5");
        await("[screen] MainScreen");
        run("send mirror_party", "useon 5 64 5");
        await("[actionbar] Your gym is placed!");
        List<String> e = run("entities");
        // Player stands at 0.5 64 0.5 with yaw 0. The clone stands one block above the clicked
        // block, centred, with yaw 180.
        assertTrue(e.contains("[entity] " + id("Player") + " class_3222 'Player' minecraft:overworld 0.50 64.00 0.50 yaw 0.0"), e.toString());
        assertTrue(e.stream().anyMatch(l -> l.contains("NPCEntity 'Player's Fire Gym' minecraft:overworld 5.50 65.00 5.50 yaw 180.0")), e.toString());
        // The used mirror is gone from slot 0; the second one is in slot 1.
        assertTrue(run("use").contains("[host] nothing in hand"), "the mirror is used up");
        run("hold 1", "useon 9 64 9");
        await("[actionbar] Your gym is already placed.");
        assertEquals(1, run("entities").stream().filter(l -> l.contains("NPCEntity")).count());
    }

    @Test
    void j6StatusCoordinatesAndTakeBack() {
        run("/multibattle give Player", "pokemon charmander 20", "send pick_type {Type:\"fire\"}", "send mirror_party",
                "hold 0", "useon 5 64 5", "send open_main");
        List<String> s = screen("X5 Y65 Z5");
        assertTrue(s.stream().anyMatch(l -> l.endsWith(" Gym placed")));
        // Copies the coordinates to the clipboard.
        run("click 137 212");
        await("[clipboard] 5 65 5");
        run("click 143 190");
        await("[screen] ConfirmScreen");
        screen("Take back your gym?");
        // Confirms the take-back; the clone is removed and the mirror is returned.
        run("click 120 186");
        screen("Not placed");
        assertFalse(run("entities").stream().anyMatch(l -> l.contains("NPCEntity")));
        // The mirror came back; a new placement starts the configured take-back cooldown.
        run("send admin_set {Key:\"takeBackCooldownMinutes\",Val:5d}", "key escape", "useon 5 64 5");
        await("[actionbar] Your gym is placed!");
        run("send take_back");
        await("[chat] You can take back your gym in 5m 00s.");
        await("[actionbar] You can't take back your gym yet.");
        assertEquals(1, run("entities").stream().filter(l -> l.contains("NPCEntity")).count());
    }

    @Test
    void j7TypeChangeRequestAndDecision() {
        gym("Bob", "charmander", "fire", 5, 5);
        run("as Bob", "send request_change {Type:\"fire\"}", "send request_change {Type:\"water\"}");
        await("[actionbar Bob] Your gym already has this type.");
        await("[chat] Bob wants to change their gym from fire to water. Check the admin panel.");
        // The pending water request shows in Bob's main payload while the type is still fire.
        await("[to Bob] main {Type:\"fire\",Pending:\"water\"");
        run("as Player", "send admin_decide {Owner:\"" + BOB + "\",Yes:1b}");
        await("[chat Bob] Your type change was approved! Your gym is now Water.");
        assertTrue(run("entities").stream().anyMatch(l -> l.contains("'Bob's Water Gym'")));
        run("as Bob", "send open_main");
        // After the approved change, NeedsTeam is set because the team was wiped.
        await("[to Bob] main {Type:\"water\",Pending:\"\",NeedsTeam:1b,Placed:1b");
        assertTrue(printed("Team:[]}"), "the team is wiped");
        run("send request_change {Type:\"grass\"}", "as Player", "send admin_decide {Owner:\"" + BOB + "\",Yes:0b}");
        await("[chat Bob] Your type change was denied.");
        run("as Bob", "send open_main");
        await("[to Bob] main {Type:\"water\",Pending:\"\"");
    }

    @Test
    void j8BrowseSortAndTeleport() {
        gym("Zed", "charmander", "fire", 5, 5);
        gym("Max", "squirtle", "water", 20, 20);
        gym("Amy", "charmander", "fire", 40, 40);
        // Giving Max the held mirror as his reward is what later puts Max first when sorting by
        // rewards.
        run("/multibattle give Player", "hold 0", "send admin_reward_hand {Owner:\"" + id("Max") + "\"}", "key escape",
                "send open_gyms");
        // The default order is the order of placement.
        assertEquals(List.of("Zed", "Max", "Amy"), rows(screen("3 online · 3 total")));
        run("click 217 209");
        assertEquals(List.of("Amy", "Max", "Zed"), rows(screen("Sort: A-Z")));
        run("click 217 209");
        // Max has a reward, so he is first; the others keep their placement order.
        assertEquals(List.of("Max", "Zed", "Amy"), rows(screen("Sort: Rewards")));
        run("click 217 209", "wait 100");
        screen("Sort: Nearest");
        // Clicks the teleport button of the nearest gym, which is Zed's at 5 5.
        run("click 364 67");
        await("[screen] none");
        run("wait 100");
        // Player lands two blocks in front of the clone at 5.5 65 5.5, with yaw 360.
        assertTrue(run("entities").contains("[entity] " + id("Player") + " class_3222 'Player' minecraft:overworld 5.50 65.00 3.50 yaw 360.0"));
        run("send tp {Owner:\"" + id("Amy") + "\"}");
        // A second teleport straight away hits the teleport cooldown.
        await("[actionbar] Please wait before teleporting again.");
        // Zed's gym is closed and the teleport cooldown is cleared before trying again.
        run("send admin_toggle {Owner:\"" + id("Zed") + "\"}", "send admin_set {Key:\"teleportCooldownSeconds\",Val:0d}",
                "send tp {Owner:\"" + id("Zed") + "\"}");
        await("[actionbar] This gym is closed.");
        run("leave Amy", "send tp {Owner:\"" + id("Amy") + "\"}");
        await("[actionbar] The gym leader is offline. Come back later.");
        run("send admin_set {Key:\"teleportEnabled\",Val:0d}", "send tp {Owner:\"" + id("Max") + "\"}");
        await("[actionbar] Teleporting to gyms is turned off.");
    }

    /** Owner names of the gym rows, top to bottom. */
    static List<String> rows(List<String> screen) {
        List<String> out = new ArrayList<>();
        // Only text lines whose whole string is one of the three owner names count as rows.
        for (String l : screen) if (l.matches("\\[text] \\d+,\\d+ (Zed|Max|Amy)")) out.add(l.substring(l.lastIndexOf(' ') + 1));
        return out;
    }

    @Test
    void j9ChallengeTheCloneThroughEveryGate() {
        gym("Bob", "charmander", "fire", 5, 5);
        // The owner interacting with his own clone opens his main screen instead of a battle.
        run("as Bob", "interact Bob's");
        await("[to Bob] main {Type:\"fire\"");
        run("as Player", "tp 5 65 3", "interact Bob's");
        await("[actionbar] You need at least 1 Pokémon that can fight.");
        // A 60-second challenge cooldown is set on Bob's gym. From 30 64 30 the clone is out of
        // reach, so no battle starts.
        run("pokemon squirtle 12", "send admin_cooldown {Owner:\"" + BOB + "\",Sec:60}", "key escape", "tp 30 64 30", "interact Bob's");
        assertFalse(printed("[showdown]"), "too far away");
        run("tp 5 65 3", "interact Bob's");
        // Both sides show L50 even though the Pokémon are levels 20 and 12: forceLevel 50 applies
        // to both.
        await("[showdown] |switch|p2a: Charmander|Charmander, L50");
        await("[showdown] |switch|p1a: Squirtle|Squirtle, L50");
        await("[sound] play mirrortrainers:battle.mirror");
        assertTrue(run("battle choose Bob's Fire Gym").stream().anyMatch(l -> l.startsWith("[battle] Bob's Fire Gym (AI) chose move")));
        // The hub key is pressed during the battle; no hub may open.
        run("key key.mirrortrainers.gyms", "interact Bob's");
        await("[actionbar] You are already in a battle.");
        run("as Bob", "send take_back");
        await("[actionbar Bob] Your clone is in a battle right now.");
        run("as Player", "battle win Player", "interact Bob's");
        // After the win, the 60-second cooldown set earlier is reported.
        await("[actionbar] You can challenge this gym again in 6");
        assertFalse(printed("HubScreen"), "no hub during a battle");
        gym("Cara", "charmander", "fire", 9, 5);
        // With a one-minute next-gym cooldown, Cara's gym refuses Player right after he beat Bob.
        run("send admin_set {Key:\"nextGymCooldownMinutes\",Val:1d}", "key escape", "tp 9 65 3", "interact Cara's");
        await("[actionbar] You can challenge the next gym in ");
        run("tp 5 65 3");
        // Clears Bob's cooldown, then closes his gym.
        run("send admin_cooldown {Owner:\"" + BOB + "\",Sec:0}", "send admin_toggle {Owner:\"" + BOB + "\"}", "interact Bob's");
        await("[actionbar] This gym is closed.");
        // Reopens the gym, then Bob leaves.
        run("send admin_toggle {Owner:\"" + BOB + "\"}", "leave Bob", "interact Bob's");
        await("[actionbar] The gym leader is offline. Come back later.");
        run("send admin_emergency {Scope:\"gym\",On:1b}", "interact Bob's");
        await("[actionbar] Gym battles are turned off right now.");
    }

    @Test
    void j9CloneTeamAndChallengersPartySurviveARestart() {
        gym("Bob", "charmander", "fire", 5, 5);
        run("pokemon squirtle 12");
        game.shutdown();
        game = host.Main.boot(dir);
        // After the reboot only Bob rejoins. His clone's team and Player's Squirtle both came from
        // the saved data.
        run("join Bob", "tp 5 65 3", "interact Bob's");
        await("[showdown] |switch|p2a: Charmander|Charmander, L50");
        await("[showdown] |switch|p1a: Squirtle|Squirtle, L50");
    }

    @Test
    void j10ResultsPayRewardFillVaultAndSweep() {
        gym("Bob", "charmander", "fire", 5, 5);
        // Bob's gym reward becomes the held mirror plus a command paying 7 CobbleDollars.
        run("give mirrortrainers:battle_mirror", "hold 0", "send admin_reward_hand {Owner:\"" + BOB + "\"}",
                "send admin_reward_cmd {Owner:\"" + BOB + "\",Cmd:\"/cobbledollars give {player} 7\"}",
                "join Cara", "as Cara", "pokemon squirtle 12", "tp 5 65 3", "interact Bob's");
        await("[to Cara] music {Track:\"mirrortrainers:battle.mirror\"}");
        run("battle win Cara");
        await("[chat Cara] You beat Bob's Fire gym!");
        await("[chat Cara] You earned 10000 CobbleDollars!");
        await("[chat Cara] You received Bob's gym reward!");
        await("[to Cara] music {Track:\"\"}");
        assertFalse(printed("[drop]"), "clone Pokémon drop nothing");
        run("/cobbledollars query");
        // 10,007 = the 10000 prize money + 7 from the reward command.
        await("[chat Cara] Cara has 10,007 CobbleDollars");
        // The reward was a mirror; using it opens the type picker for Cara.
        run("hold 0", "use");
        await("[to Cara] pick_type");
        run("interact Bob's", "battle win Cara");
        // The second win pays no prize money and gives no second reward.
        await("[chat Cara] No prize money this time. Next payout in 120 min.");
        await("[chat Cara] You already got this gym's reward.");
        // A forfeit leaves the clone's Pokémon out: swept 40 ticks later; after a win it goes when the player leaves.
        run("interact Bob's", "battle forfeit Cara");
        // Each loss adds 5000 to Bob's vault: 5000, then 10000 of the 100000 cap.
        await("[chat Bob] Cara lost to your gym. Your vault got +5000 (5000/100000).");
        assertTrue(run("entities").stream().anyMatch(l -> l.contains("PokemonEntity 'Charmander'")));
        swept();
        run("interact Bob's", "battle win Bob's Fire Gym");
        await("[chat Bob] Cara lost to your gym. Your vault got +5000 (10000/100000).");
        assertTrue(run("entities").stream().anyMatch(l -> l.contains("PokemonEntity 'Charmander'")));
        run("leave Cara");
        swept();
        run("join Ann op", "as Ann", "send admin_open");
        // Two wins and two losses: Cara won twice and lost twice. The vault holds the two 5000
        // deposits.
        await("Wins:2,Losses:2,Vault:10000L");
    }

    /** Waits until no Pokémon entity is left in the world. */
    void swept() {
        // Polls the entity list every 100 ms for up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (run("entities").stream().anyMatch(l -> l.contains("PokemonEntity"))) {
            if (System.currentTimeMillis() > end) fail("not swept: " + run("entities"));
            run("wait 100");
        }
    }

    /** Waits until the clone of Bob's gym wears the slim skin. */
    void skinned() {
        long end = System.currentTimeMillis() + 5000;
        while (run("entities").stream().noneMatch(l -> l.contains("'Bob's Fire Gym'") && l.endsWith(" skin slim"))) {
            if (System.currentTimeMillis() > end) fail("no skin: " + run("entities"));
            run("wait 100");
        }
    }

    @Test
    void j10NoDeathDropsForClonePokemon() {
        gym("Bob", "charmander", "fire", 5, 5);
        // The second field of the entity line is the clone NPC's id.
        String clone = run("entities").stream().filter(l -> l.contains("NPCEntity")).findFirst().orElseThrow().split(" ")[1];
        game.call(Probe.class.getName(), "drops", new Class<?>[]{String.class}, clone);
        // A plain Pokémon and a player's Pokémon drop items; the battle clone and the clone NPC's
        // Pokémon do not.
        await("[drop] pikachu");
        await("[drop] eevee");
        assertFalse(printed("[drop] gengar"), "a battle clone drops nothing");
        assertFalse(printed("[drop] lapras"), "a clone's Pokémon drops nothing");
    }

    @Test
    void j11CollectTheVault() {
        gym("Bob", "charmander", "fire", 5, 5);
        run("as Bob", "send collect_vault");
        // Nothing has been lost to the gym yet, so there is nothing to collect.
        await("[actionbar Bob] Your vault is empty.");
        run("join Cara", "as Cara", "pokemon squirtle 12", "tp 5 65 3", "interact Bob's", "battle win Bob's Fire Gym",
                "as Bob", "send collect_vault", "/cobbledollars query");
        await("[chat Bob] You collected 5000 CobbleDollars from your vault!");
        await("[chat Bob] Bob has 5,000 CobbleDollars");
        // After collecting, the vault in Bob's payload is back to 0.
        await("[to Bob] main {Type:\"fire\",Pending:\"\",NeedsTeam:0b,Placed:1b,Enabled:1b,Op:0b,TakeBackMs:0L,Dim:\"minecraft:overworld\",X:5,Y:65,Z:5,HasReward:0b,Claimed:0,Vault:0L");
        run("as Cara", "interact Bob's", "battle win Bob's Fire Gym", "as Bob", "send collect_vault");
        // A second collect right away is refused; the remaining wait counts down, so only its
        // leading digits are matched.
        await("[actionbar Bob] You can't collect your vault yet.");
        await("Vault:5000L,VaultMax:100000,VaultLeftMs:2591");
    }

    @Test
    void j12CloneWearsTheOwnersSkinAlsoFromTheCache() throws Exception {
        gym("Bob", "charmander", "fire", 5, 5);
        skinned();
        Path cache = dir.resolve("config/mirrortrainers_skins");
        // The meta file holds three lines: the model, the address of the local server that served
        // Bob.png, and a number.
        assertTrue(Files.readString(cache.resolve(BOB + ".meta")).matches("slim\nhttp://127\\.0\\.0\\.1:\\d+/Bob\\.png\n\\d+"));
        // The cached image has the same size as the served one.
        assertEquals(Files.size(dir.resolve("skins/Bob.png")), Files.size(cache.resolve(BOB + ".png")));
        // Next start without the skin on the texture server: the clone gets the cached one.
        game.shutdown();
        // With the served image deleted, the clone can only get the skin from the cache on the
        // next start.
        Files.delete(dir.resolve("skins/Bob.png"));
        game = host.Main.boot(dir);
        run("join Bob");
        skinned();
    }

    static String idOf(String gaveLine) {
        // Takes the token after " id=" in a "gave" line.
        return gaveLine.replaceAll(".* id=(\\S+) .*", "$1");
    }

    /** Runs inside the game's class loader (called through GameHandle), on the game's own classes. */
    public static final class Probe {
        /** Prints the mod's item group as "[group] TITLE: ITEM…". */
        public static void itemGroup() {
            // Looks up the mod's item group by the id mirrortrainers:main.
            class_1761 g = class_7923.field_44687.method_10223(class_2960.method_60655("mirrortrainers", "main"));
            StringBuilder b = new StringBuilder("[group] " + g.displayName.getString() + ":");
            // Appends each item's registry id after the group title.
            g.items().forEach(i -> b.append(' ').append(class_7923.field_41178.method_10221(i.asItem())));
            host.Console.out(b.toString());
        }

        /** Death drops of four Pokémon entities: plain, owned by a player, a battle clone, owned by the clone NPC. */
        public static void drops(String cloneId) {
            // Runs on the server thread and returns only once the drops are done.
            host.Host.server().submitAndWait(() -> {
                class_3218 w = host.Host.server().worlds().iterator().next();
                String[] species = {"pikachu", "eevee", "gengar", "lapras"};
                for (int i = 0; i < 4; i++) {
                    Pokemon p = Pokemon.create(PokemonSpecies.getByName(species[i]), 10);
                    // Only the third Pokémon is a battle clone; the second is owned by Player and
                    // the fourth by the clone NPC.
                    p.setBattleClone(i == 2);
                    PokemonEntity e = new PokemonEntity(w, p);
                    if (i == 1) e.setOwnerUuid(UUID.fromString(id("Player")));
                    if (i == 3) e.setOwnerUuid(UUID.fromString(cloneId));
                    // Death drops are printed as "[drop]" lines named after the species; the test
                    // awaits those lines.
                    e.getDelegate().doDeathDrops();
                }
            });
        }
    }
}
