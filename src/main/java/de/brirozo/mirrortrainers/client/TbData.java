/*
 * Holds the client-side team-builder state in static fields and turns server packets into it.
 * onData parses each packet kind into catalogs, team lists, bans and dummy teams, then refresh
 * asks the open screen to redraw. The request methods askInfo, askOwn, askDummy and retryLoading
 * send each query once, guarded by the Asked flags and the infoAsked set, and the answers set the
 * matching Ready flags. Fusion ids of the form fusion|head|body never come from the catalog;
 * speciesById and info build them lazily from their two parts and cache them until the fusion
 * percentage changes. Mon compounds pass through newWish, fillDefaults and fillLegal to get a
 * build, then through calc, sig, bannedReasons and showdown for stats, change tracking, ban checks
 * and text export.
 */
package de.brirozo.mirrortrainers.client;

import de.brirozo.mirrortrainers.ranked.RankedRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1074;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Team-builder data and model logic: the species/moves/info catalogs, the
 *  packet caches, and shared helpers (fusion wishes, stats, legality, export,
 *  ban checks). Screens read and write these collections directly; refresh()
 *  asks the open screen to redraw after a server packet lands. */
final class TbData {
    /**
     * Only static members; the type is never instantiated.
     */
    private TbData() {}

    /** True when a mon carries the AltFusion marker, either as the "AltFus"
     *  flag or as "altfusion_fused" in its "Asp" list. */
    static boolean altFusion(class_2487 nbt) {
        if (nbt == null) return false;
        // The flag is checked first, so the Asp scan only runs when the flag is absent.
        if (nbt.method_10577("AltFus")) return true;
        class_2499 asp = nbt.method_10554("Asp", 8);
        for (int i = 0; i < asp.size(); i++) if ("altfusion_fused".equals(asp.method_10608(i))) return true;
        return false;
    }

    /**
     * STAT order (HP, ATK, DEF, SPA, SPD, SPE) is the index order used by base, EV and IV arrays,
     * NAT_MOD, calc and SD; STAT_COL holds one colour per index.
     */
    static final String[] STAT = {"HP", "ATK", "DEF", "SPA", "SPD", "SPE"};
    static final int[] STAT_COL = {16734553, 16100472, 16441464, 10336245, 11000717, 16421554};
    /**
     * TYPES order must match the rows of SUPER, HALF and ZERO, because typeIndex picks the row by
     * position.
     */
    static final String[] TYPES = {"normal","fire","water","electric","grass","ice","fighting","poison","ground","flying",
        "psychic","bug","rock","ghost","dragon","dark","steel","fairy"};
    /**
     * NATURES and NAT_MOD are parallel arrays; serious at index 12 is the default that
     * natureIndex, newWish and showdown fall back to.
     */
    static final String[] NATURES = {"hardy","lonely","brave","adamant","naughty","bold","docile","relaxed","impish","lax",
        "timid","hasty","serious","jolly","naive","modest","mild","quiet","bashful","rash","calm","gentle","sassy","careful","quirky"};
    /** [up, down] stat index, or [-1,-1] neutral, for each nature (indexed by NATURES). */
    private static final int[][] NAT_MOD = {{-1,-1},{1,2},{1,5},{1,3},{1,4},{2,1},{-1,-1},{2,5},{2,3},{2,4},
        {5,1},{5,2},{-1,-1},{5,3},{5,4},{3,1},{3,2},{3,5},{-1,-1},{3,4},{4,1},{4,2},{4,5},{4,3},{-1,-1}};

    /** Catalog species. */
    static final class Sp { String id, name, low, hay; int dex; String[] types; int[] base; }
    /** Catalog move. */
    static final class Mv { String id, name, type, cat, low, hay; int pow, acc, pp, pri, crit; }
    /** Ability id + display name + description + hidden flag. */
    static final class Ab { String id, name, desc; boolean hidden; }
    /** One possible form of a species: types/base/abilities/learnset as sent by the server. */
    static final class Form { String name; boolean battleOnly; List<String> aspects = new ArrayList<>();
        /**
         * legal holds the move ids this form can learn; an empty set means no learnset was sent,
         * and fillLegal then leaves moves untouched.
         */
        String[] types; int[] base; List<Ab> abilities = new ArrayList<>(); Set<String> legal = new HashSet<>(); }
    /**
     * Forms keep the server's order; forms.get(0) is the default that pickForm, formOf and
     * buildFusionInfo fall back to.
     */
    static final class Info { List<Form> forms = new ArrayList<>(); }

    /** Implemented by the Team-Builder page so packets can ask it to redraw. */
    interface Listener { void tbRefresh(); }

