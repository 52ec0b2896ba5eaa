package de.brirozo.mirrortrainers.client;

import java.util.ArrayList;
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

final class MiniBattle {

    /** Simulated effect of an ability: an on-hit status chance, a contact status chance and a damage boost. */
    static final class AbFx {
        int offSt = 0;
        int offChance = 0;
        int offCat = -1;
        int conSt = 0;
        int conChance = 0;
        double boost = 1.0;
        String boostMove = "";
        String boostType = "";
        int boostCat = -1;

        boolean any() {
            // A battler with no status chances and a boost of 1.0 has no simulated effect.
            return offSt != 0 || conSt != 0 || boost != 1.0;
        }

        /** The boost applies to one move, else to one type, else to one category (or all when none is set). */
        boolean boosts(String k, String type, int cat) {
            // A boost of exactly 1.0 means nothing is boosted, whatever targets are set.
            if (boost == 1.0) return false;
            if (!boostMove.isEmpty()) return boostMove.equals(k);
            if (!boostType.isEmpty()) return boostType.equals(type);
            return boostCat < 0 || boostCat == cat;
        }
    }

    /**
     * Drops any "namespace:" prefix, then lowercases and removes non-alphanumerics, e.g.
     * "ns:Ice-Face" becomes "iceface". Null gives "".
     */
    private static String norm(String s) { if (s == null) return "";
        int i = s.indexOf(':'); if (i >= 0) s = s.substring(i + 1);
        return s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", ""); }
    private static Set<String> set(String csv) { Set<String> s = new HashSet<>();
        for (String x : csv.split(",")) if (!x.isEmpty()) s.add(x.trim()); return s; }

    /** Move key → its secondary effect tags, joined by ';'. */
    private static final Map<String, String> SEC = new HashMap<>();

    private static final Set<String> MULTI25;
    private static final Set<String> MULTI2;
    private static final Set<String> MULTI3;
    private static final Set<String> HICRIT;
    private static final Set<String> ALWAYSCRIT;
    private static final Set<String> NONCONTACT;
    private static final Set<String> SWITCHMV;
    private static final Set<String> CHARGE;
    private static final Map<String, String> SEMI;
    private static final Set<String> RECHARGE;
    private static final Set<String> SOUND;
    private static final Set<String> PERHIT;
    private static final Set<String> OHKO;
    private static final Set<String> UNSIMDMG;
    private static final Set<String> FOE2;
    private static final Set<String> RAMPAGE;
    private static final Set<String> BIND;

    private static void sec(String moves, String eff) {
        // Calling this again for the same move appends the tag after a ';' and never replaces
        // earlier tags.
        for (String m : moves.split(",")) SEC.merge(m.trim(), eff, (a, b) -> a + ";" + b); }

    /** Whether move {@code k} reaches a target that is semi-invulnerable in state {@code semi}. */
    private static boolean hitsSemi(String k, String semi) {
        // An empty or unknown semi state never blocks a move.
        return switch (semi) {
            case "dig" -> k.equals("earthquake") || k.equals("magnitude") || k.equals("fissure");
            case "fly" -> k.equals("thunder") || k.equals("hurricane") || k.equals("gust") || k.equals("twister")
                    || k.equals("skyuppercut") || k.equals("smackdown") || k.equals("thousandarrows");
            case "dive" -> k.equals("surf") || k.equals("whirlpool");
            default -> false;
        };
    }

    /**
     * Tera Blast takes the user's Tera type while terastallized. Returns a reshaped copy (the cached move
     * stays untouched) or the move itself.
     */
    private TbData.Mv tweak(Mon atk, TbData.Mv mo) {
        // A battler that is not terastallized, or has no Tera type, keeps the move as given.
        if (!atk.teraOn || atk.teraType.isEmpty()) return mo;
        String k = key(mo);
        if ("terablast".equals(k)) {
            TbData.Mv n = new TbData.Mv(); n.id = mo.id; n.name = mo.name; n.low = mo.low; n.hay = mo.hay;
            n.acc = mo.acc; n.pp = mo.pp; n.pri = mo.pri; n.crit = mo.crit;
            n.type = atk.teraType;
            // A tie between Attack and Sp. Atk makes the move special.
            n.cat = atk.st[1] > atk.st[3] ? "physical" : "special"; // physical when Attack beats Sp. Atk
            n.pow = mo.pow > 0 ? mo.pow : 80;                       // 80 when the move has no power
            return n;
        }
        return mo;
    }

    /** Effectiveness for a move — {@link #effOf} plus Freeze-Dry's extra factor against Water. */
    private float effMove(String k, String type, Mon def, Mon atk) {
        float e = effOf(type, def, atk);
        // The e > 0f check keeps an immunity at 0. Otherwise the factor of 4 turns a Water
        // resistance into a weakness, e.g. 0.5 becomes 2.
        if (k.equals("freezedry") && def.isType("water") && e > 0f) e *= 4f;
        return e;
    }

    /** Move-specific base-power rules (HP-, speed-, stage-, chain- and condition-based moves).
     *  Sets {@code rule} to the reason tag; returns {@code p} unchanged otherwise (at least 1). */
    private double rulePower(Mon a, Mon d, String k, double p) {
        // The tag is reset on every call, so a move without a rule never reports the tag left by
        // an earlier move.
        rule = "";
        double r = p;
        // Sleep and freeze do not count toward Facade.
        boolean astat = a.status == PAR || a.status == BRN || a.status == PSN || a.status == TOX;
        switch (k) {
            // ----- attacker HP — base power drops as the attacker runs low -----
            case "eruption", "waterspout", "dragonenergy" -> { r = Math.max(1, Math.floor(150 * a.hp / a.maxHp)); rule = "bt_r_hp"; }
            // ----- target HP — stronger when the target is healthy -----
            case "crushgrip", "wringout" -> { r = 1 + Math.floor(120 * d.hp / d.maxHp); rule = "bt_r_hp"; }
            case "hardpress"             -> { r = Math.max(1, Math.floor(100 * d.hp / d.maxHp)); rule = "bt_r_hp"; }
            // ----- inverse HP — base power climbs as the attacker's own HP drops -----
            case "flail", "reversal" -> { int x = (int) (48 * a.hp / a.maxHp);
                r = x <= 1 ? 200 : x <= 4 ? 150 : x <= 9 ? 100 : x <= 16 ? 80 : x <= 32 ? 40 : 20; rule = "bt_r_hp"; }
            // ----- speed ratio -----
            case "gyroball"     -> { r = Math.min(150, 1 + Math.floor(25 * speed(d) / Math.max(1, speed(a)))); rule = "bt_r_speed"; }
            // The ratio is the user's speed over the target's. For example, 2.5 gives 80, and
            // anything under 1 gives 40.
            case "electroball"  -> { double q = speed(a) / Math.max(1, speed(d));
                r = q >= 4 ? 150 : q >= 3 ? 120 : q >= 2 ? 80 : q >= 1 ? 60 : 40; rule = "bt_r_speed"; }
            // ----- hits taken / allies lost -----
            case "ragefist"     -> { r = Math.min(350.0, 50.0 + 50.0 * a.hitsTaken); rule = "bt_r_hit"; }
            // lost is indexed by side, so this counts fainted allies of the user's own side.
            case "lastrespects" -> { r = Math.min(350.0, 50.0 + 50.0 * lost[a.side()]); rule = "bt_r_hit"; }
            // ----- positive stat stages -----
            case "storedpower", "powertrip" -> { int up = 0;
                // Index 0 is skipped and only positive stages count. For example, +2 and +1 give
                // 20 + 60 = 80.
                for (int i = 1; i < 8; i++) up += Math.max(0, a.stage[i]);
                r = 20.0 + 20.0 * up; rule = "bt_r_stage"; }
            // ----- consecutive use / per-hit escalation (chain) -----
            case "furycutter"     -> { r = Math.min(160, 40 * (1 << Math.min(2, a.chain))); rule = "bt_r_chain"; }
            // The chain is capped at 4, so power runs 30, 60, 120, 240, 480.
            case "rollout", "iceball" -> { r = 30.0 * (1 << Math.min(4, a.chain)); rule = "bt_r_chain"; }
            // Runs 40, 80, 120, 160 and then stays at 200.
            case "echoedvoice"    -> { r = 40.0 * Math.min(5, a.chain + 1); rule = "bt_r_chain"; }
            // curHit counts from 0, so the first hit uses 10.
            case "triplekick"     -> { r = 10.0 * (curHit + 1); rule = "bt_r_chain"; }   // 10/20/30 by hit number
            case "tripleaxel"     -> { r = 20.0 * (curHit + 1); rule = "bt_r_chain"; }   // 20/40/60
            // ----- condition-boosted -----
            case "knockoff"                        -> { if (canKnock(d)) { r = p * 1.5; rule = "bt_r_cond"; } }
            // curEff must already hold the current hit's effectiveness when this runs, or the
            // check reads the previous hit's value.
            case "collisioncourse", "electrodrift" -> { if (curEff > 1f) { r = p * 4.0 / 3.0; rule = "bt_r_cond"; } }
            case "payback"      -> { if (d.movedNow) { r = p * 2; rule = "bt_r_cond"; } }     // target already moved
            case "hex", "infernalparade" -> { if (d.status != 0) { r = p * 2; rule = "bt_r_cond"; } }
            // Applies at exactly half HP as well, since hp * 2 equals maxHp there.
            case "brine"        -> { if (d.hp * 2 <= d.maxHp) { r = p * 2; rule = "bt_r_cond"; } }
            case "avalanche", "revenge" -> { if (a.hurtNow) { r = p * 2; rule = "bt_r_cond"; } }   // already damaged this turn
            case "venoshock", "barbbarrage" -> { if (d.status == PSN || d.status == TOX) { r = p * 2; rule = "bt_r_cond"; } }
            case "smellingsalts"           -> { if (d.status == PAR) { r = p * 2; rule = "bt_r_cond"; } }
            case "wakeupslap"              -> { if (d.status == SLP) { r = p * 2; rule = "bt_r_cond"; } }
            case "assurance"               -> { if (d.hurtNow) { r = p * 2; rule = "bt_r_cond"; } }   // target already took damage this turn
            case "boltbeak", "fishiousrend" -> { if (!d.movedNow) { r = p * 2; rule = "bt_r_cond"; } } // target hasn't acted yet
            case "stompingtantrum", "temperflare" -> { if (a.failedLast) { r = p * 2; rule = "bt_r_cond"; } }
            // ----- burned/poisoned/paralyzed -----
            case "facade"       -> { if (astat) { r = p * 2; rule = "bt_r_cond"; } }
            case "acrobatics"   -> { if (!hasItem(a)) { r = p * 2; rule = "bt_r_cond"; } } // no held item → 2×
            default -> { /* other moves keep their base power */ }
        }
        // Every branch is clamped to at least 1, so a power of 0 never reaches the damage formula.
        return Math.max(1, r);
    }

    /**
     * A status of 0 means no status, which Hex and Infernal Parade rely on.
     */
    static final int PAR = 1, BRN = 2, PSN = 3, TOX = 4, SLP = 5, FRZ = 6, CONF = 7;
    static final int SUN = 1, RAIN = 2, SAND = 3, SNOW = 4;
    /** Effectiveness of the hit in progress; read by Collision Course and Electro Drift. */
    private float curEff = 1f;
    private static final Map<String, String> STATUSMV;

    /** Abilities the engine emulates. */
    private static final Set<String> SUP_AB;

    /** Held items the engine emulates. */
    private static final Set<String> SUP_IT;
    private static final Map<String, String> TYPEITEM;

    /** Weather Ball takes the weather's type and doubles its power while weather is up. */
    private static TbData.Mv weatherBall(TbData.Mv mo, int w) {
        // The id is matched after dropping '-', '_' and spaces and lowercasing, so "Weather Ball"
        // and "weather_ball" both count.
        if (w != 0 && "weatherball".equals(mo.id.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "").replace(" ", ""))) {
            // A new move is built so the cached move keeps its own type and power.
            TbData.Mv n = new TbData.Mv(); n.id = mo.id; n.name = mo.name; n.cat = mo.cat; n.pp = mo.pp;
            n.acc = mo.acc; n.pri = mo.pri; n.low = mo.low; n.crit = mo.crit;
            // Any nonzero weather other than sun, rain or sand is treated as ice.
            n.type = w == SUN ? "fire" : w == RAIN ? "water" : w == SAND ? "rock" : "ice";
            // Doubles listed power, e.g. 50 becomes 100. A move with no power gets 100.
            n.pow = mo.pow > 0 ? mo.pow * 2 : 100;
            return n;
        }
        return mo;
    }

