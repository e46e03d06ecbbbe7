/*
 * Builds server-side snapshots of the treasury screens (hub, ATM, ledger, and a single order or
 * receipt document) for one player, and carries them over the network. Each builder queries
 * OrderManager and TreasuryService for currencies, orders and permissions, flattens every Order
 * into display strings, and returns a record whose StreamCodec writes its fields in a fixed order
 * that decode must read back identically. The ledger and document builders return null when the
 * currency or order is missing, or when the permission or physical-ledger check fails, so callers
 * must handle null. Navigation context (return target, ledger filter, page, access mode) travels
 * as string ids inside the views, and accessor methods turn those ids back into enums, falling
 * back to a default when an id is unknown.
 */
package com.dravoro.gui;

import com.dravoro.item.OrderDocumentData;
import com.dravoro.ledger.LedgerAccessMode;
import com.dravoro.registry.ModItems;
import com.dravoro.service.TreasuryService;
import com.dravoro.storage.CurrencyDefinition;
import com.dravoro.storage.Order;
import com.dravoro.storage.OrderManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static builders and nested view types, and the private constructor prevents
 * instances.
 */
public final class TreasuryViews {
    private TreasuryViews() {
    }

    /**
     * Convenience overload: the blank currency id makes the full builder fall back to the player's
     * preferred ledger currency, and NONE leaves the hub without a back target.
     */
    public static TreasuryHubView buildHubView(ServerPlayer player) {
        return buildHubView(player, "", ReturnTarget.NONE);
    }

    /**
     * Same fallback to the preferred ledger currency, but keeps the caller's return target so the
     * hub's back action leads there.
     */
    public static TreasuryHubView buildHubView(ServerPlayer player, ReturnTarget returnTarget) {
        return buildHubView(player, "", returnTarget);
    }

    /**
     * Resolves which currency the hub speaks for, then derives the action flags. Both the issue
     * flag and the ledger flag need a resolved currency. canManageOrders is different: it is true
     * when the player can execute orders for any currency at all, so it can be true even while the
     * other two flags are false.
     */
    public static TreasuryHubView buildHubView(ServerPlayer player, String currencyId, ReturnTarget returnTarget) {
        // A null or blank id skips the lookup, and an id that OrderManager does not know also
        // yields null, so both cases fall through to the preferred currency below.
        CurrencyDefinition currency = currencyId == null || currencyId.isBlank() ? null : OrderManager.getInstance().getCurrency(currencyId);
        if (currency == null) {
            // This can still be null when the player has no preferred ledger currency; the view
            // then carries an empty id and name, and both per-currency flags are false.
            currency = TreasuryService.resolvePreferredLedgerCurrency(player);
        }
        // Pending orders keep the order in which TreasuryService returns them; nothing here
        // re-sorts or filters them by the resolved currency.
        List<PendingOrderSummary> pendingOrders = TreasuryService.listPendingOrdersFor(player).stream()
                .map(TreasuryViews::toPendingSummary)
                .toList();
        // The known-player list comes straight from OrderManager and is not narrowed to this
        // player or currency.
        List<PlayerProfile> knownPlayers = OrderManager.getInstance().listKnownPlayerProfiles();

        // Arguments must follow the record component order: the three flags, then currency id,
        // display name, return target id, and the two lists.
        return new TreasuryHubView(
                currency != null && TreasuryService.canIssueOrders(player, currency.currencyId),
                !TreasuryService.listExecutableCurrenciesFor(player).isEmpty(),
                currency != null && TreasuryService.canViewLedger(player, currency.currencyId),
                currency == null ? "" : currency.currencyId,
                currency == null ? "" : currency.displayName,
                returnTarget.id(),
                pendingOrders,
                knownPlayers
        );
    }

