package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_2487;

final class MiniBattle {
    private static final Set<String> FOE2;
    private static final Map<String, String> STATUSMV;

    private final Random rnd = new Random();

    /** Whether this status move is aimed at the foe. */
    private static boolean foeStatus(String k) {
        // FOE2 wins first; a key listed in STATUSMV is decided only by its effect string and never
        // reaches the name list below, even when that answer is false.
        if (FOE2.contains(k)) return true;
        String sm = STATUSMV.get(k);
        if (sm != null) return sm.equals("par") || sm.equals("brn") || sm.equals("psn")
                || sm.equals("tox") || sm.equals("slp") || sm.equals("cf") || sm.equals("seed")
                || sm.equals("rocks") || sm.equals("spikes") || sm.equals("tspikes") || sm.equals("web");
        // Foe-targeting debuffs that lower stats / aim something at the foe.
        return k.equals("growl") || k.equals("charm") || k.equals("featherdance") || k.equals("leer")
                || k.equals("tailwhip") || k.equals("screech") || k.equals("fakertears")
                || k.equals("metalsound") || k.equals("stringshot") || k.equals("scaryface")
                || k.equals("cottonspore") || k.equals("eerieimpulse") || k.equals("captivate")
                || k.equals("confide") || k.equals("sandattack") || k.equals("smokescreen")
                || k.equals("flash") || k.equals("kinesis") || k.equals("sweetscent")
                || k.equals("babydolleyes") || k.equals("nobleroar")
                || k.equals("tickle");
    }

    /** Effect category by a small set of well-known move effects. */
    static int fxOf(String k) {
        // The first match wins, so a key that appears in several lists takes the earliest
        // category.
        if (k.equals("doubleteam")) return 3;
        if (k.equals("minimize")) return 4;
        if (isHeal(k)) return 5;
        if (k.equals("smokescreen") || k.equals("sandattack") || k.equals("flash") || k.equals("kinesis") || k.equals("mudslap") || k.equals("sweetscent")) return 6;
        if (k.equals("harden") || k.equals("withdraw") || k.equals("defensecurl") || k.equals("irondefense")
                || k.equals("acidarmor") || k.equals("barrier") || k.equals("cottonguard")
                || k.equals("reflect") || k.equals("lightscreen") || k.equals("cosmicpower")
                || k.equals("defendorder")) return 7;
        if (k.equals("growl") || k.equals("screech") || k.equals("supersonic") || k.equals("sing")
                || k.equals("metalsound") || k.equals("howl") || k.equals("nobleroar")
                || k.equals("confuseray") || k.equals("grasswhistle") || k.equals("eerieimpulse")
                || k.equals("hypnosis")) return 8;
        if (k.equals("agility") || k.equals("rockpolish") || k.equals("autotomize") || k.equals("shiftgear")) return 9;
        if (k.equals("sunnyday") || k.equals("raindance") || k.equals("sandstorm") || k.equals("snowscape") || k.equals("hail")) return 10;
        if (k.equals("focusenergy") || k.equals("laserfocus") || k.equals("meditate") || k.equals("sharpen") || k.equals("honeclaws")) return 11;
        // Crit stages handled above; Swords Dance/Dragon Dance/Quiver Dance/Victory Dance/Feather Dance.
        if (k.equals("swordsdance") || k.equals("dragondance") || k.equals("quiverdance") || k.equals("victorydance") || k.equals("featherdance") || k.equals("teeterdance")) return 12;
        if (k.equals("swagger") || k.equals("nastyplot") || k.equals("calmmind") || k.equals("bulkup") || k.equals("coil")
                || k.equals("workup") || k.equals("growth") || k.equals("tailglow") || k.equals("bellydrum")
                || k.equals("shellsmash") || k.equals("noretreat") || k.equals("clangoroussoul")
                || k.equals("filletaway") || k.equals("amnesia") || k.equals("shiftgear")) return 1;   // stat-raising moves
        if (k.equals("charm") || k.equals("leer") || k.equals("tailwhip") || k.equals("fakertears")
                || k.equals("stringshot") || k.equals("scaryface") || k.equals("cottonspore")
                || k.equals("captivate") || k.equals("confide")
                || k.equals("babydolleyes") || k.equals("tickle")) return 2;   // target -stats
        return 0;
    }

    /** Multi-hit count: 35%x2, 35%x3, 15%x4, 15%x5. */
    private int pickHits() {
        int r = rnd.nextInt(100);
        // r is 0..99: 0-34 gives 2 hits, 35-69 gives 3, 70-84 gives 4 and 85-99 gives 5.
        return r < 35 ? 2 : r < 70 ? 3 : r < 85 ? 4 : 5;
    }

