/*
 * Types /treasury subcommands at the host and checks their chat replies and the stored currency
 * and order state. Every test starts from the same setup: two players, alice made an operator, one
 * demand-backed currency ABC and one diamond-backed currency DIA. The tests cover currency
 * creation, order issue and processing, policy changes, ownership transfer, minting against
 * backing items, officer grants, and the failure line each handler sends to a console source. The
 * helper reads order ids back out of "Order … issued" replies so later commands can name them.
 */
package com.dravoro.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.HostTest;
import com.dravoro.HostTestSupport;
import com.dravoro.storage.CurrencyDefinition;
import com.dravoro.storage.CurrencyPermission;
import com.dravoro.storage.Order;
import com.dravoro.storage.OrderManager;

import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /treasury commands joined for issue 8, typed at the console: alice (op 4) owns ABC (demand) and DIA (diamonds). */
class MintCommandTest extends HostTest {
    /**
     * Keeps the setup output so one test can check the registration replies without creating the
     * currencies again.
     */
    private List<String> setup;

    @BeforeEach
    void start() {
        setup = HostTestSupport.run(host, "join bob", "join alice", "op alice 4",
                "/treasury currency create demand ABC \"Abc Coin\"",
                "/treasury currency create resource DIA \"Diamond Coin\" \"minecraft:diamond\" 1");
    }

    /** Runs the lines and returns the ids of the orders they issued, in order. */
    private List<String> issue(String... lines) {
        // Joins all output lines so one matcher scans every reply, and returns the ids in the
        // order they were issued.
        Matcher m = Pattern.compile("Order (\\w+) issued").matcher(String.join("\n", HostTestSupport.run(host, lines)));
        return m.results().map(r -> r.group(1)).toList();
    }

    @Test
    void createsDemandAndResourceCurrencies() {
        assertTrue(setup.contains("alice: Registered currency Abc Coin (ABC)."), setup::toString);
        assertTrue(setup.contains("alice: Registered currency Diamond Coin (DIA)."), setup::toString);
        CurrencyDefinition dia = OrderManager.getInstance().getCurrency("DIA");
        assertEquals(CurrencyDefinition.BackingType.RESOURCE, dia.backingType);
        assertEquals("minecraft:diamond", dia.backingItemId);
        assertEquals(1, dia.backingAmountPerUnit);
        assertEquals(CurrencyDefinition.BackingType.DEMAND, OrderManager.getInstance().getCurrency("ABC").backingType);
    }

    @Test
    void orderCreateIssuesDelayedOrderToSecondPlayer() {
        List<String> out = HostTestSupport.run(host, "/treasury order create ABC bob 5 \"pay\" 1h", "inv");
        // The first reply line must match the whole pattern, which also captures the new order's
        // id.
        Matcher m = Pattern.compile("alice: Order (\\w+) issued for 5 Abc Coin\\.").matcher(out.getFirst());
        assertTrue(m.matches(), out::toString);
        Order order = OrderManager.getInstance().getOrder(m.group(1));
        assertEquals("bob", order.recipientName);
        assertEquals("pay", order.description);
        // "1h" is kept as 60 × 60 × 1000 = 3,600,000 milliseconds.
        assertEquals(3_600_000L, order.delayDurationMillis);
        // Index 2 of the output is the first line of the "inv" dump: slot 0 holds the order item
        // tagged with the captured id.
        assertTrue(out.get(2).startsWith("0: dravoro:order x1 {dravoro:order_id=\"" + m.group(1) + "\""), out::toString);
    }

    @Test
    void orderProcessApprovesAndCancelsHeldOrdersAndRefusesOtherStatus() {
        List<String> ids = issue("/treasury order create ABC bob 5 \"a\"", "/treasury order create ABC bob 7 \"b\"");
        // Slot 0 is held before the first order is processed and slot 1 before the second. The
        // status word is accepted as "approve" and as "Cancel" but refused as "maybe".
        List<String> out = HostTestSupport.run(host, "suggest treasury order process ", "hold 0",
                "/treasury order process " + ids.get(0) + " maybe",
                "/treasury order process " + ids.get(0) + " approve",
                "hold 1", "/treasury order process " + ids.get(1) + " Cancel",
                "suggest treasury order process ");
        // Suggestions list the ids sorted, not in issue order. Once both orders are processed, the
        // suggestion list is empty.
        assertEquals(List.of("suggestions: " + String.join(", ", ids.stream().sorted().toList()),
                "alice: Status must be Approve or Cancel.",
                "alice: Mint order " + ids.get(0) + " was processed as APPROVED.",
                "alice: Mint order " + ids.get(1) + " was processed as CANCELLED.",
                "suggestions: "), out);
        assertEquals(Order.OrderStatus.APPROVED, OrderManager.getInstance().getOrder(ids.get(0)).status);
        assertEquals(Order.OrderStatus.CANCELLED, OrderManager.getInstance().getOrder(ids.get(1)).status);
    }

