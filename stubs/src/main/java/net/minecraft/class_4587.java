// Stand-in for Minecraft's MatrixStack (intermediary class_4587): a real stack of JOML matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_22903() {
        class_4665 top = stack.peek();
        stack.push(new class_4665(new Matrix4f(top.pos), new Matrix3f(top.normal)));
    }

    public void method_22909() {
        // The bottom entry is never popped here, so an unbalanced pop is ignored, whereas
        // Minecraft removes it.
        if (stack.size() > 1) stack.pop();
    }

    public void method_46416(float x, float y, float z) { stack.peek().pos.translate(x, y, z); }

    public void method_22905(float x, float y, float z) {
        stack.peek().pos.scale(x, y, z);
        if (x != 0 && y != 0 && z != 0) stack.peek().normal.scale(1f / x, 1f / y, 1f / z);
    }

    public void method_22907(Quaternionf q) {
        stack.peek().pos.rotate(q);
        stack.peek().normal.rotate(q);
    }

    public class_4665 method_23760() { return stack.peek(); }

    /** MatrixStack.Entry: the live position and normal matrices. */
    public static final class class_4665 {
        final Matrix4f pos;
        final Matrix3f normal;

        class_4665(Matrix4f pos, Matrix3f normal) {
            this.pos = pos;
            this.normal = normal;
        }

        public Matrix4f method_23761() { return pos; }

        public Matrix3f method_23762() { return normal; }
    }
}
