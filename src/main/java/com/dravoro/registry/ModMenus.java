/*
 * Registers every menu type the mod opens with the game's menu registry and keeps each registered
 * type in a public constant. Each constant pairs a factory, which builds the menu from a container
 * id, the player inventory and opening data, with a stream codec that carries that data over the
 * network. All registration happens in the static initializer, in field order, when the class is
 * first initialized. The empty register() lets startup code choose that moment explicitly.
 */
package com.dravoro.registry;

import com.dravoro.DravoRo;
import com.dravoro.gui.TreasuryAdminViews;
import com.dravoro.gui.TreasuryViews;
import com.dravoro.gui.menu.AtmMenu;
import com.dravoro.gui.menu.ShopMenu;
import com.dravoro.gui.menu.TreasuryCommandCenterMenu;
import com.dravoro.gui.menu.TreasuryCurrencyAdminMenu;
import com.dravoro.gui.menu.TreasuryCurrencyCreateMenu;
import com.dravoro.gui.menu.TreasuryDocumentMenu;
import com.dravoro.gui.menu.TreasuryHubMenu;
import com.dravoro.gui.menu.TreasuryLedgerMenu;
import com.dravoro.shop.ShopMenuData;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class ModMenus {
    /**
     * The factory runs with data decoded by the codec, so the second type argument must match both
     * the codec's type and the data parameter of the menu constructor.
     */
    public static final ExtendedMenuType<AtmMenu, TreasuryViews.AtmView> ATM = register("atm", new ExtendedMenuType<>(
            (containerId, inventory, data) -> new AtmMenu(containerId, inventory, data),
            TreasuryViews.AtmView.STREAM_CODEC
    ));
    public static final ExtendedMenuType<TreasuryHubMenu, TreasuryViews.TreasuryHubView> TREASURY_HUB = register("treasury_hub", new ExtendedMenuType<>(
            (containerId, inventory, data) -> new TreasuryHubMenu(containerId, inventory, data),
            TreasuryViews.TreasuryHubView.STREAM_CODEC
    ));
    public static final ExtendedMenuType<TreasuryCommandCenterMenu, TreasuryAdminViews.CommandCenterView> TREASURY_COMMAND_CENTER = register("treasury_command_center", new ExtendedMenuType<>(
            (containerId, inventory, data) -> new TreasuryCommandCenterMenu(containerId, inventory, data),
            TreasuryAdminViews.CommandCenterView.STREAM_CODEC
    ));
    public static final ExtendedMenuType<TreasuryCurrencyAdminMenu, TreasuryAdminViews.CurrencyAdminView> TREASURY_CURRENCY_ADMIN = register("treasury_currency_admin", new ExtendedMenuType<>(
            (containerId, inventory, data) -> new TreasuryCurrencyAdminMenu(containerId, inventory, data),
            TreasuryAdminViews.CurrencyAdminView.STREAM_CODEC
    ));
    public static final ExtendedMenuType<TreasuryCurrencyCreateMenu, TreasuryAdminViews.CurrencyCreateView> TREASURY_CURRENCY_CREATE = register("treasury_currency_create", new ExtendedMenuType<>(
            (containerId, inventory, data) -> new TreasuryCurrencyCreateMenu(containerId, inventory, data),
            TreasuryAdminViews.CurrencyCreateView.STREAM_CODEC
    ));
    public static final ExtendedMenuType<TreasuryLedgerMenu, TreasuryViews.TreasuryLedgerView> TREASURY_LEDGER = register("treasury_ledger", new ExtendedMenuType<>(
            (containerId, inventory, data) -> new TreasuryLedgerMenu(containerId, inventory, data),
            TreasuryViews.TreasuryLedgerView.STREAM_CODEC
    ));
    public static final ExtendedMenuType<TreasuryDocumentMenu, TreasuryViews.DocumentView> TREASURY_DOCUMENT = register("treasury_document", new ExtendedMenuType<>(
            (containerId, inventory, data) -> new TreasuryDocumentMenu(containerId, inventory, data),
            TreasuryViews.DocumentView.STREAM_CODEC
    ));
    /**
     * Unlike the treasury menus, the shop menu's opening data is ShopMenuData from the shop
     * package rather than a view record.
     */
    public static final ExtendedMenuType<ShopMenu, ShopMenuData> SHOP = register("shop", new ExtendedMenuType<>(
            (containerId, inventory, data) -> new ShopMenu(containerId, inventory, data),
            ShopMenuData.STREAM_CODEC
    ));

    private ModMenus() {
    }

    /**
     * The name becomes the registry id through DravoRo.id, so it must be unique among menus
     * and stay stable once clients rely on it. The same instance is returned so it can be assigned
     * directly to a field.
     */
    private static <T extends AbstractContainerMenu, D> ExtendedMenuType<T, D> register(String name, ExtendedMenuType<T, D> menuType) {
        return Registry.register(BuiltInRegistries.MENU, DravoRo.id(name), menuType);
    }

    /**
     * Calling any static method initializes the class, which runs every field initializer above
     * and so registers all menu types. Later calls do nothing.
     */
    public static void register() {
    }
}
