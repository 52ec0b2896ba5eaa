// Stand-in for Minecraft's StringNbtReader (intermediary class_2522): a small SNBT parser for the launcher.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Parses SNBT such as {@code {a:1,b:"x",c:[1L,2L],d:[I;1,2],e:{f:1.5f}}}. Errors throw IllegalArgumentException. */
public final class class_2522 {
    private final String s;
    private int p;

    private class_2522(String s) {
        this.s = s;
    }

    /** parse(String) → compound. */
    public static class_2487 method_10718(String snbt) {
        class_2522 r = new class_2522(snbt);
        r.ws();
        class_2487 c = r.compound();
        r.ws();
        if (r.p != r.s.length()) throw r.err("Unexpected trailing data");
        return c;
    }

    private IllegalArgumentException err(String m) {
        return new IllegalArgumentException(m + " at position " + p + ": " + s);
    }

    private void ws() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
    }

    private boolean eat(char c) {
        ws();
        if (p < s.length() && s.charAt(p) == c) { p++; return true; }
        return false;
    }

    private void expect(char c) {
        if (!eat(c)) throw err("Expected '" + c + "'");
    }

    private class_2487 compound() {
        expect('{');
        class_2487 c = new class_2487();
        if (eat('}')) return c;
        do {
            ws();
            String k = peekQuote() ? quoted() : bare();
            if (k.isEmpty()) throw err("Expected key");
            expect(':');
            c.method_10566(k, value());
        } while (eat(','));
        expect('}');
        return c;
    }

    private class_2520 value() {
        ws();
        if (p >= s.length()) throw err("Expected value");
        char c = s.charAt(p);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (peekQuote()) return class_2519.method_23256(quoted());
        String t = bare();
        if (t.isEmpty()) throw err("Expected value");
        return scalar(t);
    }

    private class_2520 list() {
        expect('[');
        if (p + 1 < s.length() && s.charAt(p + 1) == ';' && "BIL".indexOf(s.charAt(p)) >= 0) {
            char kind = s.charAt(p);
            p += 2;
            List<Number> ns = new ArrayList<>();
            if (!eat(']')) {
                do {
                    ws();
                    if (!(scalar(bare()) instanceof NbtNum n)) throw err("Expected number in array");
                    ns.add(n.value);
                } while (eat(','));
                expect(']');
            }
            if (kind == 'B') { byte[] a = new byte[ns.size()]; for (int i = 0; i < a.length; i++) a[i] = ns.get(i).byteValue(); return new NbtArr(a); }
            if (kind == 'I') return new NbtArr(ns.stream().mapToInt(Number::intValue).toArray());
            return new NbtArr(ns.stream().mapToLong(Number::longValue).toArray());
        }
        class_2499 l = new class_2499();
        if (eat(']')) return l;
        do {
            l.add(value());
        } while (eat(','));
        expect(']');
        return l;
    }

    private boolean peekQuote() {
        return p < s.length() && (s.charAt(p) == '"' || s.charAt(p) == '\'');
    }

    private String quoted() {
        char q = s.charAt(p++);
        StringBuilder sb = new StringBuilder();
        while (p < s.length()) {
            char c = s.charAt(p++);
            // Any character after a backslash is kept as written, so a backslash before n gives n.
            // Minecraft's SNBT reader does not take arbitrary escapes this way.
            if (c == '\\' && p < s.length()) sb.append(s.charAt(p++));
            else if (c == q) return sb.toString();
            else sb.append(c);
        }
        throw err("Unclosed quoted string");
    }

    private String bare() {
        // Character.isLetterOrDigit also lets non-ASCII letters and digits into bare tokens.
        // Minecraft's reader allows only ASCII letters and digits, plus _ - . and +.
        int st = p;
        while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || "._+-".indexOf(s.charAt(p)) >= 0)) p++;
        return s.substring(st, p);
    }

    /** A bare token: number with optional type suffix, true/false, or an unquoted string. */
    private static class_2520 scalar(String t) {
        try {
            if (t.matches("[-+]?\\d+[bB]")) return NbtNum.ofByte(Byte.parseByte(t.substring(0, t.length() - 1)));
            if (t.matches("[-+]?\\d+[sS]")) return NbtNum.ofShort(Short.parseShort(t.substring(0, t.length() - 1)));
            if (t.matches("[-+]?\\d+[lL]")) return NbtNum.ofLong(Long.parseLong(t.substring(0, t.length() - 1)));
            if (t.matches("[-+]?\\d+")) return NbtNum.ofInt(Integer.parseInt(t));
            String dec = "[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?";
            if (t.matches(dec + "[fF]")) return NbtNum.ofFloat(Float.parseFloat(t.substring(0, t.length() - 1)));
            if (t.matches(dec + "[dD]")) return NbtNum.ofDouble(Double.parseDouble(t.substring(0, t.length() - 1)));
            if (t.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+[eE][-+]?\\d+)([eE][-+]?\\d+)?")) return NbtNum.ofDouble(Double.parseDouble(t));
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string, like Minecraft does
        }
        if (t.equalsIgnoreCase("true")) return NbtNum.ofByte((byte) 1);
        if (t.equalsIgnoreCase("false")) return NbtNum.ofByte((byte) 0);
        return class_2519.method_23256(t);
    }
}
