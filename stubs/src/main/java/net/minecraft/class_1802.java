// Stand-in for Minecraft's Items (intermediary class_1802): a few vanilla and Cobblemon items for reward checks.
package net.minecraft;

public final class class_1802 {
    /** AIR. */
    public static final class_1792 field_8162 = reg("minecraft", "air", 64);
    /** BARRIER. */
    public static final class_1792 field_8077 = reg("minecraft", "barrier", 64);

    static {
        for (String p : new String[]{"diamond", "emerald", "gold_ingot", "nether_star", "apple", "stick"}) reg("minecraft", p, 64);
        for (String p : new String[]{"poke_ball", "master_ball", "rare_candy", "exp_candy_l", "choice_band", "leftovers", "charizardite_x", "normalium_z"})
            reg("cobblemon", p, p.equals("choice_band") || p.equals("leftovers") ? 1 : 64);
    }

    private class_1802() {
    }

    /** Plain: makes sure the items are registered. */
    static void init() {
    }

    private static class_1792 reg(String ns, String path, int max) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(ns, path),
                new class_1792(new class_1792.class_1793().method_7889(max)));
    }
}
