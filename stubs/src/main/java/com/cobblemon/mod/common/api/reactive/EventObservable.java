// Stand-in for Cobblemon's EventObservable: handlers run in priority order (HIGHEST first, then by subscription order).
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.PrioritizedList;
import com.cobblemon.mod.common.api.Priority;
import java.util.function.Consumer;

public class EventObservable<T> {
    protected final PrioritizedList<Consumer<T>> handlers = new PrioritizedList<>();

    public void subscribe(Priority priority, Consumer<T> handler) {
        handlers.add(priority, handler);
    }

    /** Calls every handler with the event; a failing handler is logged and the next one still runs. */
    public void post(T event) {
        for (Consumer<T> h : handlers) {
            if (stop(event)) return;
            try {
                h.accept(event);
            } catch (RuntimeException e) {
                System.err.println("[cobblemon] event handler failed: " + e);
            }
        }
    }

    protected boolean stop(T event) { return false; }
}