    /** Counter/Mirror Coat/Metal Burst base damage: 2x/1.5x the last hit taken (0 = fail). */
    private static int counterBase(String k, Mon atk) {
        // A 0 result means failure; preFail treats counterBase <= 0 as a failed move.
        if (atk.lastHitDmg <= 0) return 0;
        switch (k) {
            case "counter":    return atk.lastHitCat == 0 ? atk.lastHitDmg * 2 : 0;   // physical only
            case "mirrorcoat": return atk.lastHitCat == 1 ? atk.lastHitDmg * 2 : 0;   // special only
            // Every key except counter and mirrorcoat lands here, metalburst included; integer
            // math truncates, so a 45 damage hit returns 67. Categories outside 0..2 return 0.
            default:           return atk.lastHitCat >= 0 && atk.lastHitCat < 3 ? atk.lastHitDmg * 3 / 2 : 0;
        }
    }

    /** Move-specific failure checks before damage; true if the move failed. */
    private boolean preFail(Mon a, Mon d, String k, Ev pre, List<Ev> out) {
        boolean fail = false, focus = false;
        switch (k) {
            case "suckerpunch": case "thunderclap":
                // Fails if the defender already moved this turn, has no pending move, or its
                // pending move is a status move.
                fail = d.movedNow || d.pend == null || "status".equals(d.pend.cat); break;
            case "focuspunch":
                focus = a.hurtNow; break;
            case "counter": case "mirrorcoat": case "metalburst":
                fail = counterBase(k, a) <= 0; break;
            case "lastresort":
                // Fails with fewer than two moves, or when any other known move is missing from
                // usedKeys; the loop can only turn fail on.
                fail = a.nMv < 2; int fi;
                for (fi = 0; fi < a.nMv; fi++) {
                    String mk = key(a.mv[fi]);
                    if (!mk.equals("lastresort") && !a.usedKeys.contains(mk)) fail = true;
                }
                break;
            case "poltergeist":
                fail = !hasItem(d); break;
            case "snore":
                fail = a.status != 5; break;
            case "fissure": case "guillotine": case "horndrill": case "sheercold":
                // && binds tighter than ||, so the ice check applies only to sheercold, while any
                // higher-level defender blocks all four moves.
                fail = d.lv > a.lv || k.equals("sheercold") && d.isType("ice"); break;
            default: break;
        }
        // Both branches add the pre event before the message, so the move announcement always
        // precedes the failure text.
        if (focus) {
            // Lost focus fails the move with a dedicated message.
            out.add(pre); failMsg(out, "bt_focus_lost", a.label());
            return true;
        }
        if (fail) { out.add(pre); failMsg(out, "bt_but_failed"); return true; }
        return false;
    }

    /** Fixed-damage moves (<0 = normal damage). */
    private int specialFixed(String k, Mon a, Mon d) {
        switch (k) {
            case "dragonrage": return 40;
            case "sonicboom": return 20;
            case "seismictoss": case "nightshade": return a.lv;
            // The factor is 50..150 percent of level; level 10 with roll 50 gives 5, and level 1
            // would give 0, so it is clamped to 1.
            case "psywave": return Math.max(1, a.lv * (50 + rnd.nextInt(101)) / 100);
            // Half of current HP, at least 1, so a 1 HP target still takes 1.
            case "superfang": case "naturesmadness": case "ruination": return Math.max(1, d.hp / 2);
            // 0 when the attacker has at least as much HP as the defender; 0 is still a fixed
            // result, unlike -1.
            case "endeavor": return Math.max(0, d.hp - a.hp);
            case "finalgambit": return a.hp;
            case "fissure": case "guillotine": case "horndrill": case "sheercold": return d.hp;
            case "counter": case "mirrorcoat": case "metalburst": return counterBase(k, a);
            // -1 is the only "use normal damage" signal, since 0 is a valid fixed amount.
            default: return -1;
        }
    }

