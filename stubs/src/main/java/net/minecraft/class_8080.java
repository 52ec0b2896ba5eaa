// Stand-in for Minecraft's LimbAnimator (intermediary class_8080): inert.
package net.minecraft;

public class class_8080 {
    /** updateLimbs(speed, multiplier). */
    public void method_48568(float speed, float multiplier) {
    }
}
