// Stand-in for Minecraft's BlockEntityType (written from the mod's calls; not the real implementation).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("minecraft:barrel");
    public static final BlockEntityType<LecternBlockEntity> LECTERN = register("minecraft:lectern");

    private final String id;

    /**
     * Holds only an id; Minecraft's type also names its factory and valid blocks.
     */
    private BlockEntityType(String id) {
        this.id = id;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, new BlockEntityType<>(id));
    }

    @Override
    public String toString() {
        return id;
    }
}
