/*
 * Picks and plays a short themed celebration for a fused pair of names, or for an easter egg.
 * trigger checks special cases first, then the ordered COMBOS table, then base-stat tiers, and
 * stores the chosen Combo in cur with a start time. begin resets the per-run state and queues a
 * themed sound sequence. Each frame, draw dispatches on the combo's kind to one effect routine for
 * DUR milliseconds, and strip paints the title banner above it. Click and roll counters start
 * easter-egg combos through custom. All effects share one particle emitter and a few mutable
 * fields (phase, lastSlot, acc, meteor slots), so starting a new effect replaces whatever was
 * running.
 */
package de.brirozo.mirrortrainers.client;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_332;

import org.joml.Matrix4f;

/**
 * Fusion combo effects: named pairs, groups and base-stat tiers, each mapped to one of the effect
 * families below, plus a few click and roll easter eggs.
 */
final class FusionFx {

    // effect families
    static final int CLASH = 0, ORBIT = 1, RAYS = 2, CONFETTI = 3, GLYPH = 4, THUNDER = 5,
            ECLIPSE = 6, GLITCH = 7, VORTEX = 8, HELIX = 9, AURORA = 10, PORTAL = 11,
            METEOR = 12, WAVES = 13, SCAN = 14;

    /**
     * Effect lifetime in milliseconds. active, draw and strip compare now - start against it, and
     * draw fades the effect out over its last 700 ms.
     */
    private static final long DUR = 3800;

    // member lists of the larger groups
    private static final String STARTERS = "bulbasaur,ivysaur,venusaur,charmander,charmeleon,charizard,squirtle,wartortle,blastoise";
    /**
     * Member lists are parsed by set(), which splits on bare commas and does not trim. Matching is
     * exact string equality, so entries must carry no spaces and must be spelled exactly like the
     * keys trigger receives.
     */
    private static final String EEVEES = "eevee,vaporeon,jolteon,flareon,espeon,umbreon,leafeon,glaceon,sylveon";
    private static final String LAZY = "slaking,snorlax,slakoth,vigoroth,munchlax";
    private static final String GHOSTS = "gengar,haunter,gastly,mimikyu,giratina,dusknoir,chandelure,sableye";
    private static final String BIRDS = "articuno,zapdos,moltres";
    private static final String BEASTS = "raikou,entei,suicune";
    /**
     * LEGENDS is the catch-all group at the end of the table. Any two distinct members that no
     * earlier entry claims get LEGENDARY DUO. Because BIRDS and BEASTS come earlier, articuno with
     * zapdos resolves to BIRD SQUAD instead.
     */
    private static final String LEGENDS = "articuno,zapdos,moltres,mewtwo,mew,raikou,entei,suicune,lugia,hooh,celebi,regirock,regice,registeel,latias,latios,kyogre,groudon,rayquaza,jirachi,deoxys,uxie,mesprit,azelf,dialga,palkia,heatran,regigigas,giratina,cresselia,manaphy,darkrai,shaymin,arceus,victini,cobalion,terrakion,virizion,tornadus,thundurus,reshiram,zekrom,landorus,kyurem,keldeo,meloetta,genesect,xerneas,yveltal,zygarde,diancie,hoopa,volcanion,typenull,silvally,tapukoko,tapulele,tapubulu,tapufini,cosmog,cosmoem,solgaleo,lunala,necrozma,magearna,marshadow,zeraora,zacian,zamazenta,eternatus,urshifu,zarude,regieleki,regidrago,glastrier,spectrier,calyrex,enamorus,koraidon,miraidon,ogerpon,terapagos";

    /**
     * One table entry: the two name sets, the distinct flag, the effect family in kind, two
     * 0xRRGGBB colours, English and German title and subtitle, and an optional glyph used by the
     * GLYPH family.
     */
    private static final class Combo {
        final Set<String> left;
        final Set<String> right;
        final boolean distinct;
        final int kind;
        /**
         * c1 is the leading colour and c2 the second. strip and waves treat a c2 of 0xFFFFFF as
         * "no second colour" and fall back to c1.
         */
        final int c1, c2;
        /**
         * strip chooses de or en through TbScreen.de(). An empty sub makes strip show "BST n" for
         * tier combos, or no subtitle at all. glyph drives both the GLYPH drawing and its sound
         * branch.
         */
        final String en, de, sub, subDe, glyph;

        Combo(String l, String r, boolean distinct, int kind, int c1, int c2,
                String en, String de, String sub, String subDe, String glyph) {
            this.left = set(l);
            this.right = set(r);
            this.distinct = distinct;
            this.kind = kind;
            this.c1 = c1;
            this.c2 = c2;
            this.en = en;
            this.de = de;
            this.sub = sub;
            this.subDe = subDe;
            this.glyph = glyph;
        }

        /**
         * The match ignores order: head in left and body in right, or the other way round. For
         * pair("kyurem","reshiram,zekrom"), the call ("zekrom","kyurem") fails the first clause
         * and succeeds through the second.
         */
        boolean matches(String h, String b) {
            // With distinct set, a name paired with itself never matches, even though it belongs
            // to both sides of a group.
            if (distinct && h.equals(b)) return false;
            return (left.contains(h) && right.contains(b)) || (left.contains(b) && right.contains(h));
        }
    }

    /**
     * Duplicate names collapse into one set element. Names are kept exactly as written, with no
     * trimming or case folding.
     */
    private static Set<String> set(String csv) {
        return new HashSet<>(Arrays.asList(csv.split(",")));
    }

    /**
     * A pair allows different names on each side, does not require them to differ, and has no
     * glyph.
     */
    private static Combo pair(String l, String r, int kind, int c1, int c2, String en, String de, String sub, String subDe) {
        return new Combo(l, r, false, kind, c1, c2, en, de, sub, subDe, "");
    }

    /**
     * A group uses the same set on both sides, so any two members match in either order. distinct
     * requires the two names to differ.
     */
    private static Combo group(String members, int kind, int c1, int c2, String en, String de, String sub, String subDe, String glyph) {
        return new Combo(members, members, true, kind, c1, c2, en, de, sub, subDe, glyph);
    }

