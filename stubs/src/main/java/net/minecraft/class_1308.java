// Stand-in for Minecraft's MobEntity (intermediary class_1308): only what this mod calls.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    private boolean persistent;

    protected class_1308(class_1937 world) {
        super(world);
    }

    /** setPersistent(). */
    public void method_5971() {
        persistent = true;
    }

    /** Plain: whether setPersistent was called. */
    public boolean isPersistent() {
        return persistent;
    }
}
