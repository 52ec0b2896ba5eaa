// Stand-in for Minecraft's ServerWorld (intermediary class_3218): a server dimension whose entities tick.
package net.minecraft;

import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(key, false);
        this.server = server;
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    /** getEntity(uuid): null when absent or removed. */
    public class_1297 method_14190(UUID id) {
        class_1297 e = entity(id);
        return e == null || e.method_31481() ? null : e;
    }

    /** spawnEntity: adds it and fires ServerEntityEvents.ENTITY_LOAD. */
    @Override
    public boolean method_8649(class_1297 entity) {
        super.method_8649(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        // Always true, even for a duplicate UUID; Minecraft's spawnEntity returns false when the
        // entity is not added.
        return true;
    }

    /** Plain: one server tick of every entity. */
    public void tick() {
        for (class_1297 e : entities()) if (!e.method_31481()) e.tick();
    }
}
