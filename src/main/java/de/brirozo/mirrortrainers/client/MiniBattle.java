/*
 * Runs a one-on-one battle between a player team and an enemy team of up to six each, and turns
 * every action into a list of Ev events for a client screen to play back, plus a running log of
 * text and damage breakdowns. The screen calls start() once, then useMove or switchTo for each
 * player action, and checks needSwitch to learn when the player must pick a replacement. A turn
 * goes useMove → order → exec (canAct, checks, accuracy, calc, afterHit) for each side → endTurn →
 * settle. Field state lives in arrays indexed by side (0 player, 1 enemy) and per-battler state
 * lives in Mon. Static tables keyed by normalized move, ability and item ids decide which
 * mechanics apply, and anything outside them is collected in unsim.
 */
package de.brirozo.mirrortrainers.client;

import de.brirozo.mirrortrainers.ranked.RankedRules;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2960;

/**
 * All battle state sits in plain mutable fields with no locking, and one Random instance drives
 * every roll: speed ties, accuracy, crits, damage spread, secondary effects and the enemy's
 * choices.
 */
final class MiniBattle {

    /** Simulated effect of an ability: an on-hit status chance, a contact status chance and a damage boost. */
    static final class AbFx {
        /**
         * Status id (PAR=1 … FRZ=6) that the holder's own damaging hits may inflict, 0 for none;
         * afterHit rolls it only against a target with no status.
         */
        int offSt = 0;
        /**
         * Percent chance for offSt, taken from a "NN%" figure in the description, else 30, or 100
         * for wording such as "always".
         */
        int offChance = 0;
        /**
         * Limits offSt to physical (0) or special (1) hits; -1 means any damaging category.
         */
        int offCat = -1;
        /**
         * Status inflicted on an attacker that makes contact with the holder, 0 for none;
         * conChance is its percent chance.
         */
        int conSt = 0;
        int conChance = 0;
        /**
         * Damage multiplier found in the description; exactly 1.0 means "no boost", and both any()
         * and boosts() test that exact value.
         */
        double boost = 1.0;
        /**
         * At most one of boostMove, boostType and boostCat is meant to narrow the boost; an empty
         * string or -1 means unset.
         */
        String boostMove = "";
        String boostType = "";
        int boostCat = -1;

        /**
         * True when the description yielded at least one effect; scan and the Mega path use it so
         * an ability with parsed effects is not listed as unsimulated.
         */
        boolean any() {
            return offSt != 0 || conSt != 0 || boost != 1.0;
        }

        /** The boost applies to one move, else to one type, else to one category (or all when none is set). */
        boolean boosts(String k, String type, int cat) {
            // Example: boost 1.5 with boostType "fire" and no boostMove boosts every fire move of
            // either category; with all three narrowing fields unset and boostCat -1, every move
            // is boosted.
            if (boost == 1.0) return false;
            if (!boostMove.isEmpty()) return boostMove.equals(k);
            if (!boostType.isEmpty()) return boostType.equals(type);
            return boostCat < 0 || boostCat == cat;
        }
    }

