package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;

final class MiniBattle {

    private static final Map<String, String> SEC = new HashMap<>();
    private static final Set<String> HICRIT;
    private static final Set<String> ALWAYSCRIT;
    private static final Set<String> NONCONTACT;
    private static final Set<String> SUP_AB;
    static final class Ev {
        int type;

        Mon mon, target;
        
        String text = "";
        String moveType = "normal";
        int cat;
        
        int a, b;

        float eff = 1.0F;

        boolean crit;

        Calc calc;
        int c;
        class_2487 view;

        int[] st;
        String[] types;

        String text2 = "";

        String who = "", what = "", from = "", to = "", note = "";
        Ev(int type) { this.type = type; }
    }
    final List<Mon> player = new ArrayList<>();
    final List<Mon> enemies = new ArrayList<>();

    int weather = 0;

    boolean over = false;

    final int[] lost = new int[2];

    final Set<String> unsim = new LinkedHashSet<>();
    private final Random rnd = new Random();
    private static final Set<String> FORM_SPECIES;
    private static final Set<String> NO_LAST;

    static final class AbFx {
        int offSt = 0, offChance = 0, offCat = -1, conSt = 0, conChance = 0;

        double boost = 1.0;
        String boostMove = "", boostType = "";
        int boostCat = -1;
        boolean any() { return offSt != 0 || conSt != 0 || boost != 1.0; }

        /**
         * A set boostMove decides first, then boostType, then the category. A negative boostCat
         * matches every category.
         */
        boolean boosts(String k, String type, int cat) {
            if (boost == 1.0) return false;
            if (!boostMove.isEmpty()) return boostMove.equals(k);
            if (!boostType.isEmpty()) return boostType.equals(type);
            return boostCat < 0 || boostCat == cat;
        }
    }

    /**
     * Arrays are cloned so logChange can compare the old values after the Mon has changed.
     */
    private static final class Snap {
        final int[] st; final int max; final String[] types; final String abName;
        Snap(Mon m) {
            st = m.st.clone(); max = m.maxHp; types = m.types.clone();
            abName = m.abName == null ? "" : m.abName;
        }
    }

