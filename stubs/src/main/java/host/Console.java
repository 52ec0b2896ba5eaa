// Stand-in host console (not part of any product): dispatches console lines and prints what the player sees.
package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.slf4j.LoggerFactory;

/**
 * Every line printed by {@link #out} is also kept in memory, the last {@value #KEEP}, so tests can
 * read them with {@link #lines()}. Log lines go to stdout through SLF4J simple (not kept).
 */
public final class Console {
    private static final int KEEP = 5000;
    private static final Deque<String> LINES = new ArrayDeque<>();
    private static final Map<String, Consumer<String[]>> HANDLERS = new ConcurrentHashMap<>();
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private Console() {}

    /** Prints one line to stdout and keeps it. */
    public static synchronized void out(String line) {
        System.out.println(line);
        LINES.addLast(line);
        if (LINES.size() > KEEP) LINES.removeFirst();
    }

    public static synchronized List<String> lines() { return new ArrayList<>(LINES); }
    public static synchronized void clearLines() { LINES.clear(); }

    /** Adds the handler for lines starting with {@code firstWord}; args = the split line. */
    public static void register(String firstWord, Consumer<String[]> handler) {
        HANDLERS.put(firstWord, handler);
    }

    /** The raw line whose handler is running (for handlers that need the text unsplit). */
    public static String line() {
        return CURRENT.get();
    }

    /** The raw line after its first {@code n} words. */
    public static String rest(int n) {
        String s = line().trim();
        for (int i = 0; i < n && !s.isEmpty(); i++) {
            int sp = s.indexOf(' ');
            s = sp < 0 ? "" : s.substring(sp + 1).trim();
        }
        return s;
    }

    /** Runs one console line; {@code /cmd} goes to the "/" handler. Blank lines and {@code #} comments are skipped. */
    public static void run(String line) {
        String l = line.trim();
        if (l.isEmpty() || l.startsWith("#")) return;
        String first = l.startsWith("/") ? "/" : l.split("\\s+")[0];
        Consumer<String[]> h = HANDLERS.get(first);
        if (h == null) {
            out("[host] unknown line: " + l);
            return;
        }
        CURRENT.set(l);
        try {
            h.accept(l.split("\\s+"));
        } catch (RuntimeException e) {
            out("[host] error: " + e);
            LoggerFactory.getLogger("Console").warn("Console line failed: {}", l, e);
        } finally {
            CURRENT.remove();
        }
    }
}
