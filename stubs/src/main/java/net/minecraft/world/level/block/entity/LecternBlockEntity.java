// Stand-in for Minecraft's LecternBlockEntity (written from the mod's calls; not the real implementation).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Holds the one book placed on a lectern. */
public class LecternBlockEntity extends BlockEntity {
    /**
     * No page is tracked, unlike Minecraft's lectern, which remembers the open page.
     */
    private ItemStack book = ItemStack.EMPTY;

    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.LECTERN, pos, state);
    }

    public ItemStack getBook() {
        return book;
    }

    public boolean hasBook() {
        return !book.isEmpty();
    }

    public void setBook(ItemStack stack) {
        this.book = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }

    public void clearContent() {
        setBook(ItemStack.EMPTY);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && hasBook()) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, book.copy());
            clearContent();
        }
    }
}