    /**
     * Filled by the tb_catalog packet and sorted by dex number, then name.
     */
    static final List<Sp> species = new ArrayList<>();
    /**
     * moveList is sorted by lowercase name for display; moves maps ids to the same Mv objects for
     * lookups in fillDefaults, fillLegal, bannedReasons and showdown.
     */
    static final List<Mv> moveList = new ArrayList<>();
    static final Map<String, Mv> moves = new HashMap<>();
    /** Species by id; fusion ids are built on demand from their two parts and cached. */
    static final Map<String, Sp> speciesById = new HashMap<String, Sp>() {
        // A miss on a fusion id builds the composite from its two stored parts and stores it, so
        // later calls hit the cache; a miss on any other id returns null.
        @Override public Sp get(Object k) {
            Sp v = super.get(k);
            if (v == null && k instanceof String s && isFusionId(s)) {
                // buildFusionSp reads the parts with getOrDefault, which HashMap implements
                // without calling this overridden get, so only real catalog entries count as
                // parts.
                v = buildFusionSp(s, this);
                if (v != null) super.put(s, v);
            }
            return v;
        }
        // containsKey goes through get, so a containsKey check on a buildable fusion id also
        // builds and caches it and answers true.
        @Override public boolean containsKey(Object k) { return get(k) != null; }
    };
    static final Map<String, Info> info = new HashMap<String, Info>() {
        @Override public Info get(Object k) {
            Info v = super.get(k);
            if (v == null && k instanceof String s && isFusionId(s)) {
                // Builds only the pairing of both parts' first forms; per-form fusion data comes
                // from fusionForm instead.
                v = buildFusionInfo(s, this);
                if (v != null) super.put(s, v);
            }
            return v;
        }
        // As in speciesById, containsKey triggers the lazy build for fusion ids.
        @Override public boolean containsKey(Object k) { return get(k) != null; }
    };
    /**
     * Ids already requested via tb_info; an id stays here after its answer arrives, so askInfo
     * sends it at most once until reset.
     */
    static final Set<String> infoAsked = new HashSet<>();
    /**
     * Replaced wholesale by each tb_own packet; buildParty reads the Where and Sp tags of these
     * entries.
     */
    static final List<class_2487> own = new ArrayList<>();
    /**
     * Saved teams, replaced by tb_home and tb_saved; saveTeams sends all of them back, and
     * showdown and rankedBad read each team's Mons list.
     */
    static final List<class_2487> teams = new ArrayList<>();
    /**
     * Ban keys as prefixed strings such as species:, form:, ability:, move:, item:, gimmick: and
     * fusion:, matched by bannedReasons.
     */
    static final Set<String> bans = new HashSet<>();
    /**
     * tb_home clamps both sizes to at least 1.
     */
    static int singlesSize = 3, doublesSize = 4;  // team sizes mirrored from the server
    /** Fusion toggle mirrored from the server. */
    static boolean fusionOn = false;
    /** Fusion stat formula percentage mirrored from the server setting. */
    static int fusionBonus = 20;
    /**
     * Ready flags turn true only when the matching packet arrives; Asked flags stop duplicate
     * requests and are what retryLoading checks before re-sending.
     */
    static boolean catalogReady = false, ownReady = false;
    static boolean catalogAsked = false, ownAsked = false;
    /**
     * Time in milliseconds of the last tb_saved answer; 0 until the first one lands.
     */
    static long savedAt = 0;
    /**
     * Cleared by saveTeams and reset.
     */
    static boolean dirty = false;
    /** Match-room member names and incoming offers. */
    static final List<String> players = new ArrayList<>();
    /**
     * Offers, replaced wholesale by each tb_inbox packet.
     */
    static final List<class_2487> inbox = new ArrayList<>();
    /**
     * Badge count: first taken from tb_home's Inbox value before any offers are loaded, then set
     * to inbox.size() by tb_inbox.
     */
    static int inboxCount = 0;
    /** Dummy sparring: four foe team slots, up to six mons each. */
    static final int D_TEAMS = 4, D_MAX = 6;
    /** Foe teams per slot; dSel is the selected one. */
    static final List<List<class_2487>> dTeams = newTeams();
    /**
     * tb_dummy clamps it to 0..3 so foes() stays inside dTeams.
     */
    static int dSel = 0;
    static int lastTeam = 0;
    /** Set once the server answered a dummy load / once it was requested. */
    static boolean dummyReady = false, dummyAsked = false;

    /**
     * Creates D_TEAMS empty lists so dTeams.get(dSel) works before any dummy data arrives.
     */
    private static List<List<class_2487>> newTeams() {
        List<List<class_2487>> l = new ArrayList<>();
        for (int i = 0; i < D_TEAMS; i++) l.add(new ArrayList<class_2487>());
        return l;
    }
    /** The currently-selected foe team. */
    static List<class_2487> foes() { return dTeams.get(dSel); }

    /** Synthetic species id for a composed fusion wish: "fusion|headId|bodyId". */
    static final String FUSE = "fusion|";
    /**
     * The second '|' must come after the prefix: "fusion|a|b" passes, "fusion|ab" does not.
     */
    static boolean isFusionId(String id) { return id != null && id.startsWith(FUSE) && id.indexOf('|', FUSE.length()) > 0; }
    static String fusionId(String head, String body) { return FUSE + head + "|" + body; }
    /**
     * Head is the text between the prefix and the next '|', body is everything after it, so
     * "fusion|ns:a|ns:b" gives ns:a and ns:b.
     */
    static String fusionHead(String id) { return id.substring(FUSE.length(), id.indexOf('|', FUSE.length())); }
    static String fusionBody(String id) { return id.substring(id.indexOf('|', FUSE.length()) + 1); }

    /** Composite preview species for a fusion id, built from the two parents. */
    private static Sp buildFusionSp(String id, Map<String, Sp> real) {
        // getOrDefault reads only stored entries, so both parts must already be in the catalog;
        // otherwise no composite is made and get returns null.
        Sp head = real.getOrDefault(fusionHead(id), null), body = real.getOrDefault(fusionBody(id), null);
        if (head == null || body == null) return null;
        Sp f = new Sp();
        f.id = id;
        f.name = TbFusionScreen.fuseName(head.name, body.name);
        f.low = f.name.toLowerCase(Locale.ROOT);
        f.hay = Srch.norm(f.name + " " + head.name + " " + body.name);
        // Dex 0 marks the composite; it is never added to the sorted species list.
        f.dex = 0;
        f.types = TbFusionScreen.fuseTypes(head.types, body.types);
        // Stats depend on fusionBonus, which is why tb_home drops cached fusion entries when that
        // value changes.
        f.base = TbFusionScreen.fuseStats(head.base, body.base, fusionBonus);
        return f;
    }

    /** Real (non-fusion) entry, or null. */
    static Info partInfo(String id) { return info.getOrDefault(id, null); }

    /** Matches a stored form name, falling back to the part's default form. */
    static Form pickForm(Info in, String name) {
        // Null when the info or its forms are missing, so callers must handle null.
        if (in == null || in.forms.isEmpty()) return null;
        if (name != null && !name.isEmpty()) {
            // Case-insensitive name match; an empty or unmatched name gives the first form.
            for (Form f : in.forms) if (f.name.equalsIgnoreCase(name)) return f;
        }
        return in.forms.get(0);
    }

    /** Fusion form: name and aspects from the head form, fused types and stats,
     *  abilities and learnset as unions (head's abilities first). */
    static Form combine(Form hf, Form bf) {
        Form f = new Form();
        // The head part decides the form name and the aspects of the fused form.
        f.name = hf.name;
        f.aspects.addAll(hf.aspects);
        f.types = TbFusionScreen.fuseTypes(hf.types, bf.types);
        f.base = TbFusionScreen.fuseStats(hf.base, bf.base, fusionBonus);
        // seen keys on ability id, so an ability both parts share appears once, with the head's
        // entry and its hidden flag kept.
        Set<String> seen = new HashSet<>();
        for (Ab a : hf.abilities) if (seen.add(a.id)) f.abilities.add(a);
        for (Ab a : bf.abilities) if (seen.add(a.id)) f.abilities.add(a);
        // The learnset is a union: a move legal for either part is legal for the fusion.
        f.legal.addAll(hf.legal);
        f.legal.addAll(bf.legal);
        return f;
    }

