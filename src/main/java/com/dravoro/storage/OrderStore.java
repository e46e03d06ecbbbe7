/*
 * Defines the persistence contract for a currency and order system: currencies with their officer
 * grants, holder policies, backing settings, ledgers and reserves; orders with their execution,
 * redemption and mint records; and per-holder bank balances. Calls that change one record report
 * their outcome through a nested result enum rather than a boolean, so callers can tell a missing
 * record from a rule violation or a storage failure. The store is started with open and released
 * with close, and engine reports which StorageEngine backs it.
 */
package com.dravoro.storage;

import com.dravoro.gui.PlayerProfile;

import java.util.List;
import java.util.UUID;

public interface OrderStore extends AutoCloseable {
    /**
     * In every result enum here, the success value comes first, specific refusal reasons follow,
     * and FAILED is always last as the catch-all.
     */
    enum AddOrderResult {
        INSERTED,
        DUPLICATE_ID,
        FAILED
    }

    enum CreateCurrencyResult {
        INSERTED,
        DUPLICATE_ID,
        LIMIT_REACHED,
        FAILED
    }

    enum UpsertOfficerGrantResult {
        UPDATED,
        NOT_FOUND,
        FAILED
    }

    enum RemoveOfficerGrantResult {
        REMOVED,
        NOT_FOUND,
        FAILED
    }

    enum CurrencyPolicyResult {
        UPDATED,
        NOT_FOUND,
        FAILED
    }

    enum UpdateCurrencySettingsResult {
        UPDATED,
        NOT_FOUND,
        /**
         * updateCurrencySettings is the only method returning this enum, and these three
         * backing-related values tie to its backingItemId and backingAmountPerUnit arguments.
         */
        BACKING_ITEM_REQUIRES_EMPTY_RESERVE,
        INSUFFICIENT_RESERVE_COVERAGE,
        INVALID_BACKING_CONFIGURATION,
        FAILED
    }

    enum DeleteCurrencyResult {
        DELETED,
        NOT_FOUND,
        FAILED
    }

    enum TransferCurrencyOwnershipResult {
        UPDATED,
        NOT_FOUND,
        FAILED
    }

    enum LedgerIssueResult {
        CREATED,
        NOT_FOUND,
        ALREADY_EXISTS,
        FAILED
    }

    enum LedgerClearResult {
        CLEARED,
        NOT_FOUND,
        /**
         * clearCurrencyLedger is the only method returning this enum and the only one taking an
         * instanceId alongside the currency id, so this value belongs to that argument.
         */
        INSTANCE_MISMATCH,
        FAILED
    }

    enum OrderExecutionResult {
        UPDATED,
        NOT_FOUND,
        NOT_PENDING,
        INSUFFICIENT_RESERVE,
        FAILED
    }

    /**
     * depositReserve and withdrawReserve share this one enum, so callers of either must handle
     * every value, including NOT_RESOURCE_BACKED and INVALID_AMOUNT.
     */
    enum ReserveAdjustmentResult {
        UPDATED,
        NOT_FOUND,
        NOT_RESOURCE_BACKED,
        INVALID_AMOUNT,
        INSUFFICIENT_RESERVE,
        FAILED
    }

    enum DemandRedemptionResult {
        INSERTED,
        DUPLICATE_ID,
        NOT_FOUND,
        INVALID_CURRENCY,
        INSUFFICIENT_SUPPLY,
        FAILED
    }

    enum ResourceRedemptionResult {
        RECORDED,
        DUPLICATE_ID,
        NOT_FOUND,
        INVALID_CURRENCY,
        INSUFFICIENT_SUPPLY,
        INSUFFICIENT_RESERVE,
        FAILED
    }

    enum ResourceMintResult {
        RECORDED,
        DUPLICATE_ID,
        NOT_FOUND,
        INVALID_CURRENCY,
        FAILED
    }

    /**
     * This enum has no NOT_FOUND value, so depositBankBalance and withdrawBankBalance cannot
     * report a missing holder or currency as a separate case.
     */
    enum BankBalanceAdjustmentResult {
        UPDATED,
        INVALID_AMOUNT,
        INSUFFICIENT_FUNDS,
        FAILED
    }

