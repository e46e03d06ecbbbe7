package com.dravoro;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Mod files live under <config dir>/dravoro. The legacy config is the one exception.
 */
public final class DravoRoPaths {
    private static final Path DATA_DIRECTORY = FabricLoader.getInstance().getConfigDir()
            .resolve(DravoRo.MOD_ID);

    private static final Path CONFIG_FILE = DATA_DIRECTORY.resolve("config.yml");

    private static final Path CURRENCY_MODELS_FILE = DATA_DIRECTORY.resolve("currency-models.json");

    /**
     * Sits directly in the config dir, beside the mod folder rather than inside it.
     */
    private static final Path LEGACY_CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve("dravoro.json");
    private static final Path LEDGER_FILE = DATA_DIRECTORY.resolve("ledger.json");
    private static final Path SHOPS_FILE = DATA_DIRECTORY.resolve("shops.json");
    private static final Path DEFAULT_SQLITE_FILE = DATA_DIRECTORY.resolve("dravoro.db");

    private DravoRoPaths() {
    }

    public static Path getDataDirectory() {
        return DATA_DIRECTORY;
    }

    public static Path getConfigFile() {
        return CONFIG_FILE;
    }

    public static Path getLegacyConfigFile() {
        return LEGACY_CONFIG_FILE;
    }

    public static Path getCurrencyModelsFile() {
        return CURRENCY_MODELS_FILE;
    }

    public static Path getLedgerFile() {
        return LEDGER_FILE;
    }

    public static Path getShopsFile() {
        return SHOPS_FILE;
    }

    public static Path getDefaultSqliteFile() {
        return DEFAULT_SQLITE_FILE;
    }

    /**
     * A null or blank name gives the default database. An absolute path is used as given. A
     * relative one resolves under the data directory, e.g. "db/a.db" gives
     * <config>/dravoro/db/a.db.
     */
    public static Path resolveDataFile(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return DEFAULT_SQLITE_FILE;
        }

        Path configuredPath = Path.of(fileName);
        return configuredPath.isAbsolute() ? configuredPath : DATA_DIRECTORY.resolve(configuredPath);
    }

    /**
     * Marker file beside the resolved SQLite file, e.g. dravoro.db gives
     * dravoro.db.postgresql-migrated.
     */
    public static Path resolveSqliteMigrationMarker(String fileName) {
        Path sqlitePath = resolveDataFile(fileName);
        return sqlitePath.resolveSibling(sqlitePath.getFileName() + ".postgresql-migrated");
    }
}
