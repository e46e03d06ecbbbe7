/*
 * Stores orders, currencies, per-currency officer grants and per-player bank balances in one
 * SQLite file through plain JDBC, as the SQLite implementation of OrderStore. open() must run
 * first: it resolves the file, creates missing directories, switches the file to WAL mode and
 * builds or upgrades the schema, and until then openConnection() throws. Each data operation opens
 * its own short-lived connection. The read-check-write operations turn off auto-commit, load the
 * current currency or balance row through getCurrencyForUpdate or getBankBalanceForUpdate on that
 * same connection, test it, write, and then commit or roll back as one unit. Most failures are
 * logged and returned as a FAILED, null, zero or empty result, while open, importOrders,
 * reconcileCurrencySupplies, countOrders and listKnownPlayerProfiles throw IllegalStateException
 * instead.
 */
package com.dravoro.storage;

import com.dravoro.DravoRo;
import com.dravoro.DravoRoPaths;
import com.dravoro.config.TreasuryConfig;
import com.dravoro.gui.PlayerProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SqliteOrderStore implements OrderStore {
    /**
     * Table names are put into the SQL text with String.formatted rather than bound as parameters,
     * because JDBC placeholders cannot stand for identifiers. The index names in initializeSchema
     * are built from these same constants. Renaming one here would make CREATE TABLE IF NOT EXISTS
     * create a new empty table under the new name, and the rows already in a database file would
     * stay under the old name, unread.
     */
    private static final String ORDERS_TABLE_NAME = "dravoro_orders";
    private static final String CURRENCIES_TABLE_NAME = "dravoro_currencies";
    private static final String OFFICER_GRANTS_TABLE_NAME = "dravoro_currency_officers";
    private static final String BANK_ACCOUNTS_TABLE_NAME = "dravoro_bank_accounts";
    private static final String METADATA_TABLE_NAME = "dravoro_metadata";
    /**
     * The version is kept as text in the metadata table under this key. initializeSchema writes
     * CURRENT_SCHEMA_VERSION on every open and uses the earlier value only to decide whether to
     * log an upgrade. The column additions and value normalizations run on every open whatever
     * number is stored, so raising this constant changes only the log line and the stored value.
     */
    private static final String SCHEMA_VERSION_KEY = "schema_version";
    private static final int CURRENT_SCHEMA_VERSION = 8;

    /**
     * Supplies the configured database file name (sqliteFile) and the busy timeout
     * (sqliteBusyTimeoutMs). Both are read here and never changed.
     */
    private final TreasuryConfig.StorageSettings settings;

    /**
     * Both fields are written by open() and read without a lock by openConnection() and
     * describe(), possibly on other threads. volatile makes the written references visible to
     * those threads. A null jdbcUrl means open() has not run yet.
     */
    private volatile Path databasePath;
    private volatile String jdbcUrl;

    /**
     * Only keeps the settings. No file or driver is touched until open() is called.
     */
    public SqliteOrderStore(TreasuryConfig.StorageSettings settings) {
        this.settings = settings;
    }

    @Override
    public StorageEngine engine() {
        return StorageEngine.SQLITE;
    }

    @Override
    public String describe() {
        // Before open() this returns the configured file name as written. Afterwards it returns
        // the absolute resolved path, which the schema upgrade message in initializeSchema uses.
        return this.databasePath == null ? this.settings.sqliteFile : this.databasePath.toAbsolutePath().toString();
    }

    @Override
    public synchronized void open() {
        this.databasePath = DravoRoPaths.resolveDataFile(this.settings.sqliteFile);
        // The URL is assigned before the connection below is opened, because openConnection()
        // throws while jdbcUrl is still null.
        this.jdbcUrl = "jdbc:sqlite:" + this.databasePath.toAbsolutePath();

        try {
            // SQLite creates the database file itself but not missing parent directories, so those
            // are created first. A bare file name has no parent and skips this step.
            Path parent = this.databasePath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            try (Connection connection = openConnection()) {
                applyPragmas(connection, true);
                initializeSchema(connection);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to initialize SQLite storage for DravoRo.", exception);
        }
    }

    @Override
    public AddOrderResult addOrder(Order order) {
        String sql = """
            INSERT INTO %s (
                order_id,
                recipient_uuid,
                recipient_name,
                issuer_uuid,
                issuer_name,
                description,
                amount,
                currency_id,
                order_type,
                issue_timestamp,
                delay_duration_millis,
                status,
                minting_officer_uuid,
                minting_officer_name,
                execution_timestamp
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.formatted(ORDERS_TABLE_NAME);

        // This runs with auto-commit on, so the single INSERT commits by itself. A second order
        // with the same order_id is rejected by the table's primary key.
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // bindOrder calls order.normalize() first, so the caller's Order object is modified in
            // place before it is written.
            bindOrder(statement, order);
            statement.executeUpdate();
            return AddOrderResult.INSERTED;
        } catch (SQLException exception) {
            // A duplicate id is an expected outcome and is returned without logging. Any other SQL
            // error is logged with the order id and reported as FAILED.
            if (isUniqueViolation(exception)) {
                return AddOrderResult.DUPLICATE_ID;
            }

            DravoRo.LOGGER.error("Failed to insert order {}", order.orderId, exception);
            return AddOrderResult.FAILED;
        }
    }

    @Override
    public CreateCurrencyResult addCurrency(CurrencyDefinition currency, int maxCurrenciesPerPlayer, boolean ignoreCreatorLimit) {
        // Normalizing first means the purge, the limit count and the insert below all use the
        // stored form of the currency id and fields.
        currency.normalize();

        String insertSql = """
            INSERT INTO %s (
                currency_id,
                display_name,
                creator_uuid,
                creator_name,
                backing_type,
                backing_item_id,
                backing_amount_per_unit,
                circulating_supply,
                reserve_balance,
                holder_redeem_enabled,
                holder_mint_enabled,
                generation,
                active_ledger_instance_id,
                active_ledger_created_at,
                created_at
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.formatted(CURRENCIES_TABLE_NAME);

        try (Connection connection = openConnection()) {
            // The purge, the limit check and the insert form one transaction. If the creator is
            // over the limit, the rollback also undoes any purge of an archived row.
            connection.setAutoCommit(false);

            try {
                // An archived row with the same id would still hold the primary key. So the
                // archived row and its orders, bank rows and grants are deleted first, and the new
                // currency starts with no old history. An active row with the same id is left
                // alone and makes the insert fail with DUPLICATE_ID.
                purgeArchivedCurrencyState(connection, currency.currencyId);
                // The limit applies only when ignoreCreatorLimit is false and a creator is set,
                // and only active currencies are counted. For example, with maxCurrenciesPerPlayer
                // 3 and a creator who already owns 3 active currencies, 3 >= 3 gives
                // LIMIT_REACHED. With a limit of 0, every creator-owned insert is refused.
                if (!ignoreCreatorLimit
                    && currency.creatorUuid != null
                    && countCurrenciesForCreator(connection, currency.creatorUuid) >= maxCurrenciesPerPlayer) {
                    connection.rollback();
                    return CreateCurrencyResult.LIMIT_REACHED;
                }

                try (PreparedStatement statement = connection.prepareStatement(insertSql)) {
                    bindCurrency(statement, currency);
                    statement.executeUpdate();
                }

                connection.commit();
                return CreateCurrencyResult.INSERTED;
            } catch (SQLException exception) {
                // The rollback runs before the exception is classified, so a failed insert leaves
                // no partial purge behind, whether the result is DUPLICATE_ID or FAILED.
                connection.rollback();

                if (isUniqueViolation(exception)) {
                    return CreateCurrencyResult.DUPLICATE_ID;
                }

                // Any other SQL error is rethrown to the outer catch, which logs it and returns
                // FAILED. The connection is still closed by try-with-resources.
                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to create currency {}", currency.currencyId, exception);
            return CreateCurrencyResult.FAILED;
        }
    }

    @Override
    public CurrencyDefinition getCurrency(String currencyId) {
        // Only active rows (archived_at = 0) are returned. The id is normalized in Java and also
        // lowercased on both sides in SQL, so the match ignores case.
        String sql = """
            SELECT currency_id,
                   display_name,
                   creator_uuid,
                   creator_name,
                   backing_type,
                   backing_item_id,
                   backing_amount_per_unit,
                   circulating_supply,
                   reserve_balance,
                   holder_redeem_enabled,
                   holder_mint_enabled,
                   generation,
                   active_ledger_instance_id,
                   active_ledger_created_at,
                   created_at
              FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
               AND archived_at = 0
            """.formatted(CURRENCIES_TABLE_NAME);

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // A missing row, an archived row and a SQL error all lead to null, so a caller cannot
            // tell them apart from the return value alone.
            statement.setString(1, CurrencyDefinition.normalizeCurrencyId(currencyId));

            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }

                // mapCurrency ends with currency.normalize(), so the returned object is already in
                // normalized form.
                return mapCurrency(resultSet);
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to load currency {}", currencyId, exception);
            return null;
        }
    }

    @Override
    public List<CurrencyDefinition> listCurrencies() {
        // Ties in created_at are broken by currency_id, so currencies created in the same
        // millisecond still list in a fixed order.
        String sql = """
            SELECT currency_id,
                   display_name,
                   creator_uuid,
                   creator_name,
                   backing_type,
                   backing_item_id,
                   backing_amount_per_unit,
                   circulating_supply,
                   reserve_balance,
                   holder_redeem_enabled,
                   holder_mint_enabled,
                   generation,
                   active_ledger_instance_id,
                   active_ledger_created_at,
                   created_at
              FROM %s
             WHERE archived_at = 0
             ORDER BY created_at ASC, currency_id ASC
            """.formatted(CURRENCIES_TABLE_NAME);

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            ArrayList<CurrencyDefinition> currencies = new ArrayList<>();

            while (resultSet.next()) {
                currencies.add(mapCurrency(resultSet));
            }

            // A successful call returns a mutable ArrayList. The error path below returns the
            // immutable List.of(), so a caller that adds to the result fails on that path only.
            return currencies;
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to list SQLite currencies", exception);
            return List.of();
        }
    }

    @Override
    public Order getOrder(String orderId) {
        // order_id is compared exactly, without LOWER(), unlike currency ids. Order ids are
        // therefore case-sensitive.
        String sql = """
            SELECT order_id,
                   recipient_uuid,
                   recipient_name,
                   issuer_uuid,
                   issuer_name,
                   description,
                   amount,
                   currency_id,
                   order_type,
                   issue_timestamp,
                   delay_duration_millis,
                   status,
                   minting_officer_uuid,
                   minting_officer_name,
                   execution_timestamp
              FROM %s
             WHERE order_id = ?
            """.formatted(ORDERS_TABLE_NAME);

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, orderId);

            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }

                return mapOrder(resultSet);
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to load order {}", orderId, exception);
            return null;
        }
    }

    @Override
    public List<Order> listOrdersNewestFirst() {
        // Newest first by issue_timestamp, and for equal timestamps by order_id descending, so the
        // order is stable. This matches the descending issue_timestamp index created in
        // initializeSchema.
        String sql = """
            SELECT order_id,
                   recipient_uuid,
                   recipient_name,
                   issuer_uuid,
                   issuer_name,
                   description,
                   amount,
                   currency_id,
                   order_type,
                   issue_timestamp,
                   delay_duration_millis,
                   status,
                   minting_officer_uuid,
                   minting_officer_name,
                   execution_timestamp
              FROM %s
             ORDER BY issue_timestamp DESC, order_id DESC
            """.formatted(ORDERS_TABLE_NAME);

        // Called with no parameters, so queryOrders binds nothing.
        return queryOrders(sql);
    }

    @Override
    public List<Order> listOrdersNewestFirst(String currencyId) {
        String sql = """
            SELECT order_id,
                   recipient_uuid,
                   recipient_name,
                   issuer_uuid,
                   issuer_name,
                   description,
                   amount,
                   currency_id,
                   order_type,
                   issue_timestamp,
                   delay_duration_millis,
                   status,
                   minting_officer_uuid,
                   minting_officer_name,
                   execution_timestamp
              FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
             ORDER BY issue_timestamp DESC, order_id DESC
            """.formatted(ORDERS_TABLE_NAME);

        // The single placeholder is filled with the normalized id, and LOWER() on both sides makes
        // the filter ignore case.
        return queryOrders(sql, CurrencyDefinition.normalizeCurrencyId(currencyId));
    }

    @Override
    public List<Order> listPendingOrdersNewestFirst() {
        // status is compared exactly with the stored value for PENDING. This works because
        // initializeSchema rewrites blank, legacy and enum-name spellings to the stored values on
        // every open. The (status, issue_timestamp DESC) index matches this filter and order.
        String sql = """
            SELECT order_id,
                   recipient_uuid,
                   recipient_name,
                   issuer_uuid,
                   issuer_name,
                   description,
                   amount,
                   currency_id,
                   order_type,
                   issue_timestamp,
                   delay_duration_millis,
                   status,
                   minting_officer_uuid,
                   minting_officer_name,
                   execution_timestamp
              FROM %s
             WHERE status = ?
             ORDER BY issue_timestamp DESC, order_id DESC
            """.formatted(ORDERS_TABLE_NAME);

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, Order.OrderStatus.PENDING.storageValue());

            try (ResultSet resultSet = statement.executeQuery()) {
                List<Order> orders = new ArrayList<>();

                while (resultSet.next()) {
                    orders.add(mapOrder(resultSet));
                }

                return orders;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to list pending SQLite orders", exception);
            return List.of();
        }
    }

    @Override
    public CurrencyOfficerGrant getCurrencyOfficerGrant(String currencyId, UUID playerUuid) {
        // A null player returns null at once, without opening a connection.
        if (playerUuid == null) {
            return null;
        }

        // (currency_id, player_uuid) is the table's primary key, so at most one row can match for
        // a given exact id. The LOWER() comparison also makes the match ignore case.
        String sql = """
            SELECT currency_id,
                   player_uuid,
                   player_name,
                   permissions,
                   updated_at
              FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
               AND player_uuid = ?
            """.formatted(OFFICER_GRANTS_TABLE_NAME);

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, CurrencyDefinition.normalizeCurrencyId(currencyId));
            // UUIDs are stored as UUID.toString(), the lowercase hyphenated form, and player_uuid
            // is compared exactly, so every writer must use that same form.
            statement.setString(2, playerUuid.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? mapOfficerGrant(resultSet) : null;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error(
                    "Failed to load SQLite officer grant {} for {}",
                    currencyId,
                    playerUuid,
                    exception
            );
            return null;
        }
    }

    @Override
    public List<CurrencyOfficerGrant> listCurrencyOfficerGrants(String currencyId) {
        // Sorted by player name, with the UUID breaking ties between players who share a name.
        String sql = """
            SELECT currency_id,
                   player_uuid,
                   player_name,
                   permissions,
                   updated_at
              FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
             ORDER BY player_name ASC, player_uuid ASC
            """.formatted(OFFICER_GRANTS_TABLE_NAME);

        return queryOfficerGrants(sql, CurrencyDefinition.normalizeCurrencyId(currencyId));
    }

    @Override
    public List<CurrencyOfficerGrant> listCurrencyOfficerGrantsForPlayer(UUID playerUuid) {
        // A null player gets an empty list without a query.
        if (playerUuid == null) {
            return List.of();
        }

        String sql = """
            SELECT currency_id,
                   player_uuid,
                   player_name,
                   permissions,
                   updated_at
              FROM %s
             WHERE player_uuid = ?
             ORDER BY currency_id ASC
            """.formatted(OFFICER_GRANTS_TABLE_NAME);

        return queryOfficerGrants(sql, playerUuid.toString());
    }

    @Override
    public UpsertOfficerGrantResult upsertCurrencyOfficerGrant(CurrencyOfficerGrant grant) {
        // A grant without a player cannot form the primary key, so it is refused before any SQL
        // runs.
        if (grant == null || grant.playerUuid == null) {
            return UpsertOfficerGrantResult.FAILED;
        }

        // normalize() runs before the existence check, so the check and the upsert both use the
        // same normalized currency id.
        grant.normalize();

        // Grants can only be written for an active currency. An archived or missing one gives
        // NOT_FOUND.
        String checkCurrencySql = "SELECT 1 FROM %s WHERE LOWER(currency_id) = LOWER(?) AND archived_at = 0".formatted(CURRENCIES_TABLE_NAME);
        // On a key clash only the name, permissions and timestamp are replaced, and the key
        // columns stay as they are. SQLite requires the ON CONFLICT target to match a unique
        // index, here the composite primary key of the grants table.
        String upsertSql = """
            INSERT INTO %s (
                currency_id,
                player_uuid,
                player_name,
                permissions,
                updated_at
            )
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(currency_id, player_uuid) DO UPDATE SET
                player_name = excluded.player_name,
                permissions = excluded.permissions,
                updated_at = excluded.updated_at
            """.formatted(OFFICER_GRANTS_TABLE_NAME);

        try (Connection connection = openConnection()) {
            // Auto-commit is off, so the existence check and the upsert run in one transaction and
            // commit together.
            connection.setAutoCommit(false);

            try (PreparedStatement checkStatement = connection.prepareStatement(checkCurrencySql)) {
                checkStatement.setString(1, grant.currencyId);
                try (ResultSet resultSet = checkStatement.executeQuery()) {
                    if (!resultSet.next()) {
                        connection.rollback();
                        return UpsertOfficerGrantResult.NOT_FOUND;
                    }
                }
            }

            try (PreparedStatement statement = connection.prepareStatement(upsertSql)) {
                bindOfficerGrant(statement, grant);
                statement.executeUpdate();
            }

            connection.commit();
            // UPDATED is returned whether the row was newly inserted or replaced. The two cases
            // are not told apart.
            return UpsertOfficerGrantResult.UPDATED;
        } catch (SQLException exception) {
            DravoRo.LOGGER.error(
                    "Failed to upsert SQLite officer grant for {} / {}",
                    grant.currencyId,
                    grant.playerUuid,
                    exception
            );
            return UpsertOfficerGrantResult.FAILED;
        }
    }

    @Override
    public RemoveOfficerGrantResult removeCurrencyOfficerGrant(String currencyId, UUID playerUuid) {
        // A null player gives FAILED rather than NOT_FOUND.
        if (playerUuid == null) {
            return RemoveOfficerGrantResult.FAILED;
        }

        String sql = "DELETE FROM %s WHERE LOWER(currency_id) = LOWER(?) AND player_uuid = ?".formatted(OFFICER_GRANTS_TABLE_NAME);

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, CurrencyDefinition.normalizeCurrencyId(currencyId));
            statement.setString(2, playerUuid.toString());
            // The affected row count decides the result: at least one deleted row gives REMOVED,
            // zero gives NOT_FOUND.
            return statement.executeUpdate() > 0 ? RemoveOfficerGrantResult.REMOVED : RemoveOfficerGrantResult.NOT_FOUND;
        } catch (SQLException exception) {
            DravoRo.LOGGER.error(
                    "Failed to remove SQLite officer grant for {} / {}",
                    currencyId,
                    playerUuid,
                    exception
            );
            return RemoveOfficerGrantResult.FAILED;
        }
    }

    @Override
    public CurrencyPolicyResult updateCurrencyHolderExchangePolicy(String currencyId, boolean holderRedeemEnabled, boolean holderMintEnabled) {
        // Only active currencies are changed. The row count tells UPDATED from NOT_FOUND, and the
        // backing type is not looked at here, unlike updateCurrencySettings.
        String sql = """
            UPDATE %s
               SET holder_redeem_enabled = ?,
                   holder_mint_enabled = ?
             WHERE LOWER(currency_id) = LOWER(?)
               AND archived_at = 0
            """.formatted(CURRENCIES_TABLE_NAME);

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // Booleans are stored as 1 and 0 integers. mapCurrency reads them back with != 0.
            statement.setInt(1, holderRedeemEnabled ? 1 : 0);
            statement.setInt(2, holderMintEnabled ? 1 : 0);
            statement.setString(3, CurrencyDefinition.normalizeCurrencyId(currencyId));
            return statement.executeUpdate() > 0 ? CurrencyPolicyResult.UPDATED : CurrencyPolicyResult.NOT_FOUND;
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to update SQLite currency policy {}", currencyId, exception);
            return CurrencyPolicyResult.FAILED;
        }
    }

    @Override
    public UpdateCurrencySettingsResult updateCurrencySettings(
            String currencyId,
            String backingItemId,
            int backingAmountPerUnit,
            boolean holderRedeemEnabled,
            boolean holderMintEnabled
    ) {
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        // A null item id becomes "", and any other value is trimmed, so " ore " and "ore" are
        // stored the same way.
        String normalizedBackingItemId = backingItemId == null ? "" : backingItemId.trim();
        String sql = """
            UPDATE %s
               SET backing_item_id = ?,
                   backing_amount_per_unit = ?,
                   holder_redeem_enabled = ?,
                   holder_mint_enabled = ?
             WHERE LOWER(currency_id) = LOWER(?)
            """.formatted(CURRENCIES_TABLE_NAME);

        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                // All validation runs against this snapshot, read inside the same transaction as
                // the UPDATE below.
                CurrencyDefinition currency = getCurrencyForUpdate(connection, normalizedCurrencyId);
                if (currency == null) {
                    connection.rollback();
                    return UpdateCurrencySettingsResult.NOT_FOUND;
                }

                // A resource-backed currency must keep a valid backing, so the checks run in this
                // order: a non-blank item and a positive per-unit amount, then the item-change
                // rule, then reserve coverage.
                if (currency.isResourceBacked()) {
                    if (normalizedBackingItemId.isBlank() || backingAmountPerUnit <= 0) {
                        connection.rollback();
                        return UpdateCurrencySettingsResult.INVALID_BACKING_CONFIGURATION;
                    }

                    // The backing item may only change while the reserve is empty, because the
                    // stored reserve is counted in the old item. Changing the item with a reserve
                    // of 0 is allowed; with a reserve of 5 it is refused.
                    if (!currency.backingItemId.equals(normalizedBackingItemId) && currency.reserveBalance > 0L) {
                        connection.rollback();
                        return UpdateCurrencySettingsResult.BACKING_ITEM_REQUIRES_EMPTY_RESERVE;
                    }

                    long requiredReserve;
                    try {
                        // multiplyExact throws instead of wrapping on long overflow, and an
                        // overflow is reported as an invalid configuration. For example, a supply
                        // of 1000 at 64 per unit needs a reserve of 64000, so a reserve of 50000
                        // gives INSUFFICIENT_RESERVE_COVERAGE and 64000 passes.
                        requiredReserve = Math.multiplyExact(currency.circulatingSupply, backingAmountPerUnit);
                    } catch (ArithmeticException exception) {
                        connection.rollback();
                        return UpdateCurrencySettingsResult.INVALID_BACKING_CONFIGURATION;
                    }

                    if (currency.reserveBalance < requiredReserve) {
                        connection.rollback();
                        return UpdateCurrencySettingsResult.INSUFFICIENT_RESERVE_COVERAGE;
                    }
                } else {
                    // For currencies that are not resource-backed, the caller's values are ignored
                    // and all four columns are cleared: "" item, 0 per unit, and both holder flags
                    // off.
                    normalizedBackingItemId = "";
                    backingAmountPerUnit = 0;
                    holderRedeemEnabled = false;
                    holderMintEnabled = false;
                }

                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, normalizedBackingItemId);
                    statement.setInt(2, backingAmountPerUnit);
                    statement.setInt(3, holderRedeemEnabled ? 1 : 0);
                    statement.setInt(4, holderMintEnabled ? 1 : 0);
                    statement.setString(5, normalizedCurrencyId);

                    // The UPDATE has no archived_at filter, but the snapshot read above already
                    // excluded archived rows. A zero row count rolls back and gives NOT_FOUND.
                    if (statement.executeUpdate() <= 0) {
                        connection.rollback();
                        return UpdateCurrencySettingsResult.NOT_FOUND;
                    }
                }

                connection.commit();
                return UpdateCurrencySettingsResult.UPDATED;
            } catch (SQLException exception) {
                // The rollback runs here, while the connection is still open. The rethrown
                // exception is then logged by the outer catch, which returns FAILED.
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to update SQLite currency settings for {}", normalizedCurrencyId, exception);
            return UpdateCurrencySettingsResult.FAILED;
        }
    }

    @Override
    public TransferCurrencyOwnershipResult transferCurrencyOwnership(String currencyId, UUID newOwnerUuid, String newOwnerName) {
        // Without a new owner UUID nothing is written.
        if (newOwnerUuid == null) {
            return TransferCurrencyOwnershipResult.FAILED;
        }

        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        // A missing or blank name falls back to the owner's UUID text, so creator_name, which is
        // NOT NULL, always gets a value.
        String normalizedOwnerName = newOwnerName == null || newOwnerName.isBlank() ? newOwnerUuid.toString() : newOwnerName.trim();
        String updateCurrencySql = """
            UPDATE %s
               SET creator_uuid = ?,
                   creator_name = ?
             WHERE LOWER(currency_id) = LOWER(?)
               AND archived_at = 0
            """.formatted(CURRENCIES_TABLE_NAME);
        String removeOwnerGrantSql = """
            DELETE FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
               AND player_uuid = ?
            """.formatted(OFFICER_GRANTS_TABLE_NAME);

        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                try (PreparedStatement statement = connection.prepareStatement(updateCurrencySql)) {
                    statement.setString(1, newOwnerUuid.toString());
                    statement.setString(2, normalizedOwnerName);
                    statement.setString(3, normalizedCurrencyId);

                    // Zero updated rows means the currency is missing or archived. The rollback
                    // ends the transaction before anything else is written.
                    if (statement.executeUpdate() <= 0) {
                        connection.rollback();
                        return TransferCurrencyOwnershipResult.NOT_FOUND;
                    }
                }

                // Deletes any officer grant the new owner holds on this currency, in the same
                // transaction as the owner change. Deleting zero rows is normal. Grants held by
                // other players are left untouched.
                try (PreparedStatement statement = connection.prepareStatement(removeOwnerGrantSql)) {
                    statement.setString(1, normalizedCurrencyId);
                    statement.setString(2, newOwnerUuid.toString());
                    statement.executeUpdate();
                }

                connection.commit();
                return TransferCurrencyOwnershipResult.UPDATED;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to transfer SQLite currency ownership for {}", normalizedCurrencyId, exception);
            return TransferCurrencyOwnershipResult.FAILED;
        }
    }

    @Override
    public DeleteCurrencyResult deleteCurrency(String currencyId) {
        // Removes the currency and everything tied to it in one transaction. The grants, bank rows
        // and orders are hard-deleted, not archived, so there is nothing left for
        // purgeArchivedCurrencyState to clean up later.
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        String deleteCurrencySql = """
            DELETE FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
               AND archived_at = 0
            """.formatted(CURRENCIES_TABLE_NAME);
        String removeOfficersSql = """
            DELETE FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
            """.formatted(OFFICER_GRANTS_TABLE_NAME);
        String removeBankSql = """
            DELETE FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
            """.formatted(BANK_ACCOUNTS_TABLE_NAME);
        String removeOrdersSql = """
            DELETE FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
            """.formatted(ORDERS_TABLE_NAME);

        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                // The snapshot only confirms an active row exists. Its fields are not used
                // further.
                CurrencyDefinition currency = getCurrencyForUpdate(connection, normalizedCurrencyId);
                if (currency == null) {
                    connection.rollback();
                    return DeleteCurrencyResult.NOT_FOUND;
                }

                // The schema declares no foreign keys, so the child rows are removed by explicit
                // statements. They are removed first, and the final currency delete's row count
                // decides whether all of it commits.
                try (PreparedStatement officerStatement = connection.prepareStatement(removeOfficersSql)) {
                    officerStatement.setString(1, normalizedCurrencyId);
                    officerStatement.executeUpdate();
                }

                try (PreparedStatement bankStatement = connection.prepareStatement(removeBankSql)) {
                    bankStatement.setString(1, normalizedCurrencyId);
                    bankStatement.executeUpdate();
                }

                try (PreparedStatement orderStatement = connection.prepareStatement(removeOrdersSql)) {
                    orderStatement.setString(1, normalizedCurrencyId);
                    orderStatement.executeUpdate();
                }

                try (PreparedStatement currencyStatement = connection.prepareStatement(deleteCurrencySql)) {
                    currencyStatement.setString(1, normalizedCurrencyId);
                    // If the active row is gone by the time of the last delete, the rollback also
                    // restores the grants, bank rows and orders deleted above.
                    if (currencyStatement.executeUpdate() <= 0) {
                        connection.rollback();
                        return DeleteCurrencyResult.NOT_FOUND;
                    }
                }

                connection.commit();
                return DeleteCurrencyResult.DELETED;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to delete SQLite currency {}", normalizedCurrencyId, exception);
            return DeleteCurrencyResult.FAILED;
        }
    }

    @Override
    public LedgerIssueResult issueCurrencyLedger(String currencyId, String ledgerInstanceId, long ledgerCreatedAt) {
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        // A null id becomes "", and a negative time is clamped to 0, so both of them fail the
        // check below. A non-empty, trimmed id with a positive time is required before the
        // database is touched.
        String normalizedLedgerInstanceId = ledgerInstanceId == null ? "" : ledgerInstanceId.trim();
        long normalizedLedgerCreatedAt = Math.max(0L, ledgerCreatedAt);
        if (normalizedLedgerInstanceId.isEmpty() || normalizedLedgerCreatedAt <= 0L) {
            return LedgerIssueResult.FAILED;
        }

        // The WHERE clause repeats the empty-ledger test, so the UPDATE changes nothing if a
        // ledger id is present when it runs. A zero row count is then reported as ALREADY_EXISTS,
        // like the snapshot check.
        String sql = """
            UPDATE %s
               SET active_ledger_instance_id = ?,
                   active_ledger_created_at = ?
             WHERE LOWER(currency_id) = LOWER(?)
               AND (active_ledger_instance_id IS NULL OR TRIM(active_ledger_instance_id) = '')
            """.formatted(CURRENCIES_TABLE_NAME);

        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                CurrencyDefinition currency = getCurrencyForUpdate(connection, normalizedCurrencyId);
                if (currency == null) {
                    connection.rollback();
                    return LedgerIssueResult.NOT_FOUND;
                }

                // Any non-empty active ledger id means a ledger is already issued. It must first
                // be cleared with clearCurrencyLedger and its matching instance id.
                if (!currency.activeLedgerInstanceId.isEmpty()) {
                    connection.rollback();
                    return LedgerIssueResult.ALREADY_EXISTS;
                }

                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, normalizedLedgerInstanceId);
                    statement.setLong(2, normalizedLedgerCreatedAt);
                    statement.setString(3, normalizedCurrencyId);
                    if (statement.executeUpdate() <= 0) {
                        connection.rollback();
                        return LedgerIssueResult.ALREADY_EXISTS;
                    }
                }

                connection.commit();
                return LedgerIssueResult.CREATED;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to issue SQLite ledger for {}", normalizedCurrencyId, exception);
            return LedgerIssueResult.FAILED;
        }
    }

    @Override
    public LedgerClearResult clearCurrencyLedger(String currencyId, String ledgerInstanceId) {
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        String normalizedLedgerInstanceId = ledgerInstanceId == null ? "" : ledgerInstanceId.trim();
        // Without an instance id nothing could be matched, so a blank or null id fails at once.
        if (normalizedLedgerInstanceId.isEmpty()) {
            return LedgerClearResult.FAILED;
        }

        // Resets to '' and 0, which is the empty state issueCurrencyLedger checks for, so a new
        // ledger can be issued afterwards.
        String sql = """
            UPDATE %s
               SET active_ledger_instance_id = '',
                   active_ledger_created_at = 0
             WHERE LOWER(currency_id) = LOWER(?)
               AND active_ledger_instance_id = ?
            """.formatted(CURRENCIES_TABLE_NAME);

        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                CurrencyDefinition currency = getCurrencyForUpdate(connection, normalizedCurrencyId);
                if (currency == null) {
                    connection.rollback();
                    return LedgerClearResult.NOT_FOUND;
                }

                // The trimmed id must equal the stored one exactly, including case. For example,
                // with "a" active, clearing "b" gives INSTANCE_MISMATCH and leaves "a" in place.
                if (!normalizedLedgerInstanceId.equals(currency.activeLedgerInstanceId)) {
                    connection.rollback();
                    return LedgerClearResult.INSTANCE_MISMATCH;
                }

                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, normalizedCurrencyId);
                    statement.setString(2, normalizedLedgerInstanceId);
                    if (statement.executeUpdate() <= 0) {
                        connection.rollback();
                        return LedgerClearResult.INSTANCE_MISMATCH;
                    }
                }

                connection.commit();
                return LedgerClearResult.CLEARED;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to clear SQLite ledger for {}", normalizedCurrencyId, exception);
            return LedgerClearResult.FAILED;
        }
    }

    @Override
    public OrderExecutionResult updateOrderExecute(String orderId, Order.OrderStatus newStatus, UUID mintingOfficer, String officerName) {
        // Only the five fields the checks below need are read.
        String selectOrderSql = """
            SELECT order_id,
                   amount,
                   currency_id,
                   order_type,
                   status
              FROM %s
             WHERE order_id = ?
            """.formatted(ORDERS_TABLE_NAME);
        String updateOrderSql = """
            UPDATE %s
               SET status = ?,
                   minting_officer_uuid = ?,
                   minting_officer_name = ?,
                   execution_timestamp = ?
             WHERE order_id = ?
               AND status = ?
            """.formatted(ORDERS_TABLE_NAME);

        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                Order order;

                try (PreparedStatement statement = connection.prepareStatement(selectOrderSql)) {
                    statement.setString(1, orderId);

                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (!resultSet.next()) {
                            connection.rollback();
                            return OrderExecutionResult.NOT_FOUND;
                        }

                        // This Order is filled only partly and is not normalized, because it
                        // serves only for the status, type, amount and currency checks.
                        order = new Order();
                        order.orderId = resultSet.getString("order_id");
                        order.amount = resultSet.getInt("amount");
                        order.currencyId = resultSet.getString("currency_id");
                        order.orderType = parseStoredOrderType(resultSet.getString("order_type"));
                        order.status = parseStoredStatus(resultSet.getString("status"));
                    }
                }

                // Only a PENDING order can be executed. Any other stored status gives NOT_PENDING
                // without changes, whatever newStatus is.
                if (order.status != Order.OrderStatus.PENDING) {
                    connection.rollback();
                    return OrderExecutionResult.NOT_PENDING;
                }

                // Only approving a MINT order changes supply. Rejecting an order, or executing any
                // other order type, updates only the order row.
                if (newStatus == Order.OrderStatus.APPROVED && order.orderType == Order.OrderType.MINT) {
                    CurrencyDefinition currency = getCurrencyForUpdate(connection, order.currencyId);
                    if (currency == null) {
                        connection.rollback();
                        return OrderExecutionResult.FAILED;
                    }

                    // The int amount is widened to long for the addition. For example, a supply of
                    // 500 and an order amount of 100 give 600, and for a resource-backed currency
                    // the reserve must then cover requiredReserveForSupply(600).
                    long updatedSupply = currency.circulatingSupply + order.amount;
                    if (currency.isResourceBacked() && currency.reserveBalance < currency.requiredReserveForSupply(updatedSupply)) {
                        connection.rollback();
                        return OrderExecutionResult.INSUFFICIENT_RESERVE;
                    }

                    // The supply is written before the order row. Both are in one transaction, so
                    // if the guarded order update below finds no pending row, the rollback undoes
                    // this supply change too.
                    updateCurrencySupply(connection, currency.currencyId, updatedSupply);
                }

                try (PreparedStatement statement = connection.prepareStatement(updateOrderSql)) {
                    statement.setString(1, newStatus.storageValue());
                    // The officer may be null. The UUID column then gets NULL, and the name is
                    // written as given.
                    statement.setString(2, mintingOfficer == null ? null : mintingOfficer.toString());
                    statement.setString(3, officerName);
                    statement.setLong(4, System.currentTimeMillis());
                    statement.setString(5, orderId);
                    // status = pending is also required by the WHERE clause, so exactly one row
                    // must change. Any other count rolls back everything, including a supply
                    // change, and gives NOT_PENDING.
                    statement.setString(6, Order.OrderStatus.PENDING.storageValue());

                    if (statement.executeUpdate() != 1) {
                        connection.rollback();
                        return OrderExecutionResult.NOT_PENDING;
                    }
                }

                connection.commit();
                return OrderExecutionResult.UPDATED;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to update SQLite order {}", orderId, exception);
            return OrderExecutionResult.FAILED;
        }
    }

    @Override
    public ReserveAdjustmentResult depositReserve(String currencyId, int amount) {
        // A deposit passes the amount through unchanged, so the reserve coverage check in
        // adjustReserve is skipped.
        return adjustReserve(currencyId, amount, false);
    }

    @Override
    public ReserveAdjustmentResult withdrawReserve(String currencyId, int amount) {
        // A withdrawal passes the negated amount and sets withdrawing, so adjustReserve also
        // requires the remaining reserve to cover the current supply.
        return adjustReserve(currencyId, -amount, true);
    }

    @Override
    public DemandRedemptionResult createDemandRedemptionClaim(Order order) {
        // Takes the redeemed units out of circulation at once and records the claim as an order,
        // both in one transaction. normalize() runs first, so the checks below see the normalized
        // currency id and amount.
        order.normalize();

        String insertSql = """
            INSERT INTO %s (
                order_id,
                recipient_uuid,
                recipient_name,
                issuer_uuid,
                issuer_name,
                description,
                amount,
                currency_id,
                order_type,
                issue_timestamp,
                delay_duration_millis,
                status,
                minting_officer_uuid,
                minting_officer_name,
                execution_timestamp
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.formatted(ORDERS_TABLE_NAME);

        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                CurrencyDefinition currency = getCurrencyForUpdate(connection, order.currencyId);
                if (currency == null) {
                    connection.rollback();
                    return DemandRedemptionResult.INVALID_CURRENCY;
                }

                // The supply must cover the claim. For example, a supply of 300 with an amount of
                // 120 leaves 180, while an amount of 400 gives INSUFFICIENT_SUPPLY.
                if (currency.circulatingSupply < order.amount) {
                    connection.rollback();
                    return DemandRedemptionResult.INSUFFICIENT_SUPPLY;
                }

                // The supply drops before the order insert. If the insert then fails with a
                // duplicate order_id, the rollback restores the supply and the result is
                // DUPLICATE_ID.
                updateCurrencySupply(connection, currency.currencyId, currency.circulatingSupply - order.amount);

                try (PreparedStatement statement = connection.prepareStatement(insertSql)) {
                    bindOrder(statement, order);
                    statement.executeUpdate();
                }

                connection.commit();
                return DemandRedemptionResult.INSERTED;
            } catch (SQLException exception) {
                connection.rollback();

                // The same classification as addCurrency: the rollback comes first, then a
                // duplicate id is mapped to DUPLICATE_ID, and any other error is rethrown to be
                // logged as FAILED.
                if (isUniqueViolation(exception)) {
                    return DemandRedemptionResult.DUPLICATE_ID;
                }

                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to create SQLite demand redemption claim {}", order.orderId, exception);
            return DemandRedemptionResult.FAILED;
        }
    }

    @Override
    public ResourceRedemptionResult recordResourceRedemption(Order order, int backingPayoutAmount) {
        // Pays backing items out of the reserve in exchange for currency units, and records the
        // exchange as an order. Only resource-backed currencies qualify.
        order.normalize();

        String insertSql = """
            INSERT INTO %s (
                order_id,
                recipient_uuid,
                recipient_name,
                issuer_uuid,
                issuer_name,
                description,
                amount,
                currency_id,
                order_type,
                issue_timestamp,
                delay_duration_millis,
                status,
                minting_officer_uuid,
                minting_officer_name,
                execution_timestamp
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.formatted(ORDERS_TABLE_NAME);

        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                CurrencyDefinition currency = getCurrencyForUpdate(connection, order.currencyId);
                if (currency == null || !currency.isResourceBacked()) {
                    connection.rollback();
                    return ResourceRedemptionResult.INVALID_CURRENCY;
                }

                // Both limits are checked before any write. For example, with a supply of 50, a
                // reserve of 640, an order amount of 10 and a payout of 128, both pass, and the
                // currency ends with a supply of 40 and a reserve of 512.
                if (currency.circulatingSupply < order.amount) {
                    connection.rollback();
                    return ResourceRedemptionResult.INSUFFICIENT_SUPPLY;
                }

                if (currency.reserveBalance < backingPayoutAmount) {
                    connection.rollback();
                    return ResourceRedemptionResult.INSUFFICIENT_RESERVE;
                }

                // Supply and reserve change in one UPDATE, so they cannot get out of step.
                // Negative results would be clamped to 0 there, but the checks above already rule
                // them out.
                updateCurrencySupplyAndReserve(
                        connection,
                        currency.currencyId,
                        currency.circulatingSupply - order.amount,
                        currency.reserveBalance - backingPayoutAmount
                );

                try (PreparedStatement statement = connection.prepareStatement(insertSql)) {
                    bindOrder(statement, order);
                    statement.executeUpdate();
                }

                connection.commit();
                return ResourceRedemptionResult.RECORDED;
            } catch (SQLException exception) {
                connection.rollback();

                if (isUniqueViolation(exception)) {
                    return ResourceRedemptionResult.DUPLICATE_ID;
                }

                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to record SQLite resource redemption {}", order.orderId, exception);
            return ResourceRedemptionResult.FAILED;
        }
    }

    @Override
    public ResourceMintResult recordResourceMint(Order order, int backingDepositAmount) {
        // Adds units to the supply and backing items to the reserve, recorded as an order in the
        // same transaction. Unlike executing a MINT order, there is no reserve coverage check
        // here.
        order.normalize();

        String insertSql = """
            INSERT INTO %s (
                order_id,
                recipient_uuid,
                recipient_name,
                issuer_uuid,
                issuer_name,
                description,
                amount,
                currency_id,
                order_type,
                issue_timestamp,
                delay_duration_millis,
                status,
                minting_officer_uuid,
                minting_officer_name,
                execution_timestamp
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.formatted(ORDERS_TABLE_NAME);

        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                CurrencyDefinition currency = getCurrencyForUpdate(connection, order.currencyId);
                if (currency == null || !currency.isResourceBacked()) {
                    connection.rollback();
                    return ResourceMintResult.INVALID_CURRENCY;
                }

                // A negative deposit is clamped to 0, so it can never lower the reserve. For
                // example, a supply of 40, a reserve of 512, an amount of 5 and a deposit of 64
                // give a supply of 45 and a reserve of 576.
                updateCurrencySupplyAndReserve(
                        connection,
                        currency.currencyId,
                        currency.circulatingSupply + order.amount,
                        currency.reserveBalance + Math.max(0, backingDepositAmount)
                );

                try (PreparedStatement statement = connection.prepareStatement(insertSql)) {
                    bindOrder(statement, order);
                    statement.executeUpdate();
                }

                connection.commit();
                return ResourceMintResult.RECORDED;
            } catch (SQLException exception) {
                connection.rollback();

                if (isUniqueViolation(exception)) {
                    return ResourceMintResult.DUPLICATE_ID;
                }

                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to record SQLite resource mint {}", order.orderId, exception);
            return ResourceMintResult.FAILED;
        }
    }

    @Override
    public long getBankBalance(UUID playerUuid, String currencyId) {
        // A null player, a missing account row and a SQL error all give 0. A stored negative
        // balance is also reported as 0.
        if (playerUuid == null) {
            return 0L;
        }

        String sql = """
            SELECT balance
              FROM %s
             WHERE player_uuid = ?
               AND LOWER(currency_id) = LOWER(?)
            """.formatted(BANK_ACCOUNTS_TABLE_NAME);

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            statement.setString(2, CurrencyDefinition.normalizeCurrencyId(currencyId));

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Math.max(0L, resultSet.getLong("balance")) : 0L;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to load SQLite bank balance for {} / {}", playerUuid, currencyId, exception);
            return 0L;
        }
    }

    @Override
    public List<BankAccountBalance> listBankBalances(UUID playerUuid) {
        // A null player gets an empty list without a query. The rows are ordered by currency id.
        if (playerUuid == null) {
            return List.of();
        }

        String sql = """
            SELECT player_uuid,
                   player_name,
                   currency_id,
                   balance,
                   updated_at
              FROM %s
             WHERE player_uuid = ?
             ORDER BY currency_id ASC
            """.formatted(BANK_ACCOUNTS_TABLE_NAME);

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                List<BankAccountBalance> balances = new ArrayList<>();
                while (resultSet.next()) {
                    balances.add(mapBankBalance(resultSet));
                }
                return balances;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to list SQLite bank balances for {}", playerUuid, exception);
            return List.of();
        }
    }

    @Override
    public BankBalanceAdjustmentResult depositBankBalance(UUID playerUuid, String playerName, String currencyId, long amount) {
        // Checks run in this order: a null player gives FAILED, then an amount of 0 or less gives
        // INVALID_AMOUNT. Both return without a connection.
        if (playerUuid == null) {
            return BankBalanceAdjustmentResult.FAILED;
        }

        if (amount <= 0L) {
            return BankBalanceAdjustmentResult.INVALID_AMOUNT;
        }

        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                BankAccountBalance existing = getBankBalanceForUpdate(connection, playerUuid, normalizedCurrencyId);
                long updatedBalance;
                try {
                    // A missing account starts from 0, so the first deposit creates the row.
                    // addExact turns a long overflow into FAILED instead of a wrapped negative
                    // balance.
                    updatedBalance = Math.addExact(existing == null ? 0L : existing.balance, amount);
                } catch (ArithmeticException exception) {
                    connection.rollback();
                    return BankBalanceAdjustmentResult.FAILED;
                }

                // The stored player name is replaced by the name passed to this call, and
                // updated_at is set to the current time in milliseconds.
                upsertBankBalance(connection, new BankAccountBalance(
                        playerUuid,
                        playerName,
                        normalizedCurrencyId,
                        updatedBalance,
                        System.currentTimeMillis()
                ));

                connection.commit();
                return BankBalanceAdjustmentResult.UPDATED;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to deposit SQLite bank balance for {} / {}", playerUuid, normalizedCurrencyId, exception);
            return BankBalanceAdjustmentResult.FAILED;
        }
    }

    @Override
    public BankBalanceAdjustmentResult withdrawBankBalance(UUID playerUuid, String playerName, String currencyId, long amount) {
        if (playerUuid == null) {
            return BankBalanceAdjustmentResult.FAILED;
        }

        if (amount <= 0L) {
            return BankBalanceAdjustmentResult.INVALID_AMOUNT;
        }

        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                BankAccountBalance existing = getBankBalanceForUpdate(connection, playerUuid, normalizedCurrencyId);
                // A missing account counts as empty. For example, with a balance of 100,
                // withdrawing 150 gives INSUFFICIENT_FUNDS.
                if (existing == null || existing.balance < amount) {
                    connection.rollback();
                    return BankBalanceAdjustmentResult.INSUFFICIENT_FUNDS;
                }

                long updatedBalance = existing.balance - amount;
                // A balance that reaches zero removes the row instead of keeping a zero entry.
                // Withdrawing 100 from 100 deletes the account, while withdrawing 30 leaves 70.
                if (updatedBalance <= 0L) {
                    deleteBankBalance(connection, playerUuid, normalizedCurrencyId);
                } else {
                    upsertBankBalance(connection, new BankAccountBalance(
                            playerUuid,
                            playerName,
                            normalizedCurrencyId,
                            updatedBalance,
                            System.currentTimeMillis()
                    ));
                }

                connection.commit();
                return BankBalanceAdjustmentResult.UPDATED;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to withdraw SQLite bank balance for {} / {}", playerUuid, normalizedCurrencyId, exception);
            return BankBalanceAdjustmentResult.FAILED;
        }
    }

    @Override
    public int importOrders(Iterable<Order> orders) {
        // The insert is assembled from the two dialect hooks. With the methods in this class it
        // reads INSERT OR IGNORE INTO the orders table, with nothing after VALUES, so rows whose
        // order_id already exists are skipped instead of failing.
        String sql = """
            %s %s (
                order_id,
                recipient_uuid,
                recipient_name,
                issuer_uuid,
                issuer_name,
                description,
                amount,
                currency_id,
                order_type,
                issue_timestamp,
                delay_duration_millis,
                status,
                minting_officer_uuid,
                minting_officer_name,
                execution_timestamp
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)%s
            """.formatted(insertOrIgnorePrefix(), ORDERS_TABLE_NAME, insertOrIgnoreSuffix("order_id"));

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // One prepared statement is reused for every order inside a single transaction. Any
            // SQL error rolls back the whole batch and surfaces as IllegalStateException.
            connection.setAutoCommit(false);
            int inserted = 0;

            try {
                for (Order order : orders) {
                    bindOrder(statement, order);
                    // A skipped duplicate makes executeUpdate return 0, so the total counts only
                    // new rows. For example, importing 10 orders of which 3 ids already exist
                    // returns 7.
                    inserted += statement.executeUpdate();
                }

                connection.commit();
                return inserted;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to import orders into SQLite.", exception);
        }
    }

    @Override
    public void reconcileCurrencySupplies() {
        // Rebuilds circulating_supply from the order history. Every currency is first set to 0, so
        // currencies without any counted orders end at 0.
        String resetSql = """
            UPDATE %s
               SET circulating_supply = 0
            """.formatted(CURRENCIES_TABLE_NAME);
        // Approved MINT orders add their amount, DEMAND_REDEMPTION orders subtract theirs whatever
        // their status, and every other row adds 0. For example, approved mints of 100 and 50, a
        // pending mint of 30 and a redemption of 40 give 110.
        String aggregateSql = """
            SELECT currency_id,
                   SUM(
                       CASE
                           WHEN order_type = ? AND status = ? THEN amount
                           WHEN order_type = ? THEN -amount
                           ELSE 0
                       END
                   ) AS net_supply
              FROM %s
             GROUP BY currency_id
            """.formatted(ORDERS_TABLE_NAME);
        String updateSql = """
            UPDATE %s
               SET circulating_supply = ?
             WHERE LOWER(currency_id) = LOWER(?)
            """.formatted(CURRENCIES_TABLE_NAME);

        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try (Statement resetStatement = connection.createStatement()) {
                resetStatement.executeUpdate(resetSql);
            }

            try (PreparedStatement aggregateStatement = connection.prepareStatement(aggregateSql);
                 PreparedStatement updateStatement = connection.prepareStatement(updateSql)) {
                aggregateStatement.setString(1, Order.OrderType.MINT.storageValue());
                aggregateStatement.setString(2, Order.OrderStatus.APPROVED.storageValue());
                aggregateStatement.setString(3, Order.OrderType.DEMAND_REDEMPTION.storageValue());

                try (ResultSet resultSet = aggregateStatement.executeQuery()) {
                    while (resultSet.next()) {
                        // A negative net is stored as 0. For example, redemptions of 80 against
                        // approved mints of 50 give -30, which is stored as 0.
                        updateStatement.setLong(1, Math.max(0L, resultSet.getLong("net_supply")));
                        // Rows are grouped by the raw currency_id, but the update matches the
                        // currency case-insensitively through the normalized id.
                        updateStatement.setString(2, CurrencyDefinition.normalizeCurrencyId(resultSet.getString("currency_id")));
                        updateStatement.executeUpdate();
                    }
                }
            }

            connection.commit();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to reconcile SQLite currency supplies.", exception);
        }
    }

    @Override
    public long countOrders() {
        // COUNT(*) always returns one row, so the 0 fallback below is reached only if that row is
        // missing. Errors throw instead of returning 0.
        String sql = "SELECT COUNT(*) FROM %s".formatted(ORDERS_TABLE_NAME);

        try (Connection connection = openConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            if (resultSet.next()) {
                return resultSet.getLong(1);
            }

            return 0L;
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to count SQLite orders.", exception);
        }
    }

    @Override
    public List<PlayerProfile> listKnownPlayerProfiles() {
        // Collects every name and UUID pair found in six places: currency creators, grant holders,
        // bank account holders, and order recipients, issuers and minting officers. UNION already
        // removes duplicate pairs across the sources. A player stored under two names appears once
        // per name. The sort uses SQLite's default binary collation, so uppercase names sort
        // before lowercase ones.
        String sql = """
            SELECT DISTINCT name, uuid FROM (
                SELECT creator_name AS name, creator_uuid AS uuid FROM %s WHERE creator_name IS NOT NULL AND creator_name != '' AND creator_uuid IS NOT NULL AND creator_uuid != ''
                UNION
                SELECT player_name AS name, player_uuid AS uuid FROM %s WHERE player_name IS NOT NULL AND player_name != '' AND player_uuid IS NOT NULL AND player_uuid != ''
                UNION
                SELECT player_name AS name, player_uuid AS uuid FROM %s WHERE player_name IS NOT NULL AND player_name != '' AND player_uuid IS NOT NULL AND player_uuid != ''
                UNION
                SELECT recipient_name AS name, recipient_uuid AS uuid FROM %s WHERE recipient_name IS NOT NULL AND recipient_name != '' AND recipient_uuid IS NOT NULL AND recipient_uuid != ''
                UNION
                SELECT issuer_name AS name, issuer_uuid AS uuid FROM %s WHERE issuer_name IS NOT NULL AND issuer_name != '' AND issuer_uuid IS NOT NULL AND issuer_uuid != ''
                UNION
                SELECT minting_officer_name AS name, minting_officer_uuid AS uuid FROM %s WHERE minting_officer_name IS NOT NULL AND minting_officer_name != '' AND minting_officer_uuid IS NOT NULL AND minting_officer_uuid != ''
            ) AS profiles ORDER BY name ASC
            """.formatted(
                CURRENCIES_TABLE_NAME,
                OFFICER_GRANTS_TABLE_NAME,
                BANK_ACCOUNTS_TABLE_NAME,
                ORDERS_TABLE_NAME,
                ORDERS_TABLE_NAME,
                ORDERS_TABLE_NAME
        );

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            ArrayList<PlayerProfile> profiles = new ArrayList<>();
            while (resultSet.next()) {
                String name = resultSet.getString("name");
                String uuidStr = resultSet.getString("uuid");
                // Rows whose UUID text does not parse are dropped one by one, so a single bad
                // value does not fail the whole list.
                if (name != null && uuidStr != null) {
                    try {
                        profiles.add(new PlayerProfile(name, UUID.fromString(uuidStr)));
                    } catch (IllegalArgumentException ignored) {
                        // skip invalid UUIDs
                    }
                }
            }
            return profiles;
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to list SQLite known player profiles.", exception);
        }
    }

    /**
     * No connection is kept between calls, since every operation opens and closes its own, so
     * there is nothing to release.
     */
    @Override
    public void close() {
    }

    /**
     * Steps run in a fixed order: the metadata table and stored version come first, so
     * previousVersion reflects the file as found. Then come the tables, the missing columns, the
     * indexes, the value normalization, the legacy cleanup and finally the new version. Every step
     * is written to be repeatable: IF NOT EXISTS, the column check, and updates that match nothing
     * on a second run. So the whole sequence runs on each open.
     */
    protected void initializeSchema(Connection connection) throws SQLException {
        ensureMetadataTable(connection);
        int previousVersion = readSchemaVersion(connection);

        try (Statement statement = connection.createStatement()) {
            // %2$s reuses the second format argument, bigIntType(), at every 64-bit column, so one
            // argument fills them all. The 'treasury' and 'mint' defaults apply to rows inserted
            // without those columns.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    order_id TEXT PRIMARY KEY,
                    recipient_uuid TEXT NOT NULL,
                    recipient_name TEXT NOT NULL,
                    issuer_uuid TEXT NULL,
                    issuer_name TEXT NOT NULL,
                    description TEXT NOT NULL,
                    amount INTEGER NOT NULL,
                    currency_id TEXT NOT NULL DEFAULT 'treasury',
                    order_type TEXT NOT NULL DEFAULT 'mint',
                    issue_timestamp %2$s NOT NULL,
                    delay_duration_millis %2$s NOT NULL,
                    status TEXT NOT NULL,
                    minting_officer_uuid TEXT NULL,
                    minting_officer_name TEXT NULL,
                    execution_timestamp %2$s NOT NULL DEFAULT 0
                )
                """.formatted(ORDERS_TABLE_NAME, bigIntType()));
            // archived_at is 0 for an active currency. Any positive value hides the row from the
            // reads in this class and lets addCurrency purge it when the same id is created again.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    currency_id TEXT PRIMARY KEY,
                    display_name TEXT NOT NULL,
                    creator_uuid TEXT NULL,
                    creator_name TEXT NOT NULL,
                    backing_type TEXT NOT NULL,
                    backing_item_id TEXT NULL,
                    backing_amount_per_unit INTEGER NOT NULL DEFAULT 0,
                    circulating_supply %2$s NOT NULL DEFAULT 0,
                    reserve_balance %2$s NOT NULL DEFAULT 0,
                    holder_redeem_enabled INTEGER NOT NULL DEFAULT 0,
                    holder_mint_enabled INTEGER NOT NULL DEFAULT 0,
                    generation %2$s NOT NULL DEFAULT 0,
                    active_ledger_instance_id TEXT NOT NULL DEFAULT '',
                    active_ledger_created_at %2$s NOT NULL DEFAULT 0,
                    created_at %2$s NOT NULL,
                    archived_at %2$s NOT NULL DEFAULT 0
                )
                """.formatted(CURRENCIES_TABLE_NAME, bigIntType()));
            // The composite primary key is the conflict target of the upsert in
            // upsertCurrencyOfficerGrant. Without a matching unique index, SQLite rejects that ON
            // CONFLICT clause.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    currency_id TEXT NOT NULL,
                    player_uuid TEXT NOT NULL,
                    player_name TEXT NOT NULL,
                    permissions TEXT NOT NULL DEFAULT '',
                    updated_at %2$s NOT NULL DEFAULT 0,
                    PRIMARY KEY (currency_id, player_uuid)
                )
                """.formatted(OFFICER_GRANTS_TABLE_NAME, bigIntType()));
            // The primary key (player_uuid, currency_id) is the conflict target that
            // upsertBankBalance uses.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    player_uuid TEXT NOT NULL,
                    currency_id TEXT NOT NULL,
                    player_name TEXT NOT NULL,
                    balance %2$s NOT NULL DEFAULT 0,
                    updated_at %2$s NOT NULL DEFAULT 0,
                    PRIMARY KEY (player_uuid, currency_id)
                )
                """.formatted(BANK_ACCOUNTS_TABLE_NAME, bigIntType()));
            // CREATE TABLE IF NOT EXISTS leaves existing tables as they are, so columns added in
            // later schema versions must be added here one by one for older database files. These
            // calls run before the indexes and the normalization below, which read those columns.
            ensureColumn(connection, ORDERS_TABLE_NAME, "delay_duration_millis", bigIntType() + " NOT NULL DEFAULT 0");
            // SQLite only allows ADD COLUMN with NOT NULL when a non-null default is given, so
            // each NOT NULL definition here carries a DEFAULT, which existing rows then take.
            ensureColumn(connection, ORDERS_TABLE_NAME, "status", "TEXT NOT NULL DEFAULT 'pending'");
            ensureColumn(connection, ORDERS_TABLE_NAME, "minting_officer_uuid", "TEXT NULL");
            ensureColumn(connection, ORDERS_TABLE_NAME, "minting_officer_name", "TEXT NULL");
            ensureColumn(connection, ORDERS_TABLE_NAME, "execution_timestamp", bigIntType() + " NOT NULL DEFAULT 0");
            // Order rows from before these columns existed get currency 'treasury' and type 'mint'
            // from the defaults. 'treasury' is also the id that removeUnusedLegacyCurrency looks
            // for.
            ensureColumn(connection, ORDERS_TABLE_NAME, "currency_id", "TEXT NOT NULL DEFAULT 'treasury'");
            ensureColumn(connection, ORDERS_TABLE_NAME, "order_type", "TEXT NOT NULL DEFAULT 'mint'");
            ensureColumn(connection, CURRENCIES_TABLE_NAME, "holder_redeem_enabled", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, CURRENCIES_TABLE_NAME, "holder_mint_enabled", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, CURRENCIES_TABLE_NAME, "generation", bigIntType() + " NOT NULL DEFAULT 0");
            ensureColumn(connection, CURRENCIES_TABLE_NAME, "active_ledger_instance_id", "TEXT NOT NULL DEFAULT ''");
            ensureColumn(connection, CURRENCIES_TABLE_NAME, "active_ledger_created_at", bigIntType() + " NOT NULL DEFAULT 0");
            ensureColumn(connection, CURRENCIES_TABLE_NAME, "archived_at", bigIntType() + " NOT NULL DEFAULT 0");
            // The order indexes match the listings above: issue time descending for the
            // newest-first lists, status plus issue time for pending orders, and currency_id for
            // the per-currency list and deletes.
            statement.execute("""
                CREATE INDEX IF NOT EXISTS idx_%s_issue_timestamp
                    ON %s (issue_timestamp DESC)
                """.formatted(ORDERS_TABLE_NAME, ORDERS_TABLE_NAME));
            statement.execute("""
                CREATE INDEX IF NOT EXISTS idx_%s_status_issue_timestamp
                    ON %s (status, issue_timestamp DESC)
                """.formatted(ORDERS_TABLE_NAME, ORDERS_TABLE_NAME));
            statement.execute("""
                CREATE INDEX IF NOT EXISTS idx_%s_currency_id
                    ON %s (currency_id)
                """.formatted(ORDERS_TABLE_NAME, ORDERS_TABLE_NAME));
            // Matches the creator_uuid filter in countCurrenciesForCreator. The grant and bank
            // indexes cover per-player and per-currency lookups.
            statement.execute("""
                CREATE INDEX IF NOT EXISTS idx_%s_creator_uuid
                    ON %s (creator_uuid)
                """.formatted(CURRENCIES_TABLE_NAME, CURRENCIES_TABLE_NAME));
            statement.execute("""
                CREATE INDEX IF NOT EXISTS idx_%s_player_uuid
                    ON %s (player_uuid)
                """.formatted(OFFICER_GRANTS_TABLE_NAME, OFFICER_GRANTS_TABLE_NAME));
            statement.execute("""
                CREATE INDEX IF NOT EXISTS idx_%s_currency_id
                    ON %s (currency_id)
                """.formatted(BANK_ACCOUNTS_TABLE_NAME, BANK_ACCOUNTS_TABLE_NAME));
        }

        // Normalization runs after ensureColumn, so the status and order_type columns exist even
        // in the oldest files.
        normalizeStoredStatusValues(connection);
        normalizeStoredOrderTypes(connection);
        // Runs after the order type normalization, so the 'treasury' check below sees the final
        // order rows.
        removeUnusedLegacyCurrency(connection);
        // The version is written on every open, even when unchanged. A stored number higher than
        // CURRENT_SCHEMA_VERSION is also replaced by it, and no message is logged for that.
        writeSchemaVersion(connection, CURRENT_SCHEMA_VERSION);

        if (previousVersion < CURRENT_SCHEMA_VERSION) {
            DravoRo.LOGGER.info(
                    "Upgraded SQLite DravoRo schema at {} from version {} to {}.",
                    describe(),
                    previousVersion,
                    CURRENT_SCHEMA_VERSION
            );
        }
    }

    /**
     * A two-column key and value table, created before anything else so readSchemaVersion always
     * has a table to query.
     */
    private void ensureMetadataTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    meta_key TEXT PRIMARY KEY,
                    meta_value TEXT NOT NULL
                )
                """.formatted(METADATA_TABLE_NAME));
        }
    }

    private int readSchemaVersion(Connection connection) throws SQLException {
        String sql = "SELECT meta_value FROM %s WHERE meta_key = ?".formatted(METADATA_TABLE_NAME);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, SCHEMA_VERSION_KEY);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    // A missing or unparseable version counts as 0, so this open logs an upgrade
                    // from version 0.
                    return 0;
                }

                try {
                    // The stored text is parsed as a decimal int, so the value "8" gives 8.
                    return Integer.parseInt(resultSet.getString(1));
                } catch (NumberFormatException exception) {
                    DravoRo.LOGGER.warn("Ignoring invalid SQLite schema version metadata '{}'.", resultSet.getString(1));
                    return 0;
                }
            }
        }
    }

    private void writeSchemaVersion(Connection connection, int version) throws SQLException {
        // An upsert on meta_key, so the first open inserts the row and later opens overwrite the
        // value. The version is stored as text, for example "8".
        String sql = """
            INSERT INTO %s (meta_key, meta_value)
            VALUES (?, ?)
            ON CONFLICT(meta_key) DO UPDATE SET meta_value = excluded.meta_value
            """.formatted(METADATA_TABLE_NAME);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, SCHEMA_VERSION_KEY);
            statement.setString(2, Integer.toString(version));
            statement.executeUpdate();
        }
    }

    /**
     * The table, column and definition are placed directly into the DDL text. Every caller in this
     * class passes constant strings.
     */
    private void ensureColumn(
            Connection connection,
            String tableName,
            String columnName,
            String definition
    ) throws SQLException {
        // Checking first makes the call repeatable, since SQLite has no ADD COLUMN IF NOT EXISTS.
        if (columnExists(connection, tableName, columnName)) {
            return;
        }

        try (Statement statement = connection.createStatement()) {
            statement.execute("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + definition);
        }
    }

    protected boolean columnExists(Connection connection, String tableName, String columnName) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("PRAGMA table_info(" + tableName + ")")) {
            while (resultSet.next()) {
                if (columnName.equalsIgnoreCase(resultSet.getString("name"))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Deletes the 'treasury' currency row only while it is still in its untouched default state:
     * no creator UUID, the fixed creator name, demand backing, all amounts and flags at zero, and
     * no active ledger. It must also have no orders, no bank rows with a nonzero balance, and no
     * officer grants. A row that differs in any of these is kept.
     */
    private void removeUnusedLegacyCurrency(Connection connection) throws SQLException {
        String sql = """
            DELETE FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
               AND COALESCE(creator_uuid, '') = ''
               AND creator_name = 'Pocket Treasury'
               AND LOWER(backing_type) = 'demand'
               AND COALESCE(backing_item_id, '') = ''
               AND backing_amount_per_unit = 0
               AND circulating_supply = 0
               AND reserve_balance = 0
               AND holder_redeem_enabled = 0
               AND holder_mint_enabled = 0
               AND COALESCE(active_ledger_instance_id, '') = ''
               AND active_ledger_created_at = 0
               AND NOT EXISTS (
                   SELECT 1
                     FROM %s orders
                    WHERE LOWER(orders.currency_id) = LOWER(?)
               )
               AND NOT EXISTS (
                   SELECT 1
                     FROM %s accounts
                    WHERE LOWER(accounts.currency_id) = LOWER(?)
                      AND accounts.balance <> 0
               )
               AND NOT EXISTS (
                   SELECT 1
                     FROM %s officers
                    WHERE LOWER(officers.currency_id) = LOWER(?)
               )
            """.formatted(
                CURRENCIES_TABLE_NAME,
                ORDERS_TABLE_NAME,
                BANK_ACCOUNTS_TABLE_NAME,
                OFFICER_GRANTS_TABLE_NAME
        );

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The same id is bound four times, once for the currency row and once for each of the
            // three NOT EXISTS subqueries.
            statement.setString(1, "treasury");
            statement.setString(2, "treasury");
            statement.setString(3, "treasury");
            statement.setString(4, "treasury");
            statement.executeUpdate();
        }
    }

    private void normalizeStoredStatusValues(Connection connection) throws SQLException {
        // Blank or null statuses become pending first, before the named spellings are mapped.
        normalizeStatusValue(connection, null, Order.OrderStatus.PENDING.storageValue());

        // For each status, every legacy spelling and then the upper-case enum name are rewritten
        // to the stored value. Matching ignores case, so "APPROVED" is matched through its
        // lowercase form. A value that is already the stored form is simply written again
        // unchanged.
        for (Order.OrderStatus status : Order.OrderStatus.values()) {
            for (String legacyValue : status.legacyValues()) {
                normalizeStatusValue(connection, legacyValue, status.storageValue());
            }

            normalizeStatusValue(connection, status.name(), status.storageValue());
        }
    }

    private void normalizeStatusValue(Connection connection, String sourceValue, String targetValue) throws SQLException {
        if (sourceValue == null) {
            // Null and whitespace-only statuses both count as blank.
            String sql = "UPDATE %s SET status = ? WHERE status IS NULL OR TRIM(status) = ''".formatted(ORDERS_TABLE_NAME);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, targetValue);
                statement.executeUpdate();
            }

            return;
        }

        // The source is lowercased in Java with Locale.ROOT, and the column is lowercased by
        // SQLite's LOWER(), so a status written in any case is matched.
        String sql = "UPDATE %s SET status = ? WHERE LOWER(status) = ?".formatted(ORDERS_TABLE_NAME);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, targetValue);
            statement.setString(2, sourceValue.toLowerCase(Locale.ROOT));
            statement.executeUpdate();
        }
    }

    private void normalizeStoredOrderTypes(Connection connection) throws SQLException {
        // Blank types become mint. Enum names and the older words issue, issuance, redemption and
        // redeem are mapped to the two stored types. Any other type value is left as it is.
        normalizeOrderTypeValue(connection, null, Order.OrderType.MINT.storageValue());
        normalizeOrderTypeValue(connection, Order.OrderType.MINT.name(), Order.OrderType.MINT.storageValue());
        normalizeOrderTypeValue(connection, "issue", Order.OrderType.MINT.storageValue());
        normalizeOrderTypeValue(connection, "issuance", Order.OrderType.MINT.storageValue());
        normalizeOrderTypeValue(connection, Order.OrderType.DEMAND_REDEMPTION.name(), Order.OrderType.DEMAND_REDEMPTION.storageValue());
        normalizeOrderTypeValue(connection, "redemption", Order.OrderType.DEMAND_REDEMPTION.storageValue());
        normalizeOrderTypeValue(connection, "redeem", Order.OrderType.DEMAND_REDEMPTION.storageValue());
    }

    private void normalizeOrderTypeValue(Connection connection, String sourceValue, String targetValue) throws SQLException {
        if (sourceValue == null) {
            // Null and whitespace-only order types both count as blank.
            String sql = "UPDATE %s SET order_type = ? WHERE order_type IS NULL OR TRIM(order_type) = ''".formatted(ORDERS_TABLE_NAME);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, targetValue);
                statement.executeUpdate();
            }

            return;
        }

        // Same matching as normalizeStatusValue: the lowercased source against LOWER(order_type).
        String sql = "UPDATE %s SET order_type = ? WHERE LOWER(order_type) = ?".formatted(ORDERS_TABLE_NAME);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, targetValue);
            statement.setString(2, sourceValue.toLowerCase(Locale.ROOT));
            statement.executeUpdate();
        }
    }

    /**
     * Binds each parameter as a string, in order, to the placeholders starting at index 1. Errors
     * are logged and give an immutable empty list.
     */
    private List<Order> queryOrders(String sql, String... parameters) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int index = 0; index < parameters.length; index++) {
                statement.setString(index + 1, parameters[index]);
            }

            try (ResultSet resultSet = statement.executeQuery()) {
                List<Order> orders = new ArrayList<>();

                while (resultSet.next()) {
                    orders.add(mapOrder(resultSet));
                }

                return orders;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to query SQLite orders", exception);
            return List.of();
        }
    }

    /**
     * Same pattern as queryOrders, mapping each row with mapOfficerGrant.
     */
    private List<CurrencyOfficerGrant> queryOfficerGrants(String sql, String... parameters) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int index = 0; index < parameters.length; index++) {
                statement.setString(index + 1, parameters[index]);
            }

            try (ResultSet resultSet = statement.executeQuery()) {
                List<CurrencyOfficerGrant> grants = new ArrayList<>();

                while (resultSet.next()) {
                    grants.add(mapOfficerGrant(resultSet));
                }

                return grants;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to query SQLite officer grants", exception);
            return List.of();
        }
    }

    /**
     * Runs on the caller's connection and throws instead of logging, so the read belongs to the
     * caller's transaction and a failure reaches the caller's rollback. It returns null when the
     * player has no row for that currency.
     */
    private BankAccountBalance getBankBalanceForUpdate(Connection connection, UUID playerUuid, String currencyId) throws SQLException {
        String sql = """
            SELECT player_uuid,
                   player_name,
                   currency_id,
                   balance,
                   updated_at
              FROM %s
             WHERE player_uuid = ?
               AND LOWER(currency_id) = LOWER(?)
            """.formatted(BANK_ACCOUNTS_TABLE_NAME);

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            statement.setString(2, CurrencyDefinition.normalizeCurrencyId(currencyId));

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? mapBankBalance(resultSet) : null;
            }
        }
    }

    private void upsertBankBalance(Connection connection, BankAccountBalance balance) throws SQLException {
        // Inserts a new account or, on the (player_uuid, currency_id) key, replaces its name,
        // balance and timestamp.
        String sql = """
            INSERT INTO %s (
                player_uuid,
                currency_id,
                player_name,
                balance,
                updated_at
            )
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(player_uuid, currency_id) DO UPDATE SET
                player_name = excluded.player_name,
                balance = excluded.balance,
                updated_at = excluded.updated_at
            """.formatted(BANK_ACCOUNTS_TABLE_NAME);

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bindBankBalance(statement, balance);
            statement.executeUpdate();
        }
    }

    private void deleteBankBalance(Connection connection, UUID playerUuid, String currencyId) throws SQLException {
        // Used by withdrawBankBalance when the balance reaches zero. It runs inside the caller's
        // transaction.
        String sql = "DELETE FROM %s WHERE player_uuid = ? AND LOWER(currency_id) = LOWER(?)".formatted(BANK_ACCOUNTS_TABLE_NAME);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            statement.setString(2, CurrencyDefinition.normalizeCurrencyId(currencyId));
            statement.executeUpdate();
        }
    }

    /**
     * Columns are read by name, so the column order of the SELECT does not matter. Bad UUID text
     * becomes null, and an unknown status or type falls back to a default, instead of failing the
     * row. normalize() runs last.
     */
    private Order mapOrder(ResultSet resultSet) throws SQLException {
        Order order = new Order();
        order.orderId = resultSet.getString("order_id");
        order.recipientUuid = parseUuid(resultSet.getString("recipient_uuid"));
        order.recipientName = resultSet.getString("recipient_name");
        order.issuerUuid = parseUuid(resultSet.getString("issuer_uuid"));
        order.issuerName = resultSet.getString("issuer_name");
        order.description = resultSet.getString("description");
        order.amount = resultSet.getInt("amount");
        order.currencyId = resultSet.getString("currency_id");
        order.orderType = parseStoredOrderType(resultSet.getString("order_type"));
        order.issueTimestamp = resultSet.getLong("issue_timestamp");
        order.delayDurationMillis = resultSet.getLong("delay_duration_millis");
        order.status = parseStoredStatus(resultSet.getString("status"));
        order.mintingOfficerUuid = parseUuid(resultSet.getString("minting_officer_uuid"));
        order.mintingOfficerName = resultSet.getString("minting_officer_name");
        order.executionTimestamp = resultSet.getLong("execution_timestamp");
        order.normalize();
        return order;
    }

    /**
     * Reads the same 15 columns that every currency SELECT here lists. archived_at is not read,
     * because only active rows are selected.
     */
    private CurrencyDefinition mapCurrency(ResultSet resultSet) throws SQLException {
        CurrencyDefinition currency = new CurrencyDefinition();
        currency.currencyId = resultSet.getString("currency_id");
        currency.displayName = resultSet.getString("display_name");
        currency.creatorUuid = parseUuid(resultSet.getString("creator_uuid"));
        currency.creatorName = resultSet.getString("creator_name");
        currency.backingType = parseStoredBackingType(resultSet.getString("backing_type"));
        currency.backingItemId = resultSet.getString("backing_item_id");
        currency.backingAmountPerUnit = resultSet.getInt("backing_amount_per_unit");
        currency.circulatingSupply = resultSet.getLong("circulating_supply");
        currency.reserveBalance = resultSet.getLong("reserve_balance");
        // Any nonzero integer counts as true.
        currency.holderRedeemEnabled = resultSet.getInt("holder_redeem_enabled") != 0;
        currency.holderMintEnabled = resultSet.getInt("holder_mint_enabled") != 0;
        currency.generation = resultSet.getLong("generation");
        currency.activeLedgerInstanceId = resultSet.getString("active_ledger_instance_id");
        currency.activeLedgerCreatedAt = resultSet.getLong("active_ledger_created_at");
        currency.createdAt = resultSet.getLong("created_at");
        currency.normalize();
        return currency;
    }

    private CurrencyOfficerGrant mapOfficerGrant(ResultSet resultSet) throws SQLException {
        CurrencyOfficerGrant grant = new CurrencyOfficerGrant();
        grant.currencyId = resultSet.getString("currency_id");
        grant.playerUuid = parseUuid(resultSet.getString("player_uuid"));
        grant.playerName = resultSet.getString("player_name");
        // permissions are stored as the text produced by CurrencyPermission.toStorage in
        // bindOfficerGrant, and parseStorage turns that text back into the grant's permission
        // value.
        grant.permissions = CurrencyPermission.parseStorage(resultSet.getString("permissions"));
        grant.updatedAt = resultSet.getLong("updated_at");
        grant.normalize();
        return grant;
    }

    private BankAccountBalance mapBankBalance(ResultSet resultSet) throws SQLException {
        BankAccountBalance balance = new BankAccountBalance();
        balance.playerUuid = parseUuid(resultSet.getString("player_uuid"));
        balance.playerName = resultSet.getString("player_name");
        balance.currencyId = resultSet.getString("currency_id");
        balance.balance = resultSet.getLong("balance");
        balance.updatedAt = resultSet.getLong("updated_at");
        balance.normalize();
        return balance;
    }

    /**
     * The 15 values are bound in the column order of the five order INSERT statements, so a column
     * added there must be added here at the same position. normalize() runs first so the bound
     * values are in their stored form.
     */
    private void bindOrder(PreparedStatement statement, Order order) throws SQLException {
        order.normalize();
        statement.setString(1, order.orderId);
        // UUIDs go in as NULL when absent, while names and description pass through nullToEmpty to
        // satisfy their NOT NULL columns.
        statement.setString(2, uuidToString(order.recipientUuid));
        statement.setString(3, nullToEmpty(order.recipientName));
        statement.setString(4, uuidToString(order.issuerUuid));
        statement.setString(5, nullToEmpty(order.issuerName));
        statement.setString(6, nullToEmpty(order.description));
        statement.setInt(7, order.amount);
        statement.setString(8, order.currencyId);
        statement.setString(9, order.orderType.storageValue());
        statement.setLong(10, order.issueTimestamp);
        statement.setLong(11, order.delayDurationMillis);
        statement.setString(12, order.status.storageValue());
        statement.setString(13, uuidToString(order.mintingOfficerUuid));
        // The minting officer name is written as is, including null, since that column is
        // nullable.
        statement.setString(14, order.mintingOfficerName);
        statement.setLong(15, order.executionTimestamp);
    }

    private void bindCurrency(PreparedStatement statement, CurrencyDefinition currency) throws SQLException {
        // The 15 values follow the column list of the insert in addCurrency. A negative generation
        // is clamped to 0.
        currency.normalize();
        statement.setString(1, currency.currencyId);
        statement.setString(2, currency.displayName);
        statement.setString(3, uuidToString(currency.creatorUuid));
        statement.setString(4, nullToEmpty(currency.creatorName));
        statement.setString(5, currency.backingType.storageValue());
        statement.setString(6, currency.backingItemId);
        statement.setInt(7, currency.backingAmountPerUnit);
        statement.setLong(8, currency.circulatingSupply);
        statement.setLong(9, currency.reserveBalance);
        statement.setInt(10, currency.holderRedeemEnabled ? 1 : 0);
        statement.setInt(11, currency.holderMintEnabled ? 1 : 0);
        statement.setLong(12, Math.max(0L, currency.generation));
        statement.setString(13, nullToEmpty(currency.activeLedgerInstanceId));
        statement.setLong(14, currency.activeLedgerCreatedAt);
        statement.setLong(15, currency.createdAt);
    }

    private void bindOfficerGrant(PreparedStatement statement, CurrencyOfficerGrant grant) throws SQLException {
        // The values follow the column order of the upsert in upsertCurrencyOfficerGrant:
        // currency, player, name, permissions, time.
        grant.normalize();
        statement.setString(1, grant.currencyId);
        statement.setString(2, uuidToString(grant.playerUuid));
        statement.setString(3, nullToEmpty(grant.playerName));
        statement.setString(4, CurrencyPermission.toStorage(grant.permissions));
        statement.setLong(5, grant.updatedAt);
    }

    private void bindBankBalance(PreparedStatement statement, BankAccountBalance balance) throws SQLException {
        // The order is player, currency, name, as in the upsert's column list, not the table's
        // declared order (player, currency, name, balance, time).
        balance.normalize();
        statement.setString(1, uuidToString(balance.playerUuid));
        statement.setString(2, balance.currencyId);
        statement.setString(3, nullToEmpty(balance.playerName));
        statement.setLong(4, balance.balance);
        statement.setLong(5, balance.updatedAt);
    }

    /**
     * Opens a fresh driver connection for every call. synchronous and busy_timeout are
     * per-connection settings in SQLite, so they are applied to each new connection. This method
     * is protected, so a subclass can override it.
     */
    protected Connection openConnection() throws SQLException {
        if (this.jdbcUrl == null) {
            throw new IllegalStateException("SQLite storage has not been initialized.");
        }

        Connection connection = DriverManager.getConnection(this.jdbcUrl);
        applyPragmas(connection, false);
        return connection;
    }

    protected void applyPragmas(Connection connection, boolean initialize) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            if (initialize) {
                statement.execute("PRAGMA journal_mode=WAL");
            }

            statement.execute("PRAGMA synchronous=NORMAL");
            // busy_timeout makes SQLite wait up to this many milliseconds for a lock before
            // returning a busy error. Values of 0 or less are raised to 1, so a configured 0
            // becomes 1 ms.
            statement.execute("PRAGMA busy_timeout=" + Math.max(1, this.settings.sqliteBusyTimeoutMs));
        }
    }

    protected boolean isUniqueViolation(SQLException exception) {
        // Matches either driver error code 19 or a message containing the UNIQUE constraint text.
        // The callers use a true result to return DUPLICATE_ID instead of FAILED.
        return exception.getErrorCode() == 19
                || exception.getMessage() != null && exception.getMessage().contains("UNIQUE constraint failed");
    }

    /**
     * Column type of the columns written with setLong (epoch-ms times, supply, reserve, balance,
     * generation). SQLite's INTEGER already holds 64 bits.
     */
    protected String bigIntType() {
        return "INTEGER";
    }

    /**
     * The two halves of an insert that skips rows whose key already exists: the text before the
     * table name and the text after the VALUES list.
     */
    protected String insertOrIgnorePrefix() {
        return "INSERT OR IGNORE INTO";
    }

    protected String insertOrIgnoreSuffix(String conflictColumn) {
        // Nothing is needed after VALUES here, because OR IGNORE is already in the prefix.
        // conflictColumn is unused in this class and only passed through for overrides.
        return "";
    }

    /**
     * Counts active currencies whose creator_uuid equals the UUID text exactly. Archived
     * currencies do not count toward the limit.
     */
    private int countCurrenciesForCreator(Connection connection, UUID creatorUuid) throws SQLException {
        if (creatorUuid == null) {
            return 0;
        }

        String sql = "SELECT COUNT(*) FROM %s WHERE creator_uuid = ? AND archived_at = 0".formatted(CURRENCIES_TABLE_NAME);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, creatorUuid.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        }
    }

    /**
     * Runs inside addCurrency's transaction. If no row exists, or the row is active (archived_at
     * of 0 or less), nothing happens. Otherwise the currency's orders, bank rows, grants and
     * archived row are deleted, so recreating an archived id starts with no history.
     */
    private void purgeArchivedCurrencyState(Connection connection, String currencyId) throws SQLException {
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        String archivedStateSql = """
            SELECT archived_at
              FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
            """.formatted(CURRENCIES_TABLE_NAME);

        try (PreparedStatement statement = connection.prepareStatement(archivedStateSql)) {
            statement.setString(1, normalizedCurrencyId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next() || resultSet.getLong("archived_at") <= 0L) {
                    return;
                }
            }
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM %s WHERE LOWER(currency_id) = LOWER(?)".formatted(ORDERS_TABLE_NAME)
        )) {
            statement.setString(1, normalizedCurrencyId);
            statement.executeUpdate();
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM %s WHERE LOWER(currency_id) = LOWER(?)".formatted(BANK_ACCOUNTS_TABLE_NAME)
        )) {
            statement.setString(1, normalizedCurrencyId);
            statement.executeUpdate();
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM %s WHERE LOWER(currency_id) = LOWER(?)".formatted(OFFICER_GRANTS_TABLE_NAME)
        )) {
            statement.setString(1, normalizedCurrencyId);
            statement.executeUpdate();
        }

        // The archived_at > 0 condition repeats the test above, so this statement can never delete
        // an active row.
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM %s WHERE LOWER(currency_id) = LOWER(?) AND archived_at > 0".formatted(CURRENCIES_TABLE_NAME)
        )) {
            statement.setString(1, normalizedCurrencyId);
            statement.executeUpdate();
        }
    }

    /**
     * Same columns and active-only filter as getCurrency, but it runs on the caller's connection
     * and throws SQLException instead of returning null on error. The caller can then roll back,
     * and the read takes part in the caller's transaction.
     */
    private CurrencyDefinition getCurrencyForUpdate(Connection connection, String currencyId) throws SQLException {
        String sql = """
            SELECT currency_id,
                   display_name,
                   creator_uuid,
                   creator_name,
                   backing_type,
                   backing_item_id,
                   backing_amount_per_unit,
                   circulating_supply,
                   reserve_balance,
                   holder_redeem_enabled,
                   holder_mint_enabled,
                   generation,
                   active_ledger_instance_id,
                   active_ledger_created_at,
                   created_at
              FROM %s
             WHERE LOWER(currency_id) = LOWER(?)
               AND archived_at = 0
            """.formatted(CURRENCIES_TABLE_NAME);

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, CurrencyDefinition.normalizeCurrencyId(currencyId));

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? mapCurrency(resultSet) : null;
            }
        }
    }

    /**
     * Negative values are stored as 0. The UPDATE matches the id case-insensitively and does not
     * filter on archived_at, so callers pass ids they have already loaded.
     */
    private void updateCurrencySupply(Connection connection, String currencyId, long updatedSupply) throws SQLException {
        String sql = "UPDATE %s SET circulating_supply = ? WHERE LOWER(currency_id) = LOWER(?)".formatted(CURRENCIES_TABLE_NAME);

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, Math.max(0L, updatedSupply));
            statement.setString(2, CurrencyDefinition.normalizeCurrencyId(currencyId));
            statement.executeUpdate();
        }
    }

    /**
     * Used only by adjustReserve. A negative reserve is clamped to 0, the same way the supply is.
     */
    private void updateCurrencyReserve(Connection connection, String currencyId, long updatedReserve) throws SQLException {
        String sql = "UPDATE %s SET reserve_balance = ? WHERE LOWER(currency_id) = LOWER(?)".formatted(CURRENCIES_TABLE_NAME);

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, Math.max(0L, updatedReserve));
            statement.setString(2, CurrencyDefinition.normalizeCurrencyId(currencyId));
            statement.executeUpdate();
        }
    }

    /**
     * Writes both columns in one statement. Each value is clamped to at least 0 on its own.
     */
    private void updateCurrencySupplyAndReserve(
            Connection connection,
            String currencyId,
            long updatedSupply,
            long updatedReserve
    ) throws SQLException {
        String sql = "UPDATE %s SET circulating_supply = ?, reserve_balance = ? WHERE LOWER(currency_id) = LOWER(?)".formatted(CURRENCIES_TABLE_NAME);

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, Math.max(0L, updatedSupply));
            statement.setLong(2, Math.max(0L, updatedReserve));
            statement.setString(3, CurrencyDefinition.normalizeCurrencyId(currencyId));
            statement.executeUpdate();
        }
    }

    /**
     * A delta of zero is refused before any connection is opened. Deposits only need an active,
     * resource-backed currency. Withdrawals must also leave the reserve non-negative and covering
     * the current supply. For example, withdrawing 300 from a reserve of 1000 leaves 700, which
     * fails if requiredReserveForSupply of the current supply is 800.
     */
    private ReserveAdjustmentResult adjustReserve(String currencyId, int deltaAmount, boolean withdrawing) {
        if (deltaAmount == 0) {
            return ReserveAdjustmentResult.INVALID_AMOUNT;
        }

        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);

            try {
                CurrencyDefinition currency = getCurrencyForUpdate(connection, normalizedCurrencyId);
                if (currency == null) {
                    connection.rollback();
                    return ReserveAdjustmentResult.NOT_FOUND;
                }

                if (!currency.isResourceBacked()) {
                    connection.rollback();
                    return ReserveAdjustmentResult.NOT_RESOURCE_BACKED;
                }

                // The int delta is widened to long, so the sum cannot wrap for any int delta.
                long updatedReserve = currency.reserveBalance + deltaAmount;
                if (updatedReserve < 0L) {
                    connection.rollback();
                    return ReserveAdjustmentResult.INSUFFICIENT_RESERVE;
                }

                // A deposit never reaches this check, so a deposit is accepted even when the
                // reserve is still below what the supply requires.
                if (withdrawing && updatedReserve < currency.requiredReserveForSupply(currency.circulatingSupply)) {
                    connection.rollback();
                    return ReserveAdjustmentResult.INSUFFICIENT_RESERVE;
                }

                updateCurrencyReserve(connection, normalizedCurrencyId, updatedReserve);
                connection.commit();
                return ReserveAdjustmentResult.UPDATED;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            DravoRo.LOGGER.error("Failed to adjust SQLite reserve for {}", normalizedCurrencyId, exception);
            return ReserveAdjustmentResult.FAILED;
        }
    }

    /**
     * Blank text gives null silently. Text UUID.fromString rejects gives null with a warning, so
     * one bad value does not fail the whole row.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            DravoRo.LOGGER.warn("Ignoring invalid UUID '{}' in SQLite storage.", value);
            return null;
        }
    }

    private String uuidToString(UUID value) {
        return value == null ? null : value.toString();
    }

    /**
     * A value fromStoredValue does not recognize is read as PENDING. For such a row,
     * updateOrderExecute passes its pending check, but its guarded UPDATE matches no row, because
     * the stored text is not the pending value, so it rolls back with NOT_PENDING.
     */
    private Order.OrderStatus parseStoredStatus(String value) {
        Order.OrderStatus status = Order.OrderStatus.fromStoredValue(value);
        if (status != null) {
            return status;
        }

        DravoRo.LOGGER.warn("Unknown SQLite order status '{}'. Falling back to pending.", value);
        return Order.OrderStatus.PENDING;
    }

    /**
     * An unrecognized type is read as MINT with a warning. It is only rewritten in the table if
     * the open-time normalization maps that spelling.
     */
    private Order.OrderType parseStoredOrderType(String value) {
        Order.OrderType orderType = Order.OrderType.fromStoredValue(value);
        if (orderType != null) {
            return orderType;
        }

        DravoRo.LOGGER.warn("Unknown SQLite order type '{}'. Falling back to mint.", value);
        return Order.OrderType.MINT;
    }

    /**
     * An unrecognized backing type is read as DEMAND, so isResourceBacked() presumably treats that
     * currency as not resource-backed in the checks above.
     */
    private CurrencyDefinition.BackingType parseStoredBackingType(String value) {
        CurrencyDefinition.BackingType backingType = CurrencyDefinition.BackingType.fromStoredValue(value);
        if (backingType != null) {
            return backingType;
        }

        DravoRo.LOGGER.warn("Unknown SQLite backing type '{}'. Falling back to demand.", value);
        return CurrencyDefinition.BackingType.DEMAND;
    }

    /**
     * Used for the NOT NULL text columns, so a null Java field is stored as an empty string, not
     * as SQL NULL.
     */
    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
