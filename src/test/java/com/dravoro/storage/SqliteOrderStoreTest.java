package com.dravoro.storage;

import com.dravoro.DravoRoPaths;
import com.dravoro.config.TreasuryConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;

class SqliteOrderStoreTest extends OrderStoreContract {
    private static final String DATABASE_FILE = "store-test.db";

    @BeforeEach
    void removeDatabase() throws IOException {
        Path database = DravoRoPaths.resolveDataFile(DATABASE_FILE);
        for (String suffix : new String[] {"", "-wal", "-shm"}) {
            Files.deleteIfExists(database.resolveSibling(database.getFileName() + suffix));
        }
    }

    @Override
    protected OrderStore newStore() {
        TreasuryConfig.StorageSettings settings = new TreasuryConfig.StorageSettings();
        settings.sqliteFile = DATABASE_FILE;
        return new SqliteOrderStore(settings);
    }
}
