/*
 * Opens the admin screen for ABC, a resource currency backed by two diamonds per unit. The setup
 * mints 5 ABC from 20 diamonds and holds slot 1. The tests drive the Officers, Settings, Reserve
 * and delete pages by widget number and then read the stored currency from OrderManager.
 */
package com.dravoro.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.HostTest;
import com.dravoro.HostTestSupport;
import com.dravoro.storage.CurrencyDefinition;
import com.dravoro.storage.CurrencyPermission;
import com.dravoro.storage.OrderManager;

import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Widget numbers are those of a resource-backed currency's admin screen (see the `screen` verb). */
class TreasuryCurrencyAdminScreenTest extends HostTest {
    private final OrderManager orders = OrderManager.getInstance();
    @BeforeEach
    void openAdminScreen() {
        HostTestSupport.run(host, "join bob", "join alice", "op alice 2",
            "/treasury currency create resource ABC \"Alpha Bucks\" \"minecraft:diamond\" 2",
            "give minecraft:diamond 20", "/treasury mint ABC 5", "hold 1", "/treasury", "click Manage Currency");
    }

    /**
     * Lines describing alice's screen carry her name and three spaces before the widget text.
     */
    private boolean screenShows(String line) {
        return host.run("screen").contains("alice:   " + line);
    }

    @Test
    void officerGrantIsSavedForASuggestedNameAndRemoved() {
        // Typing "b" into field 10 shows the inline suggestion "ob", completing "bob". Tab accepts
        // it before the grant is saved.
        HostTestSupport.run(host, "click Officers", "type 10 b");
        assertTrue(screenShows("[10] edit box \"b\" active focused suggestion \"ob\""));
        HostTestSupport.run(host, "key tab", "click View Ledger: Off", "click Save Grant");
        assertEquals(EnumSet.of(CurrencyPermission.VIEW_LEDGER), orders.listCurrencyOfficerGrants("ABC").getFirst().permissions);
        assertTrue(screenShows("text Officer Count: 1"));

        // Widget 16 picks the saved grant so that Remove Grant deletes it, leaving an empty list.
        HostTestSupport.run(host, "click Officers", "click 16", "click Remove Grant");
        assertEquals(List.of(), orders.listCurrencyOfficerGrants("ABC"));
    }

    @Test
    void settingsSaveKeepsTheRatioWithinItsLimit() {
        // 99999 is clamped in the field to the limit 2304 while typing.
        HostTestSupport.run(host, "click Settings", "type 30 99999");
        assertTrue(screenShows("[30] edit box \"2304\" active focused"));
        // A ratio of 0 keeps its text, but Save Settings turns inactive.
        host.run("type 30 0");
        assertTrue(screenShows("[33] button \"Save Settings\" inactive"));

        HostTestSupport.run(host, "type 30 1", "click 31", "click Save Settings");
        CurrencyDefinition currency = orders.getCurrency("ABC");
        assertEquals(1, currency.backingAmountPerUnit);
        assertTrue(currency.holderRedeemEnabled);
    }

    @Test
    void transferTakesAConfirmingSecondClick() {
        // The first Transfer click only asks for confirmation, so the creator is still alice until
        // Confirm Transfer is clicked.
        HostTestSupport.run(host, "click Settings", "type 34 bob", "click Transfer");
        assertEquals("alice", orders.getCurrency("ABC").creatorName);
        host.run("click Confirm Transfer");
        assertEquals("bob", orders.getCurrency("ABC").creatorName);
    }

    @Test
    void deleteTakesTheConfirmationTab() {
        HostTestSupport.run(host, "click Settings", "click Delete Currency", "click Delete Permanently");
        assertNull(orders.getCurrency("ABC"));
        // With ABC deleted, alice administers no currency, so the screen shows the empty-list
        // message.
        assertTrue(screenShows("text No administrated currencies yet. Create one to begin."));
    }

    @Test
    void reserveDepositWithdrawAndRedeemMoveBackingItems() {
        // Only 10 diamonds remain after minting, so a deposit of 99 is refused.
        HostTestSupport.run(host, "click Reserve", "type 36 99", "click Deposit");
        assertTrue(screenShows("text You do not have enough backing assets in your inventory."));

        // Reserve trace: 5 minted × 2 gives 10. Depositing 6 gives 16, and withdrawing 2 leaves
        // 14.
        HostTestSupport.run(host, "type 36 6", "click Deposit", "click Reserve", "type 36 2", "click Withdraw");
        assertEquals(14, orders.getCurrency("ABC").reserveBalance);
        // Redeeming 3 units at 2 each takes 6 from the reserve, leaving 8. The held stack is the
        // minted ABC: 5 − 3 leaves 2.
        HostTestSupport.run(host, "click Reserve", "type 36 3", "click Redeem");
        assertEquals(8, orders.getCurrency("ABC").reserveBalance);
        assertEquals(2, host.actingPlayer().getMainHandItem().getCount());
    }
}
