/*
 * Carries one network message made of a kind string and an NBT compound, under the
 * mirrortrainers:data identifier. The codec writes the kind first and then the compound, and read
 * takes them back in that same order, so the two methods must stay in step.
 */
package de.brirozo.mirrortrainers.net;

import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Netzwerk-Payload mit Art-Kennung und NBT-Daten. */
public record DataPayload(String kind, class_2487 data) implements class_8710 {
    public static final class_8710.class_9154<DataPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("mirrortrainers", "data"));

    public static final class_9139<class_9129, DataPayload> CODEC = class_9139.method_56438(
            (p, buf) -> p.write(buf),
            DataPayload::read);

    private void write(class_9129 buf) {
        buf.method_10814(kind);
        buf.method_10794(data);
    }

    private static DataPayload read(class_9129 buf) {
        String kind = buf.method_19772();
        class_2487 d = buf.method_10798();
        // If the compound read from the buffer is null, an empty one takes its place, so receivers
        // always get a non-null data compound.
        return new DataPayload(kind, d == null ? new class_2487() : d);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