    /** Named combinations. Order counts: the first match wins. */
    private static final Combo[] COMBOS = {
            // ===== singular duos =====
            pair("mewtwo", "arceus", RAYS, 0xFFD166, 0xFFFFFF, "GOD-TIER FUSION", "GÖTTER-FUSION", "Creation meets perfect psychic power", "Die Schöpfung trifft perfekte Psycho-Kraft"),
            pair("mewtwo", "zygarde", RAYS, 0xB06CFF, 0x6CFF9A, "PERFECT CHAOS", "PERFEKTES CHAOS", "The order of Zygarde, the mind of Mewtwo", "Zygardes Ordnung, Mewtus Geist"),
            pair("rayquaza", "mewtwo", RAYS, 0x6CFF9A, 0xB06CFF, "SKY OVERLORD", "HIMMELSHERRSCHER", "Nothing flies higher than this", "Nichts fliegt höher als das"),
            pair("rayquaza", "eternatus", METEOR, 0xB06CFF, 0xFF4D4D, "DRAGON APOCALYPSE", "DRACHEN-APOKALYPSE", "Two sky-breakers, one storm", "Zwei Himmelsbrecher, ein Sturm"),
            pair("rayquaza", "sceptile", RAYS, 0x6CFF9A, 0xFFD166, "JUNGLE SKY", "DSCHUNGELHIMMEL", "A forest that reaches the clouds", "Ein Wald, der bis zu den Wolken reicht"),
            pair("groudon", "kyogre", CLASH, 0xFF4D4D, 0x4D8DFF, "PRIMAL CLASH", "URZEIT-CLASH", "Land and sea finally agree", "Land und Meer sind sich endlich einig"),
            pair("dialga", "palkia", PORTAL, 0x6AA8FF, 0xFF8AD0, "TIME & SPACE", "ZEIT & RAUM", "The universe holds its breath", "Das Universum hält den Atem an"),
            pair("zacian", "zamazenta", CLASH, 0x6AD0FF, 0xFF5A5A, "SWORD & SHIELD", "SCHWERT & SCHILD", "Attack and defence in one body", "Angriff und Verteidigung in einem Körper"),
            pair("solgaleo", "lunala", ECLIPSE, 0xFFD166, 0xB06CFF, "ECLIPSE", "FINSTERNIS", "Sun and moon share the sky", "Sonne und Mond teilen sich den Himmel"),
            pair("reshiram", "zekrom", VORTEX, 0xFFFFFF, 0x4A7CFF, "TRUTH & IDEALS", "WAHRHEIT & IDEALE", "The dragon of the two heroes is back", "Der Drache der zwei Helden ist zurück"),
            pair("xerneas", "yveltal", ORBIT, 0x6AD0FF, 0xFF4D4D, "LIFE & DESTRUCTION", "LEBEN & ZERSTÖRUNG", "The circle closes", "Der Kreis schließt sich"),
            pair("kyurem", "reshiram,zekrom", CLASH, 0x98D8D8, 0xFFFFFF, "ABSOLUTE ZERO", "ABSOLUTER NULLPUNKT", "Ice, fire and a bad temper", "Eis, Feuer und schlechte Laune"),
            pair("arceus", "giratina", PORTAL, 0xFFD166, 0x7A5CFF, "CREATION & CHAOS", "SCHÖPFUNG & CHAOS", "The original and the outcast", "Der Ursprung und der Verstoßene"),
            pair("lugia", "hooh", AURORA, 0xFFFFFF, 0xFF8A3D, "GUARDIANS OF THE SKY", "WÄCHTER DES HIMMELS", "Silver wing, rainbow wing", "Silberflügel, Regenbogenflügel"),
            pair("mew", "mewtwo", HELIX, 0xFF8AD0, 0xB06CFF, "GENETIC ORIGIN", "GENETISCHER URSPRUNG", "The original meets its copy", "Das Original trifft seine Kopie"),
            pair("pikachu", "raichu", THUNDER, 0xFFE04A, 0xFFFFFF, "THUNDER DUO", "DONNER-DUO", "Static electricity in the air", "Statische Aufladung in der Luft"),
            new Combo("pikachu", "eevee", false, GLYPH, 0xFF8AC8, 0xFFFFFF, "CUTENESS OVERLOAD", "SÜSSHEITS-ÜBERLADUNG", "Please stay hydrated, this is a lot", "Bitte genug trinken, das ist viel", "♥"),
            pair("magikarp", "gyarados", WAVES, 0x4D8DFF, 0xFF4D4D, "FROM SPLASH TO RAGE", "VOM ZAPPELN ZUR WUT", "It took a very long time", "Das hat sehr lange gedauert"),
            new Combo("magikarp", "arceus,mewtwo,rayquaza,giratina,eternatus,dialga,palkia,groudon,kyogre", false, GLYPH, 0x6AD0FF, 0xFFFFFF, "THE ULTIMATE SPLASH", "DER ULTIMATIVE PLATSCHER", "Splash. It is super effective.", "Platscher. Das ist sehr effektiv.", "●"),
            pair("latios", "latias", HELIX, 0x4D8DFF, 0xFF5A5A, "EON DUO", "EON-DUO", "Two siblings, one shared dream", "Zwei Geschwister, ein gemeinsamer Traum"),
            pair("darkrai", "cresselia", CLASH, 0x7A5CFF, 0xFFE04A, "NIGHTMARE & DREAM", "ALPTRAUM & TRAUM", "Sleep will never be the same", "Schlafen wird nie wieder wie vorher"),
            pair("koraidon", "miraidon", CLASH, 0xFF5A3D, 0xB06CFF, "PAST & FUTURE", "VERGANGENHEIT & ZUKUNFT", "Two paradoxes meet in the middle", "Zwei Paradoxe treffen sich in der Mitte"),
            pair("necrozma", "solgaleo,lunala", RAYS, 0xFFD166, 0xFFFFFF, "ULTRA BURST", "ULTRA-DURCHBRUCH", "The light of another world", "Das Licht einer anderen Welt"),
            pair("zeraora", "pikachu,raichu", THUNDER, 0xFFE04A, 0x6AD0FF, "LIGHTNING SPEED", "BLITZGESCHWINDIGKEIT", "Faster than the thunder that follows", "Schneller als der Donner danach"),
            pair("zygarde", "xerneas,yveltal", VORTEX, 0x6CFF9A, 0xFF4D4D, "AURA OF ORDER", "AURA DER ORDNUNG", "The balance of the whole world", "Das Gleichgewicht der ganzen Welt"),
            pair("eternatus", "zacian,zamazenta", METEOR, 0xB06CFF, 0x6AD0FF, "GALAR CRISIS", "GALAR-KRISE", "The darkest night meets the king", "Die dunkelste Nacht trifft den König"),
            new Combo("lugia", "kyogre", false, WAVES, 0x6AD0FF, 0xFFFFFF, "DEEP SEA GUARDIANS", "TIEFSEE-WÄCHTER", "The ocean listens", "Der Ozean hört zu", "●"),
            pair("hooh", "entei", VORTEX, 0xFF8A3D, 0xFFE04A, "SACRED FLAME", "HEILIGE FLAMME", "A fire that never goes out", "Ein Feuer, das nie erlischt"),
            pair("rayquaza", "deoxys", METEOR, 0x6CFF9A, 0xFF5A5A, "METEOR HUNTERS", "METEORJÄGER", "Something fell from the sky", "Etwas ist vom Himmel gefallen"),
            pair("mew", "arceus", ORBIT, 0xFF8AD0, 0xFFD166, "MYTHICAL SOURCE", "MYTHISCHE QUELLE", "Where every Pokémon begins", "Wo jedes Pokémon beginnt"),
            // ===== group fusion =====
            group("regirock,regice,registeel,regigigas,regieleki,regidrago", SCAN, 0xB8A038, 0x98D8D8, "TITAN CIRCUIT", "TITANEN-SCHALTKREIS", "Ancient stone, ice and steel", "Uralter Stein, Eis und Stahl", ""),
            group("uxie,mesprit,azelf", PORTAL, 0xFFE04A, 0xFF8AD0, "LAKE TRIO", "SEEN-TRIO", "Knowledge, emotion and willpower", "Wissen, Gefühl und Willenskraft", ""),
            group("cobalion,terrakion,virizion,keldeo", CLASH, 0x98D8D8, 0x78C850, "SWORDS OF JUSTICE", "SCHWERTER DER GERECHTIGKEIT", "Four blades, one oath", "Vier Klingen, ein Schwur", ""),
            group("tornadus,thundurus,landorus", THUNDER, 0x98D8D8, 0xFFE04A, "FORCES OF NATURE", "NATURGEWALTEN", "Wind, thunder and soil", "Wind, Donner und Erde", ""),
            group("tapukoko,tapulele,tapubulu,tapufini", AURORA, 0xFFE04A, 0xFF8AD0, "ISLAND GUARDIANS", "INSELWÄCHTER", "The island gives its blessing", "Die Insel gibt ihren Segen", ""),
            group("calyrex,glastrier,spectrier", AURORA, 0xFFE04A, 0xB06CFF, "CROWNED KING", "GEKRÖNTER KÖNIG", "Rider and steed as one", "Reiter und Ross als Einheit", ""),
            group("groudon,kyogre,rayquaza", THUNDER, 0xFF4D4D, 0x4D8DFF, "WEATHER TRIO", "WETTER-TRIO", "The sky cannot decide", "Der Himmel kann sich nicht entscheiden", ""),
            group("jirachi,celebi,manaphy,shaymin,victini,meloetta,diancie,hoopa,volcanion,magearna,marshadow,zeraora,meltan,melmetal,zarude,enamorus", AURORA, 0xFFFFFF, 0xFF8AD0, "MYTHICAL DUO", "MYTHEN-DUO", "Rarer than a shiny", "Seltener als ein Shiny", ""),
            group(STARTERS, HELIX, 0x78C850, 0xF08030, "STARTER MIX", "STARTER-MIX", "Three roads, one first partner", "Drei Wege, ein erster Partner", ""),
            group(EEVEES, GLYPH, 0xFF8AC8, 0xFFE04A, "EEVEE FAMILY", "EEVEE-FAMILIE", "Family reunion", "Familientreffen", "♥"),
            group(LAZY, GLYPH, 0x8FA6FF, 0xFFFFFF, "LAZY KINGS", "FAULE KÖNIGE", "Nobody wakes this fusion up", "Diese Fusion weckt niemand auf", "z"),
            group(GHOSTS, GLYPH, 0xB06CFF, 0x6A4CA0, "SPOOKY DUO", "GRUSEL-DUO", "The lights flicker for no reason", "Das Licht flackert ohne Grund", "✦"),
            group(BIRDS, THUNDER, 0x98D8D8, 0xFFD166, "BIRD SQUAD", "VOGEL-SQUAD", "Wings, wind and lightning", "Flügel, Wind und Blitz", ""),
            group(BEASTS, METEOR, 0xF08030, 0x6AD0FF, "LEGENDARY BEASTS", "LEGENDÄRE BESTIEN", "Thunder, fire and water run together", "Donner, Feuer und Wasser laufen zusammen", ""),
            group(LEGENDS, AURORA, 0xFFD166, 0xFFFFFF, "LEGENDARY DUO", "LEGENDÄRES DUO", "Two legends, one body", "Zwei Legenden, ein Körper", ""),
    };

