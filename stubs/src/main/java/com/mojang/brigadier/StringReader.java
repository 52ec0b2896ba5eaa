// Stand-in for Brigadier's StringReader: a cursor over a command line for argument parsing.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }

    /** Characters up to the next space. */
    public String readUnquotedString() {
        // Stops only at a space, whereas Brigadier stops at any character other than digits,
        // letters, '_', '-', '.' and '+'.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        return (int) readNumber(Integer.MIN_VALUE, Integer.MAX_VALUE, "integer");
    }

    public long readLong() throws CommandSyntaxException {
        return readNumber(Long.MIN_VALUE, Long.MAX_VALUE, "long");
    }

    private long readNumber(long min, long max, String what) throws CommandSyntaxException {
        int start = cursor;
        String s = readUnquotedString();
        try {
            long v = Long.parseLong(s);
            if (v < min || v > max) throw new NumberFormatException();
            return v;
        } catch (NumberFormatException e) {
            cursor = start;
            throw CommandSyntaxException.error(s.isEmpty() ? "Expected " + what : "Invalid " + what + " '" + s + "'", this);
        }
    }
}
