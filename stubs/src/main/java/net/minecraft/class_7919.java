// Stand-in for Minecraft's Tooltip (intermediary class_7919): inert, holds its text.
package net.minecraft;

public final class class_7919 {
    /** The tooltip text (plain, not intermediary). */
    public final class_2561 text;

    private class_7919(class_2561 text) {
        this.text = text;
    }

    /** of(text). */
    public static class_7919 method_47407(class_2561 text) {
        return new class_7919(text);
    }
}
