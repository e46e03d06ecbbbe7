// Stand-in for Minecraft's LecternBlock (written from the mod's calls; not the real implementation).
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class LecternBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty HAS_BOOK = BlockStateProperties.HAS_BOOK;

    public LecternBlock(Properties properties) {
        super(properties);
        // Minecraft's lectern also has a POWERED property, which this state lacks.
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        values.put(FACING, Direction.NORTH);
        values.put(HAS_BOOK, false);
        registerDefaultState(values);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LecternBlockEntity(pos, state);
    }

    /** Puts one item of the stack on an empty lectern (taken from the stack) and sets HAS_BOOK. */
    public static boolean tryPlaceBook(Entity entity, Level level, BlockPos pos, BlockState state, ItemStack stack) {
        if (state.getValue(HAS_BOOK) || stack.isEmpty()) {
            return false;
        }
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof LecternBlockEntity lectern) {
            ItemStack book = stack.copyWithCount(1);
            if (!(entity instanceof Player player && player.hasInfiniteMaterials())) {
                stack.shrink(1);
            }
            lectern.setBook(book);
            resetBookState(entity, level, pos, state, true);
        }
        return true;
    }

    /**
     * Only HAS_BOOK is set; Minecraft also resets POWERED and updates the block below.
     */
    public static void resetBookState(Entity entity, Level level, BlockPos pos, BlockState state, boolean hasBook) {
        level.setBlock(pos, state.setValue(HAS_BOOK, hasBook), 3);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Only a writable book is accepted, where Minecraft also takes written books.
        if (state.getValue(HAS_BOOK) || !stack.is(Items.WRITABLE_BOOK)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        return tryPlaceBook(player, level, pos, state, stack) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A lectern with a book opens no screen here, unlike Minecraft's, which shows the book to
        // the player.
        return state.getValue(HAS_BOOK) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
