/*
 * Copies a player's party into an NBT list of at most six Pokemon, saving each Pokemon as a clone.
 * It rebuilds healed Pokemon from such a list, with or without held items. It also renders the
 * list as text lines and counts the entries of a stored team. Copying and loading skip any entry
 * that throws, so one bad Pokemon never aborts the rest.
 */
package de.brirozo.mirrortrainers.clone;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;

import de.brirozo.mirrortrainers.MirrorTrainers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3222;
import net.minecraft.class_5455;

/**
 * Team copies stored as NBT. The player's party is never touched.
 */
public final class TeamSnapshot {
    private TeamSnapshot() {}

    /** Copies the party of a player. */
    public static class_2499 copyParty(class_3222 player) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        // The world's registry access is passed along because cloning and saving Pokemon both take
        // it.
        return copyStore(party, player.method_37908().method_30349());
    }

    /** Copies up to six Pokemon of a party store. */
    public static class_2499 copyStore(PartyStore store, class_5455 reg) {
        class_2499 list = new class_2499();
        // A missing store gives an empty list instead of failing.
        if (store == null) {
            return list;
        }
        for (Pokemon p : store) {
            if (p == null) {
                continue;
            }
            try {
                // The stored data comes from a clone of the Pokemon, so the party's own objects
                // are only read.
                Pokemon copy = p.clone(true, reg);
                list.add(copy.saveToNBT(reg, new class_2487()));
            } catch (Exception e) {
                MirrorTrainers.LOGGER.warn("Could not copy a Pokemon, skipping it", e);
            }
            // This cap is checked after adding, so the loop stops right after the sixth saved
            // entry. Skipped nulls and failed copies do not count toward it.
            if (list.size() >= 6) {
                break;
            }
        }
        return list;
    }

    /**
     * Builds bot Pokemon from a snapshot. Healed.
     * @param keepHeldItems false = held items are stripped.
     */
    public static List<Pokemon> load(class_2499 list, class_5455 reg, boolean keepHeldItems) {
        List<Pokemon> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        // The limit counts loaded Pokemon, not entries. With eight entries where the second fails,
        // entries 1 and 3 to 7 are loaded.
        for (int i = 0; i < list.size() && out.size() < 6; i++) {
            try {
                Pokemon p = new Pokemon().loadFromNBT(reg, list.method_10602(i));
                // When items are not kept, any non-empty held item is swapped for the field_8037
                // stack.
                if (!keepHeldItems && !p.heldItem().method_7960()) {
                    p.swapHeldItem(class_1799.field_8037, false, false);
                }
                // Healing happens on every load, so battles always start at full health whatever
                // state the copy was saved in.
                p.heal();
                out.add(p);
            } catch (Exception e) {
                MirrorTrainers.LOGGER.warn("Could not load a Pokemon from snapshot, skipping it", e);
            }
        }
        return out;
    }

    /** One line per Pokemon: name, level, shiny star and held item. */
    public static List<String> describe(class_2499 list, class_5455 reg) {
        List<String> lines = new ArrayList<>();
        // Held items are kept here so the item suffix can be shown. Entries that fail to load are
        // left out of the description.
        for (Pokemon p : load(list, reg, true)) {
            StringBuilder b = new StringBuilder();
            b.append(p.getDisplayName(false).getString()).append(" Lv.").append(p.getLevel());
            if (p.getShiny()) {
                b.append(" \u2605");
            }
            class_1799 held = p.heldItem();
            if (!held.method_7960()) {
                b.append(" @ ").append(held.method_7964().getString());
            }
            lines.add(b.toString());
        }
        return lines;
    }

    // size of the "Team" list (tag type 9) of compounds (tag type 10)
    public static int count(class_2487 data) {
        // A null compound or one without the Team list returns 0.
        return data != null && data.method_10573("Team", 9) ? data.method_10554("Team", 10).size() : 0;
    }
}
