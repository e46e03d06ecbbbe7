/*
 * Server-side menu for a currency ledger with a single back button. The button turns the ledger's
 * return target back into the menu it came from. For a hub, it also restores that hub's own back
 * target.
 */
package com.dravoro.gui.menu;

import com.dravoro.gui.TreasuryViews;
import com.dravoro.ledger.LedgerAccessMode;
import com.dravoro.registry.ModMenus;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class TreasuryLedgerMenu extends AbstractContainerMenu {
    public static final int BUTTON_OPEN_HUB = 0;

    private final TreasuryViews.TreasuryLedgerView view;

    public TreasuryLedgerMenu(int containerId, Inventory inventory, TreasuryViews.TreasuryLedgerView view) {
        super(ModMenus.TREASURY_LEDGER, containerId);
        this.view = view;
    }

    public TreasuryViews.TreasuryLedgerView view() {
        return view;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        if (buttonId == BUTTON_OPEN_HUB) {
            // Only FULL_HISTORY ledgers allow going back; in any other access mode the button is
            // rejected.
            if (view.accessMode() != LedgerAccessMode.FULL_HISTORY) {
                return false;
            }
            // HUB_FROM_COMMAND_CENTER and HUB_FROM_CURRENCY_ADMIN reopen the hub with
            // COMMAND_CENTER or CURRENCY_ADMIN as its return target, reversing the mapping
            // TreasuryHubMenu applies when opening the ledger. Plain HUB reopens the hub with
            // NONE.
            switch (view.returnTarget()) {
                case COMMAND_CENTER -> {
                    TreasuryMenuOpeners.openCommandCenter(serverPlayer);
                    return true;
                }
                case CURRENCY_ADMIN -> {
                    TreasuryMenuOpeners.openCurrencyAdmin(serverPlayer, view.currencyId());
                    return true;
                }
                case HUB_FROM_COMMAND_CENTER -> {
                    TreasuryMenuOpeners.openHub(serverPlayer, view.currencyId(), TreasuryViews.ReturnTarget.COMMAND_CENTER);
                    return true;
                }
                case HUB_FROM_CURRENCY_ADMIN -> {
                    TreasuryMenuOpeners.openHub(serverPlayer, view.currencyId(), TreasuryViews.ReturnTarget.CURRENCY_ADMIN);
                    return true;
                }
                case HUB -> {
                    TreasuryMenuOpeners.openHub(serverPlayer, view.currencyId(), TreasuryViews.ReturnTarget.NONE);
                    return true;
                }
                // Any other target, such as NONE or LEDGER, opens nothing.
                default -> {
                    return false;
                }
            }
        }
        // Ids other than BUTTON_OPEN_HUB are ignored.
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