    // special cases beyond the table
    private static final Combo DITTO = new Combo("", "", false, GLITCH, 0xFF4D8A, 0x6AD0FF, "TRANSFORM!", "TRANSFORMATION!", "Ditto copies everything. Even the glitches.", "Ditto kopiert alles. Auch die Glitches.", "");
    /**
     * The entries below are never matched through the table. trigger picks TWINS and DITTO by
     * name, the tier combos by base-stat total, and custom starts the easter eggs directly.
     */
    private static final Combo TWINS = new Combo("", "", false, ORBIT, 0xFFFFFF, 0x9B6CFF, "TWINS!", "ZWILLINGE!", "Two of a kind", "Doppelt hält besser", "");
    /**
     * Tier fallbacks, chosen in trigger when no named entry matches: 700 and up gives ULTRA3, 650
     * and up ULTRA2, 600 and up ULTRA1. Their subtitles are empty, so strip shows the BST value in
     * their place.
     */
    private static final Combo ULTRA3 = new Combo("", "", false, AURORA, 0xFFD166, 0xFF8A3D, "LEGENDARY FUSION", "LEGENDÄRE FUSION", "", "", "");
    private static final Combo ULTRA2 = new Combo("", "", false, VORTEX, 0xFFD166, 0xFFFFFF, "ULTRA FUSION", "ULTRA-FUSION", "", "", "");
    private static final Combo ULTRA1 = new Combo("", "", false, HELIX, 0x6CFF9A, 0xFFFFFF, "STRONG FUSION", "STARKE FUSION", "", "", "");
    // easter eggs
    private static final Combo DANCE = new Combo("", "", false, ORBIT, 0xFF8AD0, 0x6AD0FF, "FU-SION-HA!", "FU-SION-HA!", "The dance was perfect", "Der Tanz war perfekt", "");
    /**
     * PLUS and EQUALS fire after three quick clicks. DANCE needs five and ADDICT needs eight rapid
     * rolls.
     */
    private static final Combo PLUS = new Combo("", "", false, METEOR, 0xFF5A5A, 0xFFD166, "PLUS ULTRA!", "PLUS ULTRA!", "Go beyond!", "Geh darüber hinaus!", "");
    private static final Combo EQUALS = new Combo("", "", false, SCAN, 0x6CFF9A, 0xFFE04A, "EQUALS: AWESOME", "ERGEBNIS: AWESOME", "The maths checks out", "Die Rechnung geht auf", "");
    /**
     * hasStrip lists DANCE, PLUS, EQUALS and ADDICT by identity, so their banner disappears once
     * the effect ends.
     */
    private static final Combo ADDICT = new Combo("", "", false, CONFETTI, 0xFFFFFF, 0xFFFFFF, "FUSION ADDICT", "FUSIONS-SÜCHTIG", "Just one more roll...", "Nur noch ein Wurf...", "");

    // ===== rendering =====

    private static final int STAGE_H = 64;
    /**
     * cur is the combo being shown, and null when the last trigger matched nothing. start is the
     * millisecond timestamp passed to begin.
     */
    private Combo cur;
    private long start = 0;
    // special click counters and fusion-addict
    private long lastRoll = 0;
    /**
     * One click counter per easter-egg button. All three share the single timeout stamp clickAt.
     * randoms counts rolls that arrive close together.
     */
    private int clicksBox = 0, clicksPlus = 0, clicksEq = 0, randoms = 0;
    private long clickAt = 0;
    /** Shared particle emitter for all effects. */
    private final Sparks sp = new Sparks(260);
    /**
     * The "head|body" key of the last trigger. A repeat call with the same pair returns early.
     * custom does not touch it, so after an easter egg the same pair still will not restart.
     */
    private String curKey = "";
    /**
     * The raw base-stat total shown as the subtitle of tier combos. It is -1 for every other
     * combo.
     */
    private int tierBst = -1;
    /**
     * A one-shot flag for clash and vortex, reset to 0 by begin, so each run's impact burst fires
     * exactly once.
     */
    private int phase = 0;
    /**
     * The effect age of the last meteor spawn. meteor spawns another once 170 ms have passed since
     * it.
     */
    private long lastMeteor = 0;
    /**
     * Five meteor slots holding position and velocity, with velocity in pixels per second and
     * scaled by dt. mOn marks the live slots.
     */
    private final float[] mx = new float[5], my = new float[5], mvx = new float[5], mvy = new float[5];
    private final boolean[] mOn = new boolean[5];
    /** Fractional emission accumulator per emitter slot. */
    private final float[] acc = new float[3];
    /** Last animation slot handled for one-shot accents. */
    private long lastSlot = -1;

    /**
     * Turns a per-second rate into a whole particle count for this frame and carries the fraction
     * forward. At 45/s and dt 0.016 the sum is 0.72, so 0 are emitted; next frame it is 1.44, so 1
     * is emitted and 0.44 kept. Slots 0 to 2 are valid. orbit uses 0 and 1, the others use 0.
     */
    private int emitN(int slot, float perSec, float dt) {
        acc[slot] += perSec * dt;
        int n = (int) acc[slot];
        acc[slot] -= n;
        return n;
    }

    /** True once per animation slot, used for ring bursts. */
    private boolean newSlot(long age, long len) {
        // The slot index is age divided by len, and only the first call in a new slot returns
        // true. lastSlot is shared, so each effect relies on a single newSlot caller per run. With
        // len 100000, as in orbit and rays, only the first frame fires, since DUR is far shorter.
        long sl = age / len;
        if (sl == lastSlot) return false;
        lastSlot = sl;
        return true;
    }

    /**
     * Precedence of the choice: identical names give TWINS, a ditto on either side gives DITTO,
     * then the first COMBOS match wins, then the BST tiers apply.
     */
    void trigger(TbFusionScreen s, String head, String body, int rawBst, long now) {
        String key = head + "|" + body;
        // Callers may invoke this every frame. Without this guard the effect would restart on each
        // call and never progress past its opening.
        if (key.equals(curKey)) return; // same combo, still showing
        curKey = key;
        Combo c = null;
        // The name checks run before the table. So "ditto|mewtwo" gives DITTO, and "mewtwo|mewtwo"
        // gives TWINS even though mewtwo belongs to groups.
        if (head.equals(body)) c = TWINS;
        else if (head.equals("ditto") || body.equals("ditto")) c = DITTO;
        // The table is scanned in declaration order, so specific pairs must stay above the broad
        // groups that also contain them.
        if (c == null) for (Combo k : COMBOS) if (k.matches(head, body)) {
            c = k;
            break;
        }
        int tier = -1;
        if (c == null) {
            // For example, rawBst 655 selects ULTRA2 and tierBst becomes 655. rawBst 599 leaves c
            // null.
            c = rawBst >= 700 ? ULTRA3 : rawBst >= 650 ? ULTRA2 : rawBst >= 600 ? ULTRA1 : null;
            if (c != null) tier = rawBst;
        }
        // cur is assigned even when c is null. That stops a running effect and hides the strip for
        // pairs that match nothing.
        cur = c;
        if (c != null) begin(s, c, now, tier);
    }

    /**
     * Clears the per-run state before the new effect draws. Leftover emission fractions or live
     * meteors from a previous run would otherwise spill into it. Particles already in the emitter
     * are left to finish.
     */
    private void begin(TbFusionScreen s, Combo c, long now, int bst) {
        start = now;
        tierBst = bst;
        phase = 0;
        lastMeteor = 0;
        lastSlot = -1;
        Arrays.fill(acc, 0f);
        Arrays.fill(mOn, false);
        sound(s, c);
    }

