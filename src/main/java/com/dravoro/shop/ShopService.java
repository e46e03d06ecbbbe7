/*
 * Server-side logic for shops tied to a container block: creating and deleting them, editing their
 * offers and looks, and carrying out trades between a player's inventory and the shop's container.
 * Each method that changes a shop does so inside a block synchronized on the ShopManager
 * singleton. There it looks the shop up by location, checks ownership or admin permission, applies
 * the change, refreshes the display through ShopDisplayManager where needed, and calls
 * markChanged. Trades first check stock, payment and free room on copies of the container
 * contents, then move items while still holding the lock. Items are handed to the player, chat
 * messages sent and sounds played only after the lock is released. Price and product lists are
 * merged into per-item totals by mergeRequirements, so several stacks of the same item count as
 * one requirement.
 */
package com.dravoro.shop;

import com.dravoro.config.TreasuryConfig;
import com.dravoro.gui.TextUtil;
import com.dravoro.permissions.PermissionsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds no state of its own beyond the fixed option lists; shop data lives in ShopManager and in
 * each Shop's settings.
 */
public final class ShopService {
    /**
     * Inclusive upper bound for the visible length of a custom name or sale text after trimming: a
     * length of exactly 32 is accepted and 33 is rejected.
     */
    public static final int MAX_DISPLAY_TEXT_LENGTH = 32;
    /**
     * Allowed list used by setDisplayBlock for the glass part. isGlassDisplayBlock separately
     * accepts any id ending in _stained_glass, and changeDisplayBlockByItemId relies on that check
     * instead of this list.
     */
    private static final String[] GLASS_BLOCK_OPTIONS = {
        "minecraft:glass",
        "minecraft:tinted_glass",
        "minecraft:white_stained_glass",
        "minecraft:light_gray_stained_glass",
        "minecraft:gray_stained_glass",
        "minecraft:black_stained_glass",
        "minecraft:brown_stained_glass",
        "minecraft:red_stained_glass",
        "minecraft:orange_stained_glass",
        "minecraft:yellow_stained_glass",
        "minecraft:lime_stained_glass",
        "minecraft:green_stained_glass",
        "minecraft:cyan_stained_glass",
        "minecraft:light_blue_stained_glass",
        "minecraft:blue_stained_glass",
        "minecraft:purple_stained_glass",
        "minecraft:magenta_stained_glass",
        "minecraft:pink_stained_glass"
    };
    /**
     * Allowed list for the base part in setDisplayBlock. changeDisplayBlockByItemId ties the base
     * part to a glass display through DisplayBlockTarget.BASE.
     */
    private static final String[] BASE_BLOCK_OPTIONS = {
        "minecraft:stripped_oak_log",
        "minecraft:oak_planks",
        "minecraft:spruce_planks",
        "minecraft:stone",
        "minecraft:smooth_stone",
        "minecraft:polished_deepslate",
        "minecraft:copper_block",
        "minecraft:gold_block",
        "minecraft:amethyst_block"
    };
    /**
     * Allowed list for the frame part in setDisplayBlock. Unlike the base list it includes nether
     * bricks and omits the stripped log and smooth stone.
     */
    private static final String[] FRAME_BLOCK_OPTIONS = {
        "minecraft:oak_planks",
        "minecraft:spruce_planks",
        "minecraft:stone",
        "minecraft:polished_deepslate",
        "minecraft:copper_block",
        "minecraft:gold_block",
        "minecraft:amethyst_block",
        "minecraft:nether_bricks"
    };

    private ShopService() {
    }

    /**
     * Each accessor returns a clone, so a caller editing the array cannot change the list that
     * setDisplayBlock checks against.
     */
    public static String[] glassBlockOptions() {
        return GLASS_BLOCK_OPTIONS.clone();
    }

    public static String[] baseBlockOptions() {
        return BASE_BLOCK_OPTIONS.clone();
    }

    public static String[] frameBlockOptions() {
        return FRAME_BLOCK_OPTIONS.clone();
    }

    /**
     * Creates a shop with its offers already set. Permission and template are checked before
     * taking the lock because they do not depend on shared state. The duplicate-location and
     * per-player limit checks happen inside the lock, so two requests for the same spot or the
     * same owner cannot both pass. Returns true only after the shop is registered, its display
     * built and the change flagged.
     */
    public static boolean createShop(
            ServerPlayer player,
            ShopLocation location,
            List<ItemStack> sellPrices,
            List<ItemStack> buyPrices,
            List<ItemStack> products
    ) {
        if (!PermissionsUtil.hasPermission(player, "dravoro.shop.create", 0)) {
            player.sendSystemMessage(Component.literal("You do not have permission to create shops."));
            return false;
        }

        if (!isValidTemplate(sellPrices, buyPrices, products)) {
            player.sendSystemMessage(Component.literal("Set at least one sell or buy price and at least one item stack."));
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            if (manager.getShop(location) != null) {
                player.sendSystemMessage(Component.literal("There is already a shop here."));
                return false;
            }

            // The limit counts existing shops inclusively: with maxShopsPerPlayer set to 3 and
            // three shops already owned, countShops returns 3, so 3 >= 3 holds and the fourth shop
            // is refused.
            if (manager.countShops(player.getUUID()) >= TreasuryConfig.DATA.shop.maxShopsPerPlayer) {
                player.sendSystemMessage(Component.literal("Shop limit reached: " + TreasuryConfig.DATA.shop.maxShopsPerPlayer));
                return false;
            }

            Shop shop = Shop.create(
                    location,
                    player.getUUID(),
                    player.getGameProfile().name(),
                    sellPrices,
                    buyPrices,
                    products
            );
            // registerShop can still refuse the shop after the lookup above.
            // ShopDisplayManager.update is reached only once registration succeeded.
            if (!manager.registerShop(shop)) {
                player.sendSystemMessage(Component.literal("Could not create the shop."));
                return false;
            }
            ShopDisplayManager.update(player, shop);
            manager.markChanged();
        }
        player.sendSystemMessage(Component.literal("Shop created at " + location.displayText() + "."));
        return true;
    }

    /**
     * Same flow as createShop without the template check, for a shop whose offers are filled in
     * later through updateTemplate; Shop.createEmpty supplies the starting state.
     */
    public static boolean createEmptyShop(ServerPlayer player, ShopLocation location) {
        if (!PermissionsUtil.hasPermission(player, "dravoro.shop.create", 0)) {
            player.sendSystemMessage(Component.literal("You do not have permission to create shops."));
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            if (manager.getShop(location) != null) {
                player.sendSystemMessage(Component.literal("There is already a shop here."));
                return false;
            }

            if (manager.countShops(player.getUUID()) >= TreasuryConfig.DATA.shop.maxShopsPerPlayer) {
                player.sendSystemMessage(Component.literal("Shop limit reached: " + TreasuryConfig.DATA.shop.maxShopsPerPlayer));
                return false;
            }

            Shop shop = Shop.createEmpty(location, player.getUUID(), player.getGameProfile().name());
            if (!manager.registerShop(shop)) {
                player.sendSystemMessage(Component.literal("Could not create the shop."));
                return false;
            }
            ShopDisplayManager.update(player, shop);
            manager.markChanged();
        }

        player.sendSystemMessage(Component.literal("Shop created at " + location.displayText() + "."));
        return true;
    }

