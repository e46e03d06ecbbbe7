// Stand-in for Minecraft's BlockStateProperties (written from the mod's calls; not the real implementation).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Shared state properties; HORIZONTAL_FACING limits "facing" to the four horizontal directions.
 */
public final class BlockStateProperties {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty HAS_BOOK = BooleanProperty.create("has_book");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty EXTENDED = BooleanProperty.create("extended");

    private BlockStateProperties() {
    }
}
