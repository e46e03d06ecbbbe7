package com.dravoro;

import com.dravoro.config.CurrencyModelsConfig;
import com.dravoro.config.TreasuryConfig;
import com.dravoro.network.DravoRoNetworking;
import com.dravoro.registry.ModBlocks;
import com.dravoro.registry.ModDataComponents;
import com.dravoro.registry.ModItems;
import com.dravoro.registry.ModMenus;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entry point, run on both client and server. It also registers the server hooks so they
 * exist when the server runs in-process, not only on a dedicated server.
 */
public class DravoRo implements ModInitializer {

    public static final String MOD_ID = "dravoro";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Builds an identifier in this mod's namespace, e.g. id("atm") gives dravoro:atm.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing DravoRo...");

        // Load config
        TreasuryConfig.loadConfig();
        CurrencyModelsConfig.load();

        // Register data components
        ModDataComponents.register();

        // Register blocks
        ModBlocks.register();

        // Register items
        ModItems.register();

        // Register menus
        ModMenus.register();

        // Register payload types (common)
        DravoRoNetworking.registerPayloadTypes();

        // Register server-side hooks; repeated calls are ignored.
        DravoRoServer.registerServerHooks();
    }
}
