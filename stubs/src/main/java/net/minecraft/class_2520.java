// Stand-in for Minecraft's NbtElement (intermediary class_2520): only what this mod calls.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

/** Root NBT type. Type ids: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
public interface class_2520 {
    /** The element's type id (see above). */
    byte typeId();

    /** Deep copy. */
    class_2520 deepCopy();

    /** Writes the payload (no type byte, no name) in the binary NBT form. */
    void write(DataOutput out) throws IOException;

    /** asString(): the raw value for strings, SNBT for everything else. */
    default String method_10714() {
        return toString();
    }
}
