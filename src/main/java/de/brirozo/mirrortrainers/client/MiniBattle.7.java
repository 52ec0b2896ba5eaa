package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2487;

final class MiniBattle {
    private static final Set<String> MULTI25;
    private static final Set<String> MULTI2;
    private static final Set<String> MULTI3;

    private float curEff = 1f;

    // Kampf-Ereignis für Anzeige und Log
    static final class Ev {
        int type;
        Mon mon, target;
        String text = "", moveType = "normal";
        int cat;
        int a, b;
        float eff = 1f;
        boolean crit;
        Calc calc;
        int c;
        class_2487 view;
        int[] st;
        String[] types;
        String text2 = "", who = "", what = "", from = "", to = "", note = "";

        Ev(int type) {
            this.type = type;
        }
    }

    // Ein einzelner Schadens-Modifikator (Art, Beschriftung, Faktor)
    static final class Mod {
        final int kind;
        final String label;
        final float f;

        Mod(int kind, String label, float f) {
            this.kind = kind;
            this.label = label;
            this.f = f;
        }
    }

    static final class Calc {
        Mon atk, def;
        String move = "", type = "normal";
        int cat;
        int bp, bpEff;
        int a0, aFin, d0, dFin, aStage, dStage;
        int lv, base, raw, dmg, min, max, critMax;
        int hpBefore, hpMax;
        int hits = 1;
        int turn;
        float eff = 1f;
        boolean crit, status, immune, fixed, zMove, maxMove;
        String immuneWhy = "", note = "", desc = "";
        int hitsMin = 1;
        final List<Mod> mods = new ArrayList<>();
    }

    // Feld-Zustand (Wetter 0=keins 1=Sonne 2=Regen 3=Sand 4=Schnee)
    int turn = 0;
    int weather = 0;
    final int[] reflect = new int[2], lscreen = new int[2], aurora = new int[2];
    private String rule = "";

    // Effekte einer Fähigkeit: Status beim Angriff/Kontakt und Stärke-Bonus
    static final class AbFx {
        int offSt = 0, offChance = 0, offCat = -1;
        int conSt = 0, conChance = 0;
        double boost = 1.0;
        String boostMove = "", boostType = "";
        int boostCat = -1;

        boolean any() {
            // True when the ability carries either status effect or a power boost.
            return offSt != 0 || conSt != 0 || boost != 1.0;
        }

        // Bonus gilt für einen bestimmten Zug, sonst Typ, sonst Kategorie (oder alle)
        boolean boosts(String k, String type, int cat) {
            if (boost == 1.0)
                return false;
            if (!boostMove.isEmpty())
                return boostMove.equals(k);
            if (!boostType.isEmpty())
                return boostType.equals(type);
            return boostCat < 0 || boostCat == cat;
        }
    }

    // Typ-Items: Item-Schlüssel → verstärkter Typ
    private static final Map<String, String> TYPEITEM;

