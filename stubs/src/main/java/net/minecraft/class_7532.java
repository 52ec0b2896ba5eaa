// Stand-in for Minecraft's PlayerSkinDrawer (intermediary class_7532): a head is a blank placeholder box.
package net.minecraft;

public final class class_7532 {
    private class_7532() {}

    public static void method_52722(class_332 context, class_8685 skin, int x, int y, int size) {
        context.method_25293(skin == null ? null : skin.texture, x, y, size, size, 8, 8, 8, 8, 64, 64);
    }
}
