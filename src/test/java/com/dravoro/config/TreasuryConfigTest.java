/*
 * Loads the treasury configuration twice per test. A first start with no file writes a YAML file
 * of defaults, and a later load reads hand edits back. A legacy JSON file is turned into YAML and
 * then deleted. Both tests rely on the shared static DATA holder, which each load fills in again.
 */
package com.dravoro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.DravoRoPaths;
import com.dravoro.storage.StorageEngine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TreasuryConfigTest {
    /**
     * Deletes both the YAML and the legacy file so that each test starts as a first start.
     */
    @BeforeEach
    void removeConfigFiles() throws IOException {
        Files.deleteIfExists(DravoRoPaths.getConfigFile());
        Files.deleteIfExists(DravoRoPaths.getLegacyConfigFile());
    }

    @Test
    void firstStartWritesDefaultsAndLaterLoadReadsHandEdits() throws IOException {
        TreasuryConfig.loadConfig();

        Path configFile = DravoRoPaths.getConfigFile();
        String written = Files.readString(configFile);
        assertTrue(written.contains("config_version: 6"), written);
        assertTrue(written.contains("engine: 'sqlite'"), written);
        assertTrue(written.contains("sqlite_file: 'dravoro.db'"), written);
        assertTrue(written.contains("host: '127.0.0.1'") && written.contains("port: 5432"), written);
        assertTrue(written.contains("maximum_pool_size: 10"), written);

        // An admin edits values, using a key alias, an unquoted scalar and an escaped quote.
        Files.writeString(configFile, written
                .replace("  name: ''", "  name: 'Bob''s Bucks'")
                .replace("max_amount: 2304", "max-amount: 64")
                .replace("engine: 'sqlite'", "engine: postgresql")
                .replace("port: 5432", "port: 6543"));
        // The edits cover doubled single quotes as an escape, the max-amount alias for max_amount,
        // and an unquoted engine value parsed into the enum.
        TreasuryConfig.loadConfig();

        assertEquals("Bob's Bucks", TreasuryConfig.DATA.currency.name);
        assertEquals(64, TreasuryConfig.DATA.limits.maxAmount);
        assertEquals(StorageEngine.POSTGRESQL, TreasuryConfig.DATA.storage.engine);
        assertEquals(6543, TreasuryConfig.DATA.database.port);
    }

    @Test
    void legacyJsonConfigIsMigratedToYamlAndRemoved() throws IOException {
        Files.createDirectories(DravoRoPaths.getLegacyConfigFile().getParent());
        Files.writeString(DravoRoPaths.getLegacyConfigFile(), """
                {"currencyName": "Gold", "maxAmount": 500, "receiptCopies": 3}
                """);

        // The migration writes the legacy values into config.yml and deletes the JSON file.
        TreasuryConfig.loadConfig();

        assertFalse(Files.exists(DravoRoPaths.getLegacyConfigFile()));
        assertTrue(Files.readString(DravoRoPaths.getConfigFile()).contains("name: 'Gold'"));
        // The next start reads the migrated values back from config.yml.
        TreasuryConfig.loadConfig();
        assertEquals("Gold", TreasuryConfig.DATA.currency.name);
        assertEquals(500, TreasuryConfig.DATA.limits.maxAmount);
        assertEquals(3, TreasuryConfig.DATA.receipt.copies);
        // The legacy file names no storage engine, so the default SQLite engine applies.
        assertEquals(StorageEngine.SQLITE, TreasuryConfig.DATA.storage.engine);
    }
}
