// Stand-in for Fabric API's HudRenderCallback: only what this mod uses.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Fired by the client's renderer after the world, to draw HUD elements. */
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(ls -> (g, tc) -> ls.forEach(l -> l.onHudRender(g, tc)));

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
