package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2487;

final class MiniBattle {

    final List<Mon> player = new ArrayList<>();
    final List<Mon> enemies = new ArrayList<>();
    int pAct = 0, eAct = 0;
    int turn = 0;
    int weather = 0;
    boolean over = false, won = false;
    final boolean[] rocks = new boolean[2];
    final int[] spikes = new int[2];

    final int[] reflect = new int[2];
    final int[] lscreen = new int[2];
    final int[] tailwind = new int[2];
    int trickRoom = 0;
    final int[] wishT = new int[2];
    final int[] aurora = new int[2];
    final int[] safeguard = new int[2];
    boolean pivot = false;
    int foePend = -1;

    static final class Ev {
        int type;
        Mon mon, target;
        String text = "";
        String moveType = "normal";
        int cat, a, b;

        float eff = 1f;
        boolean crit;
        Calc calc;
        int c;

        class_2487 view;
        int[] st;
        String[] types;
        String text2 = "";
        String who = "", what = "", from = "", to = "", note = "";
        Ev(int t) {
            type = t;
        }
    }

    static final class Entry {
        final int turn;
        final String text;
        final Calc calc;
        Entry(int turn, String text, Calc calc) {
            this.turn = turn;
            this.text = text;
            this.calc = calc;
        }
    }
    final List<Entry> log = new ArrayList<>();
    private final Random rnd = new Random();

    final boolean[] pUsed = new boolean[5];

    private static final String[] ST_WORDS;

    private static final int[] ST_IDS;

    private static final String[] TYPES18;

    String abDesc(Mon m) {
        // The mon's own form is searched first, then every form of the species. The result is ""
        // when no description exists.
        if (m.form != null) {
            for (TbData.Ab a : m.form.abilities) {
                if (norm(a.id).equals(m.ability) && a.desc != null && !a.desc.isEmpty()) return a.desc;
            }
        }
        TbData.Info in = TbData.info.get(m.sp);
        if (in != null) {
            for (TbData.Form f : in.forms) {
                for (TbData.Ab a : f.abilities) {
                    if (norm(a.id).equals(m.ability) && a.desc != null && !a.desc.isEmpty()) return a.desc;
                }
            }
        }
        return "";
    }

    private static final Set<String> SUP_AB;

