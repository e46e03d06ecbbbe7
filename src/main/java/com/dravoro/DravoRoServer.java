/*
 * Installs the mod's server-side behaviour: packet receivers, shop events, a lectern interaction
 * for ledger items, hooks that load and shut down the order and shop managers, a per-tick shop
 * save flush, and the mint command. Both the common and the dedicated-server initializer can call
 * registerServerHooks, so an atomic flag lets only the first call register anything.
 */
package com.dravoro;

import com.dravoro.command.MintCommand;
import com.dravoro.gui.menu.TreasuryMenuOpeners;
import com.dravoro.network.DravoRoNetworking;
import com.dravoro.registry.ModItems;
import com.dravoro.shop.ShopEvents;
import com.dravoro.shop.ShopManager;
import com.dravoro.storage.OrderManager;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

public class DravoRoServer implements DedicatedServerModInitializer {
    /**
     * The first call's compareAndSet flips this flag; any later caller, even on another thread,
     * sees true and returns without registering.
     */
    private static final AtomicBoolean SERVER_HOOKS_REGISTERED = new AtomicBoolean(false);

    @Override
    public void onInitializeServer() {
        registerServerHooks();
    }

    public static void registerServerHooks() {
        if (!SERVER_HOOKS_REGISTERED.compareAndSet(false, true)) {
            return;
        }

        DravoRo.LOGGER.info("DravoRo Server Side Starting...");

        // Register server-side payload receivers
        DravoRoNetworking.registerServerReceivers();
        ShopEvents.register();

        // Ledger on a lectern (main hand only): sneak-use takes it back, plain use opens it.
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            // Only the main-hand call is handled, so one click cannot take or open the ledger
            // twice.
            if (hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }
            var state = level.getBlockState(hitResult.getBlockPos());
            // HAS_BOOK is read from the block state before the block entity is fetched, so empty
            // lecterns fall straight through to default handling.
            if (!(state.getBlock() instanceof LecternBlock) || !state.getValue(LecternBlock.HAS_BOOK)) {
                return InteractionResult.PASS;
            }
            if (!(level.getBlockEntity(hitResult.getBlockPos()) instanceof LecternBlockEntity lectern)) {
                return InteractionResult.PASS;
            }

            ItemStack book = lectern.getBook();
            if (!ModItems.isLedgerItem(book)) {
                return InteractionResult.PASS;
            }
            // On the client the use is reported as handled without acting, which stops the default
            // lectern handling; the server side does the work.
            if (level.isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.SUCCESS;
            }

            if (player.isSecondaryUseActive()) {
                // The stack is copied before clearContent empties the lectern, and resetBookState
                // clears the book flag on the block; if the inventory is full the copy is dropped
                // at the player.
                ItemStack returnedLedger = book.copy();
                lectern.clearContent();
                LecternBlock.resetBookState(player, level, hitResult.getBlockPos(), state, false);
                if (!player.getInventory().add(returnedLedger)) {
                    player.drop(returnedLedger, false);
                }
                player.containerMenu.broadcastChanges();
                return InteractionResult.SUCCESS;
            }

            // When openPhysicalLedger returns false, the player gets a chat message, and the click
            // is still consumed.
            if (!TreasuryMenuOpeners.openPhysicalLedger(serverPlayer, book)) {
                player.sendSystemMessage(Component.literal("This ledger is no longer active."));
            }
            return InteractionResult.SUCCESS;
        });

        // Load persisted state
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            OrderManager.getInstance().load(server);
            ShopManager.getInstance().load(server);
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Shutdown runs in the reverse order of loading: shops first, then orders.
            ShopManager.getInstance().shutdown();
            OrderManager.getInstance().shutdown();
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs at the end of every server tick; whether anything is written is decided inside
            // flushPendingSave.
            ShopManager.getInstance().flushPendingSave();
        });

        // Register commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> MintCommand.register(dispatcher));
    }
}