    // kind: 1 = terastallize, 2 = mega evolve, 4 = dynamax
    private void doGim(Mon m, int kind, String tera, List<Ev> out) {
        // Each Mon gets one gimmick per battle. The failing paths reset the flag.
        if (m.gimUsed) return;
        m.gimUsed = true;
        switch (kind) {
            case 1: {
                // Tera type comes from the argument first, then the stored tera type, then the
                // first original type.
                String t = tera != null && !tera.isEmpty() ? tera
                        : m.teraType.isEmpty() ? m.origTypes[0] : m.teraType;
                Snap o = new Snap(m);
                m.teraType = t;
                m.teraOn = true;
                String[] all = Arrays.copyOf(m.origTypes, m.origTypes.length + 1);
                all[m.origTypes.length] = t;
                // Defensive typing becomes only the tera type, while stab keeps the original types
                // plus the tera type.
                m.types = new String[]{t};
                m.stab = all;
                Ev g = ev(out, 17, m); g.a = 1; g.text = t; g.types = m.types;
                msg(out, L("bt_g_tera", m.label(), TbData.capName(t)));
                logChange(m, TbScreen.tr("bt_why_tera"), o, out);
                boolean own = has(m.origTypes, t);
                Ev lg = new Ev(18);
                lg.who = m.label();
                lg.note = TbScreen.tr("bt_why_tera");
                lg.what = "STAB " + TbData.capName(t);
                // STAB rises from x1.5 to x2 only when the tera type matches an original type.
                // Otherwise it goes from none to x1.5.
                lg.from = own ? "x1.5" : "-";
                lg.to = own ? "x2" : "x1.5";
                lg.b = own ? 33 : Integer.MIN_VALUE;
                lg.a = 1;
                lg.text = TbScreen.tr("bt_m_terastab", m.label(), TbData.capName(t), lg.from, lg.to);
                out.add(lg);
                break;
            }
            case 2: {
                TbData.Form mf = m.enemy ? megaOf(m.sp) : megaFor(m);
                // A form whose name already contains "mega" does not mega evolve again.
                if (mf != null && (m.form == null || m.form.name == null
                        || !m.form.name.toLowerCase(Locale.ROOT).contains("mega"))) {
                    Snap o = new Snap(m);
                    int[] ns = TbData.calc(mf.base, m.lv, m.src.method_10561("Ev"), m.src.method_10561("Iv"),
                            m.src.method_10558("Nat"));
                    // Mega keeps the current HP stat, so max and current HP are unchanged.
                    ns[0] = m.st[0];
                    m.st = ns;
                    if (mf.types != null && mf.types.length > 0 && !mf.types[0].isEmpty()) {
                        m.types = mf.types; m.stab = mf.types; m.origTypes = mf.types;
                    }
                    for (TbData.Ab a : mf.abilities) {
                        if (!a.hidden) {
                            m.ability = norm(a.id);
                            m.abName = a.name == null ? "" : a.name;
                            break;
                        }
                    }
                    if (!m.ability.isEmpty() && !SUP_AB.contains(m.ability) && !fx(m).any())
                        unsim.add(m.name + ": " + abn(m));
                    m.megaOn = true;
                    m.form = mf;
                    m.view = viewOf(m, mf);
                    Ev g = ev(out, 17, m); g.a = 2; g.st = m.st; g.types = m.types;
                    g.text = m.ability; g.text2 = abn(m);
                    g.view = mf.aspects.isEmpty() ? null : m.view;
                    msg(out, L("bt_g_mega", m.label()));
                    logChange(m, TbScreen.tr("bt_why_mega"), o, out);
                    formAll(out);
                    break;
                }
                // With no mega form found, the gimmick stays usable and the attempt is recorded as
                // unsimulated.
                m.gimUsed = false;
                unsim.add(m.name + ": Mega");
                return;
            }
            case 4: {
                Snap o = new Snap(m);
                int oHp = m.hp;
                m.dynTurns = 3;
                m.dynOldMax = m.maxHp;
                m.maxHp = Math.max(1, (int) Math.floor(m.maxHp * dynMult(m.dynLv)));
                // Keeps the HP fraction and rounds up, never below 1. At 50/100 with a 1.5
                // multiplier, max becomes 150 and HP 75.
                m.hp = Math.max(1, (int) Math.ceil((double) oHp * m.maxHp / o.max));
                Ev g = ev(out, 17, m); g.a = 4; g.text = m.name; g.b = m.maxHp; g.c = m.hp;
                msg(out, L("bt_g_dyna", m.label(), m.dynLv));
                logChange(m, TbScreen.tr("bt_why_dyna", m.dynLv,
                        String.format(Locale.ROOT, "%.2f", Double.valueOf(dynMult(m.dynLv)))), o, out);
                Ev lg = new Ev(18);
                lg.text = TbScreen.tr("bt_m_hpchg", m.label(), oHp, m.hp, m.maxHp);
                out.add(lg);
                break;
            }
            default:
                m.gimUsed = false;
                break;
        }
    }

    /**
     * Joins the name and aspects with '|' so callers can do substring checks over both.
     */
    private static String fnorm(TbData.Form f) {
        if (f == null) return "";
        StringBuilder sb = new StringBuilder(norm(f.name));
        for (String a : f.aspects) sb.append('|').append(norm(a));
        return sb.toString();
    }

    /**
     * Works on a copy. It drops aspects that belong to any form of the species and adds the target
     * form's aspects, keeping all others.
     */
    private class_2487 viewOf(Mon m, TbData.Form f) {
        class_2487 v = m.view.method_10553();
        TbData.Info in = TbData.info.get(m.sp);
        Set<String> formAsp = new HashSet<>();
        if (in != null) for (TbData.Form x : in.forms) formAsp.addAll(x.aspects);
        class_2499 asp = new class_2499();
        for (class_2520 e : m.view.method_10554("Asp", 8)) {
            if (!formAsp.contains(e.method_10714())) asp.add(class_2519.method_23256(e.method_10714()));
        }
        for (String a : f.aspects) asp.add(class_2519.method_23256(a));
        v.method_10566("Asp", asp);
        return v;
    }

