// Stand-in for Minecraft's AbstractNbtList (intermediary class_2483): only what this mod calls.
package net.minecraft;

import java.util.AbstractList;

/** A list tag that is also a java.util.List. */
public abstract class class_2483<T extends class_2520> extends AbstractList<T> implements class_2520 {
    /** remove(index) → the removed element. */
    public abstract T method_10536(int index);

    /** set(index, element) → the previous element. */
    public abstract T method_10606(int index, T element);

    @Override public T remove(int index) { return method_10536(index); }
    @Override public T set(int index, T element) { return method_10606(index, element); }
}
