// Stand-in for Fabric API's KeyBindingHelper: only what this mod uses.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    /** Every binding registered by a mod, in order; the launcher's {@code key NAME} looks here. */
    public static final List<class_304> BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    /**
     * Duplicates are kept here, while Fabric API throws when a binding's id repeats.
     */
    public static class_304 registerKeyBinding(class_304 binding) {
        BINDINGS.add(binding);
        return binding;
    }
}