    // Derives status-infliction and power-boost effects from the ability description text.
    AbFx fx(Mon m) {
        if (m.fx != null && m.fxId.equals(m.ability)) return m.fx;
        AbFx r = new AbFx();
        m.fx = r;
        m.fxId = m.ability;
        if (m.ability.isEmpty() || SUP_AB.contains(m.ability)) return r;
        // Results are cached per mon and keyed by ability id, so a changed ability forces a
        // re-parse. The empty result is stored before parsing, so an empty or SUP_AB ability
        // yields a neutral AbFx.
        String desc = abDesc(m).toLowerCase(Locale.ROOT).replace('\u00a0', ' ');
        for (String sen : desc.split("[.;!\\n]+")) {
            String t = sen.trim();
            if (t.isEmpty()) continue;
            String flat = t.replace(" ", "").replace("-", "").replace("'", "").replace("\u2019", "");

            // Each sentence is judged alone, and a later matching sentence overwrites fields set
            // by an earlier one. The first ST_WORDS entry found wins, so the array order decides
            // between status words.
            int st = 0;
            for (int i = 0; i < ST_WORDS.length && st == 0; i++) {
                if (t.contains(ST_WORDS[i])) st = ST_IDS[i];
            }
            // Wording about immunity, prevention or curing marks a sentence as protective, so it
            // yields neither a status effect nor a boost.
            boolean block = t.matches(".*(cannot|can't|can not|immune|immun|prevent|protect"
                    + "|schütz|verhinder|nicht |kann kein|cures|heals).*");
            if (st != 0 && !block) {
                // The chance defaults to 30. A percentage such as "20%" gives 20, capped at 100,
                // and guarantee wording then forces 100.
                int ch = 30;
                Matcher pm = Pattern.compile("(\\d{1,3})\\s*%").matcher(t);
                if (pm.find()) ch = Math.min(100, Integer.parseInt(pm.group(1)));
                if (t.matches(".*(guarante|always|every|certain|garantier|immer|sicher|stets).*")) ch = 100;
                // Being-hit or contact wording makes this an on-contact effect for the holder,
                // unless the sentence speaks of the holder's own moves.
                boolean def = (t.matches(".*(contact|kontakt|berühr|touch|when hit|is hit"
                        + "|getroffen|attacker|angreifer|makes contact).*")
                        && !t.matches(".*(this pokemon's|this pokémon's|its moves|its attacks"
                        + "|seine angriffe|seinen angriffen|eigene|moves of this).*"));
                if (def) {
                    r.conSt = st;
                    r.conChance = ch;
                } else {
                    r.offSt = st;
                    r.offChance = ch;
                    r.offCat = t.matches(".*(physical|physisch|contact|kontakt).*") ? 0
                            : t.matches(".*(special|spezial).*") ? 1 : -1;
                }
            }

            boolean up = t.matches(".*(double|doubl|twice|2x|x2|100%|verdopp|boost|increase"
                    + "|erhöh|stärker|powerful|raise).*")
                    && t.matches(".*(damage|power|schaden|stärke|attack|angriff|move|stat).*");
            if (up && st == 0 && !block) {
                // The multiplier comes from the wording: "double", "2x" or "100%" gives 2.0, "1.5"
                // or "50%" gives 1.5, "1.3" or "30%" gives 1.3, and anything else gives 1.2.
                double mult = t.matches(".*(double|doubl|twice|2x|x2|100%|verdopp).*") ? 2.0
                        : t.matches(".*(1\\.5|50%).*") ? 1.5
                        : t.matches(".*(1\\.3|30%).*") ? 1.3 : 1.2;
                String mk = "";
                for (int i = 0; i < m.nMv; i++) {
                    if (flat.contains(key(m.mv[i])) || flat.contains(m.mv[i].name.toLowerCase(Locale.ROOT)
                            .replace(" ", "").replace("-", ""))) { mk = key(m.mv[i]); break; }
                }
                String ty = "";
                if (mk.isEmpty()) for (String x : TYPES18) if (t.contains(x)) { ty = x; break; }
                int cc = mk.isEmpty() && ty.isEmpty()
                        ? t.matches(".*(physical|physisch).*") ? 0 : t.matches(".*(special|spezial).*") ? 1 : -1 : -1;
                // A boost is kept only if it names a known move, one of TYPES18, or a category.
                // Otherwise the sentence is ignored.
                if (!mk.isEmpty() || !ty.isEmpty() || cc >= 0) {
                    r.boost = mult;
                    r.boostMove = mk;
                    r.boostType = ty;
                    r.boostCat = cc;
                }
            }
        }

        // This fallback fills only the fields the description left unset.
        if (m.ability.equals("trueform") || norm(m.sp).equals("ashpikachu")) {
            if (r.offSt == 0) {
                r.offSt = 1; r.offChance = 100; r.offCat = 0;
            }
            if (r.boost == 1.0) {
                r.boost = 2.0;
                r.boostMove = "quickattack";
                r.boostType = "";
                r.boostCat = -1;
            }
        }
        return r;
    }

    static final class AbFx {

        int offSt = 0, offChance = 0, offCat = -1;
        int conSt = 0, conChance = 0;
        double boost = 1.0;
        String boostMove = "", boostType = "";
        int boostCat = -1;

        boolean any() { return offSt != 0 || conSt != 0 || boost != 1.0; }

