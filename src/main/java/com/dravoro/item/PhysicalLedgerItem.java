/*
 * Gives the physical ledger item three behaviours. Using it in the air asks TreasuryMenuOpeners to
 * open the menu for that exact stack on the server, and tells the player the ledger is inactive if
 * that fails. Using it on a lectern with no book places it there. When a dropped ledger entity is
 * destroyed on the server, its stack is passed to TreasuryService so the ledger can be cleared.
 */
package com.dravoro.item;

import com.dravoro.gui.menu.TreasuryMenuOpeners;
import com.dravoro.service.TreasuryService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;

public class PhysicalLedgerItem extends Item {
    public PhysicalLedgerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success. Opening the menu and the failure message happen on the
        // server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (TreasuryMenuOpeners.openPhysicalLedger(serverPlayer, stack)) {
                return InteractionResult.SUCCESS;
            }
            player.sendSystemMessage(Component.literal("This ledger is no longer active."));
            // Reached when the opener returns false for this stack, for example one no longer tied
            // to an active ledger.
            return InteractionResult.FAIL;
        }
        return InteractionResult.FAIL;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        if (state.getBlock() instanceof LecternBlock && !state.getValue(LecternBlock.HAS_BOOK)) {
            Player player = context.getPlayer();
            if (LecternBlock.tryPlaceBook(player, context.getLevel(), context.getClickedPos(), state, context.getItemInHand())) {
                return InteractionResult.SUCCESS;
            }
            return super.useOn(context);
        }
        return super.useOn(context);
    }

    @Override
    public void onDestroyed(ItemEntity itemEntity) {
        super.onDestroyed(itemEntity);
        if (itemEntity != null && !itemEntity.level().isClientSide()) {
            TreasuryService.clearDestroyedPhysicalLedger(itemEntity.getItem());
        }
    }
}
