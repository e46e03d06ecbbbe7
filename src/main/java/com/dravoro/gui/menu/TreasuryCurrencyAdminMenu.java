/*
 * Server-side menu for one currency's admin page, with back, hub and ledger buttons that navigate
 * through TreasuryMenuOpeners. Both forward buttons first check permission flags from the
 * CurrencyAdminView. They pass CURRENCY_ADMIN as the return target so that those screens can come
 * back here.
 */
package com.dravoro.gui.menu;

import com.dravoro.gui.TreasuryAdminViews;
import com.dravoro.gui.TreasuryViews;
import com.dravoro.registry.ModMenus;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class TreasuryCurrencyAdminMenu extends AbstractContainerMenu {
    public static final int BUTTON_BACK = 0;
    public static final int BUTTON_OPEN_HUB = 1;
    public static final int BUTTON_OPEN_LEDGER = 2;

    private final TreasuryAdminViews.CurrencyAdminView view;

    public TreasuryCurrencyAdminMenu(int containerId, Inventory inventory, TreasuryAdminViews.CurrencyAdminView view) {
        super(ModMenus.TREASURY_CURRENCY_ADMIN, containerId);
        this.view = view;
    }

    public TreasuryAdminViews.CurrencyAdminView view() {
        return view;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        return switch (buttonId) {
            case BUTTON_BACK -> {
                // Back always succeeds and leads to the command center.
                TreasuryMenuOpeners.openCommandCenter(serverPlayer);
                yield true;
            }
            case BUTTON_OPEN_HUB -> {
                if (!view.canOpenMintDesk()) {
                    yield false;
                }
                TreasuryMenuOpeners.openHub(serverPlayer, view.currencyId(), TreasuryViews.ReturnTarget.CURRENCY_ADMIN);
                yield true;
            }
            // The && short-circuits, so the ledger is opened only when the view allows it; a
            // failed open also yields false.
            case BUTTON_OPEN_LEDGER -> view.canOpenLedger()
                    && TreasuryMenuOpeners.openLedger(serverPlayer, view.currencyId(), TreasuryViews.LedgerFilter.ALL, 0, TreasuryViews.ReturnTarget.CURRENCY_ADMIN);
            // Unknown ids are ignored and report false.
            default -> false;
        };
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
