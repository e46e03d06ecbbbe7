/*
 * Server-side menu for a currency's treasury hub, which lists pending orders and links to the
 * ledger. It keeps track of how it was reached through the view's return target and passes that on
 * to the ledger and back, so chained back buttons retrace the path. Pending order buttons open
 * order documents whose return target is HUB.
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

public class TreasuryHubMenu extends AbstractContainerMenu {
    public static final int BUTTON_OPEN_LEDGER = 0;
    public static final int BUTTON_RETURN = 1;
    /**
     * Order buttons use 1000 plus the index in pendingOrders, so 1002 opens the third pending
     * order.
     */
    public static final int BUTTON_OPEN_ORDER_BASE = 1000;

    private final TreasuryViews.TreasuryHubView view;

    public TreasuryHubMenu(int containerId, Inventory inventory, TreasuryViews.TreasuryHubView view) {
        super(ModMenus.TREASURY_HUB, containerId);
        this.view = view;
    }

    public TreasuryViews.TreasuryHubView view() {
        return view;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        if (buttonId == BUTTON_RETURN) {
            // Only CURRENCY_ADMIN leads back to the currency admin page; every other target, NONE
            // included, leads to the command center.
            if (view.returnTarget() == TreasuryViews.ReturnTarget.CURRENCY_ADMIN) {
                TreasuryMenuOpeners.openCurrencyAdmin(serverPlayer, view.currencyId());
            } else {
                TreasuryMenuOpeners.openCommandCenter(serverPlayer);
            }
            return true;
        }
        if (buttonId == BUTTON_OPEN_LEDGER) {
            // The ledger button is refused when the view denies ledger access or when the currency
            // id is blank.
            if (!view.canOpenLedger() || view.currencyId().isBlank()) {
                return false;
            }
            // The hub's own back target is folded into the ledger's return target. A hub reached
            // from the command center gives the ledger HUB_FROM_COMMAND_CENTER, so the ledger's
            // back button can reopen this hub with COMMAND_CENTER still set. Any other origin
            // gives plain HUB.
            TreasuryViews.ReturnTarget target = TreasuryViews.ReturnTarget.HUB;
            if (view.returnTarget() == TreasuryViews.ReturnTarget.COMMAND_CENTER) {
                target = TreasuryViews.ReturnTarget.HUB_FROM_COMMAND_CENTER;
            } else if (view.returnTarget() == TreasuryViews.ReturnTarget.CURRENCY_ADMIN) {
                target = TreasuryViews.ReturnTarget.HUB_FROM_CURRENCY_ADMIN;
            }
            return TreasuryMenuOpeners.openLedger(
                    serverPlayer,
                    view.currencyId(),
                    TreasuryViews.LedgerFilter.ALL,
                    0,
                    target
            );
        }
        if (buttonId >= BUTTON_OPEN_ORDER_BASE) {
            int index = buttonId - BUTTON_OPEN_ORDER_BASE;
            if (index < 0 || index >= view.pendingOrders().size()) {
                return false;
            }
            TreasuryViews.PendingOrderSummary summary = view.pendingOrders().get(index);
            // The document opens in ORDER style with HUB as its return target, so its back button
            // reopens a hub.
            return TreasuryMenuOpeners.openDocument(
                    serverPlayer,
                    summary.orderId(),
                    TreasuryViews.DocumentStyle.ORDER,
                    TreasuryViews.ReturnTarget.HUB,
                    "",
                    LedgerAccessMode.FULL_HISTORY,
                    "",
                    0L,
                    TreasuryViews.LedgerFilter.ALL,
                    0
            );
        }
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
