// Stand-in for Minecraft's BuiltInRegistries (written from the mod's calls; not the real implementation).
// Each registry loads the class that registers its vanilla entries on first use (see MappedRegistry).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Holds only these eight registries, a small part of Minecraft's set.
 */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air", "net.minecraft.world.level.block.Blocks");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air", "net.minecraft.world.item.Items");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE =
            create(Registries.DATA_COMPONENT_TYPE, null, "net.minecraft.core.component.DataComponents");
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null, "net.minecraft.world.inventory.MenuType");
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null, "net.minecraft.sounds.SoundEvents");
    /**
     * Without a default, an unknown id gives null here, whereas Minecraft's entity type registry
     * falls back to the pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, null, "net.minecraft.world.entity.EntityType");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE =
            create(Registries.BLOCK_ENTITY_TYPE, null, "net.minecraft.world.level.block.entity.BlockEntityType");
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB =
            create(Registries.CREATIVE_MODE_TAB, null, "net.minecraft.world.item.CreativeModeTabs");

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultPath, String bootstrapClass) {
        return new MappedRegistry<>(key, defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath), () -> {
            try {
                Class.forName(bootstrapClass, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
