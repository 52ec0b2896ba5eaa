// Stand-in for Minecraft's PlayerInventory (intermediary class_1661): 36 real slots, 0-8 the hotbar.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    private final class_1799[] main = new class_1799[36];
    /** Plain: the selected hotbar slot (0-8). */
    public int selectedSlot;

    public class_1661() {
        Arrays.fill(main, class_1799.field_8037);
    }

    public int method_5439() { return main.length; }
    public class_1799 method_5438(int slot) { return slot >= 0 && slot < main.length ? main[slot] : class_1799.field_8037; }
    /** Plain: puts a stack into a slot. */
    public void setStack(int slot, class_1799 stack) { main[slot] = stack; }
    /** Plain: the stack in the selected hotbar slot. */
    public class_1799 mainHandStack() { return main[selectedSlot]; }

    /** getEmptySlot(): -1 when full. */
    public int method_7376() {
        for (int i = 0; i < main.length; i++) if (main[i].method_7960()) return i;
        return -1;
    }

    /**
     * insertStack(stack): fills matching stacks (same item, no components) up to their max count,
     * then empty slots; the given stack shrinks by what went in. True if all of it went in.
     */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        for (int i = 0; i < main.length && !stack.method_7960(); i++) {
            class_1799 s = main[i];
            // Only stacks with neither custom data nor custom model data merge; Minecraft merges
            // any stacks of the same item whose components are equal.
            if (!s.method_7960() && s.method_7909() == stack.method_7909() && plain(s) && plain(stack)) {
                int move = Math.min(stack.method_7947(), s.method_7914() - s.method_7947());
                if (move > 0) {
                    s.method_7939(s.method_7947() + move);
                    stack.method_7934(move);
                }
            }
        }
        while (!stack.method_7960()) {
            int slot = method_7376();
            if (slot < 0) return false;
            int move = Math.min(stack.method_7947(), stack.method_7914());
            class_1799 put = stack.method_7972();
            put.method_7939(move);
            main[slot] = put;
            stack.method_7934(move);
        }
        return true;
    }

    private static boolean plain(class_1799 s) {
        return s.method_57824(class_9334.field_49628) == null && s.method_57824(class_9334.field_49637) == null;
    }
}