    /**
     * Combined fusion forms keyed by id, head form name, body form name and fusionBonus.
     */
    private static final Map<String, Form> FUSION_FORMS = new HashMap<>();

    /** Fusion form of a mon: cached per part+form combo, refreshed when
     *  the stat-formula percentage changes. */
    static Form fusionForm(class_2487 mon) {
        String id = mon.method_10558("Sp");
        // partInfo reads the parts as stored entries; this returns null until both tb_info answers
        // are in.
        Info hi = partInfo(fusionHead(id)), bi = partInfo(fusionBody(id));
        if (hi == null || bi == null || hi.forms.isEmpty() || bi.forms.isEmpty()) return null;
        // Head form comes from the mon's Form tag and body form from BForm; empty or unknown names
        // give each part's first form.
        Form head = pickForm(hi, mon.method_10558("Form"));
        Form body = pickForm(bi, mon.method_10558("BForm"));
        // Example key: fusion|ns:a|ns:b|Normal|Normal|20. Including fusionBonus means a formula
        // change creates fresh entries instead of serving stale stats.
        String key = id + "|" + head.name + "|" + body.name + "|" + fusionBonus;
        Form f = FUSION_FORMS.get(key);
        if (f == null) {
            f = combine(head, body);
            // Past 400 entries the whole cache is dropped rather than trimmed, which bounds memory
            // at the cost of rebuilding.
            if (FUSION_FORMS.size() > 400) FUSION_FORMS.clear();
            FUSION_FORMS.put(key, f);
        }
        return f;
    }

    /** Default (base-form) fusion info, built from the two cached part infos. */
    private static Info buildFusionInfo(String id, Map<String, Info> real) {
        // Same getOrDefault reasoning as buildFusionSp: only received part infos count.
        Info hi = real.getOrDefault(fusionHead(id), null), bi = real.getOrDefault(fusionBody(id), null);
        if (hi == null || bi == null || hi.forms.isEmpty() || bi.forms.isEmpty()) return null;
        Info f = new Info();
        f.forms.add(combine(hi.forms.get(0), bi.forms.get(0)));
        return f;
    }

    /** Ask the server once for a mon's full forms (fusion ids ask both parts). */
    static void askInfo(String id) {
        // A fusion id is never sent; each part is asked for separately and the composite is built
        // on demand once both arrive.
        if (isFusionId(id)) {
            askInfo(fusionHead(id));
            askInfo(fusionBody(id));
            return;
        }
        // Skips empty ids, ids already received and ids already requested; infoAsked.add returns
        // false for a repeat, so each id is sent at most once.
        if (id.isEmpty() || info.containsKey(id) || !infoAsked.add(id)) return;
        class_2487 g = new class_2487(); g.method_10582("Species", id);
        GymScreenBase.send("tb_info", g);
    }

    /** Asks the server for the dummy set once; the answer arrives as Kind "tb_dummy". */
    static void askDummy() {
        // Only the first call sends; reset clears dummyAsked so the next call asks again.
        if (dummyAsked) return;
        dummyAsked = true;
        GymScreenBase.send("tb_dummy_get");
    }

    /** A placeholder foe: snorlax if the catalog has it (else the first
     *  species), level 100 with zero EVs and IVs. */
    static class_2487 defaultDummy() {
        // The catalog lookup misses before tb_catalog arrives or when snorlax is absent; then the
        // first catalog species is used.
        Sp pick = speciesById.get("cobblemon:snorlax");
        if (pick == null && !species.isEmpty()) pick = species.get(0);
        // With an empty catalog the compound starts bare and gets only the snorlax id plus the
        // fields below, none of newWish's defaults.
        class_2487 n = pick != null ? newWish(pick) : new class_2487();
        if (pick == null) n.method_10582("Sp", "cobblemon:snorlax");
        n.method_10569("Lv", 100);
        // Zero EVs and IVs overwrite newWish's values, so calc uses only base stats and level:
        // base 100 at level 100 gives core (200+0+0)*100/100 = 200 and HP 310.
        n.method_10539("Ev", new int[6]);
        n.method_10539("Iv", new int[6]);
        n.method_10582("Tera", "");
        n.method_10569("Ai", 0);
        return n;
    }
    /** True when the selected foe team has a lead with a species set. */
    static boolean hasDummy() { return !foes().isEmpty() && !foes().get(0).method_10558("Sp").isEmpty(); }

    static void saveDummies() {
        class_2487 p = new class_2487();
        // The payload mirrors what tb_dummy parses: Sel, then Teams as compounds each holding a
        // Mons list, in slot order.
        p.method_10569("Sel", dSel);
        class_2499 teams = new class_2499();
        for (List<class_2487> t : dTeams) {
            class_2487 team = new class_2487();
            class_2499 mons = new class_2499();
            for (class_2487 m : t) mons.add(m.method_10553());
            team.method_10566("Mons", mons);
            teams.add(team);
        }
        p.method_10566("Teams", teams);
        GymScreenBase.send("tb_dummy_save", p);
    }

    /** Free-mode team built from copies of up to six party mons of the own
     *  list, in list order; buildParty() returns false when there are none. */
    static class_2487 partyTeam = null;
    static boolean buildParty() {
        class_2499 mons = new class_2499();
        // Own entries are scanned in list order and only Party entries with a species are taken,
        // stopping at six.
        for (class_2487 m : own) {
            if (mons.size() >= 6) break;
            if ("Party".equals(m.method_10558("Where")) && !m.method_10558("Sp").isEmpty()) {
                class_2487 c = m.method_10553();
                // Where is dropped so the team mon carries no storage location.
                c.method_10551("Where");
                mons.add(c);
            }
        }
        // partyTeam keeps its previous value when nothing qualifies.
        if (mons.isEmpty()) return false;
        class_2487 t = new class_2487();
        // Name, Mode and Mons are the keys saved teams use, so showdown and rankedBad can read
        // this team too.
        t.method_10582("Name", TbScreen.tr("tb_party"));
        t.method_10582("Mode", "free");
        t.method_10566("Mons", mons);
        partyTeam = t;
        return true;
    }