    /**
     * Entry point for explicit saves: every failure and the success are reported to the player in
     * chat.
     */
    public static boolean updateTemplate(
            ServerPlayer player,
            ShopLocation location,
            List<ItemStack> sellPrices,
            List<ItemStack> buyPrices,
            List<ItemStack> products
    ) {
        return updateTemplate(player, location, sellPrices, buyPrices, products, true);
    }

    /**
     * Entry point for live edits: the checks and writes are the same, but with notify set to false
     * no chat message is sent for either failure or success.
     */
    public static boolean updateTemplateLive(
            ServerPlayer player,
            ShopLocation location,
            List<ItemStack> sellPrices,
            List<ItemStack> buyPrices,
            List<ItemStack> products
    ) {
        return updateTemplate(player, location, sellPrices, buyPrices, products, false);
    }

    /**
     * Replaces the sell prices, buy prices and products of an existing shop. The template is
     * validated before locking. Inside the lock the shop is looked up again because it may have
     * been deleted, and the caller must be the owner or hold the admin shop permission. Unlike
     * createShop, the create permission itself is not checked here.
     */
    private static boolean updateTemplate(
            ServerPlayer player,
            ShopLocation location,
            List<ItemStack> sellPrices,
            List<ItemStack> buyPrices,
            List<ItemStack> products,
            boolean notify
    ) {
        if (!isValidTemplate(sellPrices, buyPrices, products)) {
            if (notify) {
                player.sendSystemMessage(Component.literal("Set at least one sell or buy price and at least one item stack."));
            }
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = manager.getShop(location);
            if (shop == null) {
                if (notify) {
                    player.sendSystemMessage(Component.literal("This shop no longer exists."));
                }
                return false;
            }

            if (!canManage(player, shop)) {
                if (notify) {
                    player.sendSystemMessage(Component.literal("You do not have permission to manage this shop."));
                }
                return false;
            }

            // The stored owner name is refreshed only when the owner edits, so an admin saving
            // someone else's shop does not overwrite the owner's name with the admin's.
            if (ownsShop(player, shop)) {
                shop.setOwnerName(player.getGameProfile().name());
            }
            shop.setSellPrices(sellPrices);
            shop.setBuyPrices(buyPrices);
            shop.setProducts(products);
            // The display is rebuilt after all three lists are set, so it reflects the complete
            // new template.
            ShopDisplayManager.update(player, shop);
            manager.markChanged();
        }

        if (notify) {
            player.sendSystemMessage(Component.literal("Saved shop offers and items."));
        }
        return true;
    }

    /**
     * The player buys the shop's products and pays its sell prices. Every check runs before any
     * item moves, so a refusal leaves both inventories untouched. Inside the lock the order is:
     * take the payment from the buyer, take the products from the container (skipped for an admin
     * shop), then put the payment into the container. Products are handed out after the lock is
     * released.
     */
    public static boolean buy(ServerPlayer buyer, ShopLocation location) {
        if (!PermissionsUtil.hasPermission(buyer, "dravoro.shop.buy", 0)) {
            buyer.sendSystemMessage(Component.literal("You do not have permission to buy from shops."));
            return false;
        }

        Shop shop;
        boolean becameOutOfStock;
        synchronized (ShopManager.getInstance()) {
            shop = ShopManager.getInstance().getShop(location);
            if (shop == null) {
                buyer.sendSystemMessage(Component.literal("This shop no longer exists."));
                return false;
            }

            // Owners are pointed to the owner menu instead of trading with their own shop.
            if (shop.ownerUuid().equals(buyer.getUUID())) {
                buyer.sendSystemMessage(Component.literal("Open the owner menu to manage your shop."));
                return false;
            }

            if (!shop.hasSellOffer()) {
                buyer.sendSystemMessage(Component.literal("This shop is not selling these items."));
                return false;
            }

            // The container is resolved from the world again on each trade. Null means the
            // dimension cannot be resolved, or the block at the shop position is not a container.
            Container stockContainer = resolveContainer(buyer, shop.location());
            if (stockContainer == null) {
                buyer.sendSystemMessage(Component.literal("The original shop barrel is missing."));
                return false;
            }

            // An admin shop has unlimited stock, so its container is not checked for products.
            // Example: products of two 32-iron stacks merge to 64 iron; with 40 iron in stock the
            // reported shortfall is 24x iron.
            RequiredStack missingStock = shop.adminShop() ? null : firstMissingFromContainer(stockContainer, shop.products());
            if (missingStock != null) {
                buyer.sendSystemMessage(Component.literal(
                        "Shop is out of stock. Missing " + formatRequired(missingStock) + "."
                ));
                return false;
            }

            // Checked against merged totals, so two price entries of 5 emeralds each need 10
            // emeralds anywhere in the buyer's inventory.
            RequiredStack missingPayment = firstMissingFromInventory(buyer.getInventory(), shop.sellPrices());
            if (missingPayment != null) {
                buyer.sendSystemMessage(Component.literal(
                        "You are missing " + formatRequired(missingPayment) + " for this purchase."
                ));
                return false;
            }

            // Simulates the sale on a copy of the container: the products leave first, freeing
            // slots, and then each payment entry is placed. A non-empty result is the first
            // payment entry that would not fit.
            ItemStack blockedPayment = firstUnstorablePaymentAfterSale(stockContainer, shop);
            if (!blockedPayment.isEmpty()) {
                buyer.sendSystemMessage(Component.literal(
                        "Shop inventory does not have room for payment stack " + formatStack(blockedPayment) + "."
                ));
                return false;
            }

            removeProductsFromInventory(buyer.getInventory(), shop.sellPrices());
            if (!shop.adminShop()) {
                removeProductsFromStock(stockContainer, shop);
            }
            // The payment goes into the container even for an admin shop, which is why the room
            // check above applies to admin shops too.
            addPaymentToStock(stockContainer, shop.sellPrices());
            // Computed inside the lock right after the stock change, so the warning fires only for
            // the trade that left too little stock for another sale; later buys are refused by the
            // stock check before reaching this line. Admin shops never count as out of stock.
            becameOutOfStock = !shop.adminShop() && !hasStockForSale(stockContainer, shop);
        }

        // Each product is copied before granting, because Inventory.add shrinks the stack it is
        // given; the shop's stored product stacks stay intact.
        for (ItemStack product : shop.products()) {
            grantItems(buyer, product.copy());
        }
        buyer.sendSystemMessage(Component.literal(
                "You bought " + describeProducts(shop.products()) + " from " + shop.displayName()
                        + " for " + formatStacks(shop.sellPrices()) + "."
        ));

        // getPlayer returns null when the owner is offline, which skips both owner messages below.
        ServerPlayer owner = buyer.level().getServer().getPlayerList().getPlayer(shop.ownerUuid());
        playBuySound(buyer, shop);

        // The same buyNotificationsEnabled flag controls the owner's message and sound for both
        // buys and sells; admin shops never notify.
        if (owner != null && !shop.adminShop() && shop.buyNotificationsEnabled()) {
            owner.sendSystemMessage(Component.literal(
                    buyer.getGameProfile().name() + " bought "
                            + describeProducts(shop.products()) + " from your shop at "
                            + location.displayText() + "."
            ));
            playBuySound(owner, shop);
        }

        if (owner != null && becameOutOfStock && shop.stockWarningsEnabled()) {
            owner.sendSystemMessage(Component.literal("Your shop at " + location.displayText() + " ran out of stock."));
        }

        return true;
    }

