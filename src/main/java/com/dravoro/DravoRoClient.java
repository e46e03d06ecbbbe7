/*
 * Runs on the client at startup, binding each of the mod's menu types to the screen class that
 * draws it, then installing the client packet receivers. When the server opens one of these menus
 * for a player, the client looks up the menu type here and builds the paired screen from the menu,
 * the player's inventory and the title.
 */
package com.dravoro;

import com.dravoro.client.gui.AtmScreen;
import com.dravoro.client.gui.ShopScreen;
import com.dravoro.client.gui.TreasuryCommandCenterScreen;
import com.dravoro.client.gui.TreasuryCurrencyAdminScreen;
import com.dravoro.client.gui.TreasuryCurrencyCreateScreen;
import com.dravoro.client.gui.TreasuryDocumentScreen;
import com.dravoro.client.gui.TreasuryHubScreen;
import com.dravoro.client.gui.TreasuryLedgerScreen;
import com.dravoro.client.network.DravoRoClientNetworking;
import com.dravoro.registry.ModMenus;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.gui.screens.MenuScreens;

public final class DravoRoClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Each constructor reference serves as the screen factory for one menu type, so a menu
        // type left out of this list would have no screen on the client.
        MenuScreens.register(ModMenus.ATM, AtmScreen::new);
        MenuScreens.register(ModMenus.TREASURY_HUB, TreasuryHubScreen::new);
        MenuScreens.register(ModMenus.TREASURY_COMMAND_CENTER, TreasuryCommandCenterScreen::new);
        MenuScreens.register(ModMenus.TREASURY_CURRENCY_ADMIN, TreasuryCurrencyAdminScreen::new);
        MenuScreens.register(ModMenus.TREASURY_CURRENCY_CREATE, TreasuryCurrencyCreateScreen::new);
        MenuScreens.register(ModMenus.TREASURY_LEDGER, TreasuryLedgerScreen::new);
        MenuScreens.register(ModMenus.TREASURY_DOCUMENT, TreasuryDocumentScreen::new);
        MenuScreens.register(ModMenus.SHOP, ShopScreen::new);

        DravoRoClientNetworking.registerReceivers();
    }
}
