package de.brirozo.mirrortrainers.util;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2487;

/**
 * Soft bridge to the Fusionmon mod. Fusions are Cobblemon Pokémon carrying a head and
 * a body species in their persistent data.
 */
public final class FusionSupport {
    private FusionSupport() {
    }

    public static boolean isFusion(Pokemon mon) {
        // Any failure, including Fusionmon being absent, counts as not a fusion.
        try {
            return mon != null && mon.getPersistentData().method_10545("fusionmon");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * @return {@code {headSpecies, bodySpecies}}, or {@code null} if the
     * Pokémon is not a complete fusion.
     */
    public static String[] parts(Pokemon mon) {
        try {
            class_2487 d = mon.getPersistentData().method_10562("fusionmon");
            String h = d.method_10558("headSpecies");
            String b = d.method_10558("bodySpecies");
            // An empty head or body species means an incomplete fusion, so null is returned.
            return (h.isEmpty() || b.isEmpty()) ? null : new String[]{h, b};
        } catch (Throwable t) {
            return null;
        }
    }

    /** The fused body's form, or "" if none is stored. */
    public static String bodyForm(Pokemon mon) {
        try {
            return mon.getPersistentData().method_10562("fusionmon").method_10558("bodyForm");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Fusionmon's fusion stat bonus, clamped to 0..100. Read reflectively from Fusionmon's
     * config class; falls back to Fusionmon's config file, then to 20.
     */
    public static int statBonus() {
        try {
            // Reflection avoids a hard dependency on Fusionmon; a non-Integer result falls through
            // to the config file.
            Object v = Class.forName("com.arnau.fusionmon.FusionConfig")
                    .getMethod("statBonusPercent").invoke(null);
            // Clamps to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
            if (v instanceof Integer i) return Math.max(0, Math.min(100, i));
        } catch (Throwable ignored) {
        }
        try {
            Path f = FabricLoader.getInstance().getConfigDir().resolve("fusionmon.json");
            if (!Files.isRegularFile(f)) return 20;
            JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // A missing key, unreadable file or bad JSON all give 20.
            return o.has("statBonusPercent") ? Math.max(0, Math.min(100, o.get("statBonusPercent").getAsInt())) : 20;
        } catch (Throwable t) {
            return 20;
        }
    }
}
