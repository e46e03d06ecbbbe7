// Stand-in for Minecraft's PistonBaseBlock (written from the mod's calls; not the real implementation).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A plain piston: extending pushes the line of blocks in front of it one step and puts its head there. */
public class PistonBaseBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty EXTENDED = BlockStateProperties.EXTENDED;

    public PistonBaseBlock(Properties properties) {
        super(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        values.put(FACING, Direction.NORTH);
        values.put(EXTENDED, false);
        registerDefaultState(values);
    }

    /** Extends the piston at pos (which must hold one); false if it is already out or the line cannot move. */
    public static boolean extend(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof PistonBaseBlock) || state.getValue(EXTENDED)) {
            return false;
        }
        Direction facing = state.getValue(FACING);
        if (!moveBlocks(level, pos, facing, true)) {
            return false;
        }
        // Blocks move at once, the head is a plain block with no facing, and no extend sound
        // plays. Minecraft animates the move through moving-piston blocks and gives the head the
        // piston's facing.
        level.setBlock(pos, state.setValue(EXTENDED, true), 3);
        level.setBlock(pos.relative(facing), Blocks.PISTON_HEAD.defaultBlockState(), 3);
        return true;
    }

    private static boolean moveBlocks(Level level, BlockPos pos, Direction facing, boolean extending) {
        PistonStructureResolver resolver = new PistonStructureResolver(level, pos, facing, extending);
        if (!resolver.resolve()) {
            return false;
        }
        for (BlockPos destroyed : resolver.getToDestroy()) {
            level.destroyBlock(destroyed, true, null);
        }
        List<BlockPos> toPush = resolver.getToPush();
        List<BlockState> states = new ArrayList<>();
        List<List<ItemStack>> contents = new ArrayList<>();
        for (BlockPos p : toPush) {
            states.add(level.getBlockState(p));
            // This stand-in's piston also moves blocks with a block entity, taking a container's items along.
            List<ItemStack> items = new ArrayList<>();
            if (level.getBlockEntity(p) instanceof Container container) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    items.add(container.getItem(slot));
                }
            }
            contents.add(items);
        }
        for (BlockPos p : toPush) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        Direction dir = resolver.getPushDirection();
        for (int i = toPush.size() - 1; i >= 0; i--) {
            BlockPos target = toPush.get(i).relative(dir);
            level.setBlock(target, states.get(i), 3);
            if (level.getBlockEntity(target) instanceof Container container) {
                for (int slot = 0; slot < contents.get(i).size(); slot++) {
                    container.setItem(slot, contents.get(i).get(slot));
                }
            }
        }
        return true;
    }
}
