// Stand-in for Cobblemon's DamageCategory: physical, special or status.
package com.cobblemon.mod.common.api.moves.categories;

public final class DamageCategory {
    public static final DamageCategory PHYSICAL = new DamageCategory("physical");
    public static final DamageCategory SPECIAL = new DamageCategory("special");
    public static final DamageCategory STATUS = new DamageCategory("status");

    private final String name;

    private DamageCategory(String name) { this.name = name; }

    public static DamageCategory of(String name) {
        return switch (name) { case "physical" -> PHYSICAL; case "special" -> SPECIAL; default -> STATUS; };
    }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
