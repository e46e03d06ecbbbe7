/*
 * Records which CurrencyPermission flags one player holds for one currency. The constructor and
 * normalize() both store a copy of the permission set, so later changes to the caller's set do not
 * reach the grant. A null or empty set becomes a fresh empty EnumSet, so hasPermission can check
 * membership directly.
 */
package com.dravoro.storage;

import java.util.EnumSet;
import java.util.UUID;

public class CurrencyOfficerGrant {
    public String currencyId;
    public UUID playerUuid;
    public String playerName;
    public EnumSet<CurrencyPermission> permissions;
    public long updatedAt;

    public CurrencyOfficerGrant() {
        this.permissions = CurrencyPermission.none();
    }

    public CurrencyOfficerGrant(String currencyId, UUID playerUuid, String playerName, EnumSet<CurrencyPermission> permissions, long updatedAt) {
        this.currencyId = currencyId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.permissions = copyPermissions(permissions);
        this.updatedAt = updatedAt;
    }

    /**
     * The id goes through the shared currency-id rule, so grants match balances and definitions.
     * Copying again here also replaces a null set left by direct field assignment.
     */
    public void normalize() {
        currencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        playerName = playerName == null ? "" : playerName.trim();
        permissions = copyPermissions(permissions);
        if (updatedAt < 0L) {
            updatedAt = 0L;
        }
    }

    /**
     * Returns false for a null permission instead of throwing.
     */
    public boolean hasPermission(CurrencyPermission permission) {
        return permission != null && permissions != null && permissions.contains(permission);
    }

    /**
     * Uses a new noneOf set for empty input because EnumSet.copyOf cannot find the element type of
     * an empty non-EnumSet collection; here the parameter is already an EnumSet.
     */
    private static EnumSet<CurrencyPermission> copyPermissions(EnumSet<CurrencyPermission> permissions) {
        return permissions == null || permissions.isEmpty()
                ? CurrencyPermission.none()
                : EnumSet.copyOf(permissions);
    }
}