    // Schadensberechnung; füllt c (falls nicht null) mit allen Zwischenwerten und Modifikatoren.
    private int calc(Mon atk, Mon def, TbData.Mv mo, int cat, boolean crit, double roll, Calc c) {
        String dab = abOf(def, atk), aab = atk.ability;
        String k = key(mo);
        String type = mo.type;
        // Moves without power use 60 BP as the base.
        int bp = mo.pow > 0 ? mo.pow : 60;
        double p = bp;
        if (c != null) {
            c.atk = atk;
            c.def = def;
            c.move = mo.name;
            c.cat = cat;
            c.bp = bp;
            c.lv = atk.lv;
            c.crit = crit;
            c.turn = turn;
            c.hpBefore = def.hp;
            c.hpMax = def.maxHp;
        }
        // Z‑/MAX‑Zug: eigener Engine-Wert ersetzt die Basis, weitere Modifikatoren wie für den Grundzug
        if (c != null && c.zMove) {
            p = zPower(bp);
            mod(c, 0, L("bt_m_z"), p / bp);
        } else if (c != null && c.maxMove) {
            p = maxPower(bp, type);
            mod(c, 0, L("bt_m_max"), p / bp);
        } else if (c == null || (!c.zMove && !c.maxMove)) {
            // Effektivität für die Regel merken, dann Regel-Stärke anwenden
            curEff = effMove(k, type, def, atk);
            double np = rulePower(atk, def, k, p);
            if (Math.abs(np - p) > 0.001) {
                // A rule modifier is logged only when it changes power by more than 0.001.
                mod(c, 0, L("bt_m_rule", L(rule)), (float) (np / p));
                p = np;
            }
        }
        // Solarstrahl/Solarklinge bei Regen/Sand/Schnee -50 %
        if ((k.equals("solarbeam") || k.equals("solarblade")) && (weather == 2 || weather == 3 || weather == 4)) {
            p *= 0.5;
            mod(c, 0, L("bt_m_solarweak"), 0.5);
        }
        // Normal-Änderer (-ate-Fähigkeiten): aus Normal wird ein anderer Typ bei +20 %
        if (type.equals("normal")) {
            String nt = aab.equals("aerilate") ? "flying"
                    : aab.equals("pixilate") ? "fairy"
                            : aab.equals("refrigerate") ? "ice"
                                    : aab.equals("galvanize") ? "electric" : null;
            if (nt != null) {
                type = nt;
                p *= 1.2;
                mod(c, 0, L("bt_m_ate", abn(atk), TbData.capName(nt)), 1.2);
            }
        }
        // Effectiveness is computed again here because an -ate ability may have changed the type.
        // curEff above still uses the move's original type.
        float eff=effMove(k, type, def, atk);
        // Tera-Boost: Züge des Tera-Typs unter 60 BP werden auf 60 angehoben (nicht bei Prio/Mehrfachtreffern)
        if (atk.teraOn && type.equals(atk.teraType) && p < 60 && mo.pri == 0
                && !MULTI25.contains(k) && !MULTI2.contains(k) && !MULTI3.contains(k)
                && (c == null || (!c.zMove && !c.maxMove))) {
            // The factor is logged before p is overwritten. Example: 40 BP gives 60 / 40 = 1.5.
            mod(c, 0, L("bt_m_teraboost"), 60.0 / p);
            p = 60;
        }
        // Basispotenz-Änderer vor Stats
        if (aab.equals("technician") && p <= 60) {
            p *= 1.5;
            mod(c, 0, abn(atk), 1.5);
        }
        AbFx fa = fx(atk);
        if (fa.boosts(k, type, cat)) {
            p *= fa.boost;
            mod(c, 0, abn(atk), (float) fa.boost);
        }
        // Low HP means at most a third. With maxHp 100, hp 33 qualifies (99 <= 100) and hp 34 does
        // not (102).
        boolean low = atk.hp * 3 <= atk.maxHp;
        if (low && ((aab.equals("overgrow") && type.equals("grass")) || (aab.equals("blaze") && type.equals("fire"))
                || (aab.equals("torrent") && type.equals("water")) || (aab.equals("swarm") && type.equals("bug")))) {
            p *= 1.5;
            mod(c, 0, abn(atk), 1.5);
        }
        // Feuerfänger aktiv: Feuer-Züge +50 %
        if (atk.flashFire && type.equals("fire")) {
            p *= 1.5;
            mod(c, 0, L("bt_m_flashfire"), 1.5);
        }
        String ti = TYPEITEM.get(atk.item);
        if (ti != null && ti.equals(type)) {
            p *= 1.2;
            mod(c, 0, itn(atk), 1.2);
        }
        if (atk.item.equals("muscleband") && cat == 0) {
            p *= 1.1;
            mod(c, 0, itn(atk), 1.1);
        }
        if (atk.item.equals("wiseglasses") && cat == 1) {
            p *= 1.1;
            mod(c, 0, itn(atk), 1.1);
        }
        // Stat and stage index 1 is Attack, 2 Defense, 3 Sp. Atk, 4 Sp. Def. Body Press reads the
        // user's Defense, Foul Play the target's Attack and stages, and Psyshock-type moves hit
        // the target's Defense.
        int ai = cat == 0 ? 1 : 3, di = cat == 0 ? 2 : 4;
        Mon am = atk;
        if (k.equals("bodypress"))
            ai = 2;
        else if (k.equals("foulplay")) {
            am = def;
            ai = 1;
        }
        if (k.equals("psyshock") || k.equals("psystrike") || k.equals("secretsword"))
            di = 2;
        int as = am.stage[ai], dsg = def.stage[di];
        // A crit drops the attacker's negative stages and the defender's positive stages. The
        // notes below record each stage that was dropped.
        int aS = crit ? Math.max(0, as) : as, dS = crit ? Math.min(0, dsg) : dsg;
        double A = am.st[ai], D = def.st[di];
        if (c != null) {
            c.type = type;
            c.eff = eff;
            c.a0 = (int) A;
            c.d0 = (int) D;
            c.aStage = as;
            c.dStage = dsg;
            c.bpEff = (int) Math.round(p);
        }
        if (aS != 0) {
            A *= stageMult(aS);
            mod(c, 1, L("bt_m_stage", signed(aS)), stageMult(aS));
        }
        if (crit && as < 0)
            note(c, 1, L("bt_m_critign", signed(as)));
        if (dS != 0) {
            D *= stageMult(dS);
            mod(c, 2, L("bt_m_stage", signed(dS)), stageMult(dS));
        }
        if (crit && dsg > 0)
            note(c, 2, L("bt_m_critign", signed(dsg)));
        if (cat == 0 && (aab.equals("hugepower") || aab.equals("purepower"))) {
            A *= 2;
            mod(c, 1, abn(atk), 2);
        }
        if (cat == 0 && aab.equals("guts") && atk.status != 0) {
            A *= 1.5;
            mod(c, 1, abn(atk), 1.5);
        }
        if (cat == 0 && aab.equals("hustle")) {
            A *= 1.5;
            mod(c, 1, abn(atk), 1.5);
        }
        if (cat == 0 && atk.item.equals("choiceband") || cat == 1 && atk.item.equals("choicespecs")) {
            A *= 1.5;
            mod(c, 1, itn(atk), 1.5);
        }
        if (cat == 1 && weather == 3 && def.isType("rock")) {
            D *= 1.5;
            mod(c, 2, L("bt_m_sandrock"), 1.5);
        }
        if (cat == 0 && weather == 4 && def.isType("ice")) {
            D *= 1.5;
            mod(c, 2, L("bt_m_snowice"), 1.5);
        }
        if (cat == 1 && def.item.equals("assaultvest")) {
            D *= 1.5;
            mod(c, 2, itn(def), 1.5);
        }
        if (cat == 0 && dab.equals("furcoat")) {
            D *= 2;
            mod(c, 2, abn(def), 2);
        }
        if (cat == 0 && dab.equals("marvelscale") && def.status != 0) {
            D *= 1.5;
            mod(c, 2, abn(def), 1.5);
        }
        if (cat == 1 && dab.equals("icescales")) {
            D *= 2;
            mod(c, 2, abn(def), 2);
        }
        // D is clamped to at least 1 so the base formula never divides by zero.
        D = Math.max(1, D);
        // Worked example: lv 50, p 80, A 100, D 100 gives 22 * 80 * 100 / 100 = 1760, then /50 =
        // 35.2, then +2 = 37.2 before the final multipliers.
        double base = ((2 * atk.lv / 5.0 + 2) * p * A / D) / 50.0 + 2;
        if (c != null) {
            c.aFin = (int) A;
            c.dFin = (int) D;
            c.base = (int) base;
        }
        double mul = 1;
        if (weather == 1) {
            if (type.equals("fire")) {
                mul *= 1.5;
                mod(c, 3, L("bt_m_sun"), 1.5);
            } else if (type.equals("water")) {
                mul *= 0.5;
                mod(c, 3, L("bt_m_sun"), 0.5);
            }
        } else if (weather == 2) {
            if (type.equals("water")) {
                mul *= 1.5;
                mod(c, 3, L("bt_m_rain"), 1.5);
            } else if (type.equals("fire")) {
                mul *= 0.5;
                mod(c, 3, L("bt_m_rain"), 0.5);
            }
        }
        if (crit) {
            mul *= 1.5;
            mod(c, 3, L("bt_m_crit"), 1.5);
        }
        if (has(atk.stab, type)) {
            boolean tera = atk.teraOn && type.equals(atk.teraType);
            // STAB is 2 with Adaptability, or with Tera into one of the original types. Otherwise
            // it is 1.5.
            double sf = (aab.equals("adaptability") || (tera && has(atk.origTypes, type))) ? 2 : 1.5;
            mul *= sf;
            mod(c, 3,
                    tera ? L("bt_m_stab_tera") : aab.equals("adaptability") ? L("bt_m_stab_adapt") : L("bt_m_stab"),
                    sf);
        }
        mul *= eff;
        if (c != null && eff != 1)
            c.mods.add(
                    new Mod(3, L(eff > 1 ? "bt_m_super" : eff == 0 ? "bt_m_immune" : "bt_m_resist"), eff));
        // Burn (status 2) halves physical damage unless the user has Guts or the move is Facade.
        if (cat == 0 && atk.status == 2 && !aab.equals("guts") && !k.equals("facade")) {
            mul *= 0.5;
            mod(c, 3, L("bt_m_burn"), 0.5);
        }
        int ds = def.side();
        // Screens are skipped on crits. Aurora applies only when no matching Reflect or Light
        // Screen halved the damage, so the two never stack.
        if (!crit && ((cat == 0 && reflect[ds] > 0) || (cat == 1 && lscreen[ds] > 0))) {
            mul *= 0.5;
            mod(c, 3, L(cat == 0 ? "bt_m_reflect" : "bt_m_lscreen"), 0.5);
        } else if (!crit && aurora[ds] > 0 && cat != 2) {
            mul *= 0.5;
            mod(c, 3, L("bt_m_aurora"), 0.5);
        }
        // This applies only at exactly full HP.
        if ((dab.equals("multiscale") || dab.equals("shadowshield")) && def.hp == def.maxHp) {
            mul *= 0.5;
            mod(c, 3, abn(def), 0.5);
        }
        // This applies only to super-effective hits.
        if (eff > 1 && (dab.equals("filter") || dab.equals("solidrock") || dab.equals("prismarmor"))) {
            mul *= 0.75;
            mod(c, 3, abn(def), 0.75);
        }
        if ((dab.equals("thickfat") && (type.equals("fire") || type.equals("ice")))
                || (dab.equals("heatproof") && type.equals("fire"))) {
            mul *= 0.5;
            mod(c, 3, abn(def), 0.5);
        }
        if (eff < 1 && aab.equals("tintedlens")) {
            mul *= 2;
            mod(c, 3, abn(atk), 2);
        }
        if (atk.item.equals("lifeorb")) {
            mul *= 1.3;
            mod(c, 3, itn(atk), 1.3);
        }
        if (atk.item.equals("expertbelt") && eff > 1) {
            mul *= 1.2;
            mod(c, 3, itn(atk), 1.2);
        }
        double hi = base * mul;
        if (c != null) {
            // max and min are floored and never below 1. Example: hi 55.8 gives max 55 and min 47,
            // since 55.8 * 0.85 = 47.43.
            c.max = Math.max(1, (int) hi);
            c.min = Math.max(1, (int) (hi * 0.85));
            // The roll is listed only below 1. estimate always passes 1.0, so its values are
            // maximum rolls.
            if (roll < 0.9999)
                c.mods.add(new Mod(3, L("bt_m_roll"), (float) roll));
            c.critMax = c.max;
        }
        // The result never drops below 1, even when mul is 0 from a type immunity. estimate
        // filters immunities through immuneWhy before it gets here.
        return Math.max(1, (int) (hi * roll));
    }