    // === events ===
    static final int MSG = 0, SEND = 1, USE = 2, HIT = 3, STAGE = 4, HEAL = 5, FAINT = 6, END = 7, BACK = 8, STATUS = 9, CURE = 10,
                     WEATHER = 11, ABILITY = 12, ITEM = 13, HAZARD = 14, CANT = 15, SCREEN = 16, GIMMICK = 17, LOG = 18;

    /** One battler and its in-battle state. */
    static final class Mon {
        final boolean enemy;
        final String sp;
        final String name;
        class_2487 view;
        final class_2487 src;
        final int lv;
        String[] types;
        String[] stab;
        String[] origTypes;
        int[] st;
        int maxHp;
        final int origMax;
        int hp;
        final int gim;
        String teraType = "";
        boolean gimUsed = false;
        boolean teraOn = false;
        boolean megaOn = false;
        int dynTurns = 0;
        int dynOldMax = 0;
        int dynLv = 0;
        final boolean smart;
        final TbData.Mv[] mv = new TbData.Mv[4];
        final int[] pp = new int[4];
        int nMv = 0;
        final int[] stage = new int[8];
        TbData.Form form;
        String pendingForm = "";
        boolean shield = false;
        boolean zArmed = false;
        boolean focus = false;
        boolean formLocked = false;
        String ability;
        String abName;
        AbFx fx;
        String fxId = "~";
        String item;
        String itemName;
        boolean protect = false;
        boolean flinch = false;
        boolean seeded = false;
        boolean itemUsed = false;
        boolean flashFire = false;
        boolean firstTurn = true;
        boolean fainted = false;
        String lastKey = "";
        int status = 0;
        int slpTurns = 0;
        int toxN = 0;
        int confused = 0;
        int lock = -1;
        int protectRun = 0;
        String charging = null;
        String semi = "";
        String boundBy = "";
        int chargeSlot = 0;
        int rampLeft = 0;
        int rampSlot = 0;
        int bound = 0;
        boolean recharge = false;
        boolean rampFatigue = false;

