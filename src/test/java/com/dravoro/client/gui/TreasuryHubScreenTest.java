/*
 * Drives the treasury hub's Mint Desk through scripted host input as alice, an operator who owns
 * the ABC currency. It checks that the recipient box suggests a completion and that an empty
 * amount is refused. It then checks that a valid form stores an order whose fields match the typed
 * boxes and puts the order document into the issuer's inventory. Both runs share the same host, so
 * screen state and focus carry over from one run to the next.
 */
package com.dravoro.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.HostTest;
import com.dravoro.HostTestSupport;
import com.dravoro.storage.Order;
import com.dravoro.storage.OrderManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class TreasuryHubScreenTest extends HostTest {
    @Test
    void mintDeskSuggestsRecipientAndIssuesOrderDocumentToIssuer() {
        List<String> typed = HostTestSupport.run(host, "join bob", "join alice", "op alice 2",
                "/treasury currency create demand ABC \"Abc Coin\"", "/treasury", "click Mint Desk", "type 1 b", "screen");
        assertTrue(typed.contains("alice: screen \"Pocket Treasury\" (TreasuryHubScreen)"), typed::toString);
        // After "b" is typed into box 1, the box shows "ob" as a suggestion, which is the rest of
        // the joined player name bob.
        assertTrue(typed.contains("alice:   [1] edit box \"b\" active focused suggestion \"ob\""), typed::toString);

        // Box 2 (amount) is still empty here, so issuing must fail and no order may be stored.
        List<String> empty = HostTestSupport.run(host, "key tab", "type 4 pay bob", "click Issue Order", "screen");
        assertTrue(empty.contains("alice:   text Amount must be a positive whole number."), empty::toString);
        assertTrue(OrderManager.getInstance().listOrdersNewestFirst().isEmpty());

        List<String> issued = HostTestSupport.run(host, "type 2 50", "type 3 5m", "click Issue Order", "inv");
        Order order = OrderManager.getInstance().listOrdersNewestFirst().getFirst();
        assertEquals("bob", order.recipientName);
        assertEquals(50, order.amount);
        assertEquals("pay bob", order.description);
        // The delay typed as "5m" is kept in milliseconds: 5 × 60 × 1000 = 300,000.
        assertEquals(300_000L, order.delayDurationMillis);
        // The document lands in inventory slot 0 of the acting issuer, alice, and carries the new
        // order's id.
        assertTrue(issued.stream().anyMatch(line -> line.startsWith("0: dravoro:order x1 {dravoro:order_id=\"" + order.orderId + "\"")),
                issued::toString);
    }
}
