// Stand-in for Cobblemon's CancelableObservable: like EventObservable, but stops once a handler cancels.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.events.Cancelable;
import java.util.function.Consumer;

public class CancelableObservable<T extends Cancelable> extends EventObservable<T> {
    @Override protected boolean stop(T event) { return event.isCanceled(); }

    /** Posts the event and runs {@code then} only when no handler cancelled it. */
    public void postThen(T event, Consumer<T> then) {
        post(event);
        if (!event.isCanceled()) then.accept(event);
    }
}
