package de.brirozo.mirrortrainers.ranked;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.pokemon.Pokemon;

import de.brirozo.mirrortrainers.net.PokeData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/** Rule validation that can run without a live battle. */
public final class RankedRules {
    private RankedRules() {}

    /** Reason this Pokémon is illegal under the current ban list, or null if it's fine. */
    public static String check(Pokemon mon) {
        Set<String> bans = RankedData.bans();
        // Ban keys use the full identifier including namespace, e.g. "species:" followed by the
        // species resource id.
        String sp = mon.getSpecies().getResourceIdentifier().toString();
        String name = PokeData.nameOf(mon);
        if (bans.contains("species:" + sp)) {
            return name + ": species is banned";
        }
        // Spaces become underscores and letters lowercase, so a form named "Galar Standard" is
        // matched by a key ending "#galar_standard".
        String form = mon.getForm().getName().toLowerCase().replace(" ", "_");
        if (bans.contains("form:" + sp + "#" + form)) {
            return name + ": this form is banned";
        }
        if (bans.contains("fusion:all") && mon.getAspects().contains("fusionmon-fusion")) {
            return name + ": fusion Pokémon are banned";
        }
        // Only lowercased here; spaces are not replaced, unlike forms.
        String ab = mon.getAbility().getName().toLowerCase();
        if (bans.contains("ability:" + ab)) {
            return name + ": ability " + mon.getAbility().getName() + " is banned";
        }
        // The first banned move found is the one reported; later ones are not listed.
        for (Move m : mon.getMoveSet().getMoves()) {
            if (bans.contains("move:" + m.getName().toLowerCase())) {
                return name + ": move " + m.getDisplayName().getString() + " is banned";
            }
        }
        class_1799 held = mon.heldItem();
        // An empty stack skips every item check, including the gimmick checks on stones and
        // crystals.
        if (!held.method_7960()) {
            class_2960 id = class_7923.field_41178.method_10221(held.method_7909());
            if (bans.contains("item:" + id)) {
                return name + ": held item " + held.method_7964().getString() + " is banned";
            }
            // Ban keys for one specific variant of an item, on top of the plain item ban above.
            for (String k : componentKeys(held)) {
                if (bans.contains(k)) {
                    return name + ": held item " + held.method_7964().getString() + " is banned";
                }
            }
            // Holding a Mega Stone or Z-Crystal counts as using the banned gimmick.
            if (bans.contains("gimmick:mega") && isMegaStone(id)) {
                return name + ": Mega Evolution is banned";
            }
            if (bans.contains("gimmick:zmove") && isZCrystal(id)) {
                return name + ": Z-Moves are banned";
            }
        }
        // Mega forms are rejected even without a held stone.
        if (bans.contains("gimmick:mega")
                && (form.startsWith("mega")
                        || mon.getAspects().stream().anyMatch(a -> a.toLowerCase().startsWith("mega")))) {
            return name + ": Mega forms are banned";
        }
        return null;
    }

    /**
     * Ban keys for a held item's custom model data and custom data components; custom data
     * is keyed by a hash of its contents as `item:id#nbt<hash>`. Empty stacks and items
     * without these components yield no keys.
     */
    public static List<String> componentKeys(class_1799 st) {
        List<String> out = new ArrayList<>();
        if (st.method_7960()) return out;
        String id = class_7923.field_41178.method_10221(st.method_7909()).toString();
        var cmd = st.method_57824(class_9334.field_49637);
        // The key has the form "item:<id>#cmd<value>", so only that model variant of the item is
        // matched.
        if (cmd != null) out.add("item:" + id + "#cmd" + cmd.comp_2382());
        var cd = st.method_57824(class_9334.field_49628);
        if (cd != null && !cd.method_57458()) {
            // The key is built from the data's text form, so any change in that text gives a
            // different key.
            out.add("item:" + id + "#nbt" + Integer.toHexString(cd.method_57461().toString().hashCode()));
        }
        return out;
    }

    /** Heuristic: mega stones contain "mega" or end in "...ite" (Charizardite, Gardevoirite, …). */
    public static boolean isMegaStone(class_2960 id) {
        String p = id.method_12832();
        if (p.equals("eviolite")) return false; // the classic false positive ("eviol-ite")
        if (id.method_12836().equals("minecraft")) return false; // vanilla items are never mega stones
        // && binds tighter than ||. The regex accepts an optional suffix after "ite", so both
        // "gardevoirite" and "charizardite_x" match.
        return p.contains("mega") || p.contains("_stone") && p.contains("mega") || p.matches(".*ite(_?[a-z])?");
    }

    public static boolean isZCrystal(class_2960 id) {
        String p = id.method_12832();
        // Both "normalium_z" and "normaliumz" style ids are accepted.
        return p.endsWith("iumz") || p.contains("z_crystal") || p.endsWith("_z") || p.contains("zcrystal");
    }

    /** Clauses implied by the ban list that aren't in the built-in clause set. */
    public static void addClauses(Set<String> rules) {
        if (RankedData.bans().contains("gimmick:tera")) rules.add("Terastal Clause");
        if (RankedData.bans().contains("gimmick:dynamax")) rules.add("Dynamax Clause");
    }
}
