// Stand-in for Minecraft's ItemUsageContext (intermediary class_1838): an item used on a block face.
package net.minecraft;

public class class_1838 {
    private final class_1657 player;
    private final class_1937 world;
    private final class_2338 pos;
    private final class_2350 side;
    private final class_1799 stack;

    /**
     * The hand argument is dropped and there is no getHand(), which Minecraft's ItemUsageContext
     * has.
     */
    public class_1838(class_1657 player, class_1268 hand, class_1937 world, class_2338 pos, class_2350 side, class_1799 stack) {
        this.player = player;
        this.world = world;
        this.pos = pos;
        this.side = side;
        this.stack = stack;
    }

    /** getPlayer() (nullable). */
    public class_1657 method_8036() { return player; }
    /** getBlockPos(). */
    public class_2338 method_8037() { return pos; }
    /** getSide(). */
    public class_2350 method_8038() { return side; }
    /** getStack(). */
    public class_1799 method_8041() { return stack; }
    /** getWorld(). */
    public class_1937 method_8045() { return world; }
}