        /** Clears multi-turn move state (charging, semi-invulnerable, recharge, rampage, binding). */
        void resetTurns() {
            charging = null;
            semi = "";
            recharge = false;
            rampLeft = 0;
            rampFatigue = false;
            bound = 0;
            boundBy = "";
        }

        String lastHitKey = "";
        String chainKey = "";
        int lastHitDmg = 0;
        int lastHitCat = -1;
        int hitsTaken = 0;
        int chain = 0;
        boolean hurtNow = false;
        boolean movedNow = false;
        boolean failedLast = false;
        boolean endure = false;
        boolean destiny = false;
        boolean aquaRing = false;
        boolean ingrain = false;
        boolean cursed = false;
        boolean torment = false;
        boolean talk = false;
        int taunt = 0;
        int encore = 0;
        int encoreSlot = -1;
        int disable = 0;
        int disableSlot = -1;
        int perish = 0;
        int yawn = 0;
        int sub = 0;
        TbData.Mv pend;
        final Set<String> usedKeys = new HashSet<>();

        /** Clears volatile effects that end when the battler leaves the field. */
        void resetField() {
            taunt = 0;
            encore = 0;
            disable = 0;
            perish = 0;
            yawn = 0;
            sub = 0;
            encoreSlot = -1;
            disableSlot = -1;
            // The chain restarts when a battler leaves, so Rollout, Fury Cutter and Echoed Voice
            // begin again.
            chain = 0;
            chainKey = "";
            aquaRing = false;
            ingrain = false;
            cursed = false;
            destiny = false;
            endure = false;
            torment = false;
            talk = false;
            // Moves used are forgotten when the battler leaves the field.
            usedKeys.clear();
        }

