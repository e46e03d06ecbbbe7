/*
 * Hooks the return of PistonStructureResolver.resolve and turns a successful resolution into a
 * failure when ShopProtection finds a protected block among the positions to push or to destroy.
 * The shadowed fields give the mixin the resolver's level and the two lists that resolve has just
 * filled.
 */
package com.dravoro.mixin;

import com.dravoro.shop.ShopProtection;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A piston fails to push when a shop block would be pushed or destroyed.
 */
@Mixin(PistonStructureResolver.class)
public abstract class PistonStructureResolverMixin {
    @Shadow @Final private Level level;
    @Shadow @Final private List<BlockPos> toPush;
    @Shadow @Final private List<BlockPos> toDestroy;

    /**
     * At RETURN both lists are filled for the result being returned. Cancellable is required for
     * setReturnValue to be allowed.
     */
    @Inject(method = "resolve", at = @At("RETURN"), cancellable = true)
    private void dravoro$keepShopsInPlace(CallbackInfoReturnable<Boolean> cir) {
        // A false result already stops the piston, so the lists are scanned only when the piston
        // would move. Either list holding a protected position is enough to make the result false.
        if (cir.getReturnValueZ()
                && (ShopProtection.containsPistonProtectedBlock(level, toPush)
                        || ShopProtection.containsPistonProtectedBlock(level, toDestroy))) {
            cir.setReturnValue(false);
        }
    }
}
