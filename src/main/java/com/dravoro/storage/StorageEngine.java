/*
 * Maps configuration text to one of two supported database backends, each with a canonical config
 * name and extra accepted aliases.
 */
package com.dravoro.storage;

import java.util.Locale;

public enum StorageEngine {
    SQLITE("sqlite", "sqlite3"),
    POSTGRESQL("postgresql", "postgres", "pgsql", "psql");

    private final String configValue;
    private final String[] aliases;

    StorageEngine(String configValue, String... aliases) {
        this.configValue = configValue;
        this.aliases = aliases;
    }

    public String configValue() {
        return configValue;
    }

    public static StorageEngine fromConfigValue(String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return null;
        }

        // Trimming and lower-casing with Locale.ROOT make matching ignore case and surrounding
        // spaces regardless of the JVM's locale; for example " PgSQL " becomes "pgsql", an alias
        // of POSTGRESQL.
        String normalized = rawValue.trim().toLowerCase(Locale.ROOT);
        for (StorageEngine engine : values()) {
            if (engine.configValue.equals(normalized)) {
                return engine;
            }
            for (String alias : engine.aliases) {
                if (alias.equals(normalized)) {
                    return engine;
                }
            }
        }

        return null;
    }
}
