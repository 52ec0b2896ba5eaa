// Stand-in for Minecraft's TranslatableTextContent (intermediary class_2588): translated through the lang files.
package net.minecraft;

/** A translation key with arguments; args may be Text or plain objects. */
public final class class_2588 implements class_7417 {
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object[] args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    /** getArgs(). */
    public Object[] method_11023() {
        return args;
    }

    /** The translation with the args filled in, or the bare key when there is none. */
    @Override
    public String asPlain() {
        String t = class_1074.lang().get(key);
        return t == null ? key : format(t, args);
    }

    /** Fills %s, %N$s (also d) from args (Text args by their plain string); %% is a percent sign. */
    static String format(String pattern, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { sb.append(c); continue; }
            int j = i + 1;
            int idx = -1;
            int k = j;
            while (k < pattern.length() && Character.isDigit(pattern.charAt(k))) k++;
            if (k > j && k < pattern.length() && pattern.charAt(k) == '$') {
                idx = Integer.parseInt(pattern.substring(j, k)) - 1;
                j = k + 1;
            }
            char conv = j < pattern.length() ? pattern.charAt(j) : 0;
            if (conv == '%' && idx < 0) { sb.append('%'); i = j; continue; }
            // Conversions other than s and d are copied through as plain text here. Minecraft
            // accepts only %s and %%, and shows the raw untranslated pattern for any other
            // conversion.
            if (conv != 's' && conv != 'd') { sb.append(c); continue; }
            int a = idx >= 0 ? idx : next++;
            // An index outside the args gives an empty string here. Minecraft falls back to the
            // raw pattern instead.
            sb.append(a >= 0 && a < args.length ? str(args[a]) : "");
            i = j;
        }
        return sb.toString();
    }

    @Override public boolean equals(Object o) { return o instanceof class_2588 t && t.key.equals(key) && java.util.Arrays.equals(t.args, args); }
    @Override public int hashCode() { return key.hashCode(); }

    private static String str(Object o) {
        return o instanceof class_2561 t ? t.getString() : String.valueOf(o);
    }
}
