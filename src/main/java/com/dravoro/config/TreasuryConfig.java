/*
 * Holds the program's settings in one static ConfigData tree and keeps it in step with a
 * YAML-style file on disk. loadConfig starts from normalized defaults. It then reads the existing
 * file with a small line-based parser; if that file is absent, it converts a legacy JSON file
 * through Gson; failing both, it writes the defaults out. The parser takes section headers and
 * config_version at column 0 and passes indented key-value lines to applyConfigValue. Its parse
 * helpers log bad input and keep the previous value. Each save runs normalize first and renders a
 * fixed template whose single quotes parseScalar undoes, and files with an older or missing
 * version are stamped with CONFIG_VERSION and rewritten.
 */
package com.dravoro.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravoro.DravoRo;
import com.dravoro.DravoRoPaths;
import com.dravoro.storage.StorageEngine;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TreasuryConfig {
    /**
     * Written into every saved file. On load, a lower stored version triggers a rewrite. When a
     * file is older than this number and has no storage engine key, readYamlConfig picks
     * PostgreSQL, so raising this number also changes that choice for files currently at the old
     * number.
     */
    private static final int CONFIG_VERSION = 6;
    private static final String DEFAULT_ORDER_NAME_FORMAT = "<white>Order <gray>#</gray><cyan>%s</cyan></white>";
    /**
     * The exact older value that normalize swaps for the default above; any other custom format,
     * with or without closed tags, is kept as written.
     */
    private static final String LEGACY_ORDER_NAME_FORMAT = "<white>Order <gray>#<cyan>%s";
    private static final String DEFAULT_RECEIPT_NAME_FORMAT = "<white>Receipt <gray>#</gray><green>%s</green></white>";
    private static final String LEGACY_RECEIPT_NAME_FORMAT = "<white>Receipt <gray>#<green>%s";
    /**
     * Used only to parse the legacy JSON file; YAML output is built by renderConfig instead.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Both paths are resolved once, when the class initializes, so later changes in DravoRoPaths
     * do not move them.
     */
    private static final Path CONFIG_FILE = DravoRoPaths.getConfigFile();
    private static final Path LEGACY_CONFIG_FILE = DravoRoPaths.getLegacyConfigFile();

    /**
     * Public and mutable, and replaced as a whole by loadConfig and by legacy migration; code that
     * keeps an old ConfigData reference keeps the old values.
     */
    public static ConfigData DATA = new ConfigData();

    /**
     * Root of the settings tree; each field maps to one section of the file with the same name
     * that renderConfig writes.
     */
    public static class ConfigData {
        public int configVersion = CONFIG_VERSION;
        public CurrencySettings currency = new CurrencySettings();
        public OrderSettings order = new OrderSettings();
        public ReceiptSettings receipt = new ReceiptSettings();
        public LedgerSettings ledger = new LedgerSettings();
        public ShopSettings shop = new ShopSettings();
        public LimitsSettings limits = new LimitsSettings();
        public FormattingSettings formatting = new FormattingSettings();
        public StorageSettings storage = new StorageSettings();
        public DatabaseSettings database = new DatabaseSettings();

        /**
         * Repairs a tree in place so that nothing rendered or read later is null. It replaces null
         * sections, null strings, blank model IDs and file names, and non-positive counts and
         * timeouts with the same values the field initializers use. Empty names, lores and
         * database strings are kept as written.
         */
        public void normalize() {
            // An explicit 0 or negative version becomes CONFIG_VERSION here, so such a file is
            // treated as current rather than old.
            if (this.configVersion <= 0) {
                this.configVersion = CONFIG_VERSION;
            }

            if (this.currency == null) {
                this.currency = new CurrencySettings();
            }
            if (this.currency.name == null) {
                this.currency.name = "";
            }
            if (this.currency.lore == null) {
                this.currency.lore = "";
            }
            // Integer settings are only checked for being positive; any value of 1 or more is
            // kept, with no upper bound.
            if (this.currency.maxDisplayNameLength <= 0) {
                this.currency.maxDisplayNameLength = 32;
            }
            // Model IDs and the SQLite file name are also reset when blank, for example "  ",
            // unlike name and lore, where only null is replaced.
            if (this.currency.defaultItemModelId == null || this.currency.defaultItemModelId.isBlank()) {
                this.currency.defaultItemModelId = "dravoro:currency";
            }

            if (this.order == null) {
                this.order = new OrderSettings();
            }
            // Besides null, the exact legacy format, e.g. "<white>Order <gray>#<cyan>%s", is
            // rewritten to the closed-tag default, so old files are upgraded the next time they
            // are saved.
            if (this.order.nameFormat == null
                    || LEGACY_ORDER_NAME_FORMAT.equals(this.order.nameFormat)) {
                this.order.nameFormat = DEFAULT_ORDER_NAME_FORMAT;
            }
            if (this.order.lore == null) {
                this.order.lore = "<gray>Requires verification</gray>";
            }

            if (this.receipt == null) {
                this.receipt = new ReceiptSettings();
            }
            if (this.receipt.nameFormat == null
                    || LEGACY_RECEIPT_NAME_FORMAT.equals(this.receipt.nameFormat)) {
                this.receipt.nameFormat = DEFAULT_RECEIPT_NAME_FORMAT;
            }
            if (this.receipt.lore == null) {
                this.receipt.lore = "<gray>Transaction Record</gray>";
            }
            if (this.ledger == null) {
                this.ledger = new LedgerSettings();
            }
            if (this.ledger.defaultItemModelId == null || this.ledger.defaultItemModelId.isBlank()) {
                this.ledger.defaultItemModelId = "dravoro:ledger";
            }
            if (this.shop == null) {
                this.shop = new ShopSettings();
            }
            // Each shop limit falls back separately, so maxShopsPerPlayer 0 becomes 30 while a
            // valid maxProductsPerShop of 4 stays 4.
            if (this.shop.maxShopsPerPlayer <= 0) {
                this.shop.maxShopsPerPlayer = 30;
            }
            if (this.shop.maxProductsPerShop <= 0) {
                this.shop.maxProductsPerShop = 9;
            }
            if (this.shop.displayViewRange <= 0) {
                this.shop.displayViewRange = 2;
            }

            if (this.limits == null) {
                this.limits = new LimitsSettings();
            }
            // limits.maxAmount and receipt.copies have no lower-bound check here, so 0 or negative
            // values read from the file pass through unchanged.
            if (this.limits.maxCurrenciesPerPlayer <= 0) {
                this.limits.maxCurrenciesPerPlayer = 1;
            }

            if (this.formatting == null) {
                this.formatting = new FormattingSettings();
            }
            if (this.formatting.dateFormat == null) {
                this.formatting.dateFormat = "yyyy-MM-dd HH:mm:ss";
            }
            if (this.storage == null) {
                this.storage = new StorageSettings();
            }
            // Engine can be null only after Gson or direct assignment; the YAML parser never
            // stores null because parseStorageEngine keeps its fallback.
            if (this.storage.engine == null) {
                this.storage.engine = StorageEngine.SQLITE;
            }
            if (this.storage.sqliteFile == null || this.storage.sqliteFile.isBlank()) {
                this.storage.sqliteFile = "dravoro.db";
            }
            if (this.storage.sqliteBusyTimeoutMs <= 0) {
                this.storage.sqliteBusyTimeoutMs = 10000;
            }
            if (this.database == null) {
                this.database = new DatabaseSettings();
            }
            // Database strings are replaced only when null, so an empty host or password read from
            // the file stays empty.
            if (this.database.host == null) {
                this.database.host = "127.0.0.1";
            }
            if (this.database.name == null) {
                this.database.name = "dravoro";
            }
            if (this.database.schema == null) {
                this.database.schema = "public";
            }
            if (this.database.user == null) {
                this.database.user = "postgres";
            }
            if (this.database.password == null) {
                this.database.password = "change-me";
            }
            if (this.database.port <= 0) {
                this.database.port = 5432;
            }
            if (this.database.connectionTimeoutMs <= 0) {
                this.database.connectionTimeoutMs = 10000;
            }
            if (this.database.maximumPoolSize <= 0) {
                this.database.maximumPoolSize = 10;
            }
        }
    }

    /**
     * Field defaults in these settings classes repeat the literals in normalize; a key missing
     * from the file takes the initializer, while a null or non-positive value takes the normalize
     * literal, so both must change together.
     */
    public static class CurrencySettings {
        public String name = "";
        public String lore = "";
        public int maxDisplayNameLength = 32;
        public String defaultItemModelId = "dravoro:currency";
    }

    public static class OrderSettings {
        public String nameFormat = DEFAULT_ORDER_NAME_FORMAT;
        public String lore = "<gray>Requires verification</gray>";
    }

    public static class ReceiptSettings {
        public String nameFormat = DEFAULT_RECEIPT_NAME_FORMAT;
        public String lore = "<gray>Transaction Record</gray>";
        /**
         * Not checked by normalize; any integer the file holds is used as is.
         */
        public int copies = 2;
    }

    public static class LedgerSettings {
        public String defaultItemModelId = "dravoro:ledger";
    }

    public static class ShopSettings {
        public int maxShopsPerPlayer = 30;
        public int maxProductsPerShop = 9;
        public int displayViewRange = 2;
        public boolean buyNotificationsEnabled = true;
        public boolean stockWarningsEnabled = true;
        public boolean blockPiston = true;
    }

    public static class LimitsSettings {
        /**
         * Not checked by normalize; a file value of 0 or below is kept.
         */
        public int maxAmount = 2304;
        public int maxCurrenciesPerPlayer = 1;
    }

    public static class FormattingSettings {
        public String dateFormat = "yyyy-MM-dd HH:mm:ss";
    }

    public static class StorageSettings {
        public StorageEngine engine = StorageEngine.SQLITE;
        public String sqliteFile = "dravoro.db";
        public int sqliteBusyTimeoutMs = 10000;
        /**
         * Read from either the storage or the database section of the file, but always written
         * back under storage.
         */
        public boolean migrateLegacyLedger = true;
    }

    /**
     * Rendered in full on every save, whichever storage engine is selected.
     */
    public static class DatabaseSettings {
        public String host = "127.0.0.1";
        public int port = 5432;
        public String name = "dravoro";
        public String schema = "public";
        public String user = "postgres";
        public String password = "change-me";
        public boolean ssl = false;
        public int connectionTimeoutMs = 10000;
        public int maximumPoolSize = 10;
    }

    private TreasuryConfig() {
    }

    /**
     * Entry point for (re)loading settings; it never throws, since I/O and runtime errors are
     * logged and DATA is left as far as it got.
     */
    public static void loadConfig() {
        // Defaults are installed first, so if reading the file throws, DATA still holds a
        // normalized tree rather than the previous or a partial one.
        DATA = new ConfigData();
        DATA.normalize();

        try {
            // Ensures the directory exists before any exists check or write below.
            Files.createDirectories(DravoRoPaths.getDataDirectory());

            if (Files.exists(CONFIG_FILE)) {
                DATA = readYamlConfig(CONFIG_FILE);

                // Rewriting stamps the current version and fills in keys the old file lacked,
                // since renderConfig writes every key.
                if (DATA.configVersion < CONFIG_VERSION) {
                    DATA.configVersion = CONFIG_VERSION;
                    saveConfig();
                }

                return;
            }

            // On a false return DATA may already hold the mapped legacy values (when only the YAML
            // write failed) or still the defaults (when parsing failed), and the saveConfig below
            // writes whichever it holds.
            if (migrateLegacyJsonConfig()) {
                return;
            }

            // Reached on first start with no YAML or legacy file, or after a failed migration; it
            // creates the YAML file from DATA.
            saveConfig();
        } catch (IOException | RuntimeException e) {
            // A readYamlConfig failure leaves the defaults from the top of this method in DATA.
            DravoRo.LOGGER.error("Failed to load config from {}", CONFIG_FILE, e);
        }
    }

    /**
     * Returns false only on an IOException; a RuntimeException from rendering or paths propagates
     * to the caller.
     */
    public static boolean saveConfig() {
        try {
            // Normalizing mutates the live DATA, so callers see the repaired values after a save,
            // and renderConfig never meets a null field.
            DATA.normalize();
            Files.createDirectories(DravoRoPaths.getDataDirectory());
            // CREATE plus TRUNCATE_EXISTING replaces the whole file, so any hand edits, comments
            // or unknown keys in it are lost on save.
            Files.writeString(
                    CONFIG_FILE,
                    renderConfig(DATA),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING
            );
            return true;
        } catch (IOException e) {
            DravoRo.LOGGER.error("Failed to save config to {}", CONFIG_FILE, e);
            return false;
        }
    }

    /**
     * Returns true only when the JSON file existed, parsed, was written out as YAML and then
     * deleted; every failure leaves the JSON file in place.
     */
    private static boolean migrateLegacyJsonConfig() {
        if (!Files.exists(LEGACY_CONFIG_FILE)) {
            return false;
        }

        try (Reader reader = Files.newBufferedReader(LEGACY_CONFIG_FILE, StandardCharsets.UTF_8)) {
            // Gson fills a LegacyConfigData instance, keeping its field initializers for keys
            // absent from the JSON; a null result is handled by fromLegacy.
            LegacyConfigData legacyData = GSON.fromJson(reader, LegacyConfigData.class);
            DATA = ConfigDataMapper.fromLegacy(legacyData);
            // The JSON file is deleted only after a successful YAML write, so the next start reads
            // the YAML file instead of migrating again.
            if (!saveConfig()) {
                return false;
            }
            // deleteIfExists does not fail if the file vanished in the meantime; an IOException
            // here lands in the catch below after YAML was already written.
            Files.deleteIfExists(LEGACY_CONFIG_FILE);
            DravoRo.LOGGER.info("Migrated legacy config from {} to {}", LEGACY_CONFIG_FILE, CONFIG_FILE);
            return true;
        } catch (IOException | RuntimeException e) {
            // The catch covers malformed JSON as well as I/O, so a corrupt legacy file is logged
            // instead of stopping the load.
            DravoRo.LOGGER.error("Failed to migrate legacy config from {}", LEGACY_CONFIG_FILE, e);
            return false;
        }
    }

    /**
     * Minimal line parser for the format renderConfig writes: top-level "section:" headers,
     * indented "key: value" lines, whole-line # comments, and a root config_version line. Nesting
     * depth is not checked; every indented line belongs to the last header seen.
     */
    private static ConfigData readYamlConfig(Path path) throws IOException {
        ConfigData loaded = new ConfigData();
        String currentSection = null;
        boolean sawStorageEngine = false;
        boolean sawExplicitConfigVersion = false;

        // Reads the whole file at once; readAllLines strips any line terminator, so files saved
        // with either \n or \r\n parse the same way.
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        for (int index = 0; index < lines.size(); index++) {
            String rawLine = lines.get(index);
            String trimmed = rawLine.trim();
            // Only whole-line comments are skipped; text after a value, as in "port: 5432 # x",
            // stays part of the value and then fails integer parsing.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }

            // Column 0 decides the line kind: unindented lines are headers or root keys, indented
            // lines are section entries.
            if (!Character.isWhitespace(rawLine.charAt(0))) {
                // An unindented line not ending in ':' is a root key-value; config_version is the
                // only root key accepted.
                if (!trimmed.endsWith(":")) {
                    int separatorIndex = trimmed.indexOf(':');
                    // No colon, or a colon in the first position as in ":5", makes the line
                    // unusable as a root key.
                    if (separatorIndex <= 0) {
                        logMalformedYamlLine(path, index + 1, rawLine);
                        continue;
                    }

                    String topLevelKey = normalizeKeyName(trimmed.substring(0, separatorIndex).trim());
                    // The root value goes through parseScalar, so config_version: '6' reads as 6
                    // too.
                    String rawValue = parseScalar(trimmed.substring(separatorIndex + 1).trim());
                    if ("config_version".equals(topLevelKey) || "configversion".equals(topLevelKey)) {
                        loaded.configVersion = parseInteger(rawValue, loaded.configVersion, path, index + 1, "root", topLevelKey);
                        sawExplicitConfigVersion = true;
                        continue;
                    }

                    // Any other root key-value, such as "storage: sqlite", is logged and skipped
                    // rather than treated as a section.
                    logMalformedYamlLine(path, index + 1, rawLine);
                    continue;
                }

                // Header text is mapped through aliases, so "Currencies:" and "db:" select the
                // currency and database sections.
                currentSection = normalizeSectionName(trimmed.substring(0, trimmed.length() - 1));
                continue;
            }

            // An indented line before the first header has no section to belong to.
            if (currentSection == null) {
                logMalformedYamlLine(path, index + 1, rawLine);
                continue;
            }

            // Splits at the first colon, so "default_item_model_id: dravoro:currency" yields that
            // key with value "dravoro:currency".
            int separatorIndex = trimmed.indexOf(':');
            // Unlike root lines, an indented line starting with ':' passes here with an empty key,
            // which applyConfigValue then logs as unknown.
            if (separatorIndex < 0) {
                logMalformedYamlLine(path, index + 1, rawLine);
                continue;
            }

            String key = normalizeKeyName(trimmed.substring(0, separatorIndex).trim());
            String rawValue = trimmed.substring(separatorIndex + 1).trim();
            // Tracked per file so the engine fallback below applies only when no engine line
            // appeared at all, even one with an invalid value.
            if ("storage".equals(currentSection) && "engine".equals(key)) {
                sawStorageEngine = true;
            }
            // Duplicate keys are applied in order, so the last valid value wins; an invalid later
            // value keeps the earlier one as its fallback.
            applyConfigValue(loaded, currentSection, key, parseScalar(rawValue), path, index + 1);
        }

        // normalize runs before the version fallback below. A missing version still holds the
        // default CONFIG_VERSION here, which normalize keeps, and the fallback then sets 1.
        loaded.normalize();
        // A file without config_version counts as version 1 even though normalize left
        // CONFIG_VERSION in place.
        if (!sawExplicitConfigVersion) {
            loaded.configVersion = 1;
        }
        // Example: an unversioned file with no engine line gets version 1, so engine becomes
        // POSTGRESQL; loadConfig then saves it as version 6 with that engine written explicitly,
        // so later loads keep it.
        if (!sawStorageEngine && loaded.configVersion < CONFIG_VERSION) {
            loaded.storage.engine = StorageEngine.POSTGRESQL;
        }
        return loaded;
    }

    /**
     * Stores one parsed value in the section it belongs to. Each key is accepted in snake_case and
     * in the collapsed lowercase form, e.g. max_amount or maxAmount (lowered to maxamount). Typed
     * values go through helpers that fall back to the field's current value.
     */
    private static void applyConfigValue(
            ConfigData loaded,
            String section,
            String key,
            String value,
            Path path,
            int lineNumber
    ) {
        // The section is already alias-mapped and lowercase; unknown names reach the default
        // branch.
        switch (section) {
            case "currency" -> {
                // String values are stored verbatim after unquoting, including empty strings;
                // normalize later fixes only null or blank where it checks.
                if ("name".equals(key)) {
                    loaded.currency.name = value;
                } else if ("lore".equals(key)) {
                    loaded.currency.lore = value;
                } else if ("max_display_name_length".equals(key) || "maxdisplaynamelength".equals(key)) {
                    loaded.currency.maxDisplayNameLength = parseInteger(value, loaded.currency.maxDisplayNameLength, path, lineNumber, section, key);
                } else if ("default_item_model_id".equals(key) || "defaultitemmodelid".equals(key)) {
                    loaded.currency.defaultItemModelId = value;
                } else {
                    logUnknownYamlKey(path, lineNumber, section, key);
                }
            }
            case "order" -> {
                if ("name_format".equals(key) || "nameformat".equals(key)) {
                    loaded.order.nameFormat = value;
                } else if ("lore".equals(key)) {
                    loaded.order.lore = value;
                } else {
                    logUnknownYamlKey(path, lineNumber, section, key);
                }
            }
            case "receipt" -> {
                if ("name_format".equals(key) || "nameformat".equals(key)) {
                    loaded.receipt.nameFormat = value;
                } else if ("lore".equals(key)) {
                    loaded.receipt.lore = value;
                } else if ("copies".equals(key)) {
                    loaded.receipt.copies = parseInteger(value, loaded.receipt.copies, path, lineNumber, section, key);
                } else {
                    logUnknownYamlKey(path, lineNumber, section, key);
                }
            }
            case "ledger" -> {
                if ("name_format".equals(key)
                        || "nameformat".equals(key)
                        || "lore".equals(key)
                        || "player_command_enabled".equals(key)
                        || "playercommandenabled".equals(key)) {
                    // Deprecated legacy ledger settings are intentionally ignored.
                } else if ("default_item_model_id".equals(key) || "defaultitemmodelid".equals(key)) {
                    loaded.ledger.defaultItemModelId = value;
                } else {
                    logUnknownYamlKey(path, lineNumber, section, key);
                }
            }
            case "shop" -> {
                if ("max_shops_per_player".equals(key) || "maxshopsperplayer".equals(key)) {
                    loaded.shop.maxShopsPerPlayer = parseInteger(value, loaded.shop.maxShopsPerPlayer, path, lineNumber, section, key);
                } else if ("max_products_per_shop".equals(key) || "maxproductspershop".equals(key)) {
                    loaded.shop.maxProductsPerShop = parseInteger(value, loaded.shop.maxProductsPerShop, path, lineNumber, section, key);
                } else if ("display_view_range".equals(key) || "displayviewrange".equals(key)) {
                    loaded.shop.displayViewRange = parseInteger(value, loaded.shop.displayViewRange, path, lineNumber, section, key);
                } else if ("buy_notifications_enabled".equals(key) || "buynotificationsenabled".equals(key)) {
                    loaded.shop.buyNotificationsEnabled = parseBoolean(value, loaded.shop.buyNotificationsEnabled, path, lineNumber, section, key);
                } else if ("stock_warnings_enabled".equals(key) || "stockwarningsenabled".equals(key)) {
                    loaded.shop.stockWarningsEnabled = parseBoolean(value, loaded.shop.stockWarningsEnabled, path, lineNumber, section, key);
                } else if ("block_piston".equals(key) || "blockpiston".equals(key)) {
                    loaded.shop.blockPiston = parseBoolean(value, loaded.shop.blockPiston, path, lineNumber, section, key);
                } else {
                    logUnknownYamlKey(path, lineNumber, section, key);
                }
            }
            case "limits" -> {
                if ("max_amount".equals(key) || "maxamount".equals(key)) {
                    loaded.limits.maxAmount = parseInteger(value, loaded.limits.maxAmount, path, lineNumber, section, key);
                } else if ("max_currencies_per_player".equals(key) || "maxcurrenciesperplayer".equals(key)) {
                    loaded.limits.maxCurrenciesPerPlayer = parseInteger(value, loaded.limits.maxCurrenciesPerPlayer, path, lineNumber, section, key);
                } else {
                    logUnknownYamlKey(path, lineNumber, section, key);
                }
            }
            case "formatting" -> {
                if ("date_format".equals(key) || "dateformat".equals(key)) {
                    loaded.formatting.dateFormat = value;
                } else {
                    logUnknownYamlKey(path, lineNumber, section, key);
                }
            }
            case "storage" -> {
                if ("engine".equals(key)) {
                    // parseStorageEngine receives the current engine as fallback, so an invalid
                    // value keeps SQLITE or an earlier valid engine line.
                    loaded.storage.engine = parseStorageEngine(value, loaded.storage.engine, path, lineNumber, section, key);
                } else if ("sqlite_file".equals(key) || "sqlitefile".equals(key)) {
                    loaded.storage.sqliteFile = value;
                } else if ("sqlite_busy_timeout_ms".equals(key) || "sqlitebusytimeoutms".equals(key)) {
                    loaded.storage.sqliteBusyTimeoutMs = parseInteger(value, loaded.storage.sqliteBusyTimeoutMs, path, lineNumber, section, key);
                } else if ("migrate_legacy_ledger".equals(key) || "migratelegacyledger".equals(key)) {
                    loaded.storage.migrateLegacyLedger = parseBoolean(value, loaded.storage.migrateLegacyLedger, path, lineNumber, section, key);
                } else {
                    logUnknownYamlKey(path, lineNumber, section, key);
                }
            }
            case "database" -> {
                if ("host".equals(key)) {
                    loaded.database.host = value;
                } else if ("port".equals(key)) {
                    loaded.database.port = parseInteger(value, loaded.database.port, path, lineNumber, section, key);
                } else if ("name".equals(key)) {
                    loaded.database.name = value;
                } else if ("schema".equals(key)) {
                    loaded.database.schema = value;
                } else if ("user".equals(key)) {
                    loaded.database.user = value;
                } else if ("password".equals(key)) {
                    loaded.database.password = value;
                } else if ("ssl".equals(key)) {
                    loaded.database.ssl = parseBoolean(value, loaded.database.ssl, path, lineNumber, section, key);
                } else if ("migrate_legacy_ledger".equals(key) || "migratelegacyledger".equals(key)) {
                    // Also accepted under database, but it sets the storage setting, and
                    // renderConfig writes it back under storage.
                    loaded.storage.migrateLegacyLedger = parseBoolean(value, loaded.storage.migrateLegacyLedger, path, lineNumber, section, key);
                } else if ("connection_timeout_ms".equals(key) || "connectiontimeoutms".equals(key)) {
                    loaded.database.connectionTimeoutMs = parseInteger(value, loaded.database.connectionTimeoutMs, path, lineNumber, section, key);
                } else if ("maximum_pool_size".equals(key) || "maximumpoolsize".equals(key)) {
                    loaded.database.maximumPoolSize = parseInteger(value, loaded.database.maximumPoolSize, path, lineNumber, section, key);
                } else {
                    logUnknownYamlKey(path, lineNumber, section, key);
                }
            }
            // An unknown section is logged once per indented line beneath it, not once per header.
            default -> DravoRo.LOGGER.warn(
                    "Ignoring unknown config section '{}' in {} at line {}",
                    section,
                    path,
                    lineNumber
            );
        }
    }

    /**
     * Integer.parseInt rejects decimals, spaces and values beyond int range, e.g. "1.5" or
     * "3000000000", which fall back to the current value with a warning.
     */
    private static int parseInteger(String value, int fallbackValue, Path path, int lineNumber, String section, String key) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            DravoRo.LOGGER.warn(
                    "Invalid integer for {}.{} in {} at line {}. Keeping {}.",
                    section,
                    key,
                    path,
                    lineNumber,
                    fallbackValue
            );
            // The fallback is the field's value at this point, the class default or an earlier
            // line's value, not a fixed constant.
            return fallbackValue;
        }
    }

    /**
     * Returns the engine matching the text when StorageEngine.fromConfigValue finds one, else logs
     * and keeps the fallback.
     */
    private static StorageEngine parseStorageEngine(String value, StorageEngine fallbackValue, Path path, int lineNumber, String section, String key) {
        StorageEngine parsed = StorageEngine.fromConfigValue(value);
        if (parsed != null) {
            return parsed;
        }
        // fallbackValue is never null on this path, because the engine field starts as SQLITE and
        // is only replaced by non-null parse results.
        DravoRo.LOGGER.warn(
                "Invalid storage engine for {}.{} in {} at line {}. Keeping {}.",
                section,
                key,
                path,
                lineNumber,
                fallbackValue.configValue()
        );
        return fallbackValue;
    }

    /**
     * Only true and false in any case are accepted; YAML spellings like yes, on or 1 are logged
     * and keep the fallback.
     */
    private static boolean parseBoolean(String value, boolean fallbackValue, Path path, int lineNumber, String section, String key) {
        // The explicit check is needed because Boolean.parseBoolean would quietly turn any other
        // text into false.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        DravoRo.LOGGER.warn(
                "Invalid boolean for {}.{} in {} at line {}. Keeping {}.",
                section,
                key,
                path,
                lineNumber,
                fallbackValue
        );
        return fallbackValue;
    }

    /**
     * Strips one level of quoting. Single-quoted text has doubled quotes collapsed, as YAML does:
     * 'it''s' becomes it's. Double-quoted text has a few backslash escapes undone. A lone or
     * unbalanced quote, such as 'abc, is returned raw with its quote.
     */
    private static String parseScalar(String rawValue) {
        if (rawValue.isEmpty()) {
            return "";
        }

        if (rawValue.length() >= 2 && rawValue.startsWith("'") && rawValue.endsWith("'")) {
            return rawValue.substring(1, rawValue.length() - 1).replace("''", "'");
        }

        if (rawValue.length() >= 2 && rawValue.startsWith("\"") && rawValue.endsWith("\"")) {
            return unescapeDoubleQuotedValue(rawValue.substring(1, rawValue.length() - 1));
        }

        // Unquoted values are returned as trimmed, with no escape or comment handling.
        return rawValue;
    }

    private static String unescapeDoubleQuotedValue(String value) {
        // One pass from the left, so an escaped backslash followed by n or t stays a backslash and
        // a letter.
        return Pattern.compile("\\\\([\"nt\\\\])").matcher(value).replaceAll(match -> Matcher.quoteReplacement(
                switch (match.group(1)) {
                    case "n" -> "\n";
                    case "t" -> "\t";
                    // quoteReplacement keeps a produced backslash from being read as an escape by
                    // replaceAll, so \\ yields one literal backslash.
                    default -> match.group(1);
                }));
    }

    /**
     * Warning only; the caller skips the line and keeps parsing.
     */
    private static void logMalformedYamlLine(Path path, int lineNumber, String rawLine) {
        DravoRo.LOGGER.warn(
                "Ignoring malformed config line in {} at line {}: {}",
                path,
                lineNumber,
                rawLine
        );
    }

    /**
     * Warning only; the key's value is discarded and the field keeps its current value.
     */
    private static void logUnknownYamlKey(Path path, int lineNumber, String section, String key) {
        DravoRo.LOGGER.warn(
                "Ignoring unknown config key '{}.{}' in {} at line {}",
                section,
                key,
                path,
                lineNumber
        );
    }

    /**
     * Builds the whole file from a fixed template, always listing every key, so keys missing from
     * an older file appear on the next save. Strings are single-quoted through yamlString; numbers
     * and booleans are written bare, in the forms parseInteger and parseBoolean accept.
     */
    private static String renderConfig(ConfigData data) {
        // The platform separator is only used for writing; readAllLines accepts any common line
        // ending on load.
        String lineSeparator = System.lineSeparator();
        // Keys and section names here must match those in applyConfigValue, or a saved value would
        // be reported as unknown on the next load and reset to its default.
        return String.join(
                lineSeparator,
                "# DravoRo configuration.",
                "# config_version is managed automatically to support future upgrades.",
                "config_version: " + data.configVersion,
                "# Strings used for names and lore support MiniMessage formatting.",
                "",
                "currency:",
                "  # Display name applied to minted currency items.",
                "  name: " + yamlString(data.currency.name),
                "  # Lore line shown on each minted currency item.",
                "  lore: " + yamlString(data.currency.lore),
                "  # Maximum number of characters allowed in a currency display name.",
                "  max_display_name_length: " + data.currency.maxDisplayNameLength,
                "  # Default item definition ID used when a currency has no server resource-pack override.",
                "  default_item_model_id: " + yamlString(data.currency.defaultItemModelId),
                "",
                "order:",
                "  # Item name template for issued orders. %s is replaced with the order ID.",
                "  name_format: " + yamlString(data.order.nameFormat),
                "  # Lore line shown on order items before they are processed.",
                "  lore: " + yamlString(data.order.lore),
                "",
                "receipt:",
                "  # Item name template for approved receipts. %s is replaced with the order ID.",
                "  name_format: " + yamlString(data.receipt.nameFormat),
                "  # Lore line shown on generated receipt items.",
                "  lore: " + yamlString(data.receipt.lore),
                "  # Number of receipt copies given after an order is processed.",
                "  copies: " + data.receipt.copies,
                "",
                "ledger:",
                "  # Default item definition ID used for physical ledgers.",
                "  default_item_model_id: " + yamlString(data.ledger.defaultItemModelId),
                "",
                "shop:",
                "  # Maximum number of shops each player may own.",
                "  max_shops_per_player: " + data.shop.maxShopsPerPlayer,
                "  # Maximum number of product stacks sold by one shop purchase.",
                "  max_products_per_shop: " + data.shop.maxProductsPerShop,
                "  # Visibility multiplier used by shop display entities.",
                "  display_view_range: " + data.shop.displayViewRange,
                "  # Default notification setting for newly created shops.",
                "  buy_notifications_enabled: " + data.shop.buyNotificationsEnabled,
                "  # Default stock warning setting for newly created shops.",
                "  stock_warnings_enabled: " + data.shop.stockWarningsEnabled,
                "  # Prevent pistons from moving shop blocks.",
                "  block_piston: " + data.shop.blockPiston,
                "",
                "limits:",
                "  # Maximum amount allowed in a single mint order.",
                "  max_amount: " + data.limits.maxAmount,
                "  # Number of currencies a player with dravoro.currency.create may register without the admin currency bypass.",
                "  max_currencies_per_player: " + data.limits.maxCurrenciesPerPlayer,
                "",
                "formatting:",
                "  # Java date-time pattern used by ledger and document summaries.",
                "  date_format: " + yamlString(data.formatting.dateFormat),
                "",
                "storage:",
                "  # Storage engine used by DravoRo.",
                "  engine: " + yamlString(data.storage.engine.configValue()),
                "  # SQLite file path, relative to config/dravoro/ unless absolute.",
                "  sqlite_file: " + yamlString(data.storage.sqliteFile),
                "  # SQLite busy timeout in milliseconds.",
                "  sqlite_busy_timeout_ms: " + data.storage.sqliteBusyTimeoutMs,
                "  # Migrates legacy ledger.json data into the active backend on startup once.",
                "  migrate_legacy_ledger: " + data.storage.migrateLegacyLedger,
                "",
                "database:",
                "  # PostgreSQL host name or IP address.",
                "  host: " + yamlString(data.database.host),
                "  # PostgreSQL TCP port.",
                "  port: " + data.database.port,
                "  # Database name used by DravoRo.",
                "  name: " + yamlString(data.database.name),
                "  # PostgreSQL schema used for DravoRo tables.",
                "  schema: " + yamlString(data.database.schema),
                "  # Database user with permission to create tables and indexes.",
                "  user: " + yamlString(data.database.user),
                "  # Database password for the configured user.",
                "  password: " + yamlString(data.database.password),
                "  # Enables PostgreSQL SSL mode 'require' when true.",
                "  ssl: " + data.database.ssl,
                "  # JDBC connection timeout in milliseconds.",
                "  connection_timeout_ms: " + data.database.connectionTimeoutMs,
                "  # Maximum PostgreSQL connections kept in the pool.",
                "  maximum_pool_size: " + data.database.maximumPoolSize,
                ""
        );
    }

    /**
     * Lowercases the header and maps singular, plural and short aliases to the canonical section
     * name used by applyConfigValue.
     */
    private static String normalizeSectionName(String section) {
        String normalized = section == null ? "" : section.trim().toLowerCase();
        return switch (normalized) {
            case "currency", "currencies" -> "currency";
            case "order", "orders" -> "order";
            case "receipt", "receipts" -> "receipt";
            case "ledger", "ledgers" -> "ledger";
            case "shop", "shops" -> "shop";
            case "limit", "limits" -> "limits";
            case "formatting", "format" -> "formatting";
            case "storage" -> "storage";
            case "database", "db", "postgres", "postgresql" -> "database";
            // Unknown names pass through lowercased, so each line beneath them triggers the
            // unknown-section warning.
            default -> normalized;
        };
    }

    /**
     * Lowercases and turns hyphens and spaces into underscores: "Max-Amount" and "max amount" both
     * become max_amount, while "maxAmount" becomes maxamount, the collapsed form.
     */
    private static String normalizeKeyName(String key) {
        return key == null ? "" : key.trim().toLowerCase().replace("-", "_").replace(" ", "_");
    }

    /**
     * Always emits single quotes and doubles inner quotes, the inverse of parseScalar's
     * single-quote branch: it's becomes 'it''s', and null becomes ''.
     */
    private static String yamlString(String value) {
        String safeValue = value == null ? "" : value;
        return "'" + safeValue.replace("'", "''") + "'";
    }

    /**
     * Copies the nine settings the legacy JSON held into a fresh ConfigData; every other section
     * keeps its class defaults, including storage.engine as SQLITE.
     */
    private static final class ConfigDataMapper {
        private static ConfigData fromLegacy(LegacyConfigData legacy) {
            ConfigData config = new ConfigData();
            // A null legacy object, as Gson gives for empty input, yields a plain default tree.
            if (legacy == null) {
                return config;
            }

            config.currency.name = legacy.currencyName;
            config.currency.lore = legacy.currencyLore;
            config.order.nameFormat = legacy.orderNameFormat;
            config.order.lore = legacy.orderLore;
            config.receipt.nameFormat = legacy.receiptNameFormat;
            config.receipt.lore = legacy.receiptLore;
            config.receipt.copies = legacy.receiptCopies;
            config.limits.maxAmount = legacy.maxAmount;
            config.formatting.dateFormat = legacy.dateFormat;
            // Normalizing repairs nulls from explicit JSON nulls and upgrades the exact legacy
            // name formats to the closed-tag defaults.
            config.normalize();
            return config;
        }
    }

    /**
     * Flat shape of the legacy JSON file; field names must match its JSON keys for Gson to fill
     * them.
     */
    private static final class LegacyConfigData {
        private String currencyName = "";
        private String currencyLore = "";
        private String orderNameFormat = DEFAULT_ORDER_NAME_FORMAT;
        private String orderLore = "<gray>Requires verification</gray>";
        private String receiptNameFormat = DEFAULT_RECEIPT_NAME_FORMAT;
        private String receiptLore = "<gray>Transaction Record</gray>";
        private int maxAmount = 2304;
        private int receiptCopies = 2;
        private String dateFormat = "yyyy-MM-dd HH:mm:ss";
    }
}
