// Stand-in for Minecraft's SoundEvents (intermediary class_3417): inert sound constants this mod uses.
package net.minecraft;

/** Each constant is a SoundEvent with a placeholder id; the types match Minecraft's (plain or RegistryEntry.Reference). */
public final class class_3417 {
    public static final class_3414 field_26980 = s(26980);
    public static final class_3414 field_14627 = s(14627);
    public static final class_3414 field_14865 = s(14865);
    public static final class_3414 field_14917 = s(14917);
    public static final class_3414 field_15008 = s(15008);
    public static final class_3414 field_14671 = s(14671);
    public static final class_3414 field_14879 = s(14879);
    public static final class_3414 field_14703 = s(14703);
    public static final class_3414 field_14709 = s(14709);
    public static final class_3414 field_14891 = s(14891);
    public static final class_3414 field_14792 = s(14792);
    public static final class_3414 field_14840 = s(14840);
    public static final class_3414 field_15188 = s(15188);
    public static final class_3414 field_17265 = s(17265);
    public static final class_3414 field_19344 = s(19344);
    public static final class_3414 field_14565 = s(14565);
    public static final class_3414 field_14574 = s(14574);
    public static final class_3414 field_14706 = s(14706);
    public static final class_3414 field_14800 = s(14800);
    public static final class_3414 field_14833 = s(14833);
    public static final class_3414 field_14843 = s(14843);
    public static final class_3414 field_14873 = s(14873);
    public static final class_3414 field_14931 = s(14931);
    public static final class_3414 field_14941 = s(14941);
    public static final class_3414 field_14956 = s(14956);
    public static final class_3414 field_14970 = s(14970);
    public static final class_3414 field_15013 = s(15013);
    public static final class_3414 field_15075 = s(15075);
    public static final class_3414 field_15081 = s(15081);
    public static final class_3414 field_15095 = s(15095);
    public static final class_3414 field_15195 = s(15195);
    public static final class_3414 field_18062 = s(18062);
    public static final class_3414 field_24063 = s(24063);
    public static final class_3414 field_27853 = s(27853);
    public static final class_3414 field_38068 = s(38068);
    public static final class_3414 field_38072 = s(38072);
    public static final class_3414 field_38075 = s(38075);
    /**
     * These references wrap a new event with no registry or key behind it. In Minecraft these
     * fields are entries of the sound event registry.
     */
    public static final class_6880.class_6883<class_3414> field_15015 = new class_6880.class_6883<>(s(15015));
    public static final class_6880.class_6883<class_3414> field_15047 = new class_6880.class_6883<>(s(15047));
    public static final class_6880.class_6883<class_3414> field_14624 = new class_6880.class_6883<>(s(14624));
    public static final class_6880.class_6883<class_3414> field_14622 = new class_6880.class_6883<>(s(14622));
    public static final class_6880.class_6883<class_3414> field_14793 = new class_6880.class_6883<>(s(14793));
    public static final class_6880.class_6883<class_3414> field_15152 = new class_6880.class_6883<>(s(15152));
    public static final class_6880.class_6883<class_3414> field_14725 = new class_6880.class_6883<>(s(14725));
    public static final class_6880.class_6883<class_3414> field_15204 = new class_6880.class_6883<>(s(15204));
    public static final class_6880.class_6883<class_3414> field_18311 = new class_6880.class_6883<>(s(18311));

    private class_3417() {
    }

    /**
     * The id is built from the number in the field name, and the event is not registered.
     * Minecraft's constants instead carry their real sound ids and are registered.
     */
    private static class_3414 s(int n) {
        return class_3414.method_47908(class_2960.method_60655("minecraft", "stand_in.sound_" + n));
    }
}
