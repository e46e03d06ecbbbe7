/*
 * Issues two ABC mint orders to bob, the first with a 2s delay, and has alice use each order item
 * to open the document screen. Approve must stay inactive until the delay passes. Approve and
 * Decline each need a Confirm click. Approval must yield 50 currency and a receipt. The second
 * test checks formatDuration. Orders are listed newest first, so getFirst right after each create
 * returns the order just made.
 */
package com.dravoro.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.HostTest;
import com.dravoro.HostTestSupport;
import com.dravoro.service.TreasuryService;
import com.dravoro.storage.Order;
import com.dravoro.storage.OrderManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class TreasuryDocumentScreenTest extends HostTest {
    @Test
    void approveAfterDelayAndDeclineNeedConfirmAndTheHeldOrder() throws InterruptedException {
        HostTestSupport.run(host, "join bob", "join alice", "op alice 2", "/treasury currency create demand ABC \"Abc Coin\"",
                "/treasury order create ABC bob 50 \"pay bob\" 2s");
        Order delayed = OrderManager.getInstance().listOrdersNewestFirst().getFirst();
        HostTestSupport.run(host, "/treasury order create ABC bob 7 tip");
        Order plain = OrderManager.getInstance().listOrdersNewestFirst().getFirst();

        // Slot 0 holds the delayed order, whose delay has not yet passed.
        List<String> early = HostTestSupport.run(host, "hold 0", "useitem", "screen");
        assertTrue(early.contains("alice: screen \"Mint Order\" (TreasuryDocumentScreen)"), early::toString);
        assertTrue(early.contains("alice:   [0] button \"Approve\" inactive"), early::toString);

        // Waits until 50 ms after issueTimestamp + delayDurationMillis. The max with 0 keeps the
        // wait from being negative if the delay has already passed.
        Thread.sleep(Math.max(0L, delayed.issueTimestamp + delayed.delayDurationMillis + 50L - System.currentTimeMillis()));
        List<String> armed = HostTestSupport.run(host, "key tab", "click Approve", "screen");
        assertTrue(armed.contains("alice:   text Confirm approval?"), armed::toString);
        assertTrue(armed.contains("alice:   [1] button \"Back\" active"), armed::toString);
        // Back leaves the confirmation step without acting, so Approve is active again and the
        // order is still PENDING.
        assertTrue(HostTestSupport.run(host, "click Back", "screen").contains("alice:   [0] button \"Approve\" active"));
        assertEquals(Order.OrderStatus.PENDING, OrderManager.getInstance().getOrder(delayed.orderId).status);

        // After Confirm, slot 0 holds 50 ABC and a receipt item carrying the approved order's id
        // appears.
        List<String> approved = HostTestSupport.run(host, "click Approve", "click Confirm", "screen", "inv");
        assertEquals(Order.OrderStatus.APPROVED, OrderManager.getInstance().getOrder(delayed.orderId).status);
        assertTrue(approved.contains("alice: screen \"Treasury Receipt\" (TreasuryDocumentScreen)"), approved::toString);
        assertTrue(approved.stream().anyMatch(line -> line.startsWith("0: dravoro:currency x50 {dravoro:currency_id=\"ABC\"")), approved::toString);
        assertTrue(approved.stream().anyMatch(line -> line.contains("dravoro:receipt x1 {dravoro:order_id=\"" + delayed.orderId + "\"")),
                approved::toString);

        // Declining the plain order in slot 1 stores CANCELLED, while the screen labels it
        // DECLINED.
        List<String> declined = HostTestSupport.run(host, "hold 1", "useitem", "click Decline", "screen", "click Confirm", "screen");
        assertTrue(declined.contains("alice:   text Confirm decline?"), declined::toString);
        assertTrue(declined.contains("alice:   text DECLINED"), declined::toString);
        assertEquals(Order.OrderStatus.CANCELLED, OrderManager.getInstance().getOrder(plain.orderId).status);
    }

    @Test
    void remainingTimeUnderASecondIsNotBlank() {
        // 400 ms shows as "0s", and 65 000 ms splits into "1m 5s".
        assertEquals("0s", TreasuryService.formatDuration(400L));
        assertEquals("1m 5s", TreasuryService.formatDuration(65_000L));
    }
}
