// Stand-in for Minecraft's TextContent (intermediary class_7417): literal or translatable content.
package net.minecraft;

public interface class_7417 {
    /** This content alone as plain text (translated for translatable content). */
    String asPlain();

    /** Literal content (plain, not intermediary). */
    record Literal(String text) implements class_7417 {
        public static final Literal EMPTY = new Literal("");

        @Override
        public String asPlain() {
            return text;
        }
    }
}
