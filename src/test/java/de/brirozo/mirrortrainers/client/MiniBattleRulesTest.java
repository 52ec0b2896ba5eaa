/*
 * Tests MiniBattle against a small catalog that the BeforeAll method puts into the static maps
 * TbData.speciesById and TbData.moves, so every test shares it. mon builds member tags that refer
 * to those ids, and duel starts a one-on-one battle with fixed stats. Each test then reads
 * estimate's Calc or plays turns with useMove, and inspects the returned events, the statuses and
 * the active mons pa and ea.
 */
package de.brirozo.mirrortrainers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of the client-side test battle: damage formula, type chart, turn order, status. */
class MiniBattleRulesTest {

    @BeforeAll
    static void catalog() {
        // Types are comma-separated; every id carries a two-character prefix that sp cuts off to
        // make the name.
        sp("t:fire", "fire");
        sp("t:grass", "grass");
        sp("t:water", "water");
        // t:rock is fire plus rock despite its id, which the dual-type checks rely on.
        sp("t:rock", "fire,rock");
        // Ground with flying: flying alone would double an electric move, so this pair tests that
        // ground's immunity still gives 0.
        sp("t:ground", "ground,flying");
        mv("ember", "fire", "special", 40, 0);
        mv("watergun", "water", "special", 40, 0);
        mv("thunderbolt", "electric", "special", 90, 0);
        mv("tackle", "normal", "physical", 40, 0);
        mv("quickattack", "normal", "physical", 40, 1);
        mv("thunderwave", "electric", "status", 0, 0);
        mv("whirlwind", "normal", "status", 0, 0);
    }

    private static void sp(String id, String types) {
        TbData.Sp s = new TbData.Sp();
        s.id = id; s.name = id.substring(2); s.types = types.split(","); s.base = new int[]{100, 100, 100, 100, 100, 100};
        TbData.speciesById.put(id, s);
    }

    private static void mv(String id, String type, String cat, int pow, int pri) {
        TbData.Mv m = new TbData.Mv();
        m.id = id; m.name = id; m.low = id; m.type = type; m.cat = cat; m.pow = pow; m.acc = 100; m.pp = 30; m.pri = pri;
        TbData.moves.put(id, m);
    }

    private static class_2487 mon(String sp, int lv, String... moves) {
        class_2487 m = new class_2487();
        m.method_10582("Sp", sp);
        m.method_10569("Lv", lv);
        class_2499 l = new class_2499();
        for (String s : moves) l.add(class_2519.method_23256(s));
        m.method_10566("Mv", l);
        return m;
    }

    /** A battle of one against one with all stats set to 100 (HP 300 so nothing faints). */
    private static MiniBattle duel(class_2487 me, class_2487 foe) {
        MiniBattle b = new MiniBattle(List.of(me), List.of(foe));
        // Stats are set after construction but before start, so start sees them: HP 300 and 100 in
        // the other five, with index 5 being the speed that the turn-order test changes.
        for (MiniBattle.Mon m : List.of(b.pa(), b.ea())) {
            m.st = new int[]{300, 100, 100, 100, 100, 100};
            m.maxHp = m.hp = 300;
        }
        b.start();
        return b;
    }

    @Test
    void damageIsTheBaseFormulaTimesStabAndEffectiveness() {
        MiniBattle b = duel(mon("t:fire", 50, "ember", "tackle"), mon("t:grass", 50, "tackle"));
        // (2*50/5+2) * 40 * 100/100 / 50 + 2 = 19.6; STAB 1.5, super effective 2 -> 58.8
        MiniBattle.Calc c = b.estimate(b.pa(), b.ea(), TbData.moves.get("ember"));
        assertEquals(2f, c.eff);
        assertEquals(19, c.base);
        assertEquals(58, c.max);
        // min 49 is 85% of 58.8 (49.98) and critMax 88 is 1.5 times 58.8 (88.2), each cut to a
        // whole number.
        assertEquals(49, c.min);
        assertEquals(88, c.critMax);
        // no STAB, neutral: 19.6
        MiniBattle.Calc t = b.estimate(b.pa(), b.ea(), TbData.moves.get("tackle"));
        assertEquals(19, t.max);
        // a burn halves physical damage only
        b.pa().status = MiniBattle.BRN;
        // Tackle's 19.6 halved is 9.8, cut to 9; ember is a special move and stays 58.
        assertEquals(9, b.estimate(b.pa(), b.ea(), TbData.moves.get("tackle")).max);
        assertEquals(58, b.estimate(b.pa(), b.ea(), TbData.moves.get("ember")).max);
    }