    /**
     * Builds the ATM screen: one summary per currency that TreasuryService lists for the player's
     * ATM, plus a header button chosen by how many currencies the player controls.
     */
    public static AtmView buildAtmView(ServerPlayer player) {
        // Each service snapshot is copied field by field into a wire-ready summary, carried amount
        // and bank balance included.
        List<AtmCurrencySummary> currencies = TreasuryService.listAtmCurrenciesFor(player).stream()
                .map(snapshot -> new AtmCurrencySummary(
                        snapshot.currencyId(),
                        snapshot.displayName(),
                        snapshot.carriedAmount(),
                        snapshot.bankBalance()
                ))
                .toList();

        // Preselects the first listed currency; with no currencies the id is empty and the client
        // starts with nothing selected.
        String selectedCurrencyId = currencies.isEmpty() ? "" : currencies.getFirst().currencyId();

        // Admins treat every defined currency as controlled, so an admin on a server with two or
        // more currencies always gets the TREASURY button.
        boolean isAdmin = TreasuryService.hasLedgerAdminPermission(player);
        List<CurrencyDefinition> controlledCurrencies;
        if (isAdmin) {
            controlledCurrencies = OrderManager.getInstance().listCurrencies();
        } else {
            controlledCurrencies = TreasuryService.listAccessibleCurrenciesFor(player);
        }

        // These defaults stand for the case of no controlled currency and no create permission:
        // button hidden, type CREATE, no id. createdCurrencyId is only filled when exactly one
        // currency is controlled.
        String createdCurrencyId = "";
        String headerButtonType = "CREATE";
        boolean showHeaderButton = false;

        // Check permission to create
        boolean canCreate = isAdmin || TreasuryService.canCreateCurrencies(player);

        // No controlled currency: offer creation; one: manage it directly; several: open the treasury
        if (controlledCurrencies.size() == 0) {
            if (canCreate) {
                showHeaderButton = true;
                headerButtonType = "CREATE";
            } else {
                showHeaderButton = false;
            }
        } else if (controlledCurrencies.size() == 1) {
            // Example: a player controlling exactly one currency gets MANAGE with that currency's
            // id, whether or not they may create more.
            showHeaderButton = true;
            headerButtonType = "MANAGE";
            createdCurrencyId = controlledCurrencies.get(0).currencyId;
        } else {
            showHeaderButton = true;
            headerButtonType = "TREASURY";
        }

        // The literal 2304 fills maxTransactionAmount as given; the encoder only clamps it to zero
        // or more before sending.
        return new AtmView(
                selectedCurrencyId,
                2304,
                currencies,
                isAdmin,
                createdCurrencyId,
                showHeaderButton,
                headerButtonType
        );
    }

    /**
     * Full-history overload with no physical ledger instance, a creation time of 0, and no return
     * target.
     */
    public static TreasuryLedgerView buildLedgerView(ServerPlayer player, String currencyId, LedgerFilter initialFilter, int initialPage) {
        return buildLedgerView(player, currencyId, LedgerAccessMode.FULL_HISTORY, "", 0L, initialFilter, initialPage, ReturnTarget.NONE);
    }

    /**
     * Full-history overload that keeps the caller's return target.
     */
    public static TreasuryLedgerView buildLedgerView(ServerPlayer player, String currencyId, LedgerFilter initialFilter, int initialPage, ReturnTarget returnTarget) {
        return buildLedgerView(player, currencyId, LedgerAccessMode.FULL_HISTORY, "", 0L, initialFilter, initialPage, returnTarget);
    }

    /**
     * Overload for a chosen access mode and ledger instance, with no return target.
     */
    public static TreasuryLedgerView buildLedgerView(
            ServerPlayer player,
            String currencyId,
            LedgerAccessMode accessMode,
            String ledgerInstanceId,
            long ledgerCreatedAt,
            LedgerFilter initialFilter,
            int initialPage
    ) {
        return buildLedgerView(player, currencyId, accessMode, ledgerInstanceId, ledgerCreatedAt, initialFilter, initialPage, ReturnTarget.NONE);
    }

    /**
     * Returns null when the currency id is unknown, when a full-history request lacks view
     * permission, or when a non-full-history request names a ledger instance that TreasuryService
     * does not report as active. Otherwise it lists the currency's orders newest first.
     */
    public static TreasuryLedgerView buildLedgerView(
            ServerPlayer player,
            String currencyId,
            LedgerAccessMode accessMode,
            String ledgerInstanceId,
            long ledgerCreatedAt,
            LedgerFilter initialFilter,
            int initialPage,
            ReturnTarget returnTarget
    ) {
        CurrencyDefinition currency = OrderManager.getInstance().getCurrency(currencyId);
        if (currency == null) {
            return null;
        }
        // Only FULL_HISTORY checks the player's permission; any other mode is gated solely by the
        // physical ledger check, which is not given the player.
        if (accessMode == LedgerAccessMode.FULL_HISTORY) {
            if (!TreasuryService.canViewLedger(player, currency.currencyId)) {
                return null;
            }
        } else if (!TreasuryService.isActivePhysicalLedger(currency.currencyId, ledgerInstanceId, ledgerCreatedAt)) {
            return null;
        }

        // The time filter applies only in PHYSICAL_LEDGER mode, and negative creation times count
        // as 0. Example: with ledgerCreatedAt 5000, an order issued at 5000 is kept and one issued
        // at 4999 is dropped; in FULL_HISTORY every order passes.
        List<LedgerEntrySummary> entries = OrderManager.getInstance().listOrdersNewestFirst(currency.currencyId).stream()
                .filter(order -> accessMode != LedgerAccessMode.PHYSICAL_LEDGER || order.issueTimestamp >= Math.max(0L, ledgerCreatedAt))
                .map(TreasuryViews::toLedgerSummary)
                .toList();
        // The currency name goes through displayCurrency, which looks the currency up again by id.
        // A null instance id becomes empty, and the creation time and page are clamped to zero or
        // more.
        return new TreasuryLedgerView(
                currency.currencyId,
                displayCurrency(currency.currencyId),
                accessMode.id(),
                ledgerInstanceId == null ? "" : ledgerInstanceId,
                Math.max(0L, ledgerCreatedAt),
                initialFilter.id(),
                Math.max(0, initialPage),
                returnTarget.id(),
                entries
        );
    }

