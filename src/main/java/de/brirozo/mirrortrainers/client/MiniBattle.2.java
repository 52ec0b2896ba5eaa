package de.brirozo.mirrortrainers.client;

import de.brirozo.mirrortrainers.ranked.RankedRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2487;
import net.minecraft.class_2960;

/**
 * Battle state plus the lookup tables that decide which move rules apply; the tables are built
 * once in static initialisers and never change afterwards.
 */
final class MiniBattle {
    // Secondary effects of damaging moves ("kind:chance" or "kind:stages:chance", ';'-separated).
    static {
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
        sec("airslash,ironhead,headbutt,rockslide,bite,stomp,heartstamp,snore,steamroller,twister0", "fl:30");
        sec("zenheadbutt,waterfall,darkpulse,dragonrush,twister", "fl:20");
        sec("extrasensory,hyperfang,icefang,thunderfang,firefang", "fl:10");
        sec("fakeout,upperhand", "fl:100");
        sec("confusion,psybeam,signalbeam", "cf:10");
        sec("hurricane,rockclimb0", "cf:30");
        sec("dynamicpunch", "cf:100");
        sec("waterpulse,strangesteam,dizzypunch", "cf:20");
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
        sec("closecombat", "u2:-1:100;u4:-1:100");
        sec("superpower", "u1:-1:100;u2:-1:100");
        sec("dracometeor,overheat,leafstorm,fleurcannon,psychoboost", "u3:-2:100");
        sec("hammerarm,icehammer", "u5:-1:100");
        sec("vcreate", "u2:-1:100;u4:-1:100;u5:-1:100");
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
        sec("chargebeam", "u3:1:70");
        sec("fierydance", "u3:1:50");
        sec("torchsong", "u3:1:100");
    }

