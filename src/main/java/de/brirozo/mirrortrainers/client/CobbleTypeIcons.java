package de.brirozo.mirrortrainers.client;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_332;

/**
 * Draws the elemental-type icons from Cobblemon's {@code cobblemon:textures/gui/types.png}
 * sheet: a horizontal strip of square cells, where each type maps to a cell index
 * (ElementalType.getTextureXMultiplier).
 */
final class CobbleTypeIcons {

    private static final class_2960 SHEET =
            class_2960.method_60655("cobblemon", "textures/gui/types.png");

    private static boolean probed;
    private static boolean ok;
    private static int cell;      // pixel size of one icon cell
    private static int texW;      // total strip width
    private static int texH;

    private static final Map<String, Integer> INDEX = new HashMap<>();

    private CobbleTypeIcons() {}

    /** Detect the sheet's geometry once (cell == texture height; cells side by side). */
    private static void probe() {
        // Marked probed before any work, so a missing or unreadable sheet is tried only once and
        // every later draw returns false.
        probed = true;
        try {
            Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(SHEET);
            if (res.isEmpty()) return;
            try (InputStream in = res.get().method_14482(); class_1011 img = class_1011.method_4309(in)) {
                texW = img.method_4307();
                texH = img.method_4323();
            }
            cell = texH;
            // A valid sheet has square cells the strip height wide, a whole number of them, and at
            // least 18; e.g. 36 px tall and 648 wide gives 18 cells.
            ok = cell > 0 && (texW % cell == 0) && (texW / cell) >= 18;
        } catch (Throwable ignored) {
            ok = false;
        }
    }

    /** Reflective lookup of ElementalType#getTextureXMultiplier for {@code shownName}. */
    private static int index(String shownName) {
        Integer cached = INDEX.get(shownName);
        if (cached != null) return cached;
        int idx = -1;
        try {
            Class<?> c = Class.forName("com.cobblemon.mod.common.api.types.ElementalTypes");
            Object inst = c.getField("INSTANCE").get(null);
            Object et = c.getMethod("get", String.class).invoke(inst, shownName);
            if (et != null) {
                Object v = et.getClass().getMethod("getTextureXMultiplier").invoke(et);
                if (v instanceof Number n) idx = n.intValue();
            }
        } catch (Throwable ignored) {
            idx = -1;
        }
        // Failures are cached as -1 too, so an unknown type or absent Cobblemon costs reflection
        // only once per name.
        INDEX.put(shownName, idx);
        return idx;
    }

    /**
     * Draw the type icon at ({@code x},{@code y}) {@code size} px square, sampling the
     * types.png cell. Returns false if the sheet or type is unavailable.
     */
    static boolean draw(class_332 g, String type, int x, int y, int size) {
        if (!probed) probe();
        if (!ok) return false;
        int idx = index(type);
        // Rejects cells past the strip end: with cell 36 and texW 648, index 17 ends at 648 and
        // draws, index 18 does not.
        if (idx < 0 || (idx + 1) * cell > texW) return false;
        // blit region: u0 = idx*cell (texture-space u), then on-screen size
        g.method_25293(SHEET, x, y, size, size, idx * cell, 0.0F, cell, cell, texW, texH);
        return true;
    }
}