    /**
     * Opens a document with no back navigation; the default ledger context (full history, ALL
     * filter, page 0) is not validated because the target is NONE.
     */
    public static DocumentView buildDocumentView(ServerPlayer player, String orderId, DocumentStyle preferredStyle) {
        return buildDocumentView(player, orderId, preferredStyle, ReturnTarget.NONE, "", LedgerAccessMode.FULL_HISTORY.id(), "", 0L, LedgerFilter.ALL, 0);
    }

    /**
     * Returns null if the order does not exist, or if a LEDGER return context fails validation. A
     * ledger context must name the order's own currency (case-insensitive) and pass the same
     * access check used by buildLedgerView, so the document is only reachable from a ledger that
     * would list it.
     */
    public static DocumentView buildDocumentView(
            ServerPlayer player,
            String orderId,
            DocumentStyle preferredStyle,
            ReturnTarget returnTarget,
            String returnLedgerCurrencyId,
            String returnLedgerAccessModeId,
            String returnLedgerInstanceId,
            long returnLedgerCreatedAt,
            LedgerFilter returnLedgerFilter,
            int returnLedgerPage
    ) {
        Order order = OrderManager.getInstance().getOrder(orderId);
        if (order == null) {
            return null;
        }
        // The view echoes the parsed mode's id rather than the raw string passed in.
        LedgerAccessMode returnLedgerAccessMode = LedgerAccessMode.fromId(returnLedgerAccessModeId);
        // Return targets other than LEDGER skip all ledger checks, so their ledger fields are
        // passed through unvalidated.
        if (returnTarget == ReturnTarget.LEDGER) {
            if (returnLedgerAccessMode == LedgerAccessMode.FULL_HISTORY) {
                if (returnLedgerCurrencyId == null
                        || returnLedgerCurrencyId.isBlank()
                        || !returnLedgerCurrencyId.equalsIgnoreCase(order.currencyId)
                        || !TreasuryService.canViewLedger(player, returnLedgerCurrencyId)) {
                    return null;
                }
            } else if (returnLedgerCurrencyId == null
                    || returnLedgerCurrencyId.isBlank()
                    || !returnLedgerCurrencyId.equalsIgnoreCase(order.currencyId)
                    || !TreasuryService.isActivePhysicalLedger(returnLedgerCurrencyId, returnLedgerInstanceId, returnLedgerCreatedAt)
                    || order.issueTimestamp < Math.max(0L, returnLedgerCreatedAt)) {
                // The issue-time test rejects orders older than the physical ledger, matching the
                // filter in buildLedgerView.
                return null;
            }
        }

        // Any order that is no longer pending is forced to receipt style even if ORDER was
        // requested; a pending order shows as a receipt only when RECEIPT is requested.
        boolean receiptStyle = preferredStyle == DocumentStyle.RECEIPT || order.status != Order.OrderStatus.PENDING;
        // Permission is checked against the order's currency, not the ledger currency from the
        // return context.
        boolean canManage = TreasuryService.canExecuteOrders(player, order.currencyId);
        // The held item must be an order item whose stored order id equals orderId exactly, with
        // case counted.
        boolean mainHandMatches = ModItems.isOrderItem(player.getMainHandItem())
                && orderId.equals(OrderDocumentData.readOrderId(player.getMainHandItem()));
        // Zero means there is no due time. Example: issued at 1000 with a 60000 ms delay gives a
        // due time of 61000.
        long dueTimestampMillis = order.delayDurationMillis > 0L ? order.issueTimestamp + order.delayDurationMillis : 0L;
        // Computed even without a delay; then the sum is no later than the issue time, remaining
        // clamps to 0, and the order reads as ready.
        long remainingDelayMillis = Math.max(0L, (order.issueTimestamp + order.delayDurationMillis) - System.currentTimeMillis());
        boolean readyForExecution = remainingDelayMillis <= 0L;
        // Decision buttons need a pending order shown in order style and execute permission; the
        // held item and the delay only affect canExecute.
        boolean showDecisionButtons = !receiptStyle && canManage && order.status == Order.OrderStatus.PENDING;
        // Example: a pending order, a player with permission, the matching item held, and 30 s
        // left gives buttons shown but canExecute false until the remaining delay reaches 0.
        boolean canExecute = showDecisionButtons && readyForExecution && mainHandMatches;

        // Arguments follow record component order. Null UUIDs and null return ids become empty
        // strings, and the ledger creation time and page are clamped to zero or more.
        return new DocumentView(
                receiptStyle ? DocumentStyle.RECEIPT.id : DocumentStyle.ORDER.id,
                order.orderId,
                displayOrderType(order),
                displayCurrency(order.currencyId),
                displayStatus(order.status),
                order.amount,
                TreasuryService.safeText(order.recipientName),
                order.recipientUuid == null ? "" : order.recipientUuid.toString(),
                TreasuryService.safeText(order.issuerName),
                order.issuerUuid == null ? "" : order.issuerUuid.toString(),
                TreasuryService.safeText(order.mintingOfficerName),
                order.mintingOfficerUuid == null ? "" : order.mintingOfficerUuid.toString(),
                TreasuryService.formatTimestamp(order.issueTimestamp),
                TreasuryService.formatTimestamp(order.executionTimestamp),
                dueTimestampMillis,
                TreasuryService.safeText(order.description),
                showDecisionButtons,
                canExecute,
                mainHandMatches,
                buildActionHint(order, receiptStyle, canManage, mainHandMatches, remainingDelayMillis),
                returnTarget.id(),
                returnLedgerCurrencyId == null ? "" : returnLedgerCurrencyId,
                returnLedgerAccessMode.id(),
                returnLedgerInstanceId == null ? "" : returnLedgerInstanceId,
                Math.max(0L, returnLedgerCreatedAt),
                returnLedgerFilter.id(),
                Math.max(0, returnLedgerPage)
        );
    }