        // ----- battle statistics -----
        int dealt = 0;
        int taken = 0;
        int kos = 0;
        int turnsOut = 0;
        int superHits = 0;
        int resistHits = 0;
        int immuneHits = 0;
        int critHits = 0;
        int misses = 0;
        int statusGiven = 0;
        final int[] used = new int[4];
        final int[] mvDmg = new int[4];
        final int[] mvSE = new int[4];
        final int[] mvRes = new int[4];
        final int[] mvImm = new int[4];
        final int[] mvMiss = new int[4];
        final boolean[] mvHit = new boolean[4];

        Mon(class_2487 m, boolean enemy) {
            this.enemy = enemy;
            sp = m.method_10558("Sp");
            TbData.Sp s = TbData.speciesById.get(sp);
            TbData.Info info = TbData.info.get(sp);
            TbData.Form f = TbData.formOf(m, info);
            form = f;
            name = s != null ? s.name : TbData.capName(sp);
            view = TbScreen.view(m);
            src = m;
            // The level is clamped to 1..100 whatever the tag holds.
            lv = Math.max(1, Math.min(100, m.method_10550("Lv")));
            String[] ty = TbData.typesOf(m, f, s);
            types = ty;
            stab = ty;
            origTypes = ty;
            // gimmick, Dynamax level, smart AI and Tera type only come with enemies
            gim = enemy ? m.method_10550("Gim") : 0;
            // Clamped to 0..10 to match the range used by dynMult.
            dynLv = enemy ? Math.max(0, Math.min(10, m.method_10550("DLv"))) : 0;
            smart = enemy && m.method_10550("Ai") == 1;
            teraType = enemy ? m.method_10558("Tera") : "";
            st = TbData.stats(m, f, s);
            // maxHp is at least 1, so the HP ratios in rulePower never divide by zero.
            maxHp = Math.max(1, st[0]);
            // origMax keeps the starting max HP even after maxHp changes later.
            origMax = maxHp;
            hp = maxHp;
            ability = norm(m.method_10558("Ab"));
            // These two abilities start with their shield already up.
            shield = ability.equals("disguise") || ability.equals("iceface");
            String an = TbArenaScreen.abilityName(m, f);
            abName = an.isEmpty() ? "" : an;
            item = norm(m.method_10558("Item"));
            String in = "";
            if (!item.isEmpty()) {
                try {
                    in = TbArenaScreen.icon(m.method_10558("Item")).method_7964().getString();
                } catch (Throwable e) {
                    // no item stack for this id; fall back to the capitalized id below
                }
                if (in.isEmpty()) in = TbData.capName(m.method_10558("Item"));
            }
            itemName = in;
            // Reads the move list as string tags (NBT tag type 8).
            class_2499 ml = m.method_10554("Mv", 8);
            // At most four moves are taken. Unknown ids are skipped without using a slot.
            for (int i = 0; i < ml.size() && nMv < 4; i++) {
                TbData.Mv mo = TbData.moves.get(ml.method_10608(i));
                if (mo != null) {
                    mv[nMv] = mo;
                    // PP is clamped to 1..64, with 10 used when the move lists none.
                    pp[nMv] = Math.max(1, Math.min(64, mo.pp > 0 ? mo.pp : 10));
                    nMv++;
                }
            }
            // without any known move the battler falls back to Tackle
            if (nMv == 0) {
                TbData.Mv t = new TbData.Mv();
                t.id = "tackle";
                t.name = "Tackle";
                t.type = "normal";
                t.cat = "physical";
                t.pow = 40;
                t.acc = 100;
                t.pp = 35;
                t.pri = 0;
                t.low = "tackle";
                mv[0] = t;
                pp[0] = 35;
                nMv = 1;
            }
        }