    StorageEngine engine();

    String describe();

    void open();

    /**
     * DUPLICATE_ID is the one refusal addOrder can name; any other problem comes back as FAILED.
     */
    AddOrderResult addOrder(Order order);

    /**
     * LIMIT_REACHED appears only in CreateCurrencyResult, so maxCurrenciesPerPlayer and
     * ignoreCreatorLimit bear only on currency creation.
     */
    CreateCurrencyResult addCurrency(CurrencyDefinition currency, int maxCurrenciesPerPlayer, boolean ignoreCreatorLimit);

    CurrencyDefinition getCurrency(String currencyId);

    List<CurrencyDefinition> listCurrencies();

    Order getOrder(String id);

    List<Order> listOrdersNewestFirst();

    List<Order> listOrdersNewestFirst(String currencyId);

    List<Order> listPendingOrdersNewestFirst();

    CurrencyOfficerGrant getCurrencyOfficerGrant(String currencyId, UUID playerUuid);

    List<CurrencyOfficerGrant> listCurrencyOfficerGrants(String currencyId);

    List<CurrencyOfficerGrant> listCurrencyOfficerGrantsForPlayer(UUID playerUuid);

    UpsertOfficerGrantResult upsertCurrencyOfficerGrant(CurrencyOfficerGrant grant);

    RemoveOfficerGrantResult removeCurrencyOfficerGrant(String currencyId, UUID playerUuid);

    CurrencyPolicyResult updateCurrencyHolderExchangePolicy(
        String currencyId,
        boolean holderRedeemEnabled,
        boolean holderMintEnabled
    );

    UpdateCurrencySettingsResult updateCurrencySettings(
        String currencyId,
        String backingItemId,
        int backingAmountPerUnit,
        boolean holderRedeemEnabled,
        boolean holderMintEnabled
    );

    TransferCurrencyOwnershipResult transferCurrencyOwnership(
        String currencyId,
        UUID newOwnerId,
        String newOwnerName
    );

    DeleteCurrencyResult deleteCurrency(String currencyId);

    /**
     * The caller supplies the ledger's instance id and creation time, and the result separates a
     * missing currency (NOT_FOUND) from a currency that already has a ledger (ALREADY_EXISTS).
     */
    LedgerIssueResult issueCurrencyLedger(String currencyId, String ledgerInstanceId, long ledgerCreatedAt);

    LedgerClearResult clearCurrencyLedger(String currencyId, String instanceId);

    OrderExecutionResult updateOrderExecute(
        String orderId,
        Order.OrderStatus status,
        UUID executorId,
        String executorName
    );

    ReserveAdjustmentResult depositReserve(String currencyId, int amount);

    ReserveAdjustmentResult withdrawReserve(String currencyId, int amount);

    DemandRedemptionResult createDemandRedemptionClaim(Order order);

    ResourceRedemptionResult recordResourceRedemption(Order order, int backingPayoutAmount);

    ResourceMintResult recordResourceMint(Order order, int backingDepositAmount);

    /**
     * The return type is a primitive long, so an absent balance cannot be signalled by null.
     */
    long getBankBalance(UUID holderId, String currencyId);

    List<BankAccountBalance> listBankBalances(UUID holderId);

    List<PlayerProfile> listKnownPlayerProfiles();

    BankBalanceAdjustmentResult depositBankBalance(
        UUID playerUuid,
        String playerName,
        String currencyId,
        long amount
    );

    BankBalanceAdjustmentResult withdrawBankBalance(
        UUID playerUuid,
        String playerName,
        String currencyId,
        long amount
    );

    /**
     * Unlike the single-record calls, bulk import reports only an int count, with no per-order
     * reason.
     */
    int importOrders(Iterable<Order> orders);

    void reconcileCurrencySupplies();

    long countOrders();

    /**
     * Only orders are counted here: a store that holds currencies or bank balances but no orders
     * still reports empty.
     */
    default boolean isEmpty() {
        return countOrders() == 0L;
    }

    /**
     * close is redeclared without throws Exception, so try-with-resources on an OrderStore needs
     * no catch for checked exceptions.
     */
    @Override
    void close();
}