    /**
     * Demand redemptions skip the countdown and always read as awaiting a decision; other orders
     * report readiness from their delay.
     */
    private static PendingOrderSummary toPendingSummary(Order order) {
        if (order.orderType == Order.OrderType.DEMAND_REDEMPTION) {
            return new PendingOrderSummary(
                    order.orderId,
                    displayOrderType(order),
                    displayCurrency(order.currencyId),
                    TreasuryService.safeText(order.recipientName),
                    order.recipientUuid == null ? "" : order.recipientUuid.toString(),
                    order.amount,
                    TreasuryService.formatTimestamp(order.issueTimestamp),
                    "Awaiting treasury decision"
            );
        }

        long remainingDelayMillis = Math.max(0L, (order.issueTimestamp + order.delayDurationMillis) - System.currentTimeMillis());
        // Example: issued at 1000 with a 60000 ms delay and checked at 31000 gives remaining
        // 30000, so "Ready in " plus formatDuration(30000). A delay of zero or less, or one that
        // has passed, reads "Ready now".
        String readiness = order.delayDurationMillis <= 0L
                ? "Ready now"
                : remainingDelayMillis > 0L
                ? "Ready in " + TreasuryService.formatDuration(remainingDelayMillis)
                : "Ready now";
        return new PendingOrderSummary(
                order.orderId,
                displayOrderType(order),
                displayCurrency(order.currencyId),
                TreasuryService.safeText(order.recipientName),
                order.recipientUuid == null ? "" : order.recipientUuid.toString(),
                order.amount,
                TreasuryService.formatTimestamp(order.issueTimestamp),
                readiness
        );
    }

    /**
     * Picks the detail line by state: pending redemptions await a decision, other pending orders
     * show readiness as in toPendingSummary, and finished orders show their execution time, or
     * "Receipt archived" when executionTimestamp is 0 or less.
     */
    private static LedgerEntrySummary toLedgerSummary(Order order) {
        String detailText;
        if (order.orderType == Order.OrderType.DEMAND_REDEMPTION && order.status == Order.OrderStatus.PENDING) {
            detailText = "Awaiting treasury decision";
        } else if (order.status == Order.OrderStatus.PENDING) {
            long remainingDelayMillis = Math.max(0L, (order.issueTimestamp + order.delayDurationMillis) - System.currentTimeMillis());
            detailText = order.delayDurationMillis <= 0L
                    ? "Ready now"
                    : remainingDelayMillis > 0L
                    ? "Ready in " + TreasuryService.formatDuration(remainingDelayMillis)
                    : "Ready now";
        } else {
            detailText = order.executionTimestamp > 0L
                    ? "Executed " + TreasuryService.formatTimestamp(order.executionTimestamp)
                    : "Receipt archived";
        }

        // The style is ORDER only for pending entries; LedgerEntrySummary.style() parses this id
        // back on the client.
        return new LedgerEntrySummary(
                order.orderId,
                (order.status == Order.OrderStatus.PENDING ? DocumentStyle.ORDER : DocumentStyle.RECEIPT).id,
                displayOrderType(order),
                displayCurrency(order.currencyId),
                displayStatus(order.status),
                order.amount,
                TreasuryService.safeText(order.recipientName),
                order.recipientUuid == null ? "" : order.recipientUuid.toString(),
                TreasuryService.safeText(order.issuerName),
                order.issuerUuid == null ? "" : order.issuerUuid.toString(),
                TreasuryService.formatTimestamp(order.issueTimestamp),
                detailText
        );
    }

