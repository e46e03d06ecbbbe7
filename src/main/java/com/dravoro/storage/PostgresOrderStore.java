package com.dravoro.storage;

import com.dravoro.config.TreasuryConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * PostgreSQL implementation of OrderStore. It keeps SqliteOrderStore's tables, SQL and results and
 * swaps only the SQLite-only parts through its protected hooks: connections come from a HikariCP
 * pool, millisecond columns are BIGINT, and the pragmas are skipped. Tables live in the configured
 * schema, which open() creates when missing.
 */
public class PostgresOrderStore extends SqliteOrderStore {
    private static final String UNIQUE_VIOLATION_SQL_STATE = "23505";
    /**
     * HikariCP rejects a connection timeout below 250 ms.
     */
    private static final long MINIMUM_CONNECTION_TIMEOUT_MS = 250L;

    private final TreasuryConfig.DatabaseSettings settings;

    /**
     * Written only in open() and close(). Null before open() and after close(), so store calls
     * then fail in openConnection().
     */
    private volatile HikariDataSource dataSource;

    public PostgresOrderStore(TreasuryConfig.DatabaseSettings settings) {
        // The SQLite settings are read only in the methods overridden here, so defaults suffice.
        super(new TreasuryConfig.StorageSettings());
        this.settings = settings;
    }

    @Override
    public StorageEngine engine() {
        return StorageEngine.POSTGRESQL;
    }

    @Override
    public String describe() {
        return "%s:%d/%s (schema %s)".formatted(this.settings.host, this.settings.port, this.settings.name, schemaName());
    }

    @Override
    public synchronized void open() {
        // A second open() replaces the pool, so changed settings take effect.
        close();

        String schema = schemaName();
        HikariConfig config = new HikariConfig();
        config.setPoolName("DravoRo-PostgreSQL");
        config.setJdbcUrl("jdbc:postgresql://%s:%d/%s".formatted(this.settings.host, this.settings.port, this.settings.name));
        // User and password go in as connection properties, so they need no URL escaping.
        config.setUsername(this.settings.user);
        config.setPassword(this.settings.password);
        // search_path reads the quoted name the way CREATE SCHEMA below does, so mixed case and
        // punctuation name the same schema in both places.
        config.addDataSourceProperty("currentSchema", quoteIdentifier(schema));
        // Plain ssl=true would mean verify-full in pgjdbc; the setting promises 'require'.
        config.addDataSourceProperty("sslmode", this.settings.ssl ? "require" : "disable");
        long timeoutMs = Math.max(MINIMUM_CONNECTION_TIMEOUT_MS, this.settings.connectionTimeoutMs);
        // pgjdbc counts its connect timeout in whole seconds.
        config.addDataSourceProperty("connectTimeout", Long.toString((timeoutMs + 999L) / 1000L));
        config.setConnectionTimeout(timeoutMs);
        config.setMaximumPoolSize(Math.max(1, this.settings.maximumPoolSize));

        HikariDataSource createdDataSource = null;
        try {
            // The pool opens its first connection here, so a wrong host or password fails now.
            createdDataSource = new HikariDataSource(config);
            try (Connection connection = createdDataSource.getConnection()) {
                try (Statement statement = connection.createStatement()) {
                    // The schema must exist before the first CREATE TABLE lands in it.
                    statement.execute("CREATE SCHEMA IF NOT EXISTS " + quoteIdentifier(schema));
                }
                initializeSchema(connection);
            }
            this.dataSource = createdDataSource;
        } catch (Exception exception) {
            if (createdDataSource != null) {
                createdDataSource.close();
            }
            throw new IllegalStateException("Failed to initialize PostgreSQL storage for DravoRo at " + describe() + ".", exception);
        }
    }

    @Override
    public synchronized void close() {
        HikariDataSource currentDataSource = this.dataSource;
        this.dataSource = null;
        if (currentDataSource != null) {
            currentDataSource.close();
        }
    }

    @Override
    protected Connection openConnection() throws SQLException {
        HikariDataSource currentDataSource = this.dataSource;
        if (currentDataSource == null) {
            throw new IllegalStateException("PostgreSQL storage has not been initialized.");
        }

        // HikariCP rolls back and restores auto-commit when a borrowed connection is closed.
        return currentDataSource.getConnection();
    }

    @Override
    protected void applyPragmas(Connection connection, boolean initialize) {
        // PostgreSQL has no pragmas; durability and lock waits are server settings.
    }

    @Override
    protected boolean columnExists(Connection connection, String tableName, String columnName) throws SQLException {
        String sql = """
            SELECT 1 FROM information_schema.columns
             WHERE table_schema = current_schema() AND table_name = ? AND column_name = ?
            """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, tableName);
            statement.setString(2, columnName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * pgjdbc leaves the vendor error code at 0, so only the SQL state tells a key conflict.
     */
    @Override
    protected boolean isUniqueViolation(SQLException exception) {
        return UNIQUE_VIOLATION_SQL_STATE.equals(exception.getSQLState());
    }

    /**
     * PostgreSQL's INTEGER is 32-bit, too small for System.currentTimeMillis().
     */
    @Override
    protected String bigIntType() {
        return "BIGINT";
    }

    @Override
    protected String insertOrIgnorePrefix() {
        return "INSERT INTO";
    }

    @Override
    protected String insertOrIgnoreSuffix(String conflictColumn) {
        return " ON CONFLICT (" + conflictColumn + ") DO NOTHING";
    }

    /**
     * normalize() repairs only null strings, so a blank schema is read as the default one.
     */
    private String schemaName() {
        String schema = this.settings.schema;
        return schema == null || schema.isBlank() ? "public" : schema.trim();
    }

    private static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
