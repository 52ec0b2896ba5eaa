// Stand-in for Minecraft's TypedActionResult (intermediary class_1271): a result with a value.
package net.minecraft;

public class class_1271<T> {
    private final T value;

    /**
     * The result is discarded here; Minecraft's TypedActionResult keeps it for getResult.
     */
    public class_1271(class_1269 result, T value) {
        this.value = value;
    }

    /** success(value, swingHand). */
    public static <T> class_1271<T> method_29237(T data, boolean swingHand) {
        return new class_1271<>(class_1269.field_5812, data);
    }

    /** Plain: the value (the stack now in hand for Item.use). */
    public T value() { return value; }
}