    /**
     * The player sells the shop's products to it and receives the shop's buy prices, using the
     * same permission node as buy. Checks run in this order: shop exists, caller is not the owner,
     * shop has a buy offer, container exists, seller holds the products, shop can pay, shop has
     * room. Only then do items move.
     */
    public static boolean sell(ServerPlayer seller, ShopLocation location) {
        if (!PermissionsUtil.hasPermission(seller, "dravoro.shop.buy", 0)) {
            seller.sendSystemMessage(Component.literal("You do not have permission to trade with shops."));
            return false;
        }

        Shop shop;
        boolean becameUnableToBuy;
        synchronized (ShopManager.getInstance()) {
            shop = ShopManager.getInstance().getShop(location);
            if (shop == null) {
                seller.sendSystemMessage(Component.literal("This shop no longer exists."));
                return false;
            }

            if (shop.ownerUuid().equals(seller.getUUID())) {
                seller.sendSystemMessage(Component.literal("Open the owner menu to manage your shop."));
                return false;
            }

            if (!shop.hasBuyOffer()) {
                seller.sendSystemMessage(Component.literal("This shop is not buying these items."));
                return false;
            }

            Container stockContainer = resolveContainer(seller, shop.location());
            if (stockContainer == null) {
                seller.sendSystemMessage(Component.literal("The original shop barrel is missing."));
                return false;
            }

            RequiredStack missingProducts = firstMissingFromInventory(seller.getInventory(), shop.products());
            if (missingProducts != null) {
                seller.sendSystemMessage(Component.literal(
                        "You are missing " + formatRequired(missingProducts) + " to sell to this shop."
                ));
                return false;
            }

            // For an admin shop this payment check and the room check below are both skipped. The
            // seller's products are then removed without being stored, and the payment is granted
            // without being taken from the container.
            RequiredStack missingShopPayment = shop.adminShop() ? null : firstMissingFromContainer(stockContainer, shop.buyPrices());
            if (missingShopPayment != null) {
                seller.sendSystemMessage(Component.literal(
                        "Shop cannot pay yet. Missing " + formatRequired(missingShopPayment) + "."
                ));
                return false;
            }

            // Simulates removing the payment from a copy of the container and then placing each
            // product entry; the paid-out items free slots that the products may use.
            ItemStack blockedProduct = shop.adminShop() ? ItemStack.EMPTY : firstUnstorableProductAfterBuy(stockContainer, shop);
            if (!blockedProduct.isEmpty()) {
                seller.sendSystemMessage(Component.literal(
                        "Shop inventory does not have room for " + formatStack(blockedProduct) + "."
                ));
                return false;
            }

            removeProductsFromInventory(seller.getInventory(), shop.products());
            if (!shop.adminShop()) {
                removePaymentFromStock(stockContainer, shop.buyPrices());
                addProductsToStock(stockContainer, shop.products());
            }
            // True only when this trade left the shop unable to do another one: no buy offer, too
            // little payment left, or no room for another batch of products.
            becameUnableToBuy = !shop.adminShop() && !canShopBuyMore(stockContainer, shop);
        }

        // Given to the seller after the lock is released; grantItems copies each non-empty entry,
        // so the shop's own buy price stacks are not handed over.
        grantItems(seller, shop.buyPrices());
        seller.sendSystemMessage(Component.literal(
                "You sold " + describeProducts(shop.products()) + " to " + shop.displayName()
                        + " for " + formatStacks(shop.buyPrices()) + "."
        ));

        ServerPlayer owner = seller.level().getServer().getPlayerList().getPlayer(shop.ownerUuid());
        playSellSound(seller, shop);
        if (owner != null && !shop.adminShop() && shop.buyNotificationsEnabled()) {
            owner.sendSystemMessage(Component.literal(
                    seller.getGameProfile().name() + " sold "
                            + describeProducts(shop.products()) + " to your shop at "
                            + location.displayText() + "."
            ));
            playSellSound(owner, shop);
        }

        if (owner != null && becameUnableToBuy && shop.stockWarningsEnabled()) {
            owner.sendSystemMessage(Component.literal("Your shop at " + location.displayText() + " cannot buy more items."));
        }

        return true;
    }

    /**
     * Deletes a shop for its owner or an admin. The display is cleared and the barrel's stored
     * items are dropped before the shop is removed from the manager, all under the lock. If the
     * dimension cannot be resolved or the block entity is not a barrel, the drop step is skipped
     * and the shop is still removed.
     */
    public static boolean deleteShop(ServerPlayer player, ShopLocation location) {
        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = manager.getShop(location);
            if (shop == null) {
                player.sendSystemMessage(Component.literal("This shop no longer exists."));
                return false;
            }

            if (!canManage(player, shop) && !PermissionsUtil.hasPermission(player, "dravoro.admin.shop", 2)) {
                player.sendSystemMessage(Component.literal("You do not have permission to delete this shop."));
                return false;
            }

            // A deletion by anyone other than the owner also reports the owner's name, in addition
            // to the usual confirmation.
            boolean adminDelete = !shop.ownerUuid().equals(player.getUUID());
            ShopDisplayManager.clear(player, shop);
            ServerLevel level = resolveLevel(player, location);
            if (level != null) {
                BlockEntity blockEntity = level.getBlockEntity(location.blockPos());
                if (blockEntity instanceof BarrelBlockEntity barrel) {
                    // Drop everything kept in the upper slot range before the shop is removed
                    for (int i = 27; i < 54; i++) {
                        ItemStack stack = barrel.getItem(i);
                        if (!stack.isEmpty()) {
                            // The +0.5 offsets place the drops at the centre of the shop block. A
                            // copy is dropped and the slot is then emptied, so the items do not
                            // exist twice.
                            Containers.dropItemStack(
                                    level,
                                    location.x() + 0.5,
                                    location.y() + 0.5,
                                    location.z() + 0.5,
                                    stack.copy()
                            );
                            barrel.setItem(i, ItemStack.EMPTY);
                        }
                    }
                    // A single setChanged after the loop flags the barrel's changed contents.
                    barrel.setChanged();
                }
            }

            manager.removeShop(location);
            if (adminDelete) {
                player.sendSystemMessage(Component.literal("Deleted " + shop.ownerName() + "'s shop."));
            }
        }

