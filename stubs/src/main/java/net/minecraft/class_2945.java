// Stand-in for Minecraft's DataTracker (intermediary class_2945): values by key, nothing synced.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2945 {
    private final Map<class_2940<?>, Object> values = new HashMap<>();

    /** set(key, value). */
    public <T> void method_12778(class_2940<T> key, T value) {
        // Any key is stored, registered or not, unlike Minecraft.
        values.put(key, value);
    }

    /** Plain: the value set for the key, or null. */
    @SuppressWarnings("unchecked")
    public <T> T get(class_2940<T> key) {
        return (T) values.get(key);
    }
}
