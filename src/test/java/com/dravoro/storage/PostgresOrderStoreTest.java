/*
 * Runs the OrderStoreContract test against PostgreSQL in a schema of its own, dropped before each
 * test so that test's two stores start from empty tables.
 */
package com.dravoro.storage;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;

class PostgresOrderStoreTest extends OrderStoreContract {
    private static final String SCHEMA = "dravoro_store_test";

    @BeforeEach
    void dropSchema() throws SQLException {
        PostgresTestServer.dropSchema(SCHEMA);
    }

    @Override
    protected OrderStore newStore() {
        return new PostgresOrderStore(PostgresTestServer.settings(SCHEMA));
    }
}
