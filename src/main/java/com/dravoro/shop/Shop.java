/*
 * Holds one shop's state: location, owner, lists of sell prices, buy prices and products, flags,
 * theme, sounds, custom name and display settings. Every list goes through cleanList on the way in
 * and copyList on the way out, so callers never share the internal ItemStack objects. Lists are
 * capped by maxProductsPerShop as configured at the moment of each set. The constructor and
 * setters replace a null theme, sound, name or display with defaults. The offer checks decide
 * whether the shop can sell, buy or act as a template.
 */
package com.dravoro.shop;

import com.dravoro.config.TreasuryConfig;
import com.dravoro.gui.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class Shop {
    private final ShopLocation location;
    private final UUID ownerUuid;
    private String ownerName;
    /**
     * Like the other two lists, this one is stored cleaned: no null or empty stacks, each entry a
     * private copy, and at most maxProductsPerShop entries, with a minimum cap of one.
     */
    private List<ItemStack> sellPrices;
    private List<ItemStack> buyPrices;
    private List<ItemStack> products;
    private boolean adminShop;
    private boolean buyNotificationsEnabled;
    private boolean stockWarningsEnabled;
    private ShopTheme theme;
    private ShopBuySound buySound;
    private ShopBuySound sellSound;
    private String customName;
    /**
     * Owned by the shop. display() hands out copies, and only mutableDisplay() exposes this
     * instance.
     */
    private ShopDisplaySettings display;

    public Shop(
            ShopLocation location,
            UUID ownerUuid,
            String ownerName,
            List<ItemStack> sellPrices,
            List<ItemStack> buyPrices,
            List<ItemStack> products,
            boolean adminShop,
            boolean buyNotificationsEnabled,
            boolean stockWarningsEnabled,
            ShopTheme theme,
            ShopBuySound buySound,
            ShopBuySound sellSound,
            String customName,
            ShopDisplaySettings display
    ) {
        this.location = location;
        this.ownerUuid = ownerUuid;
        // A null owner name is stored as empty. Unlike setOwnerName, the constructor also accepts
        // a blank value.
        this.ownerName = ownerName == null ? "" : ownerName.trim();
        // The cap is read from the live config at construction, so a lower maxProductsPerShop
        // truncates the lists whenever a shop is rebuilt.
        this.sellPrices = cleanList(sellPrices, TreasuryConfig.DATA.shop.maxProductsPerShop);
        this.buyPrices = cleanList(buyPrices, TreasuryConfig.DATA.shop.maxProductsPerShop);
        this.products = cleanList(products, TreasuryConfig.DATA.shop.maxProductsPerShop);
        this.adminShop = adminShop;
        this.buyNotificationsEnabled = buyNotificationsEnabled;
        this.stockWarningsEnabled = stockWarningsEnabled;
        this.theme = theme == null ? ShopTheme.BLACK : theme;
        this.buySound = buySound == null ? ShopBuySound.DEFAULT : buySound;
        this.sellSound = sellSound == null ? ShopBuySound.DEFAULT : sellSound;
        this.customName = customName == null ? "" : customName.trim();
        // A copy is kept so later changes to the caller's settings object do not reach this shop.
        this.display = display == null ? new ShopDisplaySettings() : display.copy();
    }

    /**
     * Builds a non-admin shop with the default theme, sounds, name and display. Both notification
     * flags come from the current shop config.
     */
    public static Shop create(
            ShopLocation location,
            UUID ownerUuid,
            String ownerName,
            List<ItemStack> sellPrices,
            List<ItemStack> buyPrices,
            List<ItemStack> products
    ) {
        return new Shop(
                location,
                ownerUuid,
                ownerName,
                sellPrices,
                buyPrices,
                products,
                false,
                TreasuryConfig.DATA.shop.buyNotificationsEnabled,
                TreasuryConfig.DATA.shop.stockWarningsEnabled,
                ShopTheme.BLACK,
                ShopBuySound.DEFAULT,
                ShopBuySound.DEFAULT,
                "",
                new ShopDisplaySettings()
        );
    }

    public static Shop createEmpty(ShopLocation location, UUID ownerUuid, String ownerName) {
        return create(location, ownerUuid, ownerName, List.of(), List.of(), List.of());
    }

    public ShopLocation location() {
        return location;
    }

    public UUID ownerUuid() {
        return ownerUuid;
    }

    public String ownerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        // Null or blank input is ignored, keeping the previous owner name.
        if (ownerName != null && !ownerName.isBlank()) {
            this.ownerName = ownerName.trim();
        }
    }

    public ItemStack sellPrice() {
        // Only the first price stack is reported, as a copy, or EMPTY when the list has none.
        return sellPrices.isEmpty() ? ItemStack.EMPTY : sellPrices.getFirst().copy();
    }

    public void setSellPrice(ItemStack sellPrice) {
        // Replaces the whole list with at most this one stack. A null or empty stack clears every
        // sell price.
        this.sellPrices = cleanList(singleStackList(sellPrice), TreasuryConfig.DATA.shop.maxProductsPerShop);
    }

    public List<ItemStack> sellPrices() {
        return copyList(sellPrices);
    }

    public void setSellPrices(List<ItemStack> sellPrices) {
        this.sellPrices = cleanList(sellPrices, TreasuryConfig.DATA.shop.maxProductsPerShop);
    }

    public ItemStack buyPrice() {
        return buyPrices.isEmpty() ? ItemStack.EMPTY : buyPrices.getFirst().copy();
    }

    public void setBuyPrice(ItemStack buyPrice) {
        this.buyPrices = cleanList(singleStackList(buyPrice), TreasuryConfig.DATA.shop.maxProductsPerShop);
    }

    public List<ItemStack> buyPrices() {
        return copyList(buyPrices);
    }

    public void setBuyPrices(List<ItemStack> buyPrices) {
        this.buyPrices = cleanList(buyPrices, TreasuryConfig.DATA.shop.maxProductsPerShop);
    }

    /**
     * price and setPrice are aliases for the sell side only; buy prices are untouched.
     */
    public ItemStack price() {
        return sellPrice();
    }

    public void setPrice(ItemStack price) {
        setSellPrice(price);
    }

    public List<ItemStack> products() {
        return copyList(products);
    }

    public void setProducts(List<ItemStack> products) {
        this.products = cleanList(products, TreasuryConfig.DATA.shop.maxProductsPerShop);
    }

    public boolean adminShop() {
        return adminShop;
    }

    public void setAdminShop(boolean adminShop) {
        this.adminShop = adminShop;
    }

    public boolean buyNotificationsEnabled() {
        return buyNotificationsEnabled;
    }

    public void setBuyNotificationsEnabled(boolean buyNotificationsEnabled) {
        this.buyNotificationsEnabled = buyNotificationsEnabled;
    }

    public boolean stockWarningsEnabled() {
        return stockWarningsEnabled;
    }

    public void setStockWarningsEnabled(boolean stockWarningsEnabled) {
        this.stockWarningsEnabled = stockWarningsEnabled;
    }

    public ShopTheme theme() {
        return theme;
    }

    public void setTheme(ShopTheme theme) {
        this.theme = theme == null ? ShopTheme.BLACK : theme;
    }

    public ShopBuySound buySound() {
        return buySound;
    }

    public void setBuySound(ShopBuySound buySound) {
        this.buySound = buySound == null ? ShopBuySound.DEFAULT : buySound;
    }

    public ShopBuySound sellSound() {
        return sellSound;
    }

    public void setSellSound(ShopBuySound sellSound) {
        this.sellSound = sellSound == null ? ShopBuySound.DEFAULT : sellSound;
    }

    public String customName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName == null ? "" : customName.trim();
    }

    /**
     * With an empty custom name and owner name "Owner", this returns "Owner's Shop".
     */
    public String displayName() {
        return customName != null && !customName.isBlank() ? customName : ownerName + "'s Shop";
    }

    public Component displayNameComponent() {
        // The custom name goes through TextUtil.parseMini, while displayName returns the raw
        // string. The owner fallback is a plain literal.
        return customName != null && !customName.isBlank()
                ? TextUtil.parseMini(customName)
                : Component.literal(ownerName + "'s Shop");
    }

    public ShopDisplaySettings display() {
        return display.copy();
    }

    public ShopDisplaySettings mutableDisplay() {
        // Returns the live instance, so edits change this shop directly, unlike display().
        return display;
    }

    public void setDisplay(ShopDisplaySettings display) {
        this.display = display == null ? new ShopDisplaySettings() : display.copy();
    }

    /**
     * A template needs at least one product plus at least one price on either side.
     */
    public boolean isValidTemplate() {
        return (!sellPrices.isEmpty() || !buyPrices.isEmpty()) && !products.isEmpty();
    }

    /**
     * Each offer direction needs its own price list as well as products.
     */
    public boolean hasSellOffer() {
        return !sellPrices.isEmpty() && !products.isEmpty();
    }

    public boolean hasBuyOffer() {
        return !buyPrices.isEmpty() && !products.isEmpty();
    }

    private static List<ItemStack> cleanList(List<ItemStack> stacks, int maxSize) {
        ArrayList<ItemStack> cleaned = new ArrayList<>();
        if (stacks == null) {
            return cleaned;
        }
        // A cap of zero or below still allows one stack. Example: maxSize 2 and input [EMPTY, A,
        // null, B, C] gives [copy of A, copy of B]; C is dropped.
        int limit = Math.max(1, maxSize);
        for (ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            // The copy keeps the caller's stacks and this list from aliasing.
            cleaned.add(stack.copy());
            if (cleaned.size() >= limit) {
                break;
            }
        }
        return cleaned;
    }

    private static List<ItemStack> copyList(List<ItemStack> stacks) {
        ArrayList<ItemStack> copy = new ArrayList<>();
        if (stacks == null) {
            return copy;
        }
        for (ItemStack stack : stacks) {
            // Null entries map to EMPTY rather than being skipped, which keeps indices aligned.
            copy.add(stack == null ? ItemStack.EMPTY : stack.copy());
        }
        return copy;
    }

    private static List<ItemStack> singleStackList(ItemStack stack) {
        ArrayList<ItemStack> stacks = new ArrayList<>();
        if (stack != null && !stack.isEmpty()) {
            // The stack is not copied here; cleanList copies it afterwards.
            stacks.add(stack);
        }
        return stacks;
    }
}
