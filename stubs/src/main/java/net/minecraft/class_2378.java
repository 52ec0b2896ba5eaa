// Stand-in for Minecraft's Registry (intermediary class_2378): a map-backed registry.
package net.minecraft;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public interface class_2378<T> extends Iterable<T> {
    /** register(registry, id, entry) → entry. Registering an id again replaces the entry. */
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        ((Simple<V>) registry).put(id, entry);
        return entry;
    }

    /** get(id): the entry, or the default (defaulted registries) / null. */
    T method_10223(class_2960 id);

    /** containsId(id). */
    boolean method_10250(class_2960 id);

    /** getId(value): null when not registered (the default id for defaulted registries). */
    class_2960 method_10221(T value);

    /** getIds(). */
    Set<class_2960> method_10235();

    /** The one implementation: insertion-ordered, optionally defaulted. */
    final class Simple<T> implements class_7922<T> {
        private final Map<class_2960, T> byId = new LinkedHashMap<>();
        private final Map<T, class_2960> ids = new LinkedHashMap<>();
        private final class_5321<? extends class_2378<T>> key;
        private final class_2960 defaultId;

        public Simple(class_5321<? extends class_2378<T>> key, class_2960 defaultId) {
            this.key = key;
            this.defaultId = defaultId;
        }

        /**
         * An id put again silently replaces its entry; Minecraft's registry rejects a duplicate id
         * and refuses new entries once frozen.
         */
        public synchronized void put(class_2960 id, T entry) {
            T old = byId.put(id, entry);
            if (old != null) ids.remove(old);
            ids.put(entry, id);
        }

        @Override
        public synchronized T method_10223(class_2960 id) {
            T t = id == null ? null : byId.get(id);
            return t != null || defaultId == null ? t : byId.get(defaultId);
        }

        @Override public synchronized boolean method_10250(class_2960 id) { return byId.containsKey(id); }

        @Override
        public synchronized class_2960 method_10221(T value) {
            class_2960 id = ids.get(value);
            return id != null ? id : defaultId;
        }

        @Override public synchronized Set<class_2960> method_10235() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet())); }
        @Override public synchronized Iterator<T> iterator() { return new java.util.ArrayList<>(byId.values()).iterator(); }
        @Override public String toString() { return "Registry[" + key.method_29177() + "]"; }
    }
}
