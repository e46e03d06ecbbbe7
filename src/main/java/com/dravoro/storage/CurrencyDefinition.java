/*
 * Describes one currency: its id and name, its creator, its backing model, supply and reserve
 * figures, holder options and the active ledger instance. normalize() puts a loaded or edited
 * record into a consistent state. The static normalizeCurrencyId is also called by the balance,
 * grant and order classes, so currency ids compare the same way everywhere. The nested BackingType
 * reads stored strings forgivingly, including aliases.
 */
package com.dravoro.storage;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CurrencyDefinition {
    /**
     * Blank input and any casing of this id map to exactly this lowercase string. Every other id
     * is upper-cased.
     */
    public static final String LEGACY_CURRENCY_ID = "treasury";
    public static final int CURRENCY_ID_LENGTH = 3;

    public String currencyId;
    public String displayName;
    public UUID creatorUuid;
    public String creatorName;
    public BackingType backingType;
    public String backingItemId;
    public int backingAmountPerUnit;
    public long circulatingSupply;
    public long reserveBalance;
    public boolean holderRedeemEnabled;
    public boolean holderMintEnabled;
    public long generation;
    public String activeLedgerInstanceId;
    public long activeLedgerCreatedAt;
    public long createdAt;

    public CurrencyDefinition() {
    }

    public CurrencyDefinition(String currencyId, String displayName, UUID creatorUuid, String creatorName, BackingType backingType, String backingItemId, int backingAmountPerUnit, long circulatingSupply, long reserveBalance, boolean holderRedeemEnabled, boolean holderMintEnabled, long generation, String activeLedgerInstanceId, long activeLedgerCreatedAt, long createdAt) {
        this.currencyId = currencyId;
        this.displayName = displayName;
        this.creatorUuid = creatorUuid;
        this.creatorName = creatorName;
        this.backingType = backingType;
        this.backingItemId = backingItemId;
        this.backingAmountPerUnit = backingAmountPerUnit;
        this.circulatingSupply = circulatingSupply;
        this.reserveBalance = reserveBalance;
        this.holderRedeemEnabled = holderRedeemEnabled;
        this.holderMintEnabled = holderMintEnabled;
        this.generation = generation;
        this.activeLedgerInstanceId = activeLedgerInstanceId;
        this.activeLedgerCreatedAt = activeLedgerCreatedAt;
        this.createdAt = createdAt;
    }

    /**
     * The id is normalized first so the displayName fallback uses the canonical form. For example,
     * a null name with id " abc" becomes id "ABC" and name "ABC". backingType is set to its
     * default before the branch, so a null type also clears the backing fields.
     */
    public void normalize() {
        currencyId = normalizeCurrencyId(currencyId);
        displayName = displayName == null || displayName.isBlank() ? currencyId : displayName.trim();
        creatorName = creatorName == null ? "" : creatorName.trim();
        backingType = backingType == null ? BackingType.DEMAND : backingType;
        backingItemId = normalizeString(backingItemId);
        // A demand-backed currency keeps no backing item, per-unit amount, reserve or holder
        // redeem/mint flags. Settings left over from a resource-backed setup are dropped here.
        if (backingType == BackingType.DEMAND) {
            backingItemId = "";
            backingAmountPerUnit = 0;
            reserveBalance = 0L;
            holderRedeemEnabled = false;
            holderMintEnabled = false;
        } else {
            if (backingAmountPerUnit < 0) {
                backingAmountPerUnit = 0;
            }
            if (reserveBalance < 0L) {
                reserveBalance = 0L;
            }
        }
        // Supply, generation and createdAt are clamped on both branches; resource-backed amounts
        // are clamped only in the else branch.
        if (circulatingSupply < 0L) {
            circulatingSupply = 0L;
        }
        if (generation < 0L) {
            generation = 0L;
        }
        activeLedgerInstanceId = normalizeString(activeLedgerInstanceId);
        // The ledger id and its creation time are kept only as a pair. If either one is missing,
        // both are reset.
        if (activeLedgerInstanceId.isEmpty() || activeLedgerCreatedAt <= 0L) {
            activeLedgerInstanceId = "";
            activeLedgerCreatedAt = 0L;
        }
        if (createdAt < 0L) {
            createdAt = 0L;
        }
    }

    public boolean isResourceBacked() {
        return this.backingType == BackingType.RESOURCE;
    }

    /**
     * Multiplies supply by the per-unit backing amount. For example, 25 units at 4 per unit need a
     * reserve of 100. It returns 0 for demand-backed currencies, a per-unit amount of 0 or less,
     * or a supply of 0 or less.
     */
    public long requiredReserveForSupply(long supply) {
        if (!this.isResourceBacked() || this.backingAmountPerUnit <= 0 || supply <= 0L) {
            return 0L;
        }
        return supply * this.backingAmountPerUnit;
    }

    /**
     * For example, " gld " gives "GLD", "Treasury" gives "treasury", and null gives "treasury".
     */
    public static String normalizeCurrencyId(String rawValue) {
        String normalized = normalizeString(rawValue);
        if (normalized.isEmpty()) {
            return LEGACY_CURRENCY_ID;
        }
        if (LEGACY_CURRENCY_ID.equalsIgnoreCase(normalized)) {
            return LEGACY_CURRENCY_ID;
        }
        return normalized.toUpperCase(Locale.ROOT);
    }

    private static String normalizeString(String value) {
        return value == null ? "" : value.trim();
    }

    public enum BackingType {
        RESOURCE("resource", "resource_backed", "resource-backed"),
        DEMAND("demand", "demand_backed", "demand-backed", "obligation", "obligation_backed", "obligation-backed");

        private final String storageValue;
        private final List<String> acceptedValues;

        BackingType(String storageValue, String... acceptedValues) {
            this.storageValue = storageValue;
            this.acceptedValues = List.of(acceptedValues);
        }

        public String storageValue() {
            return this.storageValue;
        }

        /**
         * Compares the trimmed, lower-cased input with each constant's storage value, its name and
         * then its aliases. For example, "Obligation-Backed" gives DEMAND. Unknown or blank input
         * gives null rather than a default, so the caller chooses the fallback, as normalize()
         * does with DEMAND.
         */
        public static BackingType fromStoredValue(String rawValue) {
            if (rawValue == null || rawValue.isBlank()) {
                return null;
            }

            String normalized = rawValue.trim().toLowerCase(Locale.ROOT);
            for (BackingType backingType : values()) {
                if (backingType.storageValue.equals(normalized) || backingType.name().equalsIgnoreCase(normalized)) {
                    return backingType;
                }

                for (String acceptedValue : backingType.acceptedValues) {
                    if (acceptedValue.equals(normalized)) {
                        return backingType;
                    }
                }
            }
            return null;
        }
    }
}
