/*
 * Checks TreasuryBackingRatioInput against a limit of 64: which texts count as a valid ratio, and
 * how clamp rewrites numbers above the limit while leaving every other text unchanged.
 */
package com.dravoro.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TreasuryBackingRatioInputTest {
    @Test
    void ratioMustBeAPositiveWholeNumberWithinTheLimit() {
        assertTrue(TreasuryBackingRatioInput.isPositiveWithinLimit("64", 64));
        // parse drops the leading zeros, so "007" is read as 7, within 1..64.
        assertTrue(TreasuryBackingRatioInput.isPositiveWithinLimit("007", 64));
        assertFalse(TreasuryBackingRatioInput.isPositiveWithinLimit("65", 64));
        assertFalse(TreasuryBackingRatioInput.isPositiveWithinLimit("0", 64));
        assertFalse(TreasuryBackingRatioInput.isPositiveWithinLimit("", 64));
        // The "-" and "." characters are not digits, so signed and decimal text fail isNumber
        // before any parsing.
        assertFalse(TreasuryBackingRatioInput.isPositiveWithinLimit("-3", 64));
        assertFalse(TreasuryBackingRatioInput.isPositiveWithinLimit("1.5", 64));
        assertFalse(TreasuryBackingRatioInput.isPositiveWithinLimit("3", 0));
        // Twenty digits exceed the 18-digit cutoff, so parse returns Long.MAX_VALUE instead of
        // throwing. That is above 64, so the check is false here and clamp gives "64".
        assertFalse(TreasuryBackingRatioInput.isPositiveWithinLimit("99999999999999999999", 64));
    }

    @Test
    void clampHoldsNumbersAtTheLimitAndKeepsOtherText() {
        assertEquals("64", TreasuryBackingRatioInput.clamp("900", 64));
        assertEquals("64", TreasuryBackingRatioInput.clamp("99999999999999999999", 64));
        assertEquals("12", TreasuryBackingRatioInput.clamp("12", 64));
        assertEquals("", TreasuryBackingRatioInput.clamp("", 64));
        // A null text becomes an empty string, while empty and non-numeric text come back
        // unchanged.
        assertEquals("", TreasuryBackingRatioInput.clamp(null, 64));
        assertEquals("ab", TreasuryBackingRatioInput.clamp("ab", 64));
        assertEquals("900", TreasuryBackingRatioInput.clamp("900", 0));
    }
}
