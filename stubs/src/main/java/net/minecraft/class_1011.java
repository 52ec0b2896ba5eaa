// Stand-in for Minecraft's NativeImage (intermediary class_1011): a PNG read with ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final BufferedImage image;

    private class_1011(BufferedImage image) { this.image = image; }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        return new class_1011(img);
    }

    public int method_4307() { return image.getWidth(); }

    public int method_4323() { return image.getHeight(); }

    /**
     * Frees nothing here; Minecraft's NativeImage releases its native pixel memory on close.
     */
    @Override
    public void close() {}
}