    /** Starts an effect directly, without a fusion pair. */
    private void custom(TbFusionScreen s, Combo c, long now) {
        cur = c;
        begin(s, c, now, -1);
    }

    /** Sound design echoes the theme of the effect. */
    private void sound(TbFusionScreen s, Combo c) {
        // A pitch multiplier in the range 0.94 to 1.06, so repeated triggers do not sound
        // identical.
        float jitter = 0.94f + (float) Math.random() * 0.12f;
        // play sounds at once, while the later calls are staggered by the first argument to form a
        // short sequence. Only some of those staggered notes apply the jitter.
        switch (c.kind) {
            case CLASH -> {
                s.play("item.shield.block", 0.7f, 0.8f * jitter);
                s.later(820, "block.anvil.land", 0.3f, 0.55f);
                s.later(830, "entity.lightning_bolt.impact", 0.2f, 1.7f);
            }
            case ORBIT -> {
                float[] n = {0.75f, 0.9f, 1.12f, 1.35f, 1.68f};
                for (int i = 0; i < n.length; i++) s.later(i * 130, "block.note_block.chime", 0.45f, n[i] * jitter);
                s.later(700, "block.amethyst_block.resonate", 0.5f, 1f);
            }
            case RAYS -> {
                s.play("block.beacon.power_select", 0.6f, 1.1f * jitter);
                s.later(520, "block.beacon.activate", 0.35f, 1.5f);
            }
            case CONFETTI -> {
                s.play("entity.villager.celebrate", 0.5f, 1.1f * jitter);
                s.later(220, "entity.allay.item_thrown", 0.5f, 1.6f);
                s.later(480, "entity.allay.item_thrown", 0.5f, 1.9f);
            }
            // The GLYPH sound follows the glyph. "♥", "z" and "●" have their own branches, and any
            // other glyph, including "✦", uses the vex and phantom branch.
            case GLYPH -> {
                String g = c.glyph;
                if (g.equals("♥")) {
                    s.play("entity.cat.purr", 0.8f, 1.5f * jitter);
                    s.later(400, "entity.allay.item_given", 0.5f, 1.7f);
                } else if (g.equals("z")) {
                    s.play("entity.fox.sleep", 0.8f, 0.8f * jitter);
                    s.later(600, "entity.fox.sleep", 0.6f, 0.65f);
                } else if (g.equals("●")) {
                    s.play("entity.player.splash", 0.5f, 1.2f * jitter);
                    s.later(300, "entity.dolphin.splash", 0.4f, 1.4f);
                } else {
                    s.play("entity.vex.ambient", 0.6f, 0.7f * jitter);
                    s.later(500, "entity.phantom.ambient", 0.35f, 1.4f);
                }
            }
            case THUNDER -> {
                s.play("entity.lightning_bolt.thunder", 0.3f, 1.5f * jitter);
                s.later(900, "entity.lightning_bolt.thunder", 0.22f, 1.9f * jitter);
            }
            case ECLIPSE -> {
                s.play("block.respawn_anchor.charge", 0.6f, 0.8f);
                s.later(1000, "block.respawn_anchor.deplete", 0.35f, 0.65f);
            }
            case GLITCH -> {
                s.play("block.note_block.bit", 0.7f, 0.6f);
                s.later(110, "block.note_block.bit", 0.7f, 1.7f);
                s.later(230, "block.note_block.bit", 0.7f, 0.9f);
                s.later(380, "block.note_block.bit", 0.7f, 1.4f);
            }
            case VORTEX -> {
                s.play("entity.enderman.teleport", 0.45f, 0.6f * jitter);
                float[] n = {0.6f, 0.8f, 1.0f, 1.4f};
                for (int i = 0; i < n.length; i++) s.later(180 + i * 220, "block.note_block.pling", 0.4f, n[i]);
                s.later(1100, "block.end_portal_frame.fill", 0.55f, 1.2f);
            }
            case HELIX -> {
                float[] n = {0.84f, 1.06f, 1.26f, 1.68f};
                for (int i = 0; i < n.length; i++) s.later(i * 150, "block.note_block.harp", 0.55f, n[i] * jitter);
                s.later(750, "block.note_block.bell", 0.5f, 1.26f);
            }
            case AURORA -> {
                s.play("block.amethyst_cluster.hit", 0.6f, 0.8f);
                s.later(250, "block.note_block.bell", 0.45f, 1.0f * jitter);
                s.later(560, "block.note_block.bell", 0.45f, 1.5f * jitter);
                s.later(1000, "block.amethyst_block.resonate", 0.5f, 0.7f);
            }
            case PORTAL -> {
                s.play("block.portal.trigger", 0.3f, 1.2f * jitter);
                s.later(700, "entity.enderman.teleport", 0.35f, 1.5f);
            }
            case METEOR -> {
                s.play("item.firecharge.use", 0.5f, 0.7f * jitter);
                s.later(320, "item.firecharge.use", 0.4f, 0.9f);
                s.later(740, "item.firecharge.use", 0.4f, 0.6f);
            }
            // WAVES and SCAN have no branch of their own and use this pling arpeggio.
            default -> {
                s.play("block.note_block.pling", 0.4f, 1.5f * jitter);
                s.later(120, "block.note_block.pling", 0.4f, 1.9f);
                s.later(240, "block.note_block.pling", 0.4f, 1.26f);
                s.later(480, "block.beacon.power_select", 0.3f, 1.8f);
            }
        }
    }

    /**
     * The effect counts as running for DUR ms after begin. The strip may outlive it.
     */
    boolean active(long now) {
        return cur != null && now - start < DUR;
    }

    /** Fusion combos keep their strip; easter eggs show it only while running. */
    private boolean hasStrip() {
        // && binds tighter than ||. The strip shows when a non-easter-egg combo is set, even after
        // it ends, or when any effect is still running. The check reads the system clock, not the
        // caller's now.
        return cur != null && (cur != DANCE && cur != PLUS && cur != EQUALS && cur != ADDICT)
                || active(System.currentTimeMillis());
    }

    /** Easter-egg click counters. Returns true when an effect fires. */
    boolean clickBox(TbFusionScreen s, long now) {
        // Needs five Box clicks inside the shared 1800 ms window used by count.
        return count(s, 0, DANCE, 5, now);
    }

    boolean clickPlus(TbFusionScreen s, long now) {
        return count(s, 1, PLUS, 3, now);
    }

    boolean clickEq(TbFusionScreen s, long now) {
        return count(s, 2, EQUALS, 3, now);
    }

    void rolled(TbFusionScreen s, long now) {
        // Rolls less than 2500 ms apart extend the streak, and a longer gap restarts it at 1. The
        // eighth rapid roll fires ADDICT and resets the count.
        randoms = now - lastRoll < 2500 ? randoms + 1 : 1;
        lastRoll = now;
        if (randoms >= 8) {
            randoms = 0;
            custom(s, ADDICT, now);
        }
    }

    private boolean count(TbFusionScreen s, int which, Combo c, int need, long now) {
        // A click more than 1800 ms after the previous click, on any button, zeroes all three
        // counters. Clicks inside the window leave the other buttons' counts intact.
        if (now - clickAt > 1800) clicksBox = clicksPlus = clicksEq = 0;
        clickAt = now;
        // which picks the counter to bump: 0 is Box, 1 is Plus, and any other value is Equals.
        int n = which == 0 ? ++clicksBox : which == 1 ? ++clicksPlus : ++clicksEq;
        if (n >= need) {
            clicksBox = clicksPlus = clicksEq = 0;
            custom(s, c, now);
            return true;
        }
        return false;
    }