    /**
     * Drops everything up to and including the first ':', lowercases with Locale.ROOT and removes
     * every character outside a–z and 0–9, so "x:Ice-Face" becomes "iceface"; null gives "".
     */
    private static String norm(String s) { if (s == null) return "";
        int i = s.indexOf(':'); if (i >= 0) s = s.substring(i + 1);
        return s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", ""); }
    /**
     * Builds a HashSet from a comma list; entries must already be written the way key() and norm()
     * write ids (lowercase, no spaces or dashes), or contains() will never match them.
     */
    private static Set<String> set(String csv) { Set<String> s = new HashSet<>();
        for (String x : csv.split(",")) if (!x.isEmpty()) s.add(x.trim()); return s; }

    /** Move key → its secondary effect tags, joined by ';'. */
    private static final Map<String, String> SEC = new HashMap<>();

    // Secondary effects of damaging moves ("kind:chance" or "kind:stages:chance", ';'-separated).
    static {
        // Each sec call merges its tag into SEC for every listed key, so a key named in two calls
        // keeps both: icefang gets "frz:10" here and "fl:10" further down, stored as
        // "frz:10;fl:10". par/brn/frz/psn/tox inflict that status, fl sets flinch, cf confuses;
        // "tN:s:c" changes the target's stage N by s and "uN:s:c" the user's, each with c percent
        // chance.
        sec("thunderbolt,thunderpunch,thundershock", "par:10");
        sec("thunder,discharge,spark,bodyslam,forcepalm,lick,dragonbreath,bounce,thunderfang", "par:30");
        sec("nuzzle,zapcannon", "par:100");
        sec("boltstrike", "par:20");
        sec("freezeshock", "par:30");
        sec("flamethrower,fireblast,firepunch,flareblitz,heatwave,ember,blazekick,pyroball,firefang", "brn:10");
        sec("lavaplume,searingshot,scald,steameruption,scorchingsands", "brn:30");
        sec("sacredfire", "brn:50");
        sec("inferno", "brn:100");
        sec("blueflare", "brn:20");
        sec("icebeam,blizzard,icepunch,freezedry,icefang,powdersnow", "frz:10");
        sec("sludgebomb,poisonjab,gunkshot,sludge,poisonsting", "psn:30");
        sec("sludgewave,crosspoison", "psn:10");
        sec("poisonfang,barbbarrage,malignantchain", "tox:50");
        sec("smog", "psn:40");
        sec("mortalspin", "psn:100");
        // fl tags only set the target's flinch flag; it matters only if the target has not acted
        // yet this turn, because canAct consumes it and endTurn clears it.
        sec("airslash,ironhead,headbutt,rockslide,bite,stomp,heartstamp,snore,steamroller,twister0", "fl:30");
        sec("zenheadbutt,waterfall,darkpulse,dragonrush,twister", "fl:20");
        sec("extrasensory,hyperfang,icefang,thunderfang,firefang", "fl:10");
        sec("fakeout,upperhand", "fl:100");
        // cf tags go through confuse(), which Safeguard and Own Tempo can stop and which fails on
        // a target already confused.
        sec("confusion,psybeam,signalbeam", "cf:10");
        sec("hurricane,rockclimb0", "cf:30");
        sec("dynamicpunch", "cf:100");
        sec("waterpulse,strangesteam,dizzypunch", "cf:20");
        // Stage indices match Mon.stage: 1 Attack, 2 Defense, 3 Sp. Atk, 4 Sp. Def, 5 Speed, 6
        // accuracy, 7 evasion; "t4:-1:10" is a 10% chance of one Sp. Def drop on the target.
        sec("psychic,energyball,focusblast,earthpower,flashcannon,bugbuzz", "t4:-1:10");
        sec("shadowball", "t4:-1:20");
        sec("acidspray", "t4:-2:100");
        sec("appleacid,lusterpurge", "t4:-1:100");
        sec("moonblast", "t3:-1:30");
        sec("snarl,spiritbreak,skittersmack,mysticalfire,struggle bug,strugglebug", "t3:-1:100");
        sec("mistball", "t3:-1:50");
        sec("icywind,electroweb,bulldoze,rocktomb,mudshot,lowsweep,glaciate", "t5:-1:100");
        sec("crunch,liquidation", "t2:-1:20");
        sec("irontail", "t2:-1:30");
        sec("lunge,tropkick", "t1:-1:100");
        sec("aurorabeam", "t1:-1:10");
        // Each u tag is rolled separately in exec1 after damage, so both of Close Combat's drops
        // land since each is 100%.
        sec("closecombat", "u2:-1:100;u4:-1:100");
        sec("superpower", "u1:-1:100;u2:-1:100");
        sec("dracometeor,overheat,leafstorm,fleurcannon,psychoboost", "u3:-2:100");
        sec("hammerarm,icehammer", "u5:-1:100");
        sec("vcreate", "u2:-1:100;u4:-1:100;u5:-1:100");
        // Positive u stages raise the user, here +1 Speed on every hit that deals damage.
        sec("flamecharge,rapidspin,trailblaze,aquastep", "u5:1:100");
        sec("poweruppunch", "u1:1:100");
        sec("diamondstorm", "u2:2:50");
        sec("scaleshot", "u5:1:100;u2:-1:100");
        sec("dragonascent,armorcannon", "u2:-1:100;u4:-1:100");
        sec("mudslap", "t6:-1:100");
        sec("mudbomb,mirrorshot,muddywater", "t6:-1:30");
        sec("octazooka,leaftornado", "t6:-1:50");
        sec("nightdaze", "t6:-1:40");
        sec("makeitrain", "u3:-1:100");
        // u tags are rolled in exec1 with their raw chance; Serene Grace doubling is applied only
        // to the target-side tags in afterHit, so this stays 70%.
        sec("chargebeam", "u3:1:70");
        sec("fierydance", "u3:1:50");
        sec("torchsong", "u3:1:100");
    }

    /**
     * Moves that hit two to five times; exec1 draws the count with pickHits unless the user has
     * Skill Link, which always gives 5.
     */
    private static final Set<String> MULTI25 = set("bulletseed,iciclespear,rockblast,pinmissile,tailslap,armthrust,furyswipes,doubleslap,cometpunch,spikecannon,watershuriken,furyattack,barrage,bonerush,scaleshot");
    /**
     * Fixed two-hit moves; MULTI3 below is the fixed three-hit set.
     */
    private static final Set<String> MULTI2 = set("doublekick,bonemerang,doublehit,dualwingbeat,twineedle,dragondarts,geargrind,dualchop,doubleironbash");
    private static final Set<String> MULTI3 = set("triplekick,tripleaxel,tripledive,surgingstrikes");
    /**
     * Moves whose crit stage is at least 1 in critRoll, a 1 in 8 chance without other boosts.
     */
    private static final Set<String> HICRIT = set("slash,crabhammer,stoneedge,shadowclaw,nightslash,leafblade,razorleaf,psychocut,crosschop,karatechop,aeroblast,spacialrend,attackorder,drillrun,blazekick,crosspoison,poisontail,sacredsword,triplearrows,direclaw");
    /**
     * critRoll returns true for these without rolling.
     */
    private static final Set<String> ALWAYSCRIT = set("frostbreath,stormthrow,wickedblow,surgingstrikes,zippyzap0");
    /**
     * contact() treats every physical move not in this set as contact, so Rough Skin, Rocky Helmet
     * and contact status abilities react to it.
     */
    private static final Set<String> NONCONTACT = set("earthquake,rockslide,rocktomb,stoneedge,bulletseed,iciclespear,rockblast,pinmissile,spikecannon,watershuriken,bonemerang,bulldoze,magnitude,razorleaf,shadowball0,diamondstorm,rockwrecker,stompingtantrum0,dragondarts,tripleaxel0,searingshot,eruption0,seedbomb,gyroball0,beatup0,sludgebomb0,powergem0");
    private static final Set<String> SWITCHMV = set("uturn,voltswitch,flipturn,partingshot,teleport,batonpass,shedtail,chillyreception");
    /** Charge moves; Sleep Talk never picks them. */
    private static final Set<String> CHARGE = set("solarbeam,solarblade,skullbash,skyattack,razorwind,freezeshock,iceburn,meteorbeam,electroshot,geomancy,dig,fly,dive,bounce,phantomforce,shadowforce");
    /**
     * Charge move key to the semi-invulnerable state the user is in during its charge turn;
     * hitsSemi uses the state name to decide which moves still connect.
     */
    private static final Map<String, String> SEMI = new HashMap<>();
    static { for (String x : ("dig:dig,fly:fly,bounce:fly,dive:dive,phantomforce:ghost,shadowforce:ghost").split(",")) { String[] kv = x.split(":"); SEMI.put(kv[0], kv[1]); } }
    /**
     * When any hit of these lands, exec1 sets recharge so the user spends its next action doing
     * nothing.
     */
    private static final Set<String> RECHARGE = set("hyperbeam,gigaimpact,blastburn,frenzyplant,hydrocannon,rockwrecker,roaroftime,prismaticlaser,eternabeam,meteorassault");
    /**
     * Sound moves pass through a substitute, both for damage in exec1 and for foe-targeting status
     * moves.
     */
    private static final Set<String> SOUND = set("growl,screech,sing,supersonic,metalsound,grasswhistle,howl,roar,perishsong,hypervoice,boomburst,bugbuzz,uproar,snore,round,chatter,sparklingaria,overdrive,clangingscales,disarmingvoice,echoedvoice,relicsong,partingshot,confide,snarl");
    /**
     * After the first hit, each further hit rolls accuracy again unless the user has Skill Link; a
     * failed roll ends the sequence and keeps the hits already landed.
     */
    private static final Set<String> PERHIT = set("triplekick,tripleaxel,populationbomb");
    /**
     * One-hit KO moves: accuracy is 30 plus the level gap, damage equals the target's current HP,
     * they fail against a higher level target and Sturdy blocks them.
     */
    private static final Set<String> OHKO = set("fissure,guillotine,horndrill,sheercold");
    /**
     * Moves whose own power rules are not modelled; using one records it in unsim and calc uses
     * the listed power, or 60 when the data has none.
     */
    private static final Set<String> UNSIMDMG = set("grassknot,lowkick,heavyslam,heatcrash,fling,naturalgift,present,bide,beatup,pursuit,magnitude,spitup,hiddenpower,round,retaliate");
    /** Moves that fail against a protecting target. */
    private static final Set<String> FOE2 = set("taunt,encore,disable,yawn,roar,whirlwind,trick,switcheroo,torment,soak,magicpowder,partingshot");
    /**
     * After a landed hit the user is locked into the same slot for one or two more turns, then
     * rampFatigue confuses it.
     */
    private static final Set<String> RAMPAGE = set("outrage,thrash,petaldance,ragingfury");
    /**
     * A landed hit binds a target that is not already bound, with a counter of 4 or 5 that endTurn
     * lowers each turn, including the turn it was applied: a counter of 4 gives three ticks of 1/8
     * max HP and then the release message.
     */
    private static final Set<String> BIND = set("firespin,whirlpool,sandtomb,magmastorm,infestation,wrap,bind,clamp,snaptrap,thundercage");
    /** Status move key to its effect kind (par, brn, rocks, sun, haze, ...). */
    private static final Map<String, String> STATUSMV = new HashMap<>();
    static { for (String s : ("thunderwave:par,glare:par,stunspore:par,willowisp:brn,toxic:tox,poisonpowder:psn,poisongas:psn,toxicthread:psn,spore:slp,sleeppowder:slp,hypnosis:slp,lovelykiss:slp,sing:slp,grasswhistle:slp,darkvoid:slp,confuseray:cf,supersonic:cf,sweetkiss:cf,teeterdance:cf,swagger:cf,flatter:cf,stealthrock:rocks,spikes:spikes,reflect:reflect,lightscreen:lscreen,sunnyday:sun,raindance:rain,sandstorm:sand,snowscape:snow,hail:snow,tailwind:tailwind,trickroom:trickroom,painsplit:painsplit,toxicspikes:tspikes,stickyweb:web,haze:haze,healbell:bell,aromatherapy:bell,leechseed:seed,rest:rest,rapidspin0:spin,defog:defog").split(",")) { String[] kv = s.split(":"); STATUSMV.put(kv[0], kv[1]); } }
    /** Abilities the engine emulates. */
    private static final Set<String> SUP_AB = set("intimidate,levitate,flashfire,waterabsorb,dryskin,stormdrain,voltabsorb,lightningrod,motordrive,sapsipper,eartheater,wonderguard,hugepower,purepower,technician,adaptability,guts,toughclaws0,tintedlens,hustle,aerilate,pixilate,refrigerate,galvanize,overgrow,blaze,torrent,swarm,thickfat,multiscale,shadowshield,sturdy,filter,solidrock,prismarmor,marvelscale,furcoat,icescales,heatproof,drought,drizzle,sandstream,snowwarning,speedboost,swiftswim,chlorophyll,sandrush,slushrush,quickfeet,static,flamebody,poisonpoint,roughskin,ironbarbs,limber,waterveil,waterbubble,immunity,pastelveil,insomnia,vitalspirit,sweetveil,magmaarmor,magicguard,poisonheal,regenerator,naturalcure,shedskin,moldbreaker,teravolt,turboblaze,serenegrace,compoundeyes,noguard,moxie,prankster,clearbody,whitesmoke,fullmetalbody,hypercutter,innerfocus,oblivious,owntempo,scrappy,synchronize,contrary");
    /** Held items the engine emulates. */
    private static final Set<String> SUP_IT = set("leftovers,blacksludge,lifeorb,choiceband,choicespecs,choicescarf,focussash,sitrusberry,assaultvest,expertbelt,charcoal,mysticwater,magnet,miracleseed,nevermeltice,blackbelt,poisonbarb,softsand,sharpbeak,twistedspoon,silverpowder,hardstone,spelltag,dragonfang,blackglasses,metalcoat,pixieplate0,muscleband,wiseglasses,lumberry,rockyhelmet,weaknesspolicy,flameorb,toxicorb,heavydutyboots,airballoon,silkscarf,powerherb");
    /**
     * Type-boosting held item to its type; calc multiplies power by 1.2 when the move's final type
     * (after -ate abilities) matches.
     */
    private static final Map<String, String> TYPEITEM = new HashMap<>();
    static { for (String s : ("charcoal:fire,mysticwater:water,magnet:electric,miracleseed:grass,nevermeltice:ice,blackbelt:fighting,poisonbarb:poison,softsand:ground,sharpbeak:flying,twistedspoon:psychic,silverpowder:bug,hardstone:rock,spelltag:ghost,dragonfang:dragon,blackglasses:dark,metalcoat:steel,silkscarf:normal").split(",")) { String[] kv = s.split(":"); TYPEITEM.put(kv[0], kv[1]); } }

    /**
     * merge joins an existing entry and the new tag with ';', which is how a move listed in
     * several sec calls collects several effects.
     */
    private static void sec(String moves, String eff) {
        for (String m : moves.split(",")) SEC.merge(m.trim(), eff, (a, b) -> a + ";" + b); }

    /** Whether move {@code k} reaches a target that is semi-invulnerable in state {@code semi}. */
    private static boolean hitsSemi(String k, String semi) {
        // Only called when the target's semi state is not empty. Any state not named here, such as
        // the "ghost" state from Phantom Force, returns false, so nothing but No Guard reaches
        // that target.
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
        // Returns the same instance unless the attacker is terastallized with a known Tera type
        // and the move is terablast.
        if (!atk.teraOn || atk.teraType.isEmpty()) return mo;
        String k = key(mo);
        if ("terablast".equals(k)) {
            // The fields are copied into a new Mv so the shared entry from TbData.moves keeps its
            // own type, category and power for every other battler and for later turns.
            TbData.Mv n = new TbData.Mv(); n.id = mo.id; n.name = mo.name; n.low = mo.low; n.hay = mo.hay;
            n.acc = mo.acc; n.pp = mo.pp; n.pri = mo.pri; n.crit = mo.crit;
            // The copy takes the Tera type, so calc's STAB check and type chart lookup both use
            // it; equal Attack and Sp. Atk give the special category.
            n.type = atk.teraType;
            n.cat = atk.st[1] > atk.st[3] ? "physical" : "special"; // physical when Attack beats Sp. Atk
            n.pow = mo.pow > 0 ? mo.pow : 80;                       // 80 when the move has no power
            return n;
        }
        return mo;
    }

    /** Effectiveness for a move — {@link #effOf} plus Freeze-Dry's extra factor against Water. */
    private float effMove(String k, String type, Mon def, Mon atk) {
        // Example: if effOf gives 0.5 for an ice move against a water defender, Freeze-Dry ends at
        // 2.0; a result of 0 stays 0 because of the e > 0 check.
        float e = effOf(type, def, atk);
        if (k.equals("freezedry") && def.isType("water") && e > 0f) e *= 4f;
        return e;
    }

    /** Move-specific base-power rules (HP-, speed-, stage-, chain- and condition-based moves).
     *  Sets {@code rule} to the reason tag; returns {@code p} unchanged otherwise (at least 1). */
    private double rulePower(Mon a, Mon d, String k, double p) {
        // rule is cleared on every call so a tag left by an earlier move never labels this one;
        // calc reads it only when the returned power differs from p.
        rule = "";
        double r = p;
        // The statuses that double Facade's power; sleep and freeze do not count.
        boolean astat = a.status == PAR || a.status == BRN || a.status == PSN || a.status == TOX;
        switch (k) {
            // ----- attacker HP — base power drops as the attacker runs low -----
            case "eruption", "waterspout", "dragonenergy" -> { r = Math.max(1, Math.floor(150 * a.hp / a.maxHp)); rule = "bt_r_hp"; }
            // ----- target HP — stronger when the target is healthy -----
            case "crushgrip", "wringout" -> { r = 1 + Math.floor(120 * d.hp / d.maxHp); rule = "bt_r_hp"; }
            // HP values are ints, so 100 * d.hp / d.maxHp divides as integers before floor: a
            // target at 30 of 120 HP gives 25, and Math.max keeps a nearly fainted target at 1.
            case "hardpress"             -> { r = Math.max(1, Math.floor(100 * d.hp / d.maxHp)); rule = "bt_r_hp"; }
            // ----- inverse HP — base power climbs as the attacker's own HP drops -----
            case "flail", "reversal" -> { int x = (int) (48 * a.hp / a.maxHp);
                // x scales the attacker's HP to 0..48 with integer division: 20 of 100 HP gives 9,
                // so 100 power; 1 of 100 gives 0, so 200 power; full HP gives 48, so 20 power.
                r = x <= 1 ? 200 : x <= 4 ? 150 : x <= 9 ? 100 : x <= 16 ? 80 : x <= 32 ? 40 : 20; rule = "bt_r_hp"; }
            // ----- speed ratio -----
            case "gyroball"     -> { r = Math.min(150, 1 + Math.floor(25 * speed(d) / Math.max(1, speed(a)))); rule = "bt_r_speed"; }
            // Speeds come from speed(), so stages, paralysis, items, weather abilities and
            // Tailwind all count; a ratio of 2.5 gives 80 and a user slower than the target gets
            // 40.
            case "electroball"  -> { double q = speed(a) / Math.max(1, speed(d));
                r = q >= 4 ? 150 : q >= 3 ? 120 : q >= 2 ? 80 : q >= 1 ? 60 : 40; rule = "bt_r_speed"; }
            // ----- hits taken / allies lost -----
            case "ragefist"     -> { r = Math.min(350.0, 50.0 + 50.0 * a.hitsTaken); rule = "bt_r_hit"; }
            // lost counts fainted battlers of the user's side, raised in faint(); two losses give
            // 150, capped at 350.
            case "lastrespects" -> { r = Math.min(350.0, 50.0 + 50.0 * lost[a.side()]); rule = "bt_r_hit"; }
            // ----- positive stat stages -----
            case "storedpower", "powertrip" -> { int up = 0;
                // Sums positive stages 1..7, accuracy and evasion included; +2 Attack and +1 Speed
                // give up = 3 and 80 power.
                for (int i = 1; i < 8; i++) up += Math.max(0, a.stage[i]);
                r = 20.0 + 20.0 * up; rule = "bt_r_stage"; }
            // ----- consecutive use / per-hit escalation (chain) -----
            case "furycutter"     -> { r = Math.min(160, 40 * (1 << Math.min(2, a.chain))); rule = "bt_r_chain"; }
            // chain counts consecutive uses of the same key (exec1 raises it when chainKey
            // matches): 30, 60, 120, 240, then 480 from the fifth use on.
            case "rollout", "iceball" -> { r = 30.0 * (1 << Math.min(4, a.chain)); rule = "bt_r_chain"; }
            // 40, 80, 120, 160 and at most 200 once chain reaches 4.
            case "echoedvoice"    -> { r = 40.0 * Math.min(5, a.chain + 1); rule = "bt_r_chain"; }
            case "triplekick"     -> { r = 10.0 * (curHit + 1); rule = "bt_r_chain"; }   // 10/20/30 by hit number
            case "tripleaxel"     -> { r = 20.0 * (curHit + 1); rule = "bt_r_chain"; }   // 20/40/60
            // ----- condition-boosted -----
            case "knockoff"                        -> { if (canKnock(d)) { r = p * 1.5; rule = "bt_r_cond"; } }
            // curEff is set by calc just before this call, from the move's type against the
            // defender, so only a super-effective hit gets the 4/3 factor.
            case "collisioncourse", "electrodrift" -> { if (curEff > 1f) { r = p * 4.0 / 3.0; rule = "bt_r_cond"; } }
            case "payback"      -> { if (d.movedNow) { r = p * 2; rule = "bt_r_cond"; } }     // target already moved
            case "hex", "infernalparade" -> { if (d.status != 0) { r = p * 2; rule = "bt_r_cond"; } }
            // Uses integer HP: a target with 50 of 100 HP qualifies, 51 of 100 does not.
            case "brine"        -> { if (d.hp * 2 <= d.maxHp) { r = p * 2; rule = "bt_r_cond"; } }
            case "avalanche", "revenge" -> { if (a.hurtNow) { r = p * 2; rule = "bt_r_cond"; } }   // already damaged this turn
            case "venoshock", "barbbarrage" -> { if (d.status == PSN || d.status == TOX) { r = p * 2; rule = "bt_r_cond"; } }
            case "smellingsalts"           -> { if (d.status == PAR) { r = p * 2; rule = "bt_r_cond"; } }
            case "wakeupslap"              -> { if (d.status == SLP) { r = p * 2; rule = "bt_r_cond"; } }
            case "assurance"               -> { if (d.hurtNow) { r = p * 2; rule = "bt_r_cond"; } }   // target already took damage this turn
            case "boltbeak", "fishiousrend" -> { if (!d.movedNow) { r = p * 2; rule = "bt_r_cond"; } } // target hasn't acted yet
            // failedLast is set by exec0 after the user's previous action, when it did not move or
            // any failure message was shown.
            case "stompingtantrum", "temperflare" -> { if (a.failedLast) { r = p * 2; rule = "bt_r_cond"; } }
            // ----- burned/poisoned/paralyzed -----
            case "facade"       -> { if (astat) { r = p * 2; rule = "bt_r_cond"; } }
            case "acrobatics"   -> { if (!hasItem(a)) { r = p * 2; rule = "bt_r_cond"; } } // no held item → 2×
            default -> { /* other moves keep their base power */ }
        }
        // Every branch leaves r at least 1 here, so a low-HP formula that rounds to 0 still
        // produces a usable power.
        return Math.max(1, r);
    }

    /**
     * Main status codes stored in Mon.status are 1..6; CONF (7) is only used as the event value
     * for confusion, which lives in Mon.confused.
     */
    static final int PAR = 1, BRN = 2, PSN = 3, TOX = 4, SLP = 5, FRZ = 6, CONF = 7;
    /**
     * Weather codes stored in weather; 0 means no weather.
     */
    static final int SUN = 1, RAIN = 2, SAND = 3, SNOW = 4;
    /** Effectiveness of the hit in progress; read by Collision Course and Electro Drift. */
    private float curEff = 1f;

    /** Weather Ball takes the weather's type and doubles its power while weather is up. */
    private static TbData.Mv weatherBall(TbData.Mv mo, int w) {
        // The id is normalized the same way key() does it; with no weather (w == 0) the move is
        // returned unchanged.
        if (w != 0 && "weatherball".equals(mo.id.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "").replace(" ", ""))) {
            TbData.Mv n = new TbData.Mv(); n.id = mo.id; n.name = mo.name; n.cat = mo.cat; n.pp = mo.pp;
            n.acc = mo.acc; n.pri = mo.pri; n.low = mo.low; n.crit = mo.crit;
            n.type = w == SUN ? "fire" : w == RAIN ? "water" : w == SAND ? "rock" : "ice";
            // Doubles the listed power; an entry with no power becomes 100.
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
        /**
         * Side flag; side() turns it into the 0/1 index used by every per-side array.
         */
        final boolean enemy;
        final String sp;
        final String name;
        /**
         * Client-side render data; viewOf replaces it when a Mega or form change adds new aspects.
         */
        class_2487 view;
        /**
         * The original record, read again for the item id and for "Ev", "Iv" and "Nat" when stats
         * are recalculated for a new form.
         */
        final class_2487 src;
        final int lv;
        /**
         * Current defensive types, replaced by Terastallization, Mega Evolution, form changes,
         * Soak, Magic Powder and type-losing moves.
         */
        String[] types;
        /**
         * Types that earn STAB in calc; after Terastallization it holds the original types plus
         * the Tera type.
         */
        String[] stab;
        /**
         * Types before Terastallization; calc gives 2× STAB when the Tera type is also one of
         * these.
         */
        String[] origTypes;
        /**
         * Stats indexed 0 HP, 1 Attack, 2 Defense, 3 Sp. Atk, 4 Sp. Def, 5 Speed, matching
         * effStat.
         */
        int[] st;
        int maxHp;
        /**
         * Max HP at creation; nothing in this class assigns it again.
         */
        final int origMax;
        int hp;
        /**
         * Gimmick read for enemies only: 1 Terastallize, 2 Mega, 4 Dynamax are applied by
         * activate; 3 is Z, which exec1 checks directly.
         */
        final int gim;
        String teraType = "";
        boolean gimUsed = false;
        boolean teraOn = false;
        boolean megaOn = false;
        /**
         * Remaining Dynamax turns; while above 0 damaging moves become Max moves and the repeat
         * and lock rules are lifted. dynOldMax keeps the max HP to restore afterwards.
         */
        int dynTurns = 0;
        int dynOldMax = 0;
        /**
         * Dynamax level 0..10; dynMult turns it into the max HP factor.
         */
        int dynLv = 0;
        /**
         * Set only for enemies whose "Ai" value is 1; pickEnemy then scores moves instead of
         * picking at random.
         */
        final boolean smart;
        /**
         * Up to four moves with their remaining pp in the parallel pp array; only the first nMv
         * slots are filled.
         */
        final TbData.Mv[] mv = new TbData.Mv[4];
        final int[] pp = new int[4];
        int nMv = 0;
        /**
         * Stat stages -6..+6 at indices 1..7; index 0 is never used.
         */
        final int[] stage = new int[8];
        TbData.Form form;
        /**
         * Set by leave() for Palafin; formRules consumes it on the next form pass and looks for a
         * "hero" form.
         */
        String pendingForm = "";
        /**
         * True while Disguise or Ice Face is unbroken; the first qualifying damaging hit is
         * absorbed and clears it.
         */
        boolean shield = false;
        /**
         * Set when the player picks the Z gimmick for this turn; the next exec1 consumes it
         * whether or not the move becomes a Z-move.
         */
        boolean zArmed = false;
        boolean focus = false;
        /**
         * Set after a one-time transformation so no later form pass changes the form again.
         */
        boolean formLocked = false;
        String ability;
        String abName;
        /**
         * Cached result of fx(); fxId holds the ability it was computed for, and its start value
         * "~" cannot equal a normalized ability, so the first call always computes.
         */
        AbFx fx;
        String fxId = "~";
        String item;
        String itemName;
        boolean protect = false;
        boolean flinch = false;
        boolean seeded = false;
        /**
         * A consumed item keeps its id in item; hasItem and every item check that tests itemUsed
         * treat it as gone.
         */
        boolean itemUsed = false;
        boolean flashFire = false;
        boolean firstTurn = true;
        boolean fainted = false;
        /**
         * Key of the last move used; reset on entry and set to "" after a Z or Max move, so
         * Torment, Encore, Disable and the repeat rule never attach to those.
         */
        String lastKey = "";
        int status = 0;
        /**
         * Sleep counter lowered by canAct on each action attempt; the battler wakes when it
         * reaches 0.
         */
        int slpTurns = 0;
        /**
         * Toxic counter; endTurn raises it before each damage tick.
         */
        int toxN = 0;
        /**
         * Remaining confusion counter, lowered before each action in canAct.
         */
        int confused = 0;
        /**
         * Slot locked by a Choice item, -1 for none; canUse and pickEnemy keep to it while it has
         * pp.
         */
        int lock = -1;
        /**
         * Count of consecutive successful Protect-style moves; each one cuts the next one's
         * success chance.
         */
        int protectRun = 0;
        /**
         * Key of the charge move in progress, null when none; chargeSlot is the slot that must be
         * used next turn.
         */
        String charging = null;
        String semi = "";
        String boundBy = "";
        int chargeSlot = 0;
        /**
         * Forced rampage turns left and the slot they use.
         */
        int rampLeft = 0;
        int rampSlot = 0;
        /**
         * Binding counter; 0 means not bound.
         */
        int bound = 0;
        /**
         * When true, the next action is spent recharging.
         */
        boolean recharge = false;
        /**
         * Set when the last forced rampage turn starts; exec0 then confuses the user.
         */
        boolean rampFatigue = false;

        /** Clears multi-turn move state (charging, semi-invulnerable, recharge, rampage, binding). */
        void resetTurns() {
            // Called on entry and on leaving the field, and some of these fields are also cleared
            // when the battler cannot act, so an interrupted charge or rampage never carries over.
            charging = null;
            semi = "";
            recharge = false;
            rampLeft = 0;
            rampFatigue = false;
            bound = 0;
            boundBy = "";
        }

        /**
         * The last damaging hit received this turn: key, damage and category (0 physical, 1
         * special). newTurn clears them, and counterBase reads the damage and category.
         */
        String lastHitKey = "";
        /**
         * Key of the move used last, compared with the next move to build chain.
         */
        String chainKey = "";
        int lastHitDmg = 0;
        int lastHitCat = -1;
        /**
         * Damaging hits received over the whole battle, not reset on switching; Rage Fist power
         * grows with it.
         */
        int hitsTaken = 0;
        int chain = 0;
        /**
         * Per-turn flags cleared by newTurn: damage taken this turn and whether the battler has
         * acted. Payback, Assurance, Avalanche, Sucker Punch and Focus Punch read them.
         */
        boolean hurtNow = false;
        boolean movedNow = false;
        /**
         * Whether the previous action failed, set by exec0.
         */
        boolean failedLast = false;
        boolean endure = false;
        boolean destiny = false;
        boolean aquaRing = false;
        boolean ingrain = false;
        boolean cursed = false;
        boolean torment = false;
        /**
         * True during the nested exec1 started by Sleep Talk, so the inner move skips the sleep
         * check, pp use and the Taunt, Disable and Torment checks.
         */
        boolean talk = false;
        int taunt = 0;
        int encore = 0;
        /**
         * Slot forced by Encore while encore > 0, -1 otherwise.
         */
        int encoreSlot = -1;
        int disable = 0;
        int disableSlot = -1;
        /**
         * Perish counter; endTurn lowers it and the battler faints when it reaches 0.
         */
        int perish = 0;
        /**
         * Yawn counter; at 0 in endTurn the battler falls asleep if it has no status.
         */
        int yawn = 0;
        /**
         * Substitute HP; hits that reach it lower this instead of the battler's HP.
         */
        int sub = 0;
        /**
         * Move chosen for this turn, read by Sucker Punch and by canAct to spot Sleep Talk and
         * Snore.
         */
        TbData.Mv pend;
        /**
         * Move keys used since entering the field, read by Last Resort.
         */
        final Set<String> usedKeys = new HashSet<>();

        /** Clears volatile effects that end when the battler leaves the field. */
        void resetField() {
            // Called only from leave(); HP, status, items, hitsTaken and battle statistics are
            // kept.
            taunt = 0;
            encore = 0;
            disable = 0;
            perish = 0;
            yawn = 0;
            sub = 0;
            encoreSlot = -1;
            disableSlot = -1;
            chain = 0;
            chainKey = "";
            aquaRing = false;
            ingrain = false;
            cursed = false;
            destiny = false;
            endure = false;
            torment = false;
            talk = false;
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
        /**
         * Per-slot statistics: uses, damage, super-effective, resisted, immune and missed counts,
         * and whether the slot ever dealt damage.
         */
        final int[] used = new int[4];
        final int[] mvDmg = new int[4];
        final int[] mvSE = new int[4];
        final int[] mvRes = new int[4];
        final int[] mvImm = new int[4];
        final int[] mvMiss = new int[4];
        final boolean[] mvHit = new boolean[4];

        /**
         * Builds a battler from a stored record; gimmick, AI, Dynamax level and Tera type are read
         * only for enemies.
         */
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
            // Level is clamped to 1..100.
            lv = Math.max(1, Math.min(100, m.method_10550("Lv")));
            String[] ty = TbData.typesOf(m, f, s);
            types = ty;
            // types, stab and origTypes start as the same array; the code always assigns new
            // arrays to these fields and never writes into them.
            stab = ty;
            origTypes = ty;
            // gimmick, Dynamax level, smart AI and Tera type only come with enemies
            gim = enemy ? m.method_10550("Gim") : 0;
            // Dynamax level clamped to 0..10.
            dynLv = enemy ? Math.max(0, Math.min(10, m.method_10550("DLv"))) : 0;
            smart = enemy && m.method_10550("Ai") == 1;
            teraType = enemy ? m.method_10558("Tera") : "";
            st = TbData.stats(m, f, s);
            // Max HP is at least 1, so every hp / maxHp ratio has a non-zero divisor.
            maxHp = Math.max(1, st[0]);
            origMax = maxHp;
            hp = maxHp;
            ability = norm(m.method_10558("Ab"));
            // Disguise and Ice Face start unbroken.
            shield = ability.equals("disguise") || ability.equals("iceface");
            abName = TbArenaScreen.abilityName(m, f);
            item = norm(m.method_10558("Item"));
            String in = "";
            if (!item.isEmpty()) {
                try {
                    in = TbArenaScreen.icon(m.method_10558("Item")).method_7964().getString();
                } catch (Throwable e) {
                    // no item stack for this id; fall back to the capitalized id below
                }
                // A display name from the item stack is preferred; if that lookup throws or
                // returns nothing, the capitalized raw id is used.
                if (in.isEmpty()) in = TbData.capName(m.method_10558("Item"));
            }
            itemName = in;
            class_2499 ml = m.method_10554("Mv", 8);
            // Unknown move ids are skipped, so later known moves move up into the free slots; at
            // most four are kept.
            for (int i = 0; i < ml.size() && nMv < 4; i++) {
                TbData.Mv mo = TbData.moves.get(ml.method_10608(i));
                if (mo != null) {
                    mv[nMv] = mo;
                    // pp of 0 or less in the data becomes 10, and the result is clamped to 1..64.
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

        /**
         * Alive means HP above 0; fainted is a separate flag that faint() sets once.
         */
        boolean alive() { return hp > 0; }

        int side() { return enemy ? 1 : 0; }

        boolean isType(String t) {
            for (String x : types) if (x.equals(t)) return true;
            return false;
        }

        /**
         * Enemy names go through the "bt_foe" translation, player names are shown as they are.
         */
        String label() { return enemy ? TbScreen.tr("bt_foe", name) : name; }
    }

    /**
     * One event for the client; the meaning of a, b and c depends on type: HIT and HEAL carry HP
     * before and after in a and b, STAGE the stat and change, HAZARD and SCREEN the side and kind,
     * GIMMICK the kind, CANT the reason, END 1 for a win and 0 for a loss.
     */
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

    /**
     * One factor in a damage breakdown: kind 0 base power, 1 attack stat, 2 defence stat, 3 final
     * multiplier; f is the factor itself.
     */
    static final class Mod {
        final int kind; final String label; final float f;
        Mod(int kind, String label, float f) { this.kind = kind; this.label = label; this.f = f; }
    }

    /**
     * Damage breakdown filled by calc and estimate and attached to HIT events and log entries, so
     * the screen can show how a number was reached.
     */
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

    /**
     * Log line for a turn: either text, or an empty text with a damage breakdown.
     */
    static final class Entry { final int turn; final String text; final Calc calc;
        Entry(int turn, String text, Calc calc) { this.turn = turn; this.text = text; this.calc = calc; } }

    /**
     * Teams are capped at six by the constructor; pAct and eAct index the active battler of each.
     */
    final List<Mon> player = new ArrayList<>();
    final List<Mon> enemies = new ArrayList<>();
    int pAct = 0;
    int eAct = 0;
    /**
     * Raised once per turn in useMove, or in switchTo for a voluntary switch.
     */
    int turn = 0;
    int weather = 0;
    /**
     * Turns of weather left, 5 when set; endTurn clears the weather when it reaches 0.
     */
    int weatherTurns = 0;
    /**
     * Set by settle when one side has nobody left; won tells which side.
     */
    boolean over = false;
    boolean won = false;
    // per-side field state, index 0 = player, 1 = enemy
    final boolean[] rocks = new boolean[2];
    /**
     * Spikes layers 0..3; Toxic Spikes layers 0..2.
     */
    final int[] spikes = new int[2];
    /**
     * Turns left for Reflect and Light Screen on each side.
     */
    final int[] reflect = new int[2];
    final int[] lscreen = new int[2];
    final int[] tspikes = new int[2];
    /**
     * Turns left for Tailwind, which doubles speed in speed().
     */
    final int[] tailwind = new int[2];
    /**
     * Turns left for Trick Room; while above 0, order() lets the slower battler move first.
     */
    int trickRoom = 0;
    /**
     * Wish turns and the HP it restores, per side of the user.
     */
    final int[] wishT = new int[2];
    final int[] wishHp = new int[2];
    /**
     * Future Sight state keyed by the target's side: turns left, the source battler and the stored
     * move.
     */
    final int[] futureT = new int[2];
    final int[] aurora = new int[2];
    final int[] safeguard = new int[2];
    /**
     * Fainted battlers per side, raised in faint().
     */
    final int[] lost = new int[2];
    final Mon[] futureSrc = new Mon[2];
    final TbData.Mv[] futureMv = new TbData.Mv[2];
    /**
     * Healing Wish or Lunar Dance waiting for the next battler that enters on that side.
     */
    final boolean[] hwish = new boolean[2];
    /**
     * Set when the player's pivot move succeeds; needSwitch then asks for a replacement and
     * switchTo clears it.
     */
    boolean pivot = false;
    /**
     * Cleared at the start of each action in exec0 and set by failMsg; part of the failedLast
     * rule.
     */
    boolean sawFail = false;
    /**
     * Enemy slot saved when the player's pivot interrupts the turn before the enemy acted;
     * switchTo picks it up and finishes the turn.
     */
    int foePend = -1;
    /**
     * Index of the current hit inside a multi-hit move, read by rulePower for Triple Kick and
     * Triple Axel.
     */
    int curHit = 0;
    /**
     * Stages handed over by Baton Pass; applyPass consumes them once.
     */
    int[] pass = null;
    /**
     * Reason tag of the last power rule applied by rulePower.
     */
    private String rule = "";
    final boolean[] web = new boolean[2];
    /**
     * Unsimulated abilities, items and moves in first-seen order, each listed once.
     */
    final Set<String> unsim = new LinkedHashSet<>();
    /**
     * Running battle log, filled by record() after each action.
     */
    final List<Entry> log = new ArrayList<>();
    /**
     * Shared source of every random roll in the battle.
     */
    private final Random rnd = new Random();

    // ============ setup ============

    MiniBattle(List<class_2487> team, List<class_2487> foes) {
        // Only the first six records of each list are used.
        for (class_2487 m : team) if (player.size() < 6) player.add(new Mon(m, false));
        for (class_2487 f : foes) if (enemies.size() < 6) enemies.add(new Mon(f, true));
        // Unsimulated abilities and items are scanned once both teams exist.
        for (Mon m : player) scan(m);
        for (Mon m : enemies) scan(m);
    }

    /**
     * Level is clamped to 0..10, giving 1.5 to 2.0: level 4 gives 1.5 + 0.2 = 1.7.
     */
    static double dynMult(int lv) { return 1.5 + 0.05 * Math.max(0, Math.min(10, lv)); }

    /** Notes abilities and items the engine doesn't simulate. */
    private void scan(Mon m) {
        // fx(m) here also fills the battler's effect cache, so the first battle turn does not
        // parse the description again.
        if (!m.ability.isEmpty() && !SUP_AB.contains(m.ability) && !fx(m).any()) unsim.add(m.name + ": " + (m.abName.isEmpty() ? m.ability : m.abName));
        if (!m.item.isEmpty() && !SUP_IT.contains(m.item)) unsim.add(m.name + ": " + (m.itemName.isEmpty() ? m.item : m.itemName));
    }

    /**
     * pa and ea return the active battler of each side; foe returns the other side's active
     * battler.
     */
    Mon pa() { return player.get(pAct); }

    Mon ea() { return enemies.get(eAct); }

    Mon foe(Mon m) { return m.enemy ? pa() : ea(); }

    /**
     * Counts battlers with HP above 0 in a team.
     */
    int alive(List<Mon> l) {
        int n = 0;
        for (Mon m : l) if (m.alive()) n++;
        return n;
    }

    /**
     * True when the battle is still running and the player's active battler has fainted or just
     * used a pivot move.
     */
    boolean needSwitch() { return !over && (pivot || !pa().alive()); }

    /**
     * Every helper adds its event to out and returns it so callers can set the remaining fields.
     */
    private static Ev msg(List<Ev> out, String text) {
        Ev e = new Ev(MSG); e.text = text; out.add(e); return e;
    }

    private static Ev ev(List<Ev> out, int type, Mon m) {
        Ev e = new Ev(type); e.mon = m; out.add(e); return e;
    }

    /**
     * SEND events carry the render view, so the screen can draw the battler that enters.
     */
    private static void send(List<Ev> out, Mon m) {
        Ev e = ev(out, SEND, m); e.view = m.view;
    }

    /**
     * Announces both sides, then runs entry effects enemy first, so the enemy's Intimidate or
     * weather ability resolves before the player's; record() copies the messages into the log.
     */
    List<Ev> start() {
        List<Ev> out = new ArrayList<>();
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

    /** Whether the active Pokémon may pick the move in {@code slot} this turn. */
    boolean canUse(int slot) {
        // Checks in order: forced moves (charge, rampage, recharge) return at once, then Choice
        // lock, Assault Vest, Taunt/Disable/Torment/Encore, pp, and the no-repeat rule.
        Mon p = pa();
        if (slot < 0 || slot >= p.nMv)
            return false;
        if (p.charging != null)
            return slot == p.chargeSlot;
        if (p.rampLeft > 0)
            return slot == p.rampSlot;
        // While recharging only slot 0 is accepted; exec1 spends the action on the recharge
        // message whatever the slot.
        if (p.recharge)
            return slot == 0;
        // A Choice lock blocks other slots only while the locked slot still has pp.
        if (p.lock >= 0 && p.lock != slot && p.pp[p.lock] > 0)
            return false;
        if ("assaultvest".equals(p.item) && "status".equals(p.mv[slot].cat))
            return false;
        if (blockedMove(p, slot))
            return false;
        // A slot with no pp is allowed only when every slot is out of pp.
        if (p.pp[slot] <= 0 && anyPp(p))
            return false;
        // A move that cannot be repeated is still allowed when no other slot could be used.
        if (repeatBlocked(p, slot)) {
            // only allowed when no other move is usable
            for (int i = 0; i < p.nMv; i++) {
                if (i != slot && p.pp[i] > 0 && !repeatBlocked(p, i) && !lockRule(p, i)
                        && (!"assaultvest".equals(p.item) || !"status".equals(p.mv[i].cat)))
                    return false;
            }
        }
        return true;
    }

    /** Moves that can't be used twice in a row (outside Dynamax). */
    private boolean repeatBlocked(Mon m, int slot) {
        // Only two move keys are checked, and only against the last move used; Dynamax lifts the
        // rule.
        if (m.dynTurns > 0 || slot < 0 || slot >= m.nMv)
            return false;
        String k = key(m.mv[slot]);
        return (k.equals("gigatonhammer") || k.equals("bloodmoon")) && k.equals(m.lastKey);
    }

    /** Taunt, Disable, Torment and Encore restrictions (outside Dynamax). */
    private boolean lockRule(Mon m, int slot) {
        // Each branch is one restriction; Encore blocks every other slot only while the encored
        // slot still has pp.
        if (m.dynTurns > 0 || slot < 0 || slot >= m.nMv)
            return false;
        if (m.taunt > 0 && "status".equals(m.mv[slot].cat))
            return true;
        if (m.disable > 0 && slot == m.disableSlot)
            return true;
        if (m.torment && key(m.mv[slot]).equals(m.lastKey))
            return true;
        return m.encore > 0 && m.encoreSlot >= 0 && slot != m.encoreSlot && m.pp[m.encoreSlot] > 0;
    }

    /** A restricted move is only blocked while another usable move remains. */
    private boolean blockedMove(Mon m, int slot) {
        // If every slot is restricted, none is blocked, so the battler always has something to
        // select.
        if (!lockRule(m, slot))
            return false;
        for (int i = 0; i < m.nMv; i++) {
            if (i != slot && !lockRule(m, i) && m.pp[i] > 0)
                return true;
        }
        return false;
    }

    /**
     * Slot of a move key, -1 for a null or empty key or a move the battler does not know.
     */
    private static int slotOf(Mon m, String k) {
        if (k == null || k.isEmpty())
            return -1;
        for (int i = 0; i < m.nMv; i++) {
            if (key(m.mv[i]).equals(k))
                return i;
        }
        return -1;
    }

    /**
     * An item counts only if present and not consumed.
     */
    private static boolean hasItem(Mon m) {
        return !m.item.isEmpty() && !m.itemUsed;
    }

    /** Mega stones and Z crystals can't be knocked off. */
    private static boolean canKnock(Mon m) {
        // Names ending in "ite" (stones) or "iumz" (Z crystals) cannot be removed by Knock Off,
        // Thief or Trick.
        return hasItem(m) && !m.item.endsWith("ite") && !m.item.endsWith("iumz");
    }

    /**
     * Every failure message also sets sawFail, which exec0 turns into failedLast.
     */
    private void failMsg(List<Ev> out, String key, Object... a) {
        sawFail = true;
        msg(out, TbScreen.tr(key, a));
    }

    /**
     * True if any slot has pp left.
     */
    private static boolean anyPp(Mon p) {
        for (int i = 0; i < p.nMv; i++) {
            if (p.pp[i] > 0)
                return true;
        }
        return false;
    }

    /**
     * Gimmicks the player has used, indexed by kind 1..4; each kind works once per battle for the
     * player's side.
     */
    final boolean[] pUsed = new boolean[5];

    // Status keywords (English and German) and the status id each maps to (1 par 2 brn 3 psn 5 slp 6 frz).
    private static final String[] ST_WORDS = {"paraly", "l\u00e4hm", "burn", "verbrenn",
            "poison", "vergift", "sleep", "asleep", "schlaf", "freez", "frozen", "gefrier", "einfrier", "frost"};
    /**
     * Parallel to ST_WORDS; fx() takes the first keyword found in a sentence, so array order
     * decides which status wins when a sentence names several.
     */
    private static final int[] ST_IDS = {1, 1, 2, 2, 3, 3, 5, 5, 5, 6, 6, 6, 6, 6};

    /**
     * Order matters: fx() takes the first type name found in a sentence as the boosted type.
     */
    private static final String[] TYPES18 = {"normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy"};

    /**
     * Species handled by the named cases in formRules; they are left out of the generic
     * last-battler form search.
     */
    private static final Set<String> FORM_SPECIES = set("ashpikachu,palafin,wishiwashi,minior,darmanitan,zygarde,castform,cherrim,morpeko,aegislash,mimikyu,eiscue,greninja");

    /**
     * Species that never get the generic last-battler form.
     */
    private static final Set<String> NO_LAST = set("cramorant,meloetta,xerneas,zacian,zamazenta,ogerpon,terapagos,necrozma,eternatus,kyogre,groudon,rayquaza,calyrex,hoopa,shaymin,kyurem,dialga,palkia,giratina,arceus,silvally,genesect");

    /** Typed Z crystal id → its type, or "" if it isn't one. */
    static String zTypeOf(String item) {
        // Exact match on the normalized item id; anything else gives "".
        String[][] t = {{"normaliumz", "normal"}, {"firiumz", "fire"}, {"wateriumz", "water"}, {"electriumz", "electric"},
                {"grassiumz", "grass"}, {"iciumz", "ice"}, {"fightiniumz", "fighting"}, {"poisoniumz", "poison"},
                {"groundiumz", "ground"}, {"flyiniumz", "flying"}, {"psychiumz", "psychic"}, {"buginiumz", "bug"},
                {"rockiumz", "rock"}, {"ghostiumz", "ghost"}, {"dragoniumz", "dragon"}, {"darkiniumz", "dark"},
                {"steeliumz", "steel"}, {"fairiumz", "fairy"}};
        for (String[] x : t) {
            if (x[0].equals(item))
                return x[1];
        }
        return "";
    }

    /** Whether the raw held-item id is a Mega stone ({@code mega}) or a Z crystal, per the ranked rules.
     *  Ids without a namespace are taken as Cobblemon ids. */
    private static boolean idIn(String raw, boolean mega) {
        // null, empty, an unparsable id and any throwable all give false.
        if (raw == null || raw.isEmpty())
            return false;
        try {
            // An id without ':' is given the "cobblemon:" namespace before the lookup.
            class_2960 id = class_2960.method_12829(raw.contains(":") ? raw : "cobblemon:" + raw);
            if (id == null)
                return false;
            return mega ? RankedRules.isMegaStone(id) : RankedRules.isZCrystal(id);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The Mega form this Pokémon would become with its held stone; null if none. */
    TbData.Form megaFor(Mon m) {
        // Already Mega or no item means no Mega form.
        if (m.megaOn || m.item.isEmpty())
            return null;
        TbData.Info in = TbData.info.get(m.sp);
        if (in == null)
            return null;
        String sp = norm(m.sp), item = m.item;
        // A stone by registry id, else by name; its name must contain the species' first letters.
        boolean stone = idIn(m.src.method_10558("Item"), true) || item.matches(".*ite[a-z]?$") || item.contains("mega");
        // The item must contain the first four letters of the normalized species (all of them if
        // shorter), so a stone for another species is rejected; "venusaur" needs "venu".
        if (!stone || !item.contains(sp.substring(0, Math.min(4, sp.length()))))
            return null;
        List<TbData.Form> megas = new ArrayList<>();
        for (TbData.Form f : in.forms)
            if (f.name != null && f.name.toLowerCase(Locale.ROOT).contains("mega"))
                megas.add(f);
        if (megas.isEmpty())
            return null;
        if (megas.size() == 1)
            return megas.get(0);
        // Several mega forms (X/Y style): pick by the item's last letter, then by the
        // current form's name, else the first one.
        char last = item.charAt(item.length() - 1);
        for (TbData.Form f : megas)
            if (norm(f.name).endsWith(String.valueOf(last)))
                return f;
        // Otherwise the current form name without "mega" is looked for in the Mega form names, so
        // a regional form picks its matching Mega; failing that, the first Mega form is used.
        String cur = m.form != null && m.form.name != null ? norm(m.form.name).replace("mega", "") : "";
        if (!cur.isEmpty())
            for (TbData.Form f : megas)
                if (norm(f.name).contains(cur))
                    return f;
        return megas.get(0);
    }

    /** Type of the held Z crystal, "*" for a Z crystal of unknown type, "" for none. */
    String zCrystal(Mon m) {
        // Example: "firiumz" gives "fire"; an unlisted id ending in "iumz" gives "*".
        if (m.item.isEmpty())
            return "";
        // Items that neither come from the registry list nor end in "z" are not Z crystals.
        if (!idIn(m.src.method_10558("Item"), false) && !m.item.endsWith("iumz") && !m.item.endsWith("z"))
            return "";
        String t = zTypeOf(m.item);
        if (!t.isEmpty())
            return t;
        return m.item.endsWith("iumz") || idIn(m.src.method_10558("Item"), false) ? "*" : "";
    }

    /** Why the active Pokémon can't use gimmick {@code kind}: 0 ok, 1 already used,
     *  2 doesn't qualify, 3 no matching Mega form, 4 not possible now. */
    int gimBlock(int kind) {
        // Order of checks decides the reason reported: a fainted battler or finished battle gives
        // 4 even if the gimmick was already used.
        Mon p = pa();
        if (!p.alive() || over)
            return 4;
        // pUsed is per battle, so a second battler cannot use a kind the team already spent.
        if (pUsed[kind])
            return 1;
        // One gimmick per battler and none while another is active.
        if (p.gimUsed || p.megaOn || p.teraOn || p.dynTurns > 0)
            return 4;
        // Mega needs a recognized stone and a matching Mega form, reported separately as 2 and 3.
        if (kind == 2) {
            if (!idIn(p.src.method_10558("Item"), true) && !p.item.matches(".*ite[a-z]?$") && !p.item.contains("mega"))
                return 2;
            if (megaFor(p) == null)
                return 3; // no matching Mega form
        }
        // Z needs a Z crystal; whether the chosen move fits is checked later by zFits.
        if (kind == 3 && zCrystal(p).isEmpty())
            return 2;
        return 0;
    }

    /** Can the move in {@code slot} become a Z-move? Status moves can't; a "*" crystal
     *  fits every damaging move, a typed crystal only moves of its type. */
    boolean zFits(Mon p, int slot) {
        // Slot bounds are checked first, so callers may pass any index.
        if (slot < 0 || slot >= p.nMv)
            return false;
        TbData.Mv mo = p.mv[slot];
        String z = zCrystal(p);
        return !z.isEmpty() && mo.pow > 0 && !"status".equals(mo.cat) && ("*".equals(z) || z.equals(mo.type));
    }

    List<Ev> useMove(int slot) {
        // Plain move with no gimmick and no Tera type.
        return useMove(slot, 0, "");
    }

    String abDesc(Mon m) {
        // Looks in the current form first, then in every form of the species, and returns the
        // first non-empty description for the battler's ability.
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

    // Derives status-infliction and power-boost effects from the ability description text.
    AbFx fx(Mon m) {
        // Recomputed only when the ability changed since the last call, for example after Mega
        // Evolution.
        if (m.fx != null && m.fxId.equals(m.ability)) return m.fx;
        AbFx r = new AbFx();
        m.fx = r;
        m.fxId = m.ability;
        // Abilities the engine already handles get an empty AbFx, so their text never adds a
        // second, parsed copy of the same effect.
        if (m.ability.isEmpty() || SUP_AB.contains(m.ability)) return r;
        // Non-breaking spaces are turned into plain spaces so word matching and the space removal
        // in flat both see them.
        String desc = abDesc(m).toLowerCase(Locale.ROOT).replace('\u00a0', ' ');
        // Works sentence by sentence, so a status word and a percent only combine when they are in
        // the same sentence.
        for (String sen : desc.split("[.;!\\n]+")) {
            String t = sen.trim();
            if (t.isEmpty()) continue;
            // Sentence with spaces, dashes and apostrophes removed, for finding move keys and
            // names written in several words.
            String flat = t.replace(" ", "").replace("-", "").replace("'", "").replace("\u2019", "");

            int st = 0;
            // First keyword found sets the status; the loop stops once st is set.
            for (int i = 0; i < ST_WORDS.length && st == 0; i++) {
                if (t.contains(ST_WORDS[i])) st = ST_IDS[i];
            }
            // Sentences about preventing, blocking or curing status are skipped, so "cannot be
            // paralyzed" never becomes a paralysis chance.
            boolean block = t.matches(".*(cannot|can't|can not|immune|immun|prevent|protect"
                    + "|schütz|verhinder|nicht |kann kein|cures|heals).*");
            if (st != 0 && !block) {
                // Without a percent in the sentence, 30% is used.
                int ch = 30;
                Matcher pm = Pattern.compile("(\\d{1,3})\\s*%").matcher(t);
                // "30% chance" gives 30; larger numbers are capped at 100.
                if (pm.find()) ch = Math.min(100, Integer.parseInt(pm.group(1)));
                // Words such as "always" or "guaranteed" override any percent with 100.
                if (t.matches(".*(guarante|always|every|certain|garantier|immer|sicher|stets).*")) ch = 100;
                // Contact or being-hit wording, without wording about the holder's own moves,
                // makes it a punishment on contact; everything else is treated as an effect of the
                // holder's attacks.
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
                    // Category limit for the offensive status: physical or contact wording 0,
                    // special 1, otherwise -1.
                    r.offCat = t.matches(".*(physical|physisch|contact|kontakt).*") ? 0
                            : t.matches(".*(special|spezial).*") ? 1 : -1;
                }
            }

            // A boost needs both a raise word and a damage or stat word in the same sentence;
            // sentences that already gave a status are skipped by the next check.
            boolean up = t.matches(".*(double|doubl|twice|2x|x2|100%|verdopp|boost|increase"
                    + "|erhöh|stärker|powerful|raise).*")
                    && t.matches(".*(damage|power|schaden|stärke|attack|angriff|move|stat).*");
            if (up && st == 0 && !block) {
                // Example: "Boosts the power of fire-type moves by 50%" has "boost" and "power",
                // no doubling word, and "50%", so mult is 1.5 and the type is fire.
                double mult = t.matches(".*(double|doubl|twice|2x|x2|100%|verdopp).*") ? 2.0
                        : t.matches(".*(1\\.5|50%).*") ? 1.5
                        : t.matches(".*(1\\.3|30%).*") ? 1.3 : 1.2;
                String mk = "";
                // A move of the holder named in the sentence narrows the boost to that move.
                for (int i = 0; i < m.nMv; i++) {
                    if (flat.contains(key(m.mv[i])) || flat.contains(m.mv[i].name.toLowerCase(Locale.ROOT)
                            .replace(" ", "").replace("-", ""))) { mk = key(m.mv[i]); break; }
                }
                String ty = "";
                // Without a move, the first type name in TYPES18 order found in the sentence
                // narrows it.
                if (mk.isEmpty()) for (String x : TYPES18) if (t.contains(x)) { ty = x; break; }
                // Without move or type, physical or special wording narrows it to a category.
                int cc = mk.isEmpty() && ty.isEmpty()
                        ? t.matches(".*(physical|physisch).*") ? 0 : t.matches(".*(special|spezial).*") ? 1 : -1 : -1;
                // A boost with nothing to narrow it to is dropped, so a vague "raises attack"
                // sentence adds nothing.
                if (!mk.isEmpty() || !ty.isEmpty() || cc >= 0) {
                    r.boost = mult;
                    r.boostMove = mk;
                    r.boostType = ty;
                    r.boostCat = cc;
                }
            }
        }

        // Defaults for True Form and Ash-Pikachu when the text gave nothing: 100% paralysis on
        // physical hits and a 2× Quick Attack.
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

    private String abOf(Mon def, Mon atk) {
        // Mold Breaker and its two variants make the defender's ability read as "", so every
        // defender ability check fails for that attack.
        String a = atk == null ? "" : atk.ability;
        return (a.equals("moldbreaker") || a.equals("teravolt") || a.equals("turboblaze"))
                ? "" : def.ability;
    }

    private void popup(Mon m, List<Ev> out) {
        // ABILITY events show the ability's display name, or the raw id when there is none.
        Ev e = ev(out, ABILITY, m);
        e.text = m.abName.isEmpty() ? m.ability : m.abName;
    }

    private void itemPop(Mon m, List<Ev> out) {
        Ev e = ev(out, ITEM, m);
        e.text = m.itemName.isEmpty() ? m.item : m.itemName;
    }

    /**
     * One full turn in which the player uses a move; returns the events for the screen, or an
     * empty list if the battle is over or the active battler has fainted.
     */
    List<Ev> useMove(int moveSlot, int gimmick, String tera) {
        List<Ev> out = new ArrayList<>();
        if (over || !pa().alive()) return out;
        Mon p = pa(), e = ea();
        // turn is raised before newTurn so breakdowns of this turn carry the new number.
        turn++;
        newTurn(p, e);
        // A charge or rampage in progress overrides the chosen slot.
        if (p.charging != null) moveSlot = p.chargeSlot; else if (p.rampLeft > 0) moveSlot = p.rampSlot;
        // A gimmick is applied only if gimBlock allows it, and Z only if the chosen move can
        // become one; Z just arms the next move, while the other kinds take effect before order()
        // so new stats and types affect speed.
        if (gimmick > 0 && gimBlock(gimmick) == 0 && (gimmick != 3 || zFits(p, moveSlot))) {
            pUsed[gimmick] = true;
            if (gimmick == 3) p.zArmed = true; else doGim(p, gimmick, tera, out);
        }
        // The enemy picks after the player's gimmick, so its scoring sees the changed types and
        // stats.
        int eSlot = pickEnemy(e, p);
        p.pend = p.mv[moveSlot];
        e.pend = e.mv[eSlot];

        // Focus Punch announces itself before either side moves, so a hit taken before it acts
        // makes it fail in preFail.
        for (Mon m : new Mon[]{p, e}) {
            if (key(m.pend).equals("focuspunch") && m.alive())
                msg(out, TbScreen.tr("bt_focus_tight", m.label()));
        }

        // True when the player moves first, by priority, then speed, then a coin flip.
        boolean playerFirst = order(p, p.mv[moveSlot], e, e.mv[eSlot]);
        if (playerFirst) {
            exec(p, ea(), moveSlot, out);
            // A successful pivot with the enemy still to act stops the turn here; the enemy slot
            // is kept in foePend and switchTo runs the enemy's move and the end of turn after the
            // player picks a replacement.
            if (pivot && e == ea() && e.alive()) { foePend = eSlot; record(out); return out; }

            // The enemy acts only if it is still the active one and alive and the player's active
            // battler is unchanged and alive; a phazing move can replace either of them.
            if (e == ea() && e.alive() && p == pa() && p.alive())
                exec(e, p, eSlot, out);
        } else {
            exec(e, p, eSlot, out);
            // Same guard for the player going second: a Roar or U-turn by the enemy may have
            // changed the active enemy, so ea() is read again.
            if (p == pa() && p.alive() && ea().alive())
                exec(p, ea(), moveSlot, out);
        }
        // End-of-turn effects, then settle sends in replacements for fainted enemies and detects a
        // win or loss.
        endTurn(out);
        finishTurn(out);
        record(out);
        return out;
    }

    /**
     * Clears the per-turn flags and the pending move for both active battlers.
     */
    private void newTurn(Mon p, Mon e) {
        for (Mon m : new Mon[]{p, e}) {
            m.hurtNow = false;
            m.movedNow = false;
            m.lastHitDmg = 0;
            m.lastHitCat = -1;
            m.lastHitKey = "";
            m.pend = null;
            m.talk = false;
        }
    }

    /**
     * Runs once per returned list, so each message is logged once; HIT events without a breakdown,
     * such as indirect damage, are not logged.
     */
    private void record(List<Ev> out) {
        for (Ev e : out) {
            if (e.type == MSG || e.type == LOG) {
                log.add(new Entry(turn, e.text, null));
            } else if (e.type == HIT) {
                if (e.calc != null)
                    log.add(new Entry(turn, "", e.calc));
            }
        }
    }

    /**
     * Player switch, voluntary or forced; forced means after a faint or a pivot.
     */
    List<Ev> switchTo(int idx, boolean forced) {
        List<Ev> out = new ArrayList<>();
        // Invalid targets (out of range, already active, fainted) return an empty list and change
        // nothing.
        if (over || idx < 0 || idx >= player.size() || idx == pAct || !player.get(idx).alive()) return out;
        Mon old = pa();
        pivot = false;
        if (old.alive()) {
            ev(out, BACK, old);
            msg(out, TbScreen.tr("bt_back", old.name));
            // Only a battler still alive leaves with leave() effects such as Regenerator; a
            // fainted one is simply replaced.
            leave(old, out);
        }
        pAct = idx;
        msg(out, TbScreen.tr("bt_go", pa().name));
        send(out, pa());
        // Baton Pass stages are applied before entry effects, so Sticky Web lowers the passed
        // speed stage.
        applyPass(pa(), out);
        enter(pa(), out);
        // A pending enemy slot means this switch finishes a turn that the player's pivot
        // interrupted.
        boolean cont = (foePend >= 0);

        // A forced switch after a faint costs no turn: the enemy does not act and only
        // replacements are settled.
        if (forced && !cont) settle(out);

        // A voluntary switch uses the player's turn, so the enemy picks and acts, or the
        // interrupted enemy action is resumed, and then the turn ends normally.
        if (!forced || cont) {
            int eSlot;
            if (cont) {
                eSlot = foePend;
                foePend = -1;
            } else {

                // New turn for a voluntary switch; a resumed pivot turn keeps its number.
                turn++;
                newTurn(pa(), ea());
                eSlot = pickEnemy(ea(), pa());
                ea().pend = ea().mv[eSlot];
            }
            Mon e = ea();
            if (pa().alive() && e.alive()) {
                // The enemy attacks the battler that just came in.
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
        // eAct advances and wraps around, so any living enemy is found whatever its index.
        while (!over && !ea().alive()) {
            // No enemy left alive ends the battle as a win; END event a = 1.
            if (alive(enemies) == 0) {
                over = true;
                won = true;
                msg(out, TbScreen.tr("bt_win"));
                Ev e = new Ev(END);
                e.a = 1;
                out.add(e);
                return;
            }
            while (!enemies.get(eAct).alive()) eAct = (eAct + 1) % enemies.size();
            // The replacement's entry effects run before the loop checks again, so if hazards
            // faint it at once another enemy is sent in.
            send(out, ea());
            msg(out, TbScreen.tr("bt_enemy_send", ea().name));
            enter(ea(), out);
        }
        // No player battler alive ends the battle as a loss; END event a = 0.
        if (!over && alive(player) == 0) {
            over = true;
            won = false;
            msg(out, TbScreen.tr("bt_lose"));
            Ev e = new Ev(END);
            e.a = 0;
            out.add(e);
        }
        // Forms are re-checked after replacements, since last-battler forms depend on how many
        // teammates remain.
        formAll(out);
    }

    private static double stageMult(int s) {
        // +2 gives 2.0, -2 gives 0.5, +6 gives 4.0 and -6 gives 0.25.
        return s >= 0 ? (2.0 + s) / 2.0 : 2.0 / (2.0 - s);
    }

    private double speed(Mon m) {
        // Effective Speed including stages, paralysis, abilities, Choice Scarf and a doubling
        // under Tailwind on the battler's side.
        return effStat(m, 5, m.stage[5], m.status, weather) * (tailwind[m.side()] > 0 ? 2.0 : 1.0);
    }

    /**
     * Uses the battler's current stats, ability, item and types.
     */
    double effStat(Mon m, int i, int stage, int status, int w) {
        return effStat(m.st, m.ability, m.item, m.types, i, stage, status, w);
    }

    static double effStat(int[] st, String ab, String it, String[] types, int i, int stage, int status, int w) {
        double v = st[i];
        // HP (index 0) is returned raw, with no stage or modifier.
        if (i == 0) return v;
        v *= MiniBattle.stageMult(stage);
        switch (i) {
            case 1:
                if (ab.equals("hugepower") || ab.equals("purepower")) v *= 2;
                // Guts boosts Attack under any status.
                if (ab.equals("guts") && status != 0) v *= 1.5;
                if (ab.equals("hustle")) v *= 1.5;
                if (it.equals("choiceband")) v *= 1.5;
                break;
            case 2:
                if (ab.equals("furcoat")) v *= 2;
                if (ab.equals("marvelscale") && status != 0) v *= 1.5;
                // Snow gives ice types 1.5× Defense; sand gives rock types 1.5× Sp. Def further
                // down.
                if (w == SNOW && MiniBattle.has(types, "ice")) v *= 1.5;
                break;
            case 3:
                if (it.equals("choicespecs")) v *= 1.5;
                break;
            case 4:
                if (it.equals("assaultvest")) v *= 1.5;
                if (w == SAND && MiniBattle.has(types, "rock")) v *= 1.5;
                if (ab.equals("icescales")) v *= 2;
                break;
            case 5:
                // Paralysis halves Speed unless Quick Feet, which instead multiplies it by 1.5
                // under any status.
                if (status == PAR && !"quickfeet".equals(ab)) v *= 0.5;
                if ("quickfeet".equals(ab) && status != 0) v *= 1.5;
                // Each speed ability doubles Speed only in its own weather.
                if (("swiftswim".equals(ab) && w == RAIN)
                        || ("chlorophyll".equals(ab) && w == SUN)
                        || ("sandrush".equals(ab) && w == SAND)
                        || ("slushrush".equals(ab) && w == SNOW)) v *= 2;
                if ("choicescarf".equals(it)) v *= 1.5;
                break;

        }
        return v;
    }

    /**
     * Prankster adds 1 to status moves only.
     */
    private int priority(Mon m, TbData.Mv mv) {
        int p = mv == null ? 0 : mv.pri;
        if (mv != null && "prankster".equals(m.ability) && "status".equals(mv.cat)) p++;

        return p;
    }

    /**
     * Example: 100 vs 80 Speed with the same priority lets the player go first, but under Trick
     * Room the enemy goes first; equal speeds flip a coin.
     */
    private boolean order(Mon p, TbData.Mv pm, Mon e, TbData.Mv em) {
        int a = priority(p, pm), b = priority(e, em);
        if (a != b) return a > b;
        double sp = speed(p), se = speed(e);
        if (sp != se) return trickRoom > 0 ? sp < se : sp > se;
        return rnd.nextBoolean();
    }

    /**
     * A move the enemy could legally select: pp (unless all are empty), the repeat and lock rules,
     * and Assault Vest.
     */
    private boolean aiOk(Mon e, int i) {
        if (e.pp[i] <= 0 && anyPp(e)) return false;
        if (repeatBlocked(e, i) || blockedMove(e, i)) return false;
        return !("assaultvest".equals(e.item) && "status".equals(e.mv[i].cat));
    }

    /**
     * Forced moves come first, then a Choice lock with pp; otherwise the enemy picks among allowed
     * slots.
     */
    private int pickEnemy(Mon e, Mon p) {
        if (e.charging != null) return e.chargeSlot;
        if (e.rampLeft > 0) return e.rampSlot;
        if (e.lock >= 0 && e.pp[e.lock] > 0) return e.lock;
        int[] ok = new int[4];
        int n = 0;
        for (int i = 0; i < e.nMv; i++) if (aiOk(e, i)) ok[n++] = i;

        // If nothing is allowed, every slot becomes a candidate so the enemy always acts.
        if (n == 0) for (int i = 0; i < e.nMv; i++) ok[n++] = i;
        if (n == 1) return ok[0];
        // A normal enemy picks uniformly at random from the candidates.
        if (!e.smart) return ok[rnd.nextInt(n)];
        int best = ok[0];
        double bv = -1;
        // A smart enemy keeps the highest score; ties keep the earlier slot.
        for (int j = 0; j < n; j++) {
            double v = score(e, p, e.mv[ok[j]]);
            if (v > bv) { bv = v; best = ok[j]; }
        }
        // One time in eight a smart enemy still picks at random.
        if (rnd.nextInt(8) == 0) return ok[rnd.nextInt(n)];
        return best;
    }

    /**
     * Heuristic value of a move for the enemy: damage as a share of the target's HP for attacks,
     * fixed values for status moves, near 0 for moves that would fail.
     */
    private double score(Mon e, Mon p, TbData.Mv m) {
        String k = key(m);
        // Moves that would fail score 0 or 0.01 so they are almost never chosen.
        if ((k.equals("fakeout") || k.equals("firstimpression")) && !e.firstTurn) return 0;
        if (k.equals("dreameater") && p.status != SLP) return 0;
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
                || (k.equals("auroraveil") && (weather != SNOW || aurora[e.side()] > 0))
                || (k.equals("safeguard") && safeguard[e.side()] > 0)
                || (k.equals("perishsong") && p.perish > 0)) return 0.01;

        // Sucker Punch scores low when the target's only move is a status move, since it would
        // fail.
        if (k.equals("suckerpunch") && "status".equals(p.mv[0].cat) && p.nMv == 1) return 0.05;

        if (!"status".equals(m.cat) && m.pow > 0) {
            float eff = effOf(m.type, p, e);
            if (eff == 0) return 0;
            // Damage at a mid roll of 0.925 without a crit; passing null skips the breakdown.
            int d = calc(e, p, m, "physical".equals(m.cat) ? 0 : 1, false, 0.925, null);
            // Example: 60 damage against 100 HP gives 0.6 + 0.1 = 0.7; a KO adds 0.6, and 90
            // accuracy scales the result by 0.9.
            double v = Math.min(1.5, (double) d / Math.max(1, p.hp)) + 0.1;
            if (d >= p.hp) v += 0.6;
            return v * (m.acc <= 0 ? 1.0 : m.acc / 100.0);
        }
        String sm = STATUSMV.get(k);
        if (sm != null) switch (sm) {
            case "par": case "brn": case "psn": case "tox": case "slp":
                // Status-inflicting moves are worth 0.55 only against a target without status.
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
                // High when Trick Room is off and the enemy is slower, or on and the enemy is not
                // slower (using it then ends Trick Room).
                return ((trickRoom == 0) == (speed(e) < speed(p))) ? 0.35 : 0.02;
            case "painsplit":
                // Pain Split scores high only when the enemy has less than a third of the target's
                // HP.
                return e.hp * 3 < p.hp ? 0.6 : 0.02;
            default:
                return 0.1;
        }
        // Healing scores 0.9 below half HP and almost nothing above.
        if (isHeal(k)) return e.hp * 2 < e.maxHp ? 0.9 : 0.02;
        if (k.equals("protect") || k.equals("detect")) return 0.1;
        // Other status moves are preferred while the enemy is above 70% HP.
        return e.hp * 10 > e.maxHp * 7 ? 0.3 : 0.1;
    }

    /**
     * Keys of self-healing moves; rest is also listed in STATUSMV, which statusMove checks first.
     */
    private static boolean isHeal(String k) {
        return k.equals("recover") || k.equals("roost") || k.equals("softboiled")
                || k.equals("slackoff") || k.equals("milkdrink") || k.equals("moonlight")
                || k.equals("morningsun") || k.equals("synthesis") || k.equals("shoreup")
                || k.equals("healorder") || k.equals("rest");
    }
    /**
     * Lowercases and drops dashes, spaces and underscores, so "Thunder Punch" becomes
     * "thunderpunch"; unlike norm it keeps a namespace and other punctuation.
     */
    private static String key(TbData.Mv m) {
        return m.id.toLowerCase(Locale.ROOT).replace("-", "").replace(" ", "").replace("_", "");
    }

    /**
     * Entry: resets volatile state, applies hazards, Healing Wish and entry abilities, then checks
     * forms.
     */
    private void enter(Mon m, List<Ev> out) {
        m.turnsOut = 0;
        m.lastKey = "";
        m.firstTurn = true;
        m.confused = 0;
        m.flinch = false;
        m.lock = -1;
        m.seeded = false;
        m.protect = false;
        m.resetTurns();
        int s = m.side();
        boolean boots = "heavydutyboots".equals(m.item);
        // Flying types, Levitate and Air Balloon holders ignore Spikes, Toxic Spikes and Sticky
        // Web; Heavy-Duty Boots ignore every hazard.
        boolean grounded = !m.isType("flying") && !"levitate".equals(m.ability) && !"airballoon".equals(m.item);
        // 入场陷阱
        if (!boots && rocks[s]) {
            // Stealth Rock deals max HP / 8 times the rock effectiveness: 160 max HP with a 2×
            // weakness takes 40.
            int d = Math.max(1, (int) (m.maxHp * TbData.mult("rock", m.types) / 8f));
            indirect(m, d, "rocks", "bt_rocks_hurt", out, null);
        }
        if (!boots && grounded && spikes[s] > 0 && m.alive()) {
            // One, two and three Spikes layers deal 1/8, 1/6 and 1/4 of max HP.
            int d = Math.max(1, m.maxHp / (spikes[s] == 1 ? 8 : spikes[s] == 2 ? 6 : 4));
            indirect(m, d, "spikes", "bt_spikes_hurt", out, null);
        }
        if (!boots && grounded && m.alive()) {
            if (tspikes[s] > 0) {
                // A grounded poison type removes Toxic Spikes from its side; a steel type is
                // unaffected; any other grounded battler is poisoned, badly with two layers.
                if (m.isType("poison")) {
                    tspikes[s] = 0;
                    Ev h = new Ev(HAZARD); h.a = s; h.b = 0; out.add(h);              // 毒系上场吸收毒菱
                    msg(out, TbScreen.tr("bt_hz_clear"));
                }
                else if (!m.isType("steel")) inflict(null, m, tspikes[s] >= 2 ? 4 : 3, true, out);
            }
            if (web[s]) {
                msg(out, TbScreen.tr("bt_web_hit", m.label()));
                // The Sticky Web drop counts as coming from a foe, so Clear Body and similar
                // abilities block it.
                stage(m, 5, -1, out, true);
            }
        }
        // A battler fainted by hazards gets no Healing Wish or entry ability.
        if (!m.alive()) return;
        // 援助许愿：上场时回满并解除异常
        if (hwish[s]) {
            // Healing Wish restores full HP and clears status, and is used up by this entry.
            hwish[s] = false; m.status = 0;
            msg(out, TbScreen.tr("bt_hwish", m.label()));
            healQuiet(m, m.maxHp - m.hp, null, out);
        }
        // 特性登场弹
        Mon f = foe(m);
        // Entry abilities: Intimidate lowers the foe's Attack unless its ability blocks it, and
        // the four weather abilities set their weather.
        switch (m.ability) {
            case "intimidate" -> {
                if (f.alive()) {
                    popup(m, out);
                    msg(out, TbScreen.tr("bt_intimidate", m.label(), f.label()));
                    String fa = f.ability;
                    // Abilities that stop Intimidate, each shown with a popup.
                    if (fa.equals("innerfocus") || fa.equals("oblivious") || fa.equals("owntempo")
                            || fa.equals("scrappy") || fa.equals("clearbody") || fa.equals("whitesmoke")
                            || fa.equals("fullmetalbody") || fa.equals("hypercutter")) {
                        popup(f, out); msg(out, TbScreen.tr("bt_ab_blocks", f.label()));        // 免疫威吓的特性
                    } else {
                        stage(f, 1, -1, out, true);
                    }
                }
            }
            // Weather abilities go through setWeather, which does nothing if that weather is
            // already active.
            case "drought" -> setWeather(SUN, m, out);
            case "drizzle" -> setWeather(RAIN, m, out);
            case "sandstream" -> setWeather(SAND, m, out);
            case "snowwarning" -> setWeather(SNOW, m, out);
            default -> { }
        }
        // Forms that depend on weather, HP or team size are checked once entry effects are done.
        formRules(m, out);
    }

    private void leave(Mon m, List<Ev> out) {
        // 离场：清能力阶级与临时标记，触发离场特性
        for (int i = 0; i < 8; i++) m.stage[i] = 0;
        // Confusion, flinch, Choice lock, Leech Seed, Focus Energy and an armed Z-move end when
        // leaving.
        m.confused = 0; m.flinch = false; m.lock = -1; m.seeded = false; m.focus = false;
        m.zArmed = false; m.resetTurns();
        m.resetField();
        // Dynamax ends when the battler leaves, restoring its HP scale.
        if (m.dynTurns > 0) dynaEnd(m, out);
        // Palafin leaving while still alive and not in a hero form is marked to change on its next
        // form check.
        if (m.alive() && m.form != null && norm(m.sp).equals("palafin") && !fnorm(m.form).contains("hero")) {
            m.pendingForm = "hero"; }            // 海豚侠离场后切换为英雄形态
        if (m.alive()) {
            // Regenerator restores a third of max HP on leaving, capped at max; Natural Cure
            // clears status.
            if ("regenerator".equals(m.ability)) m.hp = Math.min(m.maxHp, m.hp + m.maxHp / 3);
            if ("naturalcure".equals(m.ability)) m.status = 0;
        }
    }

    private void setWeather(int w, Mon src, List<Ev> out) {
        // Setting the current weather again changes nothing and does not reset the turn count.
        if (weather == w) return;
        weather = w; weatherTurns = 5;
        if (src != null) popup(src, out);
        Ev e = new Ev(WEATHER); e.a = w; out.add(e);
        // A weather move passes src = null, so only ability-set weather shows a popup.
        msg(out, TbScreen.tr(w == SUN ? "bt_w_sun" : w == RAIN ? "bt_w_rain" : w == SAND ? "bt_w_sand" : "bt_w_snow"));
        formAll(out);                                  // 天气变化后重评形态
    }

    // ---------- 单回合执行 ----------
    private boolean canAct(Mon a, List<Ev> out) {
        // Checks run in order flinch, sleep, freeze, confusion, paralysis; the first one that
        // stops the battler ends the check.
        if (a.flinch) {
            a.flinch = false; Ev c = ev(out, CANT, a); c.a = 4;
            msg(out, TbScreen.tr("bt_flinched", a.label()));
            return false;
        }
        // Inside Sleep Talk's nested move the sleep check is skipped and the counter is not
        // lowered again.
        if (a.status == SLP && a.talk) { /* 梦话/打鼾：睡中行动免判 */ }
        else if (a.status == SLP) {
            // Example: slpTurns 2 — the first attempt lowers it to 1 and the battler stays asleep;
            // the second lowers it to 0 and it wakes and acts that same turn.
            a.slpTurns--;
            // Choosing Sleep Talk or Snore lets a sleeping battler act without waking.
            boolean talk = a.talk || (a.pend != null && (key(a.pend).equals("sleeptalk") || key(a.pend).equals("snore")));
            // Insomnia wakes the battler on its next attempt.
            if (a.slpTurns > 0 && !"insomnia".equals(a.ability)) {
                if (!talk) {
                    Ev c = ev(out, CANT, a); c.a = 2; msg(out, TbScreen.tr("bt_asleep", a.label()));
                    return false;
                }
            } else {
                cure(a, SLP, "bt_wokeup", out);
            }
        }
        if (a.status == FRZ) {
            // Each attempt has a 1 in 5 chance to thaw; a thawed battler acts that turn.
            if (rnd.nextInt(5) != 0) {
                Ev c = ev(out, CANT, a); c.a = 3; msg(out, TbScreen.tr("bt_frozen", a.label())); return false;
            }
            cure(a, FRZ, "bt_thawed", out);
        }
        if (a.confused > 0) {
            // The counter is lowered before the check: at 2 the battler has one confused action,
            // and the next attempt ends confusion and acts normally.
            a.confused--;
            if (a.confused == 0) {
                Ev c = ev(out, CURE, a); c.a = 7; msg(out, TbScreen.tr("bt_conf_end", a.label()));
            } else {
                msg(out, TbScreen.tr("bt_is_conf", a.label()));
                // One chance in three of hitting itself instead of acting.
                if (rnd.nextInt(3) == 0) {
                    // 混乱自伤：威力40、无暴击
                    double A = a.st[1]*stageMult(a.stage[1]), D = Math.max(1, a.st[2]*stageMult(a.stage[2]));
                    // Self-hit uses power 40, the battler's own Attack and Defense with stages, no
                    // crit, no type and a 0.85–1.0 roll.
                    int dmg = Math.max(1, (int)(((2d*a.lv/5+2)*40*A/D/50+2)*(0.85+rnd.nextDouble()*0.15)));
                    Ev c = ev(out, CANT, a); c.a = 5; msg(out, TbScreen.tr("bt_hurt_conf", a.label()));
                    { Ev h = ev(out, HIT, a); dmg = Math.min(dmg, a.hp); h.a = a.hp; h.b = a.hp-dmg; h.cat = 3; h.text = "conf"; }
                    a.hp -= dmg; a.taken += dmg;
                    if (!a.alive()) faint(a, null, out);
                    return false;
                }
            }
        }
        // Paralysis stops the action one time in four.
        if (a.status == PAR && rnd.nextInt(4) == 0) {
            Ev c = ev(out, CANT, a); c.a = 1; msg(out, TbScreen.tr("bt_fullpar", a.label())); return false;
        }
        return true;
    }

    private void exec(Mon atk, Mon def, int slot, List<Ev> out){
        // Every action is followed by a form pass, since HP, weather or abilities may have
        // changed.
        exec0(atk, def, slot, out);
        formAll(out);                  // 招式结算后重评形态
    }
    private void exec0(Mon atk, Mon def, int slot, List<Ev> out) {
        // sawFail is cleared so only failures of this action count toward failedLast.
        sawFail = false;
        boolean before = atk.movedNow;
        exec1(atk, def, slot, out);
        // An action that did not move or showed a failure message counts as failed, and chained
        // moves restart.
        atk.failedLast = !atk.movedNow || sawFail;
        if (atk.failedLast)
            atk.chainKey = "";
        // Rampage fatigue confuses for 2 to 5 counts, unless the user fainted or is already
        // confused.
        if (atk.rampFatigue) {
            atk.rampFatigue = false;
            if (atk.alive() && atk.confused == 0) {
                atk.confused = 2 + rnd.nextInt(4);
                Ev e = ev(out, STATUS, atk); e.a = 7;
                msg(out, TbScreen.tr("bt_fatigue", atk.label()));
            }
        }
    }

    // =======================================================================
    // Move execution
    // =======================================================================

    private void exec1(Mon atk, Mon def, int slot, List<Ev> out) {
        // A fainted attacker does nothing.
        if (!atk.alive()) return;
        // Enemies with a stored gimmick use it right before their first action.
        activate(atk, out);
        // A battler that cannot act loses any charge, semi-invulnerable state, recharge or rampage
        // in progress.
        if (!canAct(atk, out)) { atk.firstTurn = false; atk.charging = null; atk.semi = ""; atk.recharge = false; atk.rampLeft = 0; return; }
        // A recharge turn is spent without using a move.
        if (atk.recharge) { atk.recharge = false; atk.firstTurn = false; msg(out, TbScreen.tr("bt_recharge", atk.label())); return; }
        // movedNow marks that this battler has acted, for moves such as Payback and Sucker Punch
        // used later in the turn.
        atk.movedNow = true;
        // Destiny Bond lasts only until the user's next action.
        atk.destiny = false;

        // cont marks a forced continuation (second turn of a charge move or a rampage turn), which
        // skips pp, restrictions and the charge start.
        boolean cont = atk.charging != null;
        if (cont) { slot = atk.chargeSlot; atk.charging = null; atk.semi = ""; }
        else if (atk.rampLeft > 0) {
            // Each rampage turn lowers rampLeft; the last one sets rampFatigue, which exec0 turns
            // into confusion.
            slot = atk.rampSlot; cont = true;
            if (--atk.rampLeft == 0) atk.rampFatigue = true;
        } else if (atk.encore > 0 && atk.encoreSlot >= 0 && atk.pp[atk.encoreSlot] > 0 && !atk.talk) slot = atk.encoreSlot;
        // Weather Ball is reshaped first, then Tera Blast, each as a copy when it applies.
        TbData.Mv mo = tweak(atk, weatherBall(atk.mv[slot], weather));
        // Taunt, Disable and Torment only stop newly chosen moves, not continuations or Sleep
        // Talk's pick.
        if (!cont && !atk.talk) {
            String bk = key(mo);
            if (atk.taunt > 0 && "status".equals(mo.cat)) { atk.firstTurn = false; failMsg(out, "bt_taunt_block", atk.label(), mo.name); return; }
            if (atk.disable > 0 && slot == atk.disableSlot) { atk.firstTurn = false; failMsg(out, "bt_disable_block", atk.label(), mo.name); return; }
            if (atk.torment && bk.equals(atk.lastKey)) { atk.firstTurn = false; failMsg(out, "bt_torment_block", atk.label(), mo.name); return; }
        }
        // pp is spent only for a freshly chosen move; the usage counter is raised whether or not
        // pp remained.
        if (!cont && !atk.talk && atk.pp[slot] > 0) atk.pp[slot]--;
        if (!cont && !atk.talk) atk.used[slot]++;
        // Any Choice item locks the battler into the slot it just used.
        if (atk.item.startsWith("choice")) atk.lock = slot;

        // Category codes: 0 physical, 1 special, 2 status.
        int cat = "physical".equals(mo.cat) ? 0 : "special".equals(mo.cat) ? 1 : 2;
        String k = key(mo);
        // An enemy with an unused Z gimmick uses it on its first damaging move with normal damage;
        // the player needs zArmed. Fixed-damage moves never become Z-moves.
        boolean z = (atk.gim == 3 && !atk.gimUsed || atk.zArmed) && cat != 2 && mo.pow > 0
                && specialFixed(k, atk, def) < 0;
        // While Dynamaxed, damaging moves become Max moves.
        boolean mx = atk.dynTurns > 0 && cat != 2 && specialFixed(k, atk, def) < 0;
        // The arming is used up even if the move turns out not to qualify.
        atk.zArmed = false;
        // Z and Max moves leave lastKey empty, so Torment, Encore and Disable cannot target them.
        atk.lastKey = (z || mx) ? "" : k;
        // Example: Rollout used on three turns in a row gives chain 0, 1, 2; any other move in
        // between restarts at 0.
        atk.chain = k.equals(atk.chainKey) ? atk.chain + 1 : 0;
        atk.chainKey = k;
        // Only fresh uses count for Last Resort.
        if (!cont) atk.usedKeys.add(k);
        // A Z-move spends the battler's gimmick and sends a GIMMICK event with the move type.
        if (z) {
            atk.gimUsed = true;
            Ev g = ev(out, GIMMICK, atk); g.a = 3; g.text = mo.type;
            msg(out, TbScreen.tr("bt_g_z", atk.label(), mo.name));
        } else if (mx) {
            msg(out, TbScreen.tr("bt_g_maxuse", atk.label(), mo.name));
        } else msg(out, TbScreen.tr("bt_used", atk.label(), mo.name));
        // Stance Change switches to the blade form for any damaging move and back for King's
        // Shield.
        if (atk.ability.equals("stancechange") && atk.form != null) {
            if (cat != 2) toggleForm(atk, "blade", true, true, false, out);
            else if (k.equals("kingsshield")) toggleForm(atk, "blade", false, true, false, out);
        }
        // A charge move normally spends this turn charging and hits on the next.
        if (!cont && CHARGE.contains(k) && !cont) {
            // Sun skips the charge for Solar Beam and Solar Blade; an unused Power Herb skips it
            // for any charge move and is used up.
            boolean sun = (k.equals("solarbeam") || k.equals("solarblade")) && weather == SUN;
            boolean herb = "powerherb".equals(atk.item) && !atk.itemUsed;
            if (sun || herb) {
                if (sun) msg(out, TbScreen.tr("bt_charge_sun", atk.label()));
                else { atk.itemUsed = true; itemPop(atk, out); msg(out, TbScreen.tr("bt_charge_herb", atk.label())); }
            } else {
                // Dig, Fly, Bounce, Dive and the ghost moves also leave the user semi-invulnerable
                // until it acts again.
                atk.charging = k; atk.chargeSlot = slot; atk.semi = SEMI.getOrDefault(k, "");
                atk.protectRun = 0; atk.firstTurn = false;
                // The charge message key comes from the semi state, e.g. "bt_charge_fly".
                msg(out, TbScreen.tr(atk.semi.isEmpty() ? "bt_charge" : "bt_charge_" + atk.semi, atk.label()));
                return;
            }
        }
        // USE event for the screen: mover, target, type, category and the move key.
        Ev use = new Ev(USE); use.mon = atk; use.target = def; use.moveType = mo.type; use.cat = cat; use.text = k;
        // a is 0 for status moves aimed at the user, 1 for everything else; b is fxOf's effect
        // group for status moves.
        use.a = (cat == 2 && !foeStatus(k)) ? 0 : 1; use.b = cat == 2 ? fxOf(k) : 0;

        // Status moves: semi-invulnerable and substitute checks for those aimed at the foe, the
        // Protect family, then statusMove.
        if (cat == 2) {
            out.add(use);
            // A semi-invulnerable target avoids every foe-targeting status move, with no
            // exceptions.
            if (foeStatus(k) && !def.semi.isEmpty()) { failMsg(out, "bt_avoid", def.label()); atk.firstTurn = false; return; }
            // A substitute blocks foe-targeting status moves unless they are sound moves or the
            // user has Infiltrator.
            if (foeStatus(k) && def.sub > 0 && !SOUND.contains(k) && !"infiltrator".equals(atk.ability)) { failMsg(out, "bt_but_failed"); atk.firstTurn = false; return; }
            if (k.equals("protect") || k.equals("detect") || k.equals("kingsshield") || k.equals("spikyshield")
                    || k.equals("banefulbunker") || k.equals("obstruct") || k.equals("silktrap") || k.equals("endure")) {
                // Success chance is 1 / 3^n with n = consecutive uses so far, capped at 4: the
                // second in a row succeeds 1 in 3, the fifth and later 1 in 81; a failure resets
                // the run.
                int need = atk.protectRun;
                if (need > 0 && rnd.nextInt((int) Math.pow(3, Math.min(need, 4))) != 0) { atk.protectRun = 0; msg(out, TbScreen.tr("bt_but_failed")); sawFail = true; }
                else {
                    if (k.equals("endure")) { atk.endure = true; atk.protectRun++; msg(out, TbScreen.tr("bt_endure_up", atk.label())); }
                    else { atk.protect = true; atk.protectRun++; msg(out, TbScreen.tr("bt_protect_up", atk.label())); }
                }
                atk.firstTurn = false;
                return;
            }
            // Any other move breaks a Protect run.
            atk.protectRun = 0;
            statusMove(atk, def, mo, k, slot, out);
            atk.firstTurn = false;
            return;
        }
        // A damaging move also breaks the Protect run.
        atk.protectRun = 0;

        // Fake Out and First Impression work only on the user's first action after entering.
        if ((k.equals("fakeout") || k.equals("firstimpression")) && !atk.firstTurn) {
            out.add(use); msg(out, TbScreen.tr("bt_but_failed")); atk.firstTurn = false; return;
        }
        if (k.equals("dreameater") && def.status != SLP) {
            out.add(use); atk.firstTurn = false; msg(out, TbScreen.tr("bt_but_failed")); return;
        }
        // Every path below counts as the battler's first action having happened.
        atk.firstTurn = false;

        // Future Sight is stored for the target's side with a timer of 3; endTurn lowers it the
        // same turn, so it lands at the end of the turn two turns later, e.g. set on turn 5, hits
        // at the end of turn 7.
        if (k.equals("futuresight") || k.equals("doomdesire")) {
            out.add(use);
            int fs = def.side();
            // Only one delayed attack per target side at a time.
            if (futureT[fs] > 0) failMsg(out, "bt_but_failed");
            else { futureT[fs] = 3; futureSrc[fs] = atk; futureMv[fs] = mo; msg(out, TbScreen.tr("bt_future_made", atk.label())); }
            return;
        }
        // Move-specific failure checks (Sucker Punch, Focus Punch, Counter, Last Resort, etc.) run
        // before Protect.
        if (preFail(atk, def, k, use, out)) return;
        // Protect stops every damaging move here.
        if (def.protect) { out.add(use); failMsg(out, "bt_protect", def.label()); return; }
        // A semi-invulnerable target is hit only by hitsSemi's moves, or by anything when either
        // side has No Guard.
        if (!def.semi.isEmpty() && !hitsSemi(k, def.semi) && !"noguard".equals(atk.ability) && !"noguard".equals(def.ability)) {
            out.add(use); atk.misses++; atk.mvMiss[slot]++; failMsg(out, "bt_avoid", def.label()); return;
        }
        // One-hit KO accuracy is 30 plus the level gap, at least 1: level 60 against 50 gives 40.
        int acc = OHKO.contains(k) ? Math.max(1, 30 + atk.lv - def.lv) : mo.acc;
        // Moves with accuracy 0 or less never miss.
        if (acc > 0) {
            double a = acc;
            // Thunder and Hurricane drop to 50 in sun before the other factors apply.
            if (weather == SUN && (k.equals("thunder") || k.equals("hurricane"))) a = 50;
            // Compound Eyes ×1.3; Hustle lowers physical accuracy to 80%.
            if ("compoundeyes".equals(atk.ability)) a *= 1.3;
            if ("hustle".equals(atk.ability) && cat == 0) a *= 0.8;
            // Accuracy and evasion stages scale the chance as in accMult.
            a *= accMult(atk, def);
            // No Guard on either side and Thunder, Hurricane or Blizzard in their weather set a
            // value above 100, a certain hit.
            if ("noguard".equals(atk.ability) || "noguard".equals(def.ability)) a = 101;
            if ((weather == RAIN && (k.equals("thunder") || k.equals("hurricane"))) || (weather == SNOW && k.equals("blizzard"))) a = 101;
            if (weather == SAND && "sandveil0".equals(def.ability)) a *= 0.8;
            // nextInt(100) is 0..99, so an accuracy of 85 hits 85 times in 100.
            if (rnd.nextInt(100) >= a) {
                out.add(use); atk.misses++; atk.mvMiss[slot]++; failMsg(out, "bt_missed", atk.label()); return;
            }
        }
        // The USE event is added here for a move that got past every failure and accuracy check.
        out.add(use);

        // Defender ability as seen by this attacker, "" under Mold Breaker.
        String dab = abOf(def, atk);
        // Effectiveness from the raw move type; calc recomputes it after -ate abilities and its
        // value replaces this one for the hits.
        float eff = effMove(k, mo.type, def, atk);
        // Ground moves against an Air Balloon or Levitate holder stop here, before the type chart.
        boolean ground = mo.type.equals("ground");
        // Air Balloon and Levitate stop ground moves before the type chart; a flying type falls
        // through to the chart, which handles it.
        if (ground && "airballoon".equals(def.item) && !def.isType("flying")) {
            itemPop(def, out); msg(out, TbScreen.tr("bt_balloon", def.label()));
            atk.mvImm[slot]++; atk.immuneHits++; return;
        }
        if (ground && "levitate".equals(dab) && !def.isType("flying")) {
            popup(def, out); msg(out, TbScreen.tr("bt_immune_ab", def.label()));
            atk.mvImm[slot]++; atk.immuneHits++; return;
        }
        // Absorbing abilities cancel the hit and heal or boost the defender.
        if (absorb(atk, def, mo, dab, out)) { atk.mvImm[slot]++; atk.immuneHits++; return; }
        // Wonder Guard lets only super-effective hits through.
        if ("wonderguard".equals(dab) && eff <= 1) { popup(def, out); msg(out, TbScreen.tr("bt_immune_ab", def.label())); atk.mvImm[slot]++; atk.immuneHits++; return; }
        // Type immunity (effectiveness 0).
        if (eff == 0) { failMsg(out, "bt_immune", def.label()); atk.mvImm[slot]++; atk.immuneHits++; return; }
        // Sturdy blocks one-hit KO moves outright.
        if (OHKO.contains(k) && "sturdy".equals(dab)) { popup(def, out); failMsg(out, "bt_immune_ab", def.label()); atk.mvImm[slot]++; atk.immuneHits++; return; }
        // Endeavor fails when the target's HP is not above the user's.
        if (k.equals("endeavor") && def.hp <= atk.hp) { out.add(use); failMsg(out, "bt_but_failed"); return; }
        // Moves with unmodelled power still run, with their listed power, and are noted in unsim.
        if (UNSIMDMG.contains(k)) unsim.add(atk.name + ": " + mo.name);

        // Brick Break and its relatives remove the target side's Reflect, Light Screen and Aurora
        // Veil before damage, so the hit is not halved.
        if ((k.equals("brickbreak") || k.equals("psychicfangs") || k.equals("ragingbull"))) {
            int ds0 = def.side();
            if (reflect[ds0] > 0) { reflect[ds0] = 0; Ev se = new Ev(SCREEN); se.a = ds0; se.b = 3; out.add(se); msg(out, TbScreen.tr("bt_screens_broke")); }
            if (lscreen[ds0] > 0) { lscreen[ds0] = 0; Ev se = new Ev(SCREEN); se.a = ds0; se.b = 4; out.add(se); msg(out, TbScreen.tr("bt_screens_broke")); }
            if (aurora[ds0] > 0) { aurora[ds0] = 0; msg(out, TbScreen.tr("bt_screens_broke")); }
        }
        // Hit count: 2–5 for MULTI25 (5 with Skill Link), fixed 2 or 3 for the other lists, 10 for
        // Population Bomb.
        int hits = MULTI25.contains(k) ? ("skilllink".equals(atk.ability) ? 5 : pickHits())
                : MULTI2.contains(k) ? 2 : MULTI3.contains(k) ? 3 : k.equals("populationbomb") ? 10 : 1;
        // total sums damage dealt to HP; done counts hits that connected, substitute hits
        // included.
        int total = 0, done = 0; boolean anyCrit = false;
        // Hitting stops as soon as either side faints.
        for (int h = 0; h < hits && def.alive() && atk.alive(); h++) {
            curHit = h;
            // Later hits of Triple Kick, Triple Axel and Population Bomb roll accuracy again
            // against the base accuracy; a miss ends the move.
            if (h > 0 && PERHIT.contains(k) && !"skilllink".equals(atk.ability)) {
                if (rnd.nextInt(100) >= Math.max(1, acc)) break;
            }
            // Each hit rolls its own crit.
            boolean crit = critRoll(atk, k, mo); if (crit) anyCrit = true;
            // A value of 0 or more is fixed damage; -1 means the normal formula.
            int dmg = specialFixed(k, atk, def);
            Calc cl = new Calc(); cl.zMove = z; cl.maxMove = mx;
            // Normal damage with a 0.85–1.0 roll; eff is taken from the breakdown, so a type
            // changed by an -ate ability decides the messages below.
            if (dmg < 0) { dmg = calc(atk, def, mo, cat, crit, 0.85 + rnd.nextDouble() * 0.15, cl); eff = cl.eff; }
            else { cl.atk = atk; cl.def = def; cl.move = mo.name; cl.type = mo.type; cl.cat = cat; cl.fixed = true; cl.lv = atk.lv; cl.turn = turn; cl.hpBefore = def.hp; cl.hpMax = def.maxHp; cl.eff = eff; cl.critMax = dmg; cl.max = dmg; cl.min = dmg; }
            // raw keeps the damage before shields, Endure or caps.
            cl.raw = dmg;
            if (def.shield && dmg > 0 && (dab.equals("disguise") || (dab.equals("iceface") && cat == 0))) {
                // Disguise / Ice Face block the hit: no damage lands on the mon.
                def.shield = false; popup(def, out); cl.dmg = 0; cl.note = L("bt_m_shield", abn(def));
                Ev hit = new Ev(HIT); hit.calc = cl; hit.mon = def; hit.target = atk; hit.a = def.hp; hit.b = def.hp; hit.eff = eff; hit.moveType = mo.type; hit.cat = cat; hit.c = 1; out.add(hit);
                msg(out, L("bt_shield_block", def.label()));
                TbData.Form bf = findForm(def, dab.equals("disguise") ? "busted" : "noice");
                if (bf != null) changeForm(def, bf, false, out);
                if (dab.equals("disguise")) indirect(def, Math.max(1, def.maxHp / 8), "disguise", "", out, null);
                // When the very first hit was absorbed by the shield, its crit is not announced.
                if (done == 0) anyCrit = false;
            } else if (def.sub > 0 && dmg > 0 && !SOUND.contains(k) && !"infiltrator".equals(atk.ability)) {
                // The substitute takes the hit instead of the mon.
                def.sub -= Math.min(dmg, def.sub); cl.dmg = 0; cl.note = L("bt_m_sub");
                Ev hit = new Ev(HIT); hit.calc = cl; hit.mon = def; hit.target = atk; hit.a = def.hp; hit.b = def.hp; hit.eff = eff; hit.moveType = mo.type; hit.cat = cat; hit.c = 1; out.add(hit);
                // A substitute hit still counts toward done, so multi-hit and rampage logic see a
                // connected hit.
                msg(out, def.sub > 0 ? TbScreen.tr("bt_sub_hit") : TbScreen.tr("bt_sub_gone", def.label())); done++;
            } else {
                boolean saved = false;
                // Endure, Sturdy and Focus Sash leave 1 HP; Sturdy and Sash work only when the
                // target was at full HP.
                if (def.endure && dmg >= def.hp) { dmg = def.hp - 1; saved = true; cl.note = TbScreen.tr("bt_m_endure"); }
                else if (dmg >= def.hp && def.hp == def.maxHp) {
                    if ("sturdy".equals(dab)) { popup(def, out); dmg = def.hp - 1; saved = true; cl.note = TbScreen.tr("bt_m_sturdy"); }
                    else if ("focussash".equals(def.item) && !def.itemUsed) { def.itemUsed = true; itemPop(def, out); dmg = def.hp - 1; saved = true; cl.note = TbScreen.tr("bt_m_sash"); }
                }
                // Damage is capped at the remaining HP so HP never goes below 0 and statistics
                // count only HP actually lost.
                dmg = Math.min(dmg, def.hp);
                cl.dmg = dmg;
                // HIT event shows HP before and after this hit.
                Ev hit = new Ev(HIT); hit.calc = cl; hit.mon = def; hit.target = atk; hit.a = def.hp; hit.b = def.hp - dmg; hit.eff = eff; hit.crit = crit; hit.moveType = mo.type; hit.cat = cat;
                def.hp -= dmg; out.add(hit);
                // Only real damage sets the per-turn hit record used by Counter, Assurance and
                // Rage Fist.
                if (dmg > 0) { def.hurtNow = true; def.lastHitDmg = dmg; def.lastHitCat = cat; def.lastHitKey = k; def.hitsTaken++; }
                total += dmg; done++;
                atk.dealt += dmg; def.taken += dmg; atk.mvDmg[slot] += dmg; atk.mvHit[slot] = true;
                if (saved) msg(out, TbScreen.tr("bt_endured", def.label()));
                // Berries, contact effects and secondary effects apply only while the target is
                // still standing.
                if (def.alive()) afterHit(atk, def, mo, k, cat, eff, dmg, out);
            }
        }
        // curHit returns to 0 so later single-hit power rules see the first-hit value.
        curHit = 0;
        if (OHKO.contains(k) && total > 0 && !def.alive()) msg(out, TbScreen.tr("bt_ohko"));
        // One crit message per move, however many hits were crits.
        if (anyCrit) { atk.critHits++; msg(out, TbScreen.tr("bt_crit")); }
        // Effectiveness messages use the value from the last calculated hit.
        if (eff > 1) { atk.superHits++; atk.mvSE[slot]++; msg(out, TbScreen.tr("bt_super")); }
        else if (eff < 1) { atk.resistHits++; atk.mvRes[slot]++; msg(out, TbScreen.tr("bt_resist")); }
        // The hit count is shown only for two or more connected hits.
        if (done > 1) msg(out, TbScreen.tr("bt_nhits", done));
        if (!def.alive()) faint(def, atk, out);

        // Recoil, drain, item damage and user stat changes need damage to the target's HP; a hit
        // that only broke a substitute does not trigger them.
        if (total > 0) {
            // Life Orb costs a tenth of max HP per damaging move, not per hit.
            if ("lifeorb".equals(atk.item) && atk.alive()) indirect(atk, Math.max(1, atk.maxHp / 10), "lifeorb", "bt_lifeorb", out, null);
            switch (k) {
                // Draining moves heal half the total dealt: 90 damage heals 45.
                case "gigadrain", "megadrain", "absorb", "drainpunch", "drainingkiss", "hornleech", "leechlife", "paraboliclove", "dreameater", "oblivionwing", "matchagotcha" ->
                    heal(atk, Math.max(1, total / 2), "bt_drain", out);
                // One-third recoil of the total dealt; Head Smash takes half, Take Down and
                // Submission a quarter.
                case "doubleedge", "bravebird", "flareblitz", "woodhammer", "wildcharge", "volttackle", "headcharge", "wavecrash" ->
                    indirect(atk, Math.max(1, total / 3), "recoil", "bt_recoil", out, null);
                case "headsmash" -> indirect(atk, Math.max(1, total / 2), "recoil", "bt_recoil", out, null);
                // These moves cost half the user's max HP, whatever damage was dealt.
                case "mindblown", "steelbeam", "chloroblast" -> indirect(atk, Math.max(1, atk.maxHp / 2), "recoil", "bt_recoil", out, null);
                // Final Gambit and the self-destructing moves faint the user through indirect
                // damage, which Magic Guard does not prevent for the "boom" cause.
                case "finalgambit" -> { if (atk.alive()) indirect(atk, atk.hp, "boom", "", out, null); }
                case "takedown", "submission" -> indirect(atk, Math.max(1, total / 4), "recoil", "bt_recoil", out, null);
                case "explosion", "selfdestruct", "mistyexplosion" -> { if (atk.alive()) indirect(atk, atk.hp, "boom", "bt_boom", out, null); }
                // Rapid Spin and Mortal Spin clear hazards on the user's side.
                case "rapidspin", "mortalspin" -> clearHazards(atk, out);
                default -> {}
            }
            // User-side stat changes from SEC ("u" tags); the target-side tags were handled in
            // afterHit.
            String s = SEC.get(k);
            if (s != null && atk.alive()) for (String t : s.split(";")) {
                // Strips the leading "u" so p holds stat, stages and chance.
                if (!t.startsWith("u")) continue;
                String[] p = t.substring(1).split(":");
                int chance = Integer.parseInt(p[2]);
                // With the target fainted only guaranteed (100%) user changes still apply.
                if ((def.alive() || chance == 100) && rnd.nextInt(100) < chance)
                    stage(atk, Integer.parseInt(p[0]), Integer.parseInt(p[1]), out);
            }
        }
        // Item theft, status cures, type loss, forced switches and pivots follow a damaging hit.
        if (total > 0) ruleAfter(atk, def, k, out);
        // Recharge, binding and rampage start on any connected hit, substitute hits included.
        if (done > 0) {
            if (RECHARGE.contains(k) && atk.alive()) atk.recharge = true;
            if (BIND.contains(k) && def.alive() && def.bound == 0) {
                def.bound = 4 + rnd.nextInt(2); def.boundBy = mo.name;
                msg(out, TbScreen.tr("bt_bound", def.label(), mo.name));
            }
            // A fresh rampage locks the slot for one or two more turns; continuation turns never
            // restart it.
            if (RAMPAGE.contains(k) && !cont && atk.alive()) { atk.rampLeft = 1 + rnd.nextInt(2); atk.rampSlot = slot; }
        } else if (RAMPAGE.contains(k)) {
            // A rampage turn that connects with nothing ends the rampage without fatigue.
            atk.rampLeft = 0; atk.rampFatigue = false;
        }
        // A fire move thaws a frozen target, and a frozen user that manages to use one thaws as
        // well.
        if (mo.type.equals("fire") && def.status == FRZ && def.alive()) cure(def, FRZ, "bt_thawed", out);
        if (atk.alive() && atk.status == FRZ && mo.type.equals("fire")) cure(atk, FRZ, "bt_thawed", out);
    }

    /** Whether this status move is aimed at the foe. */
    private static boolean foeStatus(String k) {
        // Foe-targeting status moves get the semi-invulnerable and substitute checks in exec1;
        // statusMove has its own Protect and accuracy checks for STATUSMV entries.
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
        // Groups status moves by effect for the USE event's b field: 1 self stat raise, 2 target
        // stat drop, 3–12 the groups below, 0 for anything else; the first matching check wins, so
        // a move in two groups gets the earlier value.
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
        // Example: a roll of 80 falls between 70 and 84, so the move hits 4 times.
        int r = rnd.nextInt(100);
        return r < 35 ? 2 : r < 70 ? 3 : r < 85 ? 4 : 5;
    }

    /** Counter/Mirror Coat/Metal Burst base damage: 2x/1.5x the last hit taken (0 = fail). */
    private static int counterBase(String k, Mon atk) {
        // Example: 40 physical damage taken this turn gives Counter 80, Mirror Coat 0 and Metal
        // Burst 60.
        if (atk.lastHitDmg <= 0) return 0;
        switch (k) {
            case "counter":    return atk.lastHitCat == 0 ? atk.lastHitDmg * 2 : 0;   // physical only
            case "mirrorcoat": return atk.lastHitCat == 1 ? atk.lastHitDmg * 2 : 0;   // special only
            default:           return atk.lastHitCat >= 0 && atk.lastHitCat < 3 ? atk.lastHitDmg * 3 / 2 : 0;
        }
    }

    /** Move-specific failure checks before damage; true if the move failed. */
    private boolean preFail(Mon a, Mon d, String k, Ev pre, List<Ev> out) {
        // Returns true after adding the USE event and a failure message, so exec1 can simply
        // return.
        boolean fail = false, focus = false;
        switch (k) {
            case "suckerpunch": case "thunderclap":
                // Sucker Punch and Thunderclap fail if the target already acted, chose nothing, or
                // chose a status move.
                fail = d.movedNow || d.pend == null || "status".equals(d.pend.cat); break;
            case "focuspunch":
                // Focus Punch fails if the user took damage earlier this turn.
                focus = a.hurtNow; break;
            case "counter": case "mirrorcoat": case "metalburst":
                fail = counterBase(k, a) <= 0; break;
            case "lastresort":
                // Last Resort needs at least two moves, and every other known move must have been
                // used since entry.
                fail = a.nMv < 2; int fi;
                for (fi = 0; fi < a.nMv; fi++) {
                    String mk = key(a.mv[fi]);
                    if (!mk.equals("lastresort") && !a.usedKeys.contains(mk)) fail = true;
                }
                break;
            case "poltergeist":
                fail = !hasItem(d); break;
            case "snore":
                fail = a.status != SLP; break;
            case "fissure": case "guillotine": case "horndrill": case "sheercold":
                // One-hit KO moves fail against a higher level target; Sheer Cold also fails
                // against ice types.
                fail = d.lv > a.lv || k.equals("sheercold") && d.isType("ice"); break;
            default: break;
        }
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
        // Fixed damage by move; -1 means the normal formula is used.
        switch (k) {
            case "dragonrage": return 40;
            case "sonicboom": return 20;
            case "seismictoss": case "nightshade": return a.lv;
            // Psywave deals 50% to 150% of the user's level.
            case "psywave": return Math.max(1, a.lv * (50 + rnd.nextInt(101)) / 100);
            // Half the target's current HP, at least 1: 101 HP gives 50.
            case "superfang": case "naturesmadness": case "ruination": return Math.max(1, d.hp / 2);
            // Endeavor brings the target down to the user's HP.
            case "endeavor": return Math.max(0, d.hp - a.hp);
            case "finalgambit": return a.hp;
            case "fissure": case "guillotine": case "horndrill": case "sheercold": return d.hp;
            case "counter": case "mirrorcoat": case "metalburst": return counterBase(k, a);
            default: return -1;
        }
    }

    /** Defender's absorbing abilities; returns true if the hit is nullified. */
    private boolean absorb(Mon a, Mon d, TbData.Mv mo, String dab, List<Ev> out) {
        // Abilities that take a matching move's hit: the three healing ones restore a quarter of
        // max HP, the redirecting ones raise one stat a stage, Flash Fire sets its flag.
        String t = mo.type;
        switch (dab) {
            case "waterabsorb": case "dryskin":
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
        // Short name for the translation lookup.
        return TbScreen.tr(key, args);
    }

    // ===== damage calc + modifier helpers ====================================

    private static void mod(Calc c, int kind, String label, double f) {
        // Factors within 1e-4 of 1 are not recorded, so the breakdown lists only what changed the
        // result.
        if (c != null && Math.abs(f - 1.0) > 1e-4) c.mods.add(new Mod(kind, label, (float) f));
    }

    private static void note(Calc c, int kind, String label) {
        // Notes with factor 1 are always recorded, e.g. stages a crit ignored.
        if (c != null) c.mods.add(new Mod(kind, label, 1f));
    }

    /**
     * abn and itn give display names, falling back to the raw id.
     */
    private static String abn(Mon m) { return m.abName.isEmpty() ? m.ability : m.abName; }

    private static String itn(Mon m) { return m.itemName.isEmpty() ? m.item : m.itemName; }

    /** Z-Move base power for a move's base power. */
    static int zPower(int bp) {
        // Example: base power 90 gives 175, and anything above 130 gives 200.
        return bp <= 55 ? 100 : bp <= 65 ? 120 : bp <= 75 ? 140 : bp <= 85 ? 160 : bp <= 95 ? 175
                : bp <= 100 ? 180 : bp <= 110 ? 185 : bp <= 125 ? 190 : bp <= 130 ? 195 : 200;
    }

    /** Max Move base power by move base power; fighting and poison use the lower table. */
    static int maxPower(int bp, String type) {
        // Example: an 80-power fighting move gives 90, the same power in any other type gives 130.
        if (type.equals("fighting") || type.equals("poison"))
            return bp <= 40 ? 70 : bp <= 50 ? 75 : bp <= 60 ? 80 : bp <= 70 ? 85 : bp <= 110 ? 90 : bp <= 140 ? 95 : 100;
        return bp <= 40 ? 90 : bp <= 50 ? 100 : bp <= 60 ? 110 : bp <= 70 ? 120 : bp <= 100 ? 130 : bp <= 140 ? 140 : 150;
    }

    // Schadensberechnung; füllt c (falls nicht null) mit allen Zwischenwerten und Modifikatoren.
    private int calc(Mon atk, Mon def, TbData.Mv mo, int cat, boolean crit, double roll, Calc c) {
        // Damage for one hit. With a non-null c the breakdown is filled in; the result is at least
        // 1 and uses roll as the random factor.
        String dab = abOf(def, atk), aab = atk.ability;
        String k = key(mo);
        String type = mo.type;
        // A move with no listed power is treated as 60.
        int bp = mo.pow > 0 ? mo.pow : 60;
        double p = bp;
        // Breakdown header: who, what, level, crit and HP before the hit.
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
            // Z and Max power replace the base; move power rules are not applied to them.
            p = zPower(bp);
            mod(c, 0, L("bt_m_z"), p / bp);
        } else if (c != null && c.maxMove) {
            p = maxPower(bp, type);
            mod(c, 0, L("bt_m_max"), p / bp);
        } else if (c == null || (!c.zMove && !c.maxMove)) {
            // Effektivität für die Regel merken, dann Regel-Stärke anwenden
            curEff = effMove(k, type, def, atk);
            // Move power rules apply only to regular moves.
            double np = rulePower(atk, def, k, p);
            if (Math.abs(np - p) > 0.001) {
                mod(c, 0, L("bt_m_rule", L(rule)), (float) (np / p));
                p = np;
            }
        }
        // Solarstrahl/Solarklinge bei Regen/Sand/Schnee -50 %
        if ((k.equals("solarbeam") || k.equals("solarblade")) && (weather == RAIN || weather == SAND || weather == SNOW)) {
            // Solar Beam and Solar Blade lose half their power in rain, sand or snow.
            p *= 0.5;
            mod(c, 0, L("bt_m_solarweak"), 0.5);
        }
        // Normal-Änderer (-ate-Fähigkeiten): aus Normal wird ein anderer Typ bei +20 %
        if (type.equals("normal")) {
            // Example: an 80-power normal move with Pixilate becomes a fairy move of 96 power, and
            // the rest of the calculation uses fairy.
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
        // Effectiveness is recomputed with the final type.
        float eff=effMove(k, type, def, atk);
        // Tera-Boost: Züge des Tera-Typs unter 60 BP werden auf 60 angehoben (nicht bei Prio/Mehrfachtreffern)
        if (atk.teraOn && type.equals(atk.teraType) && p < 60 && mo.pri == 0
                && !MULTI25.contains(k) && !MULTI2.contains(k) && !MULTI3.contains(k)
                && (c == null || (!c.zMove && !c.maxMove))) {
            // Tera boost raises weak moves of the Tera type to 60 power, except priority and
            // multi-hit moves.
            mod(c, 0, L("bt_m_teraboost"), 60.0 / p);
            p = 60;
        }
        // Basispotenz-Änderer vor Stats
        if (aab.equals("technician") && p <= 60) {
            // Technician applies after the -ate and Tera steps, so a 60-power move raised by the
            // Tera boost still qualifies.
            p *= 1.5;
            mod(c, 0, abn(atk), 1.5);
        }
        // Boost parsed from the ability description, if any applies to this move.
        AbFx fa = fx(atk);
        if (fa.boosts(k, type, cat)) {
            p *= fa.boost;
            mod(c, 0, abn(atk), (float) fa.boost);
        }
        // At or below a third of max HP the starter abilities boost their type by 1.5: 40 of 120
        // HP qualifies.
        boolean low = atk.hp * 3 <= atk.maxHp;
        if (low && ((aab.equals("overgrow") && type.equals("grass")) || (aab.equals("blaze") && type.equals("fire"))
                || (aab.equals("torrent") && type.equals("water")) || (aab.equals("swarm") && type.equals("bug")))) {
            p *= 1.5;
            mod(c, 0, abn(atk), 1.5);
        }
        // Feuerfänger aktiv: Feuer-Züge +50 %
        if (atk.flashFire && type.equals("fire")) {
            // Flash Fire, once triggered, boosts fire moves by 1.5.
            p *= 1.5;
            mod(c, 0, L("bt_m_flashfire"), 1.5);
        }
        // Type items boost only a move whose final type matches.
        String ti = TYPEITEM.get(atk.item);
        if (ti != null && ti.equals(type)) {
            p *= 1.2;
            mod(c, 0, itn(atk), 1.2);
        }
        // Muscle Band boosts physical and Wise Glasses special moves by 1.1.
        if (atk.item.equals("muscleband") && cat == 0) {
            p *= 1.1;
            mod(c, 0, itn(atk), 1.1);
        }
        if (atk.item.equals("wiseglasses") && cat == 1) {
            p *= 1.1;
            mod(c, 0, itn(atk), 1.1);
        }
        // Attack and defence stat indices: physical uses Attack vs Defense, special Sp. Atk vs Sp.
        // Def.
        int ai = cat == 0 ? 1 : 3, di = cat == 0 ? 2 : 4;
        Mon am = atk;
        // Body Press attacks with the user's Defense.
        if (k.equals("bodypress"))
            ai = 2;
        else if (k.equals("foulplay")) {
            // Foul Play uses the target's Attack and Attack stage.
            am = def;
            ai = 1;
        }
        if (k.equals("psyshock") || k.equals("psystrike") || k.equals("secretsword"))
            di = 2;
        // Psyshock and its relatives were pointed at Defense just above; here the stages for the
        // chosen stats are read.
        int as = am.stage[ai], dsg = def.stage[di];
        // A crit ignores the attacker's negative stages and the defender's positive ones: -2
        // Attack counts as 0 on a crit.
        int aS = crit ? Math.max(0, as) : as, dS = crit ? Math.min(0, dsg) : dsg;
        // Raw stats before stages and modifiers, recorded as a0 and d0.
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
        // The stage multiplier is applied once, and the factor is recorded in the breakdown.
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
        // Huge Power, Guts, Hustle and Choice items act only on the matching category, here in
        // calc rather than through effStat.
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
        // && binds tighter than ||, so this reads as Choice Band on a physical move or Choice
        // Specs on a special one.
        if (cat == 0 && atk.item.equals("choiceband") || cat == 1 && atk.item.equals("choicespecs")) {
            A *= 1.5;
            mod(c, 1, itn(atk), 1.5);
        }
        // Weather and item bonuses to the defending stat: sand for rock types against special
        // moves, snow for ice types against physical moves.
        if (cat == 1 && weather == SAND && def.isType("rock")) {
            D *= 1.5;
            mod(c, 2, L("bt_m_sandrock"), 1.5);
        }
        if (cat == 0 && weather == SNOW && def.isType("ice")) {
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
        // The defence value is at least 1, so the division below cannot fail.
        D = Math.max(1, D);
        // Example: level 50, power 80, equal Attack and Defense gives (22 × 80 × 1) / 50 + 2 =
        // 37.2.
        double base = ((2 * atk.lv / 5.0 + 2) * p * A / D) / 50.0 + 2;
        if (c != null) {
            c.aFin = (int) A;
            c.dFin = (int) D;
            c.base = (int) base;
        }
        // mul collects the final multipliers: weather, crit, STAB, effectiveness, burn, screens
        // and defensive and item modifiers.
        double mul = 1;
        if (weather == SUN) {
            if (type.equals("fire")) {
                mul *= 1.5;
                mod(c, 3, L("bt_m_sun"), 1.5);
            } else if (type.equals("water")) {
                mul *= 0.5;
                mod(c, 3, L("bt_m_sun"), 0.5);
            }
        } else if (weather == RAIN) {
            if (type.equals("water")) {
                mul *= 1.5;
                mod(c, 3, L("bt_m_rain"), 1.5);
            } else if (type.equals("fire")) {
                mul *= 0.5;
                mod(c, 3, L("bt_m_rain"), 0.5);
            }
        }
        // A crit multiplies by 1.5.
        if (crit) {
            mul *= 1.5;
            mod(c, 3, L("bt_m_crit"), 1.5);
        }
        // STAB uses stab, which after Terastallization includes both the original types and the
        // Tera type.
        if (has(atk.stab, type)) {
            boolean tera = atk.teraOn && type.equals(atk.teraType);
            // 2× with Adaptability, or when the Tera type is one of the original types; 1.5×
            // otherwise: a water type terastallized to water gets 2× on water moves.
            double sf = (aab.equals("adaptability") || (tera && has(atk.origTypes, type))) ? 2 : 1.5;
            mul *= sf;
            mod(c, 3,
                    tera ? L("bt_m_stab_tera") : aab.equals("adaptability") ? L("bt_m_stab_adapt") : L("bt_m_stab"),
                    sf);
        }
        // Effectiveness multiplies here; 0 makes the result 0, but the final Math.max raises it to
        // 1, so callers stop immune hits earlier.
        mul *= eff;
        if (c != null && eff != 1)
            c.mods.add(
                    new Mod(3, L(eff > 1 ? "bt_m_super" : eff == 0 ? "bt_m_immune" : "bt_m_resist"), eff));
        // Burn halves physical damage unless the attacker has Guts or uses Facade.
        if (cat == 0 && atk.status == BRN && !aab.equals("guts") && !k.equals("facade")) {
            mul *= 0.5;
            mod(c, 3, L("bt_m_burn"), 0.5);
        }
        int ds = def.side();
        // Screens halve damage unless the hit is a crit; Aurora Veil applies only if the matching
        // screen does not.
        if (!crit && ((cat == 0 && reflect[ds] > 0) || (cat == 1 && lscreen[ds] > 0))) {
            mul *= 0.5;
            mod(c, 3, L(cat == 0 ? "bt_m_reflect" : "bt_m_lscreen"), 0.5);
        } else if (!crit && aurora[ds] > 0 && cat != 2) {
            mul *= 0.5;
            mod(c, 3, L("bt_m_aurora"), 0.5);
        }
        // Multiscale and Shadow Shield halve damage at full HP.
        if ((dab.equals("multiscale") || dab.equals("shadowshield")) && def.hp == def.maxHp) {
            mul *= 0.5;
            mod(c, 3, abn(def), 0.5);
        }
        // Filter, Solid Rock and Prism Armor reduce super-effective hits to 0.75.
        if (eff > 1 && (dab.equals("filter") || dab.equals("solidrock") || dab.equals("prismarmor"))) {
            mul *= 0.75;
            mod(c, 3, abn(def), 0.75);
        }
        if ((dab.equals("thickfat") && (type.equals("fire") || type.equals("ice")))
                || (dab.equals("heatproof") && type.equals("fire"))) {
            mul *= 0.5;
            mod(c, 3, abn(def), 0.5);
        }
        // Tinted Lens doubles resisted hits.
        if (eff < 1 && aab.equals("tintedlens")) {
            mul *= 2;
            mod(c, 3, abn(atk), 2);
        }
        // Life Orb 1.3×; Expert Belt 1.2× on super-effective hits.
        if (atk.item.equals("lifeorb")) {
            mul *= 1.3;
            mod(c, 3, itn(atk), 1.3);
        }
        if (atk.item.equals("expertbelt") && eff > 1) {
            mul *= 1.2;
            mod(c, 3, itn(atk), 1.2);
        }
        // hi is the highest damage for this hit (roll 1.0).
        double hi = base * mul;
        if (c != null) {
            // Example: hi 111.6 gives max 111 and min 94.
            c.max = Math.max(1, (int) hi);
            c.min = Math.max(1, (int) (hi * 0.85));
            // The roll is shown only when below the top value.
            if (roll < 0.9999)
                c.mods.add(new Mod(3, L("bt_m_roll"), (float) roll));
            c.critMax = c.max;
        }
        // Example: 37.2 × 1.5 STAB × 2 effectiveness = 111.6; a roll of 0.9 gives 100.
        return Math.max(1, (int) (hi * roll));
    }

    private static String signed(int v) {
        return v > 0 ? "+" + v : String.valueOf(v);
    }

    /**
     * Preview for the screen: same checks and formula as a real hit, without randomness and
     * without changing any battle state.
     */
    Calc estimate(Mon atk, Mon def, TbData.Mv mo) {
        // Weather Ball is reshaped as it would be now; Tera Blast is not reshaped here.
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
        // Fixed damage is checked first, so a zero-power fixed move still gets a number.
        int fx = specialFixed(k, atk, def);
        // Status moves and zero-power moves without fixed damage return the move description only.
        if (cat == 2 || (mo.pow <= 0 && fx < 0)) {
            c.status = true;
            c.desc = TbData.moveDesc(mo.id);
            return c;
        }
        float eff = effMove(k, mo.type, def, atk);
        c.eff = eff;
        // Immunity reasons mirror the checks in exec1.
        String why = immuneWhy(atk, def, mo, eff);
        if (!why.isEmpty()) {
            c.immune = true;
            c.immuneWhy = why;
            return c;
        }
        // Hit counts for the preview: 2–5 moves show up to 5, with at least 2 (5 with Skill Link).
        c.hits = MULTI25.contains(k) ? ("skilllink".equals(atk.ability) ? 5 : 5)
                : MULTI2.contains(k) ? 2 : MULTI3.contains(k) ? 3 : 1;
        c.hitsMin = MULTI25.contains(k) ? ("skilllink".equals(atk.ability) ? 5 : 2) : c.hits;
        // Fixed damage has no spread, so min, max and crit max are equal.
        if (fx >= 0) {
            // Fester Schaden: keine Streuung
            c.fixed = true;
            c.dmg = fx;
            c.critMax = fx;
            c.max = fx;
            c.min = fx;
            return c;
        }
        // A Dynamaxed attacker is shown its Max move power.
        c.maxMove = atk.dynTurns > 0; // Dynamax aktiv → Max-Zug
        calc(atk, def, mo, cat, false, 1.0, c);
        // The shown damage is the middle of the range.
        c.dmg = (c.min + c.max) / 2;
        // A second breakdown with a crit gives the crit maximum.
        Calc cc = new Calc();
        cc.maxMove = c.maxMove;
        calc(atk, def, mo, cat, true, 1.0, cc);
        c.critMax = cc.max;
        return c;
    }

    /**
     * Returns the translated reason, or "" when the move can hit.
     */
    private String immuneWhy(Mon atk, Mon def, TbData.Mv mo, float eff) {
        String dab = abOf(def, atk);
        String t = mo.type;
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
        if ("wonderguard".equals(dab) && eff <= 1)
            return L("bt_m_imm_ab", abn(def));
        if (eff == 0)
            return L("bt_m_imm_type");
        return "";
    }

    /** Erste Mega-Form der Art (Name enthält „mega“) oder null. */
    static TbData.Form megaOf(String sp) {
        // First form whose name contains "mega", for enemies that Mega Evolve without a stone
        // check.
        TbData.Info in = TbData.info.get(sp);
        if (in == null)
            return null;
        for (TbData.Form f : in.forms)
            if (f.name != null && f.name.toLowerCase(Locale.ROOT).contains("mega"))
                return f;
        return null;
    }

    /**
     * Enemies with gimmick 1, 2 or 4 use it automatically; Z is handled when a move is used.
     */
    private void activate(Mon m, List<Ev> out) {
        if (m.gimUsed || m.gim == 0 || m.gim == 3)
            return;
        doGim(m, m.gim, m.teraType, out);
    }

    // Stand von Werten, Typen und Fähigkeit vor einer Veränderung
    private static final class Snap {
        /**
         * Snapshot of stats, max HP, types and ability name before a change, so logChange can list
         * the differences.
         */
        final int[] st;
        final int max;
        final String[] types;
        final String abName;

        Snap(Mon m) {
            st = m.st.clone();
            max = m.maxHp;
            types = m.types.clone();
            abName = m.abName == null ? "" : m.abName;
        }
    }

    /**
     * Types joined with '/', e.g. "Water/Ground".
     */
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
        // Compares max HP and stats 1–5 with the snapshot; 100 to 130 is logged as +30%.
        String who = m.label() + " (" + why + ")";
        for (int i = 0; i < 6; i++) {
            int a = i == 0 ? o.max : o.st[i];
            int b = i == 0 ? m.maxHp : m.st[i];
            if (a != b) {
                // A zero old value reports 0% to avoid dividing by zero.
                int pct = a <= 0 ? 0 : Math.round((b - a) * 100f / a);
                Ev lg = new Ev(LOG);
                lg.text = TbScreen.tr("bt_m_xchg", who, TbData.STAT[i], a, b, signed(pct) + "%");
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
            Ev lg = new Ev(LOG);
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
        if (!nab.isEmpty() && !nab.equals(o.abName)) {
            Ev lg = new Ev(LOG);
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

    // kind: 1 = terastallize, 2 = mega evolve, 4 = dynamax
    private void doGim(Mon m, int kind, String tera, List<Ev> out) {
        // Once gimUsed is set no further gimmick runs; the failure paths clear it again.
        if (m.gimUsed) return;
        m.gimUsed = true;
        switch (kind) {
            case 1: {
                // Tera type: the argument if given, else the stored type, else the first original
                // type.
                String t = tera != null && !tera.isEmpty() ? tera
                        : m.teraType.isEmpty() ? m.origTypes[0] : m.teraType;
                Snap o = new Snap(m);
                m.teraType = t;
                m.teraOn = true;
                // stab gains the Tera type while keeping the original types; defensively the
                // battler becomes a single type.
                String[] all = Arrays.copyOf(m.origTypes, m.origTypes.length + 1);
                all[m.origTypes.length] = t;
                m.types = new String[]{t};
                m.stab = all;
                Ev g = ev(out, GIMMICK, m); g.a = 1; g.text = t; g.types = m.types;
                msg(out, L("bt_g_tera", m.label(), TbData.capName(t)));
                logChange(m, TbScreen.tr("bt_why_tera"), o, out);
                // Already owning the Tera type raises its STAB from 1.5 to 2, logged as +33%; a
                // new type gets 1.5, with MIN_VALUE meaning no percentage.
                boolean own = has(m.origTypes, t);
                Ev lg = new Ev(LOG);
                lg.who = m.label();
                lg.note = TbScreen.tr("bt_why_tera");
                lg.what = "STAB " + TbData.capName(t);
                lg.from = own ? "x1.5" : "-";
                lg.to = own ? "x2" : "x1.5";
                lg.b = own ? 33 : Integer.MIN_VALUE;
                lg.a = 1;
                lg.text = TbScreen.tr("bt_m_terastab", m.label(), TbData.capName(t), lg.from, lg.to);
                out.add(lg);
                break;
            }
            case 2: {
                // Enemies use the first Mega form of the species; the player needs megaFor's stone
                // match.
                TbData.Form mf = m.enemy ? megaOf(m.sp) : megaFor(m);
                if (mf != null && (m.form == null || m.form.name == null
                        || !m.form.name.toLowerCase(Locale.ROOT).contains("mega"))) {
                    Snap o = new Snap(m);
                    // Stats are recalculated from the Mega base; the HP stat is kept, so current
                    // and max HP do not change.
                    int[] ns = TbData.calc(mf.base, m.lv, m.src.method_10561("Ev"), m.src.method_10561("Iv"),
                            m.src.method_10558("Nat"));
                    ns[0] = m.st[0];
                    m.st = ns;
                    if (mf.types != null && mf.types.length > 0 && !mf.types[0].isEmpty()) {
                        m.types = mf.types; m.stab = mf.types; m.origTypes = mf.types;
                    }
                    // The first non-hidden ability of the Mega form becomes the battler's ability.
                    for (TbData.Ab a : mf.abilities) {
                        if (!a.hidden) {
                            m.ability = norm(a.id);
                            m.abName = a.name == null ? "" : a.name;
                            break;
                        }
                    }
                    // A new ability with no handling and nothing parsed is noted as unsimulated.
                    if (!m.ability.isEmpty() && !SUP_AB.contains(m.ability) && !fx(m).any())
                        unsim.add(m.name + ": " + abn(m));
                    m.megaOn = true;
                    m.form = mf;
                    m.view = viewOf(m, mf);
                    Ev g = ev(out, GIMMICK, m); g.a = 2; g.st = m.st; g.types = m.types;
                    g.text = m.ability; g.text2 = abn(m);
                    g.view = mf.aspects.isEmpty() ? null : m.view;
                    msg(out, L("bt_g_mega", m.label()));
                    logChange(m, TbScreen.tr("bt_why_mega"), o, out);
                    formAll(out);
                    break;
                }
                // Without a Mega form the battler keeps its gimmick and the attempt is noted in
                // unsim.
                m.gimUsed = false;
                unsim.add(m.name + ": Mega");
                return;
            }
            case 4: {
                Snap o = new Snap(m);
                int oHp = m.hp;
                // Dynamax lasts 3 turns.
                m.dynTurns = 3;
                m.dynOldMax = m.maxHp;
                // Example: 200 max HP at level 10 becomes 400; current HP 150 becomes ceil(150 ×
                // 400 / 200) = 300, keeping the HP ratio.
                m.maxHp = Math.max(1, (int) Math.floor(m.maxHp * dynMult(m.dynLv)));
                m.hp = Math.max(1, (int) Math.ceil((double) oHp * m.maxHp / o.max));
                Ev g = ev(out, GIMMICK, m); g.a = 4; g.text = m.name; g.b = m.maxHp; g.c = m.hp;
                msg(out, L("bt_g_dyna", m.label(), m.dynLv));
                logChange(m, TbScreen.tr("bt_why_dyna", m.dynLv,
                        String.format(Locale.ROOT, "%.2f", Double.valueOf(dynMult(m.dynLv)))), o, out);
                Ev lg = new Ev(LOG);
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
     * Normalized form name plus each aspect, joined with '|', so keyword searches see both.
     */
    private static String fnorm(TbData.Form f) {
        if (f == null) return "";
        StringBuilder sb = new StringBuilder(norm(f.name));
        for (String a : f.aspects) sb.append('|').append(norm(a));
        return sb.toString();
    }

    /**
     * Removes aspects that belong to any form of the species from the current view, adds the new
     * form's aspects, and writes the list into v under "Asp".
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

    /**
     * Keys are tried in order and the first form matching a key wins, so earlier keys take
     * priority.
     */
    private TbData.Form findForm(Mon m, String... keys) {
        TbData.Info in = TbData.info.get(m.sp);
        if (in == null) return null;
        for (String k : keys)
            for (TbData.Form f : in.forms)
                if (f != m.form && fnorm(f).contains(k)) return f;
        return null;
    }

    /**
     * The first listed form is taken as the standard one.
     */
    private TbData.Form stdForm(Mon m) {
        TbData.Info in = TbData.info.get(m.sp);
        return in != null && !in.forms.isEmpty() ? in.forms.get(0) : null;
    }

    /**
     * on: a form containing key, preferring one from the same region as the current form. off: the
     * form named like the current one without key, else the standard form.
     */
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
                for (String r : new String[]{"galar", "alola", "hisui", "paldea"})
                    if (cur.contains(r) && n.contains(r)) return f;
            }
            return best;
        }
        String base = norm(m.form.name).replace(key, "");
        for (TbData.Form f : in.forms)
            if (f != m.form && norm(f.name).equals(base)) return f;
        return stdForm(m);
    }

    /**
     * keepDamage keeps HP lost, e.g. 40 missing of 100 becomes 110 of 150; otherwise the HP stat
     * is kept and only the other stats change.
     */
    private boolean changeForm(Mon m, TbData.Form f, boolean keepDamage, List<Ev> out) {
        if (f == null || f == m.form || !m.alive()) return false;
        Snap o = new Snap(m);
        int[] ns = TbData.calc(f.base, m.lv, m.src.method_10561("Ev"), m.src.method_10561("Iv"),
                m.src.method_10558("Nat"));
        if (keepDamage && m.dynTurns == 0) {
            int lost = m.maxHp - m.hp;
            m.maxHp = Math.max(1, ns[0]);
            m.hp = Math.max(1, m.maxHp - lost);
        } else ns[0] = m.st[0];
        m.st = ns;
        // Terastallized battlers keep their types across form changes.
        if (!m.teraOn && f.types != null && f.types.length > 0 && !f.types[0].isEmpty()) {
            m.types = f.types; m.stab = f.types; m.origTypes = f.types;
        }
        m.form = f;
        m.view = viewOf(m, f);
        Ev g = ev(out, GIMMICK, m); g.a = 6; g.text = TbData.capName(f.name != null && !f.name.isEmpty() ? f.name : "standard");
        g.view = m.view; g.st = m.st; g.types = m.types; g.b = m.maxHp; g.c = m.hp;
        g.text2 = abn(m);
        msg(out, L("bt_g_form", m.label(), g.text));
        logChange(m, g.text, o, out);
        return true;
    }

    /**
     * Does nothing if the form already matches on, or no paired form exists.
     */
    private void toggleForm(Mon m, String key, boolean on, boolean popAb, boolean keepDamage, List<Ev> out) {
        if (m.form == null) return;
        boolean isOn = fnorm(m.form).contains(key);
        if (isOn == on) return;
        TbData.Form f = pair(m, key, on);
        if (f == null || f == m.form) return;
        if (popAb) popup(m, out);
        changeForm(m, f, keepDamage, out);
    }

    /**
     * Enemy forms are checked before the player's; nothing runs once the battle is over.
     */
    private void formAll(List<Ev> out) {
        if (over) return;
        formRules(ea(), out);
        formRules(pa(), out);
    }

    /**
     * Runs only for the last battler still alive in a team of at least two, once per battle.
     */
    private void trueForm(Mon m, List<Ev> out) {
        if (m.formLocked || m.megaOn || !lastAlive(m)) return;
        if ((m.enemy ? enemies : player).size() < 2) return;
        TbData.Info in = TbData.info.get(m.sp);
        if (in == null) return;
        TbData.Form pick = null, any = null;
        for (TbData.Form f : in.forms) {
            if (f == m.form) continue;
            String n = fnorm(f);
            if (n.contains("mega") || n.contains("gmax") || n.contains("primal") || n.contains("tera")) continue;
            // A form with a last-stand keyword or marked battle-only wins; otherwise any
            // non-standard form is used.
            if (n.contains("true") || n.contains("last") || n.contains("final") || n.contains("awaken")
                    || f.battleOnly) { pick = f; break; }
            if (any == null && f != stdForm(m)) any = f;
        }
        if (pick == null) pick = any;
        if (pick == null) return;
        m.formLocked = true; popup(m, out); changeForm(m, pick, false, out);
    }

    private boolean lastAlive(Mon m) { return alive(m.enemy ? enemies : player) == 1; }

    /**
     * Called after every action, entry, weather change and end of turn; most cases toggle forms by
     * HP ratio or weather.
     */
    private void formRules(Mon m, List<Ev> out) {
        if (m == null || !m.alive() || m.form == null) return;
        String sp = norm(m.sp);
        String ab = m.ability;
        // HP ratio 0..1 for the thresholds below.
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
                // Wishiwashi at level 20 or above stays schooled above 25% HP and drops to solo at
                // or below it.
                if (ab.equals("schooling") && m.lv >= 20)
                    toggleForm(m, "school", r > 0.25, true, false, out);
                break;
            case "minior":
                // Minior shows its core at half HP or less; Darmanitan enters Zen Mode at half HP
                // or less.
                if (ab.equals("shieldsdown")) toggleForm(m, "core", r <= 0.5, true, false, out);
                break;
            case "darmanitan":
                if (ab.equals("zenmode")) toggleForm(m, "zen", r <= 0.5, true, false, out);
                break;
            case "zygarde":
                // Zygarde completes once at half HP or less and keeps the damage already taken.
                if (ab.equals("powerconstruct") && !m.formLocked && r <= 0.5) {
                    TbData.Form f = findForm(m, "complete");
                    if (f != null) { m.formLocked = true; popup(m, out); changeForm(m, f, true, out); }
                }
                break;
            case "castform":
                if (ab.equals("forecast")) {
                    // Sand and no weather give the standard form.
                    String key = weather == SUN ? "sunny" : weather == RAIN ? "rainy" : weather == SNOW ? "snowy" : "";
                    TbData.Form f = key.isEmpty() ? stdForm(m) : findForm(m, key);
                    if (f != null && f != m.form) { popup(m, out); changeForm(m, f, false, out); }
                }
                break;
            case "cherrim":
                if (ab.equals("flowergift")) toggleForm(m, "sunshine", weather == SUN, true, false, out);
                break;
            case "eiscue":
                // Eiscue regains its ice face in snow, restoring the shield.
                if (ab.equals("iceface") && weather == SNOW && !m.shield) {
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
        // Generic last-battler forms: species handled above, already changed, Mega, or with
        // teammates alive are skipped.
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
            // Only battle-only forms or those with last-stand keywords qualify; the first one
            // found is used once.
            if (!f.battleOnly && !hint) continue;
            m.formLocked = true; changeForm(m, f, false, out); break;
        }
    }

    private boolean critRoll(Mon a, String k, TbData.Mv mo) {
        if (ALWAYSCRIT.contains(k)) return true;
        // The data's crit value minus 1, clamped 0..3, or 1 for HICRIT moves, whichever is higher:
        // a crit value of 2 gives stage 1.
        int mcs = Math.max(HICRIT.contains(k) ? 1 : 0, mo == null ? 0 : Math.max(0, Math.min(3, mo.crit - 1)));
        int cs = mcs + (a.focus ? 2 : 0)
                + ("superluck".equals(a.ability) ? 1 : 0)
                + ("scopelens".equals(a.item) || "razorclaw".equals(a.item) ? 1 : 0);
        // Stage 0 gives 1/16, 1 gives 1/8, 2 gives 1/2, 3 or more always crits: Focus Energy (+2)
        // with a high-crit move is a sure crit.
        return rnd.nextInt(cs == 0 ? 16 : cs == 1 ? 8 : cs == 2 ? 2 : 1) == 0;
    }

    private static double accMult(Mon atk, Mon def) {
        // Accuracy minus evasion, clamped to ±6: +2 gives 5/3, -1 gives 3/4, equal stages give 1.
        int d = Math.max(-6, Math.min(6, atk.stage[6] - def.stage[7]));
        return d >= 0 ? (3.0 + d) / 3.0 : 3.0 / (3.0 - d);
    }
    /**
     * Example: 300 of 400 HP with an old max of 200 becomes ceil(300 × 200 / 400) = 150 of 200.
     */
    private void dynaEnd(Mon m, List<Ev> out) {
        m.dynTurns = 0;
        Snap o = new Snap(m);
        int oHp = m.hp;
        m.hp = Math.max(1, (int) Math.ceil((double) m.hp * m.dynOldMax / m.maxHp));
        m.maxHp = m.dynOldMax;
        Ev g = ev(out, GIMMICK, m); g.a = 5; g.b = m.maxHp; g.c = m.hp;
        msg(out, L("bt_g_dynaend", m.label()));
        logChange(m, TbScreen.tr("bt_why_dynaend"), o, out);
        Ev lg = new Ev(LOG);
        lg.text = TbScreen.tr("bt_m_hpchg", m.label(), oHp, m.hp, m.maxHp);
        out.add(lg);
    }

    /**
     * Scrappy lets normal and fighting moves hit ghosts: the ghost type is ignored, and a pure
     * ghost takes neutral damage.
     */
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
     * Contact means physical and not in NONCONTACT.
     */
    private static boolean contact(String k, int cat) { return cat == 0 && !NONCONTACT.contains(k); }

    /**
     * Effects after a hit that left the target standing: berries and items, contact punishments,
     * ability statuses, secondary effects and Tri Attack.
     */
    private void afterHit(Mon atk, Mon def, TbData.Mv mo, String k, int cat, float eff, int dmg, List<Ev> out) {
        String dab = abOf(def, atk);
        // Sitrus Berry restores a quarter of max HP once at half HP or less.
        if (def.item.equals("sitrusberry") && !def.itemUsed && def.hp * 2 <= def.maxHp) {
            def.itemUsed = true; itemPop(def, out);
            healQuiet(def, def.maxHp / 4, "bt_item_heal", out);
        }
        // Weakness Policy raises Attack and Sp. Atk by two stages after a super-effective hit.
        if (def.item.equals("weaknesspolicy") && !def.itemUsed && eff > 1.0F) {
            def.itemUsed = true; itemPop(def, out);
            stage(def, 1, 2, out); stage(def, 3, 2, out);
        }
        // Any damaging hit pops the Air Balloon.
        if (def.item.equals("airballoon")) def.itemUsed = true;

        // Rough Skin, Iron Barbs and Rocky Helmet hurt a contact attacker unless it has Magic
        // Guard.
        if (contact(k, cat) && atk.alive()) {
            if (!"magicguard".equals(atk.ability)) {
                if (dab.equals("roughskin") || dab.equals("ironbarbs")) {
                    popup(def, out); indirect(atk, Math.max(1, atk.maxHp / 8), "rough", "bt_rough", out, def);
                }
                if (def.item.equals("rockyhelmet") && atk.alive()) {
                    itemPop(def, out); indirect(atk, Math.max(1, atk.maxHp / 6), "rough", "bt_rocky", out, def);
                }
            }
            // Static, Flame Body and Poison Point give a 30% chance of status to a contact
            // attacker without status.
            if (atk.alive() && atk.status == 0 && rnd.nextInt(100) < 30) {
                int st = dab.equals("static") ? 1 : dab.equals("flamebody") ? 2
                        : dab.equals("poisonpoint") ? 3 : 0;
                if (st != 0) inflict(def, atk, st, true, out);
            }
        }
        if (contact(k, cat) && atk.alive() && atk.status == 0) {
            // Parsed contact effects from other abilities; Mold Breaker skips them.
            AbFx fd = abOf(def, atk).isEmpty() ? null : fx(def);
            if (fd != null && fd.conSt != 0 && rnd.nextInt(100) < fd.conChance) {
                popup(def, out);
                inflict(def, atk, fd.conSt, true, out);
            }
        }
        AbFx fa = fx(atk);
        // Parsed offensive status of the attacker, limited by category and needing damage dealt.
        if (fa.offSt != 0 && def.alive() && def.status == 0 && dmg > 0
                && (fa.offCat < 0 || fa.offCat == cat) && rnd.nextInt(100) < fa.offChance) {
            popup(atk, out);
            inflict(atk, def, fa.offSt, true, out);
        }
        
        String s = SEC.get(k);
        if (s != null) {
            // Serene Grace doubles the chance of each target-side secondary effect.
            int mult = atk.ability.equals("serenegrace") ? 2 : 1;
            for (String t : s.split(";")) {
                if (!def.alive()) break;
                String[] p = t.split(":");
                if (p[0].startsWith("u")) continue;
                // The chance is the last field: "t4:-1:10" gives 10, or 20 with Serene Grace.
                int chance = Integer.parseInt(p[p.length - 1]) * mult;
                if (rnd.nextInt(100) >= chance) continue;
                switch (p[0]) {
                    case "par": inflict(atk, def, PAR, false, out); break;
                    case "brn": inflict(atk, def, BRN, false, out); break;
                    case "frz": inflict(atk, def, FRZ, false, out); break;
                    case "psn": inflict(atk, def, PSN, false, out); break;
                    case "tox": inflict(atk, def, TOX, false, out); break;
                    case "fl": def.flinch = true; break;
                    case "cf": confuse(atk, def, out); break;
                    default:
                        // "t" tags change the target's stage as a foe effect, so Clear Body and
                        // similar abilities can block them.
                        if (p[0].startsWith("t")) stage(def, Integer.parseInt(p[0].substring(1)),
                                Integer.parseInt(p[1]), out, true);
                        break;
                }
            }
        }
        // 20% chance; of those, nextInt(3) == 2 (one in three) freezes, otherwise paralysis or
        // burn with equal chance.
        if (k.equals("triattack") && def.alive() && rnd.nextInt(100) < 20)
            inflict(atk, def, 1 + rnd.nextInt(3) == 3 ? 6 : (rnd.nextBoolean() ? 1 : 2), false, out);
    }

    /** Message-key suffix for a status code. */
    private static String stKey(int st) {
        // Status code to the suffix of its message key, e.g. 2 gives "brn".
        return st == 1 ? "par" : st == 2 ? "brn" : st == 3 ? "psn"
                : st == 4 ? "tox" : st == 5 ? "slp" : st == 6 ? "frz" : "conf";
    }

    /**
     * Sets a main status if allowed; returns whether it was applied.
     */
    private boolean inflict(Mon src, Mon tgt, int st, boolean silentFail, List<Ev> out) {
        if (!tgt.alive() || tgt.status != 0) {
            // Without a source or with silentFail set, an already statused target gets no message.
            if (!silentFail && src != null && tgt.alive()) {
                failMsg(out, "bt_but_failed");
            }
            return false;
        }
        // Safeguard stops only status from the other side; orbs, Toxic Spikes and Yawn pass src =
        // null and ignore it.
        if (src != null && src.enemy != tgt.enemy && safeguard[tgt.side()] > 0) {
            if (!silentFail) {
                msg(out, TbScreen.tr("bt_safeguard_block", tgt.label()));
            }
            return false;
        }
        // Pokémon-type and ability immunities.
        String ab = abOf(tgt, src);
        // Type and ability immunities by status; Mold Breaker makes the ability part read as "".
        boolean blocked = switch (st) {
            case 1 -> tgt.isType("electric") || ab.equals("limber");
            case 2 -> tgt.isType("fire") || ab.equals("waterveil") || ab.equals("waterbubble");
            case 3, 4 -> tgt.isType("poison") || tgt.isType("steel")
                    || ab.equals("immunity") || ab.equals("pastelveil");
            case 5 -> ab.equals("insomnia") || ab.equals("vitalspirit")
                    || ab.equals("sweetveil");
            // Freeze also fails in sun.
            case 6 -> tgt.isType("ice") || ab.equals("magmaarmor") || weather == SUN;
            default -> false;
        };
        if (blocked) {
            // The ability popup is shown only when an ability did the blocking, not a type.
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
            // Sleep lasts 2 to 4 counts of canAct.
            tgt.slpTurns = 2 + rnd.nextInt(3);
        }
        // Toxic restarts its damage counter.
        if (st == 4) {
            tgt.toxN = 0;
        }
        Ev e = ev(out, STATUS, tgt);
        e.a = st;
        if (src != null) {
            src.statusGiven++;
            e.target = src;
        }
        msg(out, TbScreen.tr("bt_st_" + stKey(st), tgt.label()));
        // An unused Lum Berry cures the new status at once.
        if (tgt.item.equals("lumberry") && !tgt.itemUsed) {
            // Lum Berry cures the new status at once and is used up.
            tgt.itemUsed = true;
            itemPop(tgt, out);
            cure(tgt, st, "bt_lum", out);
        } else if (src != null && src != tgt && tgt.ability.equals("synchronize")
                && (st == 1 || st == 2 || st == 3 || st == 4) && src.alive()
                && src.status == 0) {
            // Synchronize: copy burn/poison/paralysis to the inflicting Pokémon.
            popup(tgt, out);
            // Synchronize passes burn, poison or paralysis back; toxic comes back as regular
            // poison.
            inflict(tgt, src, st == 4 ? 3 : st, true, out);
        }
        return true;
    }

    private void confuse(Mon src, Mon tgt, List<Ev> out) {
        // Safeguard stops confusion from the other side.
        if (src != null && tgt.alive() && src.enemy != tgt.enemy
                && safeguard[tgt.side()] > 0) {
            msg(out, TbScreen.tr("bt_safeguard_block", tgt.label()));
            return;
        }
        // Own Tempo blocks with a popup; an already confused target gets a failure message.
        if (!tgt.alive() || tgt.confused > 0 || tgt.ability.equals("owntempo")) {
            if (tgt.alive() && tgt.confused == 0) {
                popup(tgt, out);
            } else if (tgt.alive()) {
                msg(out, TbScreen.tr("bt_but_failed"));
            }
            return;
        }
        // 2 to 5 counts; since canAct lowers the counter first, that means 1 to 4 confused
        // actions.
        tgt.confused = 2 + rnd.nextInt(4);
        Ev e = ev(out, STATUS, tgt);
        e.a = 7;
        e.target = src;
        msg(out, TbScreen.tr("bt_st_conf", tgt.label()));
    }

    /** Clears the given main status and announces the cure. */
    private void cure(Mon m, int st, String msgKey, List<Ev> out) {
        // The CURE event and message are sent even if the status had already changed.
        if (m.status == st) {
            m.status = 0;
        }
        Ev e = ev(out, CURE, m);
        e.a = st;
        msg(out, TbScreen.tr(msgKey, m.label()));
    }

    /** Damage not dealt by a direct hit; cause tags the hit event. */
    private void indirect(Mon m, int dmg, String cause, String msgKey,
                          List<Ev> out, Mon source) {
        // Fainted battlers and non-positive amounts are ignored.
        if (!m.alive() || dmg <= 0) {
            return;
        }
        // Magic Guard ignores indirect damage except the belly, boom and pain causes.
        if ("magicguard".equals(m.ability) && !cause.equals("belly")
                && !cause.equals("boom") && !cause.equals("pain")) {
            return;
        }
        // Damage is capped at current HP.
        dmg = Math.min(dmg, m.hp);
        Ev h = ev(out, HIT, m);
        h.a = m.hp;
        h.b = m.hp - dmg;
        h.eff = 1f;
        h.cat = 3;
        h.text = cause;
        m.hp -= dmg;
        m.taken += dmg;
        // source gets credit for the damage dealt, and for the KO through faint.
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
        // Fainted battlers are not healed; healing is capped at max HP.
        if (!m.alive()) {
            return;
        }
        int to = Math.min(m.maxHp, m.hp + amount);
        if (to <= m.hp) {
            return;
        }
        Ev h = ev(out, HEAL, m);
        h.a = m.hp;
        h.b = to;
        m.hp = to;
        if (msgKey != null) {
            msg(out, TbScreen.tr(msgKey, m.label()));
        }
    }

    /**
     * Plain wrapper over healQuiet.
     */
    private void heal(Mon m, int amount, String msgKey, List<Ev> out) {
        healQuiet(m, amount, msgKey, out);
    }

    private void faint(Mon m, Mon killer, List<Ev> out) {
        // The fainted flag keeps a battler from being counted twice.
        if (m.fainted) {
            return;
        }
        m.fainted = true;
        lost[m.side()]++;
        ev(out, FAINT, m);
        msg(out, TbScreen.tr("bt_fainted", m.label()));
        // Destiny Bond makes a living killer faint too.
        if (m.destiny && killer != null && killer != m && killer.alive()) {
            // Destiny Bond takes the killer along.
            m.destiny = false;
            msg(out, TbScreen.tr("bt_destiny", m.label()));
            indirect(killer, killer.hp, "boom", "", out, null);
        }
        if (killer != null && killer != m) {
            // KOs are counted for statistics; Moxie raises Attack on a KO.
            killer.kos++;
            // Moxie: a KO raises Attack by one stage.
            if (killer.alive() && killer.ability.equals("moxie")) {
                popup(killer, out);
                stage(killer, 1, 1, out);
            }
            // Battle Bond: a KO switches to the bond form.
            if (killer.alive() && killer.ability.equals("battlebond")
                    && killer.form != null && !fnorm(killer.form).contains("ash")) {
                // Battle Bond switches to an "ash" or "bond" form after a KO.
                TbData.Form f = findForm(killer, "ash", "bond");
                if (f != null) {
                    popup(killer, out);
                    changeForm(killer, f, false, out);
                }
            }
        }
    }

    private void stage(Mon m, int stat, int delta, List<Ev> out) {
        // Self-inflicted change; abilities that block foe drops do not apply.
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
            // Contrary inverts the change after the block check, so a foe's drop becomes a raise.
            delta = -delta;
        }
        int old = m.stage[stat];
        // Stages stay within -6..+6.
        int now = Math.max(-6, Math.min(6, old + delta));
        String sn = stat < 6 ? TbData.STAT[stat]
                : TbScreen.tr(stat == 6 ? "bt_acc" : "bt_eva");
        // At the limit, a "won't go higher/lower" message and no event.
        if (now == old) {
            msg(out, TbScreen.tr(delta > 0 ? "bt_stat_max" : "bt_stat_min",
                    m.label(), sn));
            return;
        }
        m.stage[stat] = now;
        // Log entry: effective stat from→to, plus the stage change in the note.
        Ev lg = new Ev(LOG);
        // The log shows effective stat values for stats 1–5 and stage values for accuracy and
        // evasion.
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
            lg.b = fo <= 0 ? 0 : Math.round((fn2 - fo) * 100f / fo);
        } else {
            lg.from = signed(old);
            lg.to = signed(now);
            lg.b = Integer.MIN_VALUE; // sentinel: no percentage for accuracy/evasion
        }
        out.add(lg);
        Ev s = ev(out, STAGE, m);
        s.a = stat;
        s.b = now - old;
        int d = Math.abs(now - old);
        // Changes of two or more stages use the stronger message.
        msg(out, TbScreen.tr(delta > 0
                ? (d >= 2 ? "bt_stat_up2" : "bt_stat_up")
                : (d >= 2 ? "bt_stat_down2" : "bt_stat_down"), m.label(), sn));
    }

    private void clearHazards(Mon m, List<Ev> out) {
        // Clears all hazards on m's own side.
        int s = m.side();
        // All hazards on the side are cleared in one event.
        if (rocks[s] || spikes[s] > 0 || tspikes[s] > 0 || web[s]) {
            rocks[s] = false;
            spikes[s] = 0;
            tspikes[s] = 0;
            web[s] = false;
            Ev h = new Ev(HAZARD);
            h.a = s;
            h.b = 0;
            out.add(h);
            msg(out, TbScreen.tr("bt_hz_clear"));
        }
    }

    /**
     * Effects after damage that change items, status, types or the active battler.
     */
    private void ruleAfter(Mon atk, Mon def, String k, List<Ev> out) {
        switch (k) {
            case "knockoff" -> {
                // Knock Off removes an item that can be removed from a target that survived.
                if (def.alive() && canKnock(def)) {
                    String n = itn(def);
                    def.item = "";
                    def.itemName = "";
                    msg(out, TbScreen.tr("bt_knocked", atk.label(), def.label(), n));
                }
            }
            case "thief", "covet" -> {
                // Thief and Covet take the target's item only if the user holds none.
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
                if (def.alive() && def.status == PAR) {
                    cure(def, PAR, "bt_cured", out);
                }
            }
            case "wakeupslap" -> {
                if (def.alive() && def.status == SLP) {
                    cure(def, SLP, "bt_wokeup", out);
                }
            }
            case "burnup" -> loseType(atk, "fire", out);
            case "doubleshock" -> loseType(atk, "electric", out);
            // Dragon Tail and Circle Throw force a switch unless a substitute remains.
            case "dragontail", "circlethrow" -> {
                if (def.alive() && def.sub <= 0) {
                    phaze(def, out);
                }
            }
            // U-turn, Volt Switch and Flip Turn switch the user out after the hit.
            case "uturn", "voltswitch", "flipturn" -> {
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
        // Losing the only type leaves the battler normal type.
        String[] n = l.isEmpty() ? new String[]{"normal"} : l.toArray(new String[0]);
        m.types = n;
        m.stab = n;
        msg(out, TbScreen.tr("bt_type_lost", m.label(), TbData.capName(t)));
    }

    // ---- forced switches / switches / future --------------------------------

    private List<Integer> others(boolean foeSide) {
        // Indices of living benched battlers on one side.
        List<Mon> l = foeSide ? enemies : player;
        int cur = foeSide ? eAct : pAct;
        List<Integer> o = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            if (i != cur && l.get(i).alive()) {
                o.add(i);
            }
        }
        return o;
    }

    /** Forces def out and brings in a random healthy teammate. */
    private boolean phaze(Mon def, List<Ev> out) {
        List<Integer> o = others(def.enemy);
        // Phazing fails without a benched battler, against Ingrain or Suction Cups, or after the
        // battle ended.
        if (o.isEmpty() || def.ingrain || "suctioncups".equals(def.ability) || over) {
            failMsg(out, "bt_but_failed");
            return false;
        }
        msg(out, TbScreen.tr("bt_phaze", def.label()));
        // Phazing never carries Baton Pass stages.
        pass = null;
        swapIn(def.enemy, o.get(rnd.nextInt(o.size())), out);
        return true;
    }

    /** Switches m out after its move; stages carry over only when baton is set. */
    private void pivotOut(Mon m, boolean baton, List<Ev> out) {
        // Fails silently without a benched battler, except Baton Pass, which reports it.
        List<Integer> o = others(m.enemy);
        if (o.isEmpty() || over) {
            if (baton) {
                failMsg(out, "bt_but_failed");
            }
            return;
        }
        msg(out, TbScreen.tr("bt_pivot", m.label()));
        // Baton Pass copies the user's stages for the next battler to enter.
        pass = baton ? m.stage.clone() : null;
        // The enemy picks a random replacement at once; the player chooses later through pivot and
        // switchTo.
        if (m.enemy) {
            swapIn(true, o.get(rnd.nextInt(o.size())), out);
        } else {
            // The player chooses the replacement.
            pivot = true;
        }
    }

    /** Withdraws the active Pokémon of one side (if still alive) and sends in index idx. */
    private void swapIn(boolean foeSide, int idx, List<Ev> out) {
        Mon old = foeSide ? ea() : pa();
        // A fainted battler skips leave effects.
        if (old.alive()) {
            ev(out, BACK, old);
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
        // Stages from pass are applied before entry effects.
        applyPass(n, out);
        enter(n, out);
    }

    /** Applies stages handed over by a baton switch. */
    private void applyPass(Mon n, List<Ev> out) {
        // Index 0 is skipped; only non-zero stages are written and they replace the newcomer's
        // values.
        int[] ps = pass;
        pass = null;
        if (ps == null) {
            return;
        }
        for (int i = 1; i < 8; i++) {
            if (ps[i] != 0) {
                n.stage[i] = ps[i];
                Ev s = ev(out, STAGE, n);
                s.a = i;
                s.b = ps[i];
            }
        }
    }

    /** A delayed attack stored for side s lands on that side's active Pokémon. */
    private void futureHit(int s, List<Ev> out) {
        // The stored attacker and move are cleared whether or not the attack lands.
        Mon src = futureSrc[s];
        Mon t = s == 0 ? pa() : ea();
        TbData.Mv mo = futureMv[s];
        futureSrc[s] = null;
        futureMv[s] = null;
        // No damage if the target slot is empty of attacker, move or a living battler.
        if (src == null || mo == null || !t.alive()) {
            return;
        }
        msg(out, TbScreen.tr("bt_future_hit", t.label(), mo.name));
        // Only type immunity is checked; the source's current stats are used even if it has left
        // the field.
        if (effOf(mo.type, t, src) == 0f) {
            msg(out, TbScreen.tr("bt_immune", t.label()));
            return;
        }
        // The category becomes special unless the stored move is physical.
        int cat = "physical".equals(mo.cat) ? 0 : 1;
        Calc cl = new Calc();
        int dmg = Math.min(calc(src, t, mo, cat, false, 0.85 + rnd.nextDouble() * 0.15, cl), t.hp);
        cl.dmg = dmg;
        cl.raw = dmg;
        Ev hit = new Ev(HIT);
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

    /** Applies a status move's effect and pushes the resulting events. */
    private void statusMove(Mon atk, Mon def, TbData.Mv mo, String k, int slot, List<Ev> e) {
        // Applies a status move: STATUSMV entries first, then healing moves, then the explicit
        // cases.
        String sm = STATUSMV.get(k);
        if (sm != null) {
            // one Protect and accuracy check for every damage-free move that targets the foe
            boolean targetsFoe = sm.equals("par") || sm.equals("brn") || sm.equals("psn") || sm.equals("tox")
                    || sm.equals("slp") || sm.equals("cf") || sm.equals("seed") || sm.equals("rocks")
                    || sm.equals("spikes") || sm.equals("tspikes") || sm.equals("web") || sm.equals("painsplit");
            // Foe-targeting effects check Protect and then accuracy once before their effect.
            if (targetsFoe) {
                if (def.protect) { msg(e, TbScreen.tr("bt_protect", def.label())); return; }
                // Example: 75 accuracy with Compound Eyes becomes 97.5, scaled by the stage ratio.
                if (mo.acc > 0 && !"noguard".equals(atk.ability) && !"noguard".equals(def.ability)
                        && rnd.nextInt(100) >= mo.acc * ("compoundeyes".equals(atk.ability) ? 1.3 : 1.0) * accMult(atk, def)) {
                    atk.misses++; atk.mvMiss[slot]++; msg(e, TbScreen.tr("bt_missed", atk.label())); return;
                }
            }
            switch (sm) {
                case "par": case "brn": case "psn": case "tox": case "slp": {
                    int st = sm.equals("par") ? 1 : sm.equals("brn") ? 2
                            : sm.equals("psn") ? 3 : sm.equals("tox") ? 4 : 5;
                    // Thunder Wave fails on a Ground target; the powder moves and Spore are blocked by Grass
                    if (st == 1 && k.equals("thunderwave") && def.isType("ground")) {
                        msg(e, TbScreen.tr("bt_immune", def.label())); atk.immuneHits++; atk.mvImm[slot]++; break;
                    }
                    // Spore and the powder moves fail on grass types.
                    if ((st == 2 || st == 3 || st == 4 || st == 1 || st == 5)
                            && (k.equals("spore") || k.equals("sleeppowder") || k.equals("stunspore") || k.equals("poisonpowder"))
                            && def.isType("grass")) {
                        msg(e, TbScreen.tr("bt_immune", def.label())); atk.immuneHits++; atk.mvImm[slot]++; return;
                    }
                    // inflict reports its own failure; the immune counter is raised for the slot.
                    if (!inflict(atk, def, st, false, e)) atk.mvImm[slot]++;
                    break; }
                // Swagger raises Attack by two and Flatter Sp. Atk by one before confusing.
                case "cf": if (k.equals("swagger")) stage(def, 1, 2, e); if (k.equals("flatter")) stage(def, 3, 1, e);
                    confuse(atk, def, e); break;
                // Stealth Rock goes on the target's side, once.
                case "rocks": { int s = def.side(); if (rocks[s]) msg(e, TbScreen.tr("bt_but_failed"));
                    else { rocks[s] = true; Ev h = new Ev(HAZARD); h.a = s; h.b = 1; e.add(h); msg(e, TbScreen.tr("bt_hz_rocks")); } break; }
                // Toxic Spikes up to 2 layers; Spikes up to 3.
                case "tspikes": { int s = def.side(); if (tspikes[s] >= 2) msg(e, TbScreen.tr("bt_but_failed"));
                    else { tspikes[s]++; Ev h = new Ev(HAZARD); h.a = s; h.b = 3; e.add(h); msg(e, TbScreen.tr("bt_hz_tspikes")); } break; }
                case "web": { int s = def.side(); if (web[s]) msg(e, TbScreen.tr("bt_but_failed"));
                    else { web[s] = true; Ev h = new Ev(HAZARD); h.a = s; h.b = 4; e.add(h); msg(e, TbScreen.tr("bt_hz_web")); } break; }
                case "spikes": { int s = def.side(); if (spikes[s] >= 3) msg(e, TbScreen.tr("bt_but_failed"));
                    else { spikes[s]++; Ev h = new Ev(HAZARD); h.a = s; h.b = 2; e.add(h); msg(e, TbScreen.tr("bt_hz_spikes")); } break; }
                // Reflect lasts 5 turns, or 8 with that item; Light Screen lasts 5.
                case "reflect": { int s = atk.side(); if (reflect[s] > 0) msg(e, TbScreen.tr("bt_but_failed"));
                    else { reflect[s] = "lightclay0".equals(atk.item) ? 8 : 5;
                        Ev e2 = new Ev(SCREEN); e2.a = s; e2.b = 1; e.add(e2);
                        msg(e, TbScreen.tr("bt_screen_ref")); } break; }
                case "lscreen": { int s = atk.side(); if (lscreen[s] > 0) msg(e, TbScreen.tr("bt_but_failed"));
                    else { lscreen[s] = 5;
                        Ev e2 = new Ev(SCREEN); e2.a = s; e2.b = 2; e.add(e2);
                        msg(e, TbScreen.tr("bt_screen_ls")); } break; }
                case "tailwind": { int s = atk.side(); if (tailwind[s] > 0) msg(e, TbScreen.tr("bt_but_failed"));
                    else { tailwind[s] = 4; msg(e, TbScreen.tr("bt_tailwind", atk.label())); } break; }
                // Using Trick Room while it is active ends it.
                case "trickroom": if (trickRoom > 0) { trickRoom = 0; msg(e, TbScreen.tr("bt_trickroom_end")); }
                    else { trickRoom = 5; msg(e, TbScreen.tr("bt_trickroom", atk.label())); } break;
                // Example: 100 and 40 HP both become 70, each capped at its own max HP.
                case "painsplit": { // both end at the average of the two current HPs, capped at max HP
                    int avg = (atk.hp + def.hp) / 2, ha = Math.min(atk.maxHp, avg), hd = Math.min(def.maxHp, avg);
                    if (ha > atk.hp) healQuiet(atk, ha - atk.hp, "", e); else if (ha < atk.hp) indirect(atk, atk.hp - ha, "pain", "", e, null);
                    if (hd > def.hp) healQuiet(def, hd - def.hp, "", e); else if (hd < def.hp) indirect(def, def.hp - hd, "pain", "", e, atk);
                    msg(e, TbScreen.tr("bt_painsplit")); break; }
                case "sun": setWeather(SUN, null, e); break;
                case "rain": setWeather(RAIN, null, e); break;
                case "sand": setWeather(SAND, null, e); break;
                case "snow": setWeather(SNOW, null, e); break;
                case "haze": // reset stages on both active mons, one event per changed stage
                    for (Mon m : new Mon[]{pa(), ea()}) { boolean any = false;
                        for (int i = 1; i < 8; i++) if (m.stage[i] != 0) { any = true; Ev s = ev(e, STAGE, m); s.a = i; s.b = -m.stage[i]; m.stage[i] = 0; }
                    } msg(e, TbScreen.tr("bt_haze")); break;
                case "bell": // cure every ally of the user; only the active ones get a message
                    for (Mon m : (atk.enemy ? enemies : player)) if (m.alive() && m.status != 0) {
                        if (m == pa() || m == ea()) cure(m, m.status, "bt_cured", e); else m.status = 0; }
                    msg(e, TbScreen.tr("bt_bell")); break;
                case "seed": if (def.isType("grass") || def.seeded) { msg(e, TbScreen.tr("bt_but_failed")); break; }
                    def.seeded = true; msg(e, TbScreen.tr("bt_seeded", def.label())); break;
                // Rest fails at full HP or when already asleep; it heals fully and sleeps for 3
                // counts.
                case "rest": if (atk.hp >= atk.maxHp || atk.status == SLP) { msg(e, TbScreen.tr("bt_but_failed")); break; }
                    atk.status = 0; healQuiet(atk, atk.maxHp - atk.hp, null, e); // full heal, then sleep
                    atk.status = SLP; atk.slpTurns = 3; Ev r = ev(e, STATUS, atk); r.a = 5;
                    msg(e, TbScreen.tr("bt_rest", atk.label())); break;
                case "defog": clearHazards(atk, e); clearHazards(def, e); break; // both sides
                default: msg(e, TbScreen.tr("bt_nothing")); break;
            }
            return;
        }
        if (isHeal(k)) {
            if (atk.hp >= atk.maxHp) { msg(e, TbScreen.tr("bt_hp_full", atk.label())); return; }
            // Half max HP; Moonlight, Morning Sun and Synthesis give two thirds in sun, half with
            // no weather and a quarter in any other weather, e.g. 300 max HP in sun heals 200.
            int amt = atk.maxHp / 2;
            if (k.equals("moonlight") || k.equals("morningsun") || k.equals("synthesis"))
                amt = weather == SUN ? atk.maxHp * 2 / 3 : weather == 0 ? atk.maxHp / 2 : atk.maxHp / 4;
            heal(atk, Math.max(1, amt), "bt_heal", e);
            return;
        }
        // a protecting target blocks the moves listed in FOE2
        if (FOE2.contains(k) && def.protect) { failMsg(e, "bt_protect", def.label()); return; }
        // Remaining moves by key; anything not listed is reported as unsimulated.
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
            // No Retreat raises stats 1 to 5 by one stage.
            case "noretreat": for (int i = 1; i <= 5; i++) stage(atk, i, 1, e); break;
            // Clangorous Soul needs more than a third of max HP and costs that much.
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
            // Belly Drum costs half max HP and raises Attack straight to +6.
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
                int cost = Math.max(1, atk.maxHp / 4);
                // Fails if a substitute exists or HP is not above the cost.
                if (atk.sub > 0 || atk.hp <= cost) { failMsg(e, "bt_but_failed"); break; }
                indirect(atk, cost, "belly", "", e, null); atk.sub = cost;
                msg(e, TbScreen.tr("bt_sub_made", atk.label())); break; }
            // Taunt lasts 3 counts; endTurn lowers it, including on the turn it was applied.
            case "taunt": if (def.taunt > 0 || "oblivious".equals(def.ability)) { failMsg(e, "bt_but_failed"); break; }
                def.taunt = 3; msg(e, TbScreen.tr("bt_taunt", def.label())); break;
            case "torment": if (def.torment) { failMsg(e, "bt_but_failed"); break; }
                def.torment = true; msg(e, TbScreen.tr("bt_torment", def.label())); break;
            case "encore": { int i = slotOf(def, def.lastKey);   // needs a last used move (not itself) with pp
                if (def.encore > 0 || i < 0 || def.pp[i] <= 0 || def.lastKey.equals("encore")) { failMsg(e, "bt_but_failed"); break; }
                def.encore = 3; def.encoreSlot = i; msg(e, TbScreen.tr("bt_encore", def.label())); break; }
            case "disable": { int i = slotOf(def, def.lastKey);
                if (def.disable > 0 || i < 0 || def.pp[i] <= 0) { failMsg(e, "bt_but_failed"); break; }
                // Disable lasts 4 counts on the target's last used slot.
                def.disable = 4; def.disableSlot = i;
                msg(e, TbScreen.tr("bt_disable", def.label(), def.mv[i].name)); break; }
            // Yawn counts 2, so the target falls asleep at the end of the next turn.
            case "yawn": if (def.status != 0 || def.yawn > 0 || safeguard[def.side()] > 0) { failMsg(e, "bt_but_failed"); break; }
                def.yawn = 2; msg(e, TbScreen.tr("bt_yawn", def.label())); break;
            case "wish": { int s = atk.side(); if (wishT[s] > 0) { failMsg(e, "bt_but_failed"); break; }
                // Wish heals half the user's max HP at the end of the next turn, on whoever is
                // active on that side.
                wishT[s] = 2; wishHp[s] = Math.max(1, atk.maxHp / 2);
                msg(e, TbScreen.tr("bt_wish_made", atk.label())); break; }
            case "destinybond": atk.destiny = true; msg(e, TbScreen.tr("bt_destiny_up", atk.label())); break;
            case "perishsong": { boolean any = false;
                // Perish Song affects both active battlers that have no count yet; each faints
                // when its count reaches 0.
                for (Mon m : new Mon[]{atk, def}) if (m.alive() && m.perish == 0) { m.perish = 4; any = true; }
                if (any) msg(e, TbScreen.tr("bt_perish")); else failMsg(e, "bt_but_failed"); break; }
            case "aquaring": if (atk.aquaRing) { failMsg(e, "bt_but_failed"); break; }
                atk.aquaRing = true; msg(e, TbScreen.tr("bt_aquaring", atk.label())); break;
            case "ingrain": if (atk.ingrain) { failMsg(e, "bt_but_failed"); break; }
                atk.ingrain = true; msg(e, TbScreen.tr("bt_ingrain", atk.label())); break;
            case "curse": if (atk.isType("ghost")) { // ghost Curse: costs half max HP, curses the target
                    if (def.cursed || def.protect) { failMsg(e, "bt_but_failed"); break; }
                    indirect(atk, Math.max(1, atk.maxHp / 2), "belly", "", e, null); def.cursed = true;
                    msg(e, TbScreen.tr("bt_curse", atk.label(), def.label())); break;
                }
                // Non-ghost Curse: -1 Speed, +1 Attack, +1 Defense.
                stage(atk, 5, -1, e); stage(atk, 1, 1, e); stage(atk, 2, 1, e); break;
            case "memento": if (def.protect) { failMsg(e, "bt_protect", def.label()); break; }
                stage(def, 1, -2, e, true); stage(def, 3, -2, e, true);            // drop their Atk/SpA
                if (atk.alive()) indirect(atk, atk.hp, "boom", "", e, null);       // then the user faints
                break;
            case "healingwish": case "lunardance": { // self-KO, prime a full heal+cure for the next switch-in
                int s = atk.side();
                // Healing Wish needs at least two living battlers on the user's side.
                if (alive(atk.enemy ? enemies : player) < 2) { failMsg(e, "bt_but_failed"); break; }
                hwish[s] = true; msg(e, TbScreen.tr("bt_hwish_up", atk.label()));
                indirect(atk, atk.hp, "boom", "", e, null); break; }
            case "auroraveil": { int s = atk.side(); if (weather != SNOW || aurora[s] > 0) { failMsg(e, "bt_but_failed"); break; }
                aurora[s] = 5; msg(e, TbScreen.tr("bt_screen_av")); break; }
            case "safeguard": { int s = atk.side(); if (safeguard[s] > 0) { failMsg(e, "bt_but_failed"); break; }
                safeguard[s] = 5; msg(e, TbScreen.tr("bt_safeguard")); break; }
            // Roar and Whirlwind force the target out.
            case "roar": case "whirlwind": phaze(def, e); break;
            case "teleport": pivotOut(atk, false, e); break;
            case "batonpass": pivotOut(atk, true, e); break;
            case "partingshot": stage(def, 1, -1, e, true); stage(def, 3, -1, e, true);
                if (atk.alive()) pivotOut(atk, false, e);    // the user switches out after the drops
                break;
            case "trick": case "switcheroo": // swap the two items (each only if it can be knocked off)
                // Trick fails if neither holds an item or either item cannot be removed.
                if ((!hasItem(atk) && !hasItem(def)) || (hasItem(atk) && !canKnock(atk)) || (hasItem(def) && !canKnock(def))) {
                    failMsg(e, "bt_but_failed"); break; }
                String i1 = hasItem(atk) ? atk.item : "", n1 = hasItem(atk) ? atk.itemName : "";
                String i2 = hasItem(def) ? def.item : "", n2 = hasItem(def) ? def.itemName : "";
                atk.item = i2; atk.itemName = n2; atk.itemUsed = false;
                def.item = i1; def.itemName = n1; def.itemUsed = false;
                msg(e, TbScreen.tr("bt_trick", atk.label())); break;
            // Soak and Magic Powder replace the target's types and STAB types with one type.
            case "soak": def.types = new String[]{"water"}; def.stab = def.types;
                msg(e, TbScreen.tr("bt_type_change", def.label(), TbData.capName("water"))); break;
            case "magicpowder": def.types = new String[]{"psychic"}; def.stab = def.types;
                msg(e, TbScreen.tr("bt_type_change", def.label(), TbData.capName("psychic"))); break;
            case "refresh": // clears own burn/para/poison/toxic
                if (atk.status != PSN && atk.status != TOX && atk.status != PAR && atk.status != BRN) { failMsg(e, "bt_but_failed"); break; }
                cure(atk, atk.status, "bt_cured", e); break;
            case "acupressure": // one random stat rises by 2
                // Acupressure raises a random stat from 1 to 7 by two.
                stage(atk, 1 + rnd.nextInt(7), 2, e); break;
            case "splash": case "celebrate": case "holdhands": case "happyhour":
                msg(e, TbScreen.tr("bt_nothing")); break;
            case "sleeptalk": { // use a random known non-charge move while asleep
                List<Integer> o = new ArrayList<>();
                for (int i = 0; i < atk.nMv; i++) { String mk = key(atk.mv[i]);
                    if (!mk.equals("sleeptalk") && !CHARGE.contains(mk) && atk.pp[i] > 0) o.add(i); }
                if (atk.status != SLP || o.isEmpty()) { failMsg(e, "bt_but_failed"); break; }
                msg(e, TbScreen.tr("bt_sleeptalk", atk.label()));
                // talk makes the nested exec1 skip the sleep check, pp use and restrictions.
                atk.talk = true; exec1(atk, def, o.get(rnd.nextInt(o.size())), e); atk.talk = false; break; }
            // Unknown moves are reported as unsimulated and count as failed.
            default: msg(e, TbScreen.tr("bt_unsim")); unsim.add(atk.name + ": " + mo.name); sawFail = true; break;
        }
    }

    // ================================================================ end of turn

    private void endTurn(List<Ev> out) {
        // Per-battler effects run in fixed order, each stopping once the battler faints: sand,
        // burn or poison, binding, rings, curse, seed, yawn, perish, counters, items, abilities.
        for (Mon m : new Mon[] {pa(), ea()}) {
            if (!m.alive()) continue;
            // Flinch, Protect and Endure last only the turn they were set.
            m.turnsOut++; m.flinch = false; m.protect = false; m.endure = false;
            // Dynamax ends after its third end of turn.
            if (m.dynTurns > 0 && --m.dynTurns == 0) dynaEnd(m, out);
            // Sand hurts all but rock, ground and steel types and Magic Guard, 1/16 of max HP.
            if (weather == SAND && !m.isType("rock") && !m.isType("ground")
                    && !m.isType("steel") && !m.ability.equals("magicguard"))
                indirect(m, Math.max(1, m.maxHp / 16), "sand", "bt_sand_hurt", out, null);
            if (!m.alive()) continue;
            if (m.status == BRN) indirect(m, Math.max(1, m.maxHp / 16), "brn", "bt_brn_hurt", out, null);
            else if (m.status == PSN || m.status == TOX) {
                if (m.ability.equals("poisonheal")) {
                    popup(m, out); healQuiet(m, Math.max(1, m.maxHp / 8), "bt_ab_heal", out);
                } else {
                    // Toxic: counter/16 of max HP, counter capped at 15: with 160 max HP it deals
                    // 10, 20, 30 …
                    int d = m.status == TOX ? Math.max(1, m.maxHp * Math.min(15, ++m.toxN) / 16)
                            : Math.max(1, m.maxHp / 8);
                    indirect(m, d, m.status == TOX ? "tox" : "psn", "bt_psn_hurt", out, null);
                }
            }
            if (!m.alive()) continue;
            if (m.bound > 0) {
                // Binding deals 1/8 each end of turn until its counter runs out.
                if (--m.bound == 0) msg(out, TbScreen.tr("bt_bound_end", m.label(), m.boundBy));
                else indirect(m, Math.max(1, m.maxHp / 8), "bind", "bt_bound_hurt", out, null);
                if (m.bound == 0) m.boundBy = "";
            }
            if (!m.alive()) continue;
            // Aqua Ring and Ingrain heal 1/16 of max HP.
            if (m.aquaRing || m.ingrain)
                healQuiet(m, Math.max(1, m.maxHp / 16), "bt_ring_heal", out);
            if (m.cursed) {
                // A curse deals a quarter of max HP.
                indirect(m, Math.max(1, m.maxHp / 4), "psn", "bt_curse_hurt", out, null);
                if (!m.alive()) continue;
            }
            if (m.seeded) {
                // Leech Seed drains 1/8 max HP and heals the opposing active battler by that
                // amount.
                Mon f = foe(m); int d = Math.max(1, m.maxHp / 8);
                indirect(m, d, "seed", "bt_seed_hurt", out, null);
                if (f.alive()) healQuiet(f, d, null, out);
            }
            if (!m.alive()) continue;
            // Yawn puts the battler to sleep when its count reaches 0.
            if (m.yawn > 0 && --m.yawn == 0 && m.status == 0)
                inflict(null, m, SLP, true, out);
            if (m.perish > 0) {
                m.perish--;
                msg(out, TbScreen.tr("bt_perish_count", m.label(), m.perish));
                // A perish count of 0 faints the battler.
                if (m.perish == 0) indirect(m, m.hp, "boom", "", out, null);
            }
            if (!m.alive()) continue;
            // Taunt, Encore and Disable count down here.
            if (m.taunt > 0) m.taunt--;
            if (m.encore > 0) m.encore--;
            if (m.disable > 0) m.disable--;
            // Leftovers heal 1/16; Black Sludge heals poison types and hurts others by 1/8.
            if (m.item.equals("leftovers")) {
                itemPop(m, out);
                healQuiet(m, Math.max(1, m.maxHp / 16), "bt_leftovers", out);
            } else if (m.item.equals("blacksludge")) {
                itemPop(m, out);
                if (m.isType("poison"))
                    healQuiet(m, Math.max(1, m.maxHp / 16), "bt_leftovers", out);
                else indirect(m, Math.max(1, m.maxHp / 8), "psn", "bt_sludge", out, null);
            }
            if (!m.alive()) continue;
            // Flame Orb and Toxic Orb inflict their status on a battler without one.
            if (m.item.equals("flameorb") && m.status == 0) {
                itemPop(m, out); inflict(null, m, BRN, true, out);
            }
            if (m.item.equals("toxicorb") && m.status == 0) {
                itemPop(m, out); inflict(null, m, TOX, true, out);
            }
            // Speed Boost raises Speed by one at each end of turn.
            if (m.ability.equals("speedboost") && m.turnsOut > 0) {
                popup(m, out); stage(m, 5, 1, out);
            }
            // Shed Skin cures status one time in three.
            if (m.ability.equals("shedskin") && m.status != 0 && rnd.nextInt(3) == 0) {
                popup(m, out); cure(m, m.status, "bt_cured", out);
            }
            // Hunger Switch toggles its form at every end of turn.
            if (m.ability.equals("hungerswitch") && m.form != null)
                toggleForm(m, "hangry", !fnorm(m.form).contains("hangry"), true, false, out);
        }
        // Wish and Future Sight timers per side, landing on whoever is active there.
        for (int s = 0; s < 2; s++) {
            Mon t = s == 0 ? pa() : ea();
            if (wishT[s] > 0 && --wishT[s] == 0 && t.alive()) {
                msg(out, TbScreen.tr("bt_wish_true", t.label()));
                healQuiet(t, wishHp[s], null, out);
            }
            if (futureT[s] > 0 && --futureT[s] == 0) futureHit(s, out);
        }
        // Forms are checked again before weather ends, and once more after.
        formAll(out);
        // Weather ends after its turns run out, then weather-based forms revert.
        if (weatherTurns > 0 && weather != 0 && --weatherTurns == 0) {
            weather = 0;
            Ev e = new Ev(WEATHER); e.a = 0; out.add(e);
            msg(out, TbScreen.tr("bt_w_end"));
            formAll(out);
        }
        // Trick Room, Tailwind, Aurora Veil, Safeguard and screens count down and announce their
        // end.
        if (trickRoom > 0 && --trickRoom == 0)
            msg(out, TbScreen.tr("bt_trickroom_end"));
        for (int s = 0; s < 2; s++) {
            if (tailwind[s] > 0 && --tailwind[s] == 0)
                msg(out, TbScreen.tr("bt_tailwind_end"));
            if (aurora[s] > 0 && --aurora[s] == 0)
                msg(out, TbScreen.tr("bt_aurora_end"));
            if (safeguard[s] > 0 && --safeguard[s] == 0)
                msg(out, TbScreen.tr("bt_safeguard_end"));
            if (reflect[s] > 0 && --reflect[s] == 0) {
                Ev e = new Ev(SCREEN); e.a = s; e.b = 3; out.add(e);
                msg(out, TbScreen.tr("bt_screen_end"));
            }
            if (lscreen[s] > 0 && --lscreen[s] == 0) {
                Ev e = new Ev(SCREEN); e.a = s; e.b = 4; out.add(e);
                msg(out, TbScreen.tr("bt_screen_end"));
            }
        }
    }
}
