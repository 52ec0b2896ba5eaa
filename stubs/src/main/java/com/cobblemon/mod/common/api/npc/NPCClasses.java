// Stand-in for Cobblemon's NPCClasses registry: only cobblemon:standard is known.
package com.cobblemon.mod.common.api.npc;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2960;

public final class NPCClasses {
    public static final NPCClasses INSTANCE = new NPCClasses();
    private static final Map<class_2960, NPCClass> CLASSES = new LinkedHashMap<>();

    static {
        class_2960 id = class_2960.method_60655("cobblemon", "standard");
        CLASSES.put(id, new NPCClass(id));
    }

    private NPCClasses() {}

    public static NPCClass getByIdentifier(class_2960 id) { return CLASSES.get(id); }

    public NPCClass getByName(String name) {
        class_2960 id = class_2960.method_12829(name.contains(":") ? name : "cobblemon:" + name);
        return id == null ? null : CLASSES.get(id);
    }
}