    /**
     * Checks run in priority order, so only the first failing condition is reported: receipt, then
     * permission, then held item, then remaining delay, then type-specific guidance. Example: a
     * player without permission who is also not holding the item sees only the permission message.
     */
    private static String buildActionHint(Order order, boolean receiptStyle, boolean canManage, boolean mainHandMatches, long remainingDelayMillis) {
        if (receiptStyle) {
            return "This receipt is archival and cannot be modified.";
        }
        if (!canManage) {
            return "Only the currency owner or officers with execute_orders can finalize this order.";
        }
        if (!mainHandMatches) {
            return "Hold the matching order item in your main hand to approve or decline it.";
        }
        if (remainingDelayMillis > 0L) {
            return "This order unlocks in " + TreasuryService.formatDuration(remainingDelayMillis) + ".";
        }
        if (order.orderType == Order.OrderType.DEMAND_REDEMPTION) {
            return "Approve settles the redemption claim. Decline rejects it. The surrendered currency is already burned.";
        }
        return "Approve mints the currency. Decline voids the order and still creates receipts.";
    }

    /**
     * Only CANCELLED is renamed, to DECLINED, and LedgerFilter.DECLINED accepts both spellings;
     * every other status keeps its enum name.
     */
    private static String displayStatus(Order.OrderStatus status) {
        return switch (status) {
            case CANCELLED -> "DECLINED";
            default -> status.name();
        };
    }

    private static String displayOrderType(Order order) {
        // Any type other than MINT, DEMAND_REDEMPTION included, displays as REDEMPTION.
        return order.orderType == Order.OrderType.MINT ? "MINT" : "REDEMPTION";
    }

    /**
     * Falls back to the normalized id when the currency is not defined, so entries for unknown
     * currencies still get a label.
     */
    private static String displayCurrency(String currencyId) {
        CurrencyDefinition currency = OrderManager.getInstance().getCurrency(currencyId);
        if (currency == null) {
            return CurrencyDefinition.normalizeCurrencyId(currencyId);
        }
        return currency.displayName;
    }

    /**
     * The id strings travel inside the views. fromId maps exactly "receipt" (with case counted) to
     * RECEIPT, and anything else, null included, to ORDER.
     */
    public enum DocumentStyle {
        ORDER("order"),
        RECEIPT("receipt");

        private final String id;

        DocumentStyle(String id) {
            this.id = id;
        }
        public static DocumentStyle fromId(String id) {
            return "receipt".equals(id) ? RECEIPT : ORDER;
        }
    }

    /**
     * Ledger tabs; each filter matches the display status strings that displayStatus produces for
     * ledger entries.
     */
    public enum LedgerFilter {
        ALL("all", "All"),
        PENDING("pending", "Pending"),
        APPROVED("approved", "Approved"),
        DECLINED("declined", "Declined");
        private final String id;
        private final String label;

        LedgerFilter(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        /**
         * A null or blank status matches only ALL. DECLINED also accepts CANCELLED, so both raw
         * and renamed status text filter the same way.
         */
        public boolean matchesStatus(String status) {
            if (status == null || status.isBlank()) {
                return this == ALL;
            }
            return switch (this) {
                case ALL -> true;
                case PENDING -> "PENDING".equalsIgnoreCase(status);
                case APPROVED -> "APPROVED".equalsIgnoreCase(status);
                case DECLINED -> "DECLINED".equalsIgnoreCase(status) || "CANCELLED".equalsIgnoreCase(status);
            };
        }

        /**
         * Case-insensitive lookup over the ids; null or unknown ids fall back to ALL.
         */
        public static LedgerFilter fromId(String id) {
            if (id == null) {
                return ALL;
            }
            for (LedgerFilter filter : values()) {
                if (filter.id.equalsIgnoreCase(id)) {
                    return filter;
                }
            }
            return ALL;
        }
    }
    /**
     * Where a screen's back action leads; the id is stored as a string in views and read back
     * through fromId.
     */
    public enum ReturnTarget {
        NONE("none"),
        HUB("hub"),
        LEDGER("ledger"),
        COMMAND_CENTER("command_center"),
        HUB_FROM_COMMAND_CENTER("hub_from_command_center"),
        CURRENCY_ADMIN("currency_admin"),
        HUB_FROM_CURRENCY_ADMIN("hub_from_currency_admin");

        private final String id;

        ReturnTarget(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Case-insensitive lookup; null or unknown ids fall back to NONE, which hides back
         * navigation.
         */
        public static ReturnTarget fromId(String id) {
            if (id == null) {
                return NONE;
            }
            for (ReturnTarget target : values()) {
                if (target.id.equalsIgnoreCase(id)) {
                    return target;
                }
            }
            return NONE;
        }
    }

