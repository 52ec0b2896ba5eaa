// Stand-in for Minecraft's OrderedText (intermediary class_5481): only what this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

@FunctionalInterface
public interface class_5481 {
    /** Visits every code point with its style; stops when the visitor returns false. */
    boolean accept(class_5224 visitor);

    /** Plain helper (not intermediary): an OrderedText over a Text's styled runs. */
    static class_5481 of(class_2561 text) {
        List<class_2583> styles = new ArrayList<>();
        List<String> runs = new ArrayList<>();
        text.segments(class_2583.EMPTY, (st, s) -> { styles.add(st); runs.add(s); });
        return v -> {
            int idx = 0;
            for (int r = 0; r < runs.size(); r++) {
                String s = runs.get(r);
                for (int i = 0; i < s.length(); ) {
                    int cp = s.codePointAt(i);
                    if (!v.accept(idx++, styles.get(r), cp)) return false;
                    i += Character.charCount(cp);
                }
            }
            return true;
        };
    }

    /** Plain helper (not intermediary): one styled string. */
    static class_5481 styled(String s, class_2583 style) {
        return of(class_2561.method_43470(s).setStyle(style));
    }
}
