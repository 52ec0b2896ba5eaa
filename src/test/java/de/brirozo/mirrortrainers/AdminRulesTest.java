/*
 * Sends admin actions through the console and reads back the two config files, the admin payload
 * and chat lines to pin down the rules behind them. A non-op's actions must be refused and leave
 * the main config untouched. Numeric settings are clamped, rounded and written to either the main
 * or the ranked file. Text settings are checked and rewrite the rank reward commands. Gym and
 * ranked values such as cooldowns, Elo and season counts are bounded. Each test boots a fresh
 * temporary game folder from GameTest, so the files only hold what this run wrote.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules under the admin actions: who may send them, and how values are clamped, snapped and
 * normalised. Bob is an op who is not the local player, so the refreshed {@code admin} payload
 * he gets is printed; Eve is not an op.
 */
class AdminRulesTest extends GameTest {
    /**
     * Bob's player id as the admin messages expect it in their Owner and Player fields.
     */
    static final String BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";

    @Test
    void nonOpsAreRefusedAndNothingChanges() throws Exception {
        // Snapshot taken before Eve acts, so the last assertion can prove the refused admin_set
        // wrote nothing; readString throws if the file is absent, so the boot must already have
        // written it.
        String before = Files.readString(dir.resolve("config/cobblemon-multi-battle.json"));
        List<String> o = run("join Eve", "as Eve", "send admin_set {Key:\"difficulty\",Val:0.0d}", "send admin_emergency {Scope:\"gym\",On:1b}",
                "send admin_season_end {Count:3}", "send r_seasons");
        // Exactly three refusals: admin_set, admin_emergency and admin_season_end; r_seasons is
        // not an admin action and is answered normally.
        assertTrue(o.stream().filter(l -> l.equals("[actionbar Eve] You don't have permission to do that.")).count() == 3, o::toString);
        assertFalse(o.stream().anyMatch(l -> l.contains("Emergency") || l.contains("has ended")), o::toString);
        // The season counter is still 1, so the refused admin_season_end with Count 3 did not
        // advance it.
        assertTrue(o.stream().anyMatch(l -> l.endsWith("Current:1}")));
        assertTrue(before.equals(Files.readString(dir.resolve("config/cobblemon-multi-battle.json"))));
    }

    @Test
    void numbersAreClampedAndSnappedIntoTheirOwnFile() throws Exception {
        // Expected outcomes, one per action: difficulty 9.7 → 5 (upper bound), forceLevel 42.6 →
        // 43 (rounded), loserProtectionRate 0.30000000000000004 → 0.3, maxEloMultiplier 0.2 → 1.0
        // (lower bound), eloKFactor -40 → 8, and rk1_elo 5000 becomes that rank's minElo.
        run("join Bob op", "as Bob", "send admin_set {Key:\"difficulty\",Val:9.7d}", "send admin_set {Key:\"forceLevel\",Val:42.6d}",
                "send admin_set {Key:\"loserProtectionRate\",Val:0.30000000000000004d}", "send admin_set {Key:\"maxEloMultiplier\",Val:0.2d}",
                "send admin_set {Key:\"eloKFactor\",Val:-40.0d}", "send admin_set {Key:\"rk1_elo\",Val:5000.0d}");
        String m = Files.readString(dir.resolve("config/cobblemon-multi-battle.json"));
        String r = Files.readString(dir.resolve("config/cobblemon-multi-battle-ranked.json"));
        // eloKFactor must be absent from the main file: ranked keys are written only to the ranked
        // file.
        assertTrue(m.contains("\"difficulty\": 5,") && m.contains("\"forceLevel\": 43,") && !m.contains("eloKFactor"), m);
        assertTrue(r.contains("\"loserProtectionRate\": 0.3,") && r.contains("\"maxEloMultiplier\": 1.0,") && r.contains("\"eloKFactor\": 8,"), r);
        // A new minimum re-sorts the ladder: Bronze now comes after Master.
        assertTrue(r.indexOf("\"name\": \"Bronze\"") > r.indexOf("\"name\": \"Master\"") && r.contains("\"minElo\": 5000,"), r);
    }

