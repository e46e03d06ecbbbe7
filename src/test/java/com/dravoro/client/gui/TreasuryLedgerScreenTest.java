/*
 * Builds two orders for ABC, approves one and leaves one pending, then reads the ledger screen's
 * rows through host output. It checks the status filters, a case-insensitive search, the message
 * for a search with no match, and a row list rebuilt after re-initialising the screen. It also
 * opens one entry as a document and goes back to check that the chosen filter is still selected.
 * The helper reduces each screen dump to the order ids in its indexed widget rows.
 */
package com.dravoro.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.HostTest;
import com.dravoro.HostTestSupport;
import com.dravoro.storage.OrderManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class TreasuryLedgerScreenTest extends HostTest {
    /** The order ids of the ledger rows the screen lists after the given lines. */
    private List<String> rows(String... lines) {
        // Keeps only alice's indexed widget lines and pulls out the quoted text, so any other
        // output, including other players' lines, is ignored.
        return HostTestSupport.run(host, lines).stream()
                .filter(line -> line.matches("alice:   \\[\\d+] widget \".*"))
                .map(line -> line.replaceAll(".*widget \"(.*)\".*", "$1"))
                .toList();
    }

    @Test
    void filtersSearchAndOpeningAnEntryKeepTheFilter() {
        HostTestSupport.run(host, "join bob", "join alice", "op alice 2", "/treasury currency create demand ABC \"Abc Coin\"",
                "/treasury order create ABC bob 50 \"pay bob\"");
        // The ABC order to bob, read before the second order exists, so getFirst is this one.
        String approved = OrderManager.getInstance().listOrdersNewestFirst().getFirst().orderId;
        HostTestSupport.run(host, "/treasury order process " + approved + " Approve", "/treasury order create ABC alice 7 tip");
        // The tip order to alice stays pending and, being newer, is listed above the approved one.
        String pending = OrderManager.getInstance().listOrdersNewestFirst().getFirst().orderId;

        // Rows are newest first, so the pending order comes before the approved one.
        assertEquals(List.of(pending, approved), rows("/treasury", "click Mint Desk", "click Ledger", "screen"));
        // A resized window builds the rows anew.
        HostTestSupport.reinitScreen(host);
        assertEquals(List.of(pending, approved), rows("screen"));
        assertEquals(List.of(approved), rows("click Approved", "screen"));
        assertEquals(List.of(), rows("click Declined", "screen"));
        assertEquals(List.of(pending), rows("click Pending", "screen"));
        // The search "BoB" still finds the order for bob, so matching ignores case; the pending
        // order is to alice, so it drops out.
        assertEquals(List.of(approved), rows("click All", "type 5 BoB", "screen"));
        assertTrue(HostTestSupport.run(host, "type 5 zzz", "screen").contains("alice:   text No ledger entries match your search query."));

        // Typing a lone space into box 5 empties the search before the Pending filter and entry 6
        // are chosen.
        List<String> document = HostTestSupport.run(host, "type 5 ", "click Pending", "click 6", "screen");
        assertTrue(document.contains("alice: screen \"Mint Order\" (TreasuryDocumentScreen)"), document::toString);
        assertTrue(document.contains("alice:   text #" + pending), document::toString);
        List<String> back = HostTestSupport.run(host, "click <", "screen");
        // Back on the ledger, the Pending button shows as inactive, which is how the selected
        // filter is marked.
        assertTrue(back.stream().anyMatch(line -> line.endsWith("button \"Pending\" inactive")), back::toString);
    }
}
