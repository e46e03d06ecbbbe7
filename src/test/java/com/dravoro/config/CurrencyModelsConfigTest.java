/*
 * Writes a currency-models JSON file and loads it. It checks that currency ids are trimmed and
 * upper-cased, that model ids are trimmed, and that a lookup by a lower-case id finds the
 * normalized entry.
 */
package com.dravoro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravoro.DravoRoPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CurrencyModelsConfigTest {
    @Test
    void readsModelOverridesWithNormalizedCurrencyIds() throws IOException {
        Files.createDirectories(DravoRoPaths.getDataDirectory());
        Files.writeString(DravoRoPaths.getCurrencyModelsFile(), """
                {"currencyModels": {" gld ": "mymod:gold_coin", "Irn": " mymod:iron_coin "}}
                """);

        CurrencyModelsConfig.load();

        // The keys " gld " and "Irn" become GLD and IRN, and the padded model id loses its spaces.
        assertEquals(Map.of("GLD", "mymod:gold_coin", "IRN", "mymod:iron_coin"), CurrencyModelsConfig.mappings());
        assertEquals("mymod:gold_coin", CurrencyModelsConfig.getItemModelId("gld"));
    }
}
