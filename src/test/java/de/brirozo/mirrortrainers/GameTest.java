/*
 * The base class for every game test. Before each test, prepare lays files into a fresh temporary
 * folder and the game boots from it; after the test, the current handle is shut down. run() clears
 * the printed log, feeds console lines in order and fails on any player-visible line with a raw
 * translation key. await(), printed() and has() then search that log. Tests that restart assign a
 * new handle to game, so stopGame closes whichever game is current.
 */
package de.brirozo.mirrortrainers;

import static org.junit.jupiter.api.Assertions.fail;

import host.GameHandle;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the host the way the launcher does (fabric.mod.json entrypoints, the mixin class loader, a
 * temporary game folder) and drives one game through console lines; only strings cross over.
 */
public abstract class GameTest {
    @TempDir
    protected Path dir;
    /**
     * Reassigned by tests that restart, so stopGame shuts down the game that is running at the
     * end.
     */
    protected GameHandle game;

    @BeforeEach
    void bootGame() throws Exception {
        prepare(dir);
        game = host.Main.boot(dir);
    }

    /** Lays files into the game folder before the game starts (config, saves); nothing by default. */
    protected void prepare(Path gameDir) throws Exception {
    }

    @AfterEach
    void stopGame() {
        game.shutdown();
    }

    /** Runs the lines in order and returns what they printed; no text the player sees may show a raw key. */
    protected List<String> run(String... lines) {
        // Clearing first means the returned list and any later await or printed only see output
        // from this call onward.
        game.clear();
        for (String l : lines) game.line(l);
        List<String> out = game.lines();
        for (String l : out)
            if (RAW_KEY.matcher(l).find()) fail("untranslated key in " + l);
        return out;
    }

    /**
     * Matches text, chat and actionbar lines that still show "mirrortrainers." followed by a
     * lowercase letter, i.e. a translation key that was never replaced.
     */
    private static final Pattern RAW_KEY = Pattern.compile("^\\[(text|chat|actionbar)[^]]*].*\\bmirrortrainers\\.[a-z]");

    /** Waits up to 5 s until a printed line contains the text, and returns that line. */
    protected String await(String text) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Searches the whole log since the last clear, so a line printed before the call still
            // counts.
            for (String l : game.lines()) if (l.contains(text)) return l;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        fail("no line with \"" + text + "\" in " + game.lines());
        return null;
    }

    /** True when some printed line contains the text. */
    protected boolean printed(String text) {
        return has(game.lines(), text);
    }

    /** True when one of the lines contains the text. */
    protected static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }
}
