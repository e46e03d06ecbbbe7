/*
 * Sends console lines to a freshly started host and checks what it prints: joining, the creative
 * tab, /dravoro version and reload, and /treasury. HostTest's setup runs before this class's, so
 * alice joins a new host and is the acting player. Her output lines are prefixed "alice:".
 */
package com.dravoro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.gui.menu.TreasuryCommandCenterMenu;
import com.dravoro.gui.menu.TreasuryCurrencyCreateMenu;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The start command's jobs outside the shops: join, creative tab, /dravoro, /treasury. */
class HostJobsTest extends HostTest {
    @BeforeEach
    void start() {
        host.run("join alice");
    }

    @Test
    void playerJoinsAndCreativeTabListsTheAtm() {
        assertEquals(List.of("bob joined the game"), host.run("join bob"));
        assertTrue(host.run("creative functional_blocks").stream().anyMatch(line -> line.endsWith(": dravoro:atm x1")));
    }

    @Test
    void versionPrintsNameAndVersionFromModJson() {
        assertEquals(List.of("alice: DravoRo v1.0.0"), host.run("/dravoro version"));
    }

    @Test
    void reloadIsReportedForOperatorsAndRefusedOtherwise() {
        // Before alice is made an operator, reload is not offered to her, so the parser reports
        // the argument as incorrect. After op level 4 the same command succeeds.
        assertEquals("alice: Incorrect argument for command", host.run("/dravoro reload").getFirst());
        host.run("op alice 4");
        assertTrue(host.run("/dravoro reload").contains("alice: Reloaded DravoRo config and currency models."));
    }

    @Test
    void treasuryOpensCommandCenterAndCreateButtonNeedsLevelTwo() {
        assertTrue(host.run("/treasury").contains("opened dravoro:treasury_command_center \"Treasury\""));
        assertTrue(host.run("menu").getFirst().startsWith("dravoro:treasury_command_center \"Treasury\""));
        // Below level 2, button 0 leaves the command-center menu open instead of opening currency
        // creation.
        host.run("button 0");
        assertInstanceOf(TreasuryCommandCenterMenu.class, host.actingPlayer().containerMenu);

        host.run("op alice 2");
        // Once alice is level 2, /treasury reopens the command center and the same button 0 opens
        // the Create Currency menu.
        assertTrue(HostTestSupport.run(host, "/treasury", "button 0").contains("opened dravoro:treasury_currency_create \"Create Currency\""));
        assertInstanceOf(TreasuryCurrencyCreateMenu.class, host.actingPlayer().containerMenu);
    }
}