    /** Title strip: fusion name with subtitle, animated while the effect runs. */
    void strip(TbFusionScreen s, class_332 g, int x, int y, int w, long now, float t) {
        if (!hasStrip()) return;
        Combo c = cur;
        long age = now - start;
        boolean show = age < DUR;
        // ULTRA3 uses the cycling rainbow from TbScreen with its alpha masked off, while every
        // other combo uses c1. col2 falls back to col when c2 is white, so the tint gradient keeps
        // the theme colour.
        int col = c == ULTRA3 ? TbScreen.rainbow(t, 0) & 0xFFFFFF : c.c1;
        int col2 = c.c2 == 0xFFFFFF ? col : c.c2;
        // The banner fades in over its first 350 ms through Ui.ease. al is the resulting alpha
        // from 0 to 255.
        float in = Ui.ease(Math.min(1, age / 350f));
        int al = Math.round(255 * in);
        // colored frame, dark panel and a theme tint on top
        g.method_25294(x - 1, y - 1, x + w + 1, y + 14, Ui.argb(col, Math.round((show ? 170 : 90) * in)));
        g.method_25296(x, y, x + w, y + 13, 0xFF121828, 0xFF0A0E18);
        g.method_25296(x, y, x + w, y + 13, Ui.argb(col, show ? 46 : 22), Ui.argb(col2, 6));
        g.method_25294(x, y, x + 3, y + 13, Ui.argb(col, 255)); // theme accent stripe
        if (show) { // "light sweep" along the strip
            // The sweep moves at 0.16 px per ms and wraps over w + 40 pixels, starting 20 px left
            // of the strip, so it enters and leaves past the edges. With w = 200 and age 1000: 160
            // % 240 = 160, so sx = x + 140. a1 and a2 clamp it to the strip.
            int sx = x + (int) (age * 0.16f % (w + 40)) - 20;
            int a1 = Math.max(x, sx), a2 = Math.min(x + w, sx + 22);
            if (a2 > a1) hgrad(g, a1, y + 1, a2, y + 12, 0xFFFFFF, 0, 46);
        }
        boolean german = TbScreen.de();
        // Once the effect ends, a star prefix marks the title as the lasting banner.
        String title = (show ? "" : "★ ") + (german ? c.de : c.en);
        // An explicit subtitle wins. Otherwise tier combos show "BST n", and the rest show
        // nothing.
        String sub = c.sub.isEmpty() ? (tierBst >= 0 ? "BST " + tierBst : "") : (german ? c.subDe : c.sub);
        int tx0 = x + 8;
        int tw0 = s.tw(title, 0.85f);
        // The letters bob for the first 1800 ms. The amplitude stays at 2 px until 1500 ms, then
        // falls linearly to 0; at age 1650 it is 2 × 150 / 300 = 1 px.
        if (show && age < 1800) { // wavy per-letter title
            int cxp = tx0;
            for (int i = 0; i < title.length(); i++) {
                String ch = title.substring(i, i + 1);
                int dy = Math.round((float) Math.sin(age * 0.012f + i * 0.7f) * (age < 1500 ? 2f : 2f * (1800 - age) / 300f));
                // The letters alternate white and the theme colour. The pen advances by each
                // letter's own width, so the wavy title lines up with the static one.
                s.tx(g, ch, cxp, y + 3 + dy, Ui.argb(i % 2 == 0 ? 0xFFFFFF : col, al), 0.85f, true);
                cxp += s.tw(ch, 0.85f);
            }
        } else {
            s.tx(g, title, tx0, y + 3, Ui.argb(show ? 0xFFFFFF : col, show ? al : 235), 0.85f, true);
        }
        // room is the width left after 8 px of left padding, the title width and a 14 px gap.
        // Below 30 px the subtitle is dropped entirely.
        int room = w - 8 - tw0 - 14; // space right of the title
        if (!sub.isEmpty() && room > 30) {
            String shownSub = sub; // caption types out while it runs
            // The caption types out at one character per 28 ms, starting at 350 ms once the
            // fade-in ends. At age 630 it shows 10 characters. The clamp keeps the cut between 0
            // and the length, and from 1600 ms the full text shows.
            if (show && age < 1600) shownSub = sub.substring(0, Math.max(0, Math.min(sub.length(), (int) ((age - 350) / 28))));
            String sc = s.trim(shownSub, room, 0.6f);
            // The subtitle is trimmed to room and right-aligned 5 px from the strip's right edge.
            s.tx(g, sc, x + w - 5 - s.tw(sc, 0.6f), y + 4, Ui.argb(0xAAB6D4, show ? 255 : 170), 0.6f, false);
        }
    }

    /**
     * Draws a horizontal alpha ramp from a1 to a2 in 2 px columns and returns early on an empty
     * rectangle. With w = 10, a1 = 0 and a2 = 190, column 0 gets 19 and column 8 gets 171. The
     * last column is clipped at x2.
     */
    private static void hgrad(class_332 g, int x1, int y1, int x2, int y2, int rgb, int a1, int a2) {
        int w = x2 - x1;
        if (w <= 0 || y2 <= y1) return;
        for (int x = 0; x < w; x += 2) {
            int a = a1 + Math.round((a2 - a1) * (x + 1f) / w);
            if (a > 0) g.method_25294(x1 + x, y1, Math.min(x2, x1 + x + 2), y2, Ui.argb(rgb, Math.min(255, a)));
        }
    }

    /**
     * The double modulo wraps any h, even a negative one, into [0, 1). The result is fully opaque
     * at saturation 0.75 and full brightness.
     */
    private static int hue(float h) {
        return 0xFF000000 | Color.HSBtoRGB(((h % 1f) + 1f) % 1f, 0.75f, 1f);
    }

    void draw(TbFusionScreen s, class_332 g, int rx, int ry, int rw, long now, float t) {
        // dt comes from the emitter. It drives emission rates through emitN and meteor motion.
        float dt = sp.dt();
        long age = now - start;
        boolean run = cur != null && age < DUR;
        // Drawing continues after the effect ends while particles remain, and stops only when both
        // are done.
        if (!run && sp.isEmpty()) return;
        // effects stay inside the panel: clip against the current GUI transform
        Matrix4f pm = g.method_51448().method_23760().method_23761();
        float scx = pm.m00(), scy = pm.m11();
        g.method_44379(Math.round(rx * scx + pm.m30()), Math.round(ry * scy + pm.m31()),
                Math.round((rx + rw) * scx + pm.m30()), Math.round((ry + STAGE_H) * scy + pm.m31()));
        if (run) {
            Combo c = cur;
            // The effect centre sits 205 px right of the panel's left edge and half of STAGE_H
            // down.
            float cx = rx + 205, cy = ry + 32;
            // fade eases in over 450 ms and falls linearly over the last 700 ms, taking the
            // smaller of the two. At age 3450 the fade-out term is (3800 - 3450) / 700 = 0.5.
            float fade = Math.min(Ui.ease(Math.min(1, age / 450f)), age > DUR - 700 ? Math.max(0, (DUR - age) / 700f) : 1f);
            switch (c.kind) {
                case CLASH -> clash(g, c, rx, ry, rw, cx, cy, age);
                case ORBIT -> orbit(c, cx, cy, age, dt);
                case RAYS -> rays(g, c, rx, ry, rw, cx, cy, t, fade, age);
                case CONFETTI -> confetti(g, rx, ry, rw, age, fade, dt);
                case GLYPH -> glyphs(s, g, c, rx, ry, rw, age, fade, dt);
                case THUNDER -> thunder(g, c, rx, ry, rw, cx, age, fade);
                case ECLIPSE -> eclipse(g, c, rx, ry, rw, cx, cy, t, fade, age);
                case GLITCH -> glitch(g, c, rx, ry, rw, now, fade);
                case VORTEX -> vortex(g, c, cx, cy, age, fade);
                case HELIX -> helix(g, c, rx, ry, rw, cy, t, fade, age, dt);
                case AURORA -> aurora(g, c, rx, ry, rw, t, fade, dt);
                case PORTAL -> portal(g, c, cx, cy, t, fade, age);
                case METEOR -> meteor(c, rx, ry, rw, age, dt);
                case WAVES -> waves(g, c, rx, ry, rw, t, fade, dt);
                default -> scan(s, g, c, rx, ry, rw, age, t, fade);
            }
            // The top BST tier layers rays at 60% strength over its aurora.
            if (c == ULTRA3) rays(g, c, rx, ry, rw, cx, cy, t, fade * 0.6f, age); // legendary fusion gets an aura
        }
        // Particles are drawn on every call, including after the effect ends. The clip opened
        // above is then closed, so the pairing must stay intact.
        sp.draw(g, dt);
        g.method_44380();
    }

    // ----- the effects -----

