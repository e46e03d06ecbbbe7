/*
 * Server-side menu for the currency creation screen. The only button it handles returns the player
 * to the command center; other ids and non-server players are rejected.
 */
package com.dravoro.gui.menu;

import com.dravoro.gui.TreasuryAdminViews;
import com.dravoro.registry.ModMenus;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class TreasuryCurrencyCreateMenu extends AbstractContainerMenu {
    public static final int BUTTON_BACK = 0;

    private final TreasuryAdminViews.CurrencyCreateView view;

    public TreasuryCurrencyCreateMenu(int containerId, Inventory inventory, TreasuryAdminViews.CurrencyCreateView view) {
        super(ModMenus.TREASURY_CURRENCY_CREATE, containerId);
        this.view = view;
    }

    public TreasuryAdminViews.CurrencyCreateView view() {
        return view;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        // Only the back button is handled here. The view is exposed through view() but is not read
        // by clickMenuButton.
        if (buttonId == BUTTON_BACK) {
            TreasuryMenuOpeners.openCommandCenter(serverPlayer);
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // No slots exist, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Validity is never checked, so the menu stays open until it is replaced or closed.
        return true;
    }
}
