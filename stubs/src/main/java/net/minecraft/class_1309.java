// Stand-in for Minecraft's LivingEntity (intermediary class_1309): hands, equipment and status effects.
package net.minecraft;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    /** lastHandSwingProgress. */
    public float field_6229;
    /** handSwingProgress. */
    public float field_6251;
    /** limbAnimator. */
    public final class_8080 field_42108 = new class_8080();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    /** Plain: active status effects by id, value = {ticks left, amplifier}. */
    private final Map<String, int[]> effects = new LinkedHashMap<>();

    protected class_1309(class_1937 world) {
        super(world);
    }

    /** getStackInHand(hand). */
    public class_1799 method_5998(class_1268 hand) {
        return equipment.getOrDefault(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.OFFHAND, class_1799.field_8037);
    }

    /** getMainHandStack(). */
    public class_1799 method_6047() {
        return method_5998(class_1268.field_5808);
    }

    /** equipStack(slot, stack). */
    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    /** Plain (effect command): adds or replaces an effect. */
    public void addEffect(String id, int ticks, int amplifier) {
        effects.put(id, new int[]{ticks, amplifier});
    }

    /** Plain (effect command): removes one effect (id) or all (null); true if something was removed. */
    public boolean clearEffect(String id) {
        if (id == null) {
            boolean any = !effects.isEmpty();
            effects.clear();
            return any;
        }
        return effects.remove(id) != null;
    }

    /** Plain: the active effects (id → {ticks left, amplifier}). */
    public Map<String, int[]> effects() {
        return effects;
    }

    @Override
    public void tick() {
        super.tick();
        effects.values().removeIf(e -> --e[0] <= 0);
    }
}
