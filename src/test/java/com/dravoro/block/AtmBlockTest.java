/*
 * Places an ATM at 1 64 1 for operator alice and checks that using it opens the ATM menu. The menu
 * must list both a currency alice carries as items and one she holds only in the bank.
 */
package com.dravoro.block;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.HostTest;
import com.dravoro.HostTestSupport;
import com.dravoro.gui.menu.AtmMenu;
import com.dravoro.storage.OrderManager;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AtmBlockTest extends HostTest {
    @BeforeEach
    void start() {
        HostTestSupport.run(host, "join alice", "op alice 4", "setblock 1 64 1 dravoro:atm");
    }

    @Test
    void usingTheAtmBlockOpensTheAtmListingCarriedCurrency() {
        // SLV is backed by one iron ingot per unit. Giving alice 5 ingots and minting 5 leaves her
        // carrying 5 SLV, the amount the screen must show.
        HostTestSupport.run(host, "/treasury currency create resource SLV \"Silver\" \"minecraft:iron_ingot\" 1",
                "give minecraft:iron_ingot 5", "/treasury mint SLV 5");
        List<String> out = HostTestSupport.run(host, "use 1 64 1", "screen");
        assertTrue(out.contains("opened dravoro:atm \"ATM\""), out::toString);
        assertInstanceOf(AtmMenu.class, host.actingPlayer().containerMenu);
        assertTrue(out.contains("alice:   text Silver (SLV)") && out.contains("alice:   text Carried amount: 5"), out::toString);
    }

    @Test
    void atmListsCurrencyHeldOnlyInTheBank() {
        host.run("/treasury currency create demand GLD \"Gold Note\"");
        // The balance is written directly through OrderManager, so alice carries no GLD items, yet
        // the ATM must still list the currency.
        OrderManager.getInstance().depositBankBalance(host.actingPlayer().getUUID(), "alice", "GLD", 7);
        List<String> out = HostTestSupport.run(host, "use 1 64 1", "screen");
        assertTrue(out.contains("alice:   text Gold Note (GLD)") && out.contains("alice:   text 7"), out::toString);
    }
}
