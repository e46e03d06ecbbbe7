/*
 * Makes barrels registered as shops act as double chests. Every barrel gets a 54-slot item list
 * after construction. getContainerSize and createMenu then expose 54 slots with six rows for a
 * shop, or 27 slots with three rows otherwise. Both look up the shop through the ShopManager
 * singleton. Only the size check also tries a coordinate lookup when no level is attached.
 */
package com.dravoro.mixin;

import com.dravoro.shop.ShopLocation;
import com.dravoro.shop.ShopManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BarrelBlockEntity.class)
public abstract class BarrelBlockEntityMixin extends RandomizableContainerBlockEntity {

    @Shadow private NonNullList<ItemStack> items;

    /**
     * Only satisfies the compiler; the null menu type is never used, because Mixin does not apply
     * this constructor.
     */
    protected BarrelBlockEntityMixin(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void dravoro$onInit(BlockPos pos, BlockState state, CallbackInfo ci) {
        // Runs after the vanilla constructor and replaces its list. For a barrel that is not a
        // shop, slots 27 to 53 exist but lie past the reported size.
        this.items = NonNullList.withSize(54, ItemStack.EMPTY);
    }

    @Override
    @Overwrite
    public int getContainerSize() {
        if (this.level != null) {
            ShopLocation shopPos = ShopLocation.of(this.level, this.worldPosition);
            if (ShopManager.getInstance().getShop(shopPos) != null) {
                return 54;
            }
        } else if (this.worldPosition != null) {
            // Without a level, look the shop up by position alone.
            if (ShopManager.getInstance().hasShopAt(this.worldPosition.getX(), this.worldPosition.getY(), this.worldPosition.getZ())) {
                return 54;
            }
        }
        return 27;
    }

    @Overwrite
    protected AbstractContainerMenu createMenu(int syncId, Inventory playerInventory) {
        if (this.level != null) {
            ShopLocation shopPos = ShopLocation.of(this.level, this.worldPosition);
            if (ShopManager.getInstance().getShop(shopPos) != null) {
                return ChestMenu.sixRows(syncId, playerInventory, this);
            }
        }
        return ChestMenu.threeRows(syncId, playerInventory, this);
    }
}
