// Stand-in for Minecraft's Keyboard (intermediary class_309): the clipboard, kept in memory.
package net.minecraft;

public class class_309 {
    private volatile String clipboard = "";

    public void method_1455(String text) {
        // Kept in memory, not on the system clipboard.
        clipboard = text == null ? "" : text;
        host.Console.out("[clipboard] " + clipboard);
    }

    /** The clipboard text (stand-in name). */
    public String getClipboard() { return clipboard; }
}