    private TbData.Form findForm(Mon m, String... keys) {
        TbData.Info in = TbData.info.get(m.sp);
        if (in == null) return null;
        // Keys are tried in order, so an earlier key wins over a later one.
        for (String k : keys)
            for (TbData.Form f : in.forms)
                if (f != m.form && fnorm(f).contains(k)) return f;
        return null;
    }

    private TbData.Form stdForm(Mon m) {
        TbData.Info in = TbData.info.get(m.sp);
        return in != null && !in.forms.isEmpty() ? in.forms.get(0) : null;
    }

    private TbData.Form pair(Mon m, String key, boolean on) {
        TbData.Info in = TbData.info.get(m.sp);
        if (in == null || m.form == null) return null;
        if (on) {
            String cur = fnorm(m.form);
            TbData.Form best = null;
            for (TbData.Form f : in.forms) {
                String n = fnorm(f);
                if (f == m.form || !n.contains(key)) continue;
                if (best == null) best = f;
                // A form from the same region as the current one wins. Otherwise the first form
                // containing the key is used.
                for (String r : new String[]{"galar", "alola", "hisui", "paldea"})
                    if (cur.contains(r) && n.contains(r)) return f;
            }
            return best;
        }
        // Switching off strips the key from the current name and looks for a form with that name,
        // else falls back to the first form.
        String base = norm(m.form.name).replace(key, "");
        for (TbData.Form f : in.forms)
            if (f != m.form && norm(f.name).equals(base)) return f;
        return stdForm(m);
    }

    private boolean changeForm(Mon m, TbData.Form f, boolean keepDamage, List<Ev> out) {
        // Returns false without effect for a null or current form and for a fainted Mon.
        if (f == null || f == m.form || !m.alive()) return false;
        Snap o = new Snap(m);
        int[] ns = TbData.calc(f.base, m.lv, m.src.method_10561("Ev"), m.src.method_10561("Iv"),
                m.src.method_10558("Nat"));
        // keepDamage carries the HP already lost into the new max. At 60/100 with a new HP stat of
        // 200, HP becomes 160, but never below 1. While dynamaxed or without keepDamage, the HP
        // stat stays as it is.
        if (keepDamage && m.dynTurns == 0) {
            int lost = m.maxHp - m.hp;
            m.maxHp = Math.max(1, ns[0]);
            m.hp = Math.max(1, m.maxHp - lost);
        } else ns[0] = m.st[0];
        m.st = ns;
        // A terastallized Mon keeps its tera typing across form changes.
        if (!m.teraOn && f.types != null && f.types.length > 0 && !f.types[0].isEmpty()) {
            m.types = f.types; m.stab = f.types; m.origTypes = f.types;
        }
        m.form = f;
        m.view = viewOf(m, f);
        Ev g = ev(out, 17, m); g.a = 6; g.text = TbData.capName(f.name != null && !f.name.isEmpty() ? f.name : "standard");
        g.view = m.view; g.st = m.st; g.types = m.types; g.b = m.maxHp; g.c = m.hp;
        g.text2 = abn(m);
        msg(out, L("bt_g_form", m.label(), g.text));
        logChange(m, g.text, o, out);
        return true;
    }

    private void toggleForm(Mon m, String key, boolean on, boolean popAb, boolean keepDamage, List<Ev> out) {
        if (m.form == null) return;
        boolean isOn = fnorm(m.form).contains(key);
        // Nothing happens when the form already matches the requested state.
        if (isOn == on) return;
        TbData.Form f = pair(m, key, on);
        if (f == null || f == m.form) return;
        if (popAb) popup(m, out);
        changeForm(m, f, keepDamage, out);
    }

    private void formAll(List<Ev> out) {
        // Form rules stop once the battle is over. The enemy side is checked before the player
        // side.
        if (over) return;
        formRules(ea(), out);
        formRules(pa(), out);
    }

