// Stand-in for Minecraft's WorldSavePath (intermediary class_5218): a path relative to the world folder.
package net.minecraft;

public final class class_5218 {
    /** ROOT. */
    public static final class_5218 field_24188 = new class_5218(".");

    private final String relativePath;

    public class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    /** Plain: the path below the world folder. */
    public String relativePath() {
        return relativePath;
    }
}