    private static final Set<String> MULTI25 = set("bulletseed,iciclespear,rockblast,pinmissile,tailslap,armthrust,furyswipes,doubleslap,cometpunch,spikecannon,watershuriken,furyattack,barrage,bonerush,scaleshot");
    private static final Set<String> MULTI2 = set("doublekick,bonemerang,doublehit,dualwingbeat,twineedle,dragondarts,geargrind,dualchop,doubleironbash");
    private static final Set<String> MULTI3 = set("triplekick,tripleaxel,tripledive,surgingstrikes");
    private static final Set<String> HICRIT = set("slash,crabhammer,stoneedge,shadowclaw,nightslash,leafblade,razorleaf,psychocut,crosschop,karatechop,aeroblast,spacialrend,attackorder,drillrun,blazekick,crosspoison,poisontail,sacredsword,triplearrows,direclaw");
    private static final Set<String> ALWAYSCRIT = set("frostbreath,stormthrow,wickedblow,surgingstrikes,zippyzap0");
    private static final Set<String> NONCONTACT = set("earthquake,rockslide,rocktomb,stoneedge,bulletseed,iciclespear,rockblast,pinmissile,spikecannon,watershuriken,bonemerang,bulldoze,magnitude,razorleaf,shadowball0,diamondstorm,rockwrecker,stompingtantrum0,dragondarts,tripleaxel0,searingshot,eruption0,seedbomb,gyroball0,beatup0,sludgebomb0,powergem0");
    private static final Set<String> SWITCHMV = set("uturn,voltswitch,flipturn,partingshot,teleport,batonpass,shedtail,chillyreception");
    private static final Set<String> CHARGE = set("solarbeam,solarblade,skullbash,skyattack,razorwind,freezeshock,iceburn,meteorbeam,electroshot,geomancy,dig,fly,dive,bounce,phantomforce,shadowforce");
    private static final Map<String, String> SEMI = new HashMap<>();
    static { for (String x : ("dig:dig,fly:fly,bounce:fly,dive:dive,phantomforce:ghost,shadowforce:ghost").split(",")) { String[] kv = x.split(":"); SEMI.put(kv[0], kv[1]); } }
    private static final Set<String> RECHARGE = set("hyperbeam,gigaimpact,blastburn,frenzyplant,hydrocannon,rockwrecker,roaroftime,prismaticlaser,eternabeam,meteorassault");
    private static final Set<String> SOUND = set("growl,screech,sing,supersonic,metalsound,grasswhistle,howl,roar,perishsong,hypervoice,boomburst,bugbuzz,uproar,snore,round,chatter,sparklingaria,overdrive,clangingscales,disarmingvoice,echoedvoice,relicsong,partingshot,confide,snarl");
    private static final Set<String> PERHIT = set("triplekick,tripleaxel,populationbomb");
    private static final Set<String> OHKO = set("fissure,guillotine,horndrill,sheercold");
    private static final Set<String> UNSIMDMG = set("grassknot,lowkick,heavyslam,heatcrash,fling,naturalgift,present,bide,beatup,pursuit,magnitude,spitup,hiddenpower,round,retaliate");
    private static final Set<String> FOE2 = set("taunt,encore,disable,yawn,roar,whirlwind,trick,switcheroo,torment,soak,magicpowder,partingshot");
    private static final Set<String> RAMPAGE = set("outrage,thrash,petaldance,ragingfury");
    private static final Set<String> BIND = set("firespin,whirlpool,sandtomb,magmastorm,infestation,wrap,bind,clamp,snaptrap,thundercage");
    private static final Map<String, String> STATUSMV = new HashMap<>();
    static { for (String s : ("thunderwave:par,glare:par,stunspore:par,willowisp:brn,toxic:tox,poisonpowder:psn,poisongas:psn,toxicthread:psn,spore:slp,sleeppowder:slp,hypnosis:slp,lovelykiss:slp,sing:slp,grasswhistle:slp,darkvoid:slp,confuseray:cf,supersonic:cf,sweetkiss:cf,teeterdance:cf,swagger:cf,flatter:cf,stealthrock:rocks,spikes:spikes,reflect:reflect,lightscreen:lscreen,sunnyday:sun,raindance:rain,sandstorm:sand,snowscape:snow,hail:snow,tailwind:tailwind,trickroom:trickroom,painsplit:painsplit,toxicspikes:tspikes,stickyweb:web,haze:haze,healbell:bell,aromatherapy:bell,leechseed:seed,rest:rest,rapidspin0:spin,defog:defog").split(",")) { String[] kv = s.split(":"); STATUSMV.put(kv[0], kv[1]); } }
    private static final Set<String> SUP_AB = set("intimidate,levitate,flashfire,waterabsorb,dryskin,stormdrain,voltabsorb,lightningrod,motordrive,sapsipper,eartheater,wonderguard,hugepower,purepower,technician,adaptability,guts,toughclaws0,tintedlens,hustle,aerilate,pixilate,refrigerate,galvanize,overgrow,blaze,torrent,swarm,thickfat,multiscale,shadowshield,sturdy,filter,solidrock,prismarmor,marvelscale,furcoat,icescales,heatproof,drought,drizzle,sandstream,snowwarning,speedboost,swiftswim,chlorophyll,sandrush,slushrush,quickfeet,static,flamebody,poisonpoint,roughskin,ironbarbs,limber,waterveil,waterbubble,immunity,pastelveil,insomnia,vitalspirit,sweetveil,magmaarmor,magicguard,poisonheal,regenerator,naturalcure,shedskin,moldbreaker,teravolt,turboblaze,serenegrace,compoundeyes,noguard,moxie,prankster,clearbody,whitesmoke,fullmetalbody,hypercutter,innerfocus,oblivious,owntempo,scrappy,synchronize,contrary");
    private static final Set<String> SUP_IT = set("leftovers,blacksludge,lifeorb,choiceband,choicespecs,choicescarf,focussash,sitrusberry,assaultvest,expertbelt,charcoal,mysticwater,magnet,miracleseed,nevermeltice,blackbelt,poisonbarb,softsand,sharpbeak,twistedspoon,silverpowder,hardstone,spelltag,dragonfang,blackglasses,metalcoat,pixieplate0,muscleband,wiseglasses,lumberry,rockyhelmet,weaknesspolicy,flameorb,toxicorb,heavydutyboots,airballoon,silkscarf,powerherb");
    private static final Map<String, String> TYPEITEM = new HashMap<>();
    static { for (String s : ("charcoal:fire,mysticwater:water,magnet:electric,miracleseed:grass,nevermeltice:ice,blackbelt:fighting,poisonbarb:poison,softsand:ground,sharpbeak:flying,twistedspoon:psychic,silverpowder:bug,hardstone:rock,spelltag:ghost,dragonfang:dragon,blackglasses:dark,metalcoat:steel,silkscarf:normal").split(",")) { String[] kv = s.split(":"); TYPEITEM.put(kv[0], kv[1]); } }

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

