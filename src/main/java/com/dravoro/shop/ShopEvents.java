/*
 * Handles how players use and break shop blocks in the world, using the ShopManager singleton as
 * the shared store of shops by location. register() adds two Fabric handlers. The use-block
 * handler first blocks block placement above glass shop displays. It then opens the owner or buy
 * menu when a shop is clicked, or creates a shop when a sign is used on an empty barrel. The break
 * handler cancels every break of a shop block and tells the player why. On the client, the use
 * handler returns SUCCESS without side effects, and the server does the real work.
 */
package com.dravoro.shop;

import com.dravoro.gui.menu.ShopMenuOpeners;
import com.dravoro.permissions.PermissionsUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SignItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ShopEvents
{
    /**
     * Set on the first register() call; compareAndSet makes any later or concurrent call return
     * early, so each handler is added only once and never runs twice per event.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private ShopEvents()
    {
    }

    public static void register()
    {
        if(!REGISTERED.compareAndSet(false, true))
        {
            return;
        }

        UseBlockCallback.EVENT.register((player, level, hand, hitResult) ->
        {
            // The callback can be fired once per hand, so only the main-hand pass is handled and
            // an off-hand pass falls through to normal use.
            if(hand != InteractionHand.MAIN_HAND)
            {
                return InteractionResult.PASS;
            }

            BlockPos pos = hitResult.getBlockPos();
            ShopLocation location = ShopLocation.of(level, pos);
            ItemStack stack = player.getItemInHand(hand);
            // Checked before the sneak test below, so sneaking does not let a player place a block
            // above a glass display.
            InteractionResult protectedPlacement = handleProtectedPlacement(player, level, pos, hitResult.getDirection(), stack);

            if(protectedPlacement != InteractionResult.PASS)
            {
                return protectedPlacement;
            }

            // Sneaking with an item skips the shop menus and lets normal use continue; sneaking
            // with an empty hand still reaches them.
            if(player.isSecondaryUseActive() && !stack.isEmpty())
            {
                return InteractionResult.PASS;
            }

            Shop shop = ShopManager.getInstance().getShop(location);

            if(shop != null)
            {
                // The client returns SUCCESS without opening anything; the server opens the menu
                // in its own pass.
                if(level.isClientSide())
                {
                    return InteractionResult.SUCCESS;
                }

                if(player instanceof ServerPlayer serverPlayer)
                {
                    // Only the owner's click refreshes the stored owner name from their profile;
                    // for anyone else the current name is written back unchanged.
                    shop.setOwnerName(shop.ownerUuid().equals(serverPlayer.getUUID()) ? serverPlayer.getGameProfile().name() : shop.ownerName());

                    // The owner gets the owner menu without any permission check.
                    if(shop.ownerUuid().equals(serverPlayer.getUUID()))
                    {
                        ShopMenuOpeners.openOwner(serverPlayer, location);
                    }
                    else if(PermissionsUtil.hasPermission(serverPlayer, "dravoro.shop.buy", 0)
                        || PermissionsUtil.hasPermission(serverPlayer, "dravoro.admin.shop", 2))
                    {
                        ShopMenuOpeners.openBuy(serverPlayer, location);
                    }
                    else
                    {
                        serverPlayer.sendSystemMessage(Component.literal("You do not have permission to trade with shops."));
                    }
                }

                // Every click on a shop is consumed, even one that was denied, so the block's own
                // interaction does not run.
                return InteractionResult.CONSUME;
            }

            // A shop is created only when the player holds a sign and is not sneaking; sneaking
            // with a sign falls through to normal placement.
            if(stack.getItem() instanceof SignItem && !player.isSecondaryUseActive())
            {
                // The player passed is null on the client, so the "empty the container" message is sent
                // only by the server.
                if(!isShopHolder(level, pos, level.getBlockState(pos), player instanceof ServerPlayer serverPlayer ? serverPlayer : null))
                {
                    return InteractionResult.PASS;
                }

                if(level.isClientSide())
                {
                    return InteractionResult.SUCCESS;
                }

                // If createEmptyShop fails, no menu opens, but the click is still consumed, so the
                // sign is not placed.
                if(player instanceof ServerPlayer serverPlayer && ShopService.createEmptyShop(serverPlayer, location))
                {
                    ShopMenuOpeners.openOwner(serverPlayer, location);
                }

                return InteractionResult.CONSUME;
            }

            return InteractionResult.PASS;
        });

        // Returning false cancels the break, so no player can break a shop block, including its
        // owner and admins; each only gets a different message.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
        {
            ShopLocation location = ShopLocation.of(level, pos);
            Shop shop = ShopManager.getInstance().getShop(location);

            if(shop == null)
            {
                // Blocks that are not shops break normally.
                return true;
            }

            if(player instanceof ServerPlayer serverPlayer)
            {
                if(shop.ownerUuid().equals(serverPlayer.getUUID()))
                {
                    serverPlayer.sendSystemMessage(Component.literal("Open the shop menu and use Delete Shop to remove this shop."));
                }
                else if(PermissionsUtil.hasPermission(serverPlayer, "dravoro.admin.shop", 2))
                {
                    serverPlayer.sendSystemMessage(Component.literal("Shift-breaking is disabled. Open the shop menu to delete this shop."));
                }
                else
                {
                    serverPlayer.sendSystemMessage(Component.literal("You cannot break this shop."));
                }
            }

            return false;
        });
    }

    /**
     * Computes where a held block item would go, which is the clicked position moved one step
     * toward the clicked face, and refuses placement when the block just below that spot is a shop
     * with a GLASS display. For example, clicking the top face of a shop at y 64 targets y 65,
     * whose block below is the shop itself. Items that are not block items always pass.
     */
    private static InteractionResult handleProtectedPlacement(Player player, Level level, BlockPos clickedPos, Direction face, ItemStack stack)
    {
        if(!(stack.getItem() instanceof BlockItem))
        {
            return InteractionResult.PASS;
        }

        BlockPos targetPos = clickedPos.relative(face);
        Shop shopBelow = ShopManager.getInstance().getShop(ShopLocation.of(level, targetPos.below()));

        if(shopBelow != null && shopBelow.mutableDisplay().type() == ShopDisplayType.GLASS)
        {
            if(level.isClientSide())
            {
                return InteractionResult.SUCCESS;
            }

            if(player instanceof ServerPlayer serverPlayer)
            {
                serverPlayer.sendSystemMessage(Component.literal("You cannot place a block above this shop display."));
            }

            return InteractionResult.CONSUME;
        }

        return InteractionResult.PASS;
    }

    /**
     * Accepts only a barrel whose block entity is a Container with no items in it. player may be
     * null; that only suppresses the message, not the check.
     */
    private static boolean isShopHolder(Level level, BlockPos pos, BlockState state, ServerPlayer player)
    {
        boolean barrel = state.getBlock() instanceof BarrelBlock;

        if(!barrel)
        {
            return false;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);

        if(blockEntity instanceof Container container)
        {
            if(!container.isEmpty())
            {
                if(player != null)
                {
                    player.sendSystemMessage(Component.literal("Empty the container before creating a shop."));
                }

                return false;
            }

            return true;
        }

        // A barrel with no Container block entity is refused.
        return false;
    }
}
