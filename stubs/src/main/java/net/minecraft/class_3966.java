// Stand-in for Minecraft's EntityHitResult (intermediary class_3966): the entity that was clicked.
package net.minecraft;

public class class_3966 {
    /**
     * The entity is dropped here, unlike Minecraft, whose EntityHitResult keeps it and returns it
     * from getEntity.
     */
    public class_3966(class_1297 entity) {
    }
}
