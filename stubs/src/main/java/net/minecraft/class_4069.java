// Stand-in for Minecraft's ParentElement (intermediary class_4069): routes input to the children and keeps the focus.
package net.minecraft;

import java.util.List;

public interface class_4069 extends class_364 {
    List<? extends class_364> method_25396();

    /** The focused child or null (stand-in name). */
    class_364 getFocused();

    void method_25395(class_364 focused);

    boolean isDragging();

    void setDragging(boolean dragging);

    /** Offers the click to the children in order; the one that takes it gets the focus. */
    @Override
    default boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 e : List.copyOf(method_25396())) {
            if (e.method_25402(mouseX, mouseY, button)) {
                method_25395(e);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean method_25406(double mouseX, double mouseY, int button) {
        setDragging(false);
        for (class_364 e : List.copyOf(method_25396()))
            if (e.isMouseOver(mouseX, mouseY) && e.method_25406(mouseX, mouseY, button)) return true;
        return false;
    }

    @Override
    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        class_364 f = getFocused();
        return f != null && isDragging() && button == 0 && f.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each child under the pointer is tried in order until one takes the scroll. Minecraft's
        // ParentElement offers the scroll only to the first child under the pointer.
        for (class_364 e : List.copyOf(method_25396()))
            if (e.isMouseOver(mouseX, mouseY) && e.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
        return false;
    }

    @Override
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_364 f = getFocused();
        return f != null && f.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean charTyped(char chr, int modifiers) {
        class_364 f = getFocused();
        return f != null && f.charTyped(chr, modifiers);
    }
}
