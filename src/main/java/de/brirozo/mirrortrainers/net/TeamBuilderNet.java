/*
 * Serves the server side of a team-building screen: each request arrives through handle as an
 * action string plus a tag of data, and each reply goes back to the same player as a typed payload
 * through send. Saved teams live in one file per player and pass through cleanTeam and cleanMember
 * both on save and when shared, so stored and shared teams stay within fixed size and value
 * limits. Catalog, species details and owned-Pokémon replies are built fresh from the game data on
 * each request. Shared teams wait in an in-memory inbox per target player until accepted, declined
 * or expired, and are gone after a restart.
 */
package de.brirozo.mirrortrainers.net;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import de.brirozo.mirrortrainers.MirrorTrainers;
import de.brirozo.mirrortrainers.dummy.DummyManager;
import de.brirozo.mirrortrainers.gym.GymManager;
import de.brirozo.mirrortrainers.ranked.RankedConfig;
import de.brirozo.mirrortrainers.ranked.RankedData;
import de.brirozo.mirrortrainers.util.FusionSupport;
import de.brirozo.mirrortrainers.util.SpeciesCatalog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_7923;

/**
 * Server side of the Team Builder: saved teams, the species/move catalog,
 * species details, the player's owned Pokémon and team sharing between players.
 */
public final class TeamBuilderNet {

	/**
	 * Saved teams per player; save keeps only the first eight, and acceptOffer refuses a new team
	 * once eight are stored.
	 */
	private static final int MAX_TEAMS = 8;
	private static final int MAX_MEMBERS = 6;
	/**
	 * Upper bound on entries in one tb_own reply.
	 */
	private static final int MAX_OWN = 250;

	private TeamBuilderNet() {}

	/**
	 * Entry point for every Team Builder action; the builder module switch is checked before any
	 * action, so a disabled builder answers each request with a message and does nothing else.
	 */
	public static void handle(class_3222 player, String action, class_2487 data) {
		if (!ModulesNet.builderOn(player)) {
			player.method_7353(
					class_2561.method_43471("mirrortrainers.msg.tb_off").method_27692(class_124.field_1061),
					true);
			return;
		}
		try {
			switch (action) {
				case "tb_open" -> sendHome(player);
				// Catalog and owned lists are the large replies, so only these two pass through
				// the one-second throttle; a throttled request is dropped without any reply.
				case "tb_catalog" -> { if (throttle(player, "cat")) sendCatalog(player); }
				case "tb_info" -> sendInfo(player, data.method_10558("Species"));
				case "tb_own" -> { if (throttle(player, "own")) sendOwn(player); }
				case "tb_save" -> save(player, data.method_10554("Teams", 10));
				case "tb_players" -> sendPlayers(player);
				case "tb_share" -> share(player, data.method_10558("Target"), data.method_10562("Team"));
				case "tb_inbox" -> sendInbox(player);
				case "tb_inbox_accept" -> acceptOffer(player, data.method_10537("Id"));
				case "tb_inbox_decline" -> declineOffer(player, data.method_10537("Id"));
				// Both dummy actions are handed on unchanged to DummyManager with the same data.
				case "tb_dummy_get", "tb_dummy_save" -> DummyManager.handle(player, action, data);
				// Unknown actions are ignored silently.
				default -> {}
			}
		} catch (Throwable t) {
			MirrorTrainers.LOGGER.warn("Team Builder request {} failed", action, t);
		}
	}

	// === Throttle: big payloads get a one-second cooldown per player ===

	private static final Map<String, Long> LAST_BIG = new LinkedHashMap<>();

	/**
	 * Returns true and records the time when the player's last request of this kind is at least
	 * 1000 ms old, or when there was none; otherwise false and the stored time is left alone, so a
	 * held-down request gets through once per second.
	 */
	private static boolean throttle(class_3222 player, String kind) {
		long now = System.currentTimeMillis();
		// The key joins the player UUID and the kind, so "cat" and "own" are throttled separately
		// per player.
		String key = player.method_5667() + kind;
		Long last = LAST_BIG.get(key);
		if (last != null && now - last < 1000L) {
			return false;
		}
		// Above 800 keys the whole map is dropped, bounding memory; this resets every player's
		// cooldown at once.
		if (LAST_BIG.size() > 800) {
			LAST_BIG.clear();
		}
		LAST_BIG.put(key, now);
		return true;
	}

	private static void send(class_3222 player, String type, class_2487 nbt) {
		ServerPlayNetworking.send(player, new DataPayload(type, nbt));
	}

	// === Team storage (one server-side file per player) ===

	private static Path file(class_3222 player) {
		return player.method_5682().method_27050(class_5218.field_24188)
				.resolve("mirrortrainers_teams")
				.resolve(player.method_5667() + ".dat");
	}

