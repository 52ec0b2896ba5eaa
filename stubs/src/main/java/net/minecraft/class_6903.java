// Stand-in for Minecraft's RegistryOps (intermediary class_6903): forwards to the wrapped DynamicOps.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public final class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    public class_6903(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    @Override public T fromJava(Object value) { return delegate.fromJava(value); }
    @Override public Object toJava(T value) { return delegate.toJava(value); }
}
