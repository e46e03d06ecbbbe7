/*
 * Loads a JSON map from currency ids to item model ids into a static in-memory snapshot, and
 * writes a file holding an empty "currencyModels" object when none exists yet. load must run
 * before lookups return anything; until then, and after any read or parse failure, the snapshot is
 * empty, so getItemModelId yields "". readMappings accepts either a top-level object or one nested
 * under "currencyModels". It normalizes keys through CurrencyDefinition and keeps only primitive,
 * non-blank values.
 */
package com.dravoro.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dravoro.DravoRo;
import com.dravoro.DravoRoPaths;
import com.dravoro.storage.CurrencyDefinition;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CurrencyModelsConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_FILE = DravoRoPaths.getCurrencyModelsFile();

    /**
     * Volatile so that load swaps in a whole new map reference that other threads see at once;
     * readers never see a half-built map because each snapshot is fully built first and then
     * wrapped as unmodifiable.
     */
    private static volatile Map<String, String> mappings = Map.of();

    private CurrencyModelsConfig() {
    }

    public static void load() {
        try {
            Files.createDirectories(DravoRoPaths.getDataDirectory());
            if (!Files.exists(CONFIG_FILE)) {
                saveDefault();
            }
            // The snapshot is replaced only after the whole file has been read, so a parse error
            // leaves this assignment unexecuted and falls to the catch below.
            mappings = Collections.unmodifiableMap(readMappings(CONFIG_FILE));
        } catch (IOException | RuntimeException exception) {
            // Any failure clears the mappings rather than keeping the previous snapshot, so a
            // broken file makes every lookup return "".
            mappings = Map.of();
            DravoRo.LOGGER.error("Failed to load currency model mappings from {}", CONFIG_FILE, exception);
        }
    }

    public static String getItemModelId(String currencyId) {
        if (currencyId == null || currencyId.isBlank()) {
            return "";
        }
        // The key is normalized the same way readMappings normalized the file's keys, so a lookup
        // matches whichever spelling the file used.
        return mappings.getOrDefault(CurrencyDefinition.normalizeCurrencyId(currencyId), "");
    }

    public static Map<String, String> mappings() {
        return mappings;
    }

    private static Map<String, String> readMappings(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement root = GSON.fromJson(reader, JsonElement.class);
            if (root == null || root.isJsonNull()) {
                return Map.of();
            }

            // A root that is an array or a primitive becomes an empty object, which produces an
            // empty map instead of an exception.
            JsonObject mappingObject = root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
            // Both {"currencyModels": {"gold": "m"}} and {"gold": "m"} give the same single entry;
            // a "currencyModels" key whose value is not an object is treated as an ordinary entry
            // and skipped below.
            if (mappingObject.has("currencyModels") && mappingObject.get("currencyModels").isJsonObject()) {
                mappingObject = mappingObject.getAsJsonObject("currencyModels");
            }

            LinkedHashMap<String, String> loadedMappings = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : mappingObject.entrySet()) {
                // Objects, arrays and JSON null are skipped; numbers and booleans pass and are
                // read as their string form.
                if (!entry.getValue().isJsonPrimitive()) {
                    continue;
                }

                String currencyId = CurrencyDefinition.normalizeCurrencyId(entry.getKey());
                String itemModelId = entry.getValue().getAsString();
                // Entries with a blank normalized id or a blank value are dropped. If two file
                // keys normalize to the same id, the later value replaces the earlier one.
                if (!currencyId.isBlank() && itemModelId != null && !itemModelId.isBlank()) {
                    loadedMappings.put(currencyId, itemModelId.trim());
                }
            }
            return loadedMappings;
        }
    }

    private static void saveDefault() throws IOException {
        JsonObject root = new JsonObject();
        root.add("currencyModels", new JsonObject());
        Files.writeString(
                CONFIG_FILE,
                GSON.toJson(root),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
        );
    }
}
