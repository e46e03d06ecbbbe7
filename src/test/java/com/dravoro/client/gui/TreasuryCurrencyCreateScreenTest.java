/*
 * Opens Create Currency as a level-2 operator and fills its numbered fields to create one
 * demand-backed and one resource-backed currency. Each case is checked through the stored
 * CurrencyDefinition.
 */
package com.dravoro.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.HostTest;
import com.dravoro.HostTestSupport;
import com.dravoro.storage.CurrencyDefinition;
import com.dravoro.storage.CurrencyDefinition.BackingType;
import com.dravoro.storage.OrderManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TreasuryCurrencyCreateScreenTest extends HostTest {
    @BeforeEach
    void openCreateScreen() {
        HostTestSupport.run(host, "join alice", "op alice 2", "/treasury", "click Create Currency");
    }

    @Test
    void demandBackedCurrencyIsCreatedOnceABadIdIsCorrected() {
        // "A1" fails the three-letter id rule. The other fields keep their text, so only field 3
        // is retyped before the second attempt.
        HostTestSupport.run(host, "type 3 A1", "type 4 Dee Money", "click Create Currency");
        assertTrue(host.run("screen").stream()
            .anyMatch(line -> line.startsWith("alice:   text Currency ID must be exactly 3 letters. Lowercase")));

        HostTestSupport.run(host, "type 3 DMD", "click Create Currency");
        CurrencyDefinition currency = OrderManager.getInstance().getCurrency("DMD");
        assertEquals(BackingType.DEMAND, currency.backingType);
        assertEquals("Dee Money", currency.displayName);
    }

    @Test
    void resourceBackedCurrencyTakesASuggestedAssetAndARatioHeldWithinItsLimit() {
        // Down then enter accepts a suggestion for "minecraft:gold", which fills field 5 with
        // minecraft:gold_ingot.
        HostTestSupport.run(host, "click Resource Backed", "type 3 ABC", "type 4 Alpha Bucks", "type 5 minecraft:gold", "key down",
            "key enter");
        assertTrue(host.run("screen").contains("alice:   [5] edit box \"minecraft:gold_ingot\" active"));
        host.run("type 5 minecraft:dia");
        // The inline suggestion holds only the missing tail "mond". Tab accepts it, giving
        // minecraft:diamond.
        assertTrue(host.run("screen").contains("alice:   [5] edit box \"minecraft:dia\" active focused suggestion \"mond\""));

        HostTestSupport.run(host, "key tab", "type 6 99999");
        // 99999 is clamped to the limit 2304 as it is typed. A ratio of 0 keeps its text but
        // disables the Create Currency button.
        assertTrue(host.run("screen").contains("alice:   [6] edit box \"2304\" active focused"));
        host.run("type 6 0");
        assertTrue(host.run("screen").contains("alice:   [7] button \"Create Currency\" inactive"));

        HostTestSupport.run(host, "type 6 8", "click Create Currency");
        CurrencyDefinition currency = OrderManager.getInstance().getCurrency("ABC");
        assertEquals(BackingType.RESOURCE, currency.backingType);
        assertEquals("minecraft:diamond", currency.backingItemId);
        // A ratio of 8, within the limit, is stored as backingAmountPerUnit together with the
        // accepted diamond asset.
        assertEquals(8, currency.backingAmountPerUnit);
    }
}
