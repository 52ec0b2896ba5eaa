// Stand-in for Brigadier's CommandSyntaxException: a failed parse or command, with its message and position.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** Plain helper: an error at the reader's position. */
    public static CommandSyntaxException error(String message, StringReader reader) {
        return new CommandSyntaxException(new LiteralMessage(message), reader.getString(), reader.getCursor());
    }

    public int getCursor() { return cursor; }

    /** The message, followed by the input up to the error position as "...text<--[HERE]". */
    @Override
    public String getMessage() {
        String m = message.getString();
        if (input == null || cursor < 0) return m;
        // Here the printed position is clamped to the input length; Brigadier prints the raw
        // cursor and clamps only the excerpt.
        int c = Math.min(cursor, input.length());
        return m + " at position " + c + ": " + (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }
}