    private static String signed(int v) {
        // Zero prints as "0" without a sign.
        return v > 0 ? "+" + v : String.valueOf(v);
    }

    Calc estimate(Mon atk, Mon def, TbData.Mv mo) {
        // Weather Ball is resolved first so its category and type feed everything below.
        mo = weatherBall(mo, weather);
        Calc c = new Calc();
        int cat = "physical".equals(mo.cat) ? 0 : "special".equals(mo.cat) ? 1 : 2;
        String k = key(mo);
        c.atk = atk;
        c.def = def;
        c.move = mo.name;
        c.type = mo.type;
        c.cat = cat;
        c.turn = turn;
        c.lv = atk.lv;
        c.hpBefore = def.hp;
        c.hpMax = def.maxHp;
        int fx = specialFixed(k, atk, def);
        // Status moves, and zero-power moves without fixed damage, return only a description with
        // no damage values.
        if (cat == 2 || (mo.pow <= 0 && fx < 0)) {
            c.status = true;
            c.desc = TbData.moveDesc(mo.id);
            return c;
        }
        float eff = effMove(k, mo.type, def, atk);
        c.eff = eff;
        String why = immuneWhy(atk, def, mo, eff);
        // An immunity returns before hits and damage are set, so those keep their defaults.
        if (!why.isEmpty()) {
            c.immune = true;
            c.immuneWhy = why;
            return c;
        }
        c.hits = MULTI25.contains(k) ? ("skilllink".equals(atk.ability) ? 5 : 5)
                : MULTI2.contains(k) ? 2 : MULTI3.contains(k) ? 3 : 1;
        // A 2–5 hit move reports 2 as the minimum unless the user has Skill Link.
        c.hitsMin = MULTI25.contains(k) ? ("skilllink".equals(atk.ability) ? 5 : 2) : c.hits;
        if (fx >= 0) {
            // Fester Schaden: keine Streuung
            c.fixed = true;
            c.dmg = fx;
            c.critMax = fx;
            c.max = fx;
            c.min = fx;
            return c;
        }
        c.maxMove = atk.dynTurns > 0; // Dynamax aktiv → Max-Zug
        calc(atk, def, mo, cat, false, 1.0, c);
        // The shown damage is the midpoint of the range. Example: min 47 and max 55 give 51.
        c.dmg = (c.min + c.max) / 2;
        // The crit uses a separate Calc so its modifiers stay out of c's list. It copies maxMove
        // so both use the same base power.
        Calc cc = new Calc();
        cc.maxMove = c.maxMove;
        calc(atk, def, mo, cat, true, 1.0, cc);
        c.critMax = cc.max;
        return c;
    }