	/**
	 * Reads the player's saved team list; a missing file or a read failure both yield an empty
	 * list, so callers never get null.
	 */
	private static class_2499 load(class_3222 player) {
		try {
			Path file = file(player);
			if (Files.exists(file)) {
				return class_2507.method_30613(file, class_2505.method_53898()).method_10554("Teams", 10);
			}
		} catch (Exception e) {
			MirrorTrainers.LOGGER.warn("Could not read Team Builder data of {}", player.method_7334().getName(), e);
		}
		return new class_2499();
	}

	/**
	 * Stores up to MAX_TEAMS cleaned teams and echoes the cleaned list back as tb_saved, so the
	 * client always sees exactly what the server kept; the echo is sent even when the write failed
	 * and was only logged.
	 */
	private static void save(class_3222 player, class_2499 teams) {
		class_2499 clean = new class_2499();
		for (int i = 0; i < teams.size() && i < MAX_TEAMS; i++) {
			clean.add(cleanTeam(teams.method_10602(i)));
		}
		try {
			Path file = file(player);
			Files.createDirectories(file.getParent());
			class_2487 nbt = new class_2487();
			nbt.method_10566("Teams", clean);
			// Write to a temp file, then swap it in, so a crash mid-write
			// cannot truncate the team save.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			class_2507.method_30614(nbt, tmp);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			MirrorTrainers.LOGGER.warn("Could not save Team Builder data of {}", player.method_7334().getName(), e);
		}
		class_2487 echo = new class_2487();
		echo.method_10566("Teams", clean);
		send(player, "tb_saved", echo);
	}

	/**
	 * Rebuilds a team from only the known keys: name cut to 24 characters, mode normalised, and at
	 * most MAX_MEMBERS members, each passed through cleanMember; any other keys in the input are
	 * dropped.
	 */
	public static class_2487 cleanTeam(class_2487 t) {
		class_2487 out = new class_2487();
		out.method_10582("Name", clip(t.method_10558("Name"), 24));
		// Team mode: singles, doubles or free; anything else becomes singles.
		String mode = t.method_10558("Mode");
		// Example: "doubles" stays, "free" stays, while "Doubles", "" or "triples" all become
		// "singles", since the comparison is exact.
		out.method_10582("Mode", "doubles".equals(mode) ? "doubles" : "free".equals(mode) ? "free" : "singles");
		class_2499 mons = new class_2499();
		class_2499 src = t.method_10554("Mons", 10);
		for (int i = 0; i < src.size() && i < MAX_MEMBERS; i++) {
			mons.add(cleanMember(src.method_10602(i)));
		}
		out.method_10566("Mons", mons);
		return out;
	}

	/**
	 * Null becomes an empty string; longer strings are cut to the first max characters, so
	 * clip("Garchomp", 4) gives "Garc".
	 */
	private static String clip(String s, int max) {
		if (s == null) return "";
		return s.length() > max ? s.substring(0, max) : s;
	}

	/**
	 * Copies one member with every string cut to its own length limit, level held to 1..100,
	 * gender-free flags copied, and Org reduced to "own" or "wish"; unknown keys are not carried
	 * over.
	 */
	public static class_2487 cleanMember(class_2487 m) {
		class_2487 c = new class_2487();
		c.method_10582("Sp", clip(m.method_10558("Sp"), 120));
		class_2499 asp = new class_2499();
		// Up to eight aspect strings of 40 characters each are kept, read as a list with element
		// type 8.
		class_2499 srcAsp = m.method_10554("Asp", 8);
		for (int i = 0; i < srcAsp.size() && i < 8; i++) {
			asp.add(class_2519.method_23256(clip(srcAsp.method_10608(i), 40)));
		}
		c.method_10566("Asp", asp);
		// The AltFus flag is only kept for owned members.
		if (m.method_10577("AltFus") && "own".equals(m.method_10558("Org"))) {
			c.method_10556("AltFus", true);
		}
		c.method_10582("Form", clip(m.method_10558("Form"), 40));
		c.method_10582("BForm", clip(m.method_10558("BForm"), 40));
		// A level of 0 becomes 1 and 150 becomes 100.
		c.method_10569("Lv", Math.max(1, Math.min(100, m.method_10550("Lv"))));
		c.method_10582("Nat", clip(m.method_10558("Nat"), 20));
		c.method_10582("Ab", clip(m.method_10558("Ab"), 40));
		c.method_10582("Item", clip(m.method_10558("Item"), 80));
		c.method_10582("Gen", clip(m.method_10558("Gen"), 12));
		c.method_10556("Shiny", m.method_10577("Shiny"));
		c.method_10582("Org", "own".equals(m.method_10558("Org")) ? "own" : "wish");
		c.method_10582("Sig", clip(m.method_10558("Sig"), 600));
		class_2499 mv = new class_2499();
		class_2499 srcMv = m.method_10554("Mv", 8);
		// Only the first four moves are kept.
		for (int i = 0; i < srcMv.size() && i < 4; i++) {
			mv.add(class_2519.method_23256(clip(srcMv.method_10608(i), 40)));
		}
		c.method_10566("Mv", mv);
		// EVs: clamp per stat and total to the 510 cap; IVs clamp to 0-31.
		int[] ev = m.method_10561("Ev");
		int[] iv = m.method_10561("Iv");
		int[] outEv = new int[6];
		int[] outIv = new int[6];
		// Stats are filled in order and total counts what earlier stats used, so later stats lose
		// out first. Example: EVs 252, 252, 252, 0, 0, 0 keep 252 and 252, the third is cut to 510
		// - 504 = 6, and the rest stay 0.
		int total = 0;
		for (int i = 0; i < 6; i++) {
			int e = i < ev.length ? Math.max(0, Math.min(252, ev[i])) : 0;
			if (total + e > 510) e = Math.max(0, 510 - total);
			outEv[i] = e;
			total += e;
			// A missing IV slot defaults to 31, while a missing EV slot defaults to 0.
			outIv[i] = i < iv.length ? Math.max(0, Math.min(31, iv[i])) : 31;
		}
		c.method_10539("Ev", outEv);
		c.method_10539("Iv", outIv);
		return c;
	}

