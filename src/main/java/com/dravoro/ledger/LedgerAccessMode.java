/*
 * Two ways to access a ledger, each with a lowercase text id. fromId matches ids ignoring case, so
 * "Physical_Ledger" gives PHYSICAL_LEDGER, while null or unknown text such as "physical" gives
 * FULL_HISTORY.
 */
package com.dravoro.ledger;

public enum LedgerAccessMode {
    FULL_HISTORY("full_history"),
    PHYSICAL_LEDGER("physical_ledger");

    private final String id;

    LedgerAccessMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static LedgerAccessMode fromId(String id) {
        if (id == null) {
            return FULL_HISTORY;
        }
        for (LedgerAccessMode value : values()) {
            if (value.id.equalsIgnoreCase(id)) {
                return value;
            }
        }
        return FULL_HISTORY;
    }
}
