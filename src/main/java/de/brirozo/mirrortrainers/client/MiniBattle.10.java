package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_2487;

final class MiniBattle {

    /** Charge moves; Sleep Talk never picks them. */
    private static final Set<String> CHARGE;
    /** Moves that fail against a protecting target. */
    private static final Set<String> FOE2;
    /** Status move key to its effect kind (par, brn, rocks, sun, haze, ...). */
    private static final Map<String, String> STATUSMV;

    /** A structured action result. */
    static final class Ev {
        int type;
        Mon mon;          // primary subject
        Mon target;       // move target / hit mon
        String text = "", moveType = "normal";
        int cat, a, b;
        float eff = 1;
        boolean crit;
        Calc calc;
        int c;
        class_2487 view;
        int[] st;
        String[] types;
        String text2 = "", who = "", what = "", from = "", to = "", note = "";
        Ev(int t) { type = t; }
    }

    final List<Mon> player = new ArrayList<>();
    final List<Mon> enemies = new ArrayList<>();
    int weather = 0;          // 0 none, 1 sun, 2 rain, 3 sand, 4 snow
    final boolean[] rocks = new boolean[2];
    final int[] spikes = new int[2];   // hazard layers, indexed by side()
    final int[] reflect = new int[2];  // Reflect turns left
    final int[] lscreen = new int[2];  // Light Screen turns left
    final int[] tspikes = new int[2];  // Toxic Spikes layers
    final int[] tailwind = new int[2]; // tailwind turns left
    int trickRoom = 0;        // Trick Room turns left
    final int[] wishT = new int[2];    // Wish heal countdown
    final int[] wishHp = new int[2];   // Wish heal amount
    final int[] aurora = new int[2];   // Aurora Veil turns left
    final int[] safeguard = new int[2];// Safeguard turns left
    final boolean[] hwish = new boolean[2]; // Healing Wish primed
    boolean sawFail = false;   // set when a move could not be simulated
    final boolean[] web = new boolean[2];   // Sticky Web on this side
    final java.util.Set<String> unsim = new LinkedHashSet<>(); // moves that could not be simulated

    private final Random rnd = new Random();

