// Stand-in for Minecraft's Registries (intermediary class_7923): the item, sound event and item group registries.
package net.minecraft;

public final class class_7923 {
    /** ITEM (defaulted to minecraft:air). */
    public static final class_7922<class_1792> field_41178 =
            new class_2378.Simple<>(class_5321.ofRegistry(class_2960.ofVanilla("item")), class_2960.ofVanilla("air"));
    /** SOUND_EVENT. */
    public static final class_2378<class_3414> field_41172 =
            new class_2378.Simple<>(class_5321.ofRegistry(class_2960.ofVanilla("sound_event")), null);
    /** ITEM_GROUP. */
    public static final class_2378<class_1761> field_44687 =
            new class_2378.Simple<>(class_5321.ofRegistry(class_2960.ofVanilla("item_group")), null);

    static {
        class_1802.init(); // the vanilla and sample items are there before any lookup
    }

    private class_7923() {
    }
}
