/*
 * Opens each treasury screen for a server player: every method builds a view object from the view
 * builders, then passes it to player.openMenu inside a TreasuryMenuProvider. The same view object
 * is both the provider's opening data and the object the menu factory lambda captures, so the
 * server menu and the data for the client screen come from one build. Short overloads fill in
 * defaults and delegate to the longest overload of the same name: empty ids, a zero creation time,
 * full-history access, the ALL filter, page 0 and no return target. Methods that return boolean
 * report false without opening anything when input is unusable or the builder returns null.
 */
package com.dravoro.gui.menu;

import com.dravoro.gui.TextUtil;
import com.dravoro.gui.TreasuryAdminViews;
import com.dravoro.gui.TreasuryViews;
import com.dravoro.gui.TreasuryViews.DocumentStyle;
import com.dravoro.gui.TreasuryViews.LedgerFilter;
import com.dravoro.gui.TreasuryViews.ReturnTarget;
import com.dravoro.item.LedgerItemData;
import com.dravoro.ledger.LedgerAccessMode;
import com.dravoro.service.TreasuryService;
import com.dravoro.storage.CurrencyDefinition;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class TreasuryMenuOpeners {
    private TreasuryMenuOpeners() {
    }

    /**
     * Always opens; unlike the boolean openers, it has no null check on the built view.
     */
    public static void openCommandCenter(ServerPlayer player) {
        TreasuryAdminViews.CommandCenterView view = TreasuryAdminViews.buildCommandCenterView(player);
        player.openMenu(new TreasuryMenuProvider<>(
                Component.literal("Treasury"),
                view,
                (syncId, inventory) -> new TreasuryCommandCenterMenu(syncId, inventory, view)
        ));
    }

    /**
     * Returns false when no admin view can be built for the given id, so the caller can report an
     * unknown currency instead of opening an empty screen.
     */
    public static boolean openCurrencyAdmin(ServerPlayer player, String currencyId) {
        TreasuryAdminViews.CurrencyAdminView view = TreasuryAdminViews.buildCurrencyAdminView(player, currencyId);
        if (view == null) {
            return false;
        }

        // The title is the currency's display name with " Admin" appended, for example a currency
        // shown as Gold gives the title "Gold Admin".
        player.openMenu(new TreasuryMenuProvider<>(
                TextUtil.currencyNameWithSuffix(view.displayName(), " Admin"),
                view,
                (syncId, inventory) -> new TreasuryCurrencyAdminMenu(syncId, inventory, view)
        ));
        return true;
    }

    public static void openCurrencyCreate(ServerPlayer player) {
        TreasuryAdminViews.CurrencyCreateView view = TreasuryAdminViews.buildCurrencyCreateView(player);
        player.openMenu(new TreasuryMenuProvider<>(
                Component.literal("Create Currency"),
                view,
                (syncId, inventory) -> new TreasuryCurrencyCreateMenu(syncId, inventory, view)
        ));
    }

    public static void openAtm(ServerPlayer player) {
        TreasuryViews.AtmView view = TreasuryViews.buildAtmView(player);
        player.openMenu(new TreasuryMenuProvider<>(
                Component.literal("ATM"),
                view,
                (syncId, inventory) -> new AtmMenu(syncId, inventory, view)
        ));
    }

    /**
     * Passes an empty selected currency id and no return target; how an empty id is treated is
     * decided by buildHubView.
     */
    public static void openHub(ServerPlayer player) {
        openHub(player, "", ReturnTarget.NONE);
    }

    public static void openHub(ServerPlayer player, ReturnTarget returnTarget) {
        openHub(player, "", returnTarget);
    }

    public static void openHub(ServerPlayer player, String selectedCurrencyId, ReturnTarget returnTarget) {
        TreasuryViews.TreasuryHubView view = TreasuryViews.buildHubView(player, selectedCurrencyId, returnTarget);
        player.openMenu(new TreasuryMenuProvider<>(
                Component.literal("Pocket Treasury"),
                view,
                (syncId, inventory) -> new TreasuryHubMenu(syncId, inventory, view)
        ));
    }

    /**
     * Picks the player's preferred ledger currency and opens its full history on the first page of
     * the ALL filter; returns false when no currency resolves.
     */
    public static boolean openLedger(ServerPlayer player) {
        CurrencyDefinition currency = TreasuryService.resolvePreferredLedgerCurrency(player);
        if (currency == null) {
            return false;
        }

        return openLedger(player, currency.currencyId, LedgerFilter.ALL, 0);
    }

    /**
     * Shortcut for a full-history ledger with no physical ledger identity (empty instance id,
     * creation time 0) and no return target.
     */
    public static boolean openLedger(ServerPlayer player, String currencyId, LedgerFilter filter, int page) {
        return openLedger(player, currencyId, LedgerAccessMode.FULL_HISTORY, "", 0L, filter, page, ReturnTarget.NONE);
    }

    public static boolean openLedger(
            ServerPlayer player,
            String currencyId,
            LedgerFilter filter,
            int page,
            ReturnTarget returnTarget
    ) {
        return openLedger(player, currencyId, LedgerAccessMode.FULL_HISTORY, "", 0L, filter, page, returnTarget);
    }

    public static boolean openLedger(
            ServerPlayer player,
            String currencyId,
            LedgerAccessMode accessMode,
            String ledgerInstanceId,
            long ledgerCreatedAt,
            LedgerFilter filter,
            int page
    ) {
        return openLedger(player, currencyId, accessMode, ledgerInstanceId, ledgerCreatedAt, filter, page, ReturnTarget.NONE);
    }

    /**
     * All ledger overloads and openPhysicalLedger end here. A null or blank currency id is refused
     * before any view is built, and a null view from the builder also yields false.
     */
    public static boolean openLedger(
            ServerPlayer player,
            String currencyId,
            LedgerAccessMode accessMode,
            String ledgerInstanceId,
            long ledgerCreatedAt,
            LedgerFilter filter,
            int page,
            ReturnTarget returnTarget
    ) {
        if (currencyId == null || currencyId.isBlank()) {
            return false;
        }

        TreasuryViews.TreasuryLedgerView view = TreasuryViews.buildLedgerView(
                player,
                currencyId,
                accessMode,
                ledgerInstanceId,
                ledgerCreatedAt,
                filter,
                page,
                returnTarget
        );
        if (view == null) {
            return false;
        }

        player.openMenu(new TreasuryMenuProvider<>(
                Component.literal("Ledger"),
                view,
                (syncId, inventory) -> new TreasuryLedgerMenu(syncId, inventory, view)
        ));
        return true;
    }

    /**
     * Opens the ledger bound to a physical ledger item. Reading the three values can rewrite the
     * stack, because LedgerItemData migrates values found only in custom data into the item
     * components.
     */
    public static boolean openPhysicalLedger(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        String currencyId = LedgerItemData.readCurrencyId(stack);
        String ledgerInstanceId = LedgerItemData.readLedgerInstanceId(stack);
        long createdAt = LedgerItemData.readCreatedAt(stack);
        // All three values must be present, and the creation time must be positive, so a stack
        // whose values read as "" or 0 is refused.
        if (currencyId.isBlank() || ledgerInstanceId.isBlank() || createdAt <= 0L) {
            return false;
        }

        return openLedger(
                player,
                currencyId,
                LedgerAccessMode.PHYSICAL_LEDGER,
                ledgerInstanceId,
                createdAt,
                LedgerFilter.ALL,
                0
        );
    }

    /**
     * Opens a document with no return target and a full-history, page-0, ALL-filter ledger as the
     * return state.
     */
    public static boolean openDocument(
            ServerPlayer player,
            String orderId,
            DocumentStyle preferredStyle
    ) {
        return openDocument(
                player,
                orderId,
                preferredStyle,
                ReturnTarget.NONE,
                "",
                LedgerAccessMode.FULL_HISTORY,
                "",
                0L,
                LedgerFilter.ALL,
                0
        );
    }

    /**
     * Keeps the return-ledger currency, filter and page but fixes full-history access with no
     * physical ledger identity.
     */
    public static boolean openDocument(
            ServerPlayer player,
            String orderId,
            DocumentStyle preferredStyle,
            ReturnTarget returnTarget,
            String returnLedgerCurrencyId,
            LedgerFilter returnLedgerFilter,
            int returnLedgerPage
    ) {
        return openDocument(
                player,
                orderId,
                preferredStyle,
                returnTarget,
                returnLedgerCurrencyId,
                LedgerAccessMode.FULL_HISTORY,
                "",
                0L,
                returnLedgerFilter,
                returnLedgerPage
        );
    }

    /**
     * The return-ledger fields describe where the document screen leads back to. The access mode
     * reaches the builder as its id(), so a null returnLedgerAccessMode throws a
     * NullPointerException before any view is built.
     */
    public static boolean openDocument(
            ServerPlayer player,
            String orderId,
            DocumentStyle preferredStyle,
            ReturnTarget returnTarget,
            String returnLedgerCurrencyId,
            LedgerAccessMode returnLedgerAccessMode,
            String returnLedgerInstanceId,
            long returnLedgerCreatedAt,
            LedgerFilter returnLedgerFilter,
            int returnLedgerPage
    ) {
        TreasuryViews.DocumentView view = TreasuryViews.buildDocumentView(
                player,
                orderId,
                preferredStyle,
                returnTarget,
                returnLedgerCurrencyId,
                returnLedgerAccessMode.id(),
                returnLedgerInstanceId,
                returnLedgerCreatedAt,
                returnLedgerFilter,
                returnLedgerPage
        );
        if (view == null) {
            return false;
        }

        // Receipt style wins first. Otherwise the order type is compared case-insensitively, so
        // "redemption" gives "Redemption Claim". Any other type, null included, gives "Mint
        // Order", because equalsIgnoreCase returns false for null.
        String titleText = view.isReceiptStyle()
                ? "Treasury Receipt"
                : ("REDEMPTION".equalsIgnoreCase(view.orderType())
                ? "Redemption Claim"
                : "Mint Order");

        player.openMenu(new TreasuryMenuProvider<>(
                Component.literal(titleText),
                view,
                (syncId, inventory) -> new TreasuryDocumentMenu(syncId, inventory, view)
        ));
        return true;
    }
}
