// Stand-in for Minecraft's NbtCompound (intermediary class_2487): only what this mod calls.
package net.minecraft;

import com.mojang.serialization.Codec;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A compound tag over a LinkedHashMap. Getters return stored containers live and defaults
 * (0, "", new empty containers) for missing keys or wrong types; numeric getters convert any number.
 */
public final class class_2487 implements class_2520 {
    /** NbtCompound.CODEC. */
    public static final Codec<class_2487> field_25128 = Codec.ofJava(
            c -> class_2509.field_11560.toJava(c),
            o -> {
                if (class_2509.field_11560.fromJava(o) instanceof class_2487 c) return c;
                throw new IllegalArgumentException("Not a compound: " + o);
            });

    /**
     * Insertion order is kept here, so keys(), write and the SNBT text list keys in the order they
     * were first put, unlike Minecraft's compound, whose HashMap gives hash order.
     */
    private final Map<String, class_2520> map = new LinkedHashMap<>();

    public class_2487() {
    }

    // ---- plain helpers (not intermediary) ----
    public class_2520 get(String key) { return map.get(key); }
    public Set<String> keys() { return map.keySet(); }

    private Number num(String key) {
        return map.get(key) instanceof NbtNum n ? n.value : null;
    }

    // ---- put ----
    public class_2520 method_10566(String key, class_2520 e) {
        if (e == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return map.put(key, e);
    }
    public void method_10582(String key, String v) { method_10566(key, class_2519.method_23256(v)); }
    public void method_10569(String key, int v) { map.put(key, NbtNum.ofInt(v)); }
    public void method_10556(String key, boolean v) { map.put(key, NbtNum.ofByte((byte) (v ? 1 : 0))); }
    public void method_10544(String key, long v) { map.put(key, NbtNum.ofLong(v)); }
    public void method_10549(String key, double v) { map.put(key, NbtNum.ofDouble(v)); }
    public void method_10548(String key, float v) { map.put(key, NbtNum.ofFloat(v)); }
    public void method_10539(String key, int[] v) { map.put(key, new NbtArr(v)); }
    public void method_10564(String key, long[] v) { map.put(key, new NbtArr(v)); }

    /** putUuid: stored as int[4] (most significant first). */
    public void method_25927(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        method_10539(key, new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    // ---- get ----
    public String method_10558(String key) { return map.get(key) instanceof class_2519 s ? s.method_10714() : ""; }
    public int method_10550(String key) { Number n = num(key); return n == null ? 0 : n.intValue(); }
    public long method_10537(String key) { Number n = num(key); return n == null ? 0L : n.longValue(); }
    public double method_10574(String key) { Number n = num(key); return n == null ? 0.0 : n.doubleValue(); }
    public float method_10583(String key) { Number n = num(key); return n == null ? 0f : n.floatValue(); }
    public boolean method_10577(String key) { Number n = num(key); return n != null && n.byteValue() != 0; }

    public int[] method_10561(String key) {
        return map.get(key) instanceof NbtArr a && a.array instanceof int[] i ? i : new int[0];
    }

    public long[] method_10565(String key) {
        return map.get(key) instanceof NbtArr a && a.array instanceof long[] l ? l : new long[0];
    }

    /** getUuid: throws IllegalArgumentException if there is no int[4] under the key. */
    public UUID method_25926(String key) {
        int[] a = method_10561(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public boolean method_25928(String key) {
        return map.get(key) instanceof NbtArr a && a.array instanceof int[] i && i.length == 4;
    }

    /** getCompound: the live compound, or a new detached empty one. */
    public class_2487 method_10562(String key) {
        return map.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** getList(key, elementType): the live list if empty or holding that type, else a new empty list. */
    public class_2499 method_10554(String key, int type) {
        if (map.get(key) instanceof class_2499 l && (l.isEmpty() || l.heldType() == type)) return l;
        return new class_2499();
    }

    public boolean method_10545(String key) { return map.containsKey(key); }

    /** contains(key, type); type 99 matches any number. */
    public boolean method_10573(String key, int type) {
        class_2520 e = map.get(key);
        if (e == null) return false;
        int t = e.typeId();
        return t == type || type == 99 && t >= 1 && t <= 6;
    }

    public void method_10551(String key) { map.remove(key); }
    public boolean method_33133() { return map.isEmpty(); }

    /** copy(): deep copy. */
    public class_2487 method_10553() {
        class_2487 c = new class_2487();
        map.forEach((k, v) -> c.map.put(k, v.deepCopy()));
        return c;
    }

    @Override public byte typeId() { return 10; }
    @Override public class_2520 deepCopy() { return method_10553(); }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> e : map.entrySet()) {
            out.writeByte(e.getValue().typeId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override public boolean equals(Object o) { return o == this || o instanceof class_2487 c && c.map.equals(map); }
    @Override public int hashCode() { return map.hashCode(); }

    /** SNBT text, keys in insertion order. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, class_2520> e : map.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String k = e.getKey();
            sb.append(k.matches("[A-Za-z0-9._+-]+") ? k : class_2519.quote(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