    private String immuneWhy(Mon atk, Mon def, TbData.Mv mo, float eff) {
        String dab = abOf(def, atk);
        String t = mo.type;
        // Flying types are left out here because the type chart already yields 0, which is
        // reported as a type immunity.
        if (t.equals("ground") && "airballoon".equals(def.item) && !def.isType("flying"))
            return L("bt_m_imm_item", itn(def));
        if (t.equals("ground") && "levitate".equals(dab) && !def.isType("flying"))
            return L("bt_m_imm_ab", abn(def));
        boolean ab = (t.equals("water") && (dab.equals("waterabsorb") || dab.equals("dryskin") || dab.equals("stormdrain")))
                || (t.equals("electric") && (dab.equals("voltabsorb") || dab.equals("lightningrod") || dab.equals("motordrive")))
                || (t.equals("ground") && dab.equals("eartheater"))
                || (t.equals("grass") && dab.equals("sapsipper"))
                || (t.equals("fire") && dab.equals("flashfire"));
        if (ab)
            return L("bt_m_imm_ab", abn(def));
        // Wonder Guard blocks neutral hits as well as resisted ones.
        if ("wonderguard".equals(dab) && eff <= 1)
            return L("bt_m_imm_ab", abn(def));
        // The order is item, then ability, then type, so an absorbing ability is named in
        // preference to a type immunity.
        if (eff == 0)
            return L("bt_m_imm_type");
        return "";
    }

