// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779): handed to HUD callbacks; the mod reads nothing.
package net.minecraft;

public interface class_9779 {
    class_9779 ZERO = new class_9779() {};
}
