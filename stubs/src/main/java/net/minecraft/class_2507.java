// Stand-in for Minecraft's NbtIo (intermediary class_2507): binary NBT, gzip-compressed for files.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    /** readCompressed(path, tracker): gzip, named root compound. */
    public static class_2487 method_30613(Path path, class_2505 tracker) throws IOException {
        // The tracker is never used, so no byte limit applies; Minecraft's readCompressed charges
        // reads to it and throws once the limit is passed.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            return readNamed(in);
        }
    }

    /** writeCompressed(nbt, path): gzip, named root compound with the empty name. */
    public static void method_30614(class_2487 nbt, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            writeNamed(nbt, out);
        }
    }

    // ---- plain helpers (not intermediary) ----

    /** Root tag as in files: type byte, name "", payload. */
    public static void writeNamed(class_2487 nbt, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        nbt.write(out);
    }

    public static class_2487 readNamed(DataInput in) throws IOException {
        if (in.readByte() != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (class_2487) readPayload(10, in, 0);
    }

    /** Network form: type byte (0 = null), payload, no name. */
    public static void writeNet(class_2520 nbt, DataOutput out) throws IOException {
        if (nbt == null) { out.writeByte(0); return; }
        out.writeByte(nbt.typeId());
        nbt.write(out);
    }

    public static class_2520 readNet(DataInput in) throws IOException {
        int t = in.readByte();
        return t == 0 ? null : readPayload(t, in, 0);
    }

    /** Reads one payload of the given type. */
    public static class_2520 readPayload(int type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case 1: return NbtNum.ofByte(in.readByte());
            case 2: return NbtNum.ofShort(in.readShort());
            case 3: return NbtNum.ofInt(in.readInt());
            case 4: return NbtNum.ofLong(in.readLong());
            case 5: return NbtNum.ofFloat(in.readFloat());
            case 6: return NbtNum.ofDouble(in.readDouble());
            case 7: { byte[] a = new byte[len(in)]; in.readFully(a); return new NbtArr(a); }
            case 8: return class_2519.method_23256(in.readUTF());
            case 9: {
                int et = in.readByte();
                int n = len(in);
                if (et == 0 && n > 0) throw new IOException("Missing type on ListTag");
                class_2499 l = new class_2499();
                for (int i = 0; i < n; i++) l.add(readPayload(et, in, depth + 1));
                return l;
            }
            case 10: {
                class_2487 c = new class_2487();
                for (int t; (t = in.readByte()) != 0; ) {
                    String k = in.readUTF();
                    c.method_10566(k, readPayload(t, in, depth + 1));
                }
                return c;
            }
            case 11: { int[] a = new int[len(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new NbtArr(a); }
            case 12: { long[] a = new long[len(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new NbtArr(a); }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int len(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative length " + n);
        return n;
    }
}