        player.sendSystemMessage(Component.literal("Shop deleted."));
        return true;
    }

    /**
     * Flips the owner's trade notifications; buy and sell read this flag for the owner's chat
     * message and sound.
     */
    public static boolean toggleBuyNotifications(ServerPlayer player, ShopLocation location) {
        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            shop.setBuyNotificationsEnabled(!shop.buyNotificationsEnabled());
            manager.markChanged();
            player.sendSystemMessage(Component.literal("Buy notifications " + (shop.buyNotificationsEnabled() ? "enabled." : "disabled.")));
            return true;
        }
    }

    /**
     * Flips the owner's stock warnings. buy sends one when stock runs out, and sell sends one when
     * the shop can no longer buy.
     */
    public static boolean toggleStockWarnings(ServerPlayer player, ShopLocation location) {
        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            shop.setStockWarningsEnabled(!shop.stockWarningsEnabled());
            manager.markChanged();
            player.sendSystemMessage(Component.literal("Stock warnings " + (shop.stockWarningsEnabled() ? "enabled." : "disabled.")));
            return true;
        }
    }

    /**
     * Admin permission is required on top of managing the shop, so an owner without it cannot turn
     * on unlimited stock. While it is enabled, buy and sell skip the container stock and payment
     * checks.
     */
    public static boolean toggleAdminShop(ServerPlayer player, ShopLocation location) {
        if (!PermissionsUtil.hasPermission(player, "dravoro.admin.shop", 2)) {
            player.sendSystemMessage(Component.literal("You do not have permission to enable unlimited stock."));
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            shop.setAdminShop(!shop.adminShop());
            manager.markChanged();
            player.sendSystemMessage(Component.literal("Unlimited stock " + (shop.adminShop() ? "enabled." : "disabled.")));
            return true;
        }
    }

    /**
     * A null theme is refused without a message, after the permission check.
     */
    public static boolean setTheme(ServerPlayer player, ShopLocation location, ShopTheme theme) {
        if (!hasShopEditPermission(player)) {
            player.sendSystemMessage(Component.literal("You do not have permission to customize shops."));
            return false;
        }
        if (theme == null) {
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            shop.setTheme(theme);
            manager.markChanged();
            player.sendSystemMessage(Component.literal("Shop theme set to " + shop.theme().id() + "."));
            return true;
        }
    }

    /**
     * Sets the sound played on buys and plays it once to the caller as a preview.
     */
    public static boolean setBuySound(ServerPlayer player, ShopLocation location, ShopBuySound sound) {
        if (!hasShopEditPermission(player)) {
            player.sendSystemMessage(Component.literal("You do not have permission to customize shops."));
            return false;
        }
        if (sound == null) {
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            shop.setBuySound(sound);
            manager.markChanged();
            player.sendSystemMessage(Component.literal("Buy sound set to " + shop.buySound().id() + "."));
            playBuySound(player, shop);
            return true;
        }
    }

    /**
     * Same as setBuySound but for the sell sound; both use the ShopBuySound type.
     */
    public static boolean setSellSound(ServerPlayer player, ShopLocation location, ShopBuySound sound) {
        if (!hasShopEditPermission(player)) {
            player.sendSystemMessage(Component.literal("You do not have permission to customize shops."));
            return false;
        }
        if (sound == null) {
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            shop.setSellSound(sound);
            manager.markChanged();
            player.sendSystemMessage(Component.literal("Sell sound set to " + shop.sellSound().id() + "."));
            playSellSound(player, shop);
            return true;
        }
    }

    /**
     * The length is measured on the trimmed name, but the name is stored as passed in. The reply
     * treats null or blank input as removing the name; otherwise it shows the name rendered
     * through TextUtil.parseMini.
     */
    public static boolean setCustomName(ServerPlayer player, ShopLocation location, String customName) {
        if (!hasShopEditPermission(player)) {
            player.sendSystemMessage(Component.literal("You do not have permission to customize shops."));
            return false;
        }
        if (visibleLength(customName) > MAX_DISPLAY_TEXT_LENGTH) {
            player.sendSystemMessage(Component.literal("Custom shop name is too long."));
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            shop.setCustomName(customName);
            manager.markChanged();
            player.sendSystemMessage(customName == null || customName.isBlank()
                    ? Component.literal("Removed custom shop name.")
                    : Component.literal("Set shop name to: ").append(TextUtil.parseMini(customName)));
            return true;
        }
    }

    /**
     * Works like setCustomName for the sale text, but the text is stored on the shop's mutable
     * display settings and is followed by a display refresh.
     */
    public static boolean setSaleText(ServerPlayer player, ShopLocation location, String saleText) {
        if (!hasShopEditPermission(player)) {
            player.sendSystemMessage(Component.literal("You do not have permission to add sale text."));
            return false;
        }
        if (visibleLength(saleText) > MAX_DISPLAY_TEXT_LENGTH) {
            player.sendSystemMessage(Component.literal("Sale text is too long."));
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            ShopDisplaySettings display = shop.mutableDisplay();
            display.setSaleText(saleText);
            ShopDisplayManager.update(player, shop);
            manager.markChanged();
            player.sendSystemMessage(saleText == null || saleText.isBlank()
                    ? Component.literal("Removed sale text.")
                    : Component.literal("Set sale text to: ").append(TextUtil.parseMini(saleText)));
            return true;
        }
    }

    /**
     * Saves the name and sale text together. Both are trimmed, with null turned into an empty
     * string, and both lengths are checked before the lock is taken, so a value that is too long
     * in either field leaves both fields unchanged.
     */
    public static boolean saveTextFields(ServerPlayer player, ShopLocation location, String customName, String saleText) {
        if (!hasShopEditPermission(player)) {
            player.sendSystemMessage(Component.literal("You do not have permission to customize shops."));
            return false;
        }

        String normalizedName = customName == null ? "" : customName.trim();
        String normalizedSaleText = saleText == null ? "" : saleText.trim();
        if (visibleLength(normalizedName) > MAX_DISPLAY_TEXT_LENGTH) {
            player.sendSystemMessage(Component.literal("Custom shop name is too long."));
            return false;
        }
        if (visibleLength(normalizedSaleText) > MAX_DISPLAY_TEXT_LENGTH) {
            player.sendSystemMessage(Component.literal("Sale text is too long."));
            return false;
        }
        if (!normalizedSaleText.isBlank() && !hasShopEditPermission(player)) {
            player.sendSystemMessage(Component.literal("You do not have permission to add sale text."));
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            ShopDisplaySettings display = shop.mutableDisplay();
            shop.setCustomName(normalizedName);
            display.setSaleText(normalizedSaleText);
            ShopDisplayManager.update(player, shop);
            manager.markChanged();
        }
        player.sendSystemMessage(Component.literal("Saved shop text fields."));
        return true;
    }

    /**
     * A null type means NONE, which clears the display. Choosing FRAME resets the facing to south
     * every time, even when the shop already had a frame display.
     */
    public static boolean setDisplayType(ServerPlayer player, ShopLocation location, ShopDisplayType type) {
        if (!hasShopEditPermission(player)) {
            player.sendSystemMessage(Component.literal("You do not have permission to build shop displays."));
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            ShopDisplaySettings display = shop.mutableDisplay();
            ShopDisplayType nextType = type == null ? ShopDisplayType.NONE : type;
            // A glass display needs free space directly above the shop block; see
            // canBuildGlassDisplay.
            if (nextType == ShopDisplayType.GLASS && !canBuildGlassDisplay(player, location)) {
                player.sendSystemMessage(Component.literal("You cannot add a glass display when there is a block above the shop."));
                return false;
            }
            if (nextType == ShopDisplayType.FRAME) {
                display.setFacing("south");
            }
            display.setType(nextType);
            ShopDisplayManager.update(player, shop);
            manager.markChanged();
            player.sendSystemMessage(Component.literal(nextType == ShopDisplayType.NONE
                    ? "Cleared shop display."
                    : "Display set to " + nextType.id() + "."));
            return true;
        }
    }

    /**
     * Only glass and frame displays have a light. Turning the light on needs free space above the
     * shop, while turning it off has no space check.
     */
    public static boolean toggleDisplayLight(ServerPlayer player, ShopLocation location) {
        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            ShopDisplaySettings display = shop.mutableDisplay();
            if (display.type() != ShopDisplayType.GLASS && display.type() != ShopDisplayType.FRAME) {
                player.sendSystemMessage(Component.literal("Build a glass or frame display before changing its light."));
                return false;
            }
            if (!display.lightEnabled() && !canBuildGlassDisplay(player, location)) {
                player.sendSystemMessage(Component.literal("You cannot add light when there is a block above the shop."));
                return false;
            }
            display.setLightEnabled(!display.lightEnabled());
            ShopDisplayManager.update(player, shop);
            manager.markChanged();
            player.sendSystemMessage(Component.literal("Display light " + (display.lightEnabled() ? "enabled." : "disabled.")));
            return true;
        }
    }

    /**
     * Flips whether a frame display's item is moved to the top; other display types are refused.
     */
    public static boolean toggleDisplayMoveToTop(ServerPlayer player, ShopLocation location) {
        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            ShopDisplaySettings display = shop.mutableDisplay();
            if (display.type() != ShopDisplayType.FRAME) {
                player.sendSystemMessage(Component.literal("Build a frame display before moving the item."));
                return false;
            }
            display.setMovedToTop(!display.movedToTop());
            ShopDisplayManager.update(player, shop);
            manager.markChanged();
            player.sendSystemMessage(Component.literal("Frame top position " + (display.movedToTop() ? "enabled." : "disabled.")));
            return true;
        }
    }

    /**
     * Sets a display material from an item id. The part name is matched loosely through
     * DisplayBlockTarget, which also fixes the display type that must already be built. Any block
     * item is accepted, except that the glass part needs a glass block.
     */
    public static boolean changeDisplayBlockByItemId(ServerPlayer player, ShopLocation location, String part, String itemId) {
        DisplayBlockTarget target = DisplayBlockTarget.fromPart(part);
        if (target == null) {
            player.sendSystemMessage(Component.literal("Unknown display material setting."));
            return false;
        }

        Block block = blockFromItemId(itemId);
        if (block == Blocks.AIR) {
            player.sendSystemMessage(Component.literal("Choose a valid block item."));
            return false;
        }

        if (target == DisplayBlockTarget.GLASS && !isGlassDisplayBlock(block)) {
            player.sendSystemMessage(Component.literal("Choose a valid glass block item."));
            return false;
        }

        return changeDisplayBlock(player, location, target.requiredType, target.part, block);
    }

    /**
     * Sets a display material from a fixed option list. The part must exactly match glass, base or
     * frame, and the id must appear in that part's list. The caller supplies the display type that
     * must already be built.
     */
    public static boolean setDisplayBlock(ServerPlayer player, ShopLocation location, ShopDisplayType requiredType, String part, String blockId) {
        String[] options = switch (part) {
            case "glass" -> GLASS_BLOCK_OPTIONS;
            case "base" -> BASE_BLOCK_OPTIONS;
            case "frame" -> FRAME_BLOCK_OPTIONS;
            default -> null;
        };
        if (options == null || !contains(options, blockId)) {
            player.sendSystemMessage(Component.literal("That display " + part + " is not available."));
            return false;
        }

        Block block = blockFromId(blockId);
        if (block == Blocks.AIR || ("glass".equals(part) && !isGlassDisplayBlock(block))) {
            player.sendSystemMessage(Component.literal("That display " + part + " is not valid."));
            return false;
        }

        return changeDisplayBlock(player, location, requiredType, part, block);
    }

    /**
     * Clears only the frame material by storing an empty id; the display stays of type FRAME.
     */
    public static boolean removeFrameBlock(ServerPlayer player, ShopLocation location) {
        if (!hasShopEditPermission(player)) {
            player.sendSystemMessage(Component.literal("You do not have permission to build shop displays."));
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }
            ShopDisplaySettings display = shop.mutableDisplay();
            if (display.type() != ShopDisplayType.FRAME) {
                player.sendSystemMessage(Component.literal("Build a frame display before removing its frame."));
                return false;
            }
            display.setFrameBlockId("");
            ShopDisplayManager.update(player, shop);
            manager.markChanged();
        }
        player.sendSystemMessage(Component.literal("Frame removed."));
        return true;
    }

    /**
     * True for the owner or for a holder of the admin shop permission; a null player or shop gives
     * false.
     */
    public static boolean canManage(ServerPlayer player, Shop shop) {
        return ownsShop(player, shop)
                || (player != null && shop != null && PermissionsUtil.hasPermission(player, "dravoro.admin.shop", 2));
    }

    private static boolean ownsShop(ServerPlayer player, Shop shop) {
        return player != null && shop != null && shop.ownerUuid().equals(player.getUUID());
    }

    /**
     * Either the shop creation permission or the admin shop permission allows cosmetic edits;
     * ownership is checked separately through requireManagedShop.
     */
    private static boolean hasShopEditPermission(ServerPlayer player) {
        return player != null && (PermissionsUtil.hasPermission(player, "dravoro.shop.create", 0)
                || PermissionsUtil.hasPermission(player, "dravoro.admin.shop", 2));
    }

    /**
     * Looks up the shop without taking the manager lock and resolves the container from the shop's
     * stored location. Returns null for null arguments, for no shop at the location, or for no
     * container at the block.
     */
    public static Container shopStockContainer(ServerPlayer player, ShopLocation location) {
        if (player == null || location == null) {
            return null;
        }

        Shop shop = ShopManager.getInstance().getShop(location);
        return shop == null ? null : resolveContainer(player, shop.location());
    }

    /**
     * Example: a stack of 3 diamonds gives 3x Diamond. The stack's hover name is used, so a
     * renamed item shows its custom name.
     */
    public static String formatStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "nothing";
        }
        return stack.getCount() + "x " + stack.getHoverName().getString();
    }

    /**
     * Merges entries with the same item and components before formatting. Example: 16 gold plus 16
     * gold gives 32x Gold Ingot, while 16 gold plus 1 diamond gives 2 item stacks. The merged
     * total is capped at Integer.MAX_VALUE for copyWithCount.
     */
    public static String formatStacks(List<ItemStack> stacks) {
        if (stacks == null || stacks.isEmpty()) {
            return "nothing";
        }

        List<ItemStack> merged = new ArrayList<>();
        for (RequiredStack required : mergeRequirements(stacks)) {
            merged.add(required.stack.copyWithCount((int) Math.min(required.amount, Integer.MAX_VALUE)));
        }

        if (merged.isEmpty()) {
            return "nothing";
        }
        if (merged.size() == 1) {
            return formatStack(merged.getFirst());
        }
        return merged.size() + " item stacks";
    }

    /**
     * Returns the shop only if it exists and the player may manage it; otherwise it tells the
     * player why and returns null. Callers hold the manager lock both while calling it and while
     * using the result.
     */
    private static Shop requireManagedShop(ServerPlayer player, ShopLocation location) {
        Shop shop = ShopManager.getInstance().getShop(location);
        if (shop == null) {
            player.sendSystemMessage(Component.literal("This shop no longer exists."));
            return null;
        }

        if (!canManage(player, shop)) {
            player.sendSystemMessage(Component.literal("You do not have permission to manage this shop."));
            return null;
        }

        return shop;
    }

    /**
     * A template needs at least one non-empty sell or buy price, and between one and
     * maxProductsPerShop non-empty products. Example with a limit of 2: products [64 stone, empty,
     * 1 apple] count 2 and pass, while a third non-empty stack fails. Empty entries do not count
     * toward the limit.
     */
    private static boolean isValidTemplate(List<ItemStack> sellPrices, List<ItemStack> buyPrices, List<ItemStack> products) {
        boolean hasPrice = hasNonEmptyStack(sellPrices) || hasNonEmptyStack(buyPrices);
        if (!hasPrice || products == null || products.isEmpty()) {
            return false;
        }

        int productCount = 0;
        for (ItemStack product : products) {
            if (product != null && !product.isEmpty()) {
                productCount++;
            }
        }

        return productCount > 0 && productCount <= TreasuryConfig.DATA.shop.maxProductsPerShop;
    }

    /**
     * Trims first and treats null as empty, so surrounding spaces never count toward
     * MAX_DISPLAY_TEXT_LENGTH.
     */
    private static int visibleLength(String value) {
        return TextUtil.visibleLength(value == null ? "" : value.trim());
    }

    private static boolean hasNonEmptyStack(List<ItemStack> stacks) {
        if (stacks == null) {
            return false;
        }

        for (ItemStack stack : stacks) {
            if (stack != null && !stack.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Totals every inventory slot whose item and components match, summing counts as a long.
     */
    private static long countMatching(Inventory inventory, ItemStack required) {
        long count = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (sameTemplate(stack, required)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Removes the stack's own count; the three-argument form does the work.
     */
    private static void removeItemStack(Inventory inventory, ItemStack required) {
        removeItemStack(inventory, required, required.getCount());
    }

    /**
     * Takes up to amount from matching slots in slot order and stops when done. Example: 40 needed
     * from slots holding 32 and 16 empties the first slot and leaves 8 in the second. A shortfall
     * is not reported, so callers check availability first.
     */
    private static void removeItemStack(Inventory inventory, ItemStack required, long amount) {
        long remaining = amount;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (sameTemplate(stack, required)) {
                int removed = (int) Math.min(remaining, stack.getCount());
                stack.shrink(removed);
                if (stack.isEmpty()) {
                    inventory.setItem(slot, ItemStack.EMPTY);
                }
                remaining -= removed;
            }
        }
    }

    /**
     * True when the stock list holds every merged requirement. An empty or all-empty product list
     * gives false rather than true, so a shop with nothing to sell never counts as stocked.
     */
    private static boolean hasBundle(List<ItemStack> stock, List<ItemStack> products) {
        List<RequiredStack> requiredStacks = mergeRequirements(products);
        for (RequiredStack required : requiredStacks) {
            if (countMatching(stock, required.stack) < required.amount) {
                return false;
            }
        }
        return !requiredStacks.isEmpty();
    }

    /**
     * Copies each slot into a list, so hasBundle can read the stock without touching the
     * container.
     */
    private static boolean hasStockForSale(Container container, Shop shop) {
        ArrayList<ItemStack> available = new ArrayList<>(container.getContainerSize());
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            available.add(container.getItem(slot).copy());
        }
        return hasBundle(available, shop.products());
    }

    /**
     * True when the inventory covers every requirement and at least one non-empty requirement
     * exists.
     */
    private static boolean hasProductBundle(Inventory inventory, List<ItemStack> products) {
        return firstMissingFromInventory(inventory, products) == null && hasNonEmptyStack(products);
    }

    /**
     * True when the container holds the full payment and the payment list is not empty;
     * canShopBuyMore uses this.
     */
    private static boolean hasPaymentInStock(Container container, List<ItemStack> payments) {
        return firstMissingFromContainer(container, payments) == null && hasNonEmptyStack(payments);
    }

    private static boolean canStorePaymentAfterSale(Container container, Shop shop) {
        return firstUnstorablePaymentAfterSale(container, shop).isEmpty();
    }

    /**
     * Works on copies, so nothing in the container changes. Removing the products is simulated
     * first because a sale frees those slots before the payment arrives; admin shops keep their
     * stock and skip this step. Payment entries are placed one by one, without merging, using the
     * same two-pass placement as addToContainer. Returns a copy of the first entry that does not
     * fully fit, or EMPTY.
     */
    private static ItemStack firstUnstorablePaymentAfterSale(Container container, Shop shop) {
        ArrayList<ItemStack> simulated = new ArrayList<>(container.getContainerSize());
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            simulated.add(container.getItem(slot).copy());
        }

        if (!shop.adminShop()) {
            for (RequiredStack required : mergeRequirements(shop.products())) {
                removeFromStacks(simulated, required.stack, required.amount);
            }
        }
        for (ItemStack payment : shop.sellPrices()) {
            if (!addToStacks(simulated, payment.copy())) {
                return payment.copy();
            }
        }
        return ItemStack.EMPTY;
    }

    private static boolean canStoreProductsAfterBuy(Container container, Shop shop) {
        return firstUnstorableProductAfterBuy(container, shop).isEmpty();
    }

    /**
     * Counterpart of firstUnstorablePaymentAfterSale for selling: the buy prices the shop pays out
     * are removed from the copy first, then each product entry is placed. Unlike the sale version
     * it does not check adminShop; sell calls it only for non-admin shops.
     */
    private static ItemStack firstUnstorableProductAfterBuy(Container container, Shop shop) {
        ArrayList<ItemStack> simulated = new ArrayList<>(container.getContainerSize());
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            simulated.add(container.getItem(slot).copy());
        }

        for (RequiredStack required : mergeRequirements(shop.buyPrices())) {
            removeFromStacks(simulated, required.stack, required.amount);
        }
        for (ItemStack product : shop.products()) {
            if (!addToStacks(simulated, product.copy())) {
                return product.copy();
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Used after a sell to decide on the warning. The shop must still have a buy offer, enough
     * payment for one more trade, and room for one more batch of products after paying.
     */
    private static boolean canShopBuyMore(Container container, Shop shop) {
        return shop.hasBuyOffer() && hasPaymentInStock(container, shop.buyPrices()) && canStoreProductsAfterBuy(container, shop);
    }

    /**
     * Shared last step of both material setters. The display must already be of requiredType, and
     * the block is stored as its registry id, for example minecraft:oak_planks. An unknown part
     * returns false inside the lock, before any refresh or save.
     */
    private static boolean changeDisplayBlock(ServerPlayer player, ShopLocation location, ShopDisplayType requiredType, String part, Block block) {
        if (!hasShopEditPermission(player)) {
            player.sendSystemMessage(Component.literal("You do not have permission to build shop displays."));
            return false;
        }

        ShopManager manager = ShopManager.getInstance();
        synchronized (manager) {
            Shop shop = requireManagedShop(player, location);
            if (shop == null) {
                return false;
            }

            ShopDisplaySettings display = shop.mutableDisplay();
            if (display.type() != requiredType) {
                player.sendSystemMessage(Component.literal("Build a " + requiredType.id() + " display before changing its " + part + "."));
                return false;
            }

            String blockId = BuiltInRegistries.BLOCK.getKey(block).toString();
            switch (part) {
                case "glass" -> display.setGlassBlockId(blockId);
                case "base" -> display.setBaseBlockId(blockId);
                case "frame" -> display.setFrameBlockId(blockId);
                default -> {
                    return false;
                }
            }
            ShopDisplayManager.update(player, shop);
            manager.markChanged();
        }
        player.sendSystemMessage(Component.literal("Display " + part + " set to " + block.getName().getString() + "."));
        return true;
    }

    /**
     * The block directly above the shop must be air or a light block; a dimension that cannot be
     * resolved counts as blocked.
     */
    private static boolean canBuildGlassDisplay(ServerPlayer player, ShopLocation location) {
        ServerLevel level = resolveLevel(player, location);
        if (level == null) {
            return false;
        }

        BlockState above = level.getBlockState(location.blockPos().above());
        return above.isAir() || above.is(Blocks.LIGHT);
    }

    /**
     * Null ids, blank ids, unparsable ids and items that are not block items all give AIR, which
     * callers treat as invalid.
     */
    private static Block blockFromItemId(String id) {
        if (id == null || id.isBlank()) {
            return Blocks.AIR;
        }
        try {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id.trim()));
            return item instanceof BlockItem blockItem ? blockItem.getBlock() : Blocks.AIR;
        } catch (RuntimeException exception) {
            return Blocks.AIR;
        }
    }

    /**
     * Accepts plain glass, tinted glass and any id ending in _stained_glass from any namespace;
     * panes such as red_stained_glass_pane do not match.
     */
    private static boolean isGlassDisplayBlock(Block block) {
        String id = BuiltInRegistries.BLOCK.getKey(block).toString();
        return "minecraft:glass".equals(id)
                || "minecraft:tinted_glass".equals(id)
                || id.endsWith("_stained_glass");
    }

    /**
     * Exact, case-sensitive match against the option list.
     */
    private static boolean contains(String[] options, String value) {
        for (String option : options) {
            if (option.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parse failures and null lookups both map to AIR, which setDisplayBlock rejects.
     */
    private static Block blockFromId(String id) {
        try {
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
            return block == null ? Blocks.AIR : block;
        } catch (RuntimeException exception) {
            return Blocks.AIR;
        }
    }

    /**
     * Maps a part name to the field it sets and to the display type that must be built first; the
     * base belongs to a glass display.
     */
    private enum DisplayBlockTarget {
        GLASS("glass", ShopDisplayType.GLASS),
        BASE("base", ShopDisplayType.GLASS),
        FRAME("frame", ShopDisplayType.FRAME);

        private final String part;
        private final ShopDisplayType requiredType;

        DisplayBlockTarget(String part, ShopDisplayType requiredType) {
            this.part = part;
            this.requiredType = requiredType;
        }

        /**
         * Trims and lower-cases before matching, so " Frame " resolves to FRAME; any other text,
         * or null, gives null.
         */
        private static DisplayBlockTarget fromPart(String part) {
            if (part == null) {
                return null;
            }
            return switch (part.trim().toLowerCase(Locale.ROOT)) {
                case "glass" -> GLASS;
                case "base" -> BASE;
                case "frame" -> FRAME;
                default -> null;
            };
        }
    }

    /**
     * Takes the merged product totals out of the container. The earlier stock check found them
     * present, so the leftover count is not checked here.
     */
    private static void removeProductsFromStock(Container container, Shop shop) {
        for (RequiredStack required : mergeRequirements(shop.products())) {
            removeFromContainerAndReturnRemaining(container, required.stack, required.amount);
        }
        container.setChanged();
    }

    /**
     * Removes merged totals from a player's inventory; it is used for the buyer's payment and the
     * seller's products.
     */
    private static void removeProductsFromInventory(Inventory inventory, List<ItemStack> products) {
        for (RequiredStack required : mergeRequirements(products)) {
            removeItemStack(inventory, required.stack, required.amount);
        }
    }

    /**
     * The room check ran the same placement on a copy under the same lock, so a failed insert
     * means the container differs from what was simulated. Throwing stops the trade instead of
     * silently dropping the remainder that could not be placed.
     */
    private static void addPaymentToStock(Container container, List<ItemStack> payments) {
        for (ItemStack payment : payments) {
            if (payment != null && !payment.isEmpty() && !addToContainer(container, payment.copy())) {
                throw new IllegalStateException("Shop payment capacity check passed but insert failed.");
            }
        }
        container.setChanged();
    }

    /**
     * Removes merged buy price totals from the container. It throws if any part was not found,
     * because firstMissingFromContainer already confirmed the full amount was there.
     */
    private static void removePaymentFromStock(Container container, List<ItemStack> payments) {
        for (RequiredStack required : mergeRequirements(payments)) {
            long remaining = removeFromContainerAndReturnRemaining(container, required.stack, required.amount);
            if (remaining > 0) {
                throw new IllegalStateException("Shop payment check passed but payment removal failed.");
            }
        }
        container.setChanged();
    }

    /**
     * Places each product entry in the container; as with the payment, a failed insert after a
     * passed room check throws.
     */
    private static void addProductsToStock(Container container, List<ItemStack> products) {
        for (ItemStack product : products) {
            if (product != null && !product.isEmpty() && !addToContainer(container, product.copy())) {
                throw new IllegalStateException("Shop product capacity check passed but insert failed.");
            }
        }
        container.setChanged();
    }

    /**
     * List version of the removal loop, used only on simulated copies. Emptied entries become
     * ItemStack.EMPTY, so later placement sees them as free.
     */
    private static void removeFromStacks(List<ItemStack> stacks, ItemStack required, long amount) {
        long remaining = amount;
        for (int slot = 0; slot < stacks.size() && remaining > 0; slot++) {
            ItemStack stack = stacks.get(slot);
            if (sameTemplate(stack, required)) {
                int removed = (int) Math.min(remaining, stack.getCount());
                stack.shrink(removed);
                if (stack.isEmpty()) {
                    stacks.set(slot, ItemStack.EMPTY);
                }
                remaining -= removed;
            }
        }
    }

    /**
     * Two passes: first top up existing stacks of the same item to their max size, then fill empty
     * entries with up to one max stack each. Example with a max of 64: entries [60 X, empty,
     * empty] and 70 X incoming give [64 X, 64 X, 2 X]. Shrinks incoming and returns true when
     * everything was placed.
     */
    private static boolean addToStacks(List<ItemStack> stacks, ItemStack incoming) {
        for (int slot = 0; slot < stacks.size() && !incoming.isEmpty(); slot++) {
            ItemStack stack = stacks.get(slot);
            if (sameTemplate(stack, incoming)) {
                int moved = Math.min(incoming.getCount(), Math.max(0, stack.getMaxStackSize() - stack.getCount()));
                if (moved > 0) {
                    stack.grow(moved);
                    incoming.shrink(moved);
                }
            }
        }

        for (int slot = 0; slot < stacks.size() && !incoming.isEmpty(); slot++) {
            if (stacks.get(slot).isEmpty()) {
                int moved = Math.min(incoming.getCount(), incoming.getMaxStackSize());
                stacks.set(slot, incoming.copyWithCount(moved));
                incoming.shrink(moved);
            }
        }
        return incoming.isEmpty();
    }

    /**
     * Same two-pass placement as addToStacks, but on the real container; setItem is called after
     * growing a slot so the container registers the change.
     */
    private static boolean addToContainer(Container container, ItemStack incoming) {
        for (int slot = 0; slot < container.getContainerSize() && !incoming.isEmpty(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (sameTemplate(stack, incoming)) {
                int moved = Math.min(incoming.getCount(), Math.max(0, stack.getMaxStackSize() - stack.getCount()));
                if (moved > 0) {
                    stack.grow(moved);
                    incoming.shrink(moved);
                    container.setItem(slot, stack);
                }
            }
        }

        for (int slot = 0; slot < container.getContainerSize() && !incoming.isEmpty(); slot++) {
            if (container.getItem(slot).isEmpty()) {
                int moved = Math.min(incoming.getCount(), incoming.getMaxStackSize());
                container.setItem(slot, incoming.copyWithCount(moved));
                incoming.shrink(moved);
            }
        }
        return incoming.isEmpty();
    }

    /**
     * A null list counts as zero.
     */
    private static long countMatching(List<ItemStack> stacks, ItemStack required) {
        long count = 0;
        if (stacks == null) {
            return count;
        }

        for (ItemStack stack : stacks) {
            if (sameTemplate(stack, required)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * A null container counts as zero.
     */
    private static long countMatching(Container container, ItemStack required) {
        long count = 0;
        if (container == null) {
            return count;
        }

        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (sameTemplate(stack, required)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Returns the first merged requirement the inventory cannot cover, with its amount set to the
     * shortfall. Example: needing 30 iron with 12 held returns iron with 18. Returns null when
     * everything is present or nothing is required.
     */
    private static RequiredStack firstMissingFromInventory(Inventory inventory, List<ItemStack> requirements) {
        for (RequiredStack required : mergeRequirements(requirements)) {
            long available = countMatching(inventory, required.stack);
            if (available < required.amount) {
                return new RequiredStack(required.stack, required.amount - available);
            }
        }
        return null;
    }

    /**
     * Container version of firstMissingFromInventory, with the same shortfall result.
     */
    private static RequiredStack firstMissingFromContainer(Container container, List<ItemStack> requirements) {
        for (RequiredStack required : mergeRequirements(requirements)) {
            long available = countMatching(container, required.stack);
            if (available < required.amount) {
                return new RequiredStack(required.stack, required.amount - available);
            }
        }
        return null;
    }

    /**
     * Removes up to amount from the container in slot order and returns how much could not be
     * found, which is 0 on full success.
     */
    private static long removeFromContainerAndReturnRemaining(Container container, ItemStack required, long amount) {
        long remaining = amount;
        for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = container.getItem(slot);
            if (sameTemplate(stack, required)) {
                int removed = (int) Math.min(remaining, stack.getCount());
                stack.shrink(removed);
                if (stack.isEmpty()) {
                    container.setItem(slot, ItemStack.EMPTY);
                }
                remaining -= removed;
            }
        }
        container.setChanged();
        return remaining;
    }

    /**
     * Only a block entity at the shop's position that implements Container counts as stock.
     */
    private static Container resolveContainer(ServerPlayer player, ShopLocation location) {
        ServerLevel level = resolveLevel(player, location);
        if (level == null) {
            return null;
        }

        BlockEntity blockEntity = level.getBlockEntity(location.blockPos());
        return blockEntity instanceof Container container ? container : null;
    }

    /**
     * Parses the stored dimension id into a level key and asks the server for that level. A
     * malformed id throws and is caught, and an unknown dimension gives null from getLevel. In
     * both cases callers treat the shop block as unreachable.
     */
    static ServerLevel resolveLevel(ServerPlayer player, ShopLocation location) {
        try {
            ResourceKey<Level> key = ResourceKey.create(
                    Registries.DIMENSION,
                    Identifier.parse(location.dimension())
            );
            return player.level().getServer().getLevel(key);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Plays the sound twice: directly to the player at pitch 1, and in the world at the player's
     * position at pitch 2 with no excluded player, so nearby players hear it as well.
     */
    private static void playBuySound(ServerPlayer player, Shop shop) {
        player.playSound(shop.buySound().event(), 1.0f, 1.0f);
        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                shop.buySound().event(),
                SoundSource.PLAYERS,
                1.0f,
                2.0f
        );
    }

    /**
     * Sell counterpart of playBuySound, using the shop's sell sound.
     */
    private static void playSellSound(ServerPlayer player, Shop shop) {
        player.playSound(shop.sellSound().event(), 1.0f, 1.0f);
        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                shop.sellSound().event(),
                SoundSource.PLAYERS,
                1.0f,
                2.0f
        );
    }

    /**
     * Collapses entries with the same item and components into one RequiredStack that holds a
     * one-item template and a long total. It keeps first-appearance order and skips null or empty
     * entries. Example: [10 iron, 5 gold, 20 iron] gives iron 30 and gold 5.
     */
    private static List<RequiredStack> mergeRequirements(List<ItemStack> products) {
        ArrayList<RequiredStack> merged = new ArrayList<>();
        if (products == null) {
            return merged;
        }

        for (ItemStack product : products) {
            if (product == null || product.isEmpty()) {
                continue;
            }

            RequiredStack existing = null;
            for (RequiredStack candidate : merged) {
                if (sameTemplate(candidate.stack, product)) {
                    existing = candidate;
                    break;
                }
            }

            if (existing == null) {
                merged.add(new RequiredStack(product.copyWithCount(1), product.getCount()));
            } else {
                existing.amount += product.getCount();
            }
        }
        return merged;
    }

    /**
     * Item and components must match and counts are ignored; an empty or null stack never matches
     * anything.
     */
    private static boolean sameTemplate(ItemStack left, ItemStack right) {
        return left != null
                && right != null
                && !left.isEmpty()
                && !right.isEmpty()
                && ItemStack.isSameItemSameComponents(left, right);
    }

    /**
     * Inventory.add takes as much of the stack as fits and shrinks it, and whatever remains is
     * dropped at the player. broadcastChanges then syncs the open menu.
     */
    private static void grantItems(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        player.containerMenu.broadcastChanges();
    }

    /**
     * Copies each non-empty entry, so the caller's list keeps its own stacks.
     */
    private static void grantItems(ServerPlayer player, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (stack != null && !stack.isEmpty()) {
                grantItems(player, stack.copy());
            }
        }
    }

    /**
     * Unlike formatStacks, this does not merge entries or skip empty ones: a single entry is
     * formatted, and more entries are reported by count, for example 3 product stacks.
     */
    private static String describeProducts(List<ItemStack> products) {
        if (products == null || products.isEmpty()) {
            return "nothing";
        }
        if (products.size() == 1) {
            return formatStack(products.getFirst());
        }
        return products.size() + " product stacks";
    }

    /**
     * Formats a shortfall, capping its long amount to an int for the stack count.
     */
    private static String formatRequired(RequiredStack required) {
        if (required == null || required.stack == null || required.stack.isEmpty()) {
            return "nothing";
        }
        int count = (int) Math.min(required.amount, Integer.MAX_VALUE);
        return formatStack(required.stack.copyWithCount(count));
    }

    /**
     * A one-item template plus a long amount. The amount is mutable so mergeRequirements can add
     * to it, and long avoids int overflow when many counts are summed.
     */
    private static final class RequiredStack {
        private final ItemStack stack;
        private long amount;

        private RequiredStack(ItemStack stack, long amount) {
            this.stack = stack;
            this.amount = amount;
        }
    }
}
