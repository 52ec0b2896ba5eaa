package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_2487;

final class MiniBattle {
    private static final Map<String, String> SEC = new HashMap<>();
    private static final Set<String> MULTI25;
    private static final Set<String> MULTI2;
    private static final Set<String> MULTI3;
    private static final Set<String> CHARGE;
    private static final Map<String, String> SEMI;
    private static final Set<String> RECHARGE;
    private static final Set<String> SOUND;
    private static final Set<String> PERHIT;
    private static final Set<String> OHKO;
    private static final Set<String> UNSIMDMG;
    private static final Set<String> RAMPAGE;
    private static final Set<String> BIND;

    static final class Ev {
        int type;
        Mon mon;
        Mon target;
        String text = "";
        String moveType = "normal";
        int cat;
        int a;
        int b;
        float eff = 1f;
        boolean crit;
        Calc calc;
        int c;
        class_2487 view;
        int[] st;
        String[] types;
        String text2 = "";
        String who = "";
        String what = "";
        String from = "";
        String to = "";
        String note = "";

        Ev(int type) { this.type = type; }
    }

    /** Everything about one damaging hit: the inputs that fed it, its modifiers and the
     *  landed numbers. */
    static final class Calc {
        Mon atk;
        Mon def;
        String move = "";
        String type = "normal";
        int cat;
        int bp;
        int bpEff;
        int a0, aFin, d0, dFin, aStage, dStage;
        int lv, base, raw, dmg, min, max, critMax, hpBefore, hpMax, hits = 1, turn;
        float eff = 1f;
        boolean crit, status, immune, fixed, zMove, maxMove;
        String immuneWhy = "";
        String note = "";
        String desc = "";
        int hitsMin = 1;
        final List<Mod> mods = new ArrayList<>();
    }
    int turn = 0;
    int weather = 0;
    /**
     * Indexed by the defending side from side().
     */
    final int[] reflect = new int[2], lscreen = new int[2], futureT = new int[2], aurora = new int[2];
    final Mon[] futureSrc = new Mon[2];
    final TbData.Mv[] futureMv = new TbData.Mv[2];
    boolean sawFail = false;
    /** Index of the hit being dealt within a multi-hit move; 0 outside the hit loop. */
    int curHit = 0;
    final Set<String> unsim = new LinkedHashSet<>();
    private final Random rnd = new Random();

    // =======================================================================
    // Move execution
    // =======================================================================

