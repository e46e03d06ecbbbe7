/*
 * Runs shop scenarios through the host console. Alice builds a stocked shop with a sign on an
 * empty barrel, and bob then buys from it, is refused when breaking it, and changes its display
 * entities. Another test checks that stopping the host saves shops and currencies and that a
 * restart loads them. It also checks that a shops file with an unreadable entry is left as it is
 * by the next stop. Every test except the filled-barrel case starts from the same stocked shop at
 * AT.
 */
package com.dravoro.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.HostTest;
import com.dravoro.HostTestSupport;
import com.dravoro.storage.OrderManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.impl.launch.StandInHost;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Shop jobs from the console: create with a sign, buy, break refusal, display entities, restart. */
class ShopJobsTest extends HostTest {
    /**
     * The barrel position used by every scenario, matching the setblock at 0 64 0.
     */
    private static final ShopLocation AT = new ShopLocation("minecraft:overworld", 0, 64, 0);
    /** alice sells her 4 diamonds (template slot 18, stocked through the Stock view) for 2 emeralds (slot 0). */
    private List<String> openStockedShop() {
        return HostTestSupport.run(host, "join alice", "setblock 0 64 0 minecraft:barrel", "give minecraft:oak_sign",
                "give minecraft:emerald 2", "give minecraft:diamond 4", "use 0 64 0",
                "slot 55", "slot 0", "slot 55", "slot 56", "slot 18", "slot 56",
                "button 5", "slot 83 shift", "close");
    }

    @Test
    void signOnEmptyBarrelCreatesShopAndOpensOwnerMenu() {
        List<String> out = openStockedShop();
        assertTrue(out.contains("alice: Shop created at 0, 64, 0 in minecraft:overworld."), out::toString);
        assertTrue(out.contains("opened dravoro:shop \"alice's Shop\""), out::toString);
        Shop shop = ShopManager.getInstance().getShop(AT);
        assertEquals("alice", shop.ownerName());
        assertTrue(ItemStack.matches(new ItemStack(Items.EMERALD, 2), shop.sellPrices().getFirst()));
        assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 4), shop.products().getFirst()));
    }

    @Test
    void signOnFilledBarrelCreatesNoShop() {
        // Dirt moved into barrel slot 0 keeps the container from being empty, so the later sign
        // use creates no shop.
        List<String> out = HostTestSupport.run(host, "join alice", "setblock 0 64 0 minecraft:barrel", "give minecraft:dirt",
                "use 0 64 0", "slot 54", "slot 0", "close", "give minecraft:oak_sign", "use 0 64 0");
        assertTrue(out.contains("alice: Empty the container before creating a shop."), out::toString);
        assertNull(ShopManager.getInstance().getShop(AT));
    }

    @Test
    void secondPlayerBuysWithPaymentOnly() {
        openStockedShop();
        // Button 3 buys. Bob has no emeralds yet, so the purchase is refused with the missing
        // price.
        List<String> out = HostTestSupport.run(host, "join bob", "use 0 64 0", "button 3");
        assertTrue(out.contains("opened dravoro:shop \"alice's Shop\""), out::toString);
        assertTrue(out.contains("bob: You are missing 2x Emerald for this purchase."), out::toString);

        // With 2 emeralds the purchase goes through. The emeralds end up in the barrel's slot 0,
        // bob gets the 4 diamonds, and alice is told her stock ran out.
        out = HostTestSupport.run(host, "give minecraft:emerald 2", "button 3", "inv", "block 0 64 0");
        assertTrue(out.contains("bob: You bought 4x Diamond from alice's Shop for 2x Emerald."), out::toString);
        assertTrue(out.contains("alice: Your shop at 0, 64, 0 in minecraft:overworld ran out of stock."), out::toString);
        assertTrue(out.contains("0: minecraft:diamond x4"), out::toString);
        assertTrue(out.contains("slot 0: minecraft:emerald x2"), out::toString);
    }

    @Test
    void breakingShopIsRefused() {
        openStockedShop();
        // Breaking a shop block is refused for bob, and the barrel and its shop both stay in
        // place.
        assertEquals(List.of("bob joined the game", "bob: You cannot break this shop."), HostTestSupport.run(host, "join bob", "break 0 64 0"));
        assertTrue(host.run("block 0 64 0").getFirst().startsWith("minecraft:barrel"));
        assertNotNull(ShopManager.getInstance().getShop(AT));
    }

    @Test
    void displaySettingsSpawnAndClearDisplayEntities() {
        openStockedShop();
        // After buttons 32 and 35, a glass block display and an item display of the 4 diamonds
        // appear one block above the barrel's centre.
        List<String> glass = HostTestSupport.run(host, "use 0 64 0", "button 32", "button 35", "entities");
        assertTrue(glass.contains("1 minecraft:block_display minecraft:glass at 0.5 65 0.5 in minecraft:overworld"), glass::toString);
        assertTrue(glass.contains("3 minecraft:item_display minecraft:diamond x4 at 0.5 65 0.5 in minecraft:overworld"), glass::toString);
        // Another press of 35 leaves one display entity, and a third press removes all of them.
        List<String> frame = HostTestSupport.run(host, "button 35", "entities");
        assertEquals(1, frame.stream().filter(line -> line.contains("_display ")).count(), frame::toString);
        assertEquals("no entities", HostTestSupport.run(host, "button 35", "entities").getLast());
    }

    @Test
    void stopSavesShopsAndDatabaseAndNewStartLoadsThem() throws IOException {
        openStockedShop();
        host.run("op alice 4");
        host.run("/treasury currency create demand GLD \"Gold Note\"");
        // Stopping the host writes shops.json, and the GLD currency made before the stop is stored
        // too.
        host.stop();
        assertTrue(Files.isRegularFile(HostTestSupport.RUN_DIR.resolve("config/dravoro/shops.json")));

        // The second argument is false here and on the later restart; the fresh host reads the
        // currency back from storage and the shop with its stock.
        host = StandInHost.start(HostTestSupport.RUN_DIR, false);
        assertEquals("Gold Note", OrderManager.getInstance().getCurrency("GLD").displayName);
        assertEquals(4, ShopManager.getInstance().getShop(AT).products().getFirst().getCount());
        assertTrue(HostTestSupport.run(host, "join bob", "use 0 64 0").contains("opened dravoro:shop \"alice's Shop\""));

        // A file with an entry that cannot be read is left as it is by the next stop.
        host.stop();
        Path shops = HostTestSupport.RUN_DIR.resolve("config/dravoro/shops.json");
        // Puts an entry whose products field is a number at the head of the shop array, so it
        // cannot be read as a shop.
        String broken = Files.readString(shops).replaceFirst("\\[", "[{\"owner_uuid\": \"" + UUID.randomUUID() + "\", \"products\": 5},");
        Files.writeString(shops, broken);
        host = StandInHost.start(HostTestSupport.RUN_DIR, false);
        host.stop();
        // A start and stop with that entry present leave the file text exactly as written.
        assertEquals(broken, Files.readString(shops));
    }
}
