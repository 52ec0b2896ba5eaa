// Stand-in for Minecraft's ResourceManager (intermediary class_3300): assets/<namespace>/<path> files on the class path.
package net.minecraft;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public interface class_3300 extends class_5912 {
    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate);

    /** The resource manager over the class path (stand-in). */
    class_3300 CLASS_PATH = new class_3300() {
        private final ClassLoader cl = class_3300.class.getClassLoader();

        @Override
        public Optional<class_3298> method_14486(class_2960 id) {
            // Only the first class-path match is seen; Minecraft's getResource takes the file from
            // the top-most resource pack holding it.
            URL u = cl.getResource("assets/" + id.method_12836() + "/" + id.method_12832());
            return u == null ? Optional.empty() : Optional.of(new class_3298(u));
        }

        @Override
        public Map<class_2960, class_3298> method_14488(String start, Predicate<class_2960> allowed) {
            Map<class_2960, class_3298> out = new TreeMap<>();
            try {
                for (Enumeration<URL> roots = cl.getResources("assets"); roots.hasMoreElements(); ) {
                    URL root = roots.nextElement();
                    if (root.getProtocol().equals("file")) {
                        Path dir = Paths.get(root.toURI());
                        try (Stream<Path> files = Files.walk(dir)) {
                            files.filter(Files::isRegularFile).forEach(f -> add(out, dir.relativize(f).toString().replace('\\', '/'), start, allowed));
                        }
                    } else if (root.openConnection() instanceof JarURLConnection j) {
                        j.setUseCaches(false);
                        try (JarFile jar = j.getJarFile()) {
                            for (Enumeration<JarEntry> es = jar.entries(); es.hasMoreElements(); ) {
                                String n = es.nextElement().getName();
                                if (n.startsWith("assets/") && !n.endsWith("/")) add(out, n.substring(7), start, allowed);
                            }
                        }
                    }
                }
            } catch (IOException | java.net.URISyntaxException ignored) {}
            return out;
        }

        /** rel = "namespace/path"; keeps it when the path is under start and the id is valid and allowed. */
        private void add(Map<class_2960, class_3298> out, String rel, String start, Predicate<class_2960> allowed) {
            int s = rel.indexOf('/');
            if (s < 0 || !rel.startsWith(start + "/", s + 1)) return;
            class_2960 id = class_2960.method_12829(rel.substring(0, s) + ":" + rel.substring(s + 1));
            if (id != null && allowed.test(id)) method_14486(id).ifPresent(r -> out.put(id, r));
        }
    };
}