    private void trueForm(Mon m, List<Ev> out) {
        if (m.formLocked || m.megaOn || !lastAlive(m)) return;
        // A single-Mon team never triggers this.
        if ((m.enemy ? enemies : player).size() < 2) return;
        TbData.Info in = TbData.info.get(m.sp);
        if (in == null) return;
        TbData.Form pick = null, any = null;
        for (TbData.Form f : in.forms) {
            if (f == m.form) continue;
            String n = fnorm(f);
            if (n.contains("mega") || n.contains("gmax") || n.contains("primal") || n.contains("tera")) continue;
            // The first hinted or battle-only form wins. Otherwise the first non-standard
            // candidate is used.
            if (n.contains("true") || n.contains("last") || n.contains("final") || n.contains("awaken")
                    || f.battleOnly) { pick = f; break; }
            if (any == null && f != stdForm(m)) any = f;
        }
        if (pick == null) pick = any;
        if (pick == null) return;
        m.formLocked = true; popup(m, out); changeForm(m, pick, false, out);
    }

    private boolean lastAlive(Mon m) { return alive(m.enemy ? enemies : player) == 1; }

    private void formRules(Mon m, List<Ev> out) {
        if (m == null || !m.alive() || m.form == null) return;
        String sp = norm(m.sp);
        String ab = m.ability;
        // Math.max avoids division by zero when maxHp is 0.
        double r = (double) m.hp / Math.max(1, m.maxHp);
        switch (sp) {
            case "palafin":
                if (!m.pendingForm.isEmpty()) {
                    m.pendingForm = "";
                    TbData.Form f = findForm(m, "hero");
                    if (f != null) { popup(m, out); changeForm(m, f, false, out); }
                }
                break;
            case "wishiwashi":
                if (ab.equals("schooling") && m.lv >= 20)
                    toggleForm(m, "school", r > 0.25, true, false, out);
                break;
            case "minior":
                if (ab.equals("shieldsdown")) toggleForm(m, "core", r <= 0.5, true, false, out);
                break;
            case "darmanitan":
                if (ab.equals("zenmode")) toggleForm(m, "zen", r <= 0.5, true, false, out);
                break;
            case "zygarde":
                if (ab.equals("powerconstruct") && !m.formLocked && r <= 0.5) {
                    TbData.Form f = findForm(m, "complete");
                    if (f != null) { m.formLocked = true; popup(m, out); changeForm(m, f, true, out); }
                }
                break;
            case "castform":
                if (ab.equals("forecast")) {
                    // Weather 1, 2 and 4 pick the sunny, rainy and snowy forms. Any other weather
                    // returns to the first form.
                    String key = weather == 1 ? "sunny" : weather == 2 ? "rainy" : weather == 4 ? "snowy" : "";
                    TbData.Form f = key.isEmpty() ? stdForm(m) : findForm(m, key);
                    if (f != null && f != m.form) { popup(m, out); changeForm(m, f, false, out); }
                }
                break;
            case "cherrim":
                if (ab.equals("flowergift")) toggleForm(m, "sunshine", weather == 1, true, false, out);
                break;
            case "eiscue":
                // The shield flag makes snow restore Ice Face only once.
                if (ab.equals("iceface") && weather == 4 && !m.shield) {
                    TbData.Form f = stdForm(m);
                    if (f != null && f != m.form) {
                        m.shield = true; popup(m, out); changeForm(m, f, false, out);
                    }
                }
                break;
            case "ashpikachu":
                trueForm(m, out);
                break;
            default:
                if (ab.equals("trueform")) trueForm(m, out);
                break;
        }
        // Generic last-survivor change. It is skipped for listed species, locked or mega forms,
        // and any Mon that is not the last one standing.
        if (FORM_SPECIES.contains(sp) || NO_LAST.contains(sp)
                || m.formLocked || m.megaOn || !lastAlive(m)) return;
        TbData.Info in = TbData.info.get(m.sp);
        if (in == null) return;
        for (TbData.Form f : in.forms) {
            if (f == m.form) continue;
            String n = fnorm(f);
            if (n.contains("mega") || n.contains("gmax") || n.contains("primal")
                    || n.contains("eternamax") || n.contains("tera") || n.contains("stellar")
                    || n.contains("ultra")) continue;
            boolean hint = n.contains("last") || n.contains("solo") || n.contains("alone")
                    || n.contains("final") || n.contains("survivor") || n.contains("awaken")
                    || n.contains("desperate");
            if (!f.battleOnly && !hint) continue;
            m.formLocked = true; changeForm(m, f, false, out); break;
        }
    }

