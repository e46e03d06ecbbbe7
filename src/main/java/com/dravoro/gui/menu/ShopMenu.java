/*
 * Server-side container menu for one shop, whose layout and behaviour depend on the mode carried
 * in ShopMenuData. The constructor builds a backing container for that mode: an empty one for
 * settings and picker screens, the shop's stock container for STOCK, or a 27-slot template
 * container otherwise. It then adds the shop slots ahead of the player inventory. Button presses
 * arrive in clickMenuButton, which calls ShopService to change the shop and then usually asks
 * ShopMenuOpeners for a fresh screen. In CREATE and OWNER mode the template slots hold ghost
 * copies set by clicks, and OWNER edits are pushed to the shop as they happen.
 */
package com.dravoro.gui.menu;

import com.dravoro.registry.ModMenus;
import com.dravoro.shop.Shop;
import com.dravoro.shop.ShopBuySound;
import com.dravoro.shop.ShopDisplayType;
import com.dravoro.shop.ShopLocation;
import com.dravoro.shop.ShopManager;
import com.dravoro.shop.ShopMenuData;
import com.dravoro.shop.ShopMenuMode;
import com.dravoro.shop.ShopService;
import com.dravoro.shop.ShopTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ShopMenu extends AbstractContainerMenu {
    /**
     * Button ids the client sends through clickMenuButton; the gaps in the numbering leave no two
     * actions with the same id.
     */
    public static final int BUTTON_SAVE = 1;
    public static final int BUTTON_BACK = 2;
    public static final int BUTTON_BUY = 3;
    public static final int BUTTON_STOCK = 5;
    public static final int BUTTON_TOGGLE_NOTIFICATIONS = 7;
    public static final int BUTTON_TOGGLE_STOCK_WARNINGS = 8;
    public static final int BUTTON_DELETE = 9;
    public static final int BUTTON_TOGGLE_ADMIN = 11;
    public static final int BUTTON_OPEN_THEME_SELECT = 12;
    public static final int BUTTON_OPEN_SOUND_SELECT = 13;
    public static final int BUTTON_TOGGLE_DISPLAY_LIGHT = 17;
    public static final int BUTTON_MOVE_DISPLAY_TOP = 18;
    public static final int BUTTON_OPEN_GLASS_SELECT = 19;
    public static final int BUTTON_OPEN_BASE_SELECT = 20;
    public static final int BUTTON_OPEN_FRAME_SELECT = 21;
    public static final int BUTTON_SAVE_TEXT = 27;
    public static final int BUTTON_REMOVE_FRAME = 29;
    public static final int BUTTON_OPEN_TEXT_SETTINGS = 30;
    public static final int BUTTON_OPEN_APPEARANCE_SETTINGS = 31;
    public static final int BUTTON_OPEN_DISPLAY_SETTINGS = 32;
    public static final int BUTTON_OPEN_OPTIONS_SETTINGS = 33;
    public static final int BUTTON_SELL_TO_SHOP = 34;
    public static final int BUTTON_TOGGLE_DISPLAY_MODE = 35;
    public static final int BUTTON_EDIT_SHOP = 36;
    /**
     * Picker buttons send base plus option index; for example, the theme at index 2 sends 1002.
     * The range checks in clickMenuButton run in this order, so the sound range takes precedence
     * if it ever reaches 1150.
     */
    public static final int BUTTON_SELECT_THEME_BASE = 1000;
    public static final int BUTTON_SELECT_SOUND_BASE = 1100;
    public static final int BUTTON_SELECT_SELL_SOUND_BASE = 1150;
    public static final int BUTTON_SELECT_GLASS_BASE = 1200;
    public static final int BUTTON_SELECT_BASE_BASE = 1300;
    public static final int BUTTON_SELECT_FRAME_BASE = 1400;

    /**
     * Template container layout: slots 0 to 8 hold sell prices, 9 to 17 buy prices and 18 to 26
     * products, each group shown as a 3x3 grid.
     */
    private static final int TEMPLATE_GROUP_SIZE = 9;
    private static final int TEMPLATE_SLOT_COUNT = 27;
    private static final int STOCK_SLOT_COUNT = 54;
    private static final int FIRST_SELL_PRICE_SLOT = 0;
    private static final int FIRST_BUY_PRICE_SLOT = 9;
    private static final int FIRST_PRODUCT_SLOT = 18;
    private static final int SETUP_PLAYER_INV_Y = 172;
    private static final int STOCK_PLAYER_INV_Y = 200;
    private static final int PLAYER_INV_X = 38;
    private static final int SELL_GRID_X = 44;
    private static final int BUY_GRID_X = 134;
    private static final int PRODUCT_GRID_X = 224;
    private static final int TEMPLATE_GRID_Y = 68;
    /**
     * Picker geometry used by pickerScreenHeight: each button row is 20 pixels tall and starts 23
     * pixels below the previous one.
     */
    private static final int PICKER_BUTTON_HEIGHT = 20;
    private static final int PICKER_BUTTON_STEP = 23;
    private static final int THEME_PICKER_TOP = 68;
    private static final int SOUND_PICKER_TOP = 88;
    private static final int MATERIAL_PRESET_TOP = 146;
    private static final int COMPACT_BOTTOM_PADDING = 20;

    private final ShopMenuData data;
    private final ShopMenuMode mode;
    /**
     * Either the shop's real stock container or a local SimpleContainer. Slot indices below
     * shopSlotCount belong to it, and player inventory slots follow.
     */
    private final Container shopContainer;
    private final int shopSlotCount;

    /**
     * mode must be set before createContainer, which reads it. startOpen here is paired with
     * stopOpen in removed. Shop slots are added first so that quickMoveStack can split slot
     * indices at shopSlotCount.
     */
    public ShopMenu(int containerId, Inventory playerInventory, ShopMenuData data) {
        super(ModMenus.SHOP, containerId);
        this.data = data;
        this.mode = data.mode();
        this.shopContainer = createContainer(playerInventory);
        this.shopSlotCount = this.shopContainer.getContainerSize();

        if (this.mode == ShopMenuMode.STOCK) {
            this.shopContainer.startOpen(playerInventory.player);
        }

        if (!this.isSlotlessMode()) {
            this.addShopSlots();
            if (this.mode == ShopMenuMode.STOCK) {
                this.addStandardInventorySlots(playerInventory, PLAYER_INV_X, STOCK_PLAYER_INV_Y);
            } else {
                this.addStandardInventorySlots(playerInventory, 86, SETUP_PLAYER_INV_Y);
            }
        }
    }

    public ShopMenuData data() {
        return this.data;
    }

    public ShopMenuMode mode() {
        return this.mode;
    }

    /**
     * Pixel height the screen should use. Picker heights grow with the number of options, and
     * fixed layouts use constants.
     */
    public int screenHeight() {
        return switch (this.mode) {
            case OWNER, STOCK -> 292;
            case TEXT_SETTINGS -> 210;
            case APPEARANCE_SETTINGS, DISPLAY_SETTINGS, OPTIONS_SETTINGS -> 180;
            case THEME_SELECT -> pickerScreenHeight(THEME_PICKER_TOP, ShopTheme.values().length, 1);
            case SOUND_SELECT -> pickerScreenHeight(SOUND_PICKER_TOP, ShopBuySound.values().length, 1);
            case GLASS_SELECT -> pickerScreenHeight(MATERIAL_PRESET_TOP, ShopService.glassBlockOptions().length, 3);
            case BASE_SELECT -> pickerScreenHeight(MATERIAL_PRESET_TOP, ShopService.baseBlockOptions().length, 2);
            case FRAME_SELECT -> pickerScreenHeight(MATERIAL_PRESET_TOP, ShopService.frameBlockOptions().length, 2);
            default -> 292;
        };
    }

    /**
     * Ceiling division gives the row count, with at least one row and at least one column. For
     * example, 7 options in 3 columns give (7 + 2) / 3 = 3 rows, so the height is 146 + 2 * 23 +
     * 20 + 20 = 232.
     */
    private static int pickerScreenHeight(int firstButtonTop, int optionCount, int columns) {
        int rows = Math.max(1, (optionCount + Math.max(1, columns) - 1) / Math.max(1, columns));
        return firstButtonTop + (rows - 1) * PICKER_BUTTON_STEP + PICKER_BUTTON_HEIGHT + COMPACT_BOTTOM_PADDING;
    }

    public int shopSlotCount() {
        return this.shopSlotCount;
    }

    /**
     * Returns a copy of the first non-empty stack in the group, or EMPTY if all nine slots are
     * empty.
     */
    public ItemStack sellPriceTemplate() {
        return this.firstTemplate(FIRST_SELL_PRICE_SLOT);
    }

    public ItemStack buyPriceTemplate() {
        return this.firstTemplate(FIRST_BUY_PRICE_SLOT);
    }

    /**
     * Empty slots are skipped, so list positions do not match slot positions. For example, items
     * in slots 0 and 4 come back as a list of two.
     */
    public List<ItemStack> sellPriceTemplates() {
        return this.templates(FIRST_SELL_PRICE_SLOT, TEMPLATE_GROUP_SIZE);
    }

    public List<ItemStack> buyPriceTemplates() {
        return this.templates(FIRST_BUY_PRICE_SLOT, TEMPLATE_GROUP_SIZE);
    }

    public List<ItemStack> productTemplates() {
        return this.templates(FIRST_PRODUCT_SLOT, TEMPLATE_GROUP_SIZE);
    }

    private ItemStack firstTemplate(int firstSlot) {
        for (int slot = firstSlot; slot < firstSlot + TEMPLATE_GROUP_SIZE; slot++) {
            ItemStack stack = this.shopContainer.getItem(slot);
            if (!stack.isEmpty()) {
                return stack.copy();
            }
        }
        return ItemStack.EMPTY;
    }

    private List<ItemStack> templates(int firstSlot, int count) {
        ArrayList<ItemStack> stacks = new ArrayList<>();
        for (int slot = firstSlot; slot < firstSlot + count; slot++) {
            ItemStack stack = this.shopContainer.getItem(slot);
            if (!stack.isEmpty()) {
                stacks.add(stack.copy());
            }
        }
        return stacks;
    }

    /**
     * Only the server acts; on the client every button returns false. The result reports whether
     * the action succeeded. Toggles reopen their screen even when nothing changed, so the player
     * gets a new menu built from current shop state. Buy and sell reopen only on success.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        ShopLocation location = this.data.location();
        return switch (buttonId) {
            case BUTTON_SAVE -> this.saveTemplate(serverPlayer, location);
            case BUTTON_BACK -> this.openBack(serverPlayer, location);
            case BUTTON_BUY -> {
                boolean bought = ShopService.buy(serverPlayer, location);
                if (bought) {
                    ShopMenuOpeners.openBuy(serverPlayer, location);
                }
                yield bought;
            }
            case BUTTON_SELL_TO_SHOP -> {
                boolean sold = ShopService.sell(serverPlayer, location);
                if (sold) {
                    ShopMenuOpeners.openBuy(serverPlayer, location);
                }
                yield sold;
            }
            case BUTTON_STOCK -> ShopMenuOpeners.openStock(serverPlayer, location);
            case BUTTON_TOGGLE_NOTIFICATIONS -> {
                boolean changed = ShopService.toggleBuyNotifications(serverPlayer, location);
                ShopMenuOpeners.openOwner(serverPlayer, location);
                yield changed;
            }
            case BUTTON_TOGGLE_STOCK_WARNINGS -> {
                boolean changed = ShopService.toggleStockWarnings(serverPlayer, location);
                ShopMenuOpeners.openOwner(serverPlayer, location);
                yield changed;
            }
            // On a successful delete the container is closed rather than reopened, since the shop
            // is gone.
            case BUTTON_DELETE -> {
                boolean deleted = ShopService.deleteShop(serverPlayer, location);
                if (deleted) {
                    serverPlayer.closeContainer();
                }
                yield deleted;
            }
            case BUTTON_TOGGLE_ADMIN -> {
                boolean changed = ShopService.toggleAdminShop(serverPlayer, location);
                ShopMenuOpeners.openOwner(serverPlayer, location);
                yield changed;
            }
            case BUTTON_OPEN_THEME_SELECT -> ShopMenuOpeners.openThemeSelect(serverPlayer, location);
            case BUTTON_OPEN_SOUND_SELECT -> ShopMenuOpeners.openSoundSelect(serverPlayer, location);
            case BUTTON_OPEN_TEXT_SETTINGS -> ShopMenuOpeners.openTextSettings(serverPlayer, location);
            case BUTTON_OPEN_APPEARANCE_SETTINGS -> ShopMenuOpeners.openAppearanceSettings(serverPlayer, location);
            case BUTTON_OPEN_DISPLAY_SETTINGS -> ShopMenuOpeners.openDisplaySettings(serverPlayer, location);
            case BUTTON_OPEN_OPTIONS_SETTINGS -> ShopMenuOpeners.openOptionsSettings(serverPlayer, location);
            // Cycles GLASS to FRAME to NONE and back, starting from the type captured when this
            // menu opened. For example, a menu opened on FRAME sets NONE.
            case BUTTON_TOGGLE_DISPLAY_MODE -> {
                ShopDisplayType currentType = ShopDisplayType.fromId(this.data.displayTypeId());
                ShopDisplayType nextType = switch (currentType) {
                    case GLASS -> ShopDisplayType.FRAME;
                    case FRAME -> ShopDisplayType.NONE;
                    case NONE -> ShopDisplayType.GLASS;
                };
                boolean changed = ShopService.setDisplayType(serverPlayer, location, nextType);
                ShopMenuOpeners.openDisplaySettings(serverPlayer, location);
                yield changed;
            }
            case BUTTON_TOGGLE_DISPLAY_LIGHT -> {
                boolean changed = ShopService.toggleDisplayLight(serverPlayer, location);
                ShopMenuOpeners.openDisplaySettings(serverPlayer, location);
                yield changed;
            }
            case BUTTON_MOVE_DISPLAY_TOP -> {
                boolean changed = ShopService.toggleDisplayMoveToTop(serverPlayer, location);
                ShopMenuOpeners.openDisplaySettings(serverPlayer, location);
                yield changed;
            }
            case BUTTON_OPEN_GLASS_SELECT -> ShopMenuOpeners.openGlassSelect(serverPlayer, location);
            case BUTTON_OPEN_BASE_SELECT -> ShopMenuOpeners.openBaseSelect(serverPlayer, location);
            case BUTTON_OPEN_FRAME_SELECT -> ShopMenuOpeners.openFrameSelect(serverPlayer, location);
            case BUTTON_SAVE_TEXT -> false;
            case BUTTON_REMOVE_FRAME -> {
                boolean changed = ShopService.removeFrameBlock(serverPlayer, location);
                ShopMenuOpeners.openDisplaySettings(serverPlayer, location);
                yield changed;
            }
            case BUTTON_EDIT_SHOP -> ShopMenuOpeners.openAdminEdit(serverPlayer, location);
            // Each range maps an id to an option index by subtracting its base; for example, 1203
            // selects glassBlockOptions()[3]. The base picker stores its choice under
            // ShopDisplayType.GLASS.
            default -> {
                if (buttonId >= BUTTON_SELECT_THEME_BASE && buttonId < BUTTON_SELECT_THEME_BASE + ShopTheme.values().length) {
                    boolean changed = ShopService.setTheme(serverPlayer, location, ShopTheme.values()[buttonId - BUTTON_SELECT_THEME_BASE]);
                    ShopMenuOpeners.openThemeSelect(serverPlayer, location);
                    yield changed;
                } else if (buttonId >= BUTTON_SELECT_SOUND_BASE && buttonId < BUTTON_SELECT_SOUND_BASE + ShopBuySound.values().length) {
                    boolean changed = ShopService.setBuySound(serverPlayer, location, ShopBuySound.values()[buttonId - BUTTON_SELECT_SOUND_BASE]);
                    ShopMenuOpeners.openSoundSelect(serverPlayer, location);
                    yield changed;
                } else if (buttonId >= BUTTON_SELECT_SELL_SOUND_BASE && buttonId < BUTTON_SELECT_SELL_SOUND_BASE + ShopBuySound.values().length) {
                    boolean changed = ShopService.setSellSound(serverPlayer, location, ShopBuySound.values()[buttonId - BUTTON_SELECT_SELL_SOUND_BASE]);
                    ShopMenuOpeners.openSoundSelect(serverPlayer, location);
                    yield changed;
                } else if (buttonId >= BUTTON_SELECT_GLASS_BASE && buttonId < BUTTON_SELECT_GLASS_BASE + ShopService.glassBlockOptions().length) {
                    // setDisplayBlock runs as an argument, so the change happens before the picker
                    // named by the part string is reopened.
                    yield this.reopenDisplayBlockSelect(serverPlayer, location, "glass", ShopService.setDisplayBlock(serverPlayer, location, ShopDisplayType.GLASS, "glass", ShopService.glassBlockOptions()[buttonId - BUTTON_SELECT_GLASS_BASE]));
                } else if (buttonId >= BUTTON_SELECT_BASE_BASE && buttonId < BUTTON_SELECT_BASE_BASE + ShopService.baseBlockOptions().length) {
                    yield this.reopenDisplayBlockSelect(serverPlayer, location, "base", ShopService.setDisplayBlock(serverPlayer, location, ShopDisplayType.GLASS, "base", ShopService.baseBlockOptions()[buttonId - BUTTON_SELECT_BASE_BASE]));
                } else if (buttonId >= BUTTON_SELECT_FRAME_BASE && buttonId < BUTTON_SELECT_FRAME_BASE + ShopService.frameBlockOptions().length) {
                    yield this.reopenDisplayBlockSelect(serverPlayer, location, "frame", ShopService.setDisplayBlock(serverPlayer, location, ShopDisplayType.FRAME, "frame", ShopService.frameBlockOptions()[buttonId - BUTTON_SELECT_FRAME_BASE]));
                }
                // Reached for any id that no case or range matches.
                yield false;
            }
        };
    }

    /**
     * In template modes a plain pickup on a shop slot edits the ghost template and never reaches
     * the vanilla handling. Other input types fall through to super, where the template slots
     * refuse placement and pickup. BUY mode drops every click on shop slots, while clicks on
     * player inventory slots behave normally.
     */
    @Override
    public void clicked(int slotId, int button, ContainerInput containerInput, Player player) {
        if (this.isTemplateMode() && containerInput == ContainerInput.PICKUP && this.isShopSlot(slotId)) {
            this.handleGhostTemplateClick(slotId, button, player);
            return;
        }
        if (this.mode == ShopMenuMode.BUY && this.isShopSlot(slotId)) {
            return;
        }
        super.clicked(slotId, button, containerInput, player);
    }

    /**
     * Shift-click moves items only in STOCK mode. Items from the shop go to the player inventory,
     * filled from its end; items from the inventory go into the shop, filled from its start.
     * Returning the original copy lets the caller keep moving, while EMPTY signals that nothing
     * moved.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (this.mode != ShopMenuMode.STOCK || slotIndex < 0 || slotIndex >= this.slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack original = slot.getItem().copy();
        ItemStack moving = slot.getItem();

        if (slotIndex < this.shopSlotCount) {
            if (!this.moveItemStackTo(moving, this.shopSlotCount, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(moving, 0, this.shopSlotCount, false)) {
            return ItemStack.EMPTY;
        }

        // A fully moved stack leaves the slot explicitly emptied; a partial move only marks the
        // slot changed.
        if (moving.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    /**
     * Always true, so this menu never closes itself for distance or for the shop being gone.
     */
    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /**
     * Closing a stock view releases the container opened in the constructor. It then plays a
     * barrel close sound at the player's position; the null player argument means the player hears
     * it too.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        if (this.mode == ShopMenuMode.STOCK) {
            this.shopContainer.stopOpen(player);
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.level().playSound(null, serverPlayer.blockPosition(), SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
        }
    }

    /**
     * STOCK falls back to a blank 54-slot container on the client, or when ShopService returns no
     * container, so the slot layout still matches. Template contents are loaded only on the server
     * and never for CREATE, which starts blank.
     */
    private Container createContainer(Inventory playerInventory) {
        if (this.isSlotlessMode()) {
            return new SimpleContainer(0);
        }
        if (this.mode == ShopMenuMode.STOCK) {
            if (playerInventory.player instanceof ServerPlayer serverPlayer) {
                Container container = ShopService.shopStockContainer(serverPlayer, this.data.location());
                if (container != null) {
                    return container;
                }
            }
            return new SimpleContainer(STOCK_SLOT_COUNT);
        }

        SimpleContainer container = new SimpleContainer(TEMPLATE_SLOT_COUNT);
        if (playerInventory.player instanceof ServerPlayer) {
            Shop shop = ShopManager.getInstance().getShop(this.data.location());
            if (shop != null && this.mode != ShopMenuMode.CREATE) {
                this.fillTemplates(container, FIRST_SELL_PRICE_SLOT, shop.sellPrices());
                this.fillTemplates(container, FIRST_BUY_PRICE_SLOT, shop.buyPrices());
                List<ItemStack> products = shop.products();
                // Products are capped at nine by the slot bound: FIRST_PRODUCT_SLOT + index must
                // stay below 27.
                for (int index = 0; index < products.size() && FIRST_PRODUCT_SLOT + index < TEMPLATE_SLOT_COUNT; index++) {
                    container.setItem(FIRST_PRODUCT_SLOT + index, products.get(index));
                }
            }
        }
        return container;
    }

    private void addShopSlots() {
        if (this.isSlotlessMode()) {
            return;
        }
        if (this.mode == ShopMenuMode.STOCK) {
            // 6x9 stock grid; container index is column + row * 9, and the top row sits at y 62.
            for (int row = 0; row < 6; row++) {
                for (int column = 0; column < 9; column++) {
                    this.addSlot(new Slot(this.shopContainer, column + row * 9, PLAYER_INV_X + column * 18, 62 + row * 18));
                }
            }
            return;
        }

        this.addTemplateGrid(FIRST_SELL_PRICE_SLOT, SELL_GRID_X);
        this.addTemplateGrid(FIRST_BUY_PRICE_SLOT, BUY_GRID_X);
        this.addTemplateGrid(FIRST_PRODUCT_SLOT, PRODUCT_GRID_X);
    }

    /**
     * Lays out nine slots as a 3x3 grid. For example, offset 4 goes to row 1, column 1, at x + 18,
     * TEMPLATE_GRID_Y + 18.
     */
    private void addTemplateGrid(int firstSlot, int x) {
        for (int offset = 0; offset < TEMPLATE_GROUP_SIZE; offset++) {
            int row = offset / 3;
            int column = offset % 3;
            this.addSlot(this.createTemplateSlot(firstSlot + offset, x + column * 18, TEMPLATE_GRID_Y + row * 18));
        }
    }

    /**
     * Both slot types refuse placement and pickup. CREATE and OWNER differ only because clicked
     * routes their pickups to handleGhostTemplateClick.
     */
    private Slot createTemplateSlot(int index, int x, int y) {
        if (this.mode == ShopMenuMode.CREATE || this.mode == ShopMenuMode.OWNER) {
            return new GhostTemplateSlot(this.shopContainer, index, x, y);
        }
        return new ReadOnlySlot(this.shopContainer, index, x, y);
    }

    /**
     * Only CREATE saves here, building the shop from the three template lists and switching to the
     * owner screen on success. OWNER edits are already applied by updateLiveTemplate, so this
     * returns false.
     */
    private boolean saveTemplate(ServerPlayer player, ShopLocation location) {
        if (!this.isTemplateMode()) {
            return false;
        }
        if (this.mode == ShopMenuMode.CREATE) {
            boolean created = ShopService.createShop(player, location, this.sellPriceTemplates(), this.buyPriceTemplates(), this.productTemplates());
            if (created) {
                ShopMenuOpeners.openOwner(player, location);
            }
            return created;
        }
        return false;
    }

    private boolean reopenDisplaySettings(ServerPlayer player, ShopLocation location, boolean result) {
        ShopMenuOpeners.openDisplaySettings(player, location);
        return result;
    }

    private boolean reopenDisplayBlockSelect(ServerPlayer player, ShopLocation location, String part, boolean result) {
        ShopMenuOpeners.openDisplayBlockSelect(player, location, part);
        return result;
    }

    /**
     * Pickers return to the settings screen that opened them; every other mode returns to the
     * owner screen.
     */
    private boolean openBack(ServerPlayer player, ShopLocation location) {
        return switch (this.mode) {
            case THEME_SELECT, SOUND_SELECT -> ShopMenuOpeners.openAppearanceSettings(player, location);
            case GLASS_SELECT, BASE_SELECT, FRAME_SELECT -> ShopMenuOpeners.openDisplaySettings(player, location);
            default -> ShopMenuOpeners.openOwner(player, location);
        };
    }

    /**
     * The carried stack is only copied, never reduced, so templates cost the player no items. With
     * nothing carried, a right click halves the count (5 becomes 2, 2 becomes 1) and any other
     * click clears the slot. With an item carried, a left click sets a copy at the carried count.
     * A right click sets 1, or adds one to a matching stack (3 emeralds become 4), capped at the
     * item's default max stack size.
     */
    private void handleGhostTemplateClick(int slotId, int button, Player player) {
        Slot slot = this.slots.get(slotId);
        ItemStack carried = this.getCarried();
        ItemStack current = slot.getItem();

        if (carried.isEmpty()) {
            if (button == 1 && current.getCount() > 1) {
                ItemStack halved = current.copy();
                halved.setCount(Math.max(1, current.getCount() / 2));
                slot.set(halved);
            } else {
                slot.set(ItemStack.EMPTY);
            }
            // Changes are synced to the client before they are pushed to the shop.
            this.broadcastChanges();
            this.updateLiveTemplate(player);
            return;
        }

        ItemStack copy = carried.copy();
        if (button == 1) {
            int amount = ItemStack.isSameItemSameComponents(current, carried) ? current.getCount() + 1 : 1;
            copy.setCount(Math.min(amount, carried.getItem().getDefaultMaxStackSize()));
        }
        slot.set(copy);
        this.broadcastChanges();
        this.updateLiveTemplate(player);
    }

    /**
     * Only OWNER edits reach the live shop; CREATE templates wait for BUTTON_SAVE.
     */
    private void updateLiveTemplate(Player player) {
        if (this.mode == ShopMenuMode.OWNER && player instanceof ServerPlayer serverPlayer) {
            ShopService.updateTemplateLive(serverPlayer, this.data.location(), this.sellPriceTemplates(), this.buyPriceTemplates(), this.productTemplates());
        }
    }

    /**
     * Writes at most nine stacks into one template group, starting at firstSlot.
     */
    private void fillTemplates(Container container, int firstSlot, List<ItemStack> stacks) {
        for (int index = 0; index < stacks.size() && index < TEMPLATE_GROUP_SIZE; index++) {
            container.setItem(firstSlot + index, stacks.get(index));
        }
    }

    private boolean isTemplateMode() {
        return this.mode == ShopMenuMode.CREATE || this.mode == ShopMenuMode.OWNER;
    }

    private boolean isSelectionMode() {
        return switch (this.mode) {
            case THEME_SELECT, SOUND_SELECT, GLASS_SELECT, BASE_SELECT, FRAME_SELECT -> true;
            default -> false;
        };
    }

    /**
     * Modes that add no slots and use a zero-size container.
     */
    private boolean isSlotlessMode() {
        return switch (this.mode) {
            case TEXT_SETTINGS, APPEARANCE_SETTINGS, DISPLAY_SETTINGS, OPTIONS_SETTINGS,
                 THEME_SELECT, SOUND_SELECT, GLASS_SELECT, BASE_SELECT, FRAME_SELECT -> true;
            default -> false;
        };
    }

    /**
     * Matches by container identity, so player inventory slots and out-of-range ids give false.
     */
    private boolean isShopSlot(int slotId) {
        return slotId >= 0 && slotId < this.slots.size() && this.slots.get(slotId).container == this.shopContainer;
    }

    /**
     * Refusing placement and pickup keeps the vanilla click paths from moving real items in or
     * out. Contents change only through slot.set in handleGhostTemplateClick.
     */
    private static final class GhostTemplateSlot extends Slot {
        private GhostTemplateSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }

    /**
     * Shows template contents without letting any player move them.
     */
    private static final class ReadOnlySlot extends Slot {
        private ReadOnlySlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
