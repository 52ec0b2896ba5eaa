// Stand-in for Minecraft's Identifier (intermediary class_2960): namespace:path with Minecraft's character rules.
package net.minecraft;

/** namespace [a-z0-9_.-], path [a-z0-9_./-]; the default namespace is "minecraft". */
public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean validNs(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-')) return false;
        }
        return true;
    }

    private static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/')) return false;
        }
        return true;
    }

    /** of(namespace, path): throws IllegalArgumentException on invalid characters. */
    public static class_2960 method_60655(String namespace, String path) {
        // Throws IllegalArgumentException here. Minecraft throws its own
        // InvalidIdentifierException.
        if (!validNs(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!validPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        return new class_2960(namespace, path);
    }

    /** of("ns:path") or of("path") (namespace minecraft): throws on invalid input. */
    public static class_2960 method_60654(String id) {
        int i = id.indexOf(':');
        if (i < 0) return method_60655("minecraft", id);
        return method_60655(i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1));
    }

    /** Plain helper: minecraft:path. */
    public static class_2960 ofVanilla(String path) {
        return method_60655("minecraft", path);
    }

    /** tryParse(id): null on invalid input. */
    public static class_2960 method_12829(String id) {
        if (id == null) return null;
        try {
            return method_60654(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** getPath(). */
    public String method_12832() { return path; }

    /** getNamespace(). */
    public String method_12836() { return namespace; }

    @Override public boolean equals(Object o) { return o instanceof class_2960 i && i.namespace.equals(namespace) && i.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }

    @Override
    public int compareTo(class_2960 o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
