package de.brirozo.mirrortrainers.client;

import com.mojang.blaze3d.systems.RenderSystem;

import de.brirozo.mirrortrainers.net.ActionPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Base for the gym screens: a centred panel drawn in a logical viewport that is scaled to fit
 * the window, with an animated opening and flat-styled buttons.
 *
 * Coordinates in widgets and in drawContent are inside this logical viewport; raw mouse input
 * is divided by {@code fit} before it reaches them.
 */
public abstract class GymScreenBase extends class_437 {
    /** Ticks elapsed since open. */
    protected int age = 0;
    /** Panel rect in logical viewport coordinates. */
    protected int px;
    protected int py;
    protected int vw;
    protected int vh;

    /** Scale from logical viewport to window pixels. */
    protected float fit = 1.0f;

    protected int pw;

    protected int ph;
    protected int accent = 0x3FA9F5;
    /** Time the last gym screen closed; a quick re-open uses the soft entrance. */
    private static long lastClosed = 0L;
    /** True when this screen opened right after another one closed. */
    private boolean soft = false;
    private final long startNs = System.nanoTime();
    /** Per-button hover animation value. */
    private final Map<class_4185, Float> hovers = new IdentityHashMap<>();
    /** Buttons drawn in their selected state. Rebuilt each open since buttons are recreated in build(). */
    private final Set<class_4185> selectedBtns = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<class_4185> flatBtns = new ArrayList<>();

    /** Flag a button as its current on/off state for this open. */
    protected void sel(class_4185 b, boolean on) {
        if (on) selectedBtns.add(b); else selectedBtns.remove(b);
    }

    protected GymScreenBase(class_2561 title, int pw, int ph) {
        super(title);
        this.pw = pw;
        this.ph = ph;
    }

    /** Draw the screen body; coords are in logical viewport space. */
    protected abstract void drawContent(class_332 g, int mx, int my, float t);

    /** Rebuild widgets against the current px/py/vw/vh (called from init()). */
    protected abstract void build();

    /** Override to suppress the base auto-title when the body draws its own hero/title. */
    protected boolean hideBaseTitle() {
        return false;
    }

    /**
     * Override to size the panel to the live window before px/vw are computed.
     * Screens without a variable-size layout leave this as a no-op.
     */
    protected void sizeToWindow() {}

    @Override
    protected void method_25426() {
        // Runs first because fit is derived from pw and ph.
        sizeToWindow();
        // Shrink the panel to fit a small window; grow it in quarter steps up to 2x when there is room.
        float room = Math.min((this.field_22789 - 4.0f) / pw, (this.field_22790 - 4.0f) / ph);
        // Fit shrinks freely below 1 but grows only in quarter steps, capped at 2. With a 854x480
        // window and a 300x200 panel, room is min(2.83, 2.38) = 2.38, which floors to 2.25 and is
        // capped to 2.0. A room of 0.8 is used as is.
        fit = room >= 1.0f ? Math.min(2.0f, (float) Math.floor(room * 4.0f) / 4.0f) : room;
        vw = Math.round(this.field_22789 / fit);
        vh = Math.round(this.field_22790 / fit);
        px = (vw - pw) / 2;
        py = (vh - ph) / 2;
        // Resizing calls init again with age above zero, so the entrance choice and Ui.open happen
        // only on the first init of this instance.
        if (age == 0) {
            soft = System.currentTimeMillis() - lastClosed < 450L;
            if (!soft) Ui.open();
        }
        // build() recreates the buttons, so hover and selection entries keyed by the old instances
        // are dropped first.
        hovers.clear();
        selectedBtns.clear();
        MenuMusic.enter(menuTrack());
        build();
    }

    /** Background-music track this screen wants (null = no track). */
    protected String menuTrack() {
        return null;
    }

    @Override
    public void method_25393() {
        age++;
    }

    @Override
    public void method_25432() {
        // Stamps the close time that the next screen's 450 ms soft check reads.
        lastClosed = System.currentTimeMillis();
        MenuMusic.leave();
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    } // we draw the panel ourselves

    /** True while the panel is still animating open. */
    static boolean opening = false;