    @Test
    void transferAndPolicyChangeTheCurrency() {
        // The policy flags are given in the order redeem, then mint. Transfer hands DIA to bob and
        // notifies both players.
        List<String> out = HostTestSupport.run(host, "/treasury currency policy DIA true false",
                "/treasury currency transfer DIA bob");
        assertTrue(out.contains("alice: Updated settings for Diamond Coin (DIA)."), out::toString);
        assertTrue(out.contains("alice: Transferred ownership of Diamond Coin (DIA) to bob."), out::toString);
        assertTrue(out.contains("bob: alice transferred ownership of Diamond Coin (DIA) to you."), out::toString);
        CurrencyDefinition dia = OrderManager.getInstance().getCurrency("DIA");
        // Ownership is kept as the creator name, so after the transfer bob counts as DIA's
        // creator.
        assertEquals("bob", dia.creatorName);
        assertTrue(dia.holderRedeemEnabled);
        assertFalse(dia.holderMintEnabled);
    }

    @Test
    void mintTakesBackingItemsAndGivesCurrency() {
        // DIA is backed at 1 diamond per unit, so minting 3 takes 3 of the 10 diamonds: 7 stay in
        // slot 0 and 3 coins go to slot 1.
        List<String> out = HostTestSupport.run(host, "give minecraft:diamond 10", "/treasury mint DIA 3 \"note\"", "inv");
        assertTrue(out.contains("alice: Minted 3 Diamond Coin by depositing 3 Diamond."), out::toString);
        assertTrue(out.contains("0: minecraft:diamond x7"), out::toString);
        assertTrue(out.stream().anyMatch(line -> line.startsWith("1: dravoro:currency x3 {dravoro:currency_id=\"DIA\"")), out::toString);
        // Minting also records an order under DIA, and its description is the quoted note.
        assertEquals("note", OrderManager.getInstance().listOrdersNewestFirst("DIA").getFirst().description);
    }

    @Test
    void optionalDelayAndDescriptionMayBeLeftOut() {
        // The give line issues no order, so only the ABC order id is returned.
        List<String> ids = issue("/treasury order create ABC bob 5 \"pay\"", "give minecraft:diamond 2");
        assertEquals(0L, OrderManager.getInstance().getOrder(ids.getFirst()).delayDurationMillis);
        List<String> out = HostTestSupport.run(host, "/treasury mint DIA 2");
        assertEquals(List.of("alice: Minted 2 Diamond Coin by depositing 2 Diamond."), out);
        // A mint without a description stores the empty string, not null.
        assertEquals("", OrderManager.getInstance().listOrdersNewestFirst("DIA").getFirst().description);
    }

    @Test
    void officerGrantListRevokeAndClear() {
        // The short name "execute" grants EXECUTE_ORDERS; "bogus" is refused; revoking
        // issue_orders leaves only execute_orders on bob.
        List<String> out = HostTestSupport.run(host, "/treasury officer grant DIA bob issue_orders",
                "/treasury officer grant DIA bob execute", "/treasury officer grant DIA bob bogus",
                "/treasury officer revoke DIA bob issue_orders", "/treasury officer list DIA");
        assertTrue(out.contains("alice: Granted issue_orders for bob on Diamond Coin."), out::toString);
        assertTrue(out.contains("alice: Unknown currency permission."), out::toString);
        assertTrue(out.contains("alice: Revoked issue_orders for bob on Diamond Coin."), out::toString);
        assertEquals(EnumSet.of(CurrencyPermission.EXECUTE_ORDERS), OrderManager.getInstance()
                .getCurrencyOfficerGrant("DIA", host.server().getPlayerList().getPlayerByName("bob").getUUID()).permissions);
        // The list reply is a header line followed by one "- name: permissions" line per officer.
        assertTrue(String.join("\n", out).endsWith("alice: Officer permissions for Diamond Coin:\n- bob: execute_orders"), out::toString);

        // Clear removes all of bob's permissions, so the next list reports no officers at all.
        out = HostTestSupport.run(host, "/treasury officer clear DIA bob", "/treasury officer list DIA");
        assertEquals(List.of("alice: Cleared officer permissions for bob on Diamond Coin.",
                "alice: No officers are configured for Diamond Coin."), out);
    }

    @Test
    void consoleSourceGetsEachHandlersFailureLine() {
        // Each console line runs a subcommand with the server as source. The test expects exactly
        // one failure line per command, in order.
        List<String> out = HostTestSupport.run(host,
                "console treasury currency create demand XYZ \"X\"",
                "console treasury currency create resource XYZ \"X\" \"minecraft:diamond\" 1",
                "console treasury order create ABC bob 5 \"pay\"",
                "console treasury order process ABCDEFGH approve",
                "console treasury currency transfer ABC bob",
                "console treasury currency policy ABC true true",
                "console treasury mint DIA 1",
                "console treasury officer grant DIA bob issue_orders",
                "console treasury officer revoke DIA bob bogus",
                "console treasury officer clear DIA bob",
                "console treasury officer list DIA");
        // Revoking "bogus" fails on parsing the permission, so it yields the same
        // unknown-permission reply as grant, not an internal-error line.
        assertEquals(List.of("Server: Internal error creating demand-backed currency.",
                "Server: Internal error creating resource-backed currency.",
                "Server: Detailed error occurred.",
                "Server: Internal error processing order.",
                "Server: Internal error transferring currency ownership.",
                "Server: Internal error updating currency policy.",
                "Server: Internal error minting from backing.",
                "Server: Internal error updating officer permissions.",
                "Server: Unknown currency permission.",
                "Server: Internal error clearing officer permissions.",
                "Server: Internal error listing officers."), out);
    }
}
