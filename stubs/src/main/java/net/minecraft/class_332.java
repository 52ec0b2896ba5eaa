// Stand-in for Minecraft's DrawContext (intermediary class_332): paints fills and text with Java2D, textures/items as blank boxes.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.joml.Matrix4f;

public class class_332 {
    /** Pixels of the image per GUI pixel. */
    public static final int SCALE = 2;
    private final BufferedImage image;
    private final Graphics2D g;
    private final int guiW;
    private final class_4587 matrices = new class_4587();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    /** Every string drawn, with its position and width in GUI pixels after the pose (stand-in). */
    public final List<Drawn> texts = new ArrayList<>();

    /** A drawn string (stand-in). */
    public record Drawn(float x, float y, float w, String text) {}

    /** A context painting onto a fresh image of guiW*SCALE x guiH*SCALE pixels (stand-in constructor). */
    public class_332(int guiW, int guiH) {
        this.guiW = guiW;
        image = new BufferedImage(guiW * SCALE, guiH * SCALE, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setComposite(AlphaComposite.SrcOver);
        g.setFont(class_327.FONT);
    }

    public BufferedImage image() { return image; }

    public class_4587 method_51448() { return matrices; }

    public int method_51421() { return guiW; }

    /**
     * Does nothing here; Minecraft's draw() flushes the buffered vertices to the screen, while
     * this stub paints each call at once.
     */
    public void method_51452() {}

    public void method_51422(float r, float gr, float b, float a) { RenderSystem.setShaderColor(r, gr, b, a); }

    private Color color(int argb) {
        float[] s = RenderSystem.SHADER_COLOR;
        int a = Math.round((argb >>> 24) * s[3]), r = Math.round(((argb >> 16) & 255) * s[0]);
        int gr = Math.round(((argb >> 8) & 255) * s[1]), b = Math.round((argb & 255) * s[2]);
        return new Color(clamp(r), clamp(gr), clamp(b), clamp(a));
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    /** Sets the Graphics2D transform (image scale times the current pose) and clip. */
    private void prepare() {
        Matrix4f m = matrices.method_23760().method_23761();
        AffineTransform t = AffineTransform.getScaleInstance(SCALE, SCALE);
        t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        g.setTransform(new AffineTransform());
        Rectangle c = scissors.peek();
        g.setClip(c == null ? null : new Rectangle(c.x * SCALE, c.y * SCALE, c.width * SCALE, c.height * SCALE));
        g.setTransform(t);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        prepare();
        g.setColor(color(color));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        prepare();
        g.setPaint(new GradientPaint(0, y1, color(colorTop), 0, y2, color(colorBottom)));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle top = scissors.peek();
        scissors.push(top == null ? r : r.intersection(top));
    }

    public void method_44380() {
        // An empty stack is ignored here; Minecraft's disableScissor throws IllegalStateException
        // on underflow.
        scissors.poll();
    }

    /** Draws the string at (x, y) and records it; returns the x after it. */
    public int method_51433(class_327 tr, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        // Only alpha 0 is made opaque; Minecraft's TextRenderer does this for every alpha below 4
        // (mask 0xFC000000).
        if ((color >>> 24) == 0) color |= 0xFF000000; // no alpha given: opaque
        Matrix4f m = matrices.method_23760().method_23761();
        if (!text.isBlank()) texts.add(new Drawn(x * m.m00() + y * m.m10() + m.m30(), x * m.m01() + y * m.m11() + m.m31(), tr.method_1727(text) * m.m00(), text));
        prepare();
        if (shadow) {
            g.setColor(color((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2)));
            g.drawString(text, x + 1f, y + 8f);
        }
        g.setColor(color(color));
        g.drawString(text, (float) x, y + 7f);
        return x + tr.method_1727(text) + (shadow ? 1 : 0);
    }

    public int method_51439(class_327 tr, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(tr, text == null ? null : text.getString(), x, y, color, shadow);
    }

    public int method_51430(class_327 tr, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(tr, class_327.string(text), x, y, color, shadow);
    }

    public void method_27534(class_327 tr, class_2561 text, int centerX, int y, int color) {
        method_25300(tr, text.getString(), centerX, y, color);
    }

    public void method_25300(class_327 tr, String text, int centerX, int y, int color) {
        method_51433(tr, text, centerX - tr.method_1727(text) / 2, y, color, true);
    }

    public void method_51438(class_327 tr, class_2561 text, int x, int y) {
        int w = tr.method_27525(text);
        // A fixed dark box at a fixed offset; Minecraft's tooltip adds a border and shifts to stay
        // inside the screen.
        method_25294(x + 10, y - 14, x + 18 + w, y - 1, 0xF0100010);
        method_51439(tr, text, x + 14, y - 12, 0xFFFFFFFF, true);
    }

    /** Items are a blank 16x16 placeholder box. */
    public void method_51427(class_1799 stack, int x, int y) {
        method_25294(x + 1, y + 1, x + 15, y + 15, 0x80A0A0A0);
    }

    /**
     * Draws nothing; Minecraft draws the stack count and durability bar here.
     */
    public void method_51431(class_327 tr, class_1799 stack, int x, int y) {}

    /**
     * Draws nothing; Minecraft draws the stack's tooltip at the given point.
     */
    public void method_51446(class_327 tr, class_1799 stack, int x, int y) {}

    /** Textures are a blank placeholder box of the drawn size. */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        method_25294(x, y, x + width, y + height, 0x60C0C0C0);
    }
}
