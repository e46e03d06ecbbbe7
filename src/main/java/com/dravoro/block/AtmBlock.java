/*
 * Handles a player using this block with an empty hand: on the server it passes the player to
 * TreasuryMenuOpeners.openAtm.
 */
package com.dravoro.block;

import com.dravoro.gui.menu.TreasuryMenuOpeners;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The ATM block. Using it opens the ATM menu; the client only reports success.
 */
public class AtmBlock extends Block {
    public AtmBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The level check and the ServerPlayer pattern together limit menu opening to the server
        // side. The client call falls through to the same SUCCESS result, so both sides treat the
        // use as handled.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            TreasuryMenuOpeners.openAtm(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }
}