    private boolean critRoll(Mon a, String k, TbData.Mv mo) {
        if (ALWAYSCRIT.contains(k)) return true;
        // The move's own crit value counts from 1, so it becomes a stage of 0 to 3. HICRIT moves
        // get at least stage 1.
        int mcs = Math.max(HICRIT.contains(k) ? 1 : 0, mo == null ? 0 : Math.max(0, Math.min(3, mo.crit - 1)));
        int cs = mcs + (a.focus ? 2 : 0)
                + ("superluck".equals(a.ability) ? 1 : 0)
                + ("scopelens".equals(a.item) || "razorclaw".equals(a.item) ? 1 : 0);
        // Crit stage maps to odds 1/16, 1/8, 1/2, then certain from stage 3 up, since nextInt(1)
        // is always 0. Focus (+2) with Scope Lens (+1) gives stage 3 and a sure crit.
        return rnd.nextInt(cs == 0 ? 16 : cs == 1 ? 8 : cs == 2 ? 2 : 1) == 0;
    }

    private static double accMult(Mon atk, Mon def) {
        int d = Math.max(-6, Math.min(6, atk.stage[6] - def.stage[7]));
        return d >= 0 ? (3.0 + d) / 3.0 : 3.0 / (3.0 - d);
    }
    private void dynaEnd(Mon m, List<Ev> out) {
        // Cleared before the snapshot.
        m.dynTurns = 0;
        Snap o = new Snap(m);
        int oHp = m.hp;
        // HP must be rescaled before maxHp is restored, because it divides by the dynamaxed max.
        // 75/150 returns to 50/100, rounded up and never below 1.
        m.hp = Math.max(1, (int) Math.ceil((double) m.hp * m.dynOldMax / m.maxHp));
        m.maxHp = m.dynOldMax;
        Ev g = ev(out, 17, m); g.a = 5; g.b = m.maxHp; g.c = m.hp;
        msg(out, L("bt_g_dynaend", m.label()));
        logChange(m, TbScreen.tr("bt_why_dynaend"), o, out);
        Ev lg = new Ev(18);
        lg.text = TbScreen.tr("bt_m_hpchg", m.label(), oHp, m.hp, m.maxHp);
        out.add(lg);
    }

    private float effOf(String type, Mon def, Mon atk) {
        if (atk != null && atk.ability.equals("scrappy")
                && (type.equals("normal") || type.equals("fighting")) && def.isType("ghost")) {
            List<String> l = new ArrayList<>();
            for (String t : def.types) if (!t.equals("ghost")) l.add(t);
            if (l.isEmpty()) return 1.0F;
            return TbData.mult(type, l.toArray(new String[0]));
        }
        return TbData.mult(type, def.types);
    }

    private static boolean has(String[] a, String s) {
        for (String x : a) if (x.equals(s)) return true;
        return false;
    }
    /**
     * Only category 0 moves make contact, minus those listed in NONCONTACT.
     */
    private static boolean contact(String k, int cat) { return cat == 0 && !NONCONTACT.contains(k); }

