// Stand-in for Minecraft's NbtOps (intermediary class_2509): the DynamicOps over NBT elements.
package net.minecraft;

import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Converts NBT elements from/to the plain Java form used by the DFU stand-in. */
public final class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    private class_2509() {
    }

    @Override
    public class_2520 fromJava(Object o) {
        if (o instanceof class_2520 e) return e;
        if (o instanceof String s) return class_2519.method_23256(s);
        if (o instanceof Boolean b) return NbtNum.ofByte((byte) (b ? 1 : 0));
        if (o instanceof Number n) return NbtNum.of(n);
        if (o instanceof byte[] || o instanceof int[] || o instanceof long[]) return new NbtArr(o);
        if (o instanceof Map<?, ?> m) {
            class_2487 c = new class_2487();
            m.forEach((k, v) -> c.method_10566(String.valueOf(k), fromJava(v)));
            return c;
        }
        if (o instanceof List<?> l) {
            class_2499 r = new class_2499();
            for (Object v : l) r.add(fromJava(v));
            return r;
        }
        throw new IllegalArgumentException("Not NBT-convertible: " + o);
    }

    @Override
    public Object toJava(class_2520 e) {
        if (e instanceof class_2519 s) return s.method_10714();
        if (e instanceof NbtNum n) return n.value;
        if (e instanceof NbtArr a) return a.array;
        if (e instanceof class_2487 c) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : c.keys()) m.put(k, toJava(c.get(k)));
            return m;
        }
        if (e instanceof class_2499 l) {
            List<Object> r = new ArrayList<>();
            for (class_2520 v : l) r.add(toJava(v));
            return r;
        }
        throw new IllegalArgumentException("Unknown NBT element: " + e);
    }
}
