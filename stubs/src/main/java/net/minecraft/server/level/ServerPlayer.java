// Stand-in for Minecraft's ServerPlayer (written from the mod's calls; not the real implementation).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.loader.impl.HostBridge;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private int containerCounter;
    private Component menuTitle = Component.empty();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public NameAndId nameAndId() {
        return new NameAndId(getGameProfile());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this);
    }

    public int getPermissionLevel() {
        return server.getPlayerList().getPermissionLevel(getUUID());
    }

    public void setPermissionLevel(int level) {
        server.getPlayerList().setPermissionLevel(getUUID(), level);
    }

    public void setExperienceLevels(int levels) {
        experienceLevel = Math.max(0, levels);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Prints the text to the host console after the player's name, where Minecraft sends it to
        // the player's client.
        HostBridge.print(getGameProfile().name() + ": " + message.getString());
    }

    /** A sound only this player hears. */
    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        HostBridge.print(getGameProfile().name() + ": sound " + ServerLevel.soundId(sound));
    }

    /** Closes the open menu, builds the provider's menu and opens it (with Fabric's opening data) on the client. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        byte[] openingData = null;
        if (provider instanceof ExtendedMenuProvider<?> extended && menu.getType() instanceof ExtendedMenuType<?, ?> type) {
            openingData = type.encode(extended.getScreenOpeningData(this));
        }
        Component title = provider.getDisplayName();
        Identifier typeId = BuiltInRegistries.MENU.getKey(menu.getType());
        HostBridge.print("opened " + typeId + " \"" + title.getString() + "\"");
        containerMenu = menu;
        menuTitle = title;
        // With no client attached only the server menu opens; Minecraft always sends the
        // open-screen packet to the player's connection.
        if (HostBridge.client != null) {
            HostBridge.client.openMenu(this, menu, containerCounter, title, openingData);
        }
        menu.broadcastChanges();
        return OptionalInt.of(containerCounter);
    }

    /** The server closes the menu (and the client's screen). */
    @Override
    public void closeContainer() {
        // Tells the client only when a menu other than the inventory is open, while Minecraft
        // sends its close packet every time.
        if (containerMenu != inventoryMenu && HostBridge.client != null) {
            HostBridge.client.closeMenu(this);
        }
        doCloseContainer();
    }

    /** The client closed its screen: the server menu closes too. */
    public void handleContainerClose(int containerId) {
        if (containerMenu.containerId == containerId) {
            doCloseContainer();
        }
    }

    /**
     * Does not hand the closed menu's synced state to the inventory menu as Minecraft's
     * transferState step does; it broadcasts the inventory menu instead.
     */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
        menuTitle = Component.empty();
        inventoryMenu.broadcastChanges();
    }

    /** A menu button pressed on the client. */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        if (containerMenu.containerId == containerId && containerMenu.stillValid(this)
                && containerMenu.clickMenuButton(this, buttonId)) {
            containerMenu.broadcastChanges();
        }
    }

    /** A slot clicked on the client (slot -999: outside the menu). */
    public void handleContainerClick(int containerId, int slot, int button, ContainerInput input) {
        if (containerMenu.containerId != containerId || !containerMenu.stillValid(this)) {
            return;
        }
        // Slot -1 is rejected here, though Minecraft's slot index check accepts it along with
        // -999, and there is no check of the client's state id.
        if (slot != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && (slot < 0 || slot >= containerMenu.slots.size())) {
            return;
        }
        containerMenu.clicked(slot, button, input, this);
        containerMenu.broadcastChanges();
    }

    /** The anvil's rename box on the client. */
    public void handleRenameItem(String name) {
        if (containerMenu instanceof AnvilMenu anvil && anvil.stillValid(this)) {
            anvil.setItemName(name);
        }
    }

    // ---- console glue (host, not vanilla); bad arguments throw IllegalArgumentException ----

    /** The give verb: adds the stack (what does not fit drops at the player). */
    public ItemStack give(String itemId, int count) {
        Identifier id = Identifier.tryParse(itemId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || count < 1) {
            throw new IllegalArgumentException(count < 1 ? "Count must be at least 1" : "Unknown item: " + itemId);
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        ItemStack given = stack.copy();
        if (!getInventory().add(stack)) {
            drop(stack, false);
        }
        containerMenu.broadcastChanges();
        return given;
    }

    public void hold(int slot) {
        getInventory().setSelectedSlot(slot);
    }

    /** The inv verb: selected slot and level, then every filled slot (0-8 hotbar, 9-35 main, 36 off hand). */
    public List<String> describeInventory() {
        List<String> lines = new ArrayList<>();
        lines.add("selected " + getInventory().getSelectedSlot() + ", level " + experienceLevel);
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack stack = getInventory().getItem(i);
            if (!stack.isEmpty()) {
                lines.add(i + ": " + MinecraftServer.describe(stack));
            }
        }
        return lines;
    }

    /** The use verb: right-click on the block's face, main hand then off hand, as the client does. */
    public InteractionResult useBlock(BlockPos pos, Direction face, boolean sneak) {
        setShiftKeyDown(sneak);
        try {
            BlockHitResult hit = new BlockHitResult(pos, face);
            for (InteractionHand hand : InteractionHand.values()) {
                InteractionResult result = gameMode.useItemOn(this, level(), getItemInHand(hand), hand, hit);
                if (result.consumesAction() || result == InteractionResult.FAIL) {
                    return result;
                }
                result = gameMode.useItem(this, level(), getItemInHand(hand), hand);
                if (result.consumesAction() || result == InteractionResult.FAIL) {
                    return result;
                }
            }
            return InteractionResult.PASS;
        } finally {
            setShiftKeyDown(false);
            containerMenu.broadcastChanges();
        }
    }

    /** The useitem verb: right-click the air. */
    public InteractionResult useItem(boolean sneak) {
        setShiftKeyDown(sneak);
        try {
            for (InteractionHand hand : InteractionHand.values()) {
                InteractionResult result = gameMode.useItem(this, level(), getItemInHand(hand), hand);
                if (result.consumesAction() || result == InteractionResult.FAIL) {
                    return result;
                }
            }
            return InteractionResult.PASS;
        } finally {
            setShiftKeyDown(false);
            containerMenu.broadcastChanges();
        }
    }

    /** The break verb; false if nothing was there or a listener kept the block. */
    public boolean breakBlock(BlockPos pos) {
        return gameMode.destroyBlock(pos);
    }

    /** The drop verb: the whole main-hand stack; null if the hand is empty. */
    public ItemEntity dropHeld() {
        ItemStack stack = getMainHandItem();
        if (stack.isEmpty()) {
            return null;
        }
        getInventory().setSelectedItem(ItemStack.EMPTY);
        containerMenu.broadcastChanges();
        return drop(stack, false);
    }

    /** The menu verb: type, title and id, then every filled slot, the carried stack and an anvil's cost. */
    public List<String> describeMenu() {
        List<String> lines = new ArrayList<>();
        AbstractContainerMenu menu = containerMenu;
        if (menu == inventoryMenu) {
            lines.add("no menu open");
            return lines;
        }
        lines.add(BuiltInRegistries.MENU.getKey(menu.getType()) + " \"" + menuTitle.getString() + "\" id " + menu.containerId + ", "
                + menu.slots.size() + " slots");
        for (int i = 0; i < menu.slots.size(); i++) {
            if (menu.slots.get(i).hasItem()) {
                lines.add("slot " + i + ": " + MinecraftServer.describe(menu.slots.get(i).getItem()));
            }
        }
        if (!menu.getCarried().isEmpty()) {
            lines.add("carried: " + MinecraftServer.describe(menu.getCarried()));
        }
        if (menu instanceof AnvilMenu anvil) {
            lines.add("cost: " + anvil.getCost());
        }
        return lines;
    }

    /** The slot verb: mode null or "left" (pickup), "right" (pickup, button 1) or "shift" (quick move). */
    public void clickSlot(int slot, String mode) {
        if (slot != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && (slot < 0 || slot >= containerMenu.slots.size())) {
            throw new IllegalArgumentException("No slot " + slot + " in the open menu");
        }
        switch (mode == null ? "left" : mode) {
            case "left" -> handleContainerClick(containerMenu.containerId, slot, 0, ContainerInput.PICKUP);
            case "right" -> handleContainerClick(containerMenu.containerId, slot, 1, ContainerInput.PICKUP);
            case "shift" -> handleContainerClick(containerMenu.containerId, slot, 0, ContainerInput.QUICK_MOVE);
            default -> throw new IllegalArgumentException("Unknown click: " + mode);
        }
    }

    /** The rename verb. */
    public void rename(String text) {
        if (!(containerMenu instanceof AnvilMenu)) {
            throw new IllegalArgumentException("No anvil menu open");
        }
        handleRenameItem(text);
    }
}
