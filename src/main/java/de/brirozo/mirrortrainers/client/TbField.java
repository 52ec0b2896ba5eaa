package de.brirozo.mirrortrainers.client;

// Textfeld mit Hinweistext und Animationszustand (Hover, Fokus, Einblenden)
final class TbField extends net.minecraft.class_342 {
    float hov = 0f;   // 0..1 Hover-Alpha
    float foc = 0f;   // 0..1 Fokus-Ease
    final String hint;
    /**
     * Wall-clock ms, set at construction and reset by reveal().
     */
    long appearAt = System.currentTimeMillis();
    TbField(net.minecraft.class_327 tr, int x, int y, int w, int h, String hint) {
        super(tr, x, y, w, h, net.minecraft.class_2561.method_43473());
        this.hint = hint;
    }
    void reveal() { this.appearAt = System.currentTimeMillis(); }
    // Standard-Darstellung des Widgets unterdrückt
    @Override public void method_48579(net.minecraft.class_332 x, int mx, int my, float tk) {}
}