    /** Erste Mega-Form der Art (Name enthält „mega“) oder null. */
    static TbData.Form megaOf(String sp) {
        TbData.Info in = TbData.info.get(sp);
        if (in == null)
            return null;
        for (TbData.Form f : in.forms)
            if (f.name != null && f.name.toLowerCase(Locale.ROOT).contains("mega"))
                return f;
        return null;
    }

    private void activate(Mon m, List<Ev> out) {
        // Gimmicks 0 and 3 never activate here, and each Mon activates at most once.
        if (m.gimUsed || m.gim == 0 || m.gim == 3)
            return;
        doGim(m, m.gim, m.teraType, out);
    }

    // Stand von Werten, Typen und Fähigkeit vor einer Veränderung
    private static final class Snap {
        final int[] st;
        final int max;
        final String[] types;
        final String abName;

        /**
         * The arrays are cloned so later changes to m leave the snapshot unchanged.
         */
        Snap(Mon m) {
            st = m.st.clone();
            max = m.maxHp;
            types = m.types.clone();
            abName = m.abName == null ? "" : m.abName;
        }
    }

    private static String typeList(String[] t) {
        StringBuilder sb = new StringBuilder();
        for (String x : t) {
            if (sb.length() > 0)
                sb.append('/');
            sb.append(TbData.capName(x));
        }
        return sb.toString();
    }

