/*
 * Lists the officer permissions for a currency, each with a stable storage string and a set of
 * accepted aliases. fromValue reads a single token forgivingly. parseStorage and toStorage convert
 * between an EnumSet and a comma-separated string, so a grant can be stored as one field.
 */
package com.dravoro.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public enum CurrencyPermission {
    MANAGE_OFFICERS("manage_officers", "manage_officer", "officer_admin", "officers_admin"),
    MANAGE_SETTINGS("manage_settings", "manage_setting", "settings", "currency_admin"),
    ISSUE_ORDERS("issue_orders", "issue", "issuer", "order"),
    EXECUTE_ORDERS("execute_orders", "execute", "mint", "approve"),
    VIEW_LEDGER("view_ledger", "ledger", "log"),
    MANAGE_RESERVES("manage_reserves", "reserve", "reserves"),
    REDEEM_TO_BACKING("redeem_to_backing", "redeem", "exchange_out", "backing_out"),
    MINT_FROM_BACKING("mint_from_backing", "mint_from_resource", "exchange_in", "backing_in");

    private final String storageValue;
    private final List<String> acceptedValues;

    CurrencyPermission(String storageValue, String... acceptedValues) {
        this.storageValue = storageValue;
        this.acceptedValues = List.of(acceptedValues);
    }

    public String storageValue() {
        return this.storageValue;
    }

    /**
     * The input is trimmed and lower-cased. Each constant's storage value, name and aliases are
     * checked before moving on, so the first match in declaration order wins. Note that "mint"
     * gives EXECUTE_ORDERS, not MINT_FROM_BACKING.
     */
    public static CurrencyPermission fromValue(String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return null;
        }

        String normalized = rawValue.trim().toLowerCase(Locale.ROOT);
        for (CurrencyPermission permission : values()) {
            if (permission.storageValue.equals(normalized) || permission.name().equalsIgnoreCase(normalized)) {
                return permission;
            }
            for (String acceptedValue : permission.acceptedValues) {
                if (acceptedValue.equals(normalized)) {
                    return permission;
                }
            }
        }

        return null;
    }

    public static EnumSet<CurrencyPermission> none() {
        return EnumSet.noneOf(CurrencyPermission.class);
    }

    /**
     * Splits on commas, and each token is trimmed inside fromValue. For example, "mint,
     * Ledger,bogus" gives EXECUTE_ORDERS and VIEW_LEDGER; the unknown token is dropped and
     * duplicates collapse in the set.
     */
    public static EnumSet<CurrencyPermission> parseStorage(String rawValue) {
        EnumSet<CurrencyPermission> permissions = none();
        if (rawValue == null || rawValue.isBlank()) {
            return permissions;
        }

        for (String token : rawValue.split(",")) {
            CurrencyPermission permission = fromValue(token);
            if (permission != null) {
                permissions.add(permission);
            }
        }
        return permissions;
    }

    /**
     * Writes storage values in the collection's iteration order and skips nulls; for an EnumSet
     * that order is declaration order. Null or empty input gives "", which parseStorage reads back
     * as an empty set.
     */
    public static String toStorage(Collection<CurrencyPermission> permissions) {
        if (permissions == null || permissions.isEmpty()) {
            return "";
        }

        ArrayList<String> values = new ArrayList<>();
        for (CurrencyPermission permission : permissions) {
            if (permission != null) {
                values.add(permission.storageValue);
            }
        }
        return String.join(",", values);
    }
}
