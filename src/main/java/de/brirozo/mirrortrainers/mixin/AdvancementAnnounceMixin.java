package de.brirozo.mirrortrainers.mixin;

import java.lang.reflect.Field;

import de.brirozo.mirrortrainers.ranked.RankedManager;

import net.minecraft.class_2561;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Mutes advancement announcements while a match runs and for a short time after it ends. */
@Mixin(value = class_2985.class, remap = false)
public abstract class AdvancementAnnounceMixin {

    /**
     * Redirecting the chat broadcast in grantCriterion means the advancement is still granted and
     * only the message is dropped. The owner is the tracker's player field, found by its type.
     * require = 0 keeps startup working if the target is missing.
     */
    @Redirect(method = "method_12878", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_3324;method_43514(Lnet/minecraft/class_2561;Z)V"), remap = false, require = 0)
    private void mirrortrainers$quietAdvancement(class_3324 players, class_2561 message, boolean overlay) {
        boolean quiet = false;
        try {   // non-critical: if the check fails, the message is announced as usual
            for (Field f : getClass().getDeclaredFields()) {
                if (f.getType() != class_3222.class) continue;
                f.setAccessible(true);
                class_3222 owner = (class_3222) f.get(this);
                quiet = owner != null && RankedManager.quietAdvancements(owner.method_5667());
                break;
            }
        } catch (Throwable ignored) { }
        if (!quiet) players.method_43514(message, overlay);
    }
}
