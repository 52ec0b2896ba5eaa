// Stand-in for Minecraft's Vec3d (intermediary class_243): only what this mod calls.
package net.minecraft;

public class class_243 {
    /** x, y, z. */
    public final double field_1352, field_1351, field_1350;

    public class_243(double x, double y, double z) {
        field_1352 = x;
        field_1351 = y;
        field_1350 = z;
    }

    /** ofBottomCenter(vec): the middle of the block's bottom face. */
    public static class_243 method_24955(class_2382 v) {
        return new class_243(v.x + 0.5, v.y, v.z + 0.5);
    }

    /**
     * Uses ==, so NaN never matches and -0.0 equals 0.0; Minecraft's Vec3d compares with
     * Double.compare.
     */
    @Override public boolean equals(Object o) { return o instanceof class_243 v && v.field_1352 == field_1352 && v.field_1351 == field_1351 && v.field_1350 == field_1350; }
    @Override public int hashCode() { return Double.hashCode(field_1352) * 961 + Double.hashCode(field_1351) * 31 + Double.hashCode(field_1350); }
    @Override public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
