// Stand-in for Minecraft's InventoryScreen (intermediary class_490): only drawEntity, which draws nothing.
package net.minecraft;

public final class class_490 {
    private class_490() {}

    /**
     * Draws nothing, unlike Minecraft, which renders the entity.
     */
    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float scale, float mouseX, float mouseY, class_1309 entity) {}
}
