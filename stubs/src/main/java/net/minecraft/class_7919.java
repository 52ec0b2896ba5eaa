// Stand-in for Minecraft's Tooltip (intermediary class_7919): inert.
package net.minecraft;

public final class class_7919 {
    private class_7919() {
    }

    /** of(text). */
    public static class_7919 method_47407(class_2561 text) {
        return new class_7919();
    }
}
