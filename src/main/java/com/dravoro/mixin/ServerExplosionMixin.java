/*
 * Hooks the return of ServerExplosion.calculateExplodedPositions and hands the returned position
 * list to ShopProtection together with the explosion's level.
 */
package com.dravoro.mixin;

import com.dravoro.shop.ShopProtection;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shop blocks are taken out of the blocks an explosion destroys.
 */
@Mixin(ServerExplosion.class)
public abstract class ServerExplosionMixin {
    @Shadow @Final private ServerLevel level;

    @Inject(method = "calculateExplodedPositions", at = @At("RETURN"))
    private void dravoro$spareShops(CallbackInfoReturnable<List<BlockPos>> cir) {
        // The return value is never replaced here, so removing protected positions can only work
        // by changing this same list object that the method returns.
        ShopProtection.removeExplosionProtectedBlocks(level, cir.getReturnValue());
    }
}
