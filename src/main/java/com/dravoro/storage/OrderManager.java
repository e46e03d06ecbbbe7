/*
 * Keeps a single process-wide OrderStore, backed by SQLite or PostgreSQL as TreasuryConfig
 * selects, and passes every order, currency, officer grant, reserve and bank balance call through
 * to it. load closes any previous store and opens the configured one. For PostgreSQL it may first
 * copy an existing SQLite database, once per marker file. It then imports a legacy JSON ledger,
 * reconciles currency supplies, and only then publishes the store. Lifecycle methods are
 * synchronized, while the pass-through methods read the volatile field without locking and throw
 * until a load has succeeded. Legacy parsing accepts several JSON layouts and field aliases, each
 * falling back to what Gson bound by field name.
 */
package com.dravoro.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dravoro.DravoRo;
import com.dravoro.DravoRoPaths;
import com.dravoro.config.TreasuryConfig;
import com.dravoro.gui.PlayerProfile;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class OrderManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final OrderManager INSTANCE = new OrderManager();
    /**
     * In the shown code this is only used to read legacy JSON, so pretty printing has no effect
     * here.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Volatile so unsynchronized readers see the store that load publishes. It is null before the
     * first load, after shutdown or save, during a load, and after a failed load.
     */
    private volatile OrderStore activeStore;

    private OrderManager() {
    }

    public static OrderManager getInstance() {
        return INSTANCE;
    }

    /**
     * Any exception from migration, import or reconciliation leaves activeStore null, so later
     * calls fail in requireStore until load is retried.
     */
    public synchronized void load(MinecraftServer server) {
        // Normalizes the config before any storage setting is read, because the engine, file names
        // and migration flag all come from it.
        TreasuryConfig.DATA.normalize();
        // The old store is closed before the new one opens, so calls made while loading get the
        // "not been initialized" exception rather than a store being replaced.
        closeActiveStore();

        OrderStore configuredStore = this.createConfiguredStore(TreasuryConfig.DATA.storage.engine);
        configuredStore.open();
        // The SQLite-to-PostgreSQL copy runs before the legacy ledger import. Its failures
        // propagate and abort the load, closing the new store, while legacy import failures are
        // only logged.
        try {
            if (configuredStore.engine() == StorageEngine.POSTGRESQL) {
                // createConfiguredStore builds a PostgresOrderStore for this engine, and the cast
                // relies on that.
                autoMigrateSqliteToPostgresql((PostgresOrderStore) configuredStore);
            }
            this.migrateLegacyLedgerIfConfigured(configuredStore);
            // Runs after both imports so that it sees any orders they added.
            configuredStore.reconcileCurrencySupplies();
        } catch (RuntimeException exception) {
            configuredStore.close();
            throw exception;
        }

        // Published only after every step succeeded, so readers never get a half-migrated store.
        this.activeStore = configuredStore;
        DravoRo.LOGGER.info(
                "DravoRo {} storage ready at {} with {} orders.",
                configuredStore.engine().configValue(),
                configuredStore.describe(),
                configuredStore.countOrders()
        );
    }

    public synchronized void shutdown() {
        this.closeActiveStore();
    }

    /**
     * Closes the store rather than flushing it, so after save isReady is false and every data call
     * throws until load runs again.
     */
    public synchronized void save() {
        this.shutdown();
    }

    public boolean isReady() {
        return this.activeStore != null;
    }

    /**
     * Before load, and after shutdown, this reports the configured engine instead of the one
     * actually in use.
     */
    public StorageEngine getActiveEngine() {
        OrderStore currentStore = this.activeStore;
        return currentStore == null ? TreasuryConfig.DATA.storage.engine : currentStore.engine();
    }

    public String getActiveStoreDescription() {
        OrderStore currentStore = this.activeStore;
        return currentStore == null ? "uninitialized" : currentStore.describe();
    }

    /**
     * Like the pass-through methods below, this fails with IllegalStateException when no store is
     * loaded.
     */
    public OrderStore.AddOrderResult addOrder(Order order) {
        return this.requireStore().addOrder(order);
    }

    public OrderStore.CreateCurrencyResult addCurrency(CurrencyDefinition currency, int maxCurrenciesPerPlayer, boolean ignoreCreatorLimit) {
        return this.requireStore().addCurrency(currency, maxCurrenciesPerPlayer, ignoreCreatorLimit);
    }

    public CurrencyDefinition getCurrency(String currencyId) {
        return this.requireStore().getCurrency(currencyId);
    }

    public List<CurrencyDefinition> listCurrencies() {
        return this.requireStore().listCurrencies();
    }

    public List<PlayerProfile> listKnownPlayerProfiles() {
        return this.requireStore().listKnownPlayerProfiles();
    }

    public Order getOrder(String orderId) {
        return this.requireStore().getOrder(orderId);
    }

    public List<Order> listOrdersNewestFirst() {
        return this.requireStore().listOrdersNewestFirst();
    }

    public List<Order> listOrdersNewestFirst(String currencyId) {
        return this.requireStore().listOrdersNewestFirst(currencyId);
    }

    public List<Order> listPendingOrdersNewestFirst() {
        return this.requireStore().listPendingOrdersNewestFirst();
    }

    public CurrencyOfficerGrant getCurrencyOfficerGrant(String currencyId, UUID playerUuid) {
        return this.requireStore().getCurrencyOfficerGrant(currencyId, playerUuid);
    }

    public List<CurrencyOfficerGrant> listCurrencyOfficerGrants(String currencyId) {
        return this.requireStore().listCurrencyOfficerGrants(currencyId);
    }

    public List<CurrencyOfficerGrant> listCurrencyOfficerGrantsForPlayer(UUID playerUuid) {
        return this.requireStore().listCurrencyOfficerGrantsForPlayer(playerUuid);
    }

    public OrderStore.UpsertOfficerGrantResult upsertCurrencyOfficerGrant(CurrencyOfficerGrant grant) {
        return this.requireStore().upsertCurrencyOfficerGrant(grant);
    }

    public OrderStore.RemoveOfficerGrantResult removeCurrencyOfficerGrant(String currencyId, UUID playerUuid) {
        return this.requireStore().removeCurrencyOfficerGrant(currencyId, playerUuid);
    }

    public OrderStore.CurrencyPolicyResult updateCurrencyHolderExchangePolicy(String currencyId, boolean holderRedeemEnabled, boolean holderMintEnabled) {
        return this.requireStore().updateCurrencyHolderExchangePolicy(currencyId, holderRedeemEnabled, holderMintEnabled);
    }

    public OrderStore.UpdateCurrencySettingsResult updateCurrencySettings(
            String currencyId,
            String backingItemId,
            int backingAmountPerUnit,
            boolean holderRedeemEnabled,
            boolean holderMintEnabled
    ) {
        return this.requireStore().updateCurrencySettings(
                currencyId,
                backingItemId,
                backingAmountPerUnit,
                holderRedeemEnabled,
                holderMintEnabled
        );
    }

    public OrderStore.TransferCurrencyOwnershipResult transferCurrencyOwnership(String currencyId, UUID newOwnerUuid, String newOwnerName) {
        return this.requireStore().transferCurrencyOwnership(currencyId, newOwnerUuid, newOwnerName);
    }

    public OrderStore.DeleteCurrencyResult deleteCurrency(String currencyId) {
        return this.requireStore().deleteCurrency(currencyId);
    }

    public OrderStore.LedgerIssueResult issueCurrencyLedger(String currencyId, String ledgerInstanceId, long ledgerCreatedAt) {
        return this.requireStore().issueCurrencyLedger(currencyId, ledgerInstanceId, ledgerCreatedAt);
    }

    public OrderStore.LedgerClearResult clearCurrencyLedger(String currencyId, String ledgerInstanceId) {
        return this.requireStore().clearCurrencyLedger(currencyId, ledgerInstanceId);
    }

    /**
     * Keys are order IDs, inserted newest first. If two orders share an ID, the later (older) one
     * replaces the value but keeps the first one's position. The map cannot be changed, but the
     * Order objects in it can.
     */
    public Map<String, Order> getAllOrders() {
        LinkedHashMap<String, Order> orders = new LinkedHashMap<>();
        for (Order order : this.requireStore().listOrdersNewestFirst()) {
            orders.put(order.orderId, order);
        }
        return Collections.unmodifiableMap(orders);
    }

    public OrderStore.OrderExecutionResult updateOrderExecute(
            String orderId,
            Order.OrderStatus newStatus,
            UUID mintingOfficer,
            String officerName
    ) {
        return this.requireStore().updateOrderExecute(orderId, newStatus, mintingOfficer, officerName);
    }

    public OrderStore.ReserveAdjustmentResult depositReserve(String currencyId, int amount) {
        return this.requireStore().depositReserve(currencyId, amount);
    }

    public OrderStore.ReserveAdjustmentResult withdrawReserve(String currencyId, int amount) {
        return this.requireStore().withdrawReserve(currencyId, amount);
    }

    public OrderStore.DemandRedemptionResult createDemandRedemptionClaim(Order order) {
        return this.requireStore().createDemandRedemptionClaim(order);
    }

    public OrderStore.ResourceRedemptionResult recordResourceRedemption(Order order, int backingPayoutAmount) {
        return this.requireStore().recordResourceRedemption(order, backingPayoutAmount);
    }

    public OrderStore.ResourceMintResult recordResourceMint(Order order, int backingDepositAmount) {
        return this.requireStore().recordResourceMint(order, backingDepositAmount);
    }

    public long getBankBalance(UUID playerUuid, String currencyId) {
        return this.requireStore().getBankBalance(playerUuid, currencyId);
    }

    public List<BankAccountBalance> listBankBalances(UUID playerUuid) {
        return this.requireStore().listBankBalances(playerUuid);
    }

    public OrderStore.BankBalanceAdjustmentResult depositBankBalance(UUID playerUuid, String playerName, String currencyId, long amount) {
        return this.requireStore().depositBankBalance(playerUuid, playerName, currencyId, amount);
    }

    public OrderStore.BankBalanceAdjustmentResult withdrawBankBalance(UUID playerUuid, String playerName, String currencyId, long amount) {
        return this.requireStore().withdrawBankBalance(playerUuid, playerName, currencyId, amount);
    }

    /**
     * Errors are logged and not rethrown, so a bad ledger never stops load. Because the file is
     * only renamed after a successful import, the next load tries it again.
     */
    private void migrateLegacyLedgerIfConfigured(OrderStore store) {
        if (!TreasuryConfig.DATA.storage.migrateLegacyLedger) {
            return;
        }

        Path ledgerFile = DravoRoPaths.getLedgerFile();
        // With no file this is a no-op, which is the normal case once the ledger has been
        // archived.
        if (!Files.exists(ledgerFile)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(ledgerFile, StandardCharsets.UTF_8)) {
            List<Order> legacyOrders = this.parseLegacyLedger(reader);
            if (legacyOrders.isEmpty()) {
                // An empty ledger is archived as well, so it is not parsed on every load.
                this.archiveMigratedLedger(ledgerFile);
                return;
            }

            int inserted = store.importOrders(legacyOrders);
            // Archiving runs only after importOrders returns. If the import throws, the catch
            // below leaves the file in place.
            this.archiveMigratedLedger(ledgerFile);
            DravoRo.LOGGER.info(
                    "Migrated {} orders from legacy ledger.json into {} storage.",
                    inserted,
                    store.engine().configValue()
            );
        } catch (IOException exception) {
            DravoRo.LOGGER.error("Failed to read legacy ledger from {}", ledgerFile, exception);
        } catch (RuntimeException exception) {
            DravoRo.LOGGER.error("Failed to migrate legacy ledger {}", ledgerFile, exception);
        }
    }

    /**
     * An empty file or a literal null yields no orders. A bare number or string at the root
     * throws, and the caller logs it as a failed migration.
     */
    private List<Order> parseLegacyLedger(Reader reader) {
        JsonElement root = GSON.fromJson(reader, JsonElement.class);
        if (root == null || root.isJsonNull()) {
            return List.of();
        }

        if (root.isJsonArray()) {
            return this.parseLegacyLedgerArray(root.getAsJsonArray());
        }

        if (root.isJsonObject()) {
            return this.parseLegacyLedgerObject(root.getAsJsonObject());
        }

        throw new IllegalStateException("Legacy ledger.json must contain either an object or an array.");
    }

    private List<Order> parseLegacyLedgerArray(JsonArray array) {
        ArrayList<Order> orders = new ArrayList<>();
        for (JsonElement element : array) {
            Order order = this.parseLegacyOrder(element, null);
            if (order != null) {
                orders.add(order);
            }
        }
        return orders;
    }

    /**
     * An "orders" array takes precedence over an "entries" array. Otherwise every member is
     * treated as one order keyed by its name, for example {"A1": {"amount": 5}} gives an order
     * with ID "A1" when the entry has no ID field of its own. Non-object members are skipped.
     */
    private List<Order> parseLegacyLedgerObject(JsonObject object) {
        if (object.has("orders") && object.get("orders").isJsonArray()) {
            return this.parseLegacyLedgerArray(object.getAsJsonArray("orders"));
        }

        if (object.has("entries") && object.get("entries").isJsonArray()) {
            return this.parseLegacyLedgerArray(object.getAsJsonArray("entries"));
        }

        ArrayList<Order> orders = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            Order order = this.parseLegacyOrder(entry.getValue(), entry.getKey());
            if (order != null) {
                orders.add(order);
            }
        }
        return orders;
    }

    /**
     * Gson first binds fields whose JSON names match Order's field names. Each alias list then
     * overrides a field with the first usable alias, with the Gson value as the fallback. A
     * non-object element or a null Gson result is skipped.
     */
    private Order parseLegacyOrder(JsonElement element, String fallbackOrderId) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }

        JsonObject object = element.getAsJsonObject();
        Order order = GSON.fromJson(object, Order.class);
        if (order == null) {
            return null;
        }

        order.orderId = this.readString(object, order.orderId, "orderId", "order_id", "id");
        // The map key is used only when no ID alias gave a non-blank value.
        if ((order.orderId == null || order.orderId.isBlank()) && fallbackOrderId != null) {
            order.orderId = fallbackOrderId;
        }
        order.recipientUuid = this.readUuid(object, order.recipientUuid, "recipientUuid", "recipient_uuid");
        order.recipientName = this.readString(object, order.recipientName, "recipientName", "recipient_name", "recipient");
        order.issuerUuid = this.readUuid(object, order.issuerUuid, "issuerUuid", "issuer_uuid");
        order.issuerName = this.readString(object, order.issuerName, "issuerName", "issuer_name", "issuer");
        order.description = this.readString(object, order.description, "description", "memo");
        order.amount = this.readInt(object, order.amount, "amount", "value");
        order.currencyId = this.readString(object, order.currencyId, "currencyId", "currency_id");
        order.orderType = this.readOrderType(object, order.orderType, "orderType", "order_type", "type");
        order.issueTimestamp = this.readLong(object, order.issueTimestamp, "issueTimestamp", "issue_timestamp", "created_at");
        order.delayDurationMillis = this.readLong(object, order.delayDurationMillis, "delayDurationMillis", "delay_duration_millis", "delayMillis", "delay_ms");
        order.status = this.readStatus(object, order.status, "status", "state");
        order.mintingOfficerUuid = this.readUuid(object, order.mintingOfficerUuid, "mintingOfficerUuid", "minting_officer_uuid", "officer_uuid");
        order.mintingOfficerName = this.readString(object, order.mintingOfficerName, "mintingOfficerName", "minting_officer_name", "officer_name");
        order.executionTimestamp = this.readLong(object, order.executionTimestamp, "executionTimestamp", "execution_timestamp", "executed_at");
        // Normalized before the ID check, so the check sees the final ID.
        order.normalize();

        // Entries from an array have no fallback ID, so an array element without any ID alias is
        // dropped here.
        if (order.orderId.isBlank()) {
            DravoRo.LOGGER.warn("Skipping legacy ledger entry without an order ID.");
            return null;
        }

        return order;
    }

    /**
     * Returns the first alias whose value is a non-blank JSON primitive. Objects, arrays, nulls
     * and blank strings move on to the next alias, and numbers come back as text, so "id": 42
     * gives "42".
     */
    private String readString(JsonObject object, String fallbackValue, String... keys) {
        for (String key : keys) {
            if (!object.has(key) || object.get(key).isJsonNull()) {
                continue;
            }

            JsonElement element = object.get(key);
            if (element.isJsonPrimitive()) {
                String value = element.getAsString();
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
        }
        return fallbackValue;
    }

    /**
     * Numeric strings parse too, and a JSON number such as 12.7 truncates to 12. A value that
     * cannot be read, such as "abc" or an object, moves on to the next alias, so {"amount": "abc",
     * "value": 7} gives 7.
     */
    private int readInt(JsonObject object, int fallbackValue, String... keys) {
        for (String key : keys) {
            if (!object.has(key) || object.get(key).isJsonNull()) {
                continue;
            }

            try {
                return object.get(key).getAsInt();
            } catch (RuntimeException ignored) {
                // Ignore malformed entries and keep checking the remaining aliases.
            }
        }
        return fallbackValue;
    }

    /**
     * Same alias and fallback rules as readInt, applied to long values such as timestamps and
     * delays.
     */
    private long readLong(JsonObject object, long fallbackValue, String... keys) {
        for (String key : keys) {
            if (!object.has(key) || object.get(key).isJsonNull()) {
                continue;
            }

            try {
                return object.get(key).getAsLong();
            } catch (RuntimeException ignored) {
                // Ignore malformed entries and keep checking the remaining aliases.
            }
        }
        return fallbackValue;
    }

    /**
     * Only the first non-blank string alias is parsed. If that value is not a valid UUID, the
     * fallback is returned without trying the remaining aliases.
     */
    private UUID readUuid(JsonObject object, UUID fallbackValue, String... keys) {
        String value = this.readString(object, null, keys);
        if (value == null || value.isBlank()) {
            return fallbackValue;
        }

        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            DravoRo.LOGGER.warn("Ignoring invalid UUID '{}' in legacy ledger import.", value);
            return fallbackValue;
        }
    }

    /**
     * A null from fromStoredValue is treated as an unknown status, which is logged and replaced by
     * the Gson-bound value.
     */
    private Order.OrderStatus readStatus(JsonObject object, Order.OrderStatus fallbackValue, String... keys) {
        String value = this.readString(object, null, keys);
        if (value == null || value.isBlank()) {
            return fallbackValue;
        }

        Order.OrderStatus parsed = Order.OrderStatus.fromStoredValue(value);
        if (parsed != null) {
            return parsed;
        }

        DravoRo.LOGGER.warn("Ignoring unknown legacy ledger order status '{}'.", value);
        return fallbackValue;
    }

    /**
     * Same rules as readStatus, applied to the order type aliases.
     */
    private Order.OrderType readOrderType(JsonObject object, Order.OrderType fallbackValue, String... keys) {
        String value = this.readString(object, null, keys);
        if (value == null || value.isBlank()) {
            return fallbackValue;
        }

        Order.OrderType parsed = Order.OrderType.fromStoredValue(value);
        if (parsed != null) {
            return parsed;
        }

        DravoRo.LOGGER.warn("Ignoring unknown legacy ledger order type '{}'.", value);
        return fallbackValue;
    }

    /**
     * Renames, for example, ledger.json to ledger.json.migrated in the same folder, replacing any
     * earlier archive. If the rename fails, the original stays and will be read again on the next
     * load.
     */
    private void archiveMigratedLedger(Path ledgerFile) {
        Path archivedFile = ledgerFile.resolveSibling(ledgerFile.getFileName() + ".migrated");
        try {
            Files.move(ledgerFile, archivedFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            DravoRo.LOGGER.warn("Legacy ledger migration completed but {} could not be renamed.", ledgerFile, exception);
        }
    }

    /**
     * Does nothing when there is no SQLite file or the marker already exists. Any
     * IllegalStateException here reaches load, which closes the PostgreSQL store and aborts.
     */
    private void autoMigrateSqliteToPostgresql(PostgresOrderStore targetStore) {
        Path sqlitePath = DravoRoPaths.resolveDataFile(TreasuryConfig.DATA.storage.sqliteFile);
        if (!Files.exists(sqlitePath)) {
            return;
        }

        // The marker is tied to the SQLite file name, so the copy or check runs once per database.
        Path markerPath = DravoRoPaths.resolveSqliteMigrationMarker(TreasuryConfig.DATA.storage.sqliteFile);
        if (Files.exists(markerPath)) {
            return;
        }

        // A separate store over the same storage settings is used only as the source, and the
        // finally block always closes it.
        SqliteOrderStore sourceStore = new SqliteOrderStore(TreasuryConfig.DATA.storage);
        sourceStore.open();
        try {
            long sourceCount = sourceStore.countOrders();
            // An empty source still writes a marker, with migrated_now=false, so the check is not
            // repeated.
            if (sourceCount <= 0L) {
                this.writeSqliteMigrationMarker(markerPath, sourceCount, targetStore.countOrders(), false);
                return;
            }

            List<Order> sourceOrders = sourceStore.listOrdersNewestFirst();
            // Guards against the count and the listing disagreeing, for example if the table
            // changed between the two reads.
            if (sourceOrders.size() != sourceCount) {
                throw new IllegalStateException("SQLite source could not be read consistently during automatic migration.");
            }

            long targetCount = targetStore.countOrders();
            // Orders are copied only into an empty target, so existing PostgreSQL data is never
            // mixed with a partial copy.
            if (targetCount == 0L) {
                int inserted = targetStore.importOrders(sourceOrders);
                long importedCount = targetStore.countOrders();
                // Verified by counting again rather than trusting the inserted value. The marker
                // is written only when the counts match, so a mismatch is retried on the next
                // load.
                if (importedCount != sourceCount) {
                    DravoRo.LOGGER.error(
                            "Automatic SQLite to PostgreSQL migration count mismatch. Source={}, inserted={}, target={}.",
                            sourceCount,
                            inserted,
                            importedCount
                    );
                    throw new IllegalStateException("Automatic SQLite to PostgreSQL migration copied an unexpected number of orders.");
                }

                this.writeSqliteMigrationMarker(markerPath, sourceCount, importedCount, true);
                DravoRo.LOGGER.info(
                        "Automatically migrated {} SQLite orders into PostgreSQL. SQLite database remains as a backup at {}.",
                        importedCount,
                        sqlitePath
                );
                return;
            }

            // A non-empty target is accepted only if every SQLite order ID exists there. Only
            // presence is checked, not field values, with one getOrder lookup per source order.
            if (!this.allSourceOrdersPresentInTarget(sourceOrders, targetStore)) {
                throw new IllegalStateException("Configured PostgreSQL storage does not contain all orders from the SQLite backup. Refusing to continue on PostgreSQL to avoid data loss.");
            }

            // Records the existing target count. With migrated_now=false the marker shows that no
            // orders were copied.
            this.writeSqliteMigrationMarker(markerPath, sourceCount, targetCount, false);
            DravoRo.LOGGER.info(
                    "Detected existing PostgreSQL data that already contains all {} SQLite orders. Marking migration as complete.",
                    sourceCount
            );
        } finally {
            sourceStore.close();
        }
    }

    /**
     * Stops at the first missing ID and logs only that one.
     */
    private boolean allSourceOrdersPresentInTarget(List<Order> sourceOrders, PostgresOrderStore targetStore) {
        for (Order sourceOrder : sourceOrders) {
            if (targetStore.getOrder(sourceOrder.orderId) == null) {
                DravoRo.LOGGER.error(
                        "PostgreSQL target is missing SQLite order {} during automatic migration verification.",
                        sourceOrder.orderId
                );
                return false;
            }
        }
        return true;
    }

    /**
     * Writes key=value lines. The empty last element gives the file a trailing line separator. A
     * write failure becomes an IllegalStateException, which aborts load, so the copy is not
     * recorded as done.
     */
    private void writeSqliteMigrationMarker(Path markerPath, long sourceCount, long targetCount, boolean migratedNow) {
        String lineSeparator = System.lineSeparator();
        String content = String.join(lineSeparator,
                "completed_at=" + Instant.now(),
                "source_count=" + sourceCount,
                "target_count=" + targetCount,
                "migrated_now=" + migratedNow,
                ""
        );

        try {
            Files.writeString(markerPath, content, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to write SQLite migration marker " + markerPath, exception);
        }
    }

    /**
     * PostgreSQL takes its settings from the database section and SQLite from the storage section.
     */
    private OrderStore createConfiguredStore(StorageEngine engine) {
        return switch (engine) {
            case SQLITE -> new SqliteOrderStore(TreasuryConfig.DATA.storage);
            case POSTGRESQL -> new PostgresOrderStore(TreasuryConfig.DATA.database);
        };
    }

    /**
     * The store is closed before the field is cleared. If close throws, the field keeps the closed
     * store.
     */
    private void closeActiveStore() {
        OrderStore currentStore = this.activeStore;
        if (currentStore != null) {
            currentStore.close();
            this.activeStore = null;
        }
    }

    /**
     * Reads the volatile field once, so a concurrent shutdown cannot turn the checked value into
     * null before it is returned. The store returned may still be closed afterwards.
     */
    private OrderStore requireStore() {
        OrderStore currentStore = this.activeStore;
        if (currentStore == null) {
            throw new IllegalStateException("DravoRo storage has not been initialized.");
        }
        return currentStore;
    }
}
