// Stand-in for Minecraft's EntityType (written from the mod's calls; not the real implementation).
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("minecraft:block_display");
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("minecraft:item_display");
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("minecraft:text_display");
    public static final EntityType<ItemEntity> ITEM = register("minecraft:item");
    public static final EntityType<Player> PLAYER = register("minecraft:player");

    /**
     * Only the id is kept; Minecraft's EntityType also holds the factory, category and size used
     * to create entities.
     */
    private final String id;

    private EntityType(String id) {
        this.id = id;
    }

    private static <T extends Entity> EntityType<T> register(String id) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<>(id));
    }

    @Override
    public String toString() {
        return id;
    }
}
