// Stand-in for Minecraft's I18n (intermediary class_1074), plus the shared en_us lang loader used by Text.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class class_1074 {
    private static volatile Map<String, String> lang;

    private class_1074() {
    }

    /** translate(key, args): the translation formatted with args, else the key formatted with args. */
    public static String method_4662(String key, Object... args) {
        // Only en_us files are read, whatever language is selected, while Minecraft's I18n follows
        // the client's current language.
        String t = lang().get(key);
        return class_2588.format(t != null ? t : key, args);
    }

    /** hasTranslation(key). */
    public static boolean method_4663(String key) {
        return lang().containsKey(key);
    }

    /**
     * The merged translations of every {@code assets/<ns>/lang/en_us.json} on the class path
     * (directories and jars). The map is mutable so tests can add keys.
     */
    public static Map<String, String> lang() {
        Map<String, String> m = lang;
        if (m == null) {
            synchronized (class_1074.class) {
                if (lang == null) lang = load();
                m = lang;
            }
        }
        return m;
    }

    /**
     * When two namespaces or jars define the same key, the root that comes later in class-path
     * order wins. Minecraft instead layers the resource packs by their priority.
     */
    private static Map<String, String> load() {
        Map<String, String> m = new ConcurrentHashMap<>();
        java.util.Set<String> roots = new java.util.LinkedHashSet<>();
        for (String e : System.getProperty("java.class.path", "").split(File.pathSeparator)) if (!e.isEmpty()) roots.add(new File(e).getAbsolutePath());
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = class_1074.class.getClassLoader();
            for (Enumeration<URL> en = cl.getResources("assets"); en.hasMoreElements(); ) {
                URL u = en.nextElement();
                String s = u.toString();
                if (s.startsWith("file:")) roots.add(new File(u.toURI()).getParentFile().getAbsolutePath());
                else if (s.startsWith("jar:file:")) roots.add(new File(new URL(s.substring(4, s.indexOf("!/"))).toURI()).getAbsolutePath());
            }
        } catch (Exception ignored) {
            // the class path entries above still count
        }
        for (String r : roots) {
            File f = new File(r);
            try {
                if (f.isDirectory()) {
                    Path assets = f.toPath().resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (Stream<Path> ns = Files.list(assets)) {
                        for (Path p : (Iterable<Path>) ns::iterator) {
                            Path j = p.resolve("lang/en_us.json");
                            if (Files.isRegularFile(j)) try (InputStream in = Files.newInputStream(j)) { read(in, m); }
                        }
                    }
                } else if (f.isFile() && f.getName().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(f)) {
                        for (Enumeration<JarEntry> es = jar.entries(); es.hasMoreElements(); ) {
                            JarEntry je = es.nextElement();
                            if (je.getName().matches("assets/[^/]+/lang/en_us\\.json"))
                                try (InputStream in = jar.getInputStream(je)) { read(in, m); }
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("[lang] could not read " + r + ": " + e);
            }
        }
        return m;
    }

    private static void read(InputStream in, Map<String, String> m) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (e.getValue().isJsonPrimitive()) m.put(e.getKey(), e.getValue().getAsString());
    }
}