        /**
         * Precedence is move key, then type, then category, and a boost with no target applies to
         * every move.
         */
        boolean boosts(String k, String type, int cat) {
            if (boost == 1.0) return false;
            if (!boostMove.isEmpty()) return boostMove.equals(k);
            if (!boostType.isEmpty()) return boostType.equals(type);
            return boostCat < 0 || boostCat == cat;
        }
    }

    private String abOf(Mon def, Mon atk) {
        String a = atk == null ? "" : atk.ability;
        // These attacker abilities make the defender's ability count as absent. A null attacker
        // keeps it.
        return (a.equals("moldbreaker") || a.equals("teravolt") || a.equals("turboblaze"))
                ? "" : def.ability;
    }

    private static final Map<String, String> STATUSMV;

    private void popup(Mon m, List<Ev> out) {
        Ev e = ev(out, 12, m);
        e.text = m.abName.isEmpty() ? m.ability : m.abName;
    }

    private void itemPop(Mon m, List<Ev> out) {
        Ev e = ev(out, 13, m);
        e.text = m.itemName.isEmpty() ? m.item : m.itemName;
    }

    List<Ev> useMove(int moveSlot, int gimmick, String tera) {
        List<Ev> out = new ArrayList<>();
        if (over || !pa().alive()) return out;
        Mon p = pa(), e = ea();
        turn++;
        newTurn(p, e);
        // A charging or rampaging mon repeats its stored slot whatever the caller picked.
        if (p.charging != null) moveSlot = p.chargeSlot; else if (p.rampLeft > 0) moveSlot = p.rampSlot;
        // A gimmick is used only when gimBlock allows it, and gimmick 3 also needs zFits for the
        // slot. It only arms the mon, and pUsed marks each gimmick as spent.
        if (gimmick > 0 && gimBlock(gimmick) == 0 && (gimmick != 3 || zFits(p, moveSlot))) {
            pUsed[gimmick] = true;
            if (gimmick == 3) p.zArmed = true; else doGim(p, gimmick, tera, out);
        }
        int eSlot = pickEnemy(e, p);
        p.pend = p.mv[moveSlot];
        e.pend = e.mv[eSlot];

        for (Mon m : new Mon[]{p, e}) {
            if (key(m.pend).equals("focuspunch") && m.alive())
                msg(out, TbScreen.tr("bt_focus_tight", m.label()));
        }

        // Priority decides first, then speed, and a speed tie is a coin flip.
        boolean playerFirst = order(p, p.mv[moveSlot], e, e.mv[eSlot]);
        if (playerFirst) {
            exec(p, ea(), moveSlot, out);
            // A pivot pauses the turn without end-of-turn effects. The foe's chosen slot waits in
            // foePend until switchTo resumes it.
            if (pivot && e == ea() && e.alive()) { foePend = eSlot; record(out); return out; }

            // The ea() and pa() checks skip the second move when exec replaced either active mon.
            if (e == ea() && e.alive() && p == pa() && p.alive())
                exec(e, p, eSlot, out);
        } else {
            exec(e, p, eSlot, out);
            if (p == pa() && p.alive() && ea().alive())
                exec(p, ea(), moveSlot, out);
        }
        endTurn(out);
        finishTurn(out);
        record(out);
        return out;
    }

    private void newTurn(Mon p, Mon e) {
        for (Mon m : new Mon[]{p, e}) {
            // Per-turn flags must be cleared before any move runs, because exec and endTurn read
            // them for this turn only.
            m.hurtNow = false;
            m.movedNow = false;
            m.lastHitDmg = 0;
            m.lastHitCat = -1;
            m.lastHitKey = "";
            m.pend = null;
            m.talk = false;
        }
    }

    private void record(List<Ev> out) {
        for (Ev e : out) {
            // Only text events of types 0 and 18 and calc-bearing type 3 events reach the log. All
            // other events are display-only.
            if (e.type == 0 || e.type == 18) {
                log.add(new Entry(turn, e.text, null));
            } else if (e.type == 3) {
                if (e.calc != null)
                    log.add(new Entry(turn, "", e.calc));
            }
        }
    }

