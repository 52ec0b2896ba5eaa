/*
 * Checks the rules behind the boards and bans through the raw payloads, not the screens, and
 * checks that the ranked save is written back unchanged. It reuses BoardsJobsTest's config and
 * save but clears the pending season notice, so a second start changes nothing by itself.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_2505;
import net.minecraft.class_2507;

import org.junit.jupiter.api.Test;

/** The rules under J26–J30: board order, ban key rules, the ranked data file round trip. */
class BoardsRulesTest extends GameTest {
    @Override
    protected void prepare(Path gameDir) throws Exception {
        // No season notice pending, so nothing but a save changes the file between two starts.
        BoardsJobsTest.lay(gameDir, BoardsJobsTest.SAVE.replace("NSe:3", "NSe:0"));
    }

    @Test
    void boardsSortByEloThenWinsAndByCasualWinsRateBest() {
        run("join Bob", "as Bob", "send r_rboard");
        // Equal Elo: more wins first; Dee has no ranked games and stays off the board.
        assertTrue(await("[to Bob] r_board").matches(".*Rows:\\[\\{Name:\"Cid\".*\\{Name:\"Bob\".*\\{Name:\"Player\".*\\],"
                + "Total:3,MyPos:2,.*"));
        run("send r_cboard");
        // Cid has most wins; at 2 wins Bob's 100 % beats 50 %; at equal rate Dee's best streak 3 beats 1.
        assertTrue(await("[to Bob] c_board").matches(".*Rows:\\[\\{Name:\"Cid\".*\\{Name:\"Bob\".*\\{Name:\"Dee\".*"
                + "\\{Name:\"Player\".*\\],Total:4,MyPos:2,.*"));
    }

    @Test
    void banToggleTakesOnlyWellFormedKeys() {
        // 5 + 135 = 140 characters, the longest key accepted; the same key with one more letter
        // (141) is refused.
        String ok140 = "item:" + "a".repeat(135);
        // Refused: an upper-case prefix, an empty id, fusion of one species and an unknown
        // gimmick. Accepted: ok140, gimmick:mega, fusion:all and the mega form. move:ember and
        // gengar are already laid, so their first toggles remove them; the second gengar toggle
        // adds it back at the end.
        for (String k : new String[]{"Species:cobblemon:pikachu", "species:", "fusion:cobblemon:pikachu", "gimmick:megaa",
                ok140 + "a", ok140, "gimmick:mega", "fusion:all", "form:cobblemon:charizard#mega-x", "move:ember",
                "species:cobblemon:gengar", "species:cobblemon:gengar"})
            run("send r_ban_toggle {Key:\"" + k + "\"}");
        run("join Bob", "as Bob", "send r_banlist");
        assertTrue(await("[to Bob] r_banlist").contains("{Bans:[\"form:cobblemon:geodude#alola\",\"ability:torrent\","
                + "\"item:cobblemon:leftovers\",\"gimmick:tera\",\"" + ok140 + "\",\"gimmick:mega\",\"fusion:all\","
                + "\"form:cobblemon:charizard#mega-x\",\"species:cobblemon:gengar\"],NoBag:1b}"));
    }

    @Test
    void rankedDataFileReadsBackWhatItWrote() throws Exception {
        Path f = dir.resolve("world/mirrortrainers_ranked.dat");
        game.shutdown();
        // The file is read only after shutdown, so it holds the final save.
        String first = class_2507.method_30613(f, class_2505.method_53898()).toString();
        // Laid values came through the first load (escrow 5 folded into pending 7).
        for (String v : new String[]{"Champ:1b", "ChampRew:1b", "CStreak:2", "Ff:3", "Rank:\"Bronze\"", "S:[\"a|1\"]",
                "D:[\"b|2\"]", "C:[\"c|3\"]", "P:[\"say {player}\"]", "CaS:1", "BE:0L", "BP:12L", "Back:{X:1.5d}",
                "SRw:12000", "CHistory:[{", "BanMgrs:[{Id:[I;1,2,3,4],Name:\"Cid\"}]"})
            assertTrue(first.contains(v), v);
        // Cd and Ban were laid as the current time and must come back as positive longs.
        assertTrue(first.endsWith(",Season:4}") && first.matches(".*Cd:[1-9]\\d*L,Ban:[1-9]\\d*L,Ff:3,.*"), first);
        game = host.Main.boot(dir);
        // Two growl toggles cancel out but still make the game save. The file must then match the
        // first read exactly.
        run("send r_ban_toggle {Key:\"move:growl\"}", "send r_ban_toggle {Key:\"move:growl\"}");
        game.shutdown();
        assertEquals(first, class_2507.method_30613(f, class_2505.method_53898()).toString());
    }
}