    @SuppressWarnings("deprecation")
    @Override
    public void method_25394(class_332 g, int rawX, int rawY, float delta) {
        int mx = (int) (rawX / fit), my = (int) (rawY / fit);
        // Real-time clock (not per-frame age) so animations run at the same speed at any framerate.
        float t = (System.nanoTime() - startNs) / 50_000_000f;
        PokeView.beginFrame();

        float dur = soft ? 5.0f : 10.0f;
        float lin = Math.max(0.0f, Math.min(1.0f, t / dur));
        // Static, so it reflects whichever gym screen rendered last.
        opening = lin < 1.0f;
        float e = Ui.ease(lin);
        float c1 = 1.2f, c3 = c1 + 1f, u = lin - 1f;
        // Back easing: back is 0 at lin 0 (1 - 2.2 + 1.2) and 1 at lin 1, overshooting past 1 in
        // between. The scale therefore runs from 0.86*fit, slightly past fit, then settles.
        float back = 1f + c3 * u * u * u + c1 * u * u;
        float sc = fit * (soft ? (0.97f + 0.03f * e) : (0.86f + 0.14f * back));
        float rise = soft ? 0.0f : (1.0f - e) * 10.0f;

        g.method_25294(0, 0, this.field_22789, this.field_22790, Ui.argb(0, (int) (150 * (soft ? 1.0f : e))));

        // Scale the panel around its centre for the entrance animation.
        float cx = (px + pw / 2f) * fit, cy = (py + ph / 2f) * fit + rise;
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx, cy, 0);
        g.method_51448().method_22905(sc, sc, 1f);
        // Translating back by the logical centre lets everything below draw in logical
        // coordinates, with sc already including fit.
        g.method_51448().method_46416(-(px + pw / 2f), -(py + ph / 2f), 0);
        // Camera shake offset for the whole panel.
        g.method_51448().method_46416(shakeX(), shakeY(), 0);
        Ui.panel(g, px, py, pw, ph, accent, t);
        Ui.sparkles(g, px + 4, py + 4, pw - 8, ph - 8, accent, t);
        if (!hideBaseTitle())
            g.method_27534(this.field_22793, this.field_22785, px + pw / 2, py + 8, 0xFFFFFF);

        drawContent(g, mx, my, t);
        // Flush the content and clear depth so the buttons draw on top of it.
        g.method_51452();
        RenderSystem.clear(256, class_310.field_1703);

        flatBtns.clear();
        for (class_364 el : this.method_25396()) {
            if (el instanceof class_4185 b) {
                b.method_25350(0.02f);
                flatBtns.add(b);
            }
        }
        // The base widget pass gets the logical mouse position, matching the button rects.
        super.method_25394(g, mx, my, delta);
        for (class_4185 b : flatBtns) {
            if (!b.field_22764)
                continue; // hidden buttons are not drawn
            boolean hot = b.field_22763 && Ui.inside(mx, my, b.method_46426(), b.method_46427(),
                    b.method_25368(), b.method_25364());
            float h = hovers.getOrDefault(b, 0.0f);
            // Eases 30% toward the target each frame: hovering from 0 gives 0.3, 0.51, 0.66.
            h += ((hot ? 1.0f : 0.0f) - h) * 0.30f;
            hovers.put(b, h);
            int col = Ui.accentOf(b.method_25369());
            boolean sel = selectedBtns.contains(b);
            // A negative accentOf result means the label carries no colour tag.
            if (col < 0) // untagged buttons: slate body, but lit by selection
                col = sel ? accent : 0x6C7A9C;
            drawBtn(g, b, col, sel, h, t);
        }

        // Cover the panel while it opens, fading out as the entrance finishes.
        if (lin < 1.0f) {
            // The cover starts at alpha 235 and reaches 0 as the entrance ends.
            g.method_25294(px - 2, py - 2, px + pw + 2, py + ph + 2,
                    Ui.argb(0x101420, (int) ((1.0f - e) * 235)));
        }
        // Pops the push made before the panel transform.
        g.method_51448().method_22909();
    }

    @Override
    public final boolean method_25402(double mx, double my, int button) {
        return this.click(mx / fit, my / fit, button);
    }

    @Override
    public final boolean method_25401(double mx, double my, double dx, double dy) {
        return this.scroll(mx / fit, my / fit, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Called before the base handling and for every release, whether or not anything consumes
        // it.
        release();
        return super.method_25406(mx / fit, my / fit, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // A subclass drag takes precedence over widget dragging.
        if (drag(mx / fit, my / fit))
            return true;
        // Deltas are scaled too, so widgets move in logical units.
        return super.method_25403(mx / fit, my / fit, button, dx / fit, dy / fit);
    }

    /** Per-frame camera shake offset, applied to the whole panel on the draw translate. */
    protected int shakeX() { return 0; }
    protected int shakeY() { return 0; }

    /** Draw one button in the flat style. Override to paint a custom button. */
    protected void drawBtn(class_332 g, class_4185 b, int col, boolean sel, float h, float t) {
        Ui.drawFlat(g, this.field_22793, b.method_46426(), b.method_46427(),
                b.method_25368(), b.method_25364(), b.method_25369().getString(), col,
                b.field_22763, sel, false, h, t);
    }

    /** Continue a subclass-owned drag interaction in logical viewport coordinates. */
    protected boolean drag(double mx, double my) {
        return false;
    }

    /** Called for every mouse-button release reaching this screen. */
    protected void release() {
    }

    @Override
    public void method_16014(double mx, double my) {
        super.method_16014(mx / fit, my / fit);
    }

    protected boolean click(double mx, double my, int button) {
        return super.method_25402(mx, my, button);
    }

    /** Scroll handling for subclasses, in logical viewport coordinates. */
    protected boolean scroll(double mx, double my, double amount) {
        return false;
    }

    /** Send an action to the server. */
    protected static void send(String action) {
        ClientPlayNetworking.send(new ActionPayload(action));
    }

    protected static void send(String action, class_2487 data) {
        ClientPlayNetworking.send(new ActionPayload(action, data));
    }
}
