// Stand-in for Minecraft's TextRenderer (intermediary class_327): fixed 5-px cells of one monospaced font, 9-px lines.
package net.minecraft;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

public class class_327 {
    /** Cell width of every character, in GUI pixels. */
    public static final int ADVANCE = 5;
    /** The drawing font: monospaced, sized so one character is ADVANCE wide. */
    public static final Font FONT;

    static {
        Font f = new Font(Font.MONOSPACED, Font.PLAIN, 10);
        double adv = f.getStringBounds("M", new FontRenderContext(null, true, true)).getWidth();
        FONT = f.deriveFont((float) (10 * ADVANCE / (adv > 0 ? adv : 6)));
    }

    public int method_1727(String s) {
        // Every code point counts ADVANCE wide, § formatting codes included; Minecraft measures
        // each glyph's own width and skips formatting codes.
        return s == null ? 0 : s.codePointCount(0, s.length()) * ADVANCE;
    }

    public int method_27525(class_5348 text) {
        return text == null ? 0 : method_1727(text.getString());
    }

    /** The longest prefix no wider than the width. */
    public String method_27523(String s, int width) {
        return method_27524(s, width, false);
    }

    /** The longest prefix (or suffix when backwards) no wider than the width. */
    public String method_27524(String s, int width, boolean backwards) {
        int n = Math.max(0, width / ADVANCE), cps = s.codePointCount(0, s.length());
        if (cps <= n) return s;
        return backwards ? s.substring(s.offsetByCodePoints(s.length(), -n)) : s.substring(0, s.offsetByCodePoints(0, n));
    }

    /** Word-wraps the text to the width; explicit newlines break too. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> out = new ArrayList<>();
        for (String line : wrap(text.getString(), width)) out.add(ordered(line));
        return out;
    }

    /** Word-wraps a plain string (stand-in helper). */
    public List<String> wrap(String s, int width) {
        List<String> out = new ArrayList<>();
        int n = Math.max(1, width / ADVANCE);
        for (String para : s.split("\n", -1)) {
            StringBuilder cur = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.codePointCount(0, word.length()) > n) { // too long for a line: break it
                    if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
                    int cut = word.offsetByCodePoints(0, n);
                    out.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                int len = cur.codePointCount(0, cur.length());
                if (cur.length() > 0 && len + 1 + word.codePointCount(0, word.length()) > n) {
                    out.add(cur.toString());
                    cur.setLength(0);
                } else if (cur.length() > 0) cur.append(' ');
                cur.append(word);
            }
            out.add(cur.toString());
        }
        return out;
    }

    /** A plain OrderedText over the string (stand-in helper). */
    public static class_5481 ordered(String s) {
        return visitor -> {
            for (int i = 0, k = 0; i < s.length(); k++) {
                int cp = s.codePointAt(i);
                if (!visitor.accept(k, class_2583.EMPTY, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** The characters of an OrderedText as a string (stand-in helper). */
    public static String string(class_5481 text) {
        StringBuilder sb = new StringBuilder();
        text.accept((i, st, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
}
