/*
 * Server-side menu for a treasury order document, which can approve or cancel the order or send
 * the player back. The DocumentView carries the order id, the display style and every value needed
 * to rebuild the previous screen: return target, ledger currency, access mode, instance, creation
 * time, filter and page. After a decision the document reopens through TreasuryMenuOpeners.
 * handleReturn is used when the player clicks back and when reopening fails.
 */
package com.dravoro.gui.menu;

import com.dravoro.gui.TreasuryViews;
import com.dravoro.registry.ModMenus;
import com.dravoro.service.TreasuryService;
import com.dravoro.storage.Order;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class TreasuryDocumentMenu extends AbstractContainerMenu {
    public static final int BUTTON_APPROVE = 0;
    public static final int BUTTON_CANCEL = 1;
    public static final int BUTTON_RETURN = 2;

    private final TreasuryViews.DocumentView view;

    public TreasuryDocumentMenu(int containerId, Inventory inventory, TreasuryViews.DocumentView view) {
        super(ModMenus.TREASURY_DOCUMENT, containerId);
        this.view = view;
    }

    public TreasuryViews.DocumentView view() {
        return view;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        // Return is checked before the decision check, so it works even on documents that hide the
        // approve and cancel buttons.
        if (buttonId == BUTTON_RETURN) {
            return handleReturn(serverPlayer);
        }
        if (!view.showDecisionButtons()) {
            return false;
        }

        Order.OrderStatus targetStatus = switch (buttonId) {
            case BUTTON_APPROVE -> Order.OrderStatus.APPROVED;
            case BUTTON_CANCEL -> Order.OrderStatus.CANCELLED;
            default -> null;
        };

        if (targetStatus == null) {
            return false;
        }

        // The order is processed first, and its message is sent whatever the outcome, before any
        // menu changes.
        var result = TreasuryService.processOrder(serverPlayer, view.orderId(), targetStatus);
        serverPlayer.sendSystemMessage(result.message());

        TreasuryViews.ReturnTarget returnTarget = view.returnTarget();
        // After a successful decision made from the ledger, the saved filter is replaced with ALL;
        // a failed decision or any other return target keeps the saved filter.
        TreasuryViews.LedgerFilter returnLedgerFilter = result.success() && returnTarget == TreasuryViews.ReturnTarget.LEDGER
                ? TreasuryViews.LedgerFilter.ALL
                : view.returnLedgerFilter();

        // The same order reopens in RECEIPT style on success and in its current style on failure,
        // and the return context is passed on unchanged apart from the filter.
        boolean reopened = TreasuryMenuOpeners.openDocument(
                serverPlayer,
                view.orderId(),
                result.success() ? TreasuryViews.DocumentStyle.RECEIPT : view.style(),
                returnTarget,
                view.returnLedgerCurrencyId(),
                view.returnLedgerAccessMode(),
                view.returnLedgerInstanceId(),
                view.returnLedgerCreatedAt(),
                returnLedgerFilter,
                view.returnLedgerPage()
        );
        // If the document cannot be reopened, the player is sent straight to the return target
        // instead.
        if (!reopened) {
            handleReturn(serverPlayer);
        }
        // The return value reflects the order processing, not whether reopening worked.
        return result.success();
    }

    /**
     * Maps the stored return target to a menu. The three HUB targets differ only in the back
     * target given to the reopened hub, and every hub and admin target uses returnLedgerCurrencyId
     * as the currency.
     */
    private boolean handleReturn(ServerPlayer serverPlayer) {
        return switch (view.returnTarget()) {
            case LEDGER -> {
                if (!TreasuryMenuOpeners.openLedger(
                        serverPlayer,
                        view.returnLedgerCurrencyId(),
                        view.returnLedgerAccessMode(),
                        view.returnLedgerInstanceId(),
                        view.returnLedgerCreatedAt(),
                        view.returnLedgerFilter(),
                        view.returnLedgerPage()
                )) {
                    // When the ledger cannot be reopened, that currency's hub opens instead, with
                    // no return target.
                    TreasuryMenuOpeners.openHub(serverPlayer, view.returnLedgerCurrencyId(), TreasuryViews.ReturnTarget.NONE);
                }
                yield true;
            }
            case HUB -> {
                TreasuryMenuOpeners.openHub(serverPlayer, view.returnLedgerCurrencyId(), TreasuryViews.ReturnTarget.NONE);
                yield true;
            }
            case HUB_FROM_COMMAND_CENTER -> {
                TreasuryMenuOpeners.openHub(serverPlayer, view.returnLedgerCurrencyId(), TreasuryViews.ReturnTarget.COMMAND_CENTER);
                yield true;
            }
            case HUB_FROM_CURRENCY_ADMIN -> {
                TreasuryMenuOpeners.openHub(serverPlayer, view.returnLedgerCurrencyId(), TreasuryViews.ReturnTarget.CURRENCY_ADMIN);
                yield true;
            }
            case COMMAND_CENTER -> {
                TreasuryMenuOpeners.openCommandCenter(serverPlayer);
                yield true;
            }
            case CURRENCY_ADMIN -> {
                TreasuryMenuOpeners.openCurrencyAdmin(serverPlayer, view.returnLedgerCurrencyId());
                yield true;
            }
            // With no return target, nothing opens and false is returned.
            case NONE -> false;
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