	/**
	 * Sends everything the opening screen needs at once: stored teams, banned ids, team sizes,
	 * fusion switches and the number of pending inbox offers.
	 */
	private static void sendHome(class_3222 player) {
		class_2487 out = new class_2487();
		out.method_10566("Teams", load(player));
		class_2499 bans = new class_2499();
		for (var id : RankedData.bans()) {
			bans.add(class_2519.method_23256(id));
		}
		out.method_10566("Bans", bans);
		out.method_10569("SinglesSize", RankedConfig.get().singlesTeamSize);
		out.method_10569("DoublesSize", RankedConfig.get().doublesTeamSize);
		out.method_10556("Fusion", RankedConfig.get().fusionmonEnabled);
		out.method_10569("FusionBonus", FusionSupport.statBonus());
		// offersOf also drops expired offers before they are counted.
		out.method_10569("Inbox", offersOf(player.method_5667()).size());
		send(player, "tb_home", out);
	}

	/**
	 * Sends every species and every move with the fields the client uses for browsing and
	 * filtering.
	 */
	private static void sendCatalog(class_3222 player) {
		class_2499 spList = new class_2499();
		for (Species species : SpeciesCatalog.all()) {
			// A species that throws while being read is left out of the list rather than aborting
			// the whole catalog.
			try {
				class_2487 s = new class_2487();
				s.method_10582("Id", species.getResourceIdentifier().toString());
				s.method_10582("Name", species.getName());
				s.method_10569("Dex", species.getNationalPokedexNumber());
				String types = lower(species.getPrimaryType().getName())
						+ (species.getSecondaryType() == null ? "" : "," + lower(species.getSecondaryType().getName()));
				s.method_10582("T", types);
				s.method_10539("B", base(species.getBaseStats()));
				spList.add(s);
			} catch (Throwable ignored) {}
		}
		class_2499 moveList = new class_2499();
		for (MoveTemplate move : Moves.all()) {
			class_2487 m = new class_2487();
			m.method_10582("Id", move.getName());
			m.method_10582("Name", move.getDisplayName().getString());
			m.method_10582("Type", lower(move.getElementalType().getName()));
			m.method_10582("Cat", move.getDamageCategory().getName().toLowerCase(Locale.ROOT));
			// Power is truncated to an int, while accuracy is rounded, so an accuracy of 99.6
			// becomes 100.
			m.method_10569("Pow", (int) move.getPower());
			m.method_10569("Acc", (int) Math.round(move.getAccuracy()));
			m.method_10569("PP", move.getPp());
			m.method_10569("Pri", move.getPriority());
			// Only moves with a raised crit ratio carry it.
			if (move.getCritRatio() > 1.0) {
				m.method_10569("Crit", (int) Math.round(move.getCritRatio()));
			}
			moveList.add(m);
		}
		class_2487 out = new class_2487();
		out.method_10566("Species", spList);
		out.method_10566("Moves", moveList);
		send(player, "tb_catalog", out);
	}

