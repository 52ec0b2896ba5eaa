// Stand-in for Minecraft's NbtList (intermediary class_2499): only what this mod calls.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A list tag holding elements of one type; adding another type throws UnsupportedOperationException. */
public class class_2499 extends class_2483<class_2520> {
    private final List<class_2520> items = new ArrayList<>();

    public class_2499() {
    }

    /** Type id of the held elements, 0 when empty. */
    public byte heldType() {
        return items.isEmpty() ? 0 : items.get(0).typeId();
    }

    private void check(class_2520 e, boolean replacing) {
        if (e == null) throw new NullPointerException("null NBT element");
        // With a single element, set here accepts any type; Minecraft's NbtList still requires the
        // held type.
        if (items.isEmpty() || (replacing && items.size() == 1)) return;
        if (e.typeId() != heldType())
            throw new UnsupportedOperationException("Trying to add tag of type " + e.typeId() + " to list of " + heldType());
    }

    @Override public class_2520 get(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }

    @Override
    public void add(int index, class_2520 e) {
        check(e, false);
        items.add(index, e);
    }

    @Override public class_2520 method_10536(int index) { return items.remove(index); }

    @Override
    public class_2520 method_10606(int index, class_2520 e) {
        check(e, true);
        return items.set(index, e);
    }

    /** get(index). */
    public class_2520 method_10534(int index) {
        return items.get(index);
    }

    /** getCompound(index): the live element, or a new empty compound when out of range / not a compound. */
    public class_2487 method_10602(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof class_2487 c) return c;
        return new class_2487();
    }

    /** getString(index): "" when out of range; non-strings are stringified. */
    public String method_10608(int index) {
        if (index < 0 || index >= items.size()) return "";
        return items.get(index).method_10714();
    }

    /** copy(): deep copy. */
    public class_2499 method_10612() {
        class_2499 l = new class_2499();
        for (class_2520 e : items) l.items.add(e.deepCopy());
        return l;
    }

    @Override public byte typeId() { return 9; }
    @Override public class_2520 deepCopy() { return method_10612(); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(heldType());
        out.writeInt(items.size());
        for (class_2520 e : items) e.write(out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) sb.append(i > 0 ? "," : "").append(items.get(i));
        return sb.append(']').toString();
    }
}
