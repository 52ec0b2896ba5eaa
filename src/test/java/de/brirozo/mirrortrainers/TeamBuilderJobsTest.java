/*
 * Walks the Team Builder screens as the local Player by clicking fixed coordinates, and drives the
 * same features as Bob through tb_* actions whose replies are printed. prepare writes the configs
 * before the boot: the builder turned off, and Fusionmon on with a 10 % stat bonus. open waits for
 * a screen class and returns look's dump, where positions are stripped and each drawn string
 * stands on its own line, so assertions match whole strings with \n on both sides. Saved teams are
 * checked on disk as gzip-compressed .dat files under world/mirrortrainers_teams.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/**
 * Team Builder jobs J33–J37, driven through screens as the local player and through actions as Bob.
 * The builder module is off (ops may still use it), Fusionmon is on with a 10 % stat bonus.
 */
class TeamBuilderJobsTest extends GameTest {
    @Override
    protected void prepare(Path gameDir) throws Exception {
        Path cfg = Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(cfg.resolve("cobblemon-multi-battle.json"), "{\"teamBuilderEnabled\": false}");
        Files.writeString(cfg.resolve("cobblemon-multi-battle-ranked.json"), "{\"fusionmonEnabled\": true}");
        Files.writeString(cfg.resolve("fusionmon.json"), "{\"statBonusPercent\": 10}");
    }

    /** Runs the lines, waits until they opened the screen, and returns what `screen` printed. */
    private String open(String cls, String... lines) {
        run(lines);
        await("[screen] " + cls);
        return look();
    }

    /** Runs the lines (input to the open screen) and returns the strings drawn then, one a line, without positions. */
    private String look(String... lines) {
        run(lines);
        // Removes each "[text] x,y " prefix and appends a final newline, so the last string is
        // also bounded by \n.
        return String.join("\n", run("screen")).replaceAll("\\[text] \\d+,\\d+ ", "") + "\n";
    }

    /** Opens the builder, adds a new team and opens the picker on its first slot. */
    private void openPicker() {
        open("TbHomeScreen", "/teambuilder");
        open("TbTeamScreen", "click 40 222");
        open("TbPickScreen", "click 71 80");
    }

    @Test
    void j33SavedTeamsFromHubKeptOverRestartOffForNonOps() throws Exception {
        open("HubScreen", "pokemon charmander 20", "pokemon squirtle 15", "key key.mirrortrainers.gyms");
        open("TbHomeScreen", "click 330 150");                    // the Builder card
        open("TbTeamScreen", "click 40 222");                     // + New team
        open("TbHomeScreen", "click 375 222");                    // Back → tb_open
        // copy row 0, a team from the party, then delete row 0 (twice)
        String s = look("click 212 46", "click 255 222", "click 226 46", "click 226 46");
        assertTrue(s.contains("\nTeam 1 2\n") && s.contains("\nMy Party\n") && s.contains("\nSquirtle\n"), s);
        assertFalse(s.contains("\nTeam 1\n"), s);
        // Bob is not an op, so the disabled builder refuses him while Player still got in.
        run("join Bob", "as Bob", "/teambuilder");
        await("[actionbar Bob] The Team Builder is turned off.");
        assertTrue(Files.list(dir.resolve("world/mirrortrainers_teams")).anyMatch(f -> f.toString().endsWith(".dat")));

        // The game is shut down and booted again on the same directory, and game is reassigned, so
        // the teams shown afterwards must come from the saved file.
        game.shutdown();
        game = host.Main.boot(dir);
        s = open("TbHomeScreen", "/teambuilder");
        assertTrue(s.contains("\nTeam 1 2\n") && s.contains("\nMy Party\n") && !s.contains("\nTeam 1\n"), s);
    }

