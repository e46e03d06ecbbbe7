/*
 * Opens the shop GUI for a player in one of several modes, each tied to the shop stored at a given
 * location. Each public entry point looks the shop up through ShopManager and checks access first.
 * Buying needs only an existing shop, while every other mode calls ShopService.canManage. When the
 * check fails the method returns false and opens nothing. The private open method then copies the
 * shop's theme, sounds, name, display values and flags into a ShopMenuData and passes it to the
 * player's openMenu.
 */
package com.dravoro.gui.menu;

import com.dravoro.permissions.PermissionsUtil;
import com.dravoro.shop.Shop;
import com.dravoro.shop.ShopDisplaySettings;
import com.dravoro.shop.ShopLocation;
import com.dravoro.shop.ShopManager;
import com.dravoro.shop.ShopMenuData;
import com.dravoro.shop.ShopMenuMode;
import com.dravoro.shop.ShopService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class ShopMenuOpeners {
    private ShopMenuOpeners() {
    }

    /**
     * Opens the OWNER mode with the shop's display name as its title; the canManage check runs
     * before displayNameComponent is read.
     */
    public static boolean openOwner(ServerPlayer player, ShopLocation location) {
        Shop shop = ShopManager.getInstance().getShop(location);
        if (!ShopService.canManage(player, shop)) {
            return false;
        }
        open(player, ShopMenuMode.OWNER, location, shop.displayNameComponent());
        return true;
    }

    public static boolean openBuy(ServerPlayer player, ShopLocation location) {
        Shop shop = ShopManager.getInstance().getShop(location);
        // Buying requires no management right, only that a shop exists at the location.
        if (shop == null) {
            return false;
        }
        open(player, ShopMenuMode.BUY, location, shop.displayNameComponent());
        return true;
    }

    /**
     * Applies the same canManage check and OWNER mode as openOwner; admin rights reach the menu
     * only through the canAdminShop and canEditShop flags that open computes.
     */
    public static boolean openAdminEdit(ServerPlayer player, ShopLocation location) {
        Shop shop = ShopManager.getInstance().getShop(location);
        if (!ShopService.canManage(player, shop)) {
            return false;
        }
        open(player, ShopMenuMode.OWNER, location, shop.displayNameComponent());
        return true;
    }

    public static boolean openStock(ServerPlayer player, ShopLocation location) {
        Shop shop = ShopManager.getInstance().getShop(location);
        if (!ShopService.canManage(player, shop)) {
            return false;
        }
        // Besides the management check, the stock view needs the shop's stock container to
        // resolve; when it does not, the player gets a chat message and no menu opens.
        if (ShopService.shopStockContainer(player, location) == null) {
            player.sendSystemMessage(Component.literal("The original shop barrel is missing."));
            return false;
        }
        open(player, ShopMenuMode.STOCK, location, Component.literal("Stock"));
        // The barrel-open sound plays at the player's position only after the menu has opened; the
        // null first argument means no player is excluded from hearing it.
        player.level().playSound(null, player.blockPosition(), SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 1.0F, 1.0F);
        return true;
    }

    public static boolean openTextSettings(ServerPlayer player, ShopLocation location) {
        return openManaged(player, location, ShopMenuMode.TEXT_SETTINGS, Component.literal("Shop Text"));
    }

    public static boolean openAppearanceSettings(ServerPlayer player, ShopLocation location) {
        return openManaged(player, location, ShopMenuMode.APPEARANCE_SETTINGS, Component.literal("Shop Appearance"));
    }

    public static boolean openDisplaySettings(ServerPlayer player, ShopLocation location) {
        return openManaged(player, location, ShopMenuMode.DISPLAY_SETTINGS, Component.literal("Shop Display"));
    }

    public static boolean openOptionsSettings(ServerPlayer player, ShopLocation location) {
        return openManaged(player, location, ShopMenuMode.OPTIONS_SETTINGS, Component.literal("Shop Options"));
    }

    public static boolean openThemeSelect(ServerPlayer player, ShopLocation location) {
        return openManaged(player, location, ShopMenuMode.THEME_SELECT, Component.literal("Select Theme"));
    }

    public static boolean openSoundSelect(ServerPlayer player, ShopLocation location) {
        return openManaged(player, location, ShopMenuMode.SOUND_SELECT, Component.literal("Select Sound"));
    }

    public static boolean openGlassSelect(ServerPlayer player, ShopLocation location) {
        return openManaged(player, location, ShopMenuMode.GLASS_SELECT, Component.literal("Select Glass"));
    }

    public static boolean openBaseSelect(ServerPlayer player, ShopLocation location) {
        return openManaged(player, location, ShopMenuMode.BASE_SELECT, Component.literal("Select Base"));
    }

    public static boolean openFrameSelect(ServerPlayer player, ShopLocation location) {
        return openManaged(player, location, ShopMenuMode.FRAME_SELECT, Component.literal("Select Frame"));
    }

    public static boolean openDisplayBlockSelect(ServerPlayer player, ShopLocation location, String part) {
        // Maps a part name to its selector by an exact, case-sensitive match: "glass" opens the
        // glass selector, while "Glass", null or any unknown name falls through to the general
        // display settings menu.
        return switch (part == null ? "" : part) {
            case "base" -> openBaseSelect(player, location);
            case "glass" -> openGlassSelect(player, location);
            case "frame" -> openFrameSelect(player, location);
            default -> openDisplaySettings(player, location);
        };
    }

    /**
     * Shared check for the settings and selector menus: the same canManage test as the owner menu,
     * but the title is the fixed text passed in rather than the shop's name.
     */
    private static boolean openManaged(ServerPlayer player, ShopLocation location, ShopMenuMode mode, Component title) {
        Shop shop = ShopManager.getInstance().getShop(location);
        if (!ShopService.canManage(player, shop)) {
            return false;
        }
        open(player, mode, location, title);
        return true;
    }

    private static void open(ServerPlayer player, ShopMenuMode mode, ShopLocation location, Component title) {
        // The shop is looked up again here, so each field below has a fallback for a null shop or
        // display: theme "black", both sounds "default", display type "none", the vanilla glass
        // and stripped oak log block ids, and empty strings for the name, sale text and frame.
        Shop shop = ShopManager.getInstance().getShop(location);
        ShopDisplaySettings display = shop == null ? null : shop.display();
        boolean canAdminShop = PermissionsUtil.hasPermission(player, "dravoro.admin.shop", 2);
        // canEditShop is false whenever no shop exists, and otherwise true for managers or holders
        // of the dravoro.admin.shop permission, so an admin who fails canManage still gets the
        // edit flag in BUY mode, which does not call canManage.
        boolean canEditShop = shop != null && (ShopService.canManage(player, shop) || canAdminShop);

        ShopMenuData data = new ShopMenuData(
                mode,
                location.dimension(),
                location.blockPos(),
                title.getString(),
                shop == null ? "black" : shop.theme().id(),
                shop == null ? "default" : shop.buySound().id(),
                shop == null ? "default" : shop.sellSound().id(),
                shop == null ? "" : shop.customName(),
                display == null ? "" : display.saleText(),
                display == null ? "none" : display.type().id(),
                display == null ? "minecraft:glass" : display.glassBlockId(),
                display == null ? "minecraft:stripped_oak_log" : display.baseBlockId(),
                display == null ? "" : display.frameBlockId(),
                shop != null && shop.adminShop(),
                canAdminShop,
                canEditShop,
                shop != null && shop.buyNotificationsEnabled(),
                shop != null && shop.stockWarningsEnabled(),
                display != null && display.lightEnabled(),
                display != null && display.movedToTop(),
                shop != null && shop.hasSellOffer(),
                shop != null && shop.hasBuyOffer()
        );

        // The same ShopMenuData instance is given to the provider and captured by the factory
        // lambda that builds the ShopMenu.
        player.openMenu(new TreasuryMenuProvider<>(title, data, (containerId, inventory) -> new ShopMenu(containerId, inventory, data)));
    }
}
