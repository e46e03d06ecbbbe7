/*
 * Reloads the treasury and currency-model configuration at runtime and reports whether the storage
 * settings changed. It fingerprints the storage and database sections before and after the reload
 * and compares the two strings. Any difference sets restartRequired.
 */
package com.dravoro.service;

import com.dravoro.config.CurrencyModelsConfig;
import com.dravoro.config.TreasuryConfig;

import java.util.Objects;

public final class DravoRoRuntimeService {
    private DravoRoRuntimeService() {
    }

    public static ReloadResult reloadRuntimeConfiguration() {
        // Taken before the loads so it reflects the settings in force until now.
        RuntimeConfigSnapshot previous = RuntimeConfigSnapshot.capture(TreasuryConfig.DATA);

        TreasuryConfig.loadConfig();
        CurrencyModelsConfig.load();

        RuntimeConfigSnapshot updated = RuntimeConfigSnapshot.capture(TreasuryConfig.DATA);
        boolean restartRequired = !previous.storageSignature().equals(updated.storageSignature());
        // success is always true here; an exception from either load propagates instead of
        // producing a false result.
        return new ReloadResult(true, restartRequired);
    }

    private record RuntimeConfigSnapshot(String storageSignature) {
        private static RuntimeConfigSnapshot capture(TreasuryConfig.ConfigData config) {
            // A null config is fingerprinted as defaults. normalize() runs on the object passed
            // in, so capturing also normalizes the live TreasuryConfig.DATA.
            TreasuryConfig.ConfigData effective = config == null ? new TreasuryConfig.ConfigData() : config;
            effective.normalize();
            // Nulls become empty strings. For example, changing only database.port yields a
            // different signature, so restartRequired is true.
            return new RuntimeConfigSnapshot(String.join(
                    "|",
                    effective.storage.engine.configValue(),
                    Objects.toString(effective.storage.sqliteFile, ""),
                    Integer.toString(effective.storage.sqliteBusyTimeoutMs),
                    Boolean.toString(effective.storage.migrateLegacyLedger),
                    Objects.toString(effective.database.host, ""),
                    Integer.toString(effective.database.port),
                    Objects.toString(effective.database.name, ""),
                    Objects.toString(effective.database.schema, ""),
                    Objects.toString(effective.database.user, ""),
                    Objects.toString(effective.database.password, ""),
                    Boolean.toString(effective.database.ssl),
                    Integer.toString(effective.database.connectionTimeoutMs),
                    Integer.toString(effective.database.maximumPoolSize)
            ));
        }
    }

    public record ReloadResult(boolean success, boolean restartRequired) {
    }
}
