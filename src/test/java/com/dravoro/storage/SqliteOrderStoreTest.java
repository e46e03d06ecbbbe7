/*
 * Runs the OrderStoreContract test against an SQLite file in the data directory, which is removed
 * before each test. It also checks that a database whose orders table lacks currency and status
 * columns still opens, with defaults filled in.
 */
package com.dravoro.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravoro.DravoRoPaths;
import com.dravoro.config.TreasuryConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SqliteOrderStoreTest extends OrderStoreContract {
    private static final String DATABASE_FILE = "store-test.db";

    @BeforeEach
    void removeDatabase() throws IOException {
        Path database = DravoRoPaths.resolveDataFile(DATABASE_FILE);
        // SQLite may keep -wal and -shm files beside the database; all three are deleted so no
        // data from an earlier test remains.
        for (String suffix : new String[] {"", "-wal", "-shm"}) {
            Files.deleteIfExists(database.resolveSibling(database.getFileName() + suffix));
        }
    }

    @Test
    void opensAnOlderFileWhoseOrdersLackCurrencyAndStatus() throws SQLException {
        Path database = DravoRoPaths.resolveDataFile(DATABASE_FILE);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.toAbsolutePath());
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE dravoro_orders (order_id TEXT PRIMARY KEY, recipient_uuid TEXT NOT NULL,"
                    + " recipient_name TEXT NOT NULL, issuer_uuid TEXT NULL, issuer_name TEXT NOT NULL,"
                    + " description TEXT NOT NULL, amount INTEGER NOT NULL, issue_timestamp INTEGER NOT NULL)");
            // The old layout has only the eight columns above, so this row carries no currency or
            // status.
            statement.execute("INSERT INTO dravoro_orders VALUES ('OLD-1', '" + BOB + "', 'Bob', NULL, 'Alice', 'wages', 3, 1000)");
        }

        OrderStore store = newStore();
        store.open();
        try {
            Order order = store.getOrder("OLD-1");
            assertEquals(Order.OrderStatus.PENDING, order.status);
            assertEquals("treasury", order.currencyId);
        } finally {
            store.close();
        }
    }

    @Override
    protected OrderStore newStore() {
        // Only sqliteFile is set; the store must resolve it to the same path as
        // DravoRoPaths.resolveDataFile, where the test writes the old table.
        TreasuryConfig.StorageSettings settings = new TreasuryConfig.StorageSettings();
        settings.sqliteFile = DATABASE_FILE;
        return new SqliteOrderStore(settings);
    }
}