    @Test
    void j34PickAndEditMemberWithinLimitsAndBans() throws Exception {
        run("send r_ban_toggle {Key:\"move:earthquake\"}", "pokemon charmander 20");
        openPicker();
        String s = look("type char");
        assertTrue(s.contains("Species 2") && s.contains("\nCharizard\n") && !s.contains("\nBulbasaur\n")
                && s.contains("Your Pokémon 1") && s.contains("Lv20 · Party"), s);
        s = open("TbEditScreen", "click 60 79");                    // Charizard → editor, a wish
        // A species picked from the catalog opens as a Wish, and Earthquake, banned at the start,
        // is marked in the move list.
        assertTrue(s.contains("Form: Normal  1/2") && s.contains("\nWish\n") && s.contains("• Move Earthquake"), s);
        s = look("click 132 184");                  // next form
        assertTrue(s.contains("Form: Mega X  2/2"), s);
        run("click 15 184");                                          // back to Normal
        run("click 312 58", "click 312 78", "click 312 97");          // three EVs to the end: 252, 252, 6
        run("click 237 26", "click 268 77", "click 168 128");         // Moves: drop Earthquake, add Dragon Dance
        run("click 168 128");                                         // a move already set is refused
        run("click 302 26", "click 156 76", "click 179 147", "click 234 147", "click 304 130", "click 213 178");
        s = open("TbTeamScreen", "click 300 222");                 // Back to team
        assertTrue(s.contains("\nLv50 ♀\n") && s.contains("◆ Solarpower") && s.contains("\nDragon Dance\n")
                && !s.contains("Earthquake") && !s.contains("banned"), s);
        // Each stat is drawn as name, EV and IV lines. The EVs 252, 252 and 6 sum to 510, and
        // every IV stays at 31.
        assertTrue(s.contains("\nHP\n252\n31\nAtk\n252\n31\nDef\n6\n31\n"), s);           // EV and IV of each stat

        // an own Pokémon copied into the team is marked once it is changed
        open("TbPickScreen", "click 207 80");
        open("TbTeamScreen", "click 300 57");
        s = open("TbEditScreen", "click 200 60");
        assertTrue(s.contains("\nOwn\n") && !s.contains("Modified"), s);
        s = look("click 312 58");
        // Raising one EV on the copied Pokémon switches its tag from Own to Modified.
        assertTrue(s.contains("\nModified\n") && s.contains("Changed from your own Pokémon"), s);

        // a species left untouched in the editor is saved with the ability and moves it shows
        open("TbTeamScreen", "click 300 222");
        open("TbPickScreen", "click 343 80");
        look("type pika");
        open("TbEditScreen", "click 60 62");
        open("TbTeamScreen", "wait 500", "click 300 222");
        Path file = Files.list(dir.resolve("world/mirrortrainers_teams")).filter(f -> f.toString().endsWith(".dat")).findFirst().orElseThrow();
        String saved = "";
        // The save may land after the screen closes, so the file is re-read for up to 5 s until
        // static appears. ISO-8859-1 maps each byte to one char, which lets the binary content be
        // searched as text.
        for (long end = System.currentTimeMillis() + 5000; !saved.contains("static") && System.currentTimeMillis() < end; Thread.sleep(50))
            try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) { saved = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1); }
        // Cutting at Pikachu's id makes the ability and move checks apply to that member, not to
        // earlier ones.
        saved = saved.substring(saved.indexOf("cobblemon:pikachu"));
        assertTrue(saved.contains("static") && saved.contains("swift"), saved);
        // after a look at the matchups, a click where their power bar was reaches the card there
        run("click 390 23", "wait 300", "click 345 23");
        open("TbPickScreen", "click 71 195");
    }

    @Test
    void j34ServerCatalogFormsAndCleanedSave() {
        // One team with level 500 and three EVs of 252, sent nine times, tests the server's
        // clamping and its team cap.
        String t = "{Name:\"T\",Mons:[{Sp:\"cobblemon:pikachu\",Lv:500,Ev:[I;252,252,252]}]}";
        run("join Bob op", "as Bob", "send tb_info {Species:\"cobblemon:nothing\"}", "send tb_info {Species:\"cobblemon:charizard\"}",
                "send tb_catalog", "send tb_catalog", "send tb_save {Teams:[" + String.join(",", t, t, t, t, t, t, t, t, t) + "]}");
        String saved = await("[to Bob] tb_saved"), info = await("[to Bob] tb_info");
        assertTrue(info.contains("Species:\"cobblemon:charizard\"") && info.contains("Id:\"solarpower\"")
                && info.contains("Hid:1b") && info.contains("{Name:\"Mega-X\",BO:1b,Asp:[\"mega_x\"]"), info);
        assertEquals(1, game.lines().stream().filter(l -> l.startsWith("[to Bob] tb_info")).count());   // unknown id: no reply
        assertEquals(1, game.lines().stream().filter(l -> l.startsWith("[to Bob] tb_catalog")).count()); // 1 s throttle
        // Nine teams sent, eight kept. The level is clamped to 100, the EVs are cut to 252, 252, 6
        // and padded to six, and the missing mode becomes singles.
        assertEquals(8, saved.split("Name:\"T\"").length - 1, saved);
        assertTrue(saved.contains("Mode:\"singles\"") && saved.contains("Lv:100") && saved.contains("Ev:[I;252,252,6,0,0,0]"), saved);
    }

    @Test
    void j35ExportShowdownText() {
        run("pokemon charizard 50 shiny");
        open("TbHomeScreen", "/teambuilder");
        look("click 1 1", "click 255 222");     // an empty click lets the own list arrive; then a team from the party
        open("TbTeamScreen", "click 102 222");
        open("TbEditScreen", "click 60 60");
        run("click 216 198", "click 345 58 1");                      // Physical spread, HP IV to 0
        run("click 302 26", "click 304 130");                         // Choice Band
        open("TbTeamScreen", "click 300 222");
        run("click 141 222");
        String clip = await("[clipboard]");
        assertTrue(clip.startsWith("[clipboard] Charizard @ Choice Band\n"), clip);   // the standard form adds no suffix
        // EVs are listed in HP, Atk, Spe order, only the non-31 IV appears, and the text ends with
        // a blank line after the moves.
        assertEquals("""
                Ability: Blaze
                Level: 50
                Shiny: Yes
                EVs: 6 HP / 252 Atk / 252 Spe
                Hardy Nature
                IVs: 0 HP
                - Wing Attack
                - Slash
                - Flamethrower
                - Fire Blast

                """, clip.substring(clip.indexOf('\n') + 1));
    }

    @Test
    void j36FusionPreviewAddAndOwnedFusions() {
        openPicker();
        open("TbFusionScreen", "click 40 216");
        // Each row reads head, body, result, and the values are floored: 191/3 = 63.67 gives 63,
        // and 63 × 1.1 = 69.3 gives 69. For Atk, 194/3 = 64.67 gives 64, and 70.4 gives 70.
        String s = look("click 60 127", "click 60 163", "wait 900");  // head Charizard, body Pikachu
        // HP weighs the head: (2·78+35)/3 = 63, +10 % → 69; Atk weighs the body: (2·55+84)/3 = 64 → 70
        assertTrue(s.contains("\nChariachu\n") && s.contains("+10% stats") && s.contains("\nHP\n78\n35\n69\n")
                && s.contains("\nATK\n84\n55\n70\n"), s);
        s = open("TbEditScreen", "click 45 216");
        assertTrue(s.contains("\nChariachu\n") && s.contains("Head: Normal") && s.contains("Body: Normal"), s);
        s = open("TbTeamScreen", "click 300 222");
        assertTrue(s.contains("\nChariachu\n") && s.contains("BST 476"), s);

        run("join Bob op", "as Bob", "pokemon charizard 40 fusion=pikachu", "send tb_own");
        // An owned fusion is sent with the key fusion|head|body, head first.
        await("[to Bob] tb_own {Own:[{Sp:\"fusion|cobblemon:charizard|cobblemon:pikachu\"");
    }

    @Test
    void j36FusionOffHidesOwnedFusionsAndBonusFallsBackTo20() throws Exception {
        Files.delete(dir.resolve("config/fusionmon.json"));
        Files.writeString(dir.resolve("config/cobblemon-multi-battle-ranked.json"), "{\"fusionmonEnabled\": false}");
        run("console multibattle reload", "join Bob op", "as Bob", "pokemon charizard 40 fusion=pikachu",
                "pokemon squirtle 10", "send tb_own", "send tb_open");
        String own = await("[to Bob] tb_own");
        assertTrue(own.contains("cobblemon:squirtle") && !own.contains("fusion|"), own);
        String home = await("[to Bob] tb_home");
        // With fusionmon.json deleted and fusionmonEnabled false after the reload, owned fusions
        // drop out of tb_own while plain Pokémon stay, and the bonus falls back to 20.
        assertTrue(home.contains("Fusion:0b") && home.contains("FusionBonus:20"), home);
    }

    @Test
    void j37ShareTeamInboxAcceptDecline() {
        run("join Bob op", "pokemon charmander 20");
        open("TbHomeScreen", "/teambuilder");
        look("click 1 1", "click 255 222");     // as in j35: a team from the party
        String s = open("TbSendScreen", "click 200 222");
        assertTrue(s.contains("Send \"My Party\" to:") && s.contains("\nBob\n"), s);
        run("click 91 60", "click 135 220");
        await("[actionbar] Team sent to Bob!");
        await("[chat Bob] Player sent you the team \"My Party\".");
        String inbox = await("[to Bob] tb_inbox {Offers:[{Id:1L,From:\"Player\"");
        // A team built in the builder is sent with Org wish and an empty Sig.
        assertTrue(inbox.contains("Org:\"wish\",Sig:\"\""), inbox);

        List<String> out = run("as Bob",
                "send tb_share {Target:\"Bob\",Team:{Name:\"X\",Mons:[{Sp:\"cobblemon:pikachu\"}]}}",
                "send tb_share {Target:\"Nobody\",Team:{Name:\"X\",Mons:[{Sp:\"cobblemon:pikachu\"}]}}",
                "send tb_share {Target:\"Player\",Team:{Name:\"X\",Mons:[]}}",
                "send tb_share {Target:\"Player\",Team:{Name:\"Bolts\",Mons:[{Sp:\"cobblemon:pikachu\",Lv:50}]}}",
                "send tb_share {Target:\"Player\",Team:{Name:\"Rocks\",Mons:[{Sp:\"cobblemon:geodude\"}]}}",
                "send tb_inbox_decline {Id:1L}", "send tb_inbox_decline {Id:1L}");
        // Bob's actionbar replies come in order: sending to himself, an offline target, an empty
        // team, the Bolts share, the Rocks share hitting the send cooldown, and the second decline
        // of offer 1, which is already gone. The first decline adds no actionbar line.
        assertEquals(List.of("[actionbar Bob] You can't send a team to yourself.",
                "[actionbar Bob] That player is not online.", "[actionbar Bob] This team is empty.",
                "[actionbar Bob] Team sent to Player!", "[actionbar Bob] Please wait a moment before sending another team.",
                "[actionbar Bob] This team is no longer in your inbox."),
                out.stream().filter(l -> l.startsWith("[actionbar Bob]")).toList());
        assertTrue(out.contains("[chat] Bob sent you the team \"Bolts\". Check your Team Builder inbox.")
                && out.contains("[chat] Bob declined your team \"My Party\"."), String.join("\n", out));

        run("as Player");
        open("TbHomeScreen", "click 375 222");
        s = open("TbInboxScreen", "click 330 222");
        assertTrue(s.contains("\nBolts\n") && s.contains("From Bob") && s.contains("\nPikachu\n"), s);
        run("click 55 222");
        await("[chat Bob] Player accepted your team \"Bolts\".");
        // An accepted team is stored under its name with the sender's name in parentheses, next to
        // the existing My Party.
        s = open("TbHomeScreen", "click 382 222");
        assertTrue(s.contains("\nBolts (Bob)\n") && s.contains("\nMy Party\n"), s);
    }
}
