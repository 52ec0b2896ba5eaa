/*
 * Checks the ranked rules from two sides. The gimmick-item tests call RankedRules directly on item
 * ids, while the nested InGame class drives a running game through RankedGame's commands. Within
 * InGame the helpers chain in a fixed order: reconfigure sets the ranked config, ready gives each
 * player a Pokémon, saves it as a singles team and sets the Elo, queue sends r_join for each name,
 * and twoBattles blocks until both matches have started. Results are then read back from the chat,
 * actionbar and r_* reply lines that the game prints.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.brirozo.mirrortrainers.ranked.RankedRules;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2960;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The rules ranked play rests on: gimmick items (plain), and through the game Elo, ban keys, pairing, leavers and seasons. */
class RankedRulesTest {

    @Test
    void megaStonesAndZCrystalsAreToldFromOtherItems() {
        for (String s : List.of("cobblemon:charizardite_x", "cobblemon:venusaurite", "mymod:mega_stone"))
            assertTrue(RankedRules.isMegaStone(class_2960.method_60654(s)), s);
        // Near misses that must be refused: other -ite names, an ordinary held item, and a
        // Z-crystal, so the two tests never overlap on normalium_z.
        for (String s : List.of("cobblemon:eviolite", "minecraft:granite", "cobblemon:leftovers", "cobblemon:normalium_z"))
            assertFalse(RankedRules.isMegaStone(class_2960.method_60654(s)), s);
        // Three spellings are accepted: a z suffix with or without an underscore, and a z_crystal
        // prefix. Zinc shows that a leading z alone is not enough.
        for (String s : List.of("cobblemon:normalium_z", "mod:firiumz", "mod:z_crystal_fire"))
            assertTrue(RankedRules.isZCrystal(class_2960.method_60654(s)), s);
        assertFalse(RankedRules.isZCrystal(class_2960.method_60654("cobblemon:zinc")));
    }

    @Nested
    class InGame extends RankedGame {
        private static final String TWO_ARENAS = "\"battleArenas\":[" + arena(0) + "," + arena(100) + "]";

        /** Each name gets the species, saves it as singles team (and gets the Elo when given). */
        void ready(String... nameSpeciesElo) {
            // The arguments come in triples of name, species and Elo, so their count must be a
            // multiple of three or the i + 2 read runs past the end.
            for (int i = 0; i < nameSpeciesElo.length; i += 3) {
                String n = nameSpeciesElo[i];
                run("as " + n, save("singles", give(n, nameSpeciesElo[i + 1]).get(0)));
                // An empty Elo string skips admin_elo and leaves the player at the starting Elo.
                // The command is always sent as Player, with the target's uuid in the payload.
                if (!nameSpeciesElo[i + 2].isEmpty())
                    run("as Player", "send admin_elo {Player:\"" + uuid(n) + "\",Elo:" + nameSpeciesElo[i + 2] + "}");
            }
        }

        void queue(String... names) {
            for (String n : names) run("as " + n, "send r_join {Mode:\"singles\"}");
        }

        /** Waits until both battles of the two arenas reached their first turn. */
        void twoBattles() {
            // awaitFor matches a single first-turn line, which may belong to only one battle. The
            // extra 500 ms gives the other battle time before the listing must show exactly two
            // singles battles at turn 1.
            awaitFor("[showdown] |turn|1", 16000);
            List<String> b = run("wait 500", "battle");
            assertTrue(b.stream().filter(l -> l.contains(" singles turn 1")).count() == 2, b::toString);
        }

        @Test
        void eloGainHasAFloorUpsetsACapAndLossesStopAtMinElo() {
            reconfigure("\"minElo\":5," + TWO_ARENAS);
            ready("Player", "charmander", "900", "Bob", "pikachu", "5", "Cat", "squirtle", "100", "Dan", "eevee", "990");
            queue("Player", "Bob", "Cat", "Dan");
            twoBattles();
            run("battle win Player", "battle win Cat");
            await("[chat] You won! +32 Elo (now 932).");        // a favourite still gains K × minEloGainRate
            await("[chat Bob] You lost. -0 Elo (now 5).");      // at least 1, then held at minElo
            await("[chat Cat] You won! +127 Elo (now 227).");   // the upset multiplier capped at maxEloMultiplier
            // Dan loses 51 while Cat gains 127, so a winner's multiplied gain and the matching
            // loss are not equal amounts.
            await("[chat Dan] You lost. -51 Elo (now 939).");
        }

