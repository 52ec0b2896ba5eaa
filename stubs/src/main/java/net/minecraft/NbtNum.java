// Stand-in for Minecraft's number NBT tags (byte/short/int/long/float/double): one class for all six.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

/** A number tag; {@link #typeId()} 1..6 tells which Java number it holds. */
public final class NbtNum implements class_2520 {
    public final byte type;
    public final Number value;

    private NbtNum(int type, Number value) {
        this.type = (byte) type;
        this.value = value;
    }

    public static NbtNum ofByte(byte v) { return new NbtNum(1, v); }
    public static NbtNum ofShort(short v) { return new NbtNum(2, v); }
    public static NbtNum ofInt(int v) { return new NbtNum(3, v); }
    public static NbtNum ofLong(long v) { return new NbtNum(4, v); }
    public static NbtNum ofFloat(float v) { return new NbtNum(5, v); }
    public static NbtNum ofDouble(double v) { return new NbtNum(6, v); }

    /** Wraps a boxed Java number (Byte, Short, Integer, Long, Float, Double) in the matching tag. */
    public static NbtNum of(Number n) {
        if (n instanceof Byte b) return ofByte(b);
        if (n instanceof Short s) return ofShort(s);
        if (n instanceof Integer i) return ofInt(i);
        if (n instanceof Long l) return ofLong(l);
        if (n instanceof Float f) return ofFloat(f);
        return ofDouble(n.doubleValue());
    }

    @Override public byte typeId() { return type; }
    @Override public class_2520 deepCopy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (type) {
            case 1 -> out.writeByte(value.byteValue());
            case 2 -> out.writeShort(value.shortValue());
            case 3 -> out.writeInt(value.intValue());
            case 4 -> out.writeLong(value.longValue());
            case 5 -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Float and double tags compare with Number.equals here, so NaN equals NaN and 0.0 differs
        // from -0.0, unlike Minecraft's float and double tags, which compare values with ==.
        return o instanceof NbtNum n && n.type == type && n.value.equals(value);
    }

    @Override public int hashCode() { return value.hashCode() * 31 + type; }

    @Override
    public String toString() {
        return switch (type) {
            case 1 -> value + "b";
            case 2 -> value + "s";
            case 3 -> String.valueOf(value);
            case 4 -> value + "L";
            case 5 -> value + "f";
            default -> value + "d";
        };
    }
}