    List<Ev> switchTo(int idx, boolean forced) {
        List<Ev> out = new ArrayList<>();
        if (over || idx < 0 || idx >= player.size() || idx == pAct || !player.get(idx).alive()) return out;
        Mon old = pa();
        pivot = false;
        if (old.alive()) {
            ev(out, 8, old);
            msg(out, TbScreen.tr("bt_back", old.name));
            leave(old, out);
        }
        pAct = idx;
        msg(out, TbScreen.tr("bt_go", pa().name));
        send(out, pa());
        applyPass(pa(), out);
        enter(pa(), out);
        // cont means a pivot left the foe's move pending. That move runs now without a new turn
        // number.
        boolean cont = (foePend >= 0);

        // A forced switch with no pending move gives the foe no free action. It only settles
        // faints.
        if (forced && !cont) settle(out);

        if (!forced || cont) {
            int eSlot;
            if (cont) {
                eSlot = foePend;
                foePend = -1;
            } else {

                // A voluntary switch uses up the player's turn, so the foe moves against the new
                // mon.
                turn++;
                newTurn(pa(), ea());
                eSlot = pickEnemy(ea(), pa());
                ea().pend = ea().mv[eSlot];
            }
            Mon e = ea();
            if (pa().alive() && e.alive()) {
                exec(e, pa(), eSlot, out);
            }
            endTurn(out);
            finishTurn(out);
        }
        record(out);
        return out;
    }

    private void finishTurn(List<Ev> out) {
        settle(out);
    }

    private void settle(List<Ev> out) {
        // eAct only moves forward, so this relies on a living enemy at or after the current index.
        while (!over && !ea().alive()) {
            if (alive(enemies) == 0) {
                over = true;
                won = true;
                msg(out, TbScreen.tr("bt_win"));
                Ev e = new Ev(7);
                e.a = 1;
                out.add(e);
                return;
            }
            while (!enemies.get(eAct).alive()) eAct++;
            send(out, ea());
            msg(out, TbScreen.tr("bt_enemy_send", ea().name));
            enter(ea(), out);
        }
        if (!over && alive(player) == 0) {
            over = true;
            won = false;
            msg(out, TbScreen.tr("bt_lose"));
            Ev e = new Ev(7);
            e.a = 0;
            out.add(e);
        }
        formAll(out);
    }

    private static double stageMult(int s) {
        // Stages scale by (2+s)/2 or 2/(2-s). For example +2 gives 2.0, -2 gives 0.5 and +6 gives
        // 4.0.
        return s >= 0 ? (2.0 + s) / 2.0 : 2.0 / (2.0 - s);
    }

    private double speed(Mon m) {
        // For example a base of 100 with choicescarf gives 150, and tailwind doubles that to 300.
        return effStat(m, 5, m.stage[5], m.status, weather) * (tailwind[m.side()] > 0 ? 2.0 : 1.0);
    }

    double effStat(Mon m, int i, int stage, int status, int w) {
        return effStat(m.st, m.ability, m.item, m.types, i, stage, status, w);
    }

