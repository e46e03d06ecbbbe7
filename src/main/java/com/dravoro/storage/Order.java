/*
 * Holds one order against a currency, either a mint or a demand redemption: recipient, issuer,
 * description, amount, timing and status, plus the executing officer and time. New orders start
 * PENDING, and normalize() fills defaults on loaded records. The nested OrderType and OrderStatus
 * map both current and older stored strings to constants. OrderStatus also offers a per-constant
 * matchesStoredValue, which fromStoredValue reuses.
 */
package com.dravoro.storage;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Order {
    public String orderId;
    public UUID recipientUuid;
    public String recipientName;
    public UUID issuerUuid;
    public String issuerName;
    public String description;
    public int amount;
    public String currencyId;
    public OrderType orderType;
    public long issueTimestamp;
    public long delayDurationMillis;
    public OrderStatus status;
    public UUID mintingOfficerUuid;
    public String mintingOfficerName;
    public long executionTimestamp;

    public Order() {
    }

    /**
     * Status is always set to PENDING here. The officer fields and executionTimestamp keep their
     * default values.
     */
    public Order(String orderId, UUID recipientUuid, String recipientName, UUID issuerUuid, String issuerName, String description, int amount, String currencyId, OrderType orderType, long issueTimestamp, long delayDurationMillis) {
        this.orderId = orderId;
        this.recipientUuid = recipientUuid;
        this.recipientName = recipientName;
        this.issuerUuid = issuerUuid;
        this.issuerName = issuerName;
        this.description = description;
        this.amount = amount;
        this.currencyId = currencyId;
        this.orderType = orderType;
        this.issueTimestamp = issueTimestamp;
        this.delayDurationMillis = delayDurationMillis;
        this.status = OrderStatus.PENDING;
    }

    /**
     * Only orderId is trimmed; the names and description only have null replaced with "". A
     * missing type becomes MINT and a missing status becomes PENDING. Negative amount and
     * timestamps are clamped to 0. mintingOfficerUuid is left as it is.
     */
    public void normalize() {
        this.orderId = this.orderId == null ? "" : this.orderId.trim();
        this.recipientName = this.recipientName == null ? "" : this.recipientName;
        this.issuerName = this.issuerName == null ? "" : this.issuerName;
        this.description = this.description == null ? "" : this.description;
        this.mintingOfficerName = this.mintingOfficerName == null ? "" : this.mintingOfficerName;
        this.currencyId = CurrencyDefinition.normalizeCurrencyId(this.currencyId);
        if (this.amount < 0) {
            this.amount = 0;
        }
        if (this.orderType == null) {
            this.orderType = OrderType.MINT;
        }
        if (this.issueTimestamp < 0L) {
            this.issueTimestamp = 0L;
        }
        if (this.delayDurationMillis < 0L) {
            this.delayDurationMillis = 0L;
        }
        if (this.executionTimestamp < 0L) {
            this.executionTimestamp = 0L;
        }
        if (this.status == null) {
            this.status = OrderStatus.PENDING;
        }
    }

    public enum OrderType {
        MINT("mint", "issue", "issuance"),
        DEMAND_REDEMPTION("demand_redemption", "redemption", "redeem");

        private final String storageValue;
        private final List<String> legacyValues;

        OrderType(String storageValue, String... legacyValues) {
            this.storageValue = storageValue;
            this.legacyValues = List.of(legacyValues);
        }

        public String storageValue() {
            return this.storageValue;
        }

        /**
         * Matches the trimmed, lower-cased input against the storage value, the name or an older
         * alias. For example, "Redeem" gives DEMAND_REDEMPTION; blank or unknown input gives null.
         */
        public static OrderType fromStoredValue(String rawValue) {
            if (rawValue == null || rawValue.isBlank()) {
                return null;
            }

            String normalized = rawValue.trim().toLowerCase(Locale.ROOT);
            for (OrderType orderType : values()) {
                if (orderType.storageValue.equals(normalized) || orderType.name().equalsIgnoreCase(normalized)) {
                    return orderType;
                }
                for (String legacyValue : orderType.legacyValues) {
                    if (legacyValue.equals(normalized)) {
                        return orderType;
                    }
                }
            }

            return null;
        }
    }

    public enum OrderStatus {
        PENDING("pending", "issued", "open"),
        APPROVED("approved", "complete", "completed", "executed", "minted"),
        CANCELLED("cancelled", "canceled", "rejected", "void");

        private final String storageValue;
        private final List<String> legacyValues;

        OrderStatus(String storageValue, String... legacyValues) {
            this.storageValue = storageValue;
            this.legacyValues = List.of(legacyValues);
        }

        public String storageValue() {
            return this.storageValue;
        }

        /**
         * Returns only the aliases. matchesStoredValue also accepts storageValue and the constant
         * name.
         */
        public List<String> legacyValues() {
            return this.legacyValues;
        }

        /**
         * Accepts any casing and surrounding spaces. For example, " Completed" matches APPROVED
         * and "void" matches CANCELLED.
         */
        public boolean matchesStoredValue(String rawValue) {
            if (rawValue == null || rawValue.isBlank()) {
                return false;
            }

            String normalized = rawValue.trim().toLowerCase(Locale.ROOT);
            if (this.storageValue.equals(normalized) || this.name().equalsIgnoreCase(normalized)) {
                return true;
            }

            for (String legacyValue : this.legacyValues) {
                if (legacyValue.equals(normalized)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Tries PENDING, APPROVED and CANCELLED in that order. Null or blank input fails every
         * match and gives null.
         */
        public static OrderStatus fromStoredValue(String rawValue) {
            for (OrderStatus status : values()) {
                if (status.matchesStoredValue(rawValue)) {
                    return status;
                }
            }
            return null;
        }
    }
}