    /**
     * One pending-order row for the hub screen; amount is sent as a VarInt and every other field
     * as a UTF string.
     */
    public record PendingOrderSummary(
            String orderId,
            String orderType,
            String currencyName,
            String recipientName,
            String recipientUuid,
            int amount,
            String issuedAt,
            String readinessText
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, PendingOrderSummary> STREAM_CODEC = StreamCodec.of(
                PendingOrderSummary::encode,
                PendingOrderSummary::decode
        );

        /**
         * Field order here must match decode; changing one without the other misaligns every later
         * field in the packet. TreasuryHubView reuses this method to write its list elements.
         */
        private static void encode(RegistryFriendlyByteBuf buffer, PendingOrderSummary summary) {
            buffer.writeUtf(summary.orderId);
            buffer.writeUtf(summary.orderType);
            buffer.writeUtf(summary.currencyName);
            buffer.writeUtf(summary.recipientName);
            buffer.writeUtf(summary.recipientUuid);
            buffer.writeVarInt(summary.amount);
            buffer.writeUtf(summary.issuedAt);
            buffer.writeUtf(summary.readinessText);
        }

        private static PendingOrderSummary decode(RegistryFriendlyByteBuf buffer) {
            return new PendingOrderSummary(
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readVarInt(),
                    buffer.readUtf(),
                    buffer.readUtf()
            );
        }
    }

