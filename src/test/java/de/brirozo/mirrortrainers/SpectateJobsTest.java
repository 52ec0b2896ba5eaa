/*
 * Drives spectating and betting on ranked and casual matches in a booted game. It mixes screen
 * clicks as the local Player with raw r_spec_* actions sent as other players. prepare writes the
 * ranked config before the start, and match then seats the fighters, funds Carl and Player, queues
 * everyone and waits for the first turns, so every match test calls it first. Balances are read
 * back with bal through the economy console command, and the bet commands are swapped at run time
 * with set. Stake tiers 0, 1 and 2 appear in the messages as 10,000, 100,000 and 500,000.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J31 spectating and J32 betting on a ranked match: Alice and Bob fight, Carl, Dana and the local
 * Player watch (Player's screens are printed). Bet fee 25 % so the fee is not the default.
 */
class SpectateJobsTest extends GameTest {

    @Override
    protected void prepare(Path gameDir) throws Exception {
        // Written before the game boots. Team sizes of 1 make one Pokémon a full team, there is no
        // cooldown, the bet fee is 25 %, and two arenas 50 blocks apart let two matches run at
        // once.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/cobblemon-multi-battle-ranked.json"),
                "{\"singlesTeamSize\":1,\"casualMaxTeamSize\":1,\"cooldownMinutes\":0,\"betFeePercent\":25,"
                + "\"battleArenas\":[{\"world\":\"minecraft:overworld\",\"playerPositions\":"
                + "[{\"x\":0,\"y\":100,\"z\":0},{\"x\":10,\"y\":100,\"z\":0}]},{\"world\":\"minecraft:overworld\","
                + "\"playerPositions\":[{\"x\":0,\"y\":100,\"z\":50},{\"x\":10,\"y\":100,\"z\":50}]}]}");
    }

    // ---- J31 -------------------------------------------------------------------------------

    @Test
    void j31SpectatorsSeePicksEventsWatchersAndTheEnd() {
        match("singles", "Finn", "Gina");             // two live matches: the list is shown
        run("as Alice", "send r_spec_list");
        await("[actionbar Alice] You can't watch while you are in a match or queue.");
        run("as Carl", "send r_spec_list");
        // Captures the id of the list row whose first fighter is Alice; Carl then joins that
        // battle by id.
        String id = find(await("[to Carl] r_spec_list"), "Id:\"([0-9a-f-]+)\",Mode:\"singles\",Casual:0b,Turn:1,NameA:\"Alice\"");
        run("send r_spec_join {Battle:\"" + id + "\"}");
        assertTrue(await("[to Carl] r_spec_state").contains("Open:1b"));
        await("[actionbar Alice] 1 spectators are watching your match.");
        run("as Player");
        watchAlice();
        await("[actionbar Bob] 2 spectators are watching your match.");

        run("battle choose Alice ember");              // the fighter's valid choice reaches the spectators
        await("[to Carl] r_spec_pick {Side:0,Slot:0,Id:\"ember\"}");
        run("battle choose Bob watergun");
        // Only after Bob also chooses does the turn resolve, and the move event reaches the
        // spectators with side, slot and target.
        await("Ev:[{Side:0,Slot:0,TSide:1,TSlot:0,Id:\"ember\",Name:\"Ember\",Type:\"fire\",Cat:1,F:0}");
        onScreen("Charmander used Ember!");

        run("key escape");                             // no bet: ESC leaves at once
        await("[actionbar Alice] 1 spectators are watching your match.");
        await("[screen] none");
        watchAlice();
        run("battle win Alice");
        await("[to Carl] r_spec_end {Winner:0,Kind:0}");
        onScreen("MATCH OVER");
    }

    // ---- J32 -------------------------------------------------------------------------------

    @Test
    void j32BetIsTakenMatchedRaisedAndPaidFromThePotLessFee() {
        match("singles");
        run("as Carl", "send r_spec_list", "send r_spec_bet {Side:0,Tier:1}");
        // Tier 1 takes 100,000 from Carl at once, leaving 900,000. Live stays 0b until someone
        // takes the other side.
        await("[to Carl] r_spec_mybet {Side:0,Amt:100000L,Live:0b");
        assertEquals(900_000, bal("Carl"));
        run("as Player", "send r_spec_list");
        onScreen("Carl bets 100K on Alice. Match it?");
        run("click 200 228");
        onScreen("Bet 100K on Bob");
        run("click 170 197");
        await("[actionbar Carl] Player matched your bet of 100,000!");
        await("[to Carl] r_spec_mybet {Side:0,Amt:100000L,Live:1b");   // the opener's panel goes live too
        assertEquals(900_000, bal("Player"));

        // Once the tier-2 raise is accepted, each side tops up from 100,000 to 500,000, so both
        // balances drop to 500,000.
        run("as Carl", "send r_spec_prop {Tier:2}");
        await("[actionbar] Carl wants to raise the bet to 500K.");
        onScreen("Carl wants to raise to 500K");
        run("as Player", "send r_spec_resp {Accept:true}");
        await("[actionbar Carl] The bet is now 500K!");
        assertEquals(500_000, bal("Carl"));
        assertEquals(500_000, bal("Player"));

        // Trace: each side staked 500,000. Player backed Bob and gets the stake back plus 500,000
        // won minus the 25 % fee of 125,000, a payout of 875,000 and a net gain of 375,000, so
        // 500,000 + 875,000 = 1,375,000.
        run("battle win Bob");                         // pot 1,000,000; fee 25 % of the 500,000 won
        await("[chat] Bet won! +375,000 (payout 875,000)");
        await("[chat Carl] Bet lost: -500,000");
        onScreen("Stake 500,000 · won 500,000, minus 125,000 fee");
        assertEquals(500_000, bal("Carl"));
        assertEquals(1_375_000, bal("Player"));
    }

    // ---- rules under J31/J32 ---------------------------------------------------------------

    @Test
    void refusalsReachThePanelAndMoveNoMoneyAndAnOfflineRefundIsPaidOnJoin() {
        match("singles");
        run("as Player", "send r_spec_list");
        await("[screen] RankedSpectateScreen");
        // Side 2 is neither fighter, and the refusal shows on Player's open screen rather than as
        // an r_spec_betno reply.
        run("send r_spec_bet {Side:2,Tier:0}");       // an opening bet needs side 0/1
        onScreen("Betting on this match is closed.");
        run("as Carl", "send r_spec_list");
        // nothing read the balance yet, so no working command is remembered
        set("betBalanceCommand", "nobalance");
        run("as Carl", "send r_spec_bet {Side:0,Tier:1}");
        await("[to Carl] r_spec_betno {Msg:\"Your balance could not be read. Betting is not possible.\"}");
        set("betBalanceCommand", "cobbledollars query");
        set("betTakeCommand", "cobbledollars query {player}");    // takes nothing
        // The take command now runs a query instead of a removal. The balance does not drop, so
        // the bet is refused and Carl keeps 1,000,000.
        run("as Carl", "send r_spec_bet {Side:0,Tier:1}");
        await("[to Carl] r_spec_betno {Msg:\"The money could not be taken. The bet was not placed.\"}");
        assertEquals(1_000_000, bal("Carl"));
        set("betTakeCommand", "cobbledollars remove {player} {amount}");
        run("as Carl", "send r_spec_bet {Side:0,Tier:1}", "send r_spec_bet {Side:1,Tier:0}");
        await("[to Carl] r_spec_betno {Msg:\"You already placed a bet on this match.\"}");
        // Dana has 50,000 against Carl's 100,000 stake, so the match is refused and her balance
        // stays untouched. After a second 50,000 the same Tier 0 request matches at Carl's
        // 100,000, which leaves her at 0.
        run("console cobbledollars give Dana 50000", "as Dana", "send r_spec_list", "send r_spec_bet {Side:1,Tier:0}");
        await("[to Dana] r_spec_betno {Msg:\"You don't have enough money for this bet.\"}");
        assertEquals(50_000, bal("Dana"));
        run("console cobbledollars give Dana 50000", "as Dana", "send r_spec_bet {Side:1,Tier:0}");
        await("[actionbar Carl] Dana matched your bet of 100,000!");
        run("as Player", "send r_spec_bet {Side:1,Tier:0}");
        onScreen("Both sides of this bet are taken.");
        run("send r_spec_cancel");                     // only an unmatched bet can be cancelled
        onScreen("There is nothing to do for this bet.");

        run("as Carl", "send r_spec_prop {Tier:0}");
        await("[to Carl] r_spec_betno {Msg:\"A raise must be higher than the current stake.\"}");
        // Carl's tier-2 raise is still pending, so Dana's own raise is refused. Dana then declines
        // Carl's raise, and both stay at the 100,000 stake.
        run("send r_spec_prop {Tier:2}", "as Dana", "send r_spec_prop {Tier:2}");
        await("[to Dana] r_spec_betno {Msg:\"A raise is already waiting for an answer.\"}");
        run("send r_spec_resp {Accept:false}");
        await("[actionbar Carl] Dana declined the raise to 500K.");
        assertEquals(900_000, bal("Carl"));
        assertEquals(0, bal("Dana"));

        run("as Owen", "send admin_set {Key:\"betEnabled\",Val:0.0}", "as Dana", "send r_spec_bet {Side:0,Tier:0}");
        await("[to Dana] r_spec_betno {Msg:\"Betting is turned off.\"}");

        // Both bettors are offline when Alice wins, so Carl's 100,000 is paid when he joins again,
        // back to 1,000,000.
        run("leave Carl", "leave Dana");               // both left: everyone is refunded, while offline
        await("[chat] Carl left the game");
        run("battle win Alice", "join Carl");
        await("[chat Carl] You got 100,000 from a bet that ended while you were away.");
        assertEquals(1_000_000, bal("Carl"));
    }

    @Test
    void cancelRefundsAndALeaverLosesEvenOnADraw() {
        match("singles");
        run("as Carl", "send r_spec_list", "send r_spec_bet {Side:0,Tier:1}");
        await("[to Carl] r_spec_mybet {Side:0,Amt:100000L");
        // Cancelling the unmatched bet returns the whole 100,000 and resets Carl's panel to Side
        // -1.
        run("send r_spec_cancel");
        await("[chat Carl] Nobody matched your bet. You got 100,000 back.");
        await("[to Carl] r_spec_mybet {Side:-1");
        assertEquals(1_000_000, bal("Carl"));

        run("as Carl", "send r_spec_bet {Side:0,Tier:0}", "as Player", "send r_spec_list");
        await("[screen] RankedSpectateScreen");
        run("send r_spec_bet {Side:1,Tier:0}");
        await("[actionbar Carl] Player matched your bet of 10,000!");
        run("key escape");                             // a live bet asks first
        onScreen("YOUR BET IS STILL RUNNING");
        run("click 260 144");
        await("[actionbar Carl] Player left the bet and lost 10,000.");
        run("battle draw Alice");                      // the leaver's side loses anyway
        // Trace: Carl gets his 10,000 back plus Player's 10,000 minus the 25 % fee of 2,500, a
        // payout of 17,500 and a net gain of 7,500. Carl ends at 1,007,500 and Player at 990,000.
        await("[chat Carl] Bet won! +7,500 (payout 17,500)");
        await("[chat] A player forfeited. Your bet is lost: -10,000");
        assertEquals(1_007_500, bal("Carl"));
        assertEquals(990_000, bal("Player"));
    }

    @Test
    void casualMatchCanBeWatchedButNotBetOnAndTheWatcherCapHolds() {
        match("casual");
        run("as Carl", "send r_spec_list");
        await("[to Carl] r_spec_state");
        run("send r_spec_bet {Side:0,Tier:0}");
        await("[to Carl] r_spec_betno {Msg:\"Betting on this match is closed.\"}");
        assertEquals(1_000_000, bal("Carl"));
        // Carl plus S1 to S63 make 64 watchers. The local Player is the next one and must be
        // turned away before the watch screen opens.
        for (int i = 1; i <= 63; i++) run("join S" + i, "as S" + i, "send r_spec_list");
        run("as Player", "send r_spec_list");          // the 65th spectator
        await("[actionbar] This match has too many spectators.");
        assertFalse(printed("[screen] RankedSpectateScreen"));
    }

    @Test
    void refusalsWithoutAMatchAndTheBalanceReadThroughTheGame() {
        run("join Owen op", "join Carl", "console cobbledollars give Carl 1234567", "as Carl", "send r_spec_list");
        await("[actionbar Carl] There are no matches to watch.");
        set("betBalanceCommand", "nobalance");
        run("as Carl", "send r_spec_bal");
        // An unreadable balance comes back as -1, with a Diag text that starts with the command
        // that was tried.
        assertTrue(await("[to Carl] r_spec_bal {Bal:-1L").contains("Diag:\"nobalance -> "));
        set("betBalanceCommand", "cobbledollars query");
        run("as Carl", "send r_spec_bal");
        await("[to Carl] r_spec_bal {Bal:1234567L}");
        run("as Owen", "send admin_set {Key:\"allowSpectate\",Val:0.0}", "as Carl", "send r_spec_list");
        await("[actionbar Carl] Spectating is turned off.");
    }

    @Test
    void moneyTokensParse() throws Exception {
        // parseNum is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method m = Class.forName("de.brirozo.mirrortrainers.ranked.BetManager").getDeclaredMethod("parseNum", String.class);
        m.setAccessible(true);
        // Comma, dot, apostrophe, space and no-break space all act as group separators, and a
        // short tail after a comma is a fraction that is dropped, as in 12,5 giving 12. Empty or
        // non-digit text gives -1, and so does a 16-digit number, while 15 digits still parse.
        String[][] cases = {{"1,234,567", "1234567"}, {"1.234.567,89", "1234567"}, {"1,234", "1234"},
                {"12,5", "12"}, {"1'234 567", "1234567"}, {"1\u00a0000", "1000"}, {"", "-1"}, {"abc", "-1"},
                {"1234567890123456", "-1"}, {"123456789012345", "123456789012345"}};
        for (String[] c : cases) assertEquals(Long.parseLong(c[1]), (long) m.invoke(null, c[0]), c[0]);
    }

    // ---- helpers ---------------------------------------------------------------------------

    /**
     * The op Owen joins; Alice (Charmander) and Bob (Squirtle), and the pair in {@code more}, save a one-Pokémon team and
     * queue in the mode; Carl and Dana join; Carl and Player get 1,000,000. Returns once each battle's first turn is logged.
     */
    private void match(String mode, String... more) {
        run("join Owen op", "join Alice", "join Bob", "join Carl", "join Dana",
                "console cobbledollars give Carl 1000000", "console cobbledollars give Player 1000000");
        // Unused slots stay null and both loops stop at the first null, so with no extra names
        // only Alice and Bob play. The extra pair gets Bulbasaur and Pikachu.
        String[] who = {"Alice", "Bob", more.length > 0 ? more[0] : null, more.length > 1 ? more[1] : null};
        String[] species = {"charmander", "squirtle", "bulbasaur", "pikachu"};
        for (int i = 0; i < 4 && who[i] != null; i++) {
            if (i > 1) run("join " + who[i]);
            team(who[i], species[i], mode);
        }
        for (int i = 0; i < 4 && who[i] != null; i++) run("as " + who[i], "send r_join {Mode:\"" + mode + "\"}");
        // Waits up to 25 s for one first-turn line per expected battle: two when a second pair was
        // given, else one.
        long end = System.currentTimeMillis() + 25_000;
        while (game.lines().stream().filter(l -> l.contains("[showdown] |turn|1")).count() < (more.length > 0 ? 2 : 1)) {
            if (System.currentTimeMillis() > end) fail("no battle started: " + game.lines());
            sleep(100);
        }
    }

    private void team(String who, String species, String mode) {
        run("as " + who, "pokemon " + species + " 20");
        // The party line printed after the spawn carries the new Pokémon's id, which r_save_team
        // needs.
        String id = find(await("to " + who + " (party)"), "id=(\\S+)");
        run("send r_save_team {Ids:[\"" + id + "\"],Mode:\"" + mode + "\"}");
    }

    /** The op Owen sets a text setting through the admin panel's action. */
    private void set(String key, String text) {
        // Owen is left as the acting player, so callers switch back with as before acting as
        // anyone else.
        run("as Owen", "send admin_set_text {Key:\"" + key + "\",Text:\"" + text + "\"}");
        await("[to Owen] admin");
    }

    /** Player opens the match list and clicks Watch on Alice's row. */
    private void watchAlice() {
        run("send r_spec_list");
        await("[screen] RankedSpectateListScreen");
        // The y of Alice's row is captured from her name drawn at x 20, followed later by a text
        // at x 382. Watch is then clicked at x 390, 7 below that y.
        int y = Integer.parseInt(onScreen("(?s)\\[text\\] 20,(\\d+) Alice.*\\[text\\] 382,"));  // rows in place
        run("click 390 " + (y + 7));
        await("[screen] RankedSpectateScreen");
    }

    /** A player's balance as the economy command reports it. */
    private long bal(String who) {
        return Long.parseLong(find(String.join("\n", run("console cobbledollars query " + who)),
                who + " has ([0-9,]+)").replace(",", ""));
    }

    /** Prints the open screen until its drawn strings match (a text, or a regex with a group), 5 s; the group. */
    private String onScreen(String text) {
        // A text containing ( is compiled as a regex and anything else is quoted, so a plain text
        // to find must not contain a parenthesis.
        Pattern p = Pattern.compile(text.contains("(") ? text : Pattern.quote(text));
        long end = System.currentTimeMillis() + 5000;
        String l = "";
        while (System.currentTimeMillis() < end) {
            l = String.join("\n", run("screen"));
            Matcher m = p.matcher(l);
            if (m.find()) return m.groupCount() > 0 ? m.group(1) : m.group();
            sleep(100);
        }
        fail("no \"" + text + "\" on the screen: " + l);
        return null;
    }

    private static String find(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        if (!m.find()) fail("no " + regex + " in " + s);
        return m.group(1);
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }
}