    private void clash(class_332 g, Combo c, int rx, int ry, int rw, float cx, float cy, long age) {
        // For 850 ms, two gradient walls slide in from the stage edges toward cx. Each has a
        // bright 4 px leading edge.
        float e = Ui.ease(Math.min(1, age / 850f));
        if (age < 900) {
            int lx = Math.round(rx + (cx - rx) * e), rr = Math.round(rx + rw + (cx - (rx + rw)) * e);
            hgrad(g, Math.max(rx, lx - 46), ry, lx, ry + STAGE_H, c.c1, 0, 190);
            hgrad(g, rr, ry, Math.min(rx + rw, rr + 46), ry + STAGE_H, c.c2, 190, 0);
            g.method_25294(lx - 2, ry, lx + 2, ry + STAGE_H, Ui.argb(0xFFFFFF, 230));
            g.method_25294(rr - 2, ry, rr + 2, ry + STAGE_H, Ui.argb(0xFFFFFF, 230));
        } else if (phase == 0) {
            phase = 1;
            sp.burst(cx, cy, c.c1, 40, 140f);
            sp.burst(cx, cy, c.c2, 40, 140f);
            sp.ring(cx, cy, 0xFFFFFF, 30, 100f);
            sp.ring(cx, cy, c.c1, 24, 60f);
        }
        // A full-stage white flash fades from alpha 170 to 0 over 350 ms after impact.
        if (age >= 900 && age < 1250) g.method_25294(rx, ry, rx + rw, ry + STAGE_H, Ui.argb(0xFFFFFF, Math.round(170f * (1f - (age - 900) / 350f))));
        // From 1250 ms on, a ring fires every 260 ms, alternating between the two colours by slot
        // parity.
        if (age >= 1250 && newSlot(age, 260)) sp.ring(cx, cy, (age / 260) % 2 == 0 ? c.c1 : c.c2, 18, 70f);
    }

    private void orbit(Combo c, float cx, float cy, long age, float dt) {
        // Two emitters circle on opposite sides of an ellipse with y squashed by 0.62. The radius
        // breathes between 30 and 38.
        float a = age * 0.006f;
        for (int k = 0; k < 2; k++) {
            float ang = a + k * (float) Math.PI;
            float r = 34 + (float) Math.sin(a * 0.7f) * 4;
            float x = cx + (float) Math.cos(ang) * r, y = cy + (float) Math.sin(ang) * r * 0.62f;
            // k also serves as the emitN slot, so each emitter keeps its own fractional remainder.
            for (int n = emitN(k, 45f, dt); n > 0; n--) {
                sp.emit(x, y, 0, 0, 0.9f, 2.2f, 0, k == 0 ? c.c1 : c.c2, 3);
                sp.emit(x, y, (float) Math.cos(ang) * 8, (float) Math.sin(ang) * 8, 0.6f, 2f, 0, 0xFFFFFF, 2);
            }
        }
        // With the huge slot length, this fires a single ring on the first frame.
        if (newSlot(age, 100000)) sp.ring(cx, cy, c.c1, 20, 70f);
    }

    private void rays(class_332 g, Combo c, int rx, int ry, int rw, float cx, float cy, float t, float fade, long age) {
        // Fourteen spokes rotate slowly with t and alternate colours. Their length grows to 44 px
        // over 700 ms.
        int n = 14;
        float grow = Ui.ease(Math.min(1, age / 700f));
        for (int r = 0; r < n; r++) {
            float ang = t * 0.025f + r * (float) (Math.PI * 2 / n);
            float dx = (float) Math.cos(ang), dy = (float) Math.sin(ang) * 0.7f;
            int col = r % 2 == 0 ? c.c1 : c.c2;
            // Dots are placed every 3 px from radius 10. Alpha falls with distance, and dots at 3
            // or below are skipped.
            for (int d = 10; d < 44 * grow; d += 3) {
                int x = Math.round(cx + dx * d), y = Math.round(cy + dy * d);
                int a = Math.round(190 * fade * (1f - d / 46f));
                if (a > 3) g.method_25294(x, y, x + 2, y + 2, Ui.argb(col, a));
            }
        }
        if (newSlot(age, 100000)) sp.ring(cx, cy, c.c1, 22, 90f);
    }

    private void confetti(class_332 g, int rx, int ry, int rw, long age, float fade, float dt) {
        // The border colour cycles hue over time. All four one-pixel edges share the same alpha.
        int col = hue(age * 0.0009f);
        int a = Math.round(200 * fade);
        g.method_25294(rx, ry, rx + rw, ry + 1, Ui.argb(col, a));
        g.method_25294(rx, ry + STAGE_H - 1, rx + rw, ry + STAGE_H, Ui.argb(col, a));
        g.method_25294(rx, ry, rx + 1, ry + STAGE_H, Ui.argb(col, a));
        g.method_25294(rx + rw - 1, ry, rx + rw, ry + STAGE_H, Ui.argb(col, a));
        for (int k = emitN(0, 70f, dt); k > 0; k--) {
            // About 70 pieces per second spawn just above the top edge. Each gets a random hue, a
            // sideways drift and a downward push.
            sp.emit(rx + 4 + (float) Math.random() * (rw - 8), ry - 2, (float) (Math.random() - 0.5) * 20, 6 + (float) Math.random() * 14, 1.4f, 0.55f, 60, hue((float) Math.random()), 2);
        }
    }

    private void glyphs(TbFusionScreen s, class_332 g, Combo c, int rx, int ry, int rw, long age, float fade, float dt) {
        // An empty glyph defaults to "✦". "●" particles and glyphs fall from the top, while every
        // other glyph rises from the bottom.
        String gl = c.glyph.isEmpty() ? "✦" : c.glyph;
        boolean falling = gl.equals("●");
        float seed = age * 0.011f;
        for (int n = emitN(0, 30f, dt); n > 0; n--) {
            float x = rx + 6 + (float) Math.random() * (rw - 12);
            sp.emit(x, falling ? ry - 2 : ry + STAGE_H - 2, (float) (Math.random() - 0.5) * 8, falling ? 10 : -12 - (float) Math.random() * 10, 1.3f, 0.5f, falling ? 70 : -4, Math.random() < 0.5 ? c.c1 : c.c2, falling ? 3 : 2);
        }
        for (int k = 0; k < 5; k++) { // drifting glyphs, fading in and out
            // Five glyphs cycle with phase offsets of 0.2. sin(ph·π) fades each one in and out
            // over its cycle.
            float ph = (seed * 0.35f + k * 0.2f) % 1f;
            // The horizontal spread takes a modulo by rw - 28, so the panel must be wider than 28
            // px.
            float x = rx + 14 + ((k * 53 + (int) (seed * 7)) % (rw - 28)) + (float) Math.sin(ph * 9 + k) * 5;
            float y = falling ? ry + ph * (STAGE_H - 6) : ry + STAGE_H - 6 - ph * (STAGE_H - 8);
            int a = Math.round(220 * (float) Math.sin(ph * Math.PI) * fade);
            if (a > 4) s.tx(g, gl, Math.round(x), Math.round(y), Ui.argb(k % 2 == 0 ? c.c1 : c.c2, a), 0.9f + (k % 3) * 0.25f, false);
        }
        // Only the star glyph adds a pulsing dark overlay, with alpha between about 10 and 110
        // before fade.
        if (gl.equals("✦")) { // night sky dims in a soft pulse
            int a = Math.round((60 + 50 * (float) Math.sin(age * 0.03)) * fade);
            g.method_25294(rx, ry, rx + rw, ry + STAGE_H, Ui.argb(0x10061C, Math.max(0, a)));
        }
    }

    private void thunder(class_332 g, Combo c, int rx, int ry, int rw, float cx, long age, float fade) {
        // Time is cut into 380 ms slots. A bolt shows for the first 150 ms of each slot.
        long slot = age / 380, inSlot = age % 380;
        if (inSlot < 150) { // bolt with fixed jitter, hard on/off
            // Seeding by slot keeps the bolt's shape the same on every frame of that slot, and
            // gives a new shape in the next slot.
            Random rnd = new Random(slot * 7919 + 13);
            float x = cx + (rnd.nextFloat() - 0.5f) * 80;
            // Even slots strike near the centre, while odd slots strike anywhere across the width.
            if (slot % 2 == 1) x = rx + 20 + rnd.nextFloat() * (rw - 40);
            int steps = 8;
            float px = x;
            // Alpha starts at 255 × fade and reaches about 55 at 149 ms, because the divisor is
            // 190 rather than 150.
            int a = Math.round(255 * fade * (1f - inSlot / 190f));
            for (int i = 0; i < steps; i++) {
                float nx = px + (rnd.nextFloat() - 0.5f) * 20;
                // There are eight segments of STAGE_H / 8 px each, 8 px with the current height,
                // each jittering up to ±10 px sideways.
                int y0 = ry + i * (STAGE_H / steps), y1 = ry + (i + 1) * (STAGE_H / steps);
                int xa = Math.round(Math.min(px, nx)), xb = Math.round(Math.max(px, nx));
                g.method_25294(xa - 1, y0, xb + 2, y0 + 2, Ui.argb(c.c1, a));
                g.method_25294(Math.round(nx) - 1, y0, Math.round(nx) + 1, y1, Ui.argb(0xFFFFFF, a));
                g.method_25294(Math.round(nx) - 2, y0, Math.round(nx) + 2, y1, Ui.argb(c.c1, a / 3));
                px = nx;
            }
            // On every frame in the first 60 ms of a slot, the stage flashes and sparks burst
            // where the bolt ends.
            if (inSlot < 60) {
                g.method_25294(rx, ry, rx + rw, ry + STAGE_H, Ui.argb(0xFFFFFF, Math.round(70 * fade)));
                sp.burst(px, ry + STAGE_H - 4, c.c1, 8, 70f);
            }
        }
    }

