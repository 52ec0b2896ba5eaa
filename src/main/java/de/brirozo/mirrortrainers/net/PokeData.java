package de.brirozo.mirrortrainers.net;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import de.brirozo.mirrortrainers.gym.GymTypes;

import java.util.Locale;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_7923;

/** Builds NBT snapshots of Pokémon. */
public final class PokeData {
	private PokeData() {}

	/** Like {@link #of(Pokemon)} but with the level forced to {@code forcedLevel} (>0).
	 *  The snapshot is taken from a level-adjusted effected copy and keeps the
	 *  original UUID; if that copy can't be made, the unchanged snapshot is returned. */
	public static class_2487 of(Pokemon mon, int forcedLevel) {
		// A forcedLevel of zero or below, or one equal to the current level, skips the copy and
		// snapshots the Pokémon directly.
		if (forcedLevel > 0 && mon.getLevel() != forcedLevel) {
			try {
				// The level is set on a copy, so the passed Pokémon keeps its own level.
				Pokemon eff = BattlePokemon.Companion.safeCopyOf(mon).getEffectedPokemon();
				eff.setLevel(forcedLevel);
				class_2487 lvl = of(eff);
				// Resets Id to the original UUID, so this snapshot has the same Id as of(mon)
				// would.
				lvl.method_10582("Id", mon.getUuid().toString());
				return lvl;
			} catch (Throwable t) { /* effected path unavailable -> true snapshot */ }
		}
		// Reached when no level change is needed or when any step of the copy path throws.
		return of(mon);
	}

	/** A display name that is still a raw translation key like
	 *  "cobblemon.species.charizard.name" is replaced by the capitalised species path. */
	public static String nameOf(Pokemon mon) {
		String n = mon.getDisplayName(false).getString();
		// Only a single space-free token shaped like "<x>.species.<y>.name" counts as unresolved;
		// any other name is returned unchanged.
		if (n.indexOf(' ') < 0 && n.matches("[A-Za-z0-9_.\\-]+\\.species\\.[A-Za-z0-9_.\\-]+\\.name")) {
			String path = mon.getSpecies().getResourceIdentifier().method_12832(); // getPath()
			String low = path.toLowerCase(Locale.ROOT);
			// A path "ashgreninja" gives "Ash Greninja"; a bare "ash" falls through to "Ash".
			if (low.startsWith("ash") && low.length() > 3) return "Ash " + cap(low.substring(3));
			return cap(low);
		}
		return n;
	}

	private static String cap(String s) {
		// Upper-cases only the first character; an empty string is returned as is.
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Full snapshot. Stats are stored in the fixed order HP, Atk, Def, SpA, SpD, Spe.
	 */
	public static class_2487 of(Pokemon mon) {
		class_2487 c = new class_2487();
		c.method_10582("Id", mon.getUuid().toString());
		c.method_10582("Name", nameOf(mon));
		c.method_10582("Species", mon.getSpecies().getResourceIdentifier().toString());
		c.method_10582("Form", mon.getForm().getName());
		class_2499 asp = new class_2499();
		for (String aspect : mon.getAspects()) asp.add(class_2519.method_23256(aspect));
		c.method_10566("Asp", asp);
		c.method_10569("Level", mon.getLevel());
		c.method_10556("Shiny", mon.getShiny());
		c.method_10582("Gender", mon.getGender().name());
		c.method_10582("Nature", mon.getNature().getDisplayName());
		c.method_10582("Ability", mon.getAbility().getDisplayName());

		class_1799 held = mon.heldItem();
		// An empty stack writes "" to both Held and HeldId.
		c.method_10582("Held", held.method_7960() ? "" : held.method_7964().getString()); // translated
		// registry id of the held item
		c.method_10582("HeldId", held.method_7960() ? "" : class_7923.field_41178.method_10221(held.method_7909()).toString());
		c.method_10582("Types", String.join(",", GymTypes.typesOf(mon)));

		class_2499 moves = new class_2499();
		for (Move m : mon.getMoveSet().getMoves()) {
			class_2487 mc = new class_2487();
			mc.method_10582("Name", m.getDisplayName().getString());
			mc.method_10582("Id", m.getName()); // move id
			// Locale.ROOT keeps the lowercase type name independent of the default locale.
			mc.method_10582("Type", m.getType().getName().toLowerCase(Locale.ROOT));
			moves.add(mc);
		}
		c.method_10566("Moves", moves);
		// HP Atk Def SpA SpD Spe
		c.method_10539("Stats", new int[] {
			mon.getMaxHealth(),
			mon.getAttack(), mon.getDefence(), mon.getSpecialAttack(),
			mon.getSpecialDefence(), mon.getSpeed()
		});
		return c;
	}

	/** Lightweight snapshot: name/species/aspects/level/shiny/held. No stats,
	 *  moves or ability. */
	public static class_2487 brief(Pokemon mon) {
		// Unlike of(), this writes no Id.
		class_2487 c = new class_2487();
		c.method_10582("Name", nameOf(mon));
		c.method_10582("Species", mon.getSpecies().getResourceIdentifier().toString());
		class_2499 asp = new class_2499();
		for (String a : mon.getAspects()) asp.add(class_2519.method_23256(a));
		c.method_10566("Asp", asp);
		c.method_10569("Level", mon.getLevel());
		c.method_10556("Shiny", mon.getShiny());
		class_1799 held = mon.heldItem();
		c.method_10582("Held", held.method_7960() ? "" : held.method_7964().getString());
		return c;
	}
}
