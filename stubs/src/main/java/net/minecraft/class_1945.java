// Stand-in for Minecraft's ModifiableWorld (intermediary class_1945): only what this mod calls.
package net.minecraft;

public interface class_1945 {
    /** spawnEntity(entity). */
    boolean method_8649(class_1297 entity);
}