    private void exec1(Mon atk, Mon def, int slot, List<Ev> out) {
        if (!atk.alive()) return;
        activate(atk, out);
        // A turn that cannot act also cancels any pending charge, semi-invulnerable state,
        // recharge and rampage, so the next turn starts fresh.
        if (!canAct(atk, out)) { atk.firstTurn = false; atk.charging = null; atk.semi = ""; atk.recharge = false; atk.rampLeft = 0; return; }
        if (atk.recharge) { atk.recharge = false; atk.firstTurn = false; msg(out, TbScreen.tr("bt_recharge", atk.label())); return; }
        atk.movedNow = true;
        atk.destiny = false;

        boolean cont = atk.charging != null;
        // A continued charge or rampage reuses its stored slot and counts as a continuation, so PP
        // and the blocking checks below are skipped.
        if (cont) { slot = atk.chargeSlot; atk.charging = null; atk.semi = ""; }
        else if (atk.rampLeft > 0) {
            slot = atk.rampSlot; cont = true;
            if (--atk.rampLeft == 0) atk.rampFatigue = true;
        } else if (atk.encore > 0 && atk.encoreSlot >= 0 && atk.pp[atk.encoreSlot] > 0 && !atk.talk) slot = atk.encoreSlot;
        TbData.Mv mo = tweak(atk, weatherBall(atk.mv[slot], weather));
        if (!cont && !atk.talk) {
            String bk = key(mo);
            if (atk.taunt > 0 && "status".equals(mo.cat)) { atk.firstTurn = false; failMsg(out, "bt_taunt_block", atk.label(), mo.name); return; }
            if (atk.disable > 0 && slot == atk.disableSlot) { atk.firstTurn = false; failMsg(out, "bt_disable_block", atk.label(), mo.name); return; }
            if (atk.torment && bk.equals(atk.lastKey)) { atk.firstTurn = false; failMsg(out, "bt_torment_block", atk.label(), mo.name); return; }
        }
        // PP and usage counters are charged only on the first turn of a multi-turn move and never
        // for a move called through talk.
        if (!cont && !atk.talk && atk.pp[slot] > 0) atk.pp[slot]--;
        if (!cont && !atk.talk) atk.used[slot]++;
        // A choice item locks onto the slot actually used, including one forced by Encore or a
        // continuation.
        if (atk.item.startsWith("choice")) atk.lock = slot;

        int cat = "physical".equals(mo.cat) ? 0 : "special".equals(mo.cat) ? 1 : 2;
        String k = key(mo);
        boolean z = (atk.gim == 3 && !atk.gimUsed || atk.zArmed) && cat != 2 && mo.pow > 0
                && specialFixed(k, atk, def) < 0;
        // While Dynamaxed, damaging moves become Max moves.
        boolean mx = atk.dynTurns > 0 && cat != 2 && specialFixed(k, atk, def) < 0;
        atk.zArmed = false;
        // Z and Max moves leave lastKey empty, so Torment does not block the same base move next
        // turn.
        atk.lastKey = (z || mx) ? "" : k;
        // chain counts back-to-back uses of the same key, starting at 0 on the first use.
        atk.chain = k.equals(atk.chainKey) ? atk.chain + 1 : 0;
        atk.chainKey = k;
        if (!cont) atk.usedKeys.add(k);
        if (z) {
            atk.gimUsed = true;
            Ev g = ev(out, 17, atk); g.a = 3; g.text = mo.type;
            msg(out, TbScreen.tr("bt_g_z", atk.label(), mo.name));
        } else if (mx) {
            msg(out, TbScreen.tr("bt_g_maxuse", atk.label(), mo.name));
        } else msg(out, TbScreen.tr("bt_used", atk.label(), mo.name));
        if (atk.ability.equals("stancechange") && atk.form != null) {
            if (cat != 2) toggleForm(atk, "blade", true, true, false, out);
            else if (k.equals("kingsshield")) toggleForm(atk, "blade", false, true, false, out);
        }
        if (!cont && CHARGE.contains(k) && !cont) {
            // In weather 1 the solar moves skip their charging turn. Otherwise an unused Power
            // Herb is consumed to skip it.
            boolean sun = (k.equals("solarbeam") || k.equals("solarblade")) && weather == 1;
            boolean herb = "powerherb".equals(atk.item) && !atk.itemUsed;
            if (sun || herb) {
                if (sun) msg(out, TbScreen.tr("bt_charge_sun", atk.label()));
                else { atk.itemUsed = true; itemPop(atk, out); msg(out, TbScreen.tr("bt_charge_herb", atk.label())); }
            } else {
                // Storing the slot and semi state lets the next turn resume through the cont
                // branch. Returning here ends this turn without damage.
                atk.charging = k; atk.chargeSlot = slot; atk.semi = SEMI.getOrDefault(k, "");
                atk.protectRun = 0; atk.firstTurn = false;
                msg(out, TbScreen.tr(atk.semi.isEmpty() ? "bt_charge" : "bt_charge_" + atk.semi, atk.label()));
                return;
            }
        }
        Ev use = new Ev(2); use.mon = atk; use.target = def; use.moveType = mo.type; use.cat = cat; use.text = k;
        use.a = (cat == 2 && !foeStatus(k)) ? 0 : 1; use.b = cat == 2 ? fxOf(k) : 0;

        if (cat == 2) {
            out.add(use);
            if (foeStatus(k) && !def.semi.isEmpty()) { failMsg(out, "bt_avoid", def.label()); atk.firstTurn = false; return; }
            if (foeStatus(k) && def.sub > 0 && !SOUND.contains(k) && !"infiltrator".equals(atk.ability)) { failMsg(out, "bt_but_failed"); atk.firstTurn = false; return; }
            if (k.equals("protect") || k.equals("detect") || k.equals("kingsshield") || k.equals("spikyshield")
                    || k.equals("banefulbunker") || k.equals("obstruct") || k.equals("silktrap") || k.equals("endure")) {
                int need = atk.protectRun;
                // Consecutive protection succeeds with chance 1 in 3^min(run, 4): run 1 gives 1/3,
                // run 2 gives 1/9, and run 4 or more stays at 1/81. A failure resets the run to 0.
                if (need > 0 && rnd.nextInt((int) Math.pow(3, Math.min(need, 4))) != 0) { atk.protectRun = 0; msg(out, TbScreen.tr("bt_but_failed")); sawFail = true; }
                else {
                    if (k.equals("endure")) { atk.endure = true; atk.protectRun++; msg(out, TbScreen.tr("bt_endure_up", atk.label())); }
                    else { atk.protect = true; atk.protectRun++; msg(out, TbScreen.tr("bt_protect_up", atk.label())); }
                }
                atk.firstTurn = false;
                return;
            }
            // Any move other than a protection move breaks the protection run.
            atk.protectRun = 0;
            statusMove(atk, def, mo, k, slot, out);
            atk.firstTurn = false;
            return;
        }
        atk.protectRun = 0;

        // This must run before firstTurn is cleared below, or these moves could never succeed.
        if ((k.equals("fakeout") || k.equals("firstimpression")) && !atk.firstTurn) {
            out.add(use); msg(out, TbScreen.tr("bt_but_failed")); atk.firstTurn = false; return;
        }
        if (k.equals("dreameater") && def.status != 5) {
            out.add(use); atk.firstTurn = false; msg(out, TbScreen.tr("bt_but_failed")); return;
        }
        atk.firstTurn = false;

        if (k.equals("futuresight") || k.equals("doomdesire")) {
            out.add(use);
            int fs = def.side();
            // Only one delayed attack can be pending per defending side. A second one fails until
            // the counter runs out.
            if (futureT[fs] > 0) failMsg(out, "bt_but_failed");
            else { futureT[fs] = 3; futureSrc[fs] = atk; futureMv[fs] = mo; msg(out, TbScreen.tr("bt_future_made", atk.label())); }
            return;
        }
        if (preFail(atk, def, k, use, out)) return;
        if (def.protect) { out.add(use); failMsg(out, "bt_protect", def.label()); return; }
        if (!def.semi.isEmpty() && !hitsSemi(k, def.semi) && !"noguard".equals(atk.ability) && !"noguard".equals(def.ability)) {
            out.add(use); atk.misses++; atk.mvMiss[slot]++; failMsg(out, "bt_avoid", def.label()); return;
        }
        // OHKO accuracy is 30 plus the level gap, at least 1. Level 60 against level 50 gives 40,
        // and level 20 against 80 gives 1.
        int acc = OHKO.contains(k) ? Math.max(1, 30 + atk.lv - def.lv) : mo.acc;
        // acc 0 skips the accuracy roll entirely.
        if (acc > 0) {
            double a = acc;
            if (weather == 1 && (k.equals("thunder") || k.equals("hurricane"))) a = 50;
            if ("compoundeyes".equals(atk.ability)) a *= 1.3;
            if ("hustle".equals(atk.ability) && cat == 0) a *= 0.8;
            a *= accMult(atk, def);
            // 101 always passes the roll below, because nextInt(100) never exceeds 99. These
            // overrides come after the multipliers so those multipliers cannot lower them.
            if ("noguard".equals(atk.ability) || "noguard".equals(def.ability)) a = 101;
            if ((weather == 2 && (k.equals("thunder") || k.equals("hurricane"))) || (weather == 4 && k.equals("blizzard"))) a = 101;
            if (weather == 3 && "sandveil0".equals(def.ability)) a *= 0.8;
            if (rnd.nextInt(100) >= a) {
                out.add(use); atk.misses++; atk.mvMiss[slot]++; failMsg(out, "bt_missed", atk.label()); return;
            }
        }
        out.add(use);

        String dab = abOf(def, atk);
        float eff = effMove(k, mo.type, def, atk);
        // Ground moves against an Air Balloon or Levitate holder stop here, before the type chart.
        boolean ground = mo.type.equals("ground");
        if (ground && "airballoon".equals(def.item) && !def.isType("flying")) {
            itemPop(def, out); msg(out, TbScreen.tr("bt_balloon", def.label()));
            atk.mvImm[slot]++; atk.immuneHits++; return;
        }
        if (ground && "levitate".equals(dab) && !def.isType("flying")) {
            popup(def, out); msg(out, TbScreen.tr("bt_immune_ab", def.label()));
            atk.mvImm[slot]++; atk.immuneHits++; return;
        }
        if (absorb(atk, def, mo, dab, out)) { atk.mvImm[slot]++; atk.immuneHits++; return; }
        // Wonder Guard blocks every hit that is not super effective.
        if ("wonderguard".equals(dab) && eff <= 1) { popup(def, out); msg(out, TbScreen.tr("bt_immune_ab", def.label())); atk.mvImm[slot]++; atk.immuneHits++; return; }
        if (eff == 0) { failMsg(out, "bt_immune", def.label()); atk.mvImm[slot]++; atk.immuneHits++; return; }
        if (OHKO.contains(k) && "sturdy".equals(dab)) { popup(def, out); failMsg(out, "bt_immune_ab", def.label()); atk.mvImm[slot]++; atk.immuneHits++; return; }
        if (k.equals("endeavor") && def.hp <= atk.hp) { out.add(use); failMsg(out, "bt_but_failed"); return; }
        // Insertion order is kept and repeats are dropped.
        if (UNSIMDMG.contains(k)) unsim.add(atk.name + ": " + mo.name);

        if ((k.equals("brickbreak") || k.equals("psychicfangs") || k.equals("ragingbull"))) {
            // Screens are removed before damage is calculated, so this hit already ignores them.
            int ds0 = def.side();
            if (reflect[ds0] > 0) { reflect[ds0] = 0; Ev se = new Ev(16); se.a = ds0; se.b = 3; out.add(se); msg(out, TbScreen.tr("bt_screens_broke")); }
            if (lscreen[ds0] > 0) { lscreen[ds0] = 0; Ev se = new Ev(16); se.a = ds0; se.b = 4; out.add(se); msg(out, TbScreen.tr("bt_screens_broke")); }
            if (aurora[ds0] > 0) { aurora[ds0] = 0; msg(out, TbScreen.tr("bt_screens_broke")); }
        }
        int hits = MULTI25.contains(k) ? ("skilllink".equals(atk.ability) ? 5 : pickHits())
                : MULTI2.contains(k) ? 2 : MULTI3.contains(k) ? 3 : k.equals("populationbomb") ? 10 : 1;
        int total = 0, done = 0; boolean anyCrit = false;
        for (int h = 0; h < hits && def.alive() && atk.alive(); h++) {
            curHit = h;
            // From the second hit onward, each hit rerolls accuracy and the loop stops at the
            // first miss.
            if (h > 0 && PERHIT.contains(k) && !"skilllink".equals(atk.ability)) {
                if (rnd.nextInt(100) >= Math.max(1, acc)) break;
            }
            boolean crit = critRoll(atk, k, mo); if (crit) anyCrit = true;
            int dmg = specialFixed(k, atk, def);
            Calc cl = new Calc(); cl.zMove = z; cl.maxMove = mx;
            // The random factor lies in 0.85 to 1.0. eff is replaced by the calculated value, so
            // the messages after the loop reflect the last hit.
            if (dmg < 0) { dmg = calc(atk, def, mo, cat, crit, 0.85 + rnd.nextDouble() * 0.15, cl); eff = cl.eff; }
            else { cl.atk = atk; cl.def = def; cl.move = mo.name; cl.type = mo.type; cl.cat = cat; cl.fixed = true; cl.lv = atk.lv; cl.turn = turn; cl.hpBefore = def.hp; cl.hpMax = def.maxHp; cl.eff = eff; cl.critMax = dmg; cl.max = dmg; cl.min = dmg; }
            cl.raw = dmg;
            if (def.shield && dmg > 0 && (dab.equals("disguise") || (dab.equals("iceface") && cat == 0))) {
                // Disguise / Ice Face block the hit: no damage lands on the mon.
                def.shield = false; popup(def, out); cl.dmg = 0; cl.note = L("bt_m_shield", abn(def));
                // a equal to b shows that no HP was lost, and c = 1 marks the hit as absorbed.
                Ev hit = new Ev(3); hit.calc = cl; hit.mon = def; hit.target = atk; hit.a = def.hp; hit.b = def.hp; hit.eff = eff; hit.moveType = mo.type; hit.cat = cat; hit.c = 1; out.add(hit);
                msg(out, L("bt_shield_block", def.label()));
                TbData.Form bf = findForm(def, dab.equals("disguise") ? "busted" : "noice");
                if (bf != null) changeForm(def, bf, false, out);
                // Breaking Disguise costs 1/8 of max HP, at least 1. For example, 80 max HP costs
                // 10.
                if (dab.equals("disguise")) indirect(def, Math.max(1, def.maxHp / 8), "disguise", "", out, null);
                // When the very first hit is blocked, no critical is announced for it.
                if (done == 0) anyCrit = false;
            } else if (def.sub > 0 && dmg > 0 && !SOUND.contains(k) && !"infiltrator".equals(atk.ability)) {
                // The substitute takes the hit instead of the mon.
                def.sub -= Math.min(dmg, def.sub); cl.dmg = 0; cl.note = L("bt_m_sub");
                Ev hit = new Ev(3); hit.calc = cl; hit.mon = def; hit.target = atk; hit.a = def.hp; hit.b = def.hp; hit.eff = eff; hit.moveType = mo.type; hit.cat = cat; hit.c = 1; out.add(hit);
                msg(out, def.sub > 0 ? TbScreen.tr("bt_sub_hit") : TbScreen.tr("bt_sub_gone", def.label())); done++;
            } else {
                boolean saved = false;
                if (def.endure && dmg >= def.hp) { dmg = def.hp - 1; saved = true; cl.note = TbScreen.tr("bt_m_endure"); }
                else if (dmg >= def.hp && def.hp == def.maxHp) {
                    if ("sturdy".equals(dab)) { popup(def, out); dmg = def.hp - 1; saved = true; cl.note = TbScreen.tr("bt_m_sturdy"); }
                    else if ("focussash".equals(def.item) && !def.itemUsed) { def.itemUsed = true; itemPop(def, out); dmg = def.hp - 1; saved = true; cl.note = TbScreen.tr("bt_m_sash"); }
                }
                // Damage is capped at current HP, so dealt and taken totals never count overkill.
                dmg = Math.min(dmg, def.hp);
                cl.dmg = dmg;
                Ev hit = new Ev(3); hit.calc = cl; hit.mon = def; hit.target = atk; hit.a = def.hp; hit.b = def.hp - dmg; hit.eff = eff; hit.crit = crit; hit.moveType = mo.type; hit.cat = cat;
                def.hp -= dmg; out.add(hit);
                if (dmg > 0) { def.hurtNow = true; def.lastHitDmg = dmg; def.lastHitCat = cat; def.lastHitKey = k; def.hitsTaken++; }
                total += dmg; done++;
                atk.dealt += dmg; def.taken += dmg; atk.mvDmg[slot] += dmg; atk.mvHit[slot] = true;
                if (saved) msg(out, TbScreen.tr("bt_endured", def.label()));
                if (def.alive()) afterHit(atk, def, mo, k, cat, eff, dmg, out);
            }
        }
        curHit = 0;
        if (OHKO.contains(k) && total > 0 && !def.alive()) msg(out, TbScreen.tr("bt_ohko"));
        if (anyCrit) { atk.critHits++; msg(out, TbScreen.tr("bt_crit")); }
        if (eff > 1) { atk.superHits++; atk.mvSE[slot]++; msg(out, TbScreen.tr("bt_super")); }
        else if (eff < 1) { atk.resistHits++; atk.mvRes[slot]++; msg(out, TbScreen.tr("bt_resist")); }
        // done also counts hits taken by the substitute.
        if (done > 1) msg(out, TbScreen.tr("bt_nhits", done));
        if (!def.alive()) faint(def, atk, out);

        // total counts only damage that reached the mon, so hits on a substitute trigger no drain,
        // recoil or self-boost. A total of 90 drains 45, and recoil takes 30 at 1/3, 45 at 1/2 and
        // 22 at 1/4.
        if (total > 0) {
            // Life Orb costs 1/10 of max HP, at least 1.
            if ("lifeorb".equals(atk.item) && atk.alive()) indirect(atk, Math.max(1, atk.maxHp / 10), "lifeorb", "bt_lifeorb", out, null);
            switch (k) {
                case "gigadrain", "megadrain", "absorb", "drainpunch", "drainingkiss", "hornleech", "leechlife", "paraboliclove", "dreameater", "oblivionwing", "matchagotcha" ->
                    heal(atk, Math.max(1, total / 2), "bt_drain", out);
                case "doubleedge", "bravebird", "flareblitz", "woodhammer", "wildcharge", "volttackle", "headcharge", "wavecrash" ->
                    indirect(atk, Math.max(1, total / 3), "recoil", "bt_recoil", out, null);
                case "headsmash" -> indirect(atk, Math.max(1, total / 2), "recoil", "bt_recoil", out, null);
                case "mindblown", "steelbeam", "chloroblast" -> indirect(atk, Math.max(1, atk.maxHp / 2), "recoil", "bt_recoil", out, null);
                case "finalgambit" -> { if (atk.alive()) indirect(atk, atk.hp, "boom", "", out, null); }
                case "takedown", "submission" -> indirect(atk, Math.max(1, total / 4), "recoil", "bt_recoil", out, null);
                case "explosion", "selfdestruct", "mistyexplosion" -> { if (atk.alive()) indirect(atk, atk.hp, "boom", "bt_boom", out, null); }
                case "rapidspin", "mortalspin" -> clearHazards(atk, out);
                default -> {}
            }
            // SEC entries are separated by ';'. Only entries starting with 'u' are handled here,
            // as three ':'-separated integers. The first two go to stage on the attacker, and the
            // third is the percent chance.
            String s = SEC.get(k);
            if (s != null && atk.alive()) for (String t : s.split(";")) {
                if (!t.startsWith("u")) continue;
                String[] p = t.substring(1).split(":");
                int chance = Integer.parseInt(p[2]);
                // After the target faints, only guaranteed (100) effects still apply.
                if ((def.alive() || chance == 100) && rnd.nextInt(100) < chance)
                    stage(atk, Integer.parseInt(p[0]), Integer.parseInt(p[1]), out);
            }
        }
        if (total > 0) ruleAfter(atk, def, k, out);
        if (done > 0) {
            // Recharge and binding require at least one hit, including a hit absorbed by a
            // substitute.
            if (RECHARGE.contains(k) && atk.alive()) atk.recharge = true;
            if (BIND.contains(k) && def.alive() && def.bound == 0) {
                // Binding lasts 4 or 5 turns and never stacks on a mon that is already bound.
                def.bound = 4 + rnd.nextInt(2); def.boundBy = mo.name;
                msg(out, TbScreen.tr("bt_bound", def.label(), mo.name));
            }
            // A rampage starts only on its first use, adding 1 or 2 more turns. Continuation turns
            // do not restart it.
            if (RAMPAGE.contains(k) && !cont && atk.alive()) { atk.rampLeft = 1 + rnd.nextInt(2); atk.rampSlot = slot; }
        } else if (RAMPAGE.contains(k)) {
            // A rampage turn that landed nothing ends the rampage without fatigue.
            atk.rampLeft = 0; atk.rampFatigue = false;
        }
        if (mo.type.equals("fire") && def.status == 6 && def.alive()) cure(def, 6, "bt_thawed", out);
        if (atk.alive() && atk.status == 6 && mo.type.equals("fire")) cure(atk, 6, "bt_thawed", out);
    }
}