    static void askOwn() {
        if (ownAsked) return;
        ownAsked = true;
        // ownAskAt starts the 1.6 s cooldown that retryLoading measures against.
        ownAskAt = System.currentTimeMillis();
        GymScreenBase.send("tb_own");
    }
    private static long ownAskAt = 0, catAskAt = 0;
    /**
     * One counter serves both request kinds; tb_catalog and tb_own each reset it to 0 when they
     * land.
     */
    private static int loadTries = 0;

    /** Re-asks for the own list or the catalog when an earlier request got no
     *  answer, with a 1.6 s cooldown and at most 6 tries. */
    static void retryLoading(boolean own) {
        long now = System.currentTimeMillis();
        if (own) {
            // Example: asked at t=0, a call at 1000 ms returns; at 1700 ms it re-sends, and after
            // six re-sends it stops until an answer resets loadTries.
            if (ownReady || !ownAsked || now - ownAskAt < 1600 || loadTries >= 6) return;
            loadTries++;
            // Clearing ownAsked lets askOwn pass its guard and restamp ownAskAt.
            ownAsked = false; askOwn();
        } else {
            if (catalogReady || !catalogAsked || now - catAskAt < 1600 || loadTries >= 6) return;
            loadTries++;
            // The catalog path sends directly and restamps catAskAt itself, since catalogAsked
            // stays true.
            catAskAt = now;
            GymScreenBase.send("tb_catalog");
        }
    }

    static void saveTeams() {
        class_2499 arr = new class_2499();
        // All teams go out in one packet; the server's tb_saved answer then replaces the local
        // list.
        for (class_2487 t : teams) arr.add(t.method_10553());
        class_2487 p = new class_2487();
        p.method_10566("Teams", arr);
        GymScreenBase.send("tb_save", p);
        // dirty is cleared when sending, not when tb_saved confirms.
        dirty = false;
    }

    /**
     * A fresh wish at level 100 with serious nature, empty Ab, Item, Gen and Mv, 0 EVs and 31 IVs;
     * fillDefaults later fills the empty ability and moves.
     */
    static class_2487 newWish(Sp s) {
        class_2487 n = new class_2487();
        n.method_10582("Sp", s.id);
        n.method_10566("Asp", new class_2499());
        n.method_10582("Form", "");
        n.method_10569("Lv", 100);
        n.method_10582("Nat", "serious");
        n.method_10582("Ab", "");
        n.method_10582("Item", "");
        n.method_10582("Gen", "");
        n.method_10556("Shiny", false);
        n.method_10582("Org", "wish");
        n.method_10566("Mv", new class_2499());
        n.method_10539("Ev", new int[6]);
        n.method_10539("Iv", new int[]{31, 31, 31, 31, 31, 31});
        return n;
    }

    /** Autofill abilities & moves for a mon whose slots are empty: first
     *  non-hidden ability; four diverse top-power legal moves. */
    static void fillDefaults(class_2487 n, Info in) {
        // Form choice follows formOf, so a fusion wish draws from the fused learnset and
        // abilities.
        Form f = formOf(n, in);
        if (f == null) return;
        if (n.method_10558("Ab").isEmpty()) {
            // The first non-hidden ability wins; if every ability is hidden, the first one is
            // taken.
            for (Ab a : f.abilities) if (!a.hidden) { n.method_10582("Ab", a.id); break; }
            if (n.method_10558("Ab").isEmpty() && !f.abilities.isEmpty()) n.method_10582("Ab", f.abilities.get(0).id);
        }
        if (n.method_10554("Mv", 8).isEmpty()) {
            List<Mv> pool = new ArrayList<>();
            // Only known moves with power above 0 enter the pool, so status moves are never
            // autofilled and a form with fewer than four damaging moves gets fewer than four.
            for (String id : f.legal) { Mv m = moves.get(id); if (m != null && m.pow > 0) pool.add(m); }
            // Strongest first; List.sort is stable, so equal powers keep the order they entered
            // the pool.
            pool.sort((a, b) -> Integer.compare(b.pow, a.pow));
            class_2499 arr = new class_2499();
            Set<String> types = new HashSet<>();
            for (Mv m : pool) {  // 1) strongest of 4 distinct type+category combos
                if (arr.size() >= 4) break;
                // Example pool 120 fire/special, 110 fire/special, 90 water/special, 80
                // ground/physical, 50 normal/physical: pass 1 takes 120, 90 and 80 (110 repeats
                // fire/special, 50 is under 60), then pass 2 adds 110.
                if (m.pow < 60) continue;
                if (!types.add(m.type + m.cat)) continue;
                arr.add(class_2519.method_23256(m.id));
            }
            for (Mv m : pool) {  // 2) fill the rest with raw power
                if (arr.size() >= 4) break;
                if (!containsStr(arr, m.id)) arr.add(class_2519.method_23256(m.id));
            }
            n.method_10566("Mv", arr);
        }
    }

    /** Keep only the mon's moves/ability that the selected form can actually use. */
    static void fillLegal(class_2487 n, Info in, Sp s) {
        Form f = formOf(n, in);
        if (f == null) return;
        // ability: reset to the new form's default when the previous one doesn't exist here
        boolean abOk = false;
        // Compares against the exact Ab id; an empty ability never matches, so it gets filled the
        // same way fillDefaults does.
        for (Ab a : f.abilities) if (a.id.equals(n.method_10558("Ab"))) { abOk = true; break; }
        if (!abOk) {
            n.method_10582("Ab", "");
            for (Ab a : f.abilities) if (!a.hidden) { n.method_10582("Ab", a.id); break; }
            if (n.method_10558("Ab").isEmpty() && !f.abilities.isEmpty()) n.method_10582("Ab", f.abilities.get(0).id);
        }
        // Abilities are fixed before this return, so a form without a learnset still ends with a
        // valid ability.
        if (f.legal.isEmpty()) return;  // no learnset known: moves stay as they are
        class_2499 keep = new class_2499();
        // Legal moves keep their current order, capped at four; illegal ones are dropped.
        for (class_2520 t : n.method_10554("Mv", 8))
            if (f.legal.contains(t.method_10714()) && keep.size() < 4)
                keep.add(class_2519.method_23256(t.method_10714()));
        if (keep.size() < 4) {  // too many got dropped -> refill from the form's learnset
            // Types decide STAB in score, using the form's types when it has them and the species'
            // types otherwise.
            String[] types = typesOf(n, f, s);
            List<Mv> pool = new ArrayList<>();
            for (String id : f.legal) {
                Mv m = moves.get(id);
                if (m != null && m.pow > 0 && !containsStr(keep, id)) pool.add(m);
            }
            String[] ty = types;
            // Pool is ordered by score, highest first.
            pool.sort((a, b) -> Double.compare(score(b, ty), score(a, ty)));
            Set<String> tips = new HashSet<>();
            // tips starts with the kept moves' types, so the first refill pass only adds moves of
            // types the set lacks; the second pass fills any remaining slots by score alone.
            for (class_2520 t : keep) { Mv m = moves.get(t.method_10714()); if (m != null) tips.add(m.type); }
            for (Mv m : pool) {
                if (keep.size() >= 4) break;
                if (tips.add(m.type)) keep.add(class_2519.method_23256(m.id));
            }
            for (Mv m : pool) {
                if (keep.size() >= 4) break;
                if (!containsStr(keep, m.id)) keep.add(class_2519.method_23256(m.id));
            }
        }
        n.method_10566("Mv", keep);
    }

