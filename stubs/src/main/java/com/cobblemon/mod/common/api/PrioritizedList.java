// Stand-in for Cobblemon's PrioritizedList: entries kept in priority order (HIGHEST first), insertion order within a priority.
package com.cobblemon.mod.common.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrioritizedList<T> implements Iterable<T> {
    private final List<Priority> priorities = new ArrayList<>();
    private final List<T> items = new ArrayList<>();

    public synchronized void add(Priority priority, T item) {
        int i = 0;
        while (i < priorities.size() && priorities.get(i).ordinal() <= priority.ordinal()) i++;
        priorities.add(i, priority);
        items.add(i, item);
    }

    public synchronized boolean isEmpty() { return items.isEmpty(); }

    /** Iterates a snapshot, so handlers may subscribe while an event runs. */
    @Override public synchronized Iterator<T> iterator() { return new ArrayList<>(items).iterator(); }
}
