/*
 * Reports each accepted move choice to SpectateNet after MoveActionResponse.isValid finishes,
 * without changing its result.
 */
package de.brirozo.mirrortrainers.mixin;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownMoveset;

import de.brirozo.mirrortrainers.ranked.SpectateNet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Observes move selection to drive the spectator view.
 * {@code require = 0} so a Cobblemon signature change never breaks startup.
 */
@Mixin(targets = "com.cobblemon.mod.common.battles.MoveActionResponse", remap = false)
public abstract class MoveChoiceMixin {

    @Inject(method = "isValid", at = @At("RETURN"), remap = false, require = 0)
    private void mirrortrainers$picked(ActiveBattlePokemon active, ShowdownMoveset moveset,
                                       boolean forceSwitch, CallbackInfoReturnable<Boolean> cir) {
        // Only a true result counts as a chosen move. At run time this is the MoveActionResponse
        // instance, so it is passed on as the response. Any thrown error is dropped so that
        // validation is unaffected.
        try { if (Boolean.TRUE.equals(cir.getReturnValue())) SpectateNet.moveChosen(active, this); }
        catch (Throwable ignored) { }
    }
}
