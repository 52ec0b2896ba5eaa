// Stand-in for Minecraft's TrackedData (intermediary class_2940): a key into a DataTracker.
package net.minecraft;

/**
 * Holds only a name, not an id and data handler.
 */
public class class_2940<T> {
    private final String name;

    public class_2940(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "TrackedData[" + name + "]";
    }
}