    @Test
    void typeChartMultipliesDualTypesAndImmunityWins() {
        MiniBattle b = duel(mon("t:water", 50, "watergun", "thunderbolt"), mon("t:rock", 50, "ember"));
        // Water on fire and rock: 2 times 2 gives 4. Ember from that foe onto the water mon gives
        // 0.5.
        assertEquals(4f, b.estimate(b.pa(), b.ea(), TbData.moves.get("watergun")).eff);
        assertEquals(0.5f, b.estimate(b.ea(), b.pa(), TbData.moves.get("ember")).eff);
        MiniBattle g = duel(mon("t:water", 50, "thunderbolt"), mon("t:ground", 50, "tackle"));
        MiniBattle.Calc c = g.estimate(g.pa(), g.ea(), TbData.moves.get("thunderbolt"));
        // Electric on ground and flying: 0 times 2 stays 0, so the Calc is flagged immune and
        // deals no damage.
        assertTrue(c.immune);
        assertEquals(0, c.max);
    }

    /** The mon whose move came first in the events of one turn. */
    private static MiniBattle.Mon first(List<MiniBattle.Ev> evs) {
        for (MiniBattle.Ev e : evs) if (e.type == MiniBattle.USE) return e.mon;
        throw new AssertionError("no move used");
    }

    @Test
    void turnOrderByPriorityThenSpeedWithParalysisHalvingSpeed() {
        MiniBattle b = duel(mon("t:fire", 50, "tackle", "quickattack"), mon("t:water", 50, "tackle"));
        b.pa().st[5] = 80;
        b.ea().st[5] = 120;
        // Both use tackle at priority 0, so speed 120 beats 80; quickattack at priority 1 then
        // lets the slower player go first.
        assertTrue(first(b.useMove(0, 0, "")).enemy, "the faster foe moves first");
        assertTrue(!first(b.useMove(1, 0, "")).enemy, "priority beats speed");
        b.ea().status = MiniBattle.PAR;     // 120 -> 60 < 80
        // Speed stays 120 in st[5], so the halving has to come from the PAR status when the order
        // is decided.
        b.ea().st[5] = 120;
        MiniBattle.Mon f = null;
        // a fully paralysed foe may skip its move, but the player still goes first
        for (int i = 0; i < 5; i++) f = first(b.useMove(0, 0, ""));
        assertTrue(!f.enemy, "paralysis halves the foe's speed");
    }

    @Test
    void statusMoveParalysesAndSleepStopsTheMove() {
        MiniBattle b = duel(mon("t:fire", 50, "thunderwave"), mon("t:grass", 50, "tackle"));
        b.useMove(0, 0, "");
        assertEquals(MiniBattle.PAR, b.ea().status);
        MiniBattle s = duel(mon("t:fire", 50, "tackle"), mon("t:grass", 50, "tackle"));
        s.ea().status = MiniBattle.SLP;
        // Three sleep turns are left, more than the one turn played here.
        s.ea().slpTurns = 3;
        int hp = s.pa().hp;
        for (MiniBattle.Ev e : s.useMove(0, 0, "")) assertTrue(e.type != MiniBattle.USE || !e.mon.enemy);
        assertEquals(hp, s.pa().hp, "a sleeping foe deals no damage");
    }

    @Test
    void aForcedInFoeThatFaintsIsReplacedByAnEarlierTeammate() {
        MiniBattle b = new MiniBattle(List.of(mon("t:fire", 50, "whirlwind", "tackle")),
                List.of(mon("t:grass", 50, "tackle"), mon("t:water", 50, "tackle")));
        b.start();
        b.useMove(0);
        MiniBattle.Mon second = b.ea();
        assertEquals(b.enemies.get(1), second, "whirlwind forces in the other foe");
        // At 1 HP the forced-in mon faints to tackle, which is move 1; the grass mon at index 0 is
        // still alive, so it must come back and the battle must go on.
        second.hp = 1;
        b.useMove(1);
        assertTrue(!second.alive() && !b.over);
        assertEquals(b.enemies.get(0), b.ea());
    }

    @Test
    void switchingOutEndsDynamax() {
        MiniBattle b = new MiniBattle(List.of(mon("t:fire", 50, "tackle"), mon("t:water", 50, "tackle")),
                List.of(mon("t:grass", 50, "tackle")));
        b.start();
        MiniBattle.Mon first = b.pa();
        b.useMove(0, 4, "");
        // After this turn the lead must be Dynamaxed, with turns left and maxHp raised above
        // origMax.
        assertTrue(first.dynTurns > 0 && first.maxHp > first.origMax);
        b.switchTo(1, false);
        assertEquals(0, first.dynTurns);
        assertEquals(first.origMax, first.maxHp);
    }
}
