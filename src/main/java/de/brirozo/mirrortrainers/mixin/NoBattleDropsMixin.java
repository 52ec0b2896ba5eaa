package de.brirozo.mirrortrainers.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonServerDelegate;

import de.brirozo.mirrortrainers.clone.CloneManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses death drops for battle clones and for Pokemon that belong to a clone.
 * Drops still apply to all other deaths.
 */
@Mixin(value = PokemonServerDelegate.class, remap = false)
public abstract class NoBattleDropsMixin {

    /**
     * Cancelling at HEAD skips every drop for this death.
     */
    @Inject(method = "doDeathDrops", at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrortrainers$noBattleDrops(CallbackInfo ci) {
        try {
            PokemonEntity e = ((PokemonServerDelegate) (Object) this).getEntity();
            // With no entity, drops proceed as usual.
            if (e == null) return;
            // The second check uses CloneManager for Pokemon tied to a clone rather than flagged
            // as one.
            if (e.isBattleClone() || CloneManager.isClone(e.method_35057())) ci.cancel();
        } catch (Throwable ignored) { }
    }
}
