/*
 * Adapts a title, an opening-data object and a menu factory to Fabric's ExtendedMenuProvider, so
 * one class serves every treasury screen. Fabric sends the opening data to the client when the
 * menu opens.
 */
package com.dravoro.gui.menu;

import java.util.function.BiFunction;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class TreasuryMenuProvider<T extends AbstractContainerMenu, D> implements ExtendedMenuProvider<D> {
    private final Component displayName;
    private final D openingData;
    private final BiFunction<Integer, Inventory, T> menuFactory;

    public TreasuryMenuProvider(
            Component displayName,
            D openingData,
            BiFunction<Integer, Inventory, T> menuFactory
    ) {
        this.displayName = displayName;
        this.openingData = openingData;
        this.menuFactory = menuFactory;
    }

    @Override
    public Component getDisplayName() {
        return this.displayName;
    }

    @Override
    public D getScreenOpeningData(ServerPlayer player) {
        return this.openingData;
    }

    /**
     * The player argument is dropped; the factory receives only the sync id and the inventory, so
     * any per-player state must already sit in the captured view.
     */
    @Override
    public T createMenu(int syncId, Inventory inventory, Player player) {
        return this.menuFactory.apply(syncId, inventory);
    }
}