        @Test
        void aLeaverLosesEvenAsNamedWinnerAndADrawMovesNoElo() {
            reconfigure(TWO_ARENAS);
            ready("Player", "charmander", "", "Bob", "pikachu", "", "Cat", "squirtle", "", "Dan", "eevee", "");
            queue("Player", "Bob", "Cat", "Dan");
            twoBattles();
            String bob = uuid("Bob");
            // Bob leaves before his own uuid is named winner, so leaving must outrank the named
            // result. The second battle is ended as a draw by naming Cat.
            run("leave Bob", "battle win " + bob, "battle draw Cat");
            await("[chat] Your opponent left the match.");
            await("[chat] [Ranked] Bob [Unranked · 500 Elo] left the match - no Elo for Player");
            await("[chat Cat] The match ended in a draw.");
            await("[chat Dan] The match ended in a draw.");
            assertFalse(printed("You won!"));
            List<String> out = run("as Cat", "send r_open", "send r_history", "join Bob", "as Bob", "send r_join {Mode:\"singles\"}");
            // The winner by disconnect gains nothing and gets no win; the leaver loses Elo and is banned; the draw is no game.
            assertTrue(has(out, "Top:[{Name:\"Bob\",Elo:474,Rank:\"Unranked\",Color:\"AAAAAA\"}]"), out::toString);
            // Entries, Cat's own history, stays empty after the draw. All records Player's
            // disconnect win over Bob with a delta of 0, both at 500.
            assertTrue(has(out, "[to Cat] r_history {Entries:[],All:[{") && has(out, "MyName:\"Player\",Opp:\"Bob\",MyElo:500,OppElo:500,Delta:0,Won:1b"), out::toString);
            // CdMs must be a positive long, while Wins and Losses both stay 0 after Cat's draw.
            assertTrue(has(out, "[to Cat] r_home {Elo:500,") && Pattern.compile("\\[to Cat] r_home .*Wins:0,Losses:0,.*CdMs:[1-9]\\d*L").matcher(out.toString()).find(), out::toString);
            assertTrue(has(out, "[actionbar Bob] You are banned from ranked for "), out::toString);
        }

        @Test
        void banKeysMarkCandidatesAndMalformedKeysAreIgnored() {
            List<String> id = give("Bob", "charmander", "squirtle", "geodude Alola", "charizard Mega-X", "bulbasaur", "pikachu", "pikachu");
            run("as Player");
            // Only the first four keys are well formed. A capital Species, an unknown gimmick, a
            // fusion key and a species key with nothing after the colon must leave the ban list
            // unchanged.
            for (String k : List.of("move:scratch", "ability:torrent", "form:cobblemon:geodude#alola", "gimmick:mega", "gimmick:foo",
                    "Species:cobblemon:bulbasaur", "fusion:cobblemon:bulbasaur", "species:"))
                run("send r_ban_toggle {Key:\"" + k + "\"}");
            List<String> out = run("as Bob", "send r_team {Mode:\"singles\"}", "send r_banlist", save("doubles", id.get(5), id.get(6)));
            String team = out.stream().filter(l -> l.startsWith("[to Bob] r_team")).findFirst().orElse("");
            for (String why : List.of("Charmander: move Scratch is banned", "Squirtle: ability torrent is banned",
                    "Geodude: this form is banned", "Charizard: Mega forms are banned"))
                assertTrue(team.contains("Why:\"" + why + "\""), why + " in " + team);
            // The lazy match ties Ok:1b and an empty Why to the first fields after Bulbasaur's
            // name, so the ignored species keys did not ban it.
            assertTrue(team.matches(".*Name:\"Bulbasaur\".*?Ok:1b,Why:\"\".*"), team);
            assertTrue(has(out, "[to Bob] r_banlist {Bans:[\"move:scratch\",\"ability:torrent\",\"form:cobblemon:geodude#alola\",\"gimmick:mega\"]"), out::toString);
            assertTrue(has(out, "[actionbar Bob] Pikachu: duplicate species"), out::toString);
        }

        @Test
        void pairingNeedsAnArenaAnEloWithinRangeAndEndsAfterMaxQueueTime() {
            reconfigure("\"battleArenas\":[]");
            ready("Player", "charmander", "");
            assertTrue(run("send r_join {Mode:\"singles\"}").contains("[actionbar] No battle arena is set up yet."));
            reconfigure("\"maxQueueTime\":3");
            // Player kept the default Elo from the first ready call. The comment below puts Bob
            // 1100 above that, outside the pairing range.
            ready("Bob", "pikachu", "1600", "Cat", "squirtle", "", "Dan", "eevee", "", "Eve", "bulbasaur", "");
            queue("Player", "Bob", "Cat", "Dan", "Eve");
            // Player skips Bob (1100 apart) for Cat; Dan and Eve find the only arena busy; all others time out.
            assertTrue(await("[to Cat] r_intro").contains("{Name:\"Player\""));
            for (String n : List.of("Bob", "Dan", "Eve")) awaitFor("[chat " + n + "] No opponent found. You left the queue.", 6000);
            assertFalse(printed("[to Bob] r_intro") || printed("[to Dan] r_intro") || printed("[to Eve] r_intro"));
        }

        @Test
        void seasonEndsAfterItsDaysElseAfterItsMonths() {
            run("join Bob");
            reconfigure("\"seasonDays\":7,\"seasonMonths\":3");
            long left = seasonLeft(), week = Duration.ofDays(7).toMillis();
            assertTrue(left <= week && left > week - 60_000, "" + left);
            reconfigure("\"seasonDays\":0,\"seasonMonths\":0");
            // With both at 0 the season lasts one calendar month. The expected length is therefore
            // measured from now to now plus one month, within a minute, rather than as a fixed
            // number of days.
            ZonedDateTime now = ZonedDateTime.now();
            long month = Duration.between(now, now.plusMonths(1)).toMillis();
            assertTrue(Math.abs(seasonLeft() - month) < 60_000, "" + month);
        }

        long seasonLeft() {
            Matcher m = Pattern.compile("SeasonLeftMs:(\\d+)L").matcher(String.join("\n", run("as Bob", "send r_open")));
            assertTrue(m.find());
            return Long.parseLong(m.group(1));
        }
    }
}
