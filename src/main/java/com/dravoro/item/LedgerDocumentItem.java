/*
 * Handles using an order or receipt document item. The server reads the order id stored on the
 * stack and opens the matching document screen in the style fixed by this item's DocumentType. It
 * sends the player a chat message when the id is missing or no document view could be built.
 */
package com.dravoro.item;

import com.dravoro.gui.TreasuryViews;
import com.dravoro.gui.menu.TreasuryMenuOpeners;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LedgerDocumentItem extends Item {
    private final DocumentType documentType;

    public LedgerDocumentItem(Item.Properties properties, DocumentType documentType) {
        super(properties);
        this.documentType = documentType;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client side returns SUCCESS without opening anything; the server side does the
        // lookup and opens the menu.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }

        // A blank id fails early with its own message, so the later "not found" message is only
        // shown for ids that were actually looked up.
        String orderId = OrderDocumentData.readOrderId(stack);
        if (orderId == null || orderId.isBlank()) {
            player.sendSystemMessage(Component.literal("This document is missing its order ID."));
            return InteractionResult.FAIL;
        }

        // Both cases use the seven-argument overload, so the return state is full-history access
        // with no physical ledger and no return target; only the style differs.
        boolean opened = switch (documentType) {
            case ORDER -> TreasuryMenuOpeners.openDocument(
                    serverPlayer,
                    orderId,
                    TreasuryViews.DocumentStyle.ORDER,
                    TreasuryViews.ReturnTarget.NONE,
                    "",
                    TreasuryViews.LedgerFilter.ALL,
                    0
            );
            case RECEIPT -> TreasuryMenuOpeners.openDocument(
                    serverPlayer,
                    orderId,
                    TreasuryViews.DocumentStyle.RECEIPT,
                    TreasuryViews.ReturnTarget.NONE,
                    "",
                    TreasuryViews.LedgerFilter.ALL,
                    0
            );
        };
        if (!opened) {
            player.sendSystemMessage(Component.literal("No ledger entry was found for order " + orderId + "."));
            return InteractionResult.FAIL;
        }

        return InteractionResult.SUCCESS;
    }

    public enum DocumentType {
        ORDER,
        RECEIPT
    }
}