        boolean alive() { return hp > 0; }

        int side() { return enemy ? 1 : 0; }

        boolean isType(String t) {
            for (String x : types) if (x.equals(t)) return true;
            return false;
        }

        String label() { return enemy ? TbScreen.tr("bt_foe", name) : name; }
    }

    static final class Ev {
        int type;
        Mon mon, target;
        String text = "", moveType = "normal";
        int cat, a, b, c;
        int[] st; String[] types; String text2 = "";
        String who = "", what = "", from = "", to = "", note = "";
        float eff = 1f; boolean crit; Calc calc; class_2487 view;
        Ev(int t) { type = t; }
    }

    static final class Mod {
        final int kind; final String label; final float f;
        Mod(int kind, String label, float f) { this.kind = kind; this.label = label; this.f = f; }
    }

    static final class Calc {
        // who & what
        Mon atk, def;
        String move = "", type = "normal"; int cat, bp, bpEff;
        // attack / defence
        int a0, aFin, d0, dFin, aStage, dStage;
        final List<Mod> mods = new ArrayList<>();
        // damage rolls
        int lv, base, raw, dmg, min, max, critMax;
        // result
        float eff = 1f; boolean crit, status, immune, fixed, zMove, maxMove; String immuneWhy = "", note = "";
        int hitsMin = 1, hits = 1, hpBefore, hpMax, turn;
        String desc = "";
    }

    static final class Entry { final int turn; final String text; final Calc calc;
        Entry(int turn, String text, Calc calc) { this.turn = turn; this.text = text; this.calc = calc; } }

