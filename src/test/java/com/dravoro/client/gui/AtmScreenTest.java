/*
 * Drives the ATM screen through console verbs. Deposit and withdraw must move minted ABC between
 * alice's inventory and her bank balance. A screen rebuilt at the same size must still map each
 * currency row to its own label.
 */
package com.dravoro.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.HostTest;
import com.dravoro.HostTestSupport;
import com.dravoro.storage.OrderManager;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class AtmScreenTest extends HostTest {
    @Test
    void depositAndWithdrawMoveCurrencyBetweenInventoryAndBank() {
        HostTestSupport.run(host, "join alice", "op alice 2",
            "/treasury currency create resource ABC \"Alpha Bucks\" \"minecraft:diamond\" 1",
            "give minecraft:diamond 10", "/treasury mint ABC 10", "setblock 0 64 0 dravoro:atm", "use 0 64 0");
        UUID alice = host.actingPlayer().getUUID();

        // Clicking Deposit with amount field 1 left empty is refused with a message; no zero
        // deposit is made.
        assertTrue(HostTestSupport.run(host, "click Deposit", "screen")
            .contains("alice:   text Deposit amount must be a positive whole number."));
        HostTestSupport.run(host, "type 1 4", "click Deposit");
        assertEquals(4, OrderManager.getInstance().getBankBalance(alice, "ABC"));
        // Trace: 10 ABC minted, depositing 4 gives bank 4 and carried 6. Withdrawing 3 then gives
        // bank 1 and carried 9.
        HostTestSupport.run(host, "type 1 3", "click Withdraw");
        assertEquals(1, OrderManager.getInstance().getBankBalance(alice, "ABC"));
        assertTrue(host.run("screen").contains("alice:   text Carried amount: 9"));
    }

    @Test
    void resizedScreenLabelsEachRowWithTheCurrencyItSelects() {
        HostTestSupport.run(host, "join alice", "op alice 2",
            "/treasury currency create resource ABC \"Alpha Bucks\" \"minecraft:diamond\" 1",
            "/treasury currency create resource DEF \"Delta Bucks\" \"minecraft:emerald\" 1",
            "give minecraft:diamond 1", "/treasury mint ABC 1", "give minecraft:emerald 1", "/treasury mint DEF 1",
            "setblock 0 64 0 dravoro:atm", "use 0 64 0");
        // Rebuilds the widgets as a resized window does. Clicking the Delta Bucks row must then
        // still select DEF, not whatever row sat there before the rebuild.
        HostTestSupport.reinitScreen(host);

        assertTrue(HostTestSupport.run(host, "click Delta Bucks", "screen").contains("alice:   text Delta Bucks (DEF)"));
    }
}
