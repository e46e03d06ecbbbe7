/*
 * Decides whether a piston push or an explosion may affect registered shop blocks. Each position
 * is turned into a ShopLocation and looked up in the ShopManager singleton; a position counts as
 * protected only if that lookup returns a shop. The piston check can be switched off through the
 * shop.blockPiston config flag, while the explosion filter always runs.
 */
package com.dravoro.shop;

import com.dravoro.config.TreasuryConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class ShopProtection {
    private ShopProtection() {
    }

    /**
     * Stops at the first shop position and returns true. It returns false when the config flag is
     * off or either argument is null, so in those cases no piston move is blocked.
     */
    public static boolean containsPistonProtectedBlock(Level level, List<BlockPos> positions) {
        if (!TreasuryConfig.DATA.shop.blockPiston || level == null || positions == null) {
            return false;
        }
        for (BlockPos position : positions) {
            if (isShop(level, position)) {
                return true;
            }
        }
        return false;
    }

    public static void removeExplosionProtectedBlocks(Level level, List<BlockPos> positions) {
        if (level == null || positions == null || positions.isEmpty()) {
            return;
        }
        // Edits the caller's list in place rather than returning a new one, so the list must be
        // modifiable; an immutable list would throw UnsupportedOperationException here.
        positions.removeIf(position -> isShop(level, position));
    }

    private static boolean isShop(Level level, BlockPos position) {
        ShopLocation location = ShopLocation.of(level, position);
        return ShopManager.getInstance().getShop(location) != null;
    }
}
