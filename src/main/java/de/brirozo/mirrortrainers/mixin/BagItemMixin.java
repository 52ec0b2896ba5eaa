/*
 * Forces Cobblemon's bag item validity check to return false in ranked battles when the ranked
 * config enables blockBagItems; in every other case the original check runs.
 */
package de.brirozo.mirrortrainers.mixin;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;

import de.brirozo.mirrortrainers.ranked.RankedConfig;
import de.brirozo.mirrortrainers.ranked.RankedManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Ranked mode never allows bag items. */
@Mixin(value = BagItemActionResponse.class, remap = false)
public abstract class BagItemMixin {

    @Inject(method = "isValid", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void mirrortrainers$blockInRanked(ActiveBattlePokemon active, ShowdownMoveset moveset,
                                              boolean forceSwitch, CallbackInfoReturnable<Boolean> cir) {
        // Any exception is swallowed before setReturnValue runs, so isValid keeps its normal
        // result. require = 0 likewise lets startup continue if the target method is not found.
        try {   // non-critical: if the hook fails, leave the bag working
            if (!RankedConfig.get().blockBagItems) return;
            if (active.getBattle() == null) return;
            if (RankedManager.isRankedBattle(active.getBattle().getBattleId())) cir.setReturnValue(false);
        } catch (Throwable ignored) { }
    }
}
