/*
 * Sends text commands to one started host and checks the output lines it returns, to show that a
 * shop barrel holds against pistons and explosions. Both tests share that host and its config.yml,
 * and each builds its shop at its own x. As a result, the piston test's block_piston change stays
 * in force for whatever runs after it.
 */
package com.dravoro.shop;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravoro.DravoRoPaths;
import com.dravoro.HostTestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.StandInHost;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One host for the class, so config.yml written at the first start stays for the reload. */
class ShopProtectionTest {
    private static StandInHost host;

    @BeforeAll
    static void start() {
        host = HostTestSupport.startFresh(false);
        // Three dirt leave enough for the two shopAt calls, each of which puts one into a stock
        // slot.
        HostTestSupport.run(host, "join alice", "op alice 4", "give minecraft:oak_sign", "give minecraft:dirt 3");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Makes the barrel at x 64 0 a shop of alice's and puts one dirt into its stock slot 0. */
    private static void shopAt(int x) {
        HostTestSupport.run(host, "setblock " + x + " 64 0 minecraft:barrel", "hold 0", "use " + x + " 64 0", "button 5",
                "slot 82", "slot 0 right", "slot 82", "close");
    }

    @Test
    void pistonMovesShopBarrelOnlyAfterBlockPistonIsTurnedOffAndReloaded() throws IOException {
        shopAt(5);
        // The piston at x 4 faces east into the barrel at x 5; with blocking on, the barrel stays
        // put and x 6 stays air.
        List<String> blocked = HostTestSupport.run(host, "piston 4 64 0 east", "block 5 64 0", "block 6 64 0");
        assertTrue(blocked.contains("minecraft:barrel[facing=north,open=false] at 5 64 0"), blocked.toString());
        assertTrue(blocked.contains("minecraft:air at 6 64 0"), blocked.toString());

        Path config = DravoRoPaths.getConfigFile();
        // This is a plain text replace: unless config.yml holds exactly block_piston: true, the
        // file stays unchanged and the moved assertions fail. The reload below is what applies the
        // change.
        Files.writeString(config, Files.readString(config).replace("block_piston: true", "block_piston: false"));
        List<String> moved = HostTestSupport.run(host, "/dravoro reload", "piston 4 64 0 east", "block 5 64 0", "block 6 64 0");
        assertTrue(moved.contains("minecraft:piston_head at 5 64 0"), moved.toString());
        assertTrue(moved.contains("minecraft:barrel[facing=north,open=false] at 6 64 0"), moved.toString());
        assertTrue(moved.contains("slot 0: minecraft:dirt x1"), moved.toString());
    }

    @Test
    void explosionDestroysBlocksAroundShopButLeavesBarrelAndShop() {
        shopAt(20);
        // Stone, dirt and stone go west of, east of and above the barrel, and the explosion goes
        // off at z 1 right beside it.
        List<String> after = HostTestSupport.run(host, "setblock 19 64 0 minecraft:stone", "setblock 21 64 0 minecraft:dirt",
                "setblock 20 65 0 minecraft:stone", "explode 20 64 1 2",
                "block 19 64 0", "block 21 64 0", "block 20 65 0", "block 20 64 0");
        assertTrue(after.containsAll(List.of("minecraft:air at 19 64 0", "minecraft:air at 21 64 0", "minecraft:air at 20 65 0",
                "minecraft:barrel[facing=north,open=false] at 20 64 0", "slot 0: minecraft:dirt x1")), after.toString());
        // Besides the block itself, the shop record must still be registered at that overworld
        // position.
        assertNotNull(ShopManager.getInstance().getShop(ShopLocation.of(host.server().overworld(), new BlockPos(20, 64, 0))));
    }
}
