package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_2487;

final class MiniBattle {

    // ---- status conditions ---------------------------------------------------

    private static final Set<String> SUP_AB;

    /** One entry of the battle event stream; type selects how the fields are read. */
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

        Ev(int type) {
            this.type = type;
        }
    }

    final List<Mon> player = new ArrayList<>();
    final List<Mon> enemies = new ArrayList<>();
    int pAct = 0;
    int eAct = 0;
    int weather = 0;
    boolean over = false;
    // per side: hazards, Safeguard turns, fainted count, pending delayed attack
    final boolean[] rocks = new boolean[2];
    final int[] spikes = new int[2];
    final int[] tspikes = new int[2];
    final int[] safeguard = new int[2];
    final int[] lost = new int[2];
    final Mon[] futureSrc = new Mon[2];
    final TbData.Mv[] futureMv = new TbData.Mv[2];
    boolean pivot = false;
    /**
     * null means no baton pass is pending.
     */
    int[] pass = null;
    final boolean[] web = new boolean[2];
    private final Random rnd = new Random();

    /** Message-key suffix for a status code. */
    private static String stKey(int st) {
        // Every code other than 1 to 6, including 7, maps to "conf".
        return st == 1 ? "par" : st == 2 ? "brn" : st == 3 ? "psn"
                : st == 4 ? "tox" : st == 5 ? "slp" : st == 6 ? "frz" : "conf";
    }

    private boolean inflict(Mon src, Mon tgt, int st, boolean silentFail, List<Ev> out) {
        if (!tgt.alive() || tgt.status != 0) {
            // The failure message needs both a source and a living target. Fainted targets and
            // sourceless inflictions fail without any message.
            if (!silentFail && src != null && tgt.alive()) {
                failMsg(out, "bt_but_failed");
            }
            return false;
        }
        // Safeguard stops only statuses from the opposing side. A same-side or sourceless status
        // goes through.
        if (src != null && src.enemy != tgt.enemy && safeguard[tgt.side()] > 0) {
            if (!silentFail) {
                msg(out, TbScreen.tr("bt_safeguard_block", tgt.label()));
            }
            return false;
        }
        // Pokémon-type and ability immunities.
        String ab = abOf(tgt, src);
        boolean blocked = switch (st) {
            case 1 -> tgt.isType("electric") || ab.equals("limber");
            case 2 -> tgt.isType("fire") || ab.equals("waterveil") || ab.equals("waterbubble");
            case 3, 4 -> tgt.isType("poison") || tgt.isType("steel")
                    || ab.equals("immunity") || ab.equals("pastelveil");
            case 5 -> ab.equals("insomnia") || ab.equals("vitalspirit")
                    || ab.equals("sweetveil");
            // Weather code 1 also blocks freezing.
            case 6 -> tgt.isType("ice") || ab.equals("magmaarmor") || weather == 1;
            default -> false;
        };
        if (blocked) {
            // A popup appears only for one of the listed ability immunities that is also in
            // SUP_AB. A purely type-based block shows only the no-status message.
            if (!ab.isEmpty() && SUP_AB.contains(ab)
                    && (ab.equals("limber") || ab.equals("waterveil")
                    || ab.equals("waterbubble") || ab.equals("immunity")
                    || ab.equals("pastelveil") || ab.equals("insomnia")
                    || ab.equals("vitalspirit") || ab.equals("sweetveil")
                    || ab.equals("magmaarmor"))) {
                popup(tgt, out);
            }
            msg(out, TbScreen.tr("bt_no_status", tgt.label()));
            return false;
        }
        tgt.status = st;
        if (st == 5) {
            // Sleep lasts 2 to 4 turns, since nextInt(3) gives 0 to 2.
            tgt.slpTurns = 2 + rnd.nextInt(3);
        }
        if (st == 4) {
            // The toxic counter restarts for each new toxic status.
            tgt.toxN = 0;
        }
        Ev e = ev(out, 9, tgt);
        e.a = st;
        if (src != null) {
            src.statusGiven++;
            e.target = src;
        }
        msg(out, TbScreen.tr("bt_st_" + stKey(st), tgt.label()));
        // An unused Lum Berry cures the new status at once.
        if (tgt.item.equals("lumberry") && !tgt.itemUsed) {
            // The berry is marked used before cure() runs, so it triggers once.
            tgt.itemUsed = true;
            itemPop(tgt, out);
            // Lum Berry and Synchronize exclude each other. A status cured at once is never passed
            // back.
            cure(tgt, st, "bt_lum", out);
        } else if (src != null && src != tgt && tgt.ability.equals("synchronize")
                && (st == 1 || st == 2 || st == 3 || st == 4) && src.alive()
                && src.status == 0) {
            // Synchronize: copy burn/poison/paralysis to the inflicting Pokémon.
            popup(tgt, out);
            // Synchronize hands toxic back as plain poison. The bounce-back cannot recurse: the
            // original target already has a status, so a Synchronize on src fails silently.
            inflict(tgt, src, st == 4 ? 3 : st, true, out);
        }
        return true;
    }

    private void confuse(Mon src, Mon tgt, List<Ev> out) {
        // Safeguard is checked before the alive, already-confused and Own Tempo tests.
        if (src != null && tgt.alive() && src.enemy != tgt.enemy
                && safeguard[tgt.side()] > 0) {
            msg(out, TbScreen.tr("bt_safeguard_block", tgt.label()));
            return;
        }
        // A living, unconfused target reaching this branch has Own Tempo, which gets a popup. An
        // already-confused target gets the failure message.
        if (!tgt.alive() || tgt.confused > 0 || tgt.ability.equals("owntempo")) {
            if (tgt.alive() && tgt.confused == 0) {
                popup(tgt, out);
            } else if (tgt.alive()) {
                msg(out, TbScreen.tr("bt_but_failed"));
            }
            return;
        }
        // Confusion lasts 2 to 5 turns.
        tgt.confused = 2 + rnd.nextInt(4);
        Ev e = ev(out, 9, tgt);
        e.a = 7;
        e.target = src;
        msg(out, TbScreen.tr("bt_st_conf", tgt.label()));
    }

    /** Clears the given main status and announces the cure. */
    private void cure(Mon m, int st, String msgKey, List<Ev> out) {
        // The status is cleared only if it still matches, but the cure event and message are
        // always emitted.
        if (m.status == st) {
            m.status = 0;
        }
        Ev e = ev(out, 10, m);
        e.a = st;
        msg(out, TbScreen.tr(msgKey, m.label()));
    }

    /** Damage not dealt by a direct hit; cause tags the hit event. */
    private void indirect(Mon m, int dmg, String cause, String msgKey,
                          List<Ev> out, Mon source) {
        // Fainted targets and zero or negative damage produce no event at all.
        if (!m.alive() || dmg <= 0) {
            return;
        }
        // Magic Guard ignores indirect damage except the belly, boom and pain causes.
        if ("magicguard".equals(m.ability) && !cause.equals("belly")
                && !cause.equals("boom") && !cause.equals("pain")) {
            return;
        }
        // Capping at hp keeps HP from going negative and keeps taken/dealt equal to the HP
        // actually lost.
        dmg = Math.min(dmg, m.hp);
        Ev h = ev(out, 3, m);
        h.a = m.hp;
        h.b = m.hp - dmg;
        h.eff = 1f;
        h.cat = 3;
        h.text = cause;
        m.hp -= dmg;
        m.taken += dmg;
        if (source != null) {
            source.dealt += dmg;
        }
        if (msgKey != null && !msgKey.isEmpty()) {
            msg(out, TbScreen.tr(msgKey, m.label()));
        }
        if (!m.alive()) {
            faint(m, source, out);
        }
    }

    /** Heals up to max HP; emits nothing when no HP would be gained. */
    private void healQuiet(Mon m, int amount, String msgKey, List<Ev> out) {
        if (!m.alive()) {
            return;
        }
        // Healing is capped at maxHp. With a null msgKey only the heal event is emitted.
        int to = Math.min(m.maxHp, m.hp + amount);
        if (to <= m.hp) {
            return;
        }
        Ev h = ev(out, 5, m);
        h.a = m.hp;
        h.b = to;
        m.hp = to;
        if (msgKey != null) {
            msg(out, TbScreen.tr(msgKey, m.label()));
        }
    }

    private void heal(Mon m, int amount, String msgKey, List<Ev> out) {
        healQuiet(m, amount, msgKey, out);
    }

    private void faint(Mon m, Mon killer, List<Ev> out) {
        // Fainting is idempotent, so lost[] counts each Pokémon once.
        if (m.fainted) {
            return;
        }
        m.fainted = true;
        lost[m.side()]++;
        ev(out, 6, m);
        msg(out, TbScreen.tr("bt_fainted", m.label()));
        if (m.destiny && killer != null && killer != m && killer.alive()) {
            // Destiny Bond takes the killer along.
            m.destiny = false;
            msg(out, TbScreen.tr("bt_destiny", m.label()));
            // Destiny Bond uses the "boom" cause so it gets past Magic Guard. The null source
            // means the killer's faint credits no one and cannot trigger a second Destiny Bond.
            indirect(killer, killer.hp, "boom", "", out, null);
        }
        if (killer != null && killer != m) {
            // The KO is counted even when Destiny Bond has just fainted the killer. Only Moxie and
            // Battle Bond check that the killer is still alive.
            killer.kos++;
            // Moxie: a KO raises Attack by one stage.
            if (killer.alive() && killer.ability.equals("moxie")) {
                popup(killer, out);
                stage(killer, 1, 1, out);
            }
            // Battle Bond: a KO switches to the bond form.
            if (killer.alive() && killer.ability.equals("battlebond")
                    && killer.form != null && !fnorm(killer.form).contains("ash")) {
                TbData.Form f = findForm(killer, "ash", "bond");
                if (f != null) {
                    popup(killer, out);
                    changeForm(killer, f, false, out);
                }
            }
        }
    }

    private void stage(Mon m, int stat, int delta, List<Ev> out) {
        stage(m, stat, delta, out, false);
    }

    private void stage(Mon m, int stat, int delta, List<Ev> out, boolean fromFoe) {
        if (!m.alive()) {
            return;
        }
        // A foe's stat cut bounces off abilities that prevent lowering.
        if (fromFoe && delta < 0 && !m.ability.equals("contrary")) {
            String a = m.ability;
            if (a.equals("clearbody") || a.equals("whitesmoke")
                    || a.equals("fullmetalbody") || a.equals("hypercutter") && stat == 1) {
                popup(m, out);
                msg(out, TbScreen.tr("bt_ab_blocks", m.label()));
                return;
            }
        }
        // Contrary: stages are inverted.
        if (m.ability.equals("contrary")) {
            delta = -delta;
        }
        int old = m.stage[stat];
        // Stages are clamped to -6..6. The delta has already been inverted for Contrary, so the
        // max/min message follows the inverted direction.
        int now = Math.max(-6, Math.min(6, old + delta));
        // Indexes 0 to 5 take names from TbData.STAT, 6 is accuracy and 7 is evasion.
        String sn = stat < 6 ? TbData.STAT[stat]
                : TbScreen.tr(stat == 6 ? "bt_acc" : "bt_eva");
        if (now == old) {
            msg(out, TbScreen.tr(delta > 0 ? "bt_stat_max" : "bt_stat_min",
                    m.label(), sn));
            return;
        }
        m.stage[stat] = now;
        // Log entry: effective stat from→to, plus the stage change in the note.
        Ev lg = new Ev(18);
        lg.text = stat < 6
                ? TbScreen.tr("bt_m_statchg", m.label(), sn,
                        Math.round(effStat(m, stat, old, m.status, weather)),
                        Math.round(effStat(m, stat, now, m.status, weather)))
                : TbScreen.tr("bt_m_accchg", m.label(), sn, signed(old), signed(now));
        lg.a = now > old ? 1 : -1;
        lg.who = m.label();
        lg.what = sn;
        lg.note = TbScreen.tr("bt_m_stagenote", signed(old), signed(now));
        if (stat < 6) {
            // Effective values (status and weather included) and the change in percent.
            int fo = (int) Math.round(effStat(m, stat, old, m.status, weather));
            int fn2 = (int) Math.round(effStat(m, stat, now, m.status, weather));
            lg.from = String.valueOf(fo);
            lg.to = String.valueOf(fn2);
            // For example, fo 100 and fn2 150 give b = 50. The fo <= 0 guard avoids dividing by
            // zero.
            lg.b = fo <= 0 ? 0 : Math.round((fn2 - fo) * 100f / fo);
        } else {
            lg.from = signed(old);
            lg.to = signed(now);
            lg.b = Integer.MIN_VALUE; // sentinel: no percentage for accuracy/evasion
        }
        out.add(lg);
        Ev s = ev(out, 4, m);
        s.a = stat;
        // b carries the applied change, not the requested one. For example, stage 5 with +2 gives
        // b = 1.
        s.b = now - old;
        int d = Math.abs(now - old);
        msg(out, TbScreen.tr(delta > 0
                ? (d >= 2 ? "bt_stat_up2" : "bt_stat_up")
                : (d >= 2 ? "bt_stat_down2" : "bt_stat_down"), m.label(), sn));
    }

    private void clearHazards(Mon m, List<Ev> out) {
        // Clears all hazards on m's own side.
        int s = m.side();
        // Nothing is emitted when the side has no hazards.
        if (rocks[s] || spikes[s] > 0 || tspikes[s] > 0 || web[s]) {
            rocks[s] = false;
            spikes[s] = 0;
            tspikes[s] = 0;
            web[s] = false;
            Ev h = new Ev(14);
            h.a = s;
            h.b = 0;
            out.add(h);
            msg(out, TbScreen.tr("bt_hz_clear"));
        }
    }

    private void ruleAfter(Mon atk, Mon def, String k, List<Ev> out) {
        switch (k) {
            case "knockoff" -> {
                if (def.alive() && canKnock(def)) {
                    String n = itn(def);
                    def.item = "";
                    def.itemName = "";
                    msg(out, TbScreen.tr("bt_knocked", atk.label(), def.label(), n));
                }
            }
            case "thief", "covet" -> {
                // Thief and Covet take the item only when the attacker holds none. The taken item
                // counts as unused.
                if (def.alive() && !hasItem(atk) && canKnock(def)) {
                    atk.item = def.item;
                    atk.itemName = def.itemName;
                    atk.itemUsed = false;
                    def.item = "";
                    def.itemName = "";
                    msg(out, TbScreen.tr("bt_thief", atk.label(), def.label(),
                            itn(atk)));
                }
            }
            case "smellingsalts" -> {
                if (def.alive() && def.status == 1) {
                    cure(def, 1, "bt_cured", out);
                }
            }
            case "wakeupslap" -> {
                if (def.alive() && def.status == 5) {
                    cure(def, 5, "bt_wokeup", out);
                }
            }
            case "burnup" -> loseType(atk, "fire", out);
            case "doubleshock" -> loseType(atk, "electric", out);
            case "dragontail", "circlethrow" -> {
                // A target behind a substitute is not forced out.
                if (def.alive() && def.sub <= 0) {
                    phaze(def, out);
                }
            }
            case "uturn", "voltswitch", "flipturn" -> {
                // The attacker switches only if it survived its own move.
                if (atk.alive()) {
                    pivotOut(atk, false, out);
                }
            }
            default -> { }
        }
    }

    private void loseType(Mon m, String t, List<Ev> out) {
        if (!m.isType(t)) {
            return;
        }
        List<String> l = new ArrayList<>();
        for (String x : m.types) {
            if (!x.equals(t)) {
                l.add(x);
            }
        }
        // A Pokémon losing its only type becomes "normal". Its STAB types are replaced as well.
        String[] n = l.isEmpty() ? new String[]{"normal"} : l.toArray(new String[0]);
        m.types = n;
        m.stab = n;
        msg(out, TbScreen.tr("bt_type_lost", m.label(), TbData.capName(t)));
    }

    // ---- forced switches / switches / future --------------------------------

    private List<Integer> others(boolean foeSide) {
        List<Mon> l = foeSide ? enemies : player;
        int cur = foeSide ? eAct : pAct;
        List<Integer> o = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            // The current active index is always excluded, even when it is alive.
            if (i != cur && l.get(i).alive()) {
                o.add(i);
            }
        }
        return o;
    }

    /** Forces def out and brings in a random healthy teammate. */
    private boolean phaze(Mon def, List<Ev> out) {
        List<Integer> o = others(def.enemy);
        // Forcing out fails with no healthy teammate, with Ingrain or Suction Cups, or once the
        // battle is over.
        if (o.isEmpty() || def.ingrain || "suctioncups".equals(def.ability) || over) {
            failMsg(out, "bt_but_failed");
            return false;
        }
        msg(out, TbScreen.tr("bt_phaze", def.label()));
        // A pending baton pass is dropped so the phazed-in Pokémon does not inherit stages.
        pass = null;
        swapIn(def.enemy, o.get(rnd.nextInt(o.size())), out);
        return true;
    }

    /** Switches m out after its move; stages carry over only when baton is set. */
    private void pivotOut(Mon m, boolean baton, List<Ev> out) {
        List<Integer> o = others(m.enemy);
        if (o.isEmpty() || over) {
            if (baton) {
                failMsg(out, "bt_but_failed");
            }
            return;
        }
        msg(out, TbScreen.tr("bt_pivot", m.label()));
        // The stages are cloned so that later changes to m.stage do not alter the handed-over
        // values.
        pass = baton ? m.stage.clone() : null;
        if (m.enemy) {
            swapIn(true, o.get(rnd.nextInt(o.size())), out);
        } else {
            // The player chooses the replacement.
            pivot = true;
        }
    }

    /** Withdraws the active Pokémon of one side (if still alive) and sends in index idx. */
    private void swapIn(boolean foeSide, int idx, List<Ev> out) {
        // A fainted active Pokémon gets no withdraw event and no leave().
        Mon old = foeSide ? ea() : pa();
        if (old.alive()) {
            ev(out, 8, old);
            if (!foeSide) {
                msg(out, TbScreen.tr("bt_back", old.name));
            }
            leave(old, out);
        }
        if (foeSide) {
            eAct = idx;
        } else {
            pAct = idx;
        }
        Mon n = foeSide ? ea() : pa();
        if (!foeSide) {
            msg(out, TbScreen.tr("bt_go", n.name));
        }
        send(out, n);
        if (foeSide) {
            msg(out, TbScreen.tr("bt_enemy_send", n.name));
        }
        // Passed stages are set before enter(n), so entry effects run on top of them.
        applyPass(n, out);
        enter(n, out);
    }

    /** Applies stages handed over by a baton switch. */
    private void applyPass(Mon n, List<Ev> out) {
        int[] ps = pass;
        // pass is cleared before it is applied, so the stages reach at most one incoming Pokémon.
        pass = null;
        if (ps == null) {
            return;
        }
        // Index 0 is never handed over; only indexes 1 to 7 are copied.
        for (int i = 1; i < 8; i++) {
            if (ps[i] != 0) {
                n.stage[i] = ps[i];
                Ev s = ev(out, 4, n);
                s.a = i;
                s.b = ps[i];
            }
        }
    }

    /** A delayed attack stored for side s lands on that side's active Pokémon. */
    private void futureHit(int s, List<Ev> out) {
        Mon src = futureSrc[s];
        // Slots are indexed by the side that gets hit. Slot 0 lands on the player's active
        // Pokémon.
        Mon t = s == 0 ? pa() : ea();
        TbData.Mv mo = futureMv[s];
        // The slot is emptied before the checks, so an attack that cannot land is discarded, not
        // kept.
        futureSrc[s] = null;
        futureMv[s] = null;
        if (src == null || mo == null || !t.alive()) {
            return;
        }
        msg(out, TbScreen.tr("bt_future_hit", t.label(), mo.name));
        if (effOf(mo.type, t, src) == 0f) {
            msg(out, TbScreen.tr("bt_immune", t.label()));
            return;
        }
        // Any category other than "physical" is computed as category 1.
        int cat = "physical".equals(mo.cat) ? 0 : 1;
        Calc cl = new Calc();
        // The random factor lies in 0.85..1.0. There is never a crit, and damage is capped at the
        // remaining HP.
        int dmg = Math.min(calc(src, t, mo, cat, false, 0.85 + rnd.nextDouble() * 0.15, cl), t.hp);
        cl.dmg = dmg;
        cl.raw = dmg;
        Ev hit = new Ev(3);
        hit.calc = cl;
        hit.mon = t;
        hit.target = src;
        hit.a = t.hp;
        hit.b = t.hp - dmg;
        hit.eff = cl.eff;
        hit.moveType = mo.type;
        hit.cat = cat;
        t.hp -= dmg;
        out.add(hit);
        src.dealt += dmg;
        t.taken += dmg;
        if (!t.alive()) {
            faint(t, src, out);
        }
    }

    // ---- types / model -------------------------------------------------------

    static final class Calc {
        Mon atk, def;
        String move = "", type = "normal";
        int cat, bp, bpEff, a0, aFin, d0, dFin, aStage, dStage, lv, base,
                raw, dmg, min, max, critMax, hpBefore, hpMax, hits = 1, turn;
        float eff = 1f;
        boolean crit, status, immune, fixed, zMove, maxMove;
        String immuneWhy = "", note = "", desc = "";
        // minimum number of hits
        int hitsMin = 1;
        final List<Mod> mods = new ArrayList<>();
    }

}
