// Stand-in for Fabric API's Event: listeners are called in registration order (no phases).
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Holds the listeners of one callback type. The invoker is built once by the factory over the live
 * listener list, so listeners registered later are still called.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** What the host calls to fire the event. */
    public T invoker() {
        return invoker;
    }
}
