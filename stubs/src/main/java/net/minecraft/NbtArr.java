// Stand-in for Minecraft's array NBT tags (byte[], int[], long[]): one class for all three.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** An array tag (type 7 byte[], 11 int[], 12 long[]). The array is held live, not copied. */
public final class NbtArr implements class_2520 {
    public final Object array;

    public NbtArr(Object array) {
        if (!(array instanceof byte[] || array instanceof int[] || array instanceof long[]))
            throw new IllegalArgumentException("not an NBT array: " + array);
        this.array = array;
    }

    @Override
    public byte typeId() {
        return (byte) (array instanceof byte[] ? 7 : array instanceof int[] ? 11 : 12);
    }

    @Override
    public class_2520 deepCopy() {
        if (array instanceof byte[] b) return new NbtArr(b.clone());
        if (array instanceof int[] i) return new NbtArr(i.clone());
        return new NbtArr(((long[]) array).clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        if (array instanceof byte[] b) { out.writeInt(b.length); out.write(b); }
        else if (array instanceof int[] a) { out.writeInt(a.length); for (int v : a) out.writeInt(v); }
        else { long[] a = (long[]) array; out.writeInt(a.length); for (long v : a) out.writeLong(v); }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NbtArr n && Arrays.deepEquals(new Object[]{array}, new Object[]{n.array});
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[]{array});
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Byte elements get a lowercase b here, while Minecraft's SNBT writer uses an uppercase B,
        // as in [B;1B,2B].
        if (array instanceof byte[] b) { sb.append("[B;"); for (int i = 0; i < b.length; i++) sb.append(i > 0 ? "," : "").append(b[i]).append('b'); }
        else if (array instanceof int[] a) { sb.append("[I;"); for (int i = 0; i < a.length; i++) sb.append(i > 0 ? "," : "").append(a[i]); }
        else { long[] a = (long[]) array; sb.append("[L;"); for (int i = 0; i < a.length; i++) sb.append(i > 0 ? "," : "").append(a[i]).append('L'); }
        return sb.append(']').toString();
    }
}
