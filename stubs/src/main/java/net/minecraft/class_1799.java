// Stand-in for Minecraft's ItemStack (intermediary class_1799): item, count, components and CODEC.
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class class_1799 {
    /** EMPTY. */
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);

    /**
     * CODEC: {id:"ns:path", count:N, components:{"minecraft:custom_data":{…}, "minecraft:custom_model_data":N}}.
     * Encoding an empty stack and decoding an unknown item id fail.
     */
    public static final Codec<class_1799> field_24671 = Codec.ofJava(class_1799::encode, class_1799::decode);

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    /** isEmpty(): EMPTY, air or count <= 0. */
    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    /** getItem(): air when empty. */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public int method_7947() { return method_7960() ? 0 : count; }
    public void method_7939(int n) { count = n; }
    public void method_7934(int n) { method_7939(count - n); }
    public int method_7914() { return method_7909().maxCount(); }
    public class_1814 method_7932() { return method_7909().rarity(); }
    public boolean method_31574(class_1792 it) { return method_7909() == it; }

    /** getName(). */
    public class_2561 method_7964() {
        return method_7909().method_7848();
    }

    /** copy(): EMPTY stays EMPTY. */
    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 s = new class_1799(item, count);
        s.components.putAll(components);
        return s;
    }

    /** getTooltip(context, player, type): the name, then the item's tooltip lines. */
    public List<class_2561> method_7950(class_1792.class_9635 ctx, class_1657 player, class_1836 type) {
        List<class_2561> l = new ArrayList<>();
        // Only the name and the item's own lines; Minecraft also colours the name by rarity and
        // adds component lines.
        l.add(method_7964());
        method_7909().method_7851(this, ctx, l, type);
        return l;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        // Sees only components set on this stack; Minecraft also returns the item's default
        // components.
        return (T) components.get(type);
    }

    /** Plain (not intermediary): sets or (null) removes a component. */
    public <T> class_1799 set(class_9331<T> type, T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
        return this;
    }

    @Override
    public String toString() {
        return method_7947() + " " + class_7923.field_41178.method_10221(method_7909());
    }

    private static Object encode(class_1799 s) {
        if (s.method_7960()) throw new IllegalArgumentException("Item must not be minecraft:air");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", class_7923.field_41178.method_10221(s.item).toString());
        m.put("count", s.count);
        Map<String, Object> c = new LinkedHashMap<>();
        class_9279 cd = s.method_57824(class_9334.field_49628);
        if (cd != null) c.put(class_9334.field_49628.id().toString(), class_2509.field_11560.toJava(cd.method_57461()));
        class_9280 cmd = s.method_57824(class_9334.field_49637);
        if (cmd != null) c.put(class_9334.field_49637.id().toString(), cmd.comp_2382());
        if (!c.isEmpty()) m.put("components", c);
        return m;
    }

    private static class_1799 decode(Object o) {
        if (!(o instanceof Map<?, ?> m) || !(m.get("id") instanceof String id)) throw new IllegalArgumentException("No key id in MapLike");
        class_2960 rid = class_2960.method_12829(id);
        if (rid == null || !class_7923.field_41178.method_10250(rid)) throw new IllegalArgumentException("Unknown item: " + id);
        // No 1 to 99 range check on the count, unlike Minecraft's ItemStack codec.
        int count = m.get("count") instanceof Number n ? n.intValue() : 1;
        class_1799 s = new class_1799(class_7923.field_41178.method_10223(rid), count);
        if (s.method_7960()) throw new IllegalArgumentException("Item must not be minecraft:air");
        if (m.get("components") instanceof Map<?, ?> c) {
            if (c.get(class_9334.field_49628.id().toString()) instanceof Map<?, ?> cd && class_2509.field_11560.fromJava(cd) instanceof class_2487 nbt)
                s.set(class_9334.field_49628, class_9279.of(nbt));
            if (c.get(class_9334.field_49637.id().toString()) instanceof Number n)
                s.set(class_9334.field_49637, new class_9280(n.intValue()));
        }
        return s;
    }
}
