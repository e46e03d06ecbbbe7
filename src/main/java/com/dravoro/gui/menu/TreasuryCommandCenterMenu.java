/*
 * Server-side menu behind the treasury command center screen. It holds a CommandCenterView and
 * turns numeric button ids into navigation to other treasury menus through TreasuryMenuOpeners.
 * Button ids encode the action and, for per-currency actions, the currency's position in the
 * view's list, so the screen and this class must use the same base constants. The menu has no item
 * slots.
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

public final class TreasuryCommandCenterMenu extends AbstractContainerMenu {
    /**
     * Per-currency ids are base plus list index: 1000 to 1999 open the currency admin menu, 2000
     * to 2999 the hub, and 3000 upward the ledger. For example, 2003 opens the hub for the fourth
     * currency.
     */
    public static final int BUTTON_OPEN_CREATE = 0;
    public static final int BUTTON_OPEN_ADMIN_BASE = 1000;
    public static final int BUTTON_OPEN_HUB_BASE = 2000;
    public static final int BUTTON_OPEN_LEDGER_BASE = 3000;

    private final TreasuryAdminViews.CommandCenterView view;

    public TreasuryCommandCenterMenu(int containerId, Inventory inventory, TreasuryAdminViews.CommandCenterView view) {
        super(ModMenus.TREASURY_COMMAND_CENTER, containerId);
        this.view = view;
    }

    public TreasuryAdminViews.CommandCenterView view() {
        return view;
    }

    /**
     * Only server players are handled. Each range checks the index against the view's currency
     * list, and the mint desk and ledger ranges then check the per-currency flag, before opening
     * anything.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        // Creation is refused unless the view says the player may create a currency.
        if (buttonId == BUTTON_OPEN_CREATE) {
            if (!view.canCreateCurrency()) {
                return false;
            }
            TreasuryMenuOpeners.openCurrencyCreate(serverPlayer);
            return true;
        }
        if (buttonId >= BUTTON_OPEN_ADMIN_BASE && buttonId < BUTTON_OPEN_HUB_BASE) {
            int index = buttonId - BUTTON_OPEN_ADMIN_BASE;
            if (index < 0 || index >= view.currencies().size()) {
                return false;
            }
            TreasuryMenuOpeners.openCurrencyAdmin(serverPlayer, view.currencies().get(index).currencyId());
            return true;
        }
        if (buttonId >= BUTTON_OPEN_HUB_BASE && buttonId < BUTTON_OPEN_LEDGER_BASE) {
            int index = buttonId - BUTTON_OPEN_HUB_BASE;
            if (index < 0 || index >= view.currencies().size()) {
                return false;
            }
            if (!view.currencies().get(index).canOpenMintDesk()) {
                return false;
            }
            // The hub records COMMAND_CENTER as its return target, so its back button leads here.
            TreasuryMenuOpeners.openHub(
                    serverPlayer,
                    view.currencies().get(index).currencyId(),
                    TreasuryViews.ReturnTarget.COMMAND_CENTER
            );
            return true;
        }
        // This range has no upper bound, so any id at or above 3000 is read as a ledger index and
        // rejected only when that index is past the end of the currency list.
        if (buttonId >= BUTTON_OPEN_LEDGER_BASE) {
            int index = buttonId - BUTTON_OPEN_LEDGER_BASE;
            if (index < 0 || index >= view.currencies().size()) {
                return false;
            }
            if (!view.currencies().get(index).canOpenLedger()) {
                return false;
            }
            // Unlike the other branches, this one returns the result of opening the ledger, which
            // starts on page 0 with the ALL filter.
            return TreasuryMenuOpeners.openLedger(
                    serverPlayer,
                    view.currencies().get(index).currencyId(),
                    TreasuryViews.LedgerFilter.ALL,
                    0,
                    TreasuryViews.ReturnTarget.COMMAND_CENTER
            );
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // There are no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Validity is not tied to distance or state, so the menu stays open until it is replaced
        // or closed.
        return true;
    }
}
