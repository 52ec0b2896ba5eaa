// Stand-in helper for Cobblemon: loads the small species/move/ability data set (cobblemon-data.json) once.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.abilities.AbilityPool;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** All registries of the stand-in, filled from {@code cobblemon-data.json} on first use. */
public final class StandInData {
    public static final Map<String, ElementalType> TYPES = new LinkedHashMap<>();
    public static final Map<String, AbilityTemplate> ABILITIES = new LinkedHashMap<>();
    public static final Map<String, MoveTemplate> MOVES = new LinkedHashMap<>();
    public static final Map<String, Nature> NATURES = new LinkedHashMap<>();
    public static final Map<String, Species> SPECIES = new LinkedHashMap<>();

    static {
        try (var in = StandInData.class.getClassLoader().getResourceAsStream("cobblemon-data.json")) {
            JsonObject o = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in, "cobblemon-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            int i = 0;
            for (JsonElement t : o.getAsJsonArray("types")) TYPES.put(t.getAsString(), new ElementalType(t.getAsString(), i++));
            for (var e : o.getAsJsonObject("abilities").entrySet()) {
                JsonArray a = e.getValue().getAsJsonArray();
                ABILITIES.put(e.getKey(), new AbilityTemplate(e.getKey()));
            }
            for (var e : o.getAsJsonObject("moves").entrySet()) {
                if (e.getKey().startsWith("_")) continue;
                JsonArray a = e.getValue().getAsJsonArray();
                MOVES.put(e.getKey(), new MoveTemplate(e.getKey(), a.get(0).getAsString(), TYPES.get(a.get(1).getAsString()),
                        DamageCategory.of(a.get(2).getAsString()), a.get(3).getAsDouble(), a.get(4).getAsDouble(), a.get(5).getAsInt(),
                        a.get(6).getAsInt(), a.size() > 7 ? a.get(7).getAsDouble() : 1.0));
            }
            for (var e : o.getAsJsonObject("natures").entrySet()) {
                JsonArray a = e.getValue().getAsJsonArray();
                NATURES.put(e.getKey(), new Nature(e.getKey(), a.isEmpty() ? null : Stats.valueOf(a.get(0).getAsString()),
                        a.isEmpty() ? null : Stats.valueOf(a.get(1).getAsString())));
            }
            for (JsonElement se : o.getAsJsonArray("species")) {
                JsonObject s = se.getAsJsonObject();
                JsonArray ts = s.getAsJsonArray("types");
                Species sp = new Species(s.get("id").getAsString(), s.get("name").getAsString(), s.get("dex").getAsInt(),
                        TYPES.get(ts.get(0).getAsString()), ts.size() > 1 ? TYPES.get(ts.get(1).getAsString()) : null,
                        stats(s.getAsJsonArray("base")), pool(s.getAsJsonArray("abilities")), learnset(s.getAsJsonArray("moves")),
                        s.get("male").getAsFloat());
                if (s.has("forms")) for (JsonElement fe : s.getAsJsonArray("forms")) {
                    JsonObject f = fe.getAsJsonObject();
                    List<String> asp = new ArrayList<>();
                    for (JsonElement a : f.getAsJsonArray("aspects")) asp.add(a.getAsString());
                    JsonArray ft = f.getAsJsonArray("types");
                    sp.addForm(new FormData(f.get("name").getAsString(), asp,
                            ft == null ? null : TYPES.get(ft.get(0).getAsString()),
                            ft == null || ft.size() < 2 ? null : TYPES.get(ft.get(1).getAsString()),
                            f.has("base") ? stats(f.getAsJsonArray("base")) : new HashMap<>(),
                            f.has("abilities") ? pool(f.getAsJsonArray("abilities")) : new AbilityPool(),
                            f.has("moves") ? learnset(f.getAsJsonArray("moves")) : null,
                            f.has("battleOnly") && f.get("battleOnly").getAsBoolean()));
                }
                SPECIES.put(sp.getResourceIdentifier().method_12832(), sp);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cobblemon stand-in: cannot read cobblemon-data.json", e);
        }
    }

    private StandInData() {}

    private static HashMap<Stat, Integer> stats(JsonArray a) {
        HashMap<Stat, Integer> m = new HashMap<>();
        for (int i = 0; i < 6; i++) m.put(Stats.values()[i], a.get(i).getAsInt());
        return m;
    }

    private static AbilityPool pool(JsonArray a) {
        AbilityPool p = new AbilityPool();
        for (JsonElement e : a) {
            String n = e.getAsString();
            boolean hidden = n.startsWith("h:");
            p.add(hidden ? com.cobblemon.mod.common.api.Priority.LOWEST : com.cobblemon.mod.common.api.Priority.NORMAL,
                    ABILITIES.get(hidden ? n.substring(2) : n));
        }
        return p;
    }

    private static Learnset learnset(JsonArray a) {
        Learnset l = new Learnset();
        for (JsonElement e : a) {
            String[] p = e.getAsString().split(":");
            l.add(p[0].equals("tm") ? -1 : Integer.parseInt(p[0]), MOVES.get(p[1]));
        }
        return l;
    }
}
