/*
 * Checks the one-off imports OrderManager.load performs at start-up: a legacy JSON ledger, and
 * SQLite orders moved to PostgreSQL. The manager singleton and TreasuryConfig.DATA are static
 * state shared by all tests. So each test starts from an emptied data directory and default
 * config, and the manager is shut down after each test. Each test calls load a second time to show
 * the import does not repeat.
 */
package com.dravoro.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.DravoRoPaths;
import com.dravoro.config.TreasuryConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Storage start-up as SERVER_STARTING runs it. OrderManager.load does not use its server argument.
 */
class OrderManagerLoadTest {
    /**
     * Differs from the schema PostgresOrderStoreTest uses, so dropping one never removes the
     * other's tables.
     */
    private static final String SCHEMA = "dravoro_migration_test";
    private final OrderManager manager = OrderManager.getInstance();

    @BeforeEach
    void startFromEmptyFiles() throws IOException {
        if (Files.exists(DravoRoPaths.getDataDirectory())) {
            try (Stream<Path> files = Files.walk(DravoRoPaths.getDataDirectory())) {
                // Reverse path order lists each entry before its parent directory, so directories
                // are already empty when Files.delete reaches them. This also removes the data
                // directory itself, which is why it is recreated below.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
        Files.createDirectories(DravoRoPaths.getDataDirectory());
        // Undoes settings a test changed, such as the PostgreSQL engine set in
        // sqliteOrdersMoveToPostgresqlOnceAndLeaveMarker.
        TreasuryConfig.DATA = new TreasuryConfig.ConfigData();
    }

    @AfterEach
    void stopStorage() {
        this.manager.shutdown();
    }

    @Test
    void legacyLedgerIsImportedOnceAndArchived() throws IOException {
        Path ledger = DravoRoPaths.getLedgerFile();
        Files.writeString(ledger, """
                {"orders": [{"id": "LEG-1", "recipient_uuid": "%s", "recipient": "Bob", "issuer": "Alice",
                             "amount": 12, "currency_id": "gld", "type": "issuance", "created_at": 1700000000000,
                             "state": "completed"}]}
                """.formatted(OrderStoreContract.BOB));

        this.manager.load(null);

        Order imported = this.manager.getOrder("LEG-1");
        assertEquals("Bob", imported.recipientName);
        // The ledger's lowercase gld and its completed state come back as GLD and APPROVED.
        assertEquals("GLD", imported.currencyId);
        assertEquals(Order.OrderStatus.APPROVED, imported.status);
        assertEquals(1700000000000L, imported.issueTimestamp);
        assertFalse(Files.exists(ledger));
        assertTrue(Files.exists(ledger.resolveSibling("ledger.json.migrated")));

        // ledger.json is gone now, so this load imports nothing and the order count stays at one.
        this.manager.load(null);
        assertEquals(1, this.manager.listOrdersNewestFirst().size());
    }

    @Test
    void sqliteOrdersMoveToPostgresqlOnceAndLeaveMarker() throws IOException, SQLException {
        PostgresTestServer.dropSchema(SCHEMA);
        // Uses the same storage settings object the manager reads, so these orders go into the
        // very SQLite file that load takes as its migration source.
        SqliteOrderStore sqlite = new SqliteOrderStore(TreasuryConfig.DATA.storage);
        sqlite.open();
        sqlite.addOrder(OrderStoreContract.mintOrder("MIG-1", 1000L));
        sqlite.addOrder(OrderStoreContract.mintOrder("MIG-2", 2000L));
        sqlite.close();
        TreasuryConfig.DATA.storage.engine = StorageEngine.POSTGRESQL;
        TreasuryConfig.DATA.database = PostgresTestServer.settings(SCHEMA);

        this.manager.load(null);

        assertEquals(StorageEngine.POSTGRESQL, this.manager.getActiveEngine());
        // Newest first by issue time: MIG-2 at 2000 sorts before MIG-1 at 1000.
        assertEquals("MIG-2", this.manager.listOrdersNewestFirst().get(0).orderId);
        assertEquals(2, this.manager.listOrdersNewestFirst().size());
        Path marker = DravoRoPaths.resolveSqliteMigrationMarker(TreasuryConfig.DATA.storage.sqliteFile);
        assertTrue(Files.readString(marker).contains("migrated_now=true"));

        // With the marker in place a later start leaves PostgreSQL as it is.
        sqlite.open();
        sqlite.addOrder(OrderStoreContract.mintOrder("MIG-3", 3000L));
        sqlite.close();
        this.manager.load(null);
        assertNull(this.manager.getOrder("MIG-3"));
        assertEquals(2, this.manager.listOrdersNewestFirst().size());
    }
}
