// Stand-in for Minecraft's ServerExplosion (written from the mod's calls; not the real implementation).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A plain explosion: item entities within twice the radius are destroyed, then every block within
 * the radius that resists less than the blast is destroyed (containers drop what they hold).
 */
public class ServerExplosion {
    private final ServerLevel level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    public ServerExplosion(ServerLevel level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** Returns the number of blocks destroyed. */
    public int explode() {
        List<BlockPos> positions = calculateExplodedPositions();
        hurtEntities();
        for (BlockPos pos : positions) {
            level.destroyBlock(pos, false, source);
        }
        return positions.size();
    }

    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> positions = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = new BlockPos((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz);
                    double d = Math.sqrt(Math.pow(pos.getX() + 0.5 - x, 2) + Math.pow(pos.getY() + 0.5 - y, 2) + Math.pow(pos.getZ() + 0.5 - z, 2));
                    BlockState state = level.getBlockState(pos);
                    if (d <= radius && !state.isAir() && state.getBlock().getExplosionResistance() < radius * 4.0F) {
                        positions.add(pos);
                    }
                }
            }
        }
        return positions;
    }

    private void hurtEntities() {
        double reach = radius * 2.0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ItemEntity item && !item.isRemoved()
                    && Math.sqrt(Math.pow(item.getX() - x, 2) + Math.pow(item.getY() - y, 2) + Math.pow(item.getZ() - z, 2)) <= reach) {
                item.destroy();
            }
        }
    }
}