	private static String lower(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns base stats as six ints in HP, Atk, Def, SpA, SpD, Spe order; a null map gives all
	 * zeros, and a stat missing from the map gives 0 in its slot.
	 */
	private static int[] base(Map<Stat, Integer> map) {
		Stats[] order = {Stats.HP, Stats.ATTACK, Stats.DEFENCE,
				Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED};
		int[] out = new int[6];
		if (map == null) return out;
		for (int i = 0; i < 6; i++) {
			Integer v = map.get(order[i]);
			out[i] = v == null ? 0 : v;
		}
		return out;
	}

	// === Species description: forms (with own stats and types) + move list ===

	private static Object call0(Object target, String... methods) {
		// Invokes the first of the given no-argument public methods that exists and succeeds,
		// returning its result; a null target, or every name failing, gives null. A method that
		// exists and returns null ends the search with null.
		if (target == null) return null;
		for (String m : methods) {
			try {
				return target.getClass().getMethod(m).invoke(target);
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	/**
	 * Turns underscores and hyphens into spaces, trims, and uppercases the first letter, so
	 * "red_striped" gives "Red striped"; an input that is empty after trimming is returned
	 * unchanged.
	 */
	private static String cap(String s) {
		String x = s.replace('_', ' ').replace('-', ' ').trim();
		return x.isEmpty() ? s : Character.toUpperCase(x.charAt(0)) + x.substring(1);
	}

	/**
	 * (display, aspect, feature) triples for aspects of the species' features that
	 * the known forms don't carry yet. The feature providers are read reflectively:
	 * {@code getChoices()} with the {{choice}} format, else the first of
	 * {@code getKeys()}. Fusion and shiny aspects are left out.
	 */
	private static List<String[]> aspectForms(Species species, List<FormData> known) {
		List<String[]> out = new ArrayList<>();
		try {
			// Aspects of the known forms are collected first, so features that only repeat an
			// existing form add nothing.
			Set<String> have = new HashSet<>();
			for (FormData f : known) have.addAll(f.getAspects());
			Class<?> clazz = Class.forName("com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures");
			Object instance = clazz.getField("INSTANCE").get(null);
			Map<String, Object> providers = new LinkedHashMap<>();
			// Names come from the species' own feature list and then from the assignment registry;
			// the linked set keeps that order and drops repeats.
			Set<String> names = new LinkedHashSet<>();
			Object own = call0(species, "getFeatures");
			if (own instanceof Iterable<?> it) for (Object fn : it) names.add(String.valueOf(fn));
			try {
				// Feature assignments are looked up reflectively as well.
				Class<?> asg = Class.forName("com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatureAssignments");
				Object ai = asg.getField("INSTANCE").get(null);
				Object assigned = asg.getMethod("getFeatures", Species.class).invoke(ai, species);
				if (assigned instanceof Iterable<?> it) for (Object fn : it) names.add(String.valueOf(fn));
			} catch (Throwable ignored) {}
			for (String name : names) {
				try {
					// Names the registry does not resolve are dropped, so only known providers are
					// examined below.
					Object p = clazz.getMethod("getFeature", String.class).invoke(instance, name);
					if (p != null) providers.put(name, p);
				} catch (Throwable ignored) {}
			}
			for (var e : providers.entrySet()) {
				Object p = e.getValue();
				// Skip providers that explicitly say they are no aspect.
				Object isA = call0(p, "isAspect", "getIsAspect");
				// A missing or non-boolean answer counts as an aspect; only an explicit false
				// skips.
				if (isA instanceof Boolean b && !b) continue;
				String fmt = call0(p, "getAspectFormat") instanceof String s ? s : null;
				Object choices = call0(p, "getChoices");
				Object keys = call0(p, "getKeys");
				if (choices instanceof Iterable<?> cit) {
					List<String> list = new ArrayList<>();
					for (Object c : cit) list.add(String.valueOf(c));
					// Choice lists are only used with a format and between 1 and 12 choices; a
					// format "x-{{choice}}" with choices "a" and "b" yields aspects "x-a" and
					// "x-b", each displayed as the capitalised choice.
					if (!list.isEmpty() && list.size() <= 12 && fmt != null) {
						for (String c : list) {
							String asp = fmt.replace("{{choice}}", c);
							if (!asp.isEmpty() && !asp.startsWith("fusionmon") && !have.contains(asp)) {
								have.add(asp);
								out.add(new String[]{cap(c), asp, e.getKey()});
							}
						}
					}
				} else if (keys instanceof Iterable<?> kit) {
					String key = null;
					// Only the first key is used; a provider with no keys is skipped.
					for (Object k : kit) { key = String.valueOf(k); break; }
					if (key == null) continue;
					// Without a placeholder in the format the key itself is the aspect; otherwise
					// both placeholders are replaced by the key.
					String asp = fmt == null || !fmt.contains("{{") ? key : fmt.replace("{{choice}}", key).replace("{{key}}", key);
					if (!asp.isEmpty() && !asp.startsWith("fusionmon") && !asp.equals("shiny") && !have.contains(asp)) {
						have.add(asp);
						out.add(new String[]{cap(key), asp, e.getKey()});
					}
				}
			}
		} catch (Throwable ignored) {
			// Reflection failures just yield no extra forms.
		}
		return out;
	}

	/**
	 * Answers a species detail request with up to 40 real forms plus derived aspect forms; an
	 * unknown or malformed id gets no reply at all.
	 */
	private static void sendInfo(class_3222 player, String speciesId) {
		Species species = null;
		try {
			species = PokemonSpecies.getByIdentifier(class_2960.method_60654(speciesId));
		} catch (Exception ignored) {
		}
		if (species == null) {
			return;
		}
		// The standard form first, then every other form once.
		List<FormData> forms = new ArrayList<>();
		// Form order matters: the client and the aspect copies below both treat entry 0 as the
		// base form.
		forms.add(species.getStandardForm());
		for (FormData f : species.getForms()) {
			// Repeats are detected with equals, so a standard form also listed among the forms
			// appears once.
			if (!forms.contains(f)) {
				forms.add(f);
			}
		}
		class_2499 fl = new class_2499();
		for (int i = 0; i < forms.size() && i < 40; i++) {
			FormData fd = forms.get(i);
			class_2487 f = new class_2487();
			f.method_10582("Name", fd.getName());
			// Battle-only flag, read reflectively; false where getBattleOnly is missing.
			boolean bo = false;
			try {
				bo = Boolean.TRUE.equals(fd.getClass().getMethod("getBattleOnly").invoke(fd));
			} catch (Throwable ignored) {
			}
			f.method_10556("BO", bo);
			class_2499 asp = new class_2499();
			for (String a : fd.getAspects()) {
				asp.add(class_2519.method_23256(a));
			}
			f.method_10566("Asp", asp);
			String types = lower(fd.getPrimaryType().getName())
					+ (fd.getSecondaryType() == null ? "" : "," + lower(fd.getSecondaryType().getName()));
			f.method_10582("T", types);
			// A form with an empty stat map falls back to the species base stats.
			Map<Stat, Integer> stats = fd.getBaseStats();
			f.method_10539("B", base(stats == null || stats.isEmpty() ? species.getBaseStats() : stats));
			// Possible abilities, hidden ones flagged; falls back to the species pool.
			class_2499 ab = new class_2499();
			Set<String> seen = new LinkedHashSet<>();
			AbilityPool pool = fd.getAbilities();
			// A form without its own abilities shows the species pool instead.
			if (pool == null || pool.isEmpty()) {
				pool = species.getAbilities();
			}
			for (PotentialAbility pa : pool) {
				AbilityTemplate t = pa.getTemplate();
				// Each ability name is listed once even when the pool holds it under several
				// priorities.
				if (!seen.add(t.getName())) {
					continue;
				}
				class_2487 e = new class_2487();
				e.method_10582("Id", t.getName());
				e.method_10582("Name", t.getDisplayName());
				e.method_10582("Desc", t.getDescription());
				// LOW or LOWEST priority is what marks an ability as hidden here.
				e.method_10556("Hid", pa.getPriority() == Priority.LOW
						|| pa.getPriority() == Priority.LOWEST);
				ab.add(e);
			}
			f.method_10566("Ab", ab);
			// Legal moves of the form, else of the species.
			Learnset learnset = fd.getMoves();
			Set<MoveTemplate> movesList = learnset == null ? Set.of() : learnset.getAllLegalMoves();
			// An empty legal move set, including a missing learnset, falls back to the species'
			// full legal move set.
			if (movesList.isEmpty()) {
				movesList = species.getMoves().getAllLegalMoves();
			}
			class_2499 moveNames = new class_2499();
			for (MoveTemplate t : movesList) {
				moveNames.add(class_2519.method_23256(t.getName()));
			}
			f.method_10566("Mv", moveNames);
			fl.add(f);
		}
		// Aspect forms: copies of the base form with a single aspect. A name clash
		// gets the feature name appended; a still clashing name is skipped.
		// At most 60 entries in total.
		if (fl.size() > 0 && fl.method_10534(0) instanceof class_2487 baseForm) {
			Set<String> have = new HashSet<>();
			for (int i = 0; i < fl.size(); i++) {
				if (fl.method_10534(i) instanceof class_2487 e) have.add(lower(e.method_10558("Name")));
			}
			for (String[] ap : aspectForms(species, forms)) {
				// The 60 limit counts the real forms too, so with 40 forms at most 20 aspect forms
				// are added.
				if (fl.size() >= 60) break;
				String disp = ap[0];
				// Names compare lower-cased. Example: if a form "Alpha" exists, an aspect
				// displayed "Alpha" from feature "f" becomes "Alpha (f)", and a second clash on
				// that name is dropped.
				if (!have.add(lower(disp))) disp = disp + " (" + ap[2] + ")";
				if (!have.add(lower(disp))) continue;
				class_2487 e = baseForm.method_10553();
				e.method_10582("Name", disp);
				e.method_10556("BO", false);
				class_2499 asp = new class_2499();
				asp.add(class_2519.method_23256(ap[1]));
				e.method_10566("Asp", asp);
				fl.add(e);
			}
		}
		class_2487 out = new class_2487();
		out.method_10582("Species", speciesId);
		out.method_10566("Forms", fl);
		send(player, "tb_info", out);
	}

	// === Owned Pokémon ===

	private static void sendOwn(class_3222 player) {
		Map<UUID, String> from = new LinkedHashMap<>();
		Map<UUID, Pokemon> map = GymManager.ownedPokemon(player, from);
		class_2499 out = new class_2499();
		for (Map.Entry<UUID, Pokemon> entry : map.entrySet()) {
			// The cap counts entries written, so skipped fusions do not use up any of the 250
			// slots.
			if (out.size() >= MAX_OWN) {
				break;
			}
			Pokemon pokemon = entry.getValue();
			class_2487 m = new class_2487();
			String spId = pokemon.getSpecies().getResourceIdentifier().toString();
			// Fusions are skipped while disabled; otherwise encoded as
			// "fusion|<part>|<part>".
			if (FusionSupport.isFusion(pokemon)) {
				if (!RankedConfig.get().fusionmonEnabled) {
					continue;
				}
				String[] fusionParts = FusionSupport.parts(pokemon);
				// When the fusion parts cannot be read the plain species id is kept.
				if (fusionParts != null) {
					spId = "fusion|" + fusionParts[0] + "|" + fusionParts[1];
				}
			}
			m.method_10582("Sp", spId);
			class_2499 asp = new class_2499();
			// The altfusion_fused aspect, forced or active, marks the member as
			// AltFus and is always listed among its aspects.
			boolean culturesFusion = false;
			try {
				// Either source of the aspect counts; a failure while reading aspects leaves the
				// flag false instead of aborting the whole list.
				culturesFusion = pokemon.getForcedAspects().contains("altfusion_fused")
						|| pokemon.getAspects().contains("altfusion_fused");
			} catch (Throwable ignored) {
			}
			for (String aspect : pokemon.getAspects()) {
				asp.add(class_2519.method_23256(aspect));
			}
			// A forced-only aspect is added once so the list never holds it twice.
			if (culturesFusion && !pokemon.getAspects().contains("altfusion_fused")) {
				asp.add(class_2519.method_23256("altfusion_fused"));
			}
			m.method_10566("Asp", asp);
			if (culturesFusion) {
				m.method_10556("AltFus", true);
			}
			m.method_10582("Form", pokemon.getForm().getName());
			if (spId.startsWith("fusion|")) {
				m.method_10582("BForm", FusionSupport.bodyForm(pokemon));
			}
			m.method_10582("Name", PokeData.nameOf(pokemon));
			m.method_10569("Lv", pokemon.getLevel());
			m.method_10582("Nat", pokemon.getNature().getName().method_12832());
			m.method_10582("Ab", pokemon.getAbility().getName());
			class_1799 held = pokemon.heldItem();
			// An empty held stack gives an empty item string; otherwise the item's registry id is
			// written.
			m.method_10582("Item", held.method_7960() ? ""
					: class_7923.field_41178.method_10221(held.method_7909()).toString());
			// Gender is sent as the enum constant name.
			m.method_10582("Gen", pokemon.getGender().name());
			m.method_10556("Shiny", pokemon.getShiny());
			// Org "own" marks a member built from an owned Pokémon; "Where" is
			// what ownedPokemon reported for it.
			m.method_10582("Org", "own");
			m.method_10582("Where", from.getOrDefault(entry.getKey(), ""));
			class_2499 mv = new class_2499();
			for (Move move : pokemon.getMoveSet().getMoves()) {
				mv.add(class_2519.method_23256(move.getName()));
			}
			m.method_10566("Mv", mv);
			// EVs and IVs in HP, Atk, Def, SpA, SpD, Spe order.
			Stats[] order = {Stats.HP, Stats.ATTACK, Stats.DEFENCE,
					Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED};
			int[] ev = new int[6];
			int[] iv = new int[6];
			for (int i = 0; i < 6; i++) {
				ev[i] = pokemon.getEvs().getOrDefault(order[i]);
				iv[i] = pokemon.getIvs().getOrDefault(order[i]);
			}
			m.method_10539("Ev", ev);
			m.method_10539("Iv", iv);
			out.add(m);
		}
		class_2487 outer = new class_2487();
		outer.method_10566("Own", out);
		send(player, "tb_own", outer);
	}

	// === Team sharing: one open offer per sender and team name, 30-minute TTL ===

	private static final int MAX_OFFERS = 6;
	/**
	 * Offers older than 30 minutes are dropped lazily whenever offersOf reads that inbox.
	 */
	private static final long OFFER_TTL_MS = 30L * 60 * 1000;
	/**
	 * Minimum time between two successful shares by the same sender.
	 */
	private static final long SHARE_GAP_MS = 3000L;

	/**
	 * One pending shared team; at is set at construction and is what expiry and the age shown in
	 * the inbox are measured from.
	 */
	private static final class Offer {
		final long id;
		final UUID from;
		final String fromName;
		final class_2487 team;
		final long at;

		Offer(long id, UUID from, String fromName, class_2487 team) {
			this.id = id;
			this.from = from;
			this.fromName = fromName;
			this.team = team;
			this.at = System.currentTimeMillis();
		}
	}

	/**
	 * Pending offers keyed by the receiving player's UUID, kept in memory only.
	 */
	private static final Map<UUID, List<Offer>> INBOX = new LinkedHashMap<>();
	private static final Map<UUID, Long> LAST_SHARE = new LinkedHashMap<>();
	/**
	 * Offer ids count up from 1 across all inboxes, so an id picks one offer within a server run.
	 */
	private static long nextOffer = 1;

	/**
	 * Returns the target's live offers after removing expired ones in place. A target with no
	 * entry gets a new empty list that is not stored, and an inbox that empties is removed from
	 * the map while the same list is still returned, so a caller that adds to the result must put
	 * it back.
	 */
	private static List<Offer> offersOf(UUID target) {
		List<Offer> list = INBOX.get(target);
		if (list == null) {
			return new ArrayList<>();
		}
		long now = System.currentTimeMillis();
		list.removeIf(o -> now - o.at > OFFER_TTL_MS);
		if (list.isEmpty()) {
			INBOX.remove(target);
		}
		return list;
	}

	/**
	 * Sends the names of up to 150 other online players as share targets, never the requester.
	 */
	private static void sendPlayers(class_3222 player) {
		class_2499 names = new class_2499();
		for (class_3222 other : player.method_5682().method_3760().method_14571()) {
			if (other != player && names.size() < 150) {
				names.add(class_2519.method_23256(other.method_7334().getName()));
			}
		}
		class_2487 out = new class_2487();
		out.method_10566("Players", names);
		send(player, "tb_players", out);
	}

	/**
	 * Checks run in this order: sender cooldown, target online, not oneself, a non-empty cleaned
	 * team; each failure only messages the sender.
	 */
	private static void share(class_3222 player, String targetName, class_2487 raw) {
		long now = System.currentTimeMillis();
		Long last = LAST_SHARE.get(player.method_5667());
		if (last != null && now - last < SHARE_GAP_MS) {
			player.method_7353(class_2561.method_43471("mirrortrainers.msg.tb_share_wait")
					.method_27692(class_124.field_1061), true);
			return;
		}
		class_3222 target = player.method_5682().method_3760().method_14566(targetName);
		if (target == null) {
			player.method_7353(class_2561.method_43471("mirrortrainers.msg.tb_share_offline")
					.method_27692(class_124.field_1061), true);
			return;
		}
		if (target == player) {
			player.method_7353(class_2561.method_43471("mirrortrainers.msg.tb_share_self")
					.method_27692(class_124.field_1061), true);
			return;
		}
		class_2487 team = cleanTeam(raw);
		if (team.method_10554("Mons", 10).isEmpty()) {
			player.method_7353(class_2561.method_43471("mirrortrainers.msg.tb_share_empty")
					.method_27692(class_124.field_1061), true);
			return;
		}
		// Wishlist, not proof: nothing owned-like crosses the share.
		{
			class_2499 ms = team.method_10554("Mons", 10);
			for (int i = 0; i < ms.size(); i++) {
				class_2487 mm = ms.method_10602(i);
				mm.method_10582("Org", "wish");
				mm.method_10582("Sig", "");
			}
		}
		if (LAST_SHARE.size() > 500) {
			LAST_SHARE.clear();
		}
		// With more than 300 inbox keys every inbox is read once, which removes those whose offers
		// all expired.
		if (INBOX.size() > 300) {
			// Drop keys whose offers all expired; offersOf removes those itself.
			for (UUID key : new ArrayList<>(INBOX.keySet())) {
				offersOf(key);
			}
		}
		List<Offer> inbox = offersOf(target.method_5667());
		// Replaces this sender's open offer of the same team name.
		inbox.removeIf(o -> o.from.equals(player.method_5667())
				&& o.team.method_10558("Name").equals(team.method_10558("Name")));
		// Example: with six offers from others pending, a seventh share is refused, and the
		// cooldown is not started because it is only recorded below.
		if (inbox.size() >= MAX_OFFERS) {
			player.method_7353(class_2561.method_43469("mirrortrainers.msg.tb_share_full",
					new Object[]{target.method_7334().getName()})
					.method_27692(class_124.field_1061), true);
			return;
		}
		LAST_SHARE.put(player.method_5667(), now);
		inbox.add(new Offer(nextOffer++, player.method_5667(), player.method_7334().getName(), team));
		// Needed because offersOf may have handed back a list that is not, or is no longer, in the
		// map.
		INBOX.put(target.method_5667(), inbox);
		player.method_7353(class_2561.method_43469("mirrortrainers.msg.tb_share_sent",
				new Object[]{target.method_7334().getName()})
				.method_27692(class_124.field_1060), true);
		target.method_7353(class_2561.method_43469("mirrortrainers.msg.tb_share_got",
				new Object[]{player.method_7334().getName(), team.method_10558("Name")})
				.method_27692(class_124.field_1075), false);
		target.method_37908().method_8396(null, target.method_24515(),
				class_3417.field_14627, class_3419.field_15248, 0.8F, 1.4F);
		// The target's open screen is refreshed straight away with the new offer.
		sendInbox(target);
	}

	private static void sendInbox(class_3222 player) {
		List<Offer> inbox = offersOf(player.method_5667());
		long now = System.currentTimeMillis();
		class_2499 out = new class_2499();
		for (Offer o : inbox) {
			class_2487 e = new class_2487();
			e.method_10544("Id", o.id);
			e.method_10582("From", o.fromName);
			// Age is whole seconds since the offer was made.
			e.method_10569("Age", (int) ((now - o.at) / 1000L));
			e.method_10566("Team", o.team.method_10553());
			out.add(e);
		}
		class_2487 outer = new class_2487();
		outer.method_10566("Offers", out);
		send(player, "tb_inbox", outer);
	}

	/**
	 * Looks up a live offer by id; when it has expired or is gone, the player is told, gets a
	 * fresh inbox, and null is returned for the caller to stop on.
	 */
	private static Offer find(class_3222 player, long id) {
		for (Offer o : offersOf(player.method_5667())) {
			if (o.id == id) {
				return o;
			}
		}
		player.method_7353(class_2561.method_43471("mirrortrainers.msg.tb_inbox_gone")
				.method_27692(class_124.field_1061), true);
		sendInbox(player);
		return null;
	}

	/**
	 * The team count is checked before anything is removed, so a full team list leaves the offer
	 * waiting in the inbox.
	 */
	private static void acceptOffer(class_3222 player, long id) {
		Offer o = find(player, id);
		if (o == null) {
			return;
		}
		class_2499 teams = load(player);
		if (teams.size() >= MAX_TEAMS) {
			player.method_7353(class_2561.method_43471("mirrortrainers.msg.tb_inbox_teams_full")
					.method_27692(class_124.field_1061), true);
			return;
		}
		class_2487 team = o.team.method_10553();
		// Disambiguate the name, still inside the 24-char limit.
		String suffix = " (" + o.fromName + ")";
		String name = team.method_10558("Name");
		// Example: a 20-character name with suffix " (Sender)" of 9 characters is cut to 15 so the
		// result is exactly 24; a suffix of 24 or more keeps one name character and the final clip
		// cuts the suffix.
		if (name.length() + suffix.length() > 24) {
			name = clip(name, Math.max(1, 24 - suffix.length()));
		}
		team.method_10582("Name", clip(name + suffix, 24));
		teams.add(team);
		offersOf(player.method_5667()).removeIf(x -> x.id == id);
		// save cleans the list again, writes it and sends tb_saved, so the client's team list
		// updates without a separate request.
		save(player, teams);
		player.method_7353(class_2561.method_43469("mirrortrainers.msg.tb_inbox_saved",
				new Object[]{team.method_10558("Name")})
				.method_27692(class_124.field_1060), true);
		class_3222 sender = player.method_5682().method_3760().method_14602(o.from);
		if (sender != null) {
			// The sender is only told when online, and sees the team name as sent, without the
			// suffix.
			sender.method_7353(class_2561.method_43469("mirrortrainers.msg.tb_share_accepted",
					new Object[]{player.method_7334().getName(), o.team.method_10558("Name")})
					.method_27692(class_124.field_1060), false);
		}
		sendInbox(player);
	}

	/**
	 * Removes the offer and tells the sender if they are online; nothing is stored for the
	 * receiver.
	 */
	private static void declineOffer(class_3222 player, long id) {
		Offer o = find(player, id);
		if (o == null) {
			return;
		}
		offersOf(player.method_5667()).removeIf(x -> x.id == id);
		class_3222 sender = player.method_5682().method_3760().method_14602(o.from);
		if (sender != null) {
			sender.method_7353(class_2561.method_43469("mirrortrainers.msg.tb_share_declined",
					new Object[]{player.method_7334().getName(), o.team.method_10558("Name")})
					.method_27692(class_124.field_1080), false);
		}
		sendInbox(player);
	}
}