    static double effStat(int[] st, String ab, String it, String[] types, int i, int stage, int status, int w) {
        double v = st[i];
        // Index 0 is returned raw, with no stage, ability or item applied.
        if (i == 0) return v;
        v *= MiniBattle.stageMult(stage);
        switch (i) {
            case 1:
                if (ab.equals("hugepower") || ab.equals("purepower")) v *= 2;
                if (ab.equals("guts") && status != 0) v *= 1.5;
                if (ab.equals("hustle")) v *= 1.5;
                if (it.equals("choiceband")) v *= 1.5;
                break;
            case 2:
                if (ab.equals("furcoat")) v *= 2;
                if (ab.equals("marvelscale") && status != 0) v *= 1.5;
                if (w == 4 && MiniBattle.has(types, "ice")) v *= 1.5;
                break;
            case 3:
                if (it.equals("choicespecs")) v *= 1.5;
                break;
            case 4:
                if (it.equals("assaultvest")) v *= 1.5;
                if (w == 3 && MiniBattle.has(types, "rock")) v *= 1.5;
                if (ab.equals("icescales")) v *= 2;
                break;
            case 5:
                if (status == 1 && !"quickfeet".equals(ab)) v *= 0.5;
                if ("quickfeet".equals(ab) && status != 0) v *= 1.5;
                if (("swiftswim".equals(ab) && w == 2)
                        || ("chlorophyll".equals(ab) && w == 1)
                        || ("sandrush".equals(ab) && w == 3)
                        || ("slushrush".equals(ab) && w == 4)) v *= 2;
                if ("choicescarf".equals(it)) v *= 1.5;
                break;

        }
        return v;
    }

    private int priority(Mon m, TbData.Mv mv) {
        int p = mv == null ? 0 : mv.pri;
        // Prankster adds one priority only to status-category moves.
        if (mv != null && "prankster".equals(m.ability) && "status".equals(mv.cat)) p++;

        return p;
    }

    private boolean order(Mon p, TbData.Mv pm, Mon e, TbData.Mv em) {
        int a = priority(p, pm), b = priority(e, em);
        if (a != b) return a > b;
        double sp = speed(p), se = speed(e);
        // Trick room inverts the speed comparison.
        if (sp != se) return trickRoom > 0 ? sp < se : sp > se;
        return rnd.nextBoolean();
    }

    private boolean aiOk(Mon e, int i) {
        // A move with no PP is rejected only while anyPp reports PP left elsewhere.
        if (e.pp[i] <= 0 && anyPp(e)) return false;
        if (repeatBlocked(e, i) || blockedMove(e, i)) return false;
        return !("assaultvest".equals(e.item) && "status".equals(e.mv[i].cat));
    }

    private int pickEnemy(Mon e, Mon p) {
        if (e.charging != null) return e.chargeSlot;
        if (e.rampLeft > 0) return e.rampSlot;
        // A lock is honoured only while its move still has PP.
        if (e.lock >= 0 && e.pp[e.lock] > 0) return e.lock;
        // This assumes nMv is at most 4.
        int[] ok = new int[4];
        int n = 0;
        for (int i = 0; i < e.nMv; i++) if (aiOk(e, i)) ok[n++] = i;

        // With every move filtered out, all moves become candidates again, so a slot is always
        // returned.
        if (n == 0) for (int i = 0; i < e.nMv; i++) ok[n++] = i;
        if (n == 1) return ok[0];
        if (!e.smart) return ok[rnd.nextInt(n)];
        int best = ok[0];
        double bv = -1;
        for (int j = 0; j < n; j++) {
            double v = score(e, p, e.mv[ok[j]]);
            if (v > bv) { bv = v; best = ok[j]; }
        }
        // Even a smart foe picks a random allowed move one time in eight.
        if (rnd.nextInt(8) == 0) return ok[rnd.nextInt(n)];
        return best;
    }

