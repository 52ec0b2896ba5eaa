/*
 * Drives the team-builder arena through the client screen. The screen's printed text lines carry
 * x,y positions; at() finds a label's position, click() clicks just inside it, and openArena()
 * walks from the party to the arena lobby. The tests cover dummy foes surviving a restart, the
 * loading and clamping of an old single-foe dummy file written by prepare, a complete simulated
 * battle with its coach, data and rematch screens, and which music track plays or stops as menus
 * and battles switch.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/** J38 practice dummies, J39 the simulated test battle, J40 battle and menu music. */
class ArenaJobsTest extends GameTest {
    /**
     * Matches a printed "[text] x,y string" line; groups 1 and 2 are the draw position and group 3
     * is the drawn string.
     */
    private static final Pattern TEXT = Pattern.compile("\\[text\\] (\\d+),(\\d+) (.*)");
    private static final String BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";

    @Override
    protected void prepare(Path gameDir) throws Exception {
        // Bob's dummy file in the old single-foe form, with values out of range
        Path f = gameDir.resolve("world/mirrortrainers_teams/" + BOB + "_dummy.dat");
        Files.createDirectories(f.getParent());
        // Gzipped NBT written by hand: an unnamed root compound holding a "Dummy" compound with
        // species "Sp", int "Lv" 250, int "Gim" 9 and an int array "Ev" of three 300s. All of
        // these values are out of range.
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(f)))) {
            o.writeByte(10); name(o, "");
            o.writeByte(10); name(o, "Dummy");
            o.writeByte(8); name(o, "Sp"); name(o, "cobblemon:pikachu");
            o.writeByte(3); name(o, "Lv"); o.writeInt(250);
            o.writeByte(3); name(o, "Gim"); o.writeInt(9);
            o.writeByte(11); name(o, "Ev"); o.writeInt(3); o.writeInt(300); o.writeInt(300); o.writeInt(300);
            // Two end tags: the first closes "Dummy", the second closes the root.
            o.writeByte(0);
            o.writeByte(0);
        }
    }

    /**
     * Writes an NBT name or string value: a two-byte length, then the UTF-8 bytes.
     */
    private static void name(DataOutputStream o, String s) throws Exception {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        o.writeShort(b.length);
        o.write(b);
    }

    /** The strings of the open screen's last frame. */
    private List<String> texts() {
        return run("screen").stream().filter(l -> l.startsWith("[text] ")).toList();
    }

    /** Waits until a string that starts with the label is drawn, and returns where. */
    private int[] at(String label) {
        // An eight-second deadline; there is no sleep, because each texts() call runs a "screen"
        // line and waits for it.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            for (String l : texts()) {
                Matcher m = TEXT.matcher(l);
                if (m.matches() && m.group(3).startsWith(label))
                    return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no \"" + label + "\" drawn");
        return null;
    }

    private void click(String label) {
        int[] p = at(label);
        // A 3-pixel offset moves the click from the label's top-left corner onto the label itself.
        run("click " + (p[0] + 3) + " " + (p[1] + 3));
    }

    /** Party team → Team Builder → ▶ Test: the arena lobby. */
    private void openArena() {
        run("send tb_open");
        await("[screen] TbHomeScreen");
        click("From party");
        at("My Party");
        click("\u25B6 Test");
        await("[screen] TbArenaScreen");
    }

    @Test
    void j38DummyFoesAreSavedAndReloadedAfterARestart() {
        run("pokemon charmander 20");
        openArena();
        at("VS  Foe team 1  x1");
        click("+");                          // second foe in team 1
        at("VS  Foe team 1  x2");
        // Clicks the third foe-team tab by its fixed position; the new tab starts with the one
        // default foe.
        run("click 386 36");                 // tab 3: seeded with the default foe
        at("VS  Foe team 3  x1");
        click("Edit foes");
        await("[screen] TbDummyScreen");
        click("Max stats");
        at("252");
        // Shuts down while the dummy editor is still open. The reboot reuses the same folder, so
        // whatever the editor saved on close must come back.
        game.shutdown();                     // quit with the editor open: its close saves first
        game = host.Main.boot(dir);
        openArena();
        at("VS  Foe team 3  x1");
        assertTrue(has(texts(), "] 351,37 2"), "team 1 keeps its two foes");
        click("Edit foes");
        at("252");
    }

    @Test
    void dummyFilesAreMigratedAndClampedOnLoadAndSave() {
        run("join Bob", "as Bob", "send tb_dummy_get");
        String got = await("[to Bob] tb_dummy");
        // The old single Dummy becomes the first foe of team 0, and Sel defaults to 0.
        assertTrue(got.contains("Sel:0,Teams:[{Mons:[{Sp:\"cobblemon:pikachu\""), got);
        // Lv 250 → 100, Gim 9 → 4, and EVs 300/300/300 → 252, 252, 6 (252 + 252 + 6 = 510 in
        // total).
        assertTrue(got.contains("Lv:100,") && got.contains("Ev:[I;252,252,6,0,0,0]") && got.contains("Gim:4"), got);
        // The save is padded with empty teams up to four.
        assertTrue(got.contains("{Mons:[]},{Mons:[]},{Mons:[]}]}"), "exactly four teams: " + got);
        // Seven copies of one foe, each with an Ai, DLv, Tera, Org and Sig value that the save
        // must correct.
        String seven = ",{Sp:\"cobblemon:eevee\",Ai:3,DLv:12,Tera:\"FIRE\",Org:\"own\",Sig:\"x\"}".repeat(7);
        // This save has a foe with an empty species, eight foes in team 0, three empty teams, a
        // fifth team and Sel 9.
        run("send tb_dummy_save {Sel:9,Teams:[{Mons:[{Sp:\"\"}" + seven + "]},{},{},{},{Mons:[{Sp:\"cobblemon:eevee\"}]}]}",
                "send tb_dummy_get");
        got = await("[to Bob] tb_dummy");
        // Sel 9 is held to 3, the last of the four teams.
        assertTrue(got.startsWith("[to Bob] tb_dummy {Sel:3,"), got);
        // With limit -1, split counts every occurrence: pieces minus one equals six. That means
        // the seventh copy and the fifth team's foe were dropped.
        assertTrue(got.split("cobblemon:eevee", -1).length - 1 == 6, "six foes at most, none from a fifth team: " + got);
        // The expected corrections: Tera lower-cased, Ai 3 → 0, DLv 12 → 10, Org "own" → "wish",
        // and Sig cleared.
        assertTrue(got.contains("Tera:\"fire\",Ai:0,Gim:0,DLv:10") && got.contains("Org:\"wish\",Sig:\"\""), got);
        assertFalse(got.contains("Sp:\"\""), got);
    }

    @Test
    void j39TestBattleIsPlayedToTheEndAndReviewed() {
        run("pokemon charizard 50",
                "send tb_dummy_save {Sel:0,Teams:[{Mons:[{Sp:\"cobblemon:bulbasaur\",Lv:3,Mv:[\"tackle\"]}]}]}");
        openArena();
        at("Bulbasaur");
        click("\u25B6 Start battle");
        await("[screen] TbBattleScreen");
        boolean preview = false;
        // A forty-second deadline. Each pass clicks a move button if one is shown, otherwise
        // FIGHT, otherwise presses enter to move the text on.
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            assertTrue(System.currentTimeMillis() < end, "the battle did not end");
            List<String> t = texts();
            if (has(t, "You won!")) break;
            Matcher fight = t.stream().map(TEXT::matcher).filter(m -> m.matches() && m.group(3).equals("FIGHT")).findFirst().orElse(null);
            Matcher move = t.stream().map(TEXT::matcher).filter(m -> m.matches() && m.group(3).contains("\u00b7 Power")).findFirst().orElse(null);
            if (move != null) {
                // OR-ed, so seeing the KO estimate once in the whole battle is enough.
                preview |= has(t, " KO");     // the damage estimate on the move button
                run("click " + (Integer.parseInt(move.group(1)) + 5) + " " + move.group(2));
            } else if (fight != null) run("click " + fight.group(1) + " " + (Integer.parseInt(fight.group(2)) + 2));
            else run("key enter");
        }
        assertTrue(preview, "moves show their damage preview");
        click("Coach");
        await("[screen] TbReportScreen");
        at("Won in");
        click("Back to battle");
        click("Data");
        await("[screen] TbHistoryScreen");
        at("Battle Data");
        assertTrue(has(texts(), "Base (Lv 50, Power"), "a hit's damage calculation");
        click("Back to battle");
        click("Rematch");
        await("[screen] TbBattleScreen");
        // A rematch starts with an empty hit log and no win text.
        at("No hit yet.");                   // a fresh battle
        assertFalse(has(texts(), "You won!"));
    }

    @Test
    void j40BattleTrackWinsOverMenusAndFadesToSilenceAtTheEnd() {
        // Bob gets a mirror, picks fire and places his gym at 5 64 5 with his party. Player then
        // takes a Squirtle and opens the team builder, which starts the team menu track.
        run("join Bob", "console multibattle give Bob", "as Bob", "pokemon charmander 12", "hold 0", "use",
                "send pick_type {Type:\"fire\"}", "send mirror_party", "useon 5 64 5", "as Player", "pokemon squirtle 30",
                "send tb_open");
        await("[sound] play mirrortrainers:music.menu_team");
        run("send r_open");
        await("[sound] play mirrortrainers:music.menu_ranked");
        // Opening ranked plays its track and stops the team track, so only one menu track plays at
        // a time.
        await("[sound] stop mirrortrainers:music.menu_team");
        run("key escape", "interact Bob's");
        // Interacting with Bob's gym starts the battle track and stops the ranked menu track.
        await("[sound] play mirrortrainers:battle.mirror");
        await("[sound] stop mirrortrainers:music.menu_ranked");
        run("send tb_open");
        await("[screen] TbHomeScreen");
        // game.line instead of run: the log since tb_open is kept, so printed() below also covers
        // the menu opened during the battle.
        game.line("wait 300");
        assertFalse(printed("[sound] play mirrortrainers:music"), "no menu track during the battle");
        run("battle win Player");
        // Right after the win, no stop line has been printed yet; the stop only comes after the
        // fade, which the next await waits for.
        assertFalse(printed("[sound] stop mirrortrainers:battle.mirror"), "the battle track fades out");
        await("[sound] stop mirrortrainers:battle.mirror");
        run("key escape", "send tb_open");
        await("[sound] play mirrortrainers:music.menu_team");
    }
}