    /** Defender's absorbing abilities; returns true if the hit is nullified. */
    private boolean absorb(Mon a, Mon d, TbData.Mv mo, String dab, List<Ev> out) {
        String t = mo.type;
        // A switch on a null String throws, so dab and mo.type must be non-null.
        switch (dab) {
            case "waterabsorb": case "dryskin":
                // Heals a quarter of max HP with integer division: 200 gives 50, and below 4 max
                // HP it heals nothing.
                if (t.equals("water")) { popup(d, out); healQuiet(d, d.maxHp / 4, "bt_ab_heal", out); return true; } break;
            case "voltabsorb":
                if (t.equals("electric")) { popup(d, out); healQuiet(d, d.maxHp / 4, "bt_ab_heal", out); return true; } break;
            case "eartheater":
                if (t.equals("ground")) { popup(d, out); healQuiet(d, d.maxHp / 4, "bt_ab_heal", out); return true; } break;
            // Redirection + boost.
            case "stormdrain":
                if (t.equals("water")) { popup(d, out); msg(out, TbScreen.tr("bt_immune_ab", d.label())); stage(d, 3, 1, out); return true; } break;
            case "lightningrod":
                if (t.equals("electric")) { popup(d, out); msg(out, TbScreen.tr("bt_immune_ab", d.label())); stage(d, 3, 1, out); return true; } break;
            case "motordrive":
                if (t.equals("electric")) { popup(d, out); msg(out, TbScreen.tr("bt_immune_ab", d.label())); stage(d, 5, 1, out); return true; } break;
            case "sapsipper":
                if (t.equals("grass")) { popup(d, out); msg(out, TbScreen.tr("bt_immune_ab", d.label())); stage(d, 1, 1, out); return true; } break;
            // Fire immunity that sets the Flash Fire flag.
            case "flashfire":
                if (t.equals("fire")) { popup(d, out); d.flashFire = true; msg(out, TbScreen.tr("bt_flashfire", d.label())); return true; } break;
            default: break;
        }
        return false;
    }

    // ===== localized strings =================================================

    private static String L(String key, Object... args) {
        return TbScreen.tr(key, args);
    }

    // ===== damage calc + modifier helpers ====================================

    private static void mod(Calc c, int kind, String label, double f) {
        // Factors within 1e-4 of 1.0 add no breakdown line; a null Calc skips recording entirely.
        if (c != null && Math.abs(f - 1.0) > 1e-4) c.mods.add(new Mod(kind, label, (float) f));
    }

    private static void note(Calc c, int kind, String label) {
        // Unlike mod, this always adds an entry, with a neutral factor of 1.
        if (c != null) c.mods.add(new Mod(kind, label, 1f));
    }

    /**
     * An empty display name falls back to the raw ability key.
     */
    private static String abn(Mon m) { return m.abName.isEmpty() ? m.ability : m.abName; }

    private static String itn(Mon m) { return m.itemName.isEmpty() ? m.item : m.itemName; }

    /** Z-Move base power for a move's base power. */
    static int zPower(int bp) {
        // Example: base power 80 gives 160, and anything above 130 gives 200.
        return bp <= 55 ? 100 : bp <= 65 ? 120 : bp <= 75 ? 140 : bp <= 85 ? 160 : bp <= 95 ? 175
                : bp <= 100 ? 180 : bp <= 110 ? 185 : bp <= 125 ? 190 : bp <= 130 ? 195 : 200;
    }

    /** Max Move base power by move base power; fighting and poison use the lower table. */
    static int maxPower(int bp, String type) {
        // Example: base power 80 gives 90 here and 130 for other types.
        if (type.equals("fighting") || type.equals("poison"))
            return bp <= 40 ? 70 : bp <= 50 ? 75 : bp <= 60 ? 80 : bp <= 70 ? 85 : bp <= 110 ? 90 : bp <= 140 ? 95 : 100;
        return bp <= 40 ? 90 : bp <= 50 ? 100 : bp <= 60 ? 110 : bp <= 70 ? 120 : bp <= 100 ? 130 : bp <= 140 ? 140 : 150;
    }

    // ===== effect model ======================================================

    static final class Ev {              // timeline event
        int type;
        Mon mon, target;
        String text = "", moveType = "normal";
        int cat, a, b;
        float eff = 1f;
        boolean crit;
        Calc calc;                       // damage breakdown
        int c;
        class_2487 view;
        int[] st;
        String[] types;
        String text2 = "", who = "", what = "", from = "", to = "", note = "";

        Ev(int type) { this.type = type; }
    }

    static final class Mod {             // one line of the damage breakdown
        final int kind;
        final String label;
        final float f;

        Mod(int kind, String label, float f) {
            this.kind = kind;
            this.label = label;
            this.f = f;
        }
    }

    /** Damage breakdown for one hit. */
    static final class Calc {
        Mon atk, def;
        String move = "", type = "normal";
        int cat, bp, bpEff, a0, aFin, d0, dFin, aStage, dStage, lv, base, raw, dmg, min, max, critMax, hpBefore, hpMax;
        /**
         * hits and hitsMin start at 1 so single-hit moves need no extra setup.
         */
        int hits = 1;                    // multi-hit count (1 = normal move)
        int hitsMin = 1;
        int turn;
        float eff = 1f;
        boolean crit, status, immune, fixed, zMove, maxMove;
        String immuneWhy = "", note = "", desc = "";
        final List<Mod> mods = new ArrayList<>();
    }

}