    private double score(Mon e, Mon p, TbData.Mv m) {
        String k = key(m);
        if ((k.equals("fakeout") || k.equals("firstimpression")) && !e.firstTurn) return 0;
        if (k.equals("dreameater") && p.status != 5) return 0;
        // Scores of 0.01 and 0.02 keep pointless moves below useful ones. Because bv starts at -1,
        // they can still be picked when nothing scores higher.
        if (e.protectRun > 0 && (k.equals("protect") || k.equals("detect") || k.equals("endure")))
            return 0.01;
        if (k.equals("substitute") && (e.sub > 0 || e.hp * 4 <= e.maxHp)) return 0.01;
        if ((k.equals("taunt") && p.taunt > 0)
                || (k.equals("torment") && p.torment)
                || (k.equals("encore") && (p.encore > 0 || p.lastKey.isEmpty()))
                || (k.equals("disable") && (p.disable > 0 || p.lastKey.isEmpty()))
                || (k.equals("yawn") && (p.yawn > 0 || p.status != 0))
                || (k.equals("wish") && wishT[e.side()] > 0)
                || (k.equals("aquaring") && e.aquaRing)
                || (k.equals("ingrain") && e.ingrain)
                || (k.equals("auroraveil") && (weather != 4 || aurora[e.side()] > 0))
                || (k.equals("safeguard") && safeguard[e.side()] > 0)
                || (k.equals("perishsong") && p.perish > 0)) return 0.01;

        // Sucker punch fails against a status move, so it is nearly worthless when the player's
        // only move is one.
        if (k.equals("suckerpunch") && "status".equals(p.mv[0].cat) && p.nMv == 1) return 0.05;

        if (!"status".equals(m.cat) && m.pow > 0) {
            float eff = effOf(m.type, p, e);
            if (eff == 0) return 0;
            int d = calc(e, p, m, "physical".equals(m.cat) ? 0 : 1, false, 0.925, null);
            // The value is the share of the target's HP taken, capped at 1.5, plus 0.1, with
            // another 0.6 for a KO, all scaled by accuracy. For example 60 damage into 120 HP at
            // 90 accuracy gives 0.54. Accuracy of 0 or less counts as 1.0.
            double v = Math.min(1.5, (double) d / Math.max(1, p.hp)) + 0.1;
            if (d >= p.hp) v += 0.6;
            return v * (m.acc <= 0 ? 1.0 : m.acc / 100.0);
        }
        String sm = STATUSMV.get(k);
        if (sm != null) switch (sm) {
            case "par": case "brn": case "psn": case "tox": case "slp":
                return p.status == 0 ? 0.55 : 0.02;
            case "cf":
                return p.confused == 0 ? 0.35 : 0.02;
            case "rocks":
                return !rocks[p.side()] ? 0.50 : 0.02;
            case "spikes":
                return spikes[p.side()] < 3 ? 0.40 : 0.02;
            case "reflect":
                return reflect[e.side()] == 0 ? 0.35 : 0.02;
            case "lscreen":
                return lscreen[e.side()] == 0 ? 0.35 : 0.02;
            case "sun": case "rain": case "sand": case "snow":
                return weather == 0 ? 0.35 : 0.05;
            case "seed":
                return !p.seeded ? 0.40 : 0.02;
            case "tailwind":
                return tailwind[e.side()] == 0 ? 0.35 : 0.02;
            case "trickroom":
                // This scores high when trick room would let e move first: trick room off with e
                // slower, or trick room on with e not slower.
                return ((trickRoom == 0) == (speed(e) < speed(p))) ? 0.35 : 0.02;
            case "painsplit":
                return e.hp * 3 < p.hp ? 0.6 : 0.02;
            default:
                return 0.1;
        }
        // Healing is favoured only below half HP.
        if (isHeal(k)) return e.hp * 2 < e.maxHp ? 0.9 : 0.02;
        if (k.equals("protect") || k.equals("detect")) return 0.1;
        // An unmatched move scores 0.3 above 70% HP and 0.1 otherwise.
        return e.hp * 10 > e.maxHp * 7 ? 0.3 : 0.1;
    }

    private static boolean isHeal(String k) {
        return k.equals("recover") || k.equals("roost") || k.equals("softboiled")
                || k.equals("slackoff") || k.equals("milkdrink") || k.equals("moonlight")
                || k.equals("morningsun") || k.equals("synthesis") || k.equals("shoreup")
                || k.equals("healorder") || k.equals("rest");
    }
    private static String key(TbData.Mv m) {
        // Ids are compared in this flattened form, so "Quick-Attack" becomes "quickattack".
        return m.id.toLowerCase(Locale.ROOT).replace("-", "").replace(" ", "").replace("_", "");
    }
}