    /**
     * Rays are drawn first at 80% so the dark disc covers their centre. The disc is drawn one row
     * at a time.
     */
    private void eclipse(class_332 g, Combo c, int rx, int ry, int rw, float cx, float cy, float t, float fade, long age) {
        rays(g, c, rx, ry, rw, cx, cy, t, fade * 0.8f, age);
        float rad = 20 * Ui.ease(Math.min(1, age / 600f));
        int a = Math.round(250 * fade);
        for (int dy = -(int) rad; dy <= rad; dy++) {
            // The half width of each row comes from the circle equation. Math.max guards the edge
            // rows against a negative root.
            int half = (int) Math.round(Math.sqrt(Math.max(0, rad * rad - dy * dy)));
            g.method_25294(Math.round(cx) - half, Math.round(cy) + dy, Math.round(cx) + half, Math.round(cy) + dy + 1, Ui.argb(0x05060C, a));
        }
        // The ring of dots pulses between alpha 20 and 220 before fade, placed 2 px outside the
        // disc.
        int ringA = Math.round((120 + 100 * (float) Math.sin(t * 0.2f)) * fade);
        for (int k = 0; k < 28; k++) {
            double ang = k * Math.PI * 2 / 28;
            int x = Math.round(cx + (float) Math.cos(ang) * (rad + 2)), y = Math.round(cy + (float) Math.sin(ang) * (rad + 2));
            g.method_25294(x, y, x + 2, y + 2, Ui.argb(c.c1, Math.max(0, ringA)));
        }
    }

    private void glitch(class_332 g, Combo c, int rx, int ry, int rw, long now, float fade) {
        // Seeding with now / 70 keeps the pattern fixed within each 70 ms window and changes it
        // between windows. There are 3 to 6 bars each time.
        Random rnd = new Random(now / 70 * 31L); // glitches in ~70ms slots
        int bars = 3 + rnd.nextInt(4);
        for (int i = 0; i < bars; i++) {
            // Bars start within the top 60 rows, are 1 to 5 px tall, and are clipped at the
            // panel's right edge.
            int y = ry + rnd.nextInt(60);
            int h = 1 + rnd.nextInt(5);
            int x = rx + rnd.nextInt(rw / 2);
            int w = 20 + rnd.nextInt(rw / 2);
            g.method_25294(x, y, Math.min(rx + rw, x + w), y + h, Ui.argb(rnd.nextBoolean() ? c.c1 : c.c2, Math.round(130 * fade)));
        }
        // About one in seven windows adds a faint full-stage flash.
        if (rnd.nextInt(7) == 0) g.method_25294(rx, ry, rx + rw, ry + STAGE_H, Ui.argb(0xFFFFFF, Math.round(40 * fade)));
    }

    private void vortex(class_332 g, Combo c, float cx, float cy, long age, float fade) {
        // For 1100 ms the spiral contracts while spinning. After that it expands again and spins
        // backwards at 0.6 speed.
        float in = Ui.ease(Math.min(1, age / 1100f));
        float out = age < 1100 ? 0 : Ui.ease(Math.min(1, (age - 1100) / 1100f));
        float spin = age * 0.0055f;
        for (int arm = 0; arm < 3; arm++) {
            for (int k = 0; k < 22; k++) {
                // The three arms are 2π/3 radians apart.
                float ang = arm * 2.0944f + k * 0.3f + spin * (age < 1100 ? 1f : -0.6f);
                // The radius scale goes from 1 down to 0.07 by 1100 ms, then back up to 1 over the
                // next 1100 ms.
                float rad = (4 + k * 1.45f) * (age < 1100 ? (1f - in * 0.93f) : (0.07f + out * 0.93f));
                int x = Math.round(cx + (float) Math.cos(ang) * rad * 2.6f), y = Math.round(cy + (float) Math.sin(ang) * rad * 0.85f);
                int a = Math.round(230 * fade * (k + 2f) / 24f);
                g.method_25294(x, y, x + 2, y + 2, Ui.argb(k % 2 == 0 ? c.c1 : c.c2, a));
            }
        }
        // The implosion point fires rings and a burst once per run, guarded by phase.
        if (age >= 1100 && phase == 0) {
            phase = 1;
            sp.ring(cx, cy, 0xFFFFFF, 34, 120f);
            sp.ring(cx, cy, c.c1, 26, 70f);
            sp.burst(cx, cy, c.c2, 24, 90f);
        }
        if (age >= 1100 && age < 1450) {
            // A white rectangle, 98 by 62 px around the centre, fades out over 350 ms.
            g.method_25294(Math.round(cx) - 49, Math.round(cy) - 31, Math.round(cx) + 49, Math.round(cy) + 31, Ui.argb(0xFFFFFF, Math.round(150 * (1f - (age - 1100) / 350f))));
        }
    }

    private void helix(class_332 g, Combo c, int rx, int ry, int rw, float cy, float t, float fade, long age, float dt) {
        // Strands ease in over 600 ms, multiplied by the global fade.
        float in = Ui.ease(Math.min(1, age / 600f)) * fade;
        float amp = 15f;
        // two intertwined sine strands: coarse strokes, brightness follows the depth phase
        int prev1 = Math.round(cy + (float) Math.sin((rx + 2) * 0.07f - t * 0.14f) * amp);
        int prev2 = Math.round(cy - (float) Math.sin((rx + 2) * 0.07f - t * 0.14f) * amp);
        for (int x = rx + 2; x < rx + rw - 2; x++) {
            // Alpha ramps from 0 to 1 over 22 px at each end of the stage.
            float edge = Math.min(1f, Math.min(x - rx, rx + rw - x) / 22f); // fade at the ends
            float ph = x * 0.07f - t * 0.14f;
            float s1 = (float) Math.sin(ph);
            int y1 = Math.round(cy + s1 * amp), y2 = Math.round(cy - s1 * amp);
            // The strands are mirror images, so d1 and d2 move in opposite directions between 0.35
            // and 1, and one brightens as the other dims.
            float d1 = 0.35f + 0.65f * (s1 * 0.5f + 0.5f), d2 = 0.35f + 0.65f * (0.5f - s1 * 0.5f); // depth cue
            int a1 = Math.round(235 * d1 * in * edge), a2 = Math.round(235 * d2 * in * edge);
            // Each stroke spans from the previous y to the current y, so steep parts of the sine
            // leave no gaps.
            int h1 = Math.max(1, Math.abs(y1 - prev1)), h2 = Math.max(1, Math.abs(y2 - prev2));
            g.method_25294(x, Math.min(y1, prev1), x + 2, Math.min(y1, prev1) + h1 + 1, Ui.argb(c.c1, a1));
            g.method_25294(x, Math.min(y2, prev2), x + 2, Math.min(y2, prev2) + h2 + 1, Ui.argb(c.c2, a2));
            prev1 = y1;
            prev2 = y2;
            // Every 11 px there is a faint white rung between the strands, plus a highlight dot on
            // each strand.
            if ((x - rx) % 11 == 0) { // crossbars every 11 px
                g.method_25294(x, Math.min(y1, y2), x + 1, Math.max(y1, y2) + 1, Ui.argb(0xFFFFFF, Math.round(46 * in * edge)));
                g.method_25294(x - 1, y1 - 1, x + 2, y1 + 2, Ui.argb(0xFFFFFF, Math.round(120 * d1 * in * edge)));
                g.method_25294(x - 1, y2 - 1, x + 2, y2 + 2, Ui.argb(0xFFFFFF, Math.round(120 * d2 * in * edge)));
            }
        }
    }

