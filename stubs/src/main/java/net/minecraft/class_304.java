// Stand-in for Minecraft's KeyBinding (intermediary class_304): a translation key and a queue of presses.
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

public class class_304 {
    private final String translationKey;
    private final AtomicInteger presses = new AtomicInteger();

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        // The type, code and category are ignored; Minecraft uses them for the default key.
        this.translationKey = translationKey;
    }

    /** Takes one queued press, if any. */
    public boolean method_1436() {
        return presses.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0;
    }

    /** Queues one press (stand-in name; the console's {@code key NAME}). */
    public void press() { presses.incrementAndGet(); }

    /** The translation key, e.g. "key.mirrortrainers.gyms" (stand-in name). */
    public String translationKey() { return translationKey; }
}
