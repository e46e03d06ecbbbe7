package com.dravoro.storage;

import com.dravoro.config.TreasuryConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The PostgreSQL server the tests use: localhost:5432, database dravoro_test, user postgres with
 * password postgres (as .ci/run sets it up). DRAVORO_TEST_PG_HOST, _PORT, _DATABASE, _USER and
 * _PASSWORD override them. Each test class keeps its tables in its own schema.
 */
final class PostgresTestServer {
    private PostgresTestServer() {
    }

    static TreasuryConfig.DatabaseSettings settings(String schema) {
        TreasuryConfig.DatabaseSettings settings = new TreasuryConfig.DatabaseSettings();
        settings.host = env("HOST", "localhost");
        settings.port = Integer.parseInt(env("PORT", "5432"));
        settings.name = env("DATABASE", "dravoro_test");
        settings.user = env("USER", "postgres");
        settings.password = env("PASSWORD", "postgres");
        settings.schema = schema;
        settings.maximumPoolSize = 2;
        return settings;
    }

    /**
     * Fails, rather than skips, when the server is not there.
     */
    static void dropSchema(String schema) throws SQLException {
        TreasuryConfig.DatabaseSettings settings = settings(schema);
        String url = "jdbc:postgresql://%s:%d/%s".formatted(settings.host, settings.port, settings.name);
        try (Connection connection = DriverManager.getConnection(url, settings.user, settings.password);
             Statement statement = connection.createStatement()) {
            statement.execute("DROP SCHEMA IF EXISTS \"" + schema + "\" CASCADE");
        }
    }

    private static String env(String key, String fallback) {
        String value = System.getenv("DRAVORO_TEST_PG_" + key);
        return value == null || value.isBlank() ? fallback : value;
    }
}
