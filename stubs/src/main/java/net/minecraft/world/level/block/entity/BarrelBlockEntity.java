// Stand-in for Minecraft's BarrelBlockEntity (written from the mod's calls; not the real implementation).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.state.BlockState;

/** 27 slots opening a three-row chest menu; the barrel opens (and sounds) while someone looks inside. */
public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private int openCount;

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BARREL, pos, state);
    }

    @Override
    public int getContainerSize() {
        return 27;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component getDefaultName() {
        return Component.literal("Barrel");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override
    public void startOpen(Player player) {
        // Spectators are counted too, unlike Minecraft, which ignores them.
        if (openCount++ == 0) {
            setOpen(true);
        }
    }

    @Override
    public void stopOpen(Player player) {
        if (openCount > 0 && --openCount == 0) {
            setOpen(false);
        }
    }

    private void setOpen(boolean open) {
        if (level == null || level.isClientSide()) {
            return;
        }
        // The pitch is fixed at 1.0 and the sound comes from the block position, where Minecraft
        // varies the pitch and offsets the sound toward the facing side.
        level.playSound(null, worldPosition, open ? SoundEvents.BARREL_OPEN : SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.5F, 1.0F);
        BlockState state = level.getBlockState(worldPosition);
        if (state.getBlock() instanceof BarrelBlock) {
            level.setBlock(worldPosition, state.setValue(BarrelBlock.OPEN, open), 3);
        }
    }
}