    private void aurora(class_332 g, Combo c, int rx, int ry, int rw, float t, float fade, float dt) {
        for (int band = 0; band < 3; band++) {
            // The bands are c1, c2 and a third band whose hue drifts with t.
            int col = band == 0 ? c.c1 : band == 1 ? c.c2 : hue(t * 0.004f + band * 0.2f) & 0xFFFFFF;
            for (int x = rx; x < rx + rw; x += 4) {
                // Two summed sines give each band a wobble of up to 8 px.
                float wave = (float) Math.sin(x * 0.05f + t * 0.05f + band * 1.7f) * 5 + (float) Math.sin(x * 0.021f - t * 0.03f) * 3;
                int y = ry + 14 + band * 8 + Math.round(wave);
                // Each 4 px column is a 22 px gradient fading to fully transparent at the bottom.
                g.method_25296(x, y, x + 4, y + 22, Ui.argb(col, Math.round(105 * fade)), Ui.argb(col, 0));
            }
        }
        // About 18 white motes per second appear inside the band area.
        for (int n = emitN(0, 18f, dt); n > 0; n--) {
            sp.emit(rx + 4 + (float) Math.random() * (rw - 8), ry + 8 + (float) Math.random() * 40, 0, 4, 0.8f, 1.6f, 0, 0xFFFFFF, 1);
        }
    }

    private void portal(class_332 g, Combo c, float cx, float cy, float t, float fade, long age) {
        float grow = Ui.ease(Math.min(1, age / 800f));
        for (int ring = 0; ring < 3; ring++) {
            // Rings hold 14, 21 and 28 dots at radii 11, 19 and 27, scaled by grow. Neighbouring
            // rings spin in opposite directions, and outer rings spin faster.
            int n = 14 + ring * 7;
            float rad = (11 + ring * 8) * grow;
            float dir = ring % 2 == 0 ? 1f : -1f;
            for (int k = 0; k < n; k++) {
                float ang = k * (float) (Math.PI * 2 / n) + dir * t * 0.045f * (1 + ring * 0.3f);
                // The ellipse is stretched 2.2 times horizontally and squashed to 0.95 vertically.
                int x = Math.round(cx + (float) Math.cos(ang) * rad * 2.2f), y = Math.round(cy + (float) Math.sin(ang) * rad * 0.95f);
                int a = Math.round(220 * fade * (0.45f + 0.55f * (float) Math.sin(ang * 2 + t * 0.1f) * 0.5f + 0.275f));
                g.method_25294(x, y, x + 2, y + 2, Ui.argb(ring % 2 == 0 ? c.c1 : c.c2, Math.max(0, a)));
            }
        }
        // A ring pulse fires every 480 ms.
        if (newSlot(age, 480)) sp.ring(cx, cy, c.c1, 16, 55f);
    }

    private void meteor(Combo c, int rx, int ry, int rw, long age, float dt) {
        // A spawn is attempted every 170 ms into the first free slot. When all five slots are
        // busy, that spawn is skipped but the timer still resets.
        if (age - lastMeteor > 170) { // spawn a new streak
            lastMeteor = age;
            for (int i = 0; i < mOn.length; i++) if (!mOn[i]) {
                mOn[i] = true;
                // The start x can lie up to 40 px past the right edge. Leftward velocity carries
                // the meteor in.
                mx[i] = rx + 40 + (float) Math.random() * rw;
                my[i] = ry - 4;
                // Velocities are in pixels per second: 85 to 125 leftward and 95 to 135 downward.
                mvx[i] = -85 - (float) Math.random() * 40;
                mvy[i] = 95 + (float) Math.random() * 40;
                break;
            }
        }
        for (int i = 0; i < mOn.length; i++) if (mOn[i]) {
            mx[i] += mvx[i] * dt;
            my[i] += mvy[i] * dt;
            sp.emit(mx[i], my[i], 0, 0, 0.55f, 2.4f, 0, i % 2 == 0 ? c.c1 : c.c2, 3);
            sp.emit(mx[i], my[i], 0, 0, 0.4f, 2.8f, 0, 0xFFFFFF, 2);
            // A meteor is retired once it reaches the stage floor or passes the left edge, with a
            // small burst at the floor.
            if (my[i] > ry + STAGE_H - 3 || mx[i] < rx) {
                sp.burst(mx[i], ry + STAGE_H - 4, c.c1, 7, 50f);
                mOn[i] = false;
            }
        }
    }

    private void waves(class_332 g, Combo c, int rx, int ry, int rw, float t, float fade, float dt) {
        for (int layer = 0; layer < 2; layer++) {
            // A white c2 falls back to c1, so the back layer stays tinted.
            int col = layer == 0 ? c.c1 : (c.c2 == 0xFFFFFF ? c.c1 : c.c2);
            for (int x = rx; x < rx + rw; x += 3) {
                float wv = (float) Math.sin(x * 0.075f + t * (layer == 0 ? 0.11f : -0.08f) + layer * 2f) * 4;
                int y = ry + STAGE_H - 24 + layer * 5 + Math.round(wv);
                g.method_25296(x, y, x + 3, ry + STAGE_H, Ui.argb(col, Math.round((layer == 0 ? 120 : 70) * fade)), Ui.argb(col, Math.round(25 * fade)));
                // Foam is drawn only near the top of the front layer's crests, since wv peaks at
                // 4.
                if (layer == 0 && wv > 3.7f) g.method_25294(x, y - 1, x + 3, y, Ui.argb(0xFFFFFF, Math.round(160 * fade)));
            }
        }
        // About 20 bubbles per second rise from the bottom edge.
        for (int n = emitN(0, 20f, dt); n > 0; n--) {
            sp.emit(rx + 6 + (float) Math.random() * (rw - 12), ry + STAGE_H - 4, 0, -14 - (float) Math.random() * 10, 1f, 1.1f, -6, 0xDDF4FF, 2);
        }
    }

    private void scan(TbFusionScreen s, class_332 g, Combo c, int rx, int ry, int rw, long age, float t, float fade) {
        // faint grid and single scanning beam with a trailing wing
        for (int y = ry + 8; y < ry + STAGE_H; y += 8) g.method_25294(rx, y, rx + rw, y + 1, Ui.argb(c.c1, Math.round(26 * fade)));
        // Grid lines are 16 px apart vertically and 8 px apart horizontally, both in faint c1.
        for (int x = rx + 16; x < rx + rw; x += 16) g.method_25294(x, ry, x + 1, ry + STAGE_H, Ui.argb(c.c1, Math.round(20 * fade)));
        // The beam sweeps across the full width along a sine, with a period of about 1.5 s (2π /
        // 0.0042 ms).
        float bx = rx + rw * (0.5f + 0.5f * (float) Math.sin(age * 0.0042f));
        int bi = Math.round(bx);
        // A positive cosine means the beam is moving right, so the trailing wing goes on its left,
        // and the reverse when moving left.
        boolean right = Math.cos(age * 0.0042f) > 0;
        hgrad(g, right ? Math.max(rx, bi - 30) : bi, ry, right ? bi : Math.min(rx + rw, bi + 30), ry + STAGE_H, c.c1, right ? 0 : Math.round(120 * fade), right ? Math.round(120 * fade) : 0);
        g.method_25294(bi - 1, ry, bi + 1, ry + STAGE_H, Ui.argb(0xFFFFFF, Math.round(230 * fade)));
        for (int k = 0; k < 7; k++) { // falling bit stream in alternating colors
            // Seven columns of digits fall at staggered phases and dim as they descend.
            float ph = (age * 0.0009f + k * 0.31f) % 1f;
            int x = rx + 10 + k * ((rw - 20) / 7), y = ry + Math.round(ph * (STAGE_H - 6));
            // The digit flips every 140 ms. k·7 has the same parity as k, so neighbouring columns
            // always show opposite digits.
            String d = ((k * 7 + age / 140) % 2 == 0) ? "1" : "0";
            s.tx(g, d, x, y, Ui.argb(k % 2 == 0 ? c.c1 : c.c2, Math.round(190 * fade * (1f - ph * 0.6f))), 0.7f, false);
        }
    }
}
