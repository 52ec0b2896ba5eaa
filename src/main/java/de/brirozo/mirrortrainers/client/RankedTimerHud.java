package de.brirozo.mirrortrainers.client;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/**
 * Countdown shown at the top of the screen. Counts down locally from the last value set.
 *
 * Color language:
 * - white above 15s
 * - yellow (#FFD966) at/below 15s
 * - red (#FF5555) at/below 5s, with a pitched ping on each of the final ten seconds
 */
public final class RankedTimerHud {
    private RankedTimerHud() {}

    /**
     * System.currentTimeMillis() at expiry.
     */
    private static long endAt = 0;   // wall-clock ms when it hits zero; 0 = no timer
    private static int lastSec = -1; // for the one-tick-per-second ping

    public static void set(long ms) {
        // A non-positive duration hides the timer. Otherwise the remaining ms become an absolute
        // end time.
        endAt = ms <= 0 ? 0 : System.currentTimeMillis() + ms;
    }

    public static void clear() {
        endAt = 0;
        lastSec = -1;
    }

    public static void register() {
        HudRenderCallback.EVENT.register((g, tc) -> {
            if (endAt == 0) return;
            long left = endAt - System.currentTimeMillis();
            // "0s" stays up for one second past expiry before hiding.
            if (left < -1000) {
                endAt = 0; // expired without a fresh update: stop showing it
                return;
            }
            class_310 mc = class_310.method_1551();
            // The count is rounded up: 4001ms shows 5s and 1ms shows 1s.
            int secs = (int) Math.max(0, (left + 999) / 1000);
            int col = secs <= 5 ? 0xFF5555 : secs <= 15 ? 0xFFD966 : 0xFFFFFF;
            // end-of-countdown pings (last 10s, one per second)
            if (secs <= 10 && secs > 0 && secs != lastSec) {
                lastSec = secs;
                try {
                    class_3414 snd = class_3417.field_15204.comp_349();
                    // Higher pitch for the last three seconds. The catch keeps a sound failure
                    // from breaking HUD drawing.
                    mc.method_1483().method_4873(class_1109.method_4757(snd, secs <= 3 ? 1.6f : 1.2f, 0.8f));
                } catch (Throwable ignored) {}
            }
            // This re-arms the pings if the timer is set back above 10s.
            if (secs > 10) lastSec = -1;
            String txt = secs + "s";
            int w = mc.field_1772.method_1727(txt) + 20;
            int x = g.method_51421() / 2 - w / 2, y = 6;
            // dark frame with a progress strip over the last minute
            g.method_25294(x - 1, y - 1, x + w + 1, y + 17, 0x90000000);
            g.method_25294(x, y, x + w, y + 16, 0xB0101420);
            // The strip is full at 60s or more and half full at 30s.
            float frac = Math.max(0f, Math.min(1f, left / 60_000f));
            // col has no alpha, so it is made opaque here.
            g.method_25294(x, y + 14, x + (int) (w * frac), y + 16, 0xFF000000 | col);
            g.method_25300(mc.field_1772, txt, x + w / 2, y + 3, 0xFF000000 | col);
        });
    }
}