    private void afterHit(Mon atk, Mon def, TbData.Mv mo, String k, int cat, float eff, int dmg, List<Ev> out) {
        String dab = abOf(def, atk);
        // hp * 2 <= maxHp tests for half or less without integer-division rounding. The berry
        // heals a quarter of max HP.
        if (def.item.equals("sitrusberry") && !def.itemUsed && def.hp * 2 <= def.maxHp) {
            def.itemUsed = true; itemPop(def, out);
            healQuiet(def, def.maxHp / 4, "bt_item_heal", out);
        }
        if (def.item.equals("weaknesspolicy") && !def.itemUsed && eff > 1.0F) {
            def.itemUsed = true; itemPop(def, out);
            stage(def, 1, 2, out); stage(def, 3, 2, out);
        }
        // The balloon is used up by any hit that reaches this point.
        if (def.item.equals("airballoon")) def.itemUsed = true;

        if (contact(k, cat) && atk.alive()) {
            // Magic Guard blocks the recoil damage only. Contact status below still applies.
            if (!"magicguard".equals(atk.ability)) {
                if (dab.equals("roughskin") || dab.equals("ironbarbs")) {
                    popup(def, out); indirect(atk, Math.max(1, atk.maxHp / 8), "rough", "bt_rough", out, def);
                }
                if (def.item.equals("rockyhelmet") && atk.alive()) {
                    itemPop(def, out); indirect(atk, Math.max(1, atk.maxHp / 6), "rough", "bt_rocky", out, def);
                }
            }
            // The 30% contact-status roll only happens while the attacker has no status.
            if (atk.alive() && atk.status == 0 && rnd.nextInt(100) < 30) {
                int st = dab.equals("static") ? 1 : dab.equals("flamebody") ? 2
                        : dab.equals("poisonpoint") ? 3 : 0;
                if (st != 0) inflict(def, atk, st, true, out);
            }
        }
        if (contact(k, cat) && atk.alive() && atk.status == 0) {
            // An empty result from abOf means the defender's ability has no contact effect.
            AbFx fd = abOf(def, atk).isEmpty() ? null : fx(def);
            if (fd != null && fd.conSt != 0 && rnd.nextInt(100) < fd.conChance) {
                popup(def, out);
                inflict(def, atk, fd.conSt, true, out);
            }
        }
        AbFx fa = fx(atk);
        // Offensive ability status needs the hit to have done damage and to match offCat, where a
        // negative offCat means any category.
        if (fa.offSt != 0 && def.alive() && def.status == 0 && dmg > 0
                && (fa.offCat < 0 || fa.offCat == cat) && rnd.nextInt(100) < fa.offChance) {
            popup(atk, out);
            inflict(atk, def, fa.offSt, true, out);
        }
        
        // SEC entries are split by ';' and fields by ':'. The last field is the percent chance,
        // and "t<stat>:<stages>:..." changes the target's stage. Serene Grace doubles the chance,
        // so 30 becomes 60, and 100 or more always fires.
        String s = SEC.get(k);
        if (s != null) {
            int mult = atk.ability.equals("serenegrace") ? 2 : 1;
            for (String t : s.split(";")) {
                // Once the defender faints, later effects are not rolled.
                if (!def.alive()) break;
                String[] p = t.split(":");
                // Entries starting with "u" are skipped here.
                if (p[0].startsWith("u")) continue;
                int chance = Integer.parseInt(p[p.length - 1]) * mult;
                if (rnd.nextInt(100) >= chance) continue;
                switch (p[0]) {
                    case "par": inflict(atk, def, 1, false, out); break;
                    case "brn": inflict(atk, def, 2, false, out); break;
                    case "frz": inflict(atk, def, 6, false, out); break;
                    case "psn": inflict(atk, def, 3, false, out); break;
                    case "tox": inflict(atk, def, 4, false, out); break;
                    case "fl": def.flinch = true; break;
                    case "cf": confuse(atk, def, out); break;
                    default:
                        if (p[0].startsWith("t")) stage(def, Integer.parseInt(p[0].substring(1)),
                                Integer.parseInt(p[1]), out, true);
                        break;
                }
            }
        }
        if (k.equals("triattack") && def.alive() && rnd.nextInt(100) < 20)
            inflict(atk, def, 1 + rnd.nextInt(3) == 3 ? 6 : (rnd.nextBoolean() ? 1 : 2), false, out);
    }
}