    // Vergleicht mit dem Stand o und loggt geänderte Werte (Index 0 = max. KP), Typen und Fähigkeit
    private void logChange(Mon m, String why, Snap o, List<Ev> out) {
        String who = m.label() + " (" + why + ")";
        // Index 0 compares max HP, not st[0]. Indices 1–5 compare the stats.
        for (int i = 0; i < 6; i++) {
            int a = i == 0 ? o.max : o.st[i];
            int b = i == 0 ? m.maxHp : m.st[i];
            if (a != b) {
                // The percentage is relative to the old value and is 0 when the old value is not
                // positive. Example: 100 → 150 gives +50.
                int pct = a <= 0 ? 0 : Math.round((b - a) * 100f / a);
                Ev lg = new Ev(18);
                lg.text = TbScreen.tr("bt_m_xchg", who, TbData.STAT[i], a, b, signed(pct) + "%");
                // a is the direction, 1 for up and -1 for down. Type and ability entries use 2.
                lg.a = b > a ? 1 : -1;
                lg.who = m.label();
                lg.note = why;
                lg.what = TbData.STAT[i];
                lg.from = String.valueOf(a);
                lg.to = String.valueOf(b);
                lg.b = pct;
                out.add(lg);
            }
        }
        if (!Arrays.equals(o.types, m.types)) {
            Ev lg = new Ev(18);
            lg.text = TbScreen.tr("bt_m_tychg", who, typeList(o.types), typeList(m.types));
            lg.who = m.label();
            lg.note = why;
            lg.what = TbScreen.tr("bt_m_whattype");
            lg.from = typeList(o.types);
            lg.to = typeList(m.types);
            lg.a = 2;
            out.add(lg);
        }
        String nab = m.abName == null ? "" : m.abName;
        // A change is logged only when the new ability name is non-empty.
        if (!nab.isEmpty() && !nab.equals(o.abName)) {
            Ev lg = new Ev(18);
            lg.text = TbScreen.tr("bt_m_abchg", who, o.abName.isEmpty() ? "-" : o.abName, nab);
            lg.who = m.label();
            lg.note = why;
            lg.what = TbScreen.tr("bt_m_whatab");
            lg.from = o.abName.isEmpty() ? "-" : o.abName;
            lg.to = nab;
            lg.a = 2;
            out.add(lg);
        }
    }

}
