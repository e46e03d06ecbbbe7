/*
 * Checks ledger and shop-barrel behaviour in a live host. Renaming a writable book to ledger_ABC
 * in an anvil previews a ledger for one level. Only taking it with levels makes it ABC's active
 * ledger. The ledger opens from the hand and from a lectern, and a dropped ledger stays active
 * until its item entity is destroyed. A barrel given a sign becomes a 54-slot shop. Each test
 * starts with alice as an operator who owns ABC.
 */
package com.dravoro.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.HostTest;
import com.dravoro.HostTestSupport;
import com.dravoro.gui.menu.ShopMenu;
import com.dravoro.registry.ModItems;
import com.dravoro.storage.OrderManager;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs in the item package: Mixin refuses to load any other class from com.dravoro.mixin. */
class LedgerAndBarrelMixinTest extends HostTest {
    @BeforeEach
    void start() {
        HostTestSupport.run(host, "join alice", "op alice 2", "/treasury currency create demand ABC \"Abc Coin\"");
    }

    /** The acting player puts a writable book into an anvil, renames it ledger_ABC and reads the menu. */
    private List<String> renameBookInAnvil() {
        // In the anvil menu, slot 30 is the first hotbar slot, where the given book sits, and
        // clicking slot 0 then places it in the first input.
        return HostTestSupport.run(host, "setblock 0 64 0 minecraft:anvil", "give minecraft:writable_book", "use 0 64 0",
                "slot 30", "slot 0", "rename ledger_ABC", "menu");
    }

    private String activeLedger() {
        // The id stays blank while ABC has no active ledger.
        return OrderManager.getInstance().getCurrency("ABC").activeLedgerInstanceId;
    }

    private List<String> takeLedgerIntoHand() {
        renameBookInAnvil();
        // Gives the one level the anvil costs, takes the result from slot 2, and puts it back into
        // hotbar slot 30 before closing, so the ledger ends up in hand.
        return HostTestSupport.run(host, "xp 1", "slot 2", "slot 30", "close");
    }

    @Test
    void anvilPreviewsLedgerForOneLevelAndActivatesItOnlyWhenTakenWithLevels() {
        List<String> menu = renameBookInAnvil();
        assertTrue(menu.stream().anyMatch(line -> line.startsWith("slot 2: dravoro:ledger x1")), menu.toString());
        assertTrue(menu.contains("cost: 1"), menu.toString());

        // With zero levels the result cannot be taken: nothing is carried and no active ledger
        // exists.
        HostTestSupport.run(host, "xp 0", "slot 2");
        ServerPlayer alice = host.actingPlayer();
        assertTrue(alice.containerMenu.getCarried().isEmpty());
        assertTrue(activeLedger().isBlank());

        List<String> taken = HostTestSupport.run(host, "xp 1", "slot 2");
        assertTrue(taken.contains("alice: Created the active ledger for Abc Coin (ABC)."), taken.toString());
        assertTrue(ModItems.isLedgerItem(alice.containerMenu.getCarried()));
        assertEquals(LedgerItemData.readLedgerInstanceId(alice.containerMenu.getCarried()), activeLedger());
        // Taking the ledger spends the single level and registers the taken item's instance id as
        // ABC's active ledger.
        assertEquals(0, alice.experienceLevel);
    }

    @Test
    void takingLedgerLeavesTheSecondSlotAlone() {
        List<String> menu = HostTestSupport.run(host, "setblock 0 64 0 minecraft:anvil", "give minecraft:writable_book",
                "give minecraft:diamond 3", "use 0 64 0", "slot 30", "slot 0", "slot 31", "slot 1", "rename ledger_ABC",
                "xp 1", "slot 2", "menu");
        // Items in the anvil's second input are not used up when the ledger is taken.
        assertTrue(menu.contains("slot 1: minecraft:diamond x3"), menu.toString());
    }

    @Test
    void nameOfCurrencyOwnedBySomeoneElseGivesNoLedger() {
        HostTestSupport.run(host, "join bob");
        // After bob joins, the rename leaves an ordinary named writable book in the result slot,
        // and ABC gets no active ledger.
        List<String> menu = renameBookInAnvil();
        assertTrue(menu.stream().anyMatch(line -> line.startsWith("slot 2: minecraft:writable_book x1 {custom_name=\"ledger_ABC\"}")),
                menu.toString());
        assertTrue(activeLedger().isBlank());
    }

    @Test
    void ledgerOpensFromHandAndFromLecternAndSneakUseTakesItBack() {
        takeLedgerIntoHand();
        assertTrue(HostTestSupport.run(host, "useitem").contains("opened dravoro:treasury_ledger \"Ledger\""));
        ServerPlayer alice = host.actingPlayer();

        // Using the ledger on an empty lectern moves it out of the main hand and sets has_book.
        List<String> placed = HostTestSupport.run(host, "close", "setblock 2 64 0 minecraft:lectern", "use 2 64 0", "block 2 64 0");
        assertTrue(placed.contains("minecraft:lectern[facing=north,has_book=true] at 2 64 0"), placed.toString());
        assertTrue(alice.getMainHandItem().isEmpty());
        assertTrue(HostTestSupport.run(host, "use 2 64 0").contains("opened dravoro:treasury_ledger \"Ledger\""));

        // A sneaking use on the lectern takes the book back into the main hand and clears
        // has_book.
        List<String> taken = HostTestSupport.run(host, "close", "use 2 64 0 up sneak", "block 2 64 0");
        assertTrue(taken.contains("minecraft:lectern[facing=north,has_book=false] at 2 64 0"), taken.toString());
        assertTrue(ModItems.isLedgerItem(alice.getMainHandItem()));
    }

    @Test
    void droppedLedgerStaysActiveUntilItsItemEntityIsDestroyed() {
        takeLedgerIntoHand();
        String active = activeLedger();
        assertFalse(active.isBlank());

        // The dropped ledger becomes item entity 1 and stays the active ledger while it exists.
        List<String> dropped = HostTestSupport.run(host, "drop", "entities");
        assertTrue(dropped.stream().anyMatch(line -> line.startsWith("1 minecraft:item dravoro:ledger x1")), dropped.toString());
        assertEquals(active, activeLedger());

        // Destroying that entity clears the active ledger id.
        HostTestSupport.run(host, "destroy 1");
        assertTrue(activeLedger().isBlank());
    }

    @Test
    void shopBarrelHas54SlotsAndSixRowStockWhilePlainBarrelKeeps27() {
        // Using a sign on an empty barrel makes it a shop, and button 5 opens its 54-slot Stock
        // view.
        List<String> shop = HostTestSupport.run(host, "setblock 5 64 0 minecraft:barrel", "give minecraft:oak_sign", "use 5 64 0",
                "button 5", "block 5 64 0");
        assertTrue(shop.contains("opened dravoro:shop \"Stock\""), shop.toString());
        assertTrue(shop.contains("54 slots, 0 filled"), shop.toString());
        assertEquals(54, ((ShopMenu) host.actingPlayer().containerMenu).shopSlotCount());

        // Holding slot 1 instead of the sign makes the second barrel open as the vanilla 27-slot
        // container.
        List<String> plain = HostTestSupport.run(host, "close", "setblock 7 64 0 minecraft:barrel", "hold 1", "use 7 64 0", "block 7 64 0");
        assertTrue(plain.contains("opened minecraft:generic_9x3 \"Barrel\""), plain.toString());
        assertTrue(plain.contains("27 slots, 0 filled"), plain.toString());
    }
}