        /**
         * Only the type is set here; every text field starts as "" rather than null, so readers
         * need no null checks.
         */
        Ev(int type) {
            this.type = type;
        }
    }

    boolean over = false;
    /**
     * Set by failMsg, so callers can tell whether any failure message was produced.
     */
    boolean sawFail = false;

    /** Whether the active Pokémon may pick the move in {@code slot} this turn. */
    boolean canUse(int slot) {
        Mon p = pa();
        if (slot < 0 || slot >= p.nMv)
            return false;
        // Forced actions are checked before every other rule, so a charging, rampaging or
        // recharging Pokémon ignores PP, item and lock limits.
        if (p.charging != null)
            return slot == p.chargeSlot;
        if (p.rampLeft > 0)
            return slot == p.rampSlot;
        // While recharging, only slot 0 is offered.
        if (p.recharge)
            return slot == 0;
        // The lock binds only while the locked move still has PP; once it runs dry, other slots
        // are allowed again.
        if (p.lock >= 0 && p.lock != slot && p.pp[p.lock] > 0)
            return false;
        if ("assaultvest".equals(p.item) && "status".equals(p.mv[slot].cat))
            return false;
        if (blockedMove(p, slot))
            return false;
        // A move with no PP stays selectable only when every move is out of PP.
        if (p.pp[slot] <= 0 && anyPp(p))
            return false;
        // A repeat-blocked move is still allowed when no other slot passes the PP, repeat, lock
        // and Assault Vest checks, so the player is never left without a choice.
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
        if (m.dynTurns > 0 || slot < 0 || slot >= m.nMv)
            return false;
        String k = key(m.mv[slot]);
        // Only these two moves are limited. The check compares against the key of the last move
        // used, not its slot.
        return (k.equals("gigatonhammer") || k.equals("bloodmoon")) && k.equals(m.lastKey);
    }

    /** Taunt, Disable, Torment and Encore restrictions (outside Dynamax). */
    private boolean lockRule(Mon m, int slot) {
        if (m.dynTurns > 0 || slot < 0 || slot >= m.nMv)
            return false;
        if (m.taunt > 0 && "status".equals(m.mv[slot].cat))
            return true;
        if (m.disable > 0 && slot == m.disableSlot)
            return true;
        if (m.torment && key(m.mv[slot]).equals(m.lastKey))
            return true;
        // Encore restricts only while the encored move has PP left.
        return m.encore > 0 && m.encoreSlot >= 0 && slot != m.encoreSlot && m.pp[m.encoreSlot] > 0;
    }

    /** A restricted move is only blocked while another usable move remains. */
    private boolean blockedMove(Mon m, int slot) {
        // A restricted move stays usable if every other slot is also restricted or out of PP.
        if (!lockRule(m, slot))
            return false;
        for (int i = 0; i < m.nMv; i++) {
            if (i != slot && !lockRule(m, i) && m.pp[i] > 0)
                return true;
        }
        return false;
    }

    private static int slotOf(Mon m, String k) {
        // A null or empty key never matches. With duplicate moves, the first matching slot wins.
        if (k == null || k.isEmpty())
            return -1;
        for (int i = 0; i < m.nMv; i++) {
            if (key(m.mv[i]).equals(k))
                return i;
        }
        return -1;
    }

    private static boolean hasItem(Mon m) {
        // A consumed item counts as no item, even though the id is still stored.
        return !m.item.isEmpty() && !m.itemUsed;
    }

    /** Mega stones and Z crystals can't be knocked off. */
    private static boolean canKnock(Mon m) {
        // Decided by suffix: ids ending in "ite" or "iumz" count as unremovable.
        return hasItem(m) && !m.item.endsWith("ite") && !m.item.endsWith("iumz");
    }

    private void failMsg(List<Ev> out, String key, Object... a) {
        sawFail = true;
        msg(out, TbScreen.tr(key, a));
    }

    private static boolean anyPp(Mon p) {
        for (int i = 0; i < p.nMv; i++) {
            if (p.pp[i] > 0)
                return true;
        }
        return false;
    }

    /**
     * Gimmick flags for the side, indexed by gimBlock's kind, so kind must be 0 to 4.
     */
    final boolean[] pUsed = new boolean[5];

    // Status keywords (English and German) and the status id each maps to (1 par 2 brn 3 psn 5 slp 6 frz).
    private static final String[] ST_WORDS = {"paraly", "l\u00e4hm", "burn", "verbrenn",
            "poison", "vergift", "sleep", "asleep", "schlaf", "freez", "frozen", "gefrier", "einfrier", "frost"};
    /**
     * Parallel to ST_WORDS, index by index; the two arrays must keep the same length and order.
     */
    private static final int[] ST_IDS = {1, 1, 2, 2, 3, 3, 5, 5, 5, 6, 6, 6, 6, 6};

    private static final String[] TYPES18 = {"normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy"};

    private static final Set<String> FORM_SPECIES = set("ashpikachu,palafin,wishiwashi,minior,darmanitan,zygarde,castform,cherrim,morpeko,aegislash,mimikyu,eiscue,greninja");

    private static final Set<String> NO_LAST = set("cramorant,meloetta,xerneas,zacian,zamazenta,ogerpon,terapagos,necrozma,eternatus,kyogre,groudon,rayquaza,calyrex,hoopa,shaymin,kyurem,dialga,palkia,giratina,arceus,silvally,genesect");

    /** Typed Z crystal id → its type, or "" if it isn't one. */
    static String zTypeOf(String item) {
        String[][] t = {{"normaliumz", "normal"}, {"firiumz", "fire"}, {"wateriumz", "water"}, {"electriumz", "electric"},
                {"grassiumz", "grass"}, {"iciumz", "ice"}, {"fightiniumz", "fighting"}, {"poisoniumz", "poison"},
                {"groundiumz", "ground"}, {"flyiniumz", "flying"}, {"psychiumz", "psychic"}, {"buginiumz", "bug"},
                {"rockiumz", "rock"}, {"ghostiumz", "ghost"}, {"dragoniumz", "dragon"}, {"darkiniumz", "dark"},
                {"steeliumz", "steel"}, {"fairiumz", "fairy"}};
        // Only an exact id matches; anything else returns "".
        for (String[] x : t) {
            if (x[0].equals(item))
                return x[1];
        }
        return "";
    }

    /** Whether the raw held-item id is a Mega stone ({@code mega}) or a Z crystal, per the ranked rules.
     *  Ids without a namespace are taken as Cobblemon ids. */
    private static boolean idIn(String raw, boolean mega) {
        if (raw == null || raw.isEmpty())
            return false;
        try {
            // Bare ids get the "cobblemon:" namespace, so "charizarditex" is looked up as
            // "cobblemon:charizarditex".
            class_2960 id = class_2960.method_12829(raw.contains(":") ? raw : "cobblemon:" + raw);
            // An id that can't be built, or that throws while being checked, counts as not a stone
            // or crystal.
            if (id == null)
                return false;
            return mega ? RankedRules.isMegaStone(id) : RankedRules.isZCrystal(id);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The Mega form this Pokémon would become with its held stone; null if none. */
    TbData.Form megaFor(Mon m) {
        if (m.megaOn || m.item.isEmpty())
            return null;
        TbData.Info in = TbData.info.get(m.sp);
        if (in == null)
            return null;
        String sp = norm(m.sp), item = m.item;
        // A stone by registry id, else by name; its name must contain the species' first letters.
        boolean stone = idIn(m.src.method_10558("Item"), true) || item.matches(".*ite[a-z]?$") || item.contains("mega");
        // The stone must contain the first four letters of the species, e.g. "char" for charizard;
        // species shorter than four letters use the whole name.
        if (!stone || !item.contains(sp.substring(0, Math.min(4, sp.length()))))
            return null;
        List<TbData.Form> megas = new ArrayList<>();
        for (TbData.Form f : in.forms)
            if (f.name != null && f.name.toLowerCase(Locale.ROOT).contains("mega"))
                megas.add(f);
        if (megas.isEmpty())
            return null;
        // A single Mega form is returned without checking the item's last letter.
        if (megas.size() == 1)
            return megas.get(0);
        // Several mega forms (X/Y style): pick by the item's last letter, then by the
        // current form's name, else the first one.
        char last = item.charAt(item.length() - 1);
        // For example, an item ending in 'y' picks the form whose name ends in 'y'.
        for (TbData.Form f : megas)
            if (norm(f.name).endsWith(String.valueOf(last)))
                return f;
        // The fallback compares against the current form name with "mega" removed.
        String cur = m.form != null && m.form.name != null ? norm(m.form.name).replace("mega", "") : "";
        if (!cur.isEmpty())
            for (TbData.Form f : megas)
                if (norm(f.name).contains(cur))
                    return f;
        return megas.get(0);
    }

    /** Type of the held Z crystal, "*" for a Z crystal of unknown type, "" for none. */
    String zCrystal(Mon m) {
        if (m.item.isEmpty())
            return "";
        // The loose "z" suffix only admits candidates. Ids that match no type and don't end in
        // "iumz" still return "" below.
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
        Mon p = pa();
        // "Not possible now" wins over "already used" when the Pokémon is fainted or the battle is
        // over.
        if (!p.alive() || over)
            return 4;
        if (pUsed[kind])
            return 1;
        // One gimmick per Pokémon: any active or spent gimmick blocks every kind.
        if (p.gimUsed || p.megaOn || p.teraOn || p.dynTurns > 0)
            return 4;
        if (kind == 2) {
            // Kind 2 is checked in two steps: a missing stone returns 2, while a stone with no
            // matching form returns 3.
            if (!idIn(p.src.method_10558("Item"), true) && !p.item.matches(".*ite[a-z]?$") && !p.item.contains("mega"))
                return 2;
            if (megaFor(p) == null)
                return 3; // no matching Mega form
        }
        if (kind == 3 && zCrystal(p).isEmpty())
            return 2;
        return 0;
    }

    /** Can the move in {@code slot} become a Z-move? Status moves can't; a "*" crystal
     *  fits every damaging move, a typed crystal only moves of its type. */
    boolean zFits(Mon p, int slot) {
        if (slot < 0 || slot >= p.nMv)
            return false;
        TbData.Mv mo = p.mv[slot];
        String z = zCrystal(p);
        // The move must also have power above zero, so damaging moves listed with zero power don't
        // fit.
        return !z.isEmpty() && mo.pow > 0 && !"status".equals(mo.cat) && ("*".equals(z) || z.equals(mo.type));
    }

    List<Ev> useMove(int slot) {
        // Plain move use, with the extra arguments set to 0 and "".
        return useMove(slot, 0, "");
    }
}