    /**
     * Power × 1.5 for STAB × accuracy fraction × 0.8 when PP is below 8. Example: 90 power STAB,
     * 100 accuracy, 15 PP scores 135; 120 power non-STAB, 80 accuracy, 5 PP scores 120 × 0.8 × 0.8
     * = 76.8.
     */
    private static double score(Mv m, String[] types) {
        boolean stab = false;
        for (String t : types) if (t.equals(m.type)) stab = true;
        // An accuracy of 0 or below counts as 100 rather than zeroing the score.
        double acc = m.acc <= 0 ? 100 : m.acc;
        return m.pow * (stab ? 1.5 : 1.0) * (acc / 100.0) * (m.pp > 0 && m.pp < 8 ? 0.8 : 1.0);
    }

    static boolean containsStr(class_2499 arr, String v) {
        for (class_2520 t : arr) if (t.method_10714().equals(v)) return true;
        return false;
    }

    static Form formOf(class_2487 n, Info in) {
        if (in == null || in.forms.isEmpty()) return null;
        // Fusion mons use the combined form of their parts rather than the passed info, when both
        // part infos are present.
        if (isFusionId(n.method_10558("Sp"))) {
            Form ff = fusionForm(n);
            if (ff != null) return ff;  // part infos not here yet -> plain lookup below
        }
        // Fallback order: explicit Form name, then the first form whose aspects are all among the
        // mon's Asp tags, then the first form.
        String fn = n.method_10558("Form");
        if (!fn.isEmpty()) for (Form f : in.forms) if (f.name.equalsIgnoreCase(fn)) return f;
        Set<String> asp = new HashSet<>();
        for (class_2520 t : n.method_10554("Asp", 8)) asp.add(t.method_10714());
        // Forms with no aspects are skipped, so an aspect match never picks a plain form; a mon
        // with no Asp tags skips the scan.
        if (!asp.isEmpty())
            for (Form f : in.forms) if (!f.aspects.isEmpty() && asp.containsAll(f.aspects)) return f;
        return in.forms.get(0);
    }

    static int[] stats(class_2487 n, Form f, Sp s) {
        // Base falls back from form to species to all zeros.
        int[] base = f != null ? f.base : s != null ? s.base : new int[6];
        return calc(base, n.method_10550("Lv"), n.method_10561("Ev"), n.method_10561("Iv"), n.method_10558("Nat"));
    }
    static String[] typesOf(class_2487 n, Form f, Sp s) {
        // An empty T string splits to one empty entry, so the first-entry check catches forms sent
        // without types.
        if (f != null && f.types != null && f.types.length > 0 && !f.types[0].isEmpty()) return f.types;
        return s != null ? s.types : new String[]{"normal"};
    }

    static int[] calc(int[] base, int lv, int[] ev, int[] iv, String nature) {
        int[] out = new int[6];
        int ni = natureIndex(nature);
        for (int i = 0; i < 6; i++) {
            // Missing entries default to 0 base, 0 EV and 31 IV, so short arrays still give six
            // values.
            int b = i < base.length ? base[i] : 0, e = i < ev.length ? ev[i] : 0;
            int v = i < iv.length ? iv[i] : 31;
            // Integer maths truncating at each division: EVs count in quarters. Example base 100,
            // IV 31, EV 0, level 100: core 231, HP 341, other stats 236.
            int core = (2 * b + v + e / 4) * lv / 100;
            if (i == 0) out[i] = b == 1 ? 1 : core + lv + 10;  // Shedinja rule
            else {
                int st = core + 5;
                int[] mod = NAT_MOD[ni];
                // Nature applies after the flat +5 and floors: adamant (up ATK, down SPA) turns
                // 236 into 259 ATK and 212 SPA.
                if (mod[0] == i) st = st * 110 / 100; else if (mod[1] == i) st = st * 90 / 100;
                out[i] = st;
            }
        }
        return out;
    }
    static int natureIndex(String n) {
        // Case-insensitive; unknown or empty names fall through to serious, which NAT_MOD marks
        // neutral.
        for (int i = 0; i < NATURES.length; i++) if (NATURES[i].equalsIgnoreCase(n)) return i;
        return 12;  // serious
    }
    /**
     * Returns the [up, down] index pair, [-1,-1] for neutral natures.
     */
    static int[] natureMod(String n) { return NAT_MOD[natureIndex(n)]; }

    /** Build signature: species, forms, level, nature, ability, item, gen,
     *  shiny, moves, EVs and IVs. */
    static String sig(class_2487 n) {
        StringBuilder s = new StringBuilder();
        // Nature is lowercased, so a case-only change does not mark a copy modified; all other
        // strings compare exactly.
        s.append(n.method_10558("Sp")).append('|').append(n.method_10558("Form")).append('|')
         .append(n.method_10558("BForm")).append('|').append(n.method_10550("Lv")).append('|')
         .append(n.method_10558("Nat").toLowerCase(Locale.ROOT)).append('|').append(n.method_10558("Ab")).append('|')
         .append(n.method_10558("Item")).append('|').append(n.method_10558("Gen")).append('|')
         .append(n.method_10577("Shiny")).append('|');
        for (class_2520 t : n.method_10554("Mv", 8)) s.append(t.method_10714()).append(',');
        // EV and IV arrays are appended in printed form, so any single value change alters the
        // signature.
        s.append('|').append(Arrays.toString(n.method_10561("Ev"))).append(Arrays.toString(n.method_10561("Iv")));
        return s.toString();
    }
    /** An own copy whose current signature differs from its stored "Sig".
     *  Copies without a stored sig never count as modified. */
    static boolean modified(class_2487 n) {
        // Wishes never count as modified, whatever their tags.
        return "own".equals(n.method_10558("Org"))
                && !n.method_10558("Sig").isEmpty()
                && !n.method_10558("Sig").equals(sig(n));
    }

