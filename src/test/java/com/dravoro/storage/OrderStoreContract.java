/*
 * Defines one test that any OrderStore must pass. A store writes a currency, an order, an officer
 * grant and a bank balance, then is closed. A second store from newStore opens the same data and
 * must read each item back, refuse a repeated order id and skip that id on import. Subclasses
 * supply newStore, and every store is opened before use and closed in a finally block.
 */
package com.dravoro.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravoro.gui.PlayerProfile;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * What every OrderStore keeps across a restart; each engine's test supplies a fresh store over
 * the same data.
 */
abstract class OrderStoreContract {
    static final UUID ALICE = playerUuid("Alice");
    static final UUID BOB = playerUuid("Bob");

    protected abstract OrderStore newStore();

    /**
     * Name-based UUIDs (MD5, version 3), so a given name yields the same id in every run.
     */
    static UUID playerUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static Order mintOrder(String orderId, long issuedAt) {
        return new Order(orderId, BOB, "Bob", ALICE, "Alice", "wages", 64, "GLD", Order.OrderType.MINT, issuedAt, 0L);
    }

    @Test
    void keepsDataAcrossReopenAndRefusesDuplicateOrderId() {
        // Epoch milliseconds do not fit a 32-bit column.
        long now = System.currentTimeMillis();
        OrderStore store = newStore();
        store.open();
        try {
            // Currency ids appear as gld in some calls and GLD in others, both here and in the
            // reads below, so every store must match them regardless of case.
            CurrencyDefinition gold = new CurrencyDefinition("gld", "Gold", ALICE, "Alice",
                    CurrencyDefinition.BackingType.DEMAND, "", 0, 0L, 0L, false, false, 0L, "", 0L, now);
            assertEquals(OrderStore.CreateCurrencyResult.INSERTED, store.addCurrency(gold, 1, false));
            assertEquals(OrderStore.AddOrderResult.INSERTED, store.addOrder(mintOrder("ORD-1", now)));
            // A grant that did not exist yet is still expected to report UPDATED.
            assertEquals(OrderStore.UpsertOfficerGrantResult.UPDATED, store.upsertCurrencyOfficerGrant(
                    new CurrencyOfficerGrant("GLD", BOB, "Bob", EnumSet.of(CurrencyPermission.ISSUE_ORDERS), now)));
            // Real argument order: player uuid, player name, currency id, amount.
            assertEquals(OrderStore.BankBalanceAdjustmentResult.UPDATED, store.depositBankBalance(BOB, "Bob", "gld", 25L));
        } finally {
            store.close();
        }

        OrderStore reopened = newStore();
        reopened.open();
        try {
            Order order = reopened.getOrder("ORD-1");
            // Comparing one list of strings reports every mismatched field at once; a fresh mint
            // order reads back as PENDING.
            assertEquals(List.of("Bob", "GLD", "64", Long.toString(now), "PENDING"), List.of(order.recipientName,
                    order.currencyId, Integer.toString(order.amount), Long.toString(order.issueTimestamp), order.status.name()));
            assertEquals(now, reopened.getCurrency("GLD").createdAt);
            assertEquals(EnumSet.of(CurrencyPermission.ISSUE_ORDERS), reopened.getCurrencyOfficerGrant("gld", BOB).permissions);
            assertEquals(25L, reopened.getBankBalance(BOB, "GLD"));
            // Alice and Bob are the only players the writes above name, and the list must hold
            // exactly them, in this order.
            assertEquals(List.of(new PlayerProfile("Alice", ALICE), new PlayerProfile("Bob", BOB)), reopened.listKnownPlayerProfiles());

            assertEquals(OrderStore.AddOrderResult.DUPLICATE_ID, reopened.addOrder(mintOrder("ORD-1", now)));
            // An import skips ids that already exist.
            assertEquals(0, reopened.importOrders(List.of(mintOrder("ORD-1", now))));
            assertEquals(1L, reopened.countOrders());
        } finally {
            reopened.close();
        }
    }
}
