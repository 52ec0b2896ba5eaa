// Stand-in for DataFixerUpper's DynamicOps: a bridge between a data format T and plain Java values.
package com.mojang.serialization;

/**
 * Plain Java form: Map&lt;String,Object&gt; (ordered), List&lt;Object&gt;, String, Boolean, boxed numbers
 * (Byte, Short, Integer, Long, Float, Double), byte[]/int[]/long[].
 */
public interface DynamicOps<T> {
    /**
     * Neither method exists in DataFixerUpper's DynamicOps.
     */
    T fromJava(Object value);

    Object toJava(T value);
}