    /** Origin colour: wish, own copy, or modified own copy. */
    static int originColor(class_2487 n) {
        // Three fixed colours chosen by origin, matching originKey's three keys.
        if (!"own".equals(n.method_10558("Org"))) return 11562239;
        return modified(n) ? 16753213 : 5036388;
    }
    /** Loc key for the origin tag. */
    static String originKey(class_2487 n) {
        if (!"own".equals(n.method_10558("Org"))) return "tb_wish";
        return modified(n) ? "tb_modified" : "tb_own";
    }

    /** Reason chips for a mon that breaks the local ban set. */
    static List<String> bannedReasons(class_2487 n) {
        List<String> r = new ArrayList<>();
        // An empty ban set returns no reasons without further checks.
        if (bans.isEmpty()) return r;
        String sp = n.method_10558("Sp");
        // The form key is lowercased with spaces as underscores: form "Mega X" on species s
        // matches "form:s#mega_x".
        String form = n.method_10558("Form").toLowerCase(Locale.ROOT).replace(" ", "_");
        // A species ban suppresses the form reason, since the else branch only runs without it.
        if (bans.contains("species:" + sp)) r.add("Species");
        else if (!form.isEmpty() && bans.contains("form:" + sp + "#" + form)) r.add("Form " + n.method_10558("Form"));
        // Ability and move ids are lowercased before matching, while species and item ids are
        // matched as stored.
        String ab = n.method_10558("Ab").toLowerCase(Locale.ROOT);
        if (!ab.isEmpty() && bans.contains("ability:" + ab)) r.add("Ability " + ab);
        for (class_2520 t : n.method_10554("Mv", 8)) {
            String id = t.method_10714().toLowerCase(Locale.ROOT);
            if (bans.contains("move:" + id)) { Mv m = moves.get(id); r.add("Move " + (m == null ? id : m.name)); }
        }
        String item = n.method_10558("Item");
        if (!item.isEmpty()) {
            // The shown item name drops everything up to the last colon.
            if (bans.contains("item:" + item)) r.add("Item " + item.replaceAll("^.*:", ""));
            // If the item id cannot be parsed, the exception is ignored and only the plain item:
            // key applies.
            try {
                class_2960 key = class_2960.method_60654(item);
                if (bans.contains("gimmick:mega") && RankedRules.isMegaStone(key))
                    r.add("Mega Evolution");
                if (bans.contains("gimmick:zmove") && RankedRules.isZCrystal(key))
                    r.add("Z-Move");
            } catch (Exception ignored) {}
        }
        // Uses the normalised form, so a form named "Mega X" also counts here.
        if (bans.contains("gimmick:mega") && form.startsWith("mega")) r.add("Mega form");
        // Fusion is detected by the fusionmon-fusion aspect tag, not by a fusion species id.
        if (bans.contains("fusion:all"))
            for (class_2520 t : n.method_10554("Asp", 8))
                if (t.method_10714().equals("fusionmon-fusion")) { r.add("Fusion"); break; }
        return r;
    }

    // ── Showdown text export ──
    private static final String[] SD = {"HP", "Atk", "Def", "SpA", "SpD", "Spe"};

