// Stand-in for Minecraft's Item (intermediary class_1792): settings, name and the overridable methods this mod uses.
package net.minecraft;

import java.util.List;

public class class_1792 implements class_1935 {
    private final int maxCount;
    private final class_1814 rarity;

    public class_1792(class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.rarity = settings.rarity;
    }

    @Override
    public class_1792 asItem() {
        return this;
    }

    /** Plain: max stack size. */
    public int maxCount() {
        return maxCount;
    }

    /** Plain: the rarity from the settings. */
    public class_1814 rarity() {
        return rarity;
    }

    /** Plain: {@code item.<ns>.<path>} from the registry id. */
    public String translationKey() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return "item." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    /** getName(). */
    public class_2561 method_7848() {
        return class_2561.method_43471(translationKey());
    }

    /** use(world, user, hand): by default passes with the held stack. */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // Wraps the held stack as success, where Minecraft's default Item.use passes.
        return class_1271.method_29237(user.method_5998(hand), false);
    }

    /** useOnBlock(context): PASS by default. */
    public class_1269 method_7884(class_1838 context) {
        return class_1269.field_5811;
    }

    /** hasGlint(stack). */
    public boolean method_7886(class_1799 stack) {
        // Always false here; Minecraft's Item.hasGlint is true for enchanted stacks.
        return false;
    }

    /** appendTooltip(stack, context, tooltip, type): nothing by default. */
    public void method_7851(class_1799 stack, class_9635 context, List<class_2561> tooltip, class_1836 type) {
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41178.method_10221(this));
    }

    /** Item.Settings. */
    public static class class_1793 {
        int maxCount = 64;
        class_1814 rarity = class_1814.COMMON;

        public class_1793() {
        }

        /** maxCount(n). */
        public class_1793 method_7889(int n) {
            maxCount = n;
            return this;
        }

        /** rarity(r). */
        public class_1793 method_7894(class_1814 r) {
            rarity = r;
            return this;
        }
    }

    /** Item.TooltipContext. */
    public interface class_9635 {
        /** DEFAULT. */
        class_9635 field_51353 = new class_9635() {
        };
    }
}
