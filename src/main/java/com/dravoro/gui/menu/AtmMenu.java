/*
 * Container menu for an ATM screen that adds no slots and turns one client button press into
 * opening another treasury menu. It keeps the AtmView given at construction. clickMenuButton reads
 * that view's header button flag and type to choose which TreasuryMenuOpeners call to make.
 */
package com.dravoro.gui.menu;

import com.dravoro.gui.TreasuryViews;
import com.dravoro.registry.ModMenus;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class AtmMenu extends AbstractContainerMenu {
    /**
     * Button id the client sends for the header action; every other id makes clickMenuButton
     * return false.
     */
    public static final int BUTTON_HEADER_ACTION = 100;

    private final TreasuryViews.AtmView view;

    public AtmMenu(int containerId, Inventory inventory, TreasuryViews.AtmView view) {
        super(ModMenus.ATM, containerId);
        this.view = view;
    }

    public TreasuryViews.AtmView view() {
        return view;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Returning true means the menu is never closed for validity reasons, whatever the
        // player's position.
        return true;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // The openers take a ServerPlayer, so a client-side call returns false and opens nothing.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        if (buttonId == BUTTON_HEADER_ACTION) {
            if (!view.showHeaderButton()) {
                return false;
            }

            switch (view.headerButtonType()) {
                case "TREASURY" -> {
                    TreasuryMenuOpeners.openCommandCenter(serverPlayer);
                    return true;
                }
                case "MANAGE" -> {
                    // Arrow cases do not fall through, so a null or blank id leaves the switch
                    // without returning and reaches the final return false.
                    if (view.createdCurrencyId() != null && !view.createdCurrencyId().isBlank()) {
                        TreasuryMenuOpeners.openCurrencyAdmin(serverPlayer, view.createdCurrencyId());
                        return true;
                    }
                }
                case "CREATE" -> {
                    TreasuryMenuOpeners.openCurrencyCreate(serverPlayer);
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }

        return false;
    }
}