    /** Export a team as Pokémon-Showdown readable blocks (blank-line separated). */
    static String showdown(class_2487 team) {
        StringBuilder out = new StringBuilder();
        // Each Mons entry becomes one block ending in a blank line.
        for (class_2520 e : team.method_10554("Mons", 10)) {
            class_2487 n = (class_2487) e;
            Sp s = speciesById.get(n.method_10558("Sp"));
            // Unknown species fall back to capName of the id: ns:big_cat becomes Big Cat.
            String name = s != null ? s.name : capName(n.method_10558("Sp"));
            String form = n.method_10558("Form");
            // The host names the standard form "Normal"; Showdown writes it without a suffix.
            if (!form.isEmpty() && !form.equalsIgnoreCase("normal")) name += "-" + capName(form).replace(' ', '-');
            // Example header: species Foo in form "Mega X" holding ns:big_stone prints Foo-Mega-X
            // @ Big Stone.
            out.append(name);
            String item = n.method_10558("Item");
            if (!item.isEmpty()) out.append(" @ ").append(capName(item));
            out.append('\n');
            if (!n.method_10558("Ab").isEmpty()) out.append("Ability: ").append(capName(n.method_10558("Ab"))).append('\n');
            // Level is written only when not 100, and Shiny only when set.
            if (n.method_10550("Lv") != 100) out.append("Level: ").append(n.method_10550("Lv")).append('\n');
            if (n.method_10577("Shiny")) out.append("Shiny: Yes\n");
            int[] ev = fix6(n.method_10561("Ev"));
            StringBuilder evs = new StringBuilder();
            // Only nonzero EVs appear: {0,252,0,0,4,252} prints EVs: 252 Atk / 4 SpD / 252 Spe.
            for (int i = 0; i < 6; i++) if (ev[i] > 0) evs.append(evs.length() > 0 ? " / " : "").append(ev[i]).append(' ').append(SD[i]);
            if (evs.length() > 0) out.append("EVs: ").append(evs).append('\n');
            // An empty nature is written as Serious, matching natureIndex's default.
            out.append(capName(n.method_10558("Nat").isEmpty() ? "serious" : n.method_10558("Nat"))).append(" Nature\n");
            int[] iv = n.method_10561("Iv");
            // IVs are listed only when not 31, and only when all six are stored.
            if (iv.length >= 6) {
                StringBuilder ivs = new StringBuilder();
                for (int i = 0; i < 6; i++) if (iv[i] != 31) ivs.append(ivs.length() > 0 ? " / " : "").append(iv[i]).append(' ').append(SD[i]);
                if (ivs.length() > 0) out.append("IVs: ").append(ivs).append('\n');
            }
            for (class_2520 t : n.method_10554("Mv", 8)) {
                Mv m = moves.get(t.method_10714());
                // Unknown move ids fall back to capName of the id.
                out.append("- ").append(m != null ? m.name : capName(t.method_10714())).append('\n');
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** Number of mons in a team that break the ban set. */
    static int rankedBad(class_2487 team) {
        int bad = 0;
        // Counts mons with at least one reason, not the number of reasons.
        for (class_2520 e : team.method_10554("Mons", 10))
            if (!bannedReasons((class_2487) e).isEmpty()) bad++;
        return bad;
    }

    // ── Type-chart effectiveness (Gen 6+) ──
    /** SUPER[a] = types ×2 when attacker a hits them; HALF[a] = ×0.5; ZERO[a] = immune (×0). */
    private static final String[][] SUPER = {
        {},                              /*normal*/{"grass","ice","bug","steel"},/*fire*/{"fire","ground","rock"},  /*water*/
        {"water","flying"},              /*electric*/{"water","ground","rock"},  /*grass*/{"grass","ground","flying","dragon"},/*ice*/
        {"normal","ice","rock","dark","steel"},/*fighting*/{"grass","fairy"},  /*poison*/{"fire","electric","poison","rock","steel"},/*ground*/
        {"grass","fighting","bug"},      /*flying*/{"fighting","poison"},        /*psychic*/{"grass","psychic","dark"},/*bug*/
        {"fire","ice","flying","bug"},   /*rock*/{"psychic","ghost"},           /*ghost*/{"dragon"},                   /*dragon*/
        {"psychic","ghost"},             /*dark*/{"ice","rock","fairy"},         /*steel*/{"fighting","dragon","dark"}, /*fairy*/
    };
    /**
     * Rows follow TYPES order: row i lists the defending types that take half damage from
     * attacking type i.
     */
    private static final String[][] HALF = {
        {"rock","steel"},{"fire","water","rock","dragon"},{"water","grass","dragon"},{"electric","grass","dragon"},
        {"fire","grass","poison","flying","bug","dragon","steel"},{"fire","water","ice","steel"},
        {"poison","flying","psychic","bug","fairy"},{"poison","ground","rock","ghost"},{"grass","bug"},
        {"electric","rock","steel"},{"psychic","steel"},{"fire","fighting","poison","flying","ghost","steel","fairy"},
        {"fighting","ground","steel"},{"dark"},{"steel"},{"fighting","dark","fairy"},
        {"fire","water","electric","steel"},{"fire","poison","steel"},
    };
    /**
     * Same row order; a hit on any listed type does nothing.
     */
    private static final String[][] ZERO = {
        {"ghost"},{},{},{"ground"},{},{},{"ghost"},{"steel"},{"flying"},{},{"dark"},{},{},{"normal"},{"fairy"},{},{},{},
    };

    /**
     * Returns -1 for names outside TYPES, which mult treats as neutral.
     */
    static int typeIndex(String t) { for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(t)) return i; return -1; }
    private static boolean has(String[] arr, String v) { for (String x : arr) if (x.equals(v)) return true; return false; }

    /** Multiplier of {@code atk} over a defender's type(s): dual types
     *  multiply and an immunity zeroes the whole hit. */
    static float mult(String atk, String[] def) {
        int ai = typeIndex(atk);
        // Unknown attacking types give 1 against any defender.
        if (ai < 0) return 1f;
        float m = 1f;
        for (String d : def) {
            // An immunity returns at once, even after a ×2 from an earlier type: ground into
            // fire/flying gives 0. Water into fire/ground gives 2 × 2 = 4.
            if (has(ZERO[ai], d)) return 0f;
            if (has(SUPER[ai], d)) m *= 2f; else if (has(HALF[ai], d)) m *= 0.5f;
        }
        return m;
    }

    // ── helpers ──
    /** Resolves a text field: translates it when it is a known lang key,
     *  passes plain text through, and otherwise falls back to the readable id. */
    static String tlKey(String text, String id) {
        // Order: a known lang key is translated; text with no dots and no cobblemon. prefix is
        // used as is; anything else falls back to capName of the id, or "" when the id is empty.
        if (text != null && !text.isEmpty() && class_1074.method_4663(text)) return class_1074.method_4662(text, new Object[0]);
        if (text != null && !text.isEmpty() && !text.startsWith("cobblemon.") && !text.contains(".")) return text;
        return id != null && !id.isEmpty() ? capName(id) : "";
    }

    static String moveDesc(String id) {
        // Returns "" when no translation exists for the built key.
        String k = "cobblemon.move." + id + ".desc";
        return class_1074.method_4663(k) ? class_1074.method_4662(k, new Object[0]) : "";
    }

    static String capName(String s) {
        if (s == null || s.isEmpty()) return "";
        // Drops everything up to the last colon and turns _ and - into spaces.
        s = s.replaceAll("^.*:", "").replace('_', ' ').replace('-', ' ');
        StringBuilder sb = new StringBuilder();
        boolean up = true;
        // Capitalises the first character and each one after a space, leaving the rest as is:
        // ns:big_stone becomes Big Stone.
        for (char c : s.toCharArray()) { sb.append(up ? Character.toUpperCase(c) : c); up = c == ' '; }
        return sb.toString();
    }

    // ── receiving packets ──

    static void onData(String kind, class_2487 p) {
        class_310 c = class_310.method_1551();
        switch (kind) {
            // Teams, bans, sizes and fusion settings arrive together; the catalog is requested
            // once here, and the home screen is refreshed or opened.
            case "tb_home" -> {
                teams.clear();
                for (class_2520 t : p.method_10554("Teams", 10)) teams.add((class_2487) t);
                bans.clear();
                for (class_2520 t : p.method_10554("Bans", 8)) bans.add(t.method_10714());
                inboxCount = p.method_10550("Inbox");
                singlesSize = Math.max(1, p.method_10550("SinglesSize"));
                doublesSize = Math.max(1, p.method_10550("DoublesSize"));
                fusionOn = p.method_10577("Fusion");
                // A changed stat formula invalidates the cached fusion entries.
                int nextFusionBonus = p.method_10545("FusionBonus") ? Math.max(0, Math.min(100, p.method_10550("FusionBonus"))) : 20;
                if (nextFusionBonus != fusionBonus) {
                    fusionBonus = nextFusionBonus;
                    // Only fusion keys are dropped, and they rebuild on the next get with the new
                    // percentage; FUSION_FORMS needs no clearing since its keys include the
                    // percentage.
                    speciesById.keySet().removeIf(TbData::isFusionId);
                    info.keySet().removeIf(TbData::isFusionId);
                }
                // Lets the next askOwn send a fresh request after every home packet.
                ownAsked = false;
                if (!catalogAsked) {
                    catalogAsked = true;
                    catAskAt = System.currentTimeMillis();
                    GymScreenBase.send("tb_catalog");
                }
                // Opens the home screen when a different screen is showing.
                if (c.field_1755 instanceof TbHomeScreen h) h.tbRefresh();
                else c.method_1507(new TbHomeScreen());
            }
            case "tb_catalog" -> {
                // Clearing speciesById also drops cached fusion composites built from the old
                // parts.
                species.clear(); moveList.clear(); moves.clear(); speciesById.clear();
                for (class_2520 t : p.method_10554("Species", 10)) {
                    class_2487 n = (class_2487) t;
                    Sp s = new Sp();
                    s.id = n.method_10558("Id"); s.name = n.method_10558("Name"); s.dex = n.method_10550("Dex");
                    // T is a comma list; B is padded or cut to six entries by fix6.
                    s.types = n.method_10558("T").split(","); s.base = fix6(n.method_10561("B"));
                    s.low = s.name.toLowerCase(Locale.ROOT); s.hay = Srch.norm(s.name + " " + Srch.species(s.id) + " " + Srch.species(s.name));
                    species.add(s); speciesById.put(s.id, s);
                }
                // Sorts by dex, then name; speciesById lookups are unaffected.
                species.sort(Comparator.comparingInt((Sp s) -> s.dex).thenComparing(s -> s.name));
                for (class_2520 t : p.method_10554("Moves", 10)) {
                    class_2487 n = (class_2487) t;
                    Mv m = new Mv();
                    m.id = n.method_10558("Id"); m.name = n.method_10558("Name"); m.type = n.method_10558("Type");
                    m.cat = n.method_10558("Cat"); m.pow = n.method_10550("Pow"); m.acc = n.method_10550("Acc");
                    m.pp = n.method_10550("PP"); m.pri = n.method_10550("Pri"); m.crit = n.method_10550("Crit");
                    m.low = m.name.toLowerCase(Locale.ROOT); m.hay = Srch.norm(m.name + " " + Srch.move(m.id));
                    moveList.add(m); moves.put(m.id, m);
                }
                moveList.sort(Comparator.comparing(m -> m.low));
                catalogReady = true;
                // Resets the shared retry counter for both the own list and the catalog.
                loadTries = 0;
                refresh();
            }
            case "tb_info" -> {
                Info f = new Info();
                for (class_2520 t : p.method_10554("Forms", 10)) {
                    class_2487 fn = (class_2487) t;
                    Form fo = new Form();
                    fo.name = fn.method_10558("Name"); fo.battleOnly = fn.method_10577("BO");
                    for (class_2520 a : fn.method_10554("Asp", 8)) fo.aspects.add(a.method_10714());
                    fo.types = fn.method_10558("T").split(","); fo.base = fix6(fn.method_10561("B"));
                    for (class_2520 a : fn.method_10554("Ab", 10)) {
                        class_2487 an = (class_2487) a;
                        // Ability names go through tlKey with the id as fallback; descriptions
                        // fall back to "".
                        Ab ab = new Ab(); ab.id = an.method_10558("Id"); ab.name = tlKey(an.method_10558("Name"), ab.id);
                        ab.desc = tlKey(an.method_10558("Desc"), ""); ab.hidden = an.method_10577("Hid");
                        fo.abilities.add(ab);
                    }
                    for (class_2520 m : fn.method_10554("Mv", 8)) fo.legal.add(m.method_10714());
                    f.forms.add(fo);
                }
                // Stored under the packet's Species value; a new answer for the same id replaces
                // the old one.
                info.put(p.method_10558("Species"), f);
                refresh();
            }
            case "tb_own" -> {
                own.clear();
                for (class_2520 t : p.method_10554("Own", 10)) own.add((class_2487) t);
                ownReady = true;
                loadTries = 0;
                refresh();
            }
            case "tb_saved" -> {
                teams.clear();
                for (class_2520 t : p.method_10554("Teams", 10)) teams.add((class_2487) t);
                // savedAt records the answer time; dirty was already cleared when saving.
                savedAt = System.currentTimeMillis();
                refresh();
            }
            case "tb_players" -> {
                players.clear();
                for (class_2520 t : p.method_10554("Players", 8)) players.add(t.method_10714());
                refresh();
            }
            case "tb_inbox" -> {
                inbox.clear();
                for (class_2520 t : p.method_10554("Offers", 10)) inbox.add((class_2487) t);
                inboxCount = inbox.size();
                refresh();
            }
            case "tb_dummy" -> {
                // Sel is clamped to the four slots.
                dSel = Math.max(0, Math.min(3, p.method_10550("Sel")));
                class_2499 all = p.method_10554("Teams", 10);
                for (int i = 0; i < D_TEAMS; i++) {
                    dTeams.get(i).clear();
                    // Slots past the received list end up empty, and received teams past D_TEAMS
                    // are ignored.
                    if (i < all.size())
                        for (class_2520 x : all.method_10602(i).method_10554("Mons", 10))
                            dTeams.get(i).add(((class_2487) x).method_10553());
                }
                dummyReady = true;
                refresh();
            }
        }
    }

    /** Clears all cached catalog, team, match-room and dummy data. */
    static void reset() {
        species.clear();
        moveList.clear(); moves.clear(); speciesById.clear();
        info.clear(); infoAsked.clear();
        own.clear(); teams.clear(); bans.clear(); players.clear(); inbox.clear();
        // Team sizes and fusion settings are not touched here; the next tb_home sets them again.
        inboxCount = 0; ownAsked = catalogAsked = ownReady = catalogReady = false;
        for (List<class_2487> team : dTeams) team.clear();
        dSel = 0; dummyAsked = dummyReady = false;
        dirty = false;
    }

    static void refresh() {
        // Does nothing unless the current screen implements Listener.
        if (class_310.method_1551().field_1755 instanceof Listener l) l.tbRefresh();
    }

    static int[] fix6(int[] a) {
        // Copies up to six values and zero-fills the rest: {45,49} becomes {45,49,0,0,0,0}, and
        // longer arrays are cut.
        int[] r = new int[6];
        for (int i = 0; i < 6 && i < a.length; i++) r[i] = a[i];
        return r;
    }
}