    /** Applies a status move's effect and pushes the resulting events. */
    private void statusMove(Mon atk, Mon def, TbData.Mv mo, String k, int slot, List<Ev> e) {
        // Moves are tried in a fixed order: first the STATUSMV table, then heal moves, then the
        // named switch. A key found in STATUSMV never reaches the later steps.
        String sm = STATUSMV.get(k);
        if (sm != null) {
            // one Protect and accuracy check for every damage-free move that targets the foe
            boolean targetsFoe = sm.equals("par") || sm.equals("brn") || sm.equals("psn") || sm.equals("tox")
                    || sm.equals("slp") || sm.equals("cf") || sm.equals("seed") || sm.equals("rocks")
                    || sm.equals("spikes") || sm.equals("tspikes") || sm.equals("web") || sm.equals("painsplit");
            // Field and self moves in STATUSMV (screens, weather, haze, rest, ...) skip both the
            // Protect check and the accuracy roll.
            if (targetsFoe) {
                if (def.protect) { msg(e, TbScreen.tr("bt_protect", def.label())); return; }
                // Only moves that target the foe reach this check. With mo.acc 0 the check is
                // skipped. Compound Eyes and accMult scale the threshold: acc 90 with Compound
                // Eyes and accMult 1 gives 117, which nextInt(100) can never reach, so the move
                // never misses.
                if (mo.acc > 0 && !"noguard".equals(atk.ability) && !"noguard".equals(def.ability)
                        && rnd.nextInt(100) >= mo.acc * ("compoundeyes".equals(atk.ability) ? 1.3 : 1.0) * accMult(atk, def)) {
                    atk.misses++; atk.mvMiss[slot]++; msg(e, TbScreen.tr("bt_missed", atk.label())); return;
                }
            }
            switch (sm) {
                case "par": case "brn": case "psn": case "tox": case "slp": {
                    // Status codes used across this method: 1 par, 2 brn, 3 psn, 4 tox, 5 slp.
                    int st = sm.equals("par") ? 1 : sm.equals("brn") ? 2
                            : sm.equals("psn") ? 3 : sm.equals("tox") ? 4 : 5;
                    // Thunder Wave fails on a Ground target; the powder moves and Spore are blocked by Grass
                    if (st == 1 && k.equals("thunderwave") && def.isType("ground")) {
                        msg(e, TbScreen.tr("bt_immune", def.label())); atk.immuneHits++; atk.mvImm[slot]++; break;
                    }
                    if ((st == 2 || st == 3 || st == 4 || st == 1 || st == 5)
                            && (k.equals("spore") || k.equals("sleeppowder") || k.equals("stunspore") || k.equals("poisonpowder"))
                            && def.isType("grass")) {
                        msg(e, TbScreen.tr("bt_immune", def.label())); atk.immuneHits++; atk.mvImm[slot]++; return;
                    }
                    if (!inflict(atk, def, st, false, e)) atk.mvImm[slot]++;
                    break; }
                case "cf": if (k.equals("swagger")) stage(def, 1, 2, e); if (k.equals("flatter")) stage(def, 3, 1, e);
                    confuse(atk, def, e); break;
                // Entry hazards go on the target's side, while screens and Tailwind go on the
                // user's side. Ev 14 carries the side in a and the hazard kind in b: 1 rocks, 2
                // spikes, 3 tspikes, 4 web.
                case "rocks": { int s = def.side(); if (rocks[s]) msg(e, TbScreen.tr("bt_but_failed"));
                    else { rocks[s] = true; Ev h = new Ev(14); h.a = s; h.b = 1; e.add(h); msg(e, TbScreen.tr("bt_hz_rocks")); } break; }
                // Toxic Spikes stack to at most 2 layers, and Spikes to at most 3. Any further use
                // fails.
                case "tspikes": { int s = def.side(); if (tspikes[s] >= 2) msg(e, TbScreen.tr("bt_but_failed"));
                    else { tspikes[s]++; Ev h = new Ev(14); h.a = s; h.b = 3; e.add(h); msg(e, TbScreen.tr("bt_hz_tspikes")); } break; }
                case "web": { int s = def.side(); if (web[s]) msg(e, TbScreen.tr("bt_but_failed"));
                    else { web[s] = true; Ev h = new Ev(14); h.a = s; h.b = 4; e.add(h); msg(e, TbScreen.tr("bt_hz_web")); } break; }
                case "spikes": { int s = def.side(); if (spikes[s] >= 3) msg(e, TbScreen.tr("bt_but_failed"));
                    else { spikes[s]++; Ev h = new Ev(14); h.a = s; h.b = 2; e.add(h); msg(e, TbScreen.tr("bt_hz_spikes")); } break; }
                case "reflect": { int s = atk.side(); if (reflect[s] > 0) msg(e, TbScreen.tr("bt_but_failed"));
                    else { reflect[s] = "lightclay0".equals(atk.item) ? 8 : 5;
                        Ev e2 = new Ev(16); e2.a = s; e2.b = 1; e.add(e2);
                        msg(e, TbScreen.tr("bt_screen_ref")); } break; }
                case "lscreen": { int s = atk.side(); if (lscreen[s] > 0) msg(e, TbScreen.tr("bt_but_failed"));
                    else { lscreen[s] = 5;
                        Ev e2 = new Ev(16); e2.a = s; e2.b = 2; e.add(e2);
                        msg(e, TbScreen.tr("bt_screen_ls")); } break; }
                case "tailwind": { int s = atk.side(); if (tailwind[s] > 0) msg(e, TbScreen.tr("bt_but_failed"));
                    else { tailwind[s] = 4; msg(e, TbScreen.tr("bt_tailwind", atk.label())); } break; }
                // Using Trick Room while it is active ends it instead of renewing it.
                case "trickroom": if (trickRoom > 0) { trickRoom = 0; msg(e, TbScreen.tr("bt_trickroom_end")); }
                    else { trickRoom = 5; msg(e, TbScreen.tr("bt_trickroom", atk.label())); } break;
                case "painsplit": { // both end at the average of the two current HPs, capped at max HP
                    // Worked example: the user at 20 HP and the target at 100 HP average to 60.
                    // The user gains 40 and the target loses 40. Each result is capped at that
                    // mon's own maxHp.
                    int avg = (atk.hp + def.hp) / 2, ha = Math.min(atk.maxHp, avg), hd = Math.min(def.maxHp, avg);
                    if (ha > atk.hp) healQuiet(atk, ha - atk.hp, "", e); else if (ha < atk.hp) indirect(atk, atk.hp - ha, "pain", "", e, null);
                    if (hd > def.hp) healQuiet(def, hd - def.hp, "", e); else if (hd < def.hp) indirect(def, def.hp - hd, "pain", "", e, atk);
                    msg(e, TbScreen.tr("bt_painsplit")); break; }
                case "sun": setWeather(1, null, e); break;
                case "rain": setWeather(2, null, e); break;
                case "sand": setWeather(3, null, e); break;
                case "snow": setWeather(4, null, e); break;
                case "haze": // reset stages on both active mons, one event per changed stage
                    for (Mon m : new Mon[]{pa(), ea()}) { boolean any = false;
                        // Stage indices 1 to 7 are reset, and index 0 is left alone. Each event's
                        // b is the negated old stage, so the handler can undo the shift.
                        for (int i = 1; i < 8; i++) if (m.stage[i] != 0) { any = true; Ev s = ev(e, 4, m); s.a = i; s.b = -m.stage[i]; m.stage[i] = 0; }
                    } msg(e, TbScreen.tr("bt_haze")); break;
                case "bell": // cure every ally of the user; only the active ones get a message
                    // Only living, statused mons are cured. Benched mons have their status cleared
                    // with no event.
                    for (Mon m : (atk.enemy ? enemies : player)) if (m.alive() && m.status != 0) {
                        if (m == pa() || m == ea()) cure(m, m.status, "bt_cured", e); else m.status = 0; }
                    msg(e, TbScreen.tr("bt_bell")); break;
                case "seed": if (def.isType("grass") || def.seeded) { msg(e, TbScreen.tr("bt_but_failed")); break; }
                    def.seeded = true; msg(e, TbScreen.tr("bt_seeded", def.label())); break;
                case "rest": if (atk.hp >= atk.maxHp || atk.status == 5) { msg(e, TbScreen.tr("bt_but_failed")); break; }
                    // Status is cleared before the heal and set to sleep afterwards. The move
                    // fails at full HP or when the user is already asleep.
                    atk.status = 0; healQuiet(atk, atk.maxHp - atk.hp, null, e); // full heal, then sleep
                    atk.status = 5; atk.slpTurns = 3; Ev r = ev(e, 9, atk); r.a = 5;
                    msg(e, TbScreen.tr("bt_rest", atk.label())); break;
                case "defog": clearHazards(atk, e); clearHazards(def, e); break; // both sides
                default: msg(e, TbScreen.tr("bt_nothing")); break;
            }
            return;
        }
        if (isHeal(k)) {
            if (atk.hp >= atk.maxHp) { msg(e, TbScreen.tr("bt_hp_full", atk.label())); return; }
            int amt = atk.maxHp / 2;
            if (k.equals("moonlight") || k.equals("morningsun") || k.equals("synthesis"))
                amt = weather == 1 ? atk.maxHp * 2 / 3 : weather == 0 ? atk.maxHp / 2 : atk.maxHp / 4;
            heal(atk, Math.max(1, amt), "bt_heal", e);
            return;
        }
        // a protecting target blocks the moves listed in FOE2
        if (FOE2.contains(k) && def.protect) { failMsg(e, "bt_protect", def.label()); return; }
        switch (k) {
            case "swordsdance": stage(atk, 1, 2, e); break;
            case "dragondance": stage(atk, 1, 1, e); stage(atk, 5, 1, e); break;
            case "nastyplot": stage(atk, 3, 2, e); break;
            case "calmmind": stage(atk, 3, 1, e); stage(atk, 4, 1, e); break;
            case "bulkup": stage(atk, 1, 1, e); stage(atk, 2, 1, e); break;
            case "coil": stage(atk, 1, 1, e); stage(atk, 2, 1, e); stage(atk, 6, 1, e); break;
            case "doubleteam": stage(atk, 7, 1, e); break;
            case "minimize": stage(atk, 7, 2, e); break;
            case "harden": case "withdraw": case "defensecurl": stage(atk, 2, 1, e); break;
            case "cottonguard": stage(atk, 2, 3, e); break;
            case "shiftgear": stage(atk, 1, 1, e); stage(atk, 5, 2, e); break;
            case "victorydance": stage(atk, 1, 1, e); stage(atk, 2, 1, e); stage(atk, 5, 1, e); break;
            case "noretreat": for (int i = 1; i <= 5; i++) stage(atk, i, 1, e); break;
            // Integer division sets the bar: with maxHp 100 the user needs over 33 HP to pay 33.
            case "clangoroussoul": if (atk.hp <= atk.maxHp / 3) { msg(e, TbScreen.tr("bt_but_failed")); break; }
                indirect(atk, atk.maxHp / 3, "belly", "", e, null); for (int i = 1; i <= 5; i++) stage(atk, i, 1, e); break;
            case "filletaway": if (atk.hp <= atk.maxHp / 2) { msg(e, TbScreen.tr("bt_but_failed")); break; }
                indirect(atk, atk.maxHp / 2, "belly", "", e, null);
                stage(atk, 1, 2, e); stage(atk, 3, 2, e); stage(atk, 5, 2, e); break;
            case "focusenergy": if (atk.focus) { msg(e, TbScreen.tr("bt_but_failed")); break; }
                atk.focus = true; msg(e, TbScreen.tr("bt_focus", atk.label())); break;
            case "sandattack": case "smokescreen": case "flash": case "kinesis": stage(def, 6, -1, e, true); break;
            case "sweetscent": stage(def, 7, -2, e, true); break;
            case "babydolleyes": stage(def, 1, -1, e, true); break;
            case "nobleroar": stage(def, 1, -1, e, true); stage(def, 3, -1, e, true); break;
            case "tickle": stage(def, 1, -1, e, true); stage(def, 2, -1, e, true); break;
            case "irondefense": case "acidarmor": case "barrier": stage(atk, 2, 2, e); break;
            case "amnesia": stage(atk, 4, 2, e); break;
            case "agility": case "rockpolish": case "autotomize": stage(atk, 5, 2, e); break;
            case "quiverdance": stage(atk, 3, 1, e); stage(atk, 4, 1, e); stage(atk, 5, 1, e); break;
            case "shellsmash": stage(atk, 1, 2, e); stage(atk, 3, 2, e); stage(atk, 5, 2, e); stage(atk, 2, -1, e); stage(atk, 4, -1, e); break;
            case "workup": case "growth": stage(atk, 1, 1, e); stage(atk, 3, 1, e); break;
            case "howl": case "honeclaws": case "meditate": case "sharpen": stage(atk, 1, 1, e); break;
            case "cosmicpower": case "defendorder": stage(atk, 2, 1, e); stage(atk, 4, 1, e); break;
            case "tailglow": stage(atk, 3, 3, e); break;
            case "geomancy": stage(atk, 3, 2, e); stage(atk, 4, 2, e); stage(atk, 5, 2, e); break;
            case "bellydrum": if (atk.hp <= atk.maxHp / 2) { msg(e, TbScreen.tr("bt_but_failed")); break; }
                indirect(atk, atk.maxHp / 2, "belly", "", e, null);
                { int d = 6 - atk.stage[1]; if (d > 0) stage(atk, 1, d, e); } break;
            case "growl": stage(def, 1, -1, e, true); break;
            case "charm": case "featherdance": stage(def, 1, -2, e, true); break;
            case "leer": case "tailwhip": stage(def, 2, -1, e, true); break;
            case "screech": stage(def, 2, -2, e, true); break;
            case "fakertears": case "metalsound": stage(def, 4, -2, e, true); break;
            case "stringshot": case "scaryface": case "cottonspore": stage(def, 5, -2, e, true); break;
            case "eerieimpulse": case "captivate": stage(def, 3, -2, e, true); break;
            case "confide": stage(def, 3, -1, e, true); break;
            case "substitute": { // the user pays 1/4 of its max HP
                // With maxHp 3 the cost becomes 1 through Math.max. The move fails when hp <=
                // cost, so the user always keeps at least 1 HP. The substitute's HP equals the
                // cost paid.
                int cost = Math.max(1, atk.maxHp / 4);
                if (atk.sub > 0 || atk.hp <= cost) { failMsg(e, "bt_but_failed"); break; }
                indirect(atk, cost, "belly", "", e, null); atk.sub = cost;
                msg(e, TbScreen.tr("bt_sub_made", atk.label())); break; }
            case "taunt": if (def.taunt > 0 || "oblivious".equals(def.ability)) { failMsg(e, "bt_but_failed"); break; }
                def.taunt = 3; msg(e, TbScreen.tr("bt_taunt", def.label())); break;
            case "torment": if (def.torment) { failMsg(e, "bt_but_failed"); break; }
                def.torment = true; msg(e, TbScreen.tr("bt_torment", def.label())); break;
            // The move fails if the target is already encored, its last move is not in its slots,
            // that slot has no PP, or its last move was Encore.
            case "encore": { int i = slotOf(def, def.lastKey);   // needs a last used move (not itself) with pp
                if (def.encore > 0 || i < 0 || def.pp[i] <= 0 || def.lastKey.equals("encore")) { failMsg(e, "bt_but_failed"); break; }
                def.encore = 3; def.encoreSlot = i; msg(e, TbScreen.tr("bt_encore", def.label())); break; }
            case "disable": { int i = slotOf(def, def.lastKey);
                if (def.disable > 0 || i < 0 || def.pp[i] <= 0) { failMsg(e, "bt_but_failed"); break; }
                def.disable = 4; def.disableSlot = i;
                msg(e, TbScreen.tr("bt_disable", def.label(), def.mv[i].name)); break; }
            // The move fails on a target with any status, a pending Yawn, or Safeguard on the
            // target's side.
            case "yawn": if (def.status != 0 || def.yawn > 0 || safeguard[def.side()] > 0) { failMsg(e, "bt_but_failed"); break; }
                def.yawn = 2; msg(e, TbScreen.tr("bt_yawn", def.label())); break;
            case "wish": { int s = atk.side(); if (wishT[s] > 0) { failMsg(e, "bt_but_failed"); break; }
                // The heal amount is fixed now as half the user's maxHp (at least 1), and the
                // countdown starts at 2.
                wishT[s] = 2; wishHp[s] = Math.max(1, atk.maxHp / 2);
                msg(e, TbScreen.tr("bt_wish_made", atk.label())); break; }
            case "destinybond": atk.destiny = true; msg(e, TbScreen.tr("bt_destiny_up", atk.label())); break;
            case "perishsong": { boolean any = false;
                // The move marks only mons that are alive and not already counting. It fails only
                // when neither the user nor the target could be marked.
                for (Mon m : new Mon[]{atk, def}) if (m.alive() && m.perish == 0) { m.perish = 4; any = true; }
                if (any) msg(e, TbScreen.tr("bt_perish")); else failMsg(e, "bt_but_failed"); break; }
            case "aquaring": if (atk.aquaRing) { failMsg(e, "bt_but_failed"); break; }
                atk.aquaRing = true; msg(e, TbScreen.tr("bt_aquaring", atk.label())); break;
            case "ingrain": if (atk.ingrain) { failMsg(e, "bt_but_failed"); break; }
                atk.ingrain = true; msg(e, TbScreen.tr("bt_ingrain", atk.label())); break;
            case "curse": if (atk.isType("ghost")) { // ghost Curse: costs half max HP, curses the target
                    // Ghost Curse costs half max HP (at least 1) and fails on an already cursed or
                    // protecting target. Other users trade one Speed stage for +1 Atk and +1 Def.
                    if (def.cursed || def.protect) { failMsg(e, "bt_but_failed"); break; }
                    indirect(atk, Math.max(1, atk.maxHp / 2), "belly", "", e, null); def.cursed = true;
                    msg(e, TbScreen.tr("bt_curse", atk.label(), def.label())); break;
                }
                stage(atk, 5, -1, e); stage(atk, 1, 1, e); stage(atk, 2, 1, e); break;
            case "memento": if (def.protect) { failMsg(e, "bt_protect", def.label()); break; }
                stage(def, 1, -2, e, true); stage(def, 3, -2, e, true);            // drop their Atk/SpA
                // The stat drops are applied before the user faints. A protecting target stops the
                // whole move, including the self-KO.
                if (atk.alive()) indirect(atk, atk.hp, "boom", "", e, null);       // then the user faints
                break;
            case "healingwish": case "lunardance": { // self-KO, prime a full heal+cure for the next switch-in
                int s = atk.side();
                // The move fails unless alive() for the user's team gives at least 2. The flag is
                // set before the self-KO, so it is already primed when the user faints.
                if (alive(atk.enemy ? enemies : player) < 2) { failMsg(e, "bt_but_failed"); break; }
                hwish[s] = true; msg(e, TbScreen.tr("bt_hwish_up", atk.label()));
                indirect(atk, atk.hp, "boom", "", e, null); break; }
            // Aurora Veil works only in snow (weather 4).
            case "auroraveil": { int s = atk.side(); if (weather != 4 || aurora[s] > 0) { failMsg(e, "bt_but_failed"); break; }
                aurora[s] = 5; msg(e, TbScreen.tr("bt_screen_av")); break; }
            case "safeguard": { int s = atk.side(); if (safeguard[s] > 0) { failMsg(e, "bt_but_failed"); break; }
                safeguard[s] = 5; msg(e, TbScreen.tr("bt_safeguard")); break; }
            case "roar": case "whirlwind": phaze(def, e); break;
            case "teleport": pivotOut(atk, false, e); break;
            case "batonpass": pivotOut(atk, true, e); break;
            case "partingshot": stage(def, 1, -1, e, true); stage(def, 3, -1, e, true);
                if (atk.alive()) pivotOut(atk, false, e);    // the user switches out after the drops
                break;
            case "trick": case "switcheroo": // swap the two items (each only if it can be knocked off)
                // The move fails when neither mon holds an item, or when either held item cannot
                // be knocked off. An empty side swaps as "", and both itemUsed flags are reset.
                if ((!hasItem(atk) && !hasItem(def)) || (hasItem(atk) && !canKnock(atk)) || (hasItem(def) && !canKnock(def))) {
                    failMsg(e, "bt_but_failed"); break; }
                String i1 = hasItem(atk) ? atk.item : "", n1 = hasItem(atk) ? atk.itemName : "";
                String i2 = hasItem(def) ? def.item : "", n2 = hasItem(def) ? def.itemName : "";
                atk.item = i2; atk.itemName = n2; atk.itemUsed = false;
                def.item = i1; def.itemName = n1; def.itemUsed = false;
                msg(e, TbScreen.tr("bt_trick", atk.label())); break;
            // types and stab share one array after this.
            case "soak": def.types = new String[]{"water"}; def.stab = def.types;
                msg(e, TbScreen.tr("bt_type_change", def.label(), TbData.capName("water"))); break;
            case "magicpowder": def.types = new String[]{"psychic"}; def.stab = def.types;
                msg(e, TbScreen.tr("bt_type_change", def.label(), TbData.capName("psychic"))); break;
            case "refresh": // clears own burn/para/poison/toxic
                // Sleep (5) is not cleared by this move.
                if (atk.status != 3 && atk.status != 4 && atk.status != 1 && atk.status != 2) { failMsg(e, "bt_but_failed"); break; }
                cure(atk, atk.status, "bt_cured", e); break;
            case "acupressure": // one random stat rises by 2
                // 1 + nextInt(7) picks a stage index from 1 to 7.
                stage(atk, 1 + rnd.nextInt(7), 2, e); break;
            case "splash": case "celebrate": case "holdhands": case "happyhour":
                msg(e, TbScreen.tr("bt_nothing")); break;
            case "sleeptalk": { // use a random known non-charge move while asleep
                List<Integer> o = new ArrayList<>();
                // Candidate slots exclude Sleep Talk itself, CHARGE moves and slots with no PP.
                // The move fails if the user is not asleep or no slot qualifies.
                for (int i = 0; i < atk.nMv; i++) { String mk = key(atk.mv[i]);
                    if (!mk.equals("sleeptalk") && !CHARGE.contains(mk) && atk.pp[i] > 0) o.add(i); }
                if (atk.status != 5 || o.isEmpty()) { failMsg(e, "bt_but_failed"); break; }
                msg(e, TbScreen.tr("bt_sleeptalk", atk.label()));
                // talk is true only while exec1 runs the picked move, and is reset right after.
                atk.talk = true; exec1(atk, def, o.get(rnd.nextInt(o.size())), e); atk.talk = false; break; }
            // An unknown key still uses the turn. The move is recorded as "name: move" in unsim
            // and sets sawFail.
            default: msg(e, TbScreen.tr("bt_unsim")); unsim.add(atk.name + ": " + mo.name); sawFail = true; break;
        }
    }
}