    /**
     * One ledger row; status holds displayStatus text and documentStyle holds a DocumentStyle id,
     * both of which the client parses back for filtering and styling.
     */
    public record LedgerEntrySummary(
            String orderId,
            String documentStyle,
            String orderType,
            String currencyName,
            String status,
            int amount,
            String recipientName,
            String recipientUuid,
            String issuerName,
            String issuerUuid,
            String issuedAt,
            String detailText
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, LedgerEntrySummary> STREAM_CODEC = StreamCodec.of(
                LedgerEntrySummary::encode,
                LedgerEntrySummary::decode
        );

        public DocumentStyle style() {
            return DocumentStyle.fromId(documentStyle);
        }

        /**
         * Delegates to LedgerFilter.matchesStatus, so a DECLINED filter also matches a raw
         * CANCELLED status.
         */
        public boolean matchesFilter(LedgerFilter filter) {
            return filter.matchesStatus(status);
        }

        /**
         * Writes the twelve fields in component order; decode must mirror it, and
         * TreasuryLedgerView calls this method for each entry.
         */
        private static void encode(RegistryFriendlyByteBuf buffer, LedgerEntrySummary summary) {
            buffer.writeUtf(summary.orderId);
            buffer.writeUtf(summary.documentStyle);
            buffer.writeUtf(summary.orderType);
            buffer.writeUtf(summary.currencyName);
            buffer.writeUtf(summary.status);
            buffer.writeVarInt(summary.amount);
            buffer.writeUtf(summary.recipientName);
            buffer.writeUtf(summary.recipientUuid);
            buffer.writeUtf(summary.issuerName);
            buffer.writeUtf(summary.issuerUuid);
            buffer.writeUtf(summary.issuedAt);
            buffer.writeUtf(summary.detailText);
        }

        private static LedgerEntrySummary decode(RegistryFriendlyByteBuf buffer) {
            return new LedgerEntrySummary(
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readVarInt(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf()
            );
        }
    }

    /**
     * Balances are longs written as fixed 8-byte values, unlike the int amounts elsewhere that are
     * sent as VarInts.
     */
    public record AtmCurrencySummary(
            String currencyId,
            String displayName,
            long carriedAmount,
            long bankBalance
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, AtmCurrencySummary> STREAM_CODEC = StreamCodec.of(
                AtmCurrencySummary::encode,
                AtmCurrencySummary::decode
        );

        private static void encode(RegistryFriendlyByteBuf buffer, AtmCurrencySummary summary) {
            buffer.writeUtf(summary.currencyId);
            buffer.writeUtf(summary.displayName);
            buffer.writeLong(summary.carriedAmount);
            buffer.writeLong(summary.bankBalance);
        }

        private static AtmCurrencySummary decode(RegistryFriendlyByteBuf buffer) {
            return new AtmCurrencySummary(
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readLong(),
                    buffer.readLong()
            );
        }
    }

    public record AtmView(
            String selectedCurrencyId,
            int maxTransactionAmount,
            List<AtmCurrencySummary> currencies,
            boolean isAdmin,
            String createdCurrencyId,
            boolean showHeaderButton,
            String headerButtonType
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, AtmView> STREAM_CODEC = StreamCodec.of(
                AtmView::encode,
                AtmView::decode
        );

        /**
         * The currency list is written as a count followed by its elements; decode reads the count
         * first and preallocates that capacity.
         */
        private static void encode(RegistryFriendlyByteBuf buffer, AtmView view) {
            buffer.writeUtf(view.selectedCurrencyId);
            // Clamped to zero or more before writing; decode reads the value back as is.
            buffer.writeVarInt(Math.max(0, view.maxTransactionAmount));
            buffer.writeVarInt(view.currencies.size());
            for (AtmCurrencySummary summary : view.currencies) {
                AtmCurrencySummary.encode(buffer, summary);
            }
            buffer.writeBoolean(view.isAdmin);
            buffer.writeUtf(view.createdCurrencyId);
            buffer.writeBoolean(view.showHeaderButton);
            buffer.writeUtf(view.headerButtonType);
        }

        private static AtmView decode(RegistryFriendlyByteBuf buffer) {
            String selectedCurrencyId = buffer.readUtf();
            int maxTransactionAmount = buffer.readVarInt();
            int currencyCount = buffer.readVarInt();
            List<AtmCurrencySummary> currencies = new ArrayList<>(currencyCount);
            for (int index = 0; index < currencyCount; index++) {
                currencies.add(AtmCurrencySummary.decode(buffer));
            }
            boolean isAdmin = buffer.readBoolean();
            String createdCurrencyId = buffer.readUtf();
            boolean showHeaderButton = buffer.readBoolean();
            String headerButtonType = buffer.readUtf();
            return new AtmView(selectedCurrencyId, maxTransactionAmount, currencies, isAdmin, createdCurrencyId, showHeaderButton, headerButtonType);
        }
    }

    /**
     * Hub payload; the flags are resolved on the server, so the client only shows or hides actions
     * and does not re-check permissions.
     */
    public record TreasuryHubView(
            boolean canCreateOrders,
            boolean canManageOrders,
            boolean canOpenLedger,
            String currencyId,
            String currencyName,
            String returnTargetId,
            List<PendingOrderSummary> pendingOrders,
            List<PlayerProfile> knownPlayers
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, TreasuryHubView> STREAM_CODEC = StreamCodec.of(
                TreasuryHubView::encode,
                TreasuryHubView::decode
        );

        /**
         * Parses returnTargetId on each call; unknown ids yield NONE.
         */
        public ReturnTarget returnTarget() {
            return ReturnTarget.fromId(returnTargetId);
        }

        private static void encode(RegistryFriendlyByteBuf buffer, TreasuryHubView view) {
            buffer.writeBoolean(view.canCreateOrders);
            buffer.writeBoolean(view.canManageOrders);
            buffer.writeBoolean(view.canOpenLedger);
            buffer.writeUtf(view.currencyId);
            buffer.writeUtf(view.currencyName);
            buffer.writeUtf(view.returnTargetId);
            buffer.writeVarInt(view.pendingOrders.size());
            for (PendingOrderSummary summary : view.pendingOrders) {
                PendingOrderSummary.encode(buffer, summary);
            }
            // Known players are written after the pending orders using PlayerProfile's own encode,
            // and decode reads them back in that same order.
            buffer.writeVarInt(view.knownPlayers.size());
            for (PlayerProfile profile : view.knownPlayers) {
                PlayerProfile.encode(buffer, profile);
            }
        }

        private static TreasuryHubView decode(RegistryFriendlyByteBuf buffer) {
            boolean canCreateOrders = buffer.readBoolean();
            boolean canManageOrders = buffer.readBoolean();
            boolean canOpenLedger = buffer.readBoolean();
            String currencyId = buffer.readUtf();
            String currencyName = buffer.readUtf();
            String returnTargetId = buffer.readUtf();
            int pendingCount = buffer.readVarInt();
            List<PendingOrderSummary> pendingOrders = new ArrayList<>(pendingCount);
            for (int index = 0; index < pendingCount; index++) {
                pendingOrders.add(PendingOrderSummary.decode(buffer));
            }
            int knownCount = buffer.readVarInt();
            List<PlayerProfile> knownPlayers = new ArrayList<>(knownCount);
            for (int index = 0; index < knownCount; index++) {
                knownPlayers.add(PlayerProfile.decode(buffer));
            }
            return new TreasuryHubView(canCreateOrders, canManageOrders, canOpenLedger, currencyId, currencyName, returnTargetId, pendingOrders, knownPlayers);
        }
    }

    /**
     * Ledger payload; the accessors turn the stored ids back into enums with their defaults for
     * unknown ids.
     */
    public record TreasuryLedgerView(
            String currencyId,
            String currencyName,
            String accessModeId,
            String ledgerInstanceId,
            long ledgerCreatedAt,
            String initialFilterId,
            int initialPage,
            String returnTargetId,
            List<LedgerEntrySummary> entries
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, TreasuryLedgerView> STREAM_CODEC = StreamCodec.of(
                TreasuryLedgerView::encode,
                TreasuryLedgerView::decode
        );

        public LedgerAccessMode accessMode() {
            return LedgerAccessMode.fromId(accessModeId);
        }

        public LedgerFilter initialFilter() {
            return LedgerFilter.fromId(initialFilterId);
        }

        public ReturnTarget returnTarget() {
            return ReturnTarget.fromId(returnTargetId);
        }

        private static void encode(RegistryFriendlyByteBuf buffer, TreasuryLedgerView view) {
            buffer.writeUtf(view.currencyId);
            buffer.writeUtf(view.currencyName);
            buffer.writeUtf(view.accessModeId);
            buffer.writeUtf(view.ledgerInstanceId);
            // The creation time and page are clamped again on write, so a record built elsewhere
            // with negative values is still sent as zero.
            buffer.writeLong(Math.max(0L, view.ledgerCreatedAt));
            buffer.writeUtf(view.initialFilterId);
            buffer.writeVarInt(Math.max(0, view.initialPage));
            buffer.writeUtf(view.returnTargetId);
            buffer.writeVarInt(view.entries.size());
            for (LedgerEntrySummary entry : view.entries) {
                LedgerEntrySummary.encode(buffer, entry);
            }
        }

        private static TreasuryLedgerView decode(RegistryFriendlyByteBuf buffer) {
            String currencyId = buffer.readUtf();
            String currencyName = buffer.readUtf();
            String accessModeId = buffer.readUtf();
            String ledgerInstanceId = buffer.readUtf();
            long ledgerCreatedAt = buffer.readLong();
            String initialFilterId = buffer.readUtf();
            int initialPage = buffer.readVarInt();
            String returnTargetId = buffer.readUtf();
            int entryCount = buffer.readVarInt();
            List<LedgerEntrySummary> entries = new ArrayList<>(entryCount);
            for (int index = 0; index < entryCount; index++) {
                entries.add(LedgerEntrySummary.decode(buffer));
            }
            return new TreasuryLedgerView(currencyId, currencyName, accessModeId, ledgerInstanceId, ledgerCreatedAt, initialFilterId, initialPage, returnTargetId, entries);
        }
    }

    /**
     * Document payload: order fields preformatted as text, the button state, and the ledger
     * context needed to return to the same ledger page.
     */
    public record DocumentView(
            String documentStyle,
            String orderId,
            String orderType,
            String currencyName,
            String status,
            int amount,
            String recipientName,
            String recipientUuid,
            String issuerName,
            String issuerUuid,
            String officerName,
            String officerUuid,
            String issuedAt,
            String executedAt,
            long dueTimestampMillis,
            String description,
            boolean showDecisionButtons,
            boolean canExecute,
            boolean mainHandMatches,
            String actionHint,
            String returnTargetId,
            String returnLedgerCurrencyId,
            String returnLedgerAccessModeId,
            String returnLedgerInstanceId,
            long returnLedgerCreatedAt,
            String returnLedgerFilterId,
            int returnLedgerPage
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, DocumentView> STREAM_CODEC = StreamCodec.of(
                DocumentView::encode,
                DocumentView::decode
        );

        /**
         * True only when documentStyle is exactly "receipt".
         */
        public boolean isReceiptStyle() {
            return DocumentStyle.fromId(documentStyle) == DocumentStyle.RECEIPT;
        }

        public DocumentStyle style() {
            return DocumentStyle.fromId(documentStyle);
        }

        public ReturnTarget returnTarget() {
            return ReturnTarget.fromId(returnTargetId);
        }

        public LedgerAccessMode returnLedgerAccessMode() {
            return LedgerAccessMode.fromId(returnLedgerAccessModeId);
        }

        public LedgerFilter returnLedgerFilter() {
            return LedgerFilter.fromId(returnLedgerFilterId);
        }

        /**
         * False for NONE and for any unknown id, since fromId maps those to NONE.
         */
        public boolean hasReturnNavigation() {
            return returnTarget() != ReturnTarget.NONE;
        }

        /**
         * Writes the 27 components in declaration order. decode passes its reads straight into the
         * constructor and relies on Java evaluating arguments left to right, so reordering either
         * side breaks the packet.
         */
        private static void encode(RegistryFriendlyByteBuf buffer, DocumentView view) {
            buffer.writeUtf(view.documentStyle);
            buffer.writeUtf(view.orderId);
            buffer.writeUtf(view.orderType);
            buffer.writeUtf(view.currencyName);
            buffer.writeUtf(view.status);
            buffer.writeVarInt(view.amount);
            buffer.writeUtf(view.recipientName);
            buffer.writeUtf(view.recipientUuid);
            buffer.writeUtf(view.issuerName);
            buffer.writeUtf(view.issuerUuid);
            buffer.writeUtf(view.officerName);
            buffer.writeUtf(view.officerUuid);
            buffer.writeUtf(view.issuedAt);
            buffer.writeUtf(view.executedAt);
            buffer.writeLong(view.dueTimestampMillis);
            buffer.writeUtf(view.description);
            buffer.writeBoolean(view.showDecisionButtons);
            buffer.writeBoolean(view.canExecute);
            buffer.writeBoolean(view.mainHandMatches);
            buffer.writeUtf(view.actionHint);
            buffer.writeUtf(view.returnTargetId);
            buffer.writeUtf(view.returnLedgerCurrencyId);
            buffer.writeUtf(view.returnLedgerAccessModeId);
            buffer.writeUtf(view.returnLedgerInstanceId);
            // The creation time and page are clamped here as well, matching the clamping done when
            // the view was built.
            buffer.writeLong(Math.max(0L, view.returnLedgerCreatedAt));
            buffer.writeUtf(view.returnLedgerFilterId);
            buffer.writeVarInt(Math.max(0, view.returnLedgerPage));
        }

        private static DocumentView decode(RegistryFriendlyByteBuf buffer) {
            return new DocumentView(
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readVarInt(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readLong(),
                    buffer.readUtf(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readLong(),
                    buffer.readUtf(),
                    buffer.readVarInt()
            );
        }
    }
}
