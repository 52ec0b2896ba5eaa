// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): a growable byte buffer with VarInt strings and NBT.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Bytes are appended at the write index and consumed from the read index. */
public class class_2540 {
    private byte[] buf = new byte[0];
    private int readIndex, writeIndex;

    // ---- plain byte access (not intermediary) ----
    public int readableBytes() { return writeIndex - readIndex; }

    public void writeByte(int b) {
        if (writeIndex == buf.length) buf = Arrays.copyOf(buf, Math.max(64, buf.length * 2));
        buf[writeIndex++] = (byte) b;
    }

    public void writeBytes(byte[] b) {
        for (byte x : b) writeByte(x);
    }

    public byte readByte() {
        if (readIndex >= writeIndex) throw new IndexOutOfBoundsException("readerIndex(" + readIndex + ") + length(1) exceeds writerIndex(" + writeIndex + ")");
        return buf[readIndex++];
    }

    public byte[] readBytes(int n) {
        if (n < 0 || n > readableBytes()) throw new IndexOutOfBoundsException("length(" + n + ") exceeds readable bytes " + readableBytes());
        byte[] b = Arrays.copyOfRange(buf, readIndex, readIndex + n);
        readIndex += n;
        return b;
    }

    public class_2540 writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        writeByte(v);
        return this;
    }

    public int readVarInt() {
        int v = 0;
        for (int i = 0; ; i++) {
            if (i >= 5) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            v |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return v;
        }
    }

    // ---- intermediary members ----

    /** writeString(s, maxLength): VarInt byte length + UTF-8; throws if longer than maxLength chars. */
    public class_2540 method_10788(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + b.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(b.length);
        writeBytes(b);
        return this;
    }

    /** writeString(s) with the default cap of 32767. */
    public class_2540 method_10814(String s) {
        return method_10788(s, 32767);
    }

    /** readString(maxLength): throws if the encoded or decoded string is too long. */
    public String method_10800(int maxLength) {
        int n = readVarInt();
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    /** readString() with the default cap of 32767. */
    public String method_19772() {
        return method_10800(32767);
    }

    /** writeNbt(nbt): type byte (0 for null) + payload. */
    public class_2540 method_10794(class_2520 nbt) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            class_2507.writeNet(nbt, new DataOutputStream(bo));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        writeBytes(bo.toByteArray());
        return this;
    }

    /** readNbt(): the compound, or null. */
    public class_2487 method_10798() {
        ByteArrayInputStream bi = new ByteArrayInputStream(buf, readIndex, writeIndex - readIndex);
        try {
            // No size limit is applied to this read. Minecraft's readNbt caps the size of the NBT
            // it reads.
            class_2520 e = class_2507.readNet(new DataInputStream(bi));
            readIndex = writeIndex - bi.available();
            if (e != null && !(e instanceof class_2487)) throw new IllegalStateException("Not a compound tag: " + e);
            return (class_2487) e;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read NBT", e);
        }
    }
}
