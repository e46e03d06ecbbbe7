package com.dravoro.shop;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * A shop's block position in one dimension. The dimension is kept as its id text, e.g.
 * "minecraft:overworld", as shops.json stores it.
 */
public record ShopLocation(String dimension, int x, int y, int z)
{
    public static ShopLocation of(Level level, BlockPos pos)
    {
        return new ShopLocation(level.dimension().identifier().toString(), pos.getX(), pos.getY(), pos.getZ());
    }

    public BlockPos blockPos()
    {
        return new BlockPos(this.x, this.y, this.z);
    }

    /**
     * The key of ShopManager's map, e.g. "minecraft:overworld|1|64|-3".
     */
    public String storageKey()
    {
        return this.dimension + "|" + this.x + "|" + this.y + "|" + this.z;
    }

    public String displayText()
    {
        return this.x + ", " + this.y + ", " + this.z + " in " + this.dimension;
    }
}
