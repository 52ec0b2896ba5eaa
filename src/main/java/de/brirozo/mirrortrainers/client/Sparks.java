/*
 * Keeps a capped list of short-lived square particles for UI effects. burst and ring spawn
 * particles through emit, which drops any beyond the cap. Each frame the caller passes dt() into
 * draw, which ages, moves, fades and removes the particles. lastNs is per-instance state, so dt()
 * should be called once per frame.
 */
package de.brirozo.mirrortrainers.client;

/**
 * Leichter Partikel-Puffer fuer kurze UI-Akzente.
 * Begrenzte Partikelzahl, einfache Physik (Gravitation) und Quadrate als Partikel.
 */
final class Sparks {
    private static final class Particle { float x, y, vx, vy, life, decay, grav; int col, size; }

    private final java.util.List<Particle> list = new java.util.ArrayList<>();
    private final int cap;
    private long lastNs = 0;

    Sparks() { this(64); }
    Sparks(int cap) { this.cap = cap; }

    boolean isEmpty() { return list.isEmpty(); }

    void burst(float x, float y, int col, int n, float speed) {
        // Picks a random angle and 35–100% of speed, subtracts 0.3*speed from vy, and applies
        // gravity 46.
        for (int i = 0; i < n && list.size() < cap; i++) {
            double a = Math.random() * Math.PI * 2;
            float sp = speed * (0.35f + (float) Math.random() * 0.65f);
            emit(x, y, (float) Math.cos(a) * sp, (float) Math.sin(a) * sp - speed * 0.3f,
                 0.7f + (float) Math.random() * 0.3f, 1.5f, 46f, col, 2);
        }
    }

    void ring(float x, float y, int col, int n, float speed) {
        for (int i = 0; i < n && list.size() < cap; i++) {
            // Angles are evenly spaced. Vertical speed is scaled by 0.55 to flatten the ring, and
            // there is no gravity. An n of 0 never enters the loop, so the division by n does not
            // run.
            double a = (i * Math.PI * 2) / n;
            emit(x, y, (float) Math.cos(a) * speed, (float) Math.sin(a) * speed * 0.55f,
                 1.0f, 1.7f, 0f, col, 2);
        }
    }

    void emit(float x, float y, float vx, float vy, float life, float decay, float grav, int col, int size) {
        if (list.size() >= cap) return;
        Particle p = new Particle();
        p.x = x; p.y = y; p.vx = vx; p.vy = vy; p.life = life; p.decay = decay; p.grav = grav;
        p.col = col; p.size = size; list.add(p);
    }

    /** dt seit letztem Aufruf in Sekunden (auf 50 ms gedeckelt); 0.016 beim ersten Aufruf */
    float dt() {
        long now = System.nanoTime();
        // Example: frames 200 ms apart return 0.05.
        float dt = lastNs == 0 ? 0.016f : Math.min(0.05f, (now - lastNs) / 1e9f);
        lastNs = now;
        return dt;
    }

    void draw(net.minecraft.class_332 g, float dt) {
        if (list.isEmpty()) return;
        // Iterating backwards means remove(i) does not shift elements that have not been visited
        // yet.
        for (int i = list.size() - 1; i >= 0; i--) {
            Particle p = list.get(i);
            p.life -= dt * p.decay;
            if (p.life <= 0) { list.remove(i); continue; }
            p.vy += p.grav * dt;
            p.x += p.vx * dt; p.y += p.vy * dt;
            // Life of 1 or more stays fully opaque, and life 0.5 gives alpha 127.
            int a = Math.max(0, Math.min(255, (int) (Math.min(1f, p.life) * 255)));
            int ix = (int) Math.floor(p.x), iy = (int) Math.floor(p.y);
            g.method_51448().method_22903();
            // The fractional remainder is translated so the square lands at sub-pixel positions.
            // Push and pop keep that translation from leaking into later particles.
            g.method_51448().method_46416(p.x - ix, p.y - iy, 0);
            g.method_25294(ix, iy, ix + p.size, iy + p.size, Ui.argb(p.col, a));
            g.method_51448().method_22909();
        }
    }
}