    @Test
    void textsAreCheckedAndRewriteTheRankRewards() throws Exception {
        // Three of these texts are refused: a blank label, an item id that does not exist and an
        // unknown key. Then the label is trimmed to "Coins" and the 26-letter reward label is cut
        // to 16 letters.
        List<String> o = run("join Bob op", "as Bob", "send admin_set_text {Key:\"moneyLabel\",Text:\"   \"}",
                "send admin_set_text {Key:\"rewardItem\",Text:\"minecraft:nope\"}", "send admin_set_text {Key:\"nope\",Text:\"x\"}",
                "send admin_set_text {Key:\"moneyLabel\",Text:\"  Coins  \"}", "send admin_set_text {Key:\"moneyCommand\",Text:\"eco pay {player}\"}",
                "send admin_set_text {Key:\"rewardLabel\",Text:\"abcdefghijklmnopqrstuvwxyz\"}", "send admin_set {Key:\"rk0_money\",Val:6000.0d}",
                "send admin_set_text {Key:\"rewardItem\",Text:\"minecraft:emerald\"}");
        assertTrue(o.stream().filter(l -> l.equals("[actionbar Bob] That text is not allowed.")).count() == 3, o::toString);
        String r = Files.readString(dir.resolve("config/cobblemon-multi-battle-ranked.json"));
        // The money command and the label are rebuilt into every rank reward, e.g. rank 0 becomes
        // "eco pay {player} 6000" and "+6000 Coins". The old "cobbledollars give" command must be
        // gone.
        assertTrue(r.contains("\"eco pay {player} 6000\"") && r.contains("\"winText\": \"+6000 Coins\"") && r.contains("\"eco pay {player} 7000\"")
                && r.contains("\"winText\": \"+7000 Coins\"") && r.contains("\"rewardLabel\": \"abcdefghijklmnop\",") && !r.contains("cobbledollars give {player} 7000"), r);
        assertTrue(r.contains("\"give {player} minecraft:emerald 1\"") && r.contains("\"minecraft:emerald x2\"") && !r.contains("rare_candy"), r);
    }

    @Test
    void gymAndRankedValuesAreBounded() {
        List<String> o = run("join Bob op", "as Bob", "send pick_type {Type:\"fire\"}",
                "send admin_reward_cmd {Owner:\"" + BOB + "\",Cmd:\" /give {player} §a 1 \"}", "send admin_cooldown {Owner:\"" + BOB + "\",Sec:-5}");
        // reduce keeps the last admin payload printed, i.e. the one refreshed after the cooldown
        // change.
        String admin = o.stream().filter(l -> l.startsWith("[to Bob] admin ")).reduce((x, y) -> y).orElse("");
        // The reward command loses its leading slash and outer spaces, and the § sign is removed
        // while the "a" after it stays, leaving two spaces. The -5 s cooldown is raised to 0.
        assertTrue(admin.contains("Cooldown:0,") && admin.contains("RewardCmd:\"give {player}  a 1\""), admin);
        o = run("send admin_elo {Player:\"" + BOB + "\",Elo:99999}", "send admin_elo {Player:\"" + BOB + "\",Elo:-3}",
                "send admin_banmgr {Player:\"01234567-89ab-cdef-0123-456789abcdef\",Add:1b}",
                "send admin_season_end {Count:0}", "send r_seasons", "send admin_season_end {Count:99}", "send r_seasons");
        // Elo is held to 0..20000: 99999 → 20000 and -3 → 0.
        assertTrue(o.contains("[chat Bob] An admin set your Elo to 20000.") && o.contains("[chat Bob] An admin set your Elo to 0."), o::toString);
        assertTrue(o.stream().anyMatch(l -> l.contains("Managers:[],")), "an offline player is not made a ban manager");
        // Season counts are bounded to 1..50: Count 0 still advances the season from 1 to 2, and
        // Count 99 advances it by 50 to 52.
        assertTrue(o.stream().anyMatch(l -> l.endsWith("Current:2}")) && o.stream().anyMatch(l -> l.endsWith("Current:52}")), o::toString);
    }
}
