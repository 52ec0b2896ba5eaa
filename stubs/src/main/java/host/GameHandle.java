// Host glue: a test's handle on one booted game inside its GameLoader (only JDK types cross over).
package host;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/** Calls host.Launcher and host.Console inside the game's loader by reflection. */
public final class GameHandle {
    private final GameLoader loader;

    GameHandle(GameLoader loader) { this.loader = loader; }

    /** Runs one console line and waits until it ran (host.Launcher.line). */
    public void line(String consoleLine) { call("host.Launcher", "line", new Class<?>[]{String.class}, consoleLine); }

    /** The lines printed so far (host.Console.lines). */
    @SuppressWarnings("unchecked")
    public List<String> lines() { return List.copyOf((List<String>) call("host.Console", "lines", new Class<?>[0])); }

    /** Forgets the printed lines (host.Console.clearLines). */
    public void clear() { call("host.Console", "clearLines", new Class<?>[0]); }

    /** The "[mixin] applied …" lines of this game's loader. */
    public List<String> mixins() { synchronized (loader.applied) { return List.copyOf(loader.applied); } }

    /** Stops the game (host.Launcher.shutdown) and closes the loader. */
    public void shutdown() {
        try { call("host.Launcher", "shutdown", new Class<?>[0]); }
        finally { try { loader.close(); } catch (java.io.IOException ignored) { } }
    }

    /** Calls a public static method inside the game, with the game's loader as context loader. */
    public Object call(String cls, String method, Class<?>[] types, Object... args) {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(loader);
        try {
            return loader.loadClass(cls).getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            if (c instanceof RuntimeException r) throw r;
            if (c instanceof Error er) throw er;
            throw new IllegalStateException(c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            t.setContextClassLoader(old);
        }
    }
}
