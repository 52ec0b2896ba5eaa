// Stand-in for Minecraft's Random (intermediary class_5819): a plain java.util.Random behind it.
package net.minecraft;

public interface class_5819 {
    /** create(). */
    static class_5819 method_43047() {
        java.util.Random r = new java.util.Random();
        return r::nextInt;
    }

    /** Plain: a number in [0, bound). */
    int nextInt(int bound);
}
