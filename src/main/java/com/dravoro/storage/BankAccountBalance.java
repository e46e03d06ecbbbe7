/*
 * Holds one player's balance in one currency as public fields, filled either through the full
 * constructor or field by field. normalize() repairs values that were loaded or edited.
 */
package com.dravoro.storage;

import java.util.UUID;

public class BankAccountBalance {
    public UUID playerUuid;
    public String playerName;
    public String currencyId;
    public long balance;
    public long updatedAt;

    public BankAccountBalance() {
    }

    public BankAccountBalance(UUID playerUuid, String playerName, String currencyId, long balance, long updatedAt) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.currencyId = currencyId;
        this.balance = balance;
        this.updatedAt = updatedAt;
    }

    /**
     * A null name becomes "". The currency id goes through the shared CurrencyDefinition rule, so
     * a blank id becomes "treasury". A negative balance or timestamp is clamped to 0.
     */
    public void normalize() {
        playerName = playerName == null ? "" : playerName.trim();
        currencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        if (balance < 0L) {
            balance = 0L;
        }
        if (updatedAt < 0L) {
            updatedAt = 0L;
        }
    }
}
