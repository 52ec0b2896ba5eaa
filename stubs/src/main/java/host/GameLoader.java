// Host glue: the game's class loader; every class it defines passes through Mixin's transformer.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first loader over the app's class path, so each GameLoader holds its own copy of the game
 * and the mod (fresh static state). Libraries and the loader's own glue come from the parent.
 */
public class GameLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }
    private static final String[] PARENT = {"java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
        "org.objectweb.asm.", "org.slf4j.", "com.google.", "com.sun.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
        "host.Main", "host.GameLoader", "host.GameHandle", "host.HostMixinService"};
    private final IMixinTransformer mixin;
    /** "[mixin] applied …" lines of this loader, in order. */
    final List<String> applied = Collections.synchronizedList(new ArrayList<>());

    public GameLoader(IMixinTransformer mixin, ClassLoader parent) {
        super("game", classPath(parent), parent);
        this.mixin = mixin;
    }

    /**
     * The parent's URLs when it is a URLClassLoader (as under a build tool's runner), else the app's
     * class path (java.class.path; a manifest Class-Path is followed by URLClassLoader).
     */
    static URL[] classPath(ClassLoader parent) {
        if (parent instanceof URLClassLoader u && u.getURLs().length > 0) return u.getURLs();
        List<URL> urls = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (p.isEmpty()) continue;
            try { urls.add(new File(p).toURI().toURL()); }
            catch (MalformedURLException e) { throw new IllegalStateException(e); }
        }
        return urls.toArray(new URL[0]);
    }

    private static boolean parentFirst(String name) {
        if (name.startsWith("org.spongepowered.asm.synthetic.")) return false;   // made by Mixin for us
        for (String p : PARENT)
            if (p.endsWith(".") ? name.startsWith(p) : name.equals(p) || name.startsWith(p + "$")) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try { c = findClass(name); }
                catch (ClassNotFoundException e) { return super.loadClass(name, resolve); }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] raw = null;
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url != null) {
            try (InputStream in = url.openStream()) { raw = in.readAllBytes(); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }
        byte[] bytes;
        synchronized (mixin) {   // one transformer for every loader; the report goes to this one
            HostMixinService.onApply = (target, mx) -> {
                String m = mx.split(" from ")[0];   // "config:pkg.Name from mod id"
                String line = "[mixin] applied " + m.substring(Math.max(m.lastIndexOf(':'), m.lastIndexOf('.')) + 1) + " to " + target;
                applied.add(line);
                System.out.println(line);
            };
            try { bytes = mixin.transformClassBytes(name, name, raw); }
            finally { HostMixinService.onApply = (t, mx) -> { }; }
        }
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    // Resources child-first too, without the parent's copies of the same files.
    @Override
    public URL getResource(String name) {
        URL u = findResource(name);
        return u != null ? u : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Map<String, URL> all = new LinkedHashMap<>();
        for (Enumeration<URL> e = findResources(name); e.hasMoreElements(); ) { URL u = e.nextElement(); all.putIfAbsent(u.toString(), u); }
        for (Enumeration<URL> e = getParent().getResources(name); e.hasMoreElements(); ) { URL u = e.nextElement(); all.putIfAbsent(u.toString(), u); }
        return Collections.enumeration(all.values());
    }
}