    final List<Mon> player = new ArrayList<>();
    final List<Mon> enemies = new ArrayList<>();
    int pAct = 0;
    int eAct = 0;
    int turn = 0;
    int weather = 0;
    int weatherTurns = 0;
    boolean over = false;
    boolean won = false;
    // per-side field state, index 0 = player, 1 = enemy
    final boolean[] rocks = new boolean[2];
    final int[] spikes = new int[2];
    final int[] reflect = new int[2];
    final int[] lscreen = new int[2];
    final int[] tspikes = new int[2];
    final int[] tailwind = new int[2];
    int trickRoom = 0;
    final int[] wishT = new int[2];
    final int[] wishHp = new int[2];
    final int[] futureT = new int[2];
    final int[] aurora = new int[2];
    final int[] safeguard = new int[2];
    final int[] lost = new int[2];
    final Mon[] futureSrc = new Mon[2];
    final TbData.Mv[] futureMv = new TbData.Mv[2];
    final boolean[] hwish = new boolean[2];
    boolean pivot = false;
    boolean sawFail = false;
    int foePend = -1;
    int curHit = 0;
    int[] pass = null;
    private String rule = "";
    final boolean[] web = new boolean[2];
    final Set<String> unsim = new LinkedHashSet<>();
    final List<Entry> log = new ArrayList<>();
    private final Random rnd = new Random();

    // ============ setup ============

    MiniBattle(List<class_2487> team, List<class_2487> foes) {
        // At most six battlers per side are used; extra entries are ignored.
        for (class_2487 m : team) if (player.size() < 6) player.add(new Mon(m, false));
        for (class_2487 f : foes) if (enemies.size() < 6) enemies.add(new Mon(f, true));
        // Scanning runs after both teams exist, so notes list the player's team first.
        for (Mon m : player) scan(m);
        for (Mon m : enemies) scan(m);
    }

    /**
     * The level is clamped to 0..10, so the factor ranges from 1.5 to 2.0, e.g. level 4 gives 1.7.
     */
    static double dynMult(int lv) { return 1.5 + 0.05 * Math.max(0, Math.min(10, lv)); }

    /** Notes abilities and items the engine doesn't simulate. */
    private void scan(Mon m) {
        // An ability counts as unsimulated only if it is neither listed nor modelled by an effect.
        // The linked set drops duplicate notes and keeps first-seen order.
        if (!m.ability.isEmpty() && !SUP_AB.contains(m.ability) && !fx(m).any()) unsim.add(m.name + ": " + (m.abName.isEmpty() ? m.ability : m.abName));
        if (!m.item.isEmpty() && !SUP_IT.contains(m.item)) unsim.add(m.name + ": " + (m.itemName.isEmpty() ? m.item : m.itemName));
    }

    Mon pa() { return player.get(pAct); }

    Mon ea() { return enemies.get(eAct); }

    /**
     * Each side has one active battler, so the foe is always the other side's active one.
     */
    Mon foe(Mon m) { return m.enemy ? pa() : ea(); }

    int alive(List<Mon> l) {
        int n = 0;
        for (Mon m : l) if (m.alive()) n++;
        return n;
    }

    /**
     * A switch is needed for a pivot move or a fainted active battler, but never after the battle
     * is over.
     */
    boolean needSwitch() { return !over && (pivot || !pa().alive()); }

    private static Ev msg(List<Ev> out, String text) {
        Ev e = new Ev(MSG); e.text = text; out.add(e); return e;
    }

    private static Ev ev(List<Ev> out, int type, Mon m) {
        Ev e = new Ev(type); e.mon = m; out.add(e); return e;
    }

    private static void send(List<Ev> out, Mon m) {
        Ev e = ev(out, SEND, m); e.view = m.view;
    }

    List<Ev> start() {
        List<Ev> out = new ArrayList<>();
        // The enemy is sent out and enters before the player's battler, so its entry effects come
        // first.
        msg(out, enemies.size() == 1 ? TbScreen.tr("bt_appear1") : TbScreen.tr("bt_appearn", enemies.size()));
        send(out, ea());
        msg(out, TbScreen.tr("bt_enemy_send", ea().name));
        msg(out, TbScreen.tr("bt_go", pa().name));
        send(out, pa());
        enter(ea(), out);
        enter(pa(), out);
        record(out);
        return out;
    }
}
