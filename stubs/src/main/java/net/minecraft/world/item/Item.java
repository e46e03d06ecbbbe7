// Stand-in for Minecraft's Item (written from the mod's calls; not the real implementation).
// An item's default components: max stack size 64, its name (English from the id path), its model id,
// then whatever Item.Properties.component(...) gave.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final ResourceKey<Item> key;
    private final DataComponentMap components;

    public Item(Properties properties) {
        if (properties.id == null) {
            throw new NullPointerException("Item id not set");
        }
        this.key = properties.id;
        Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();
        // Only three defaults are set in this stub, unlike Minecraft, where every item also starts
        // with defaults such as empty lore, no enchantments, common rarity and a repair cost of 0.
        map.put(DataComponents.MAX_STACK_SIZE, 64);
        // The name here is literal English text built from the id path, unlike Minecraft, which
        // gives a translatable name keyed on the item's description id.
        map.put(DataComponents.ITEM_NAME, Component.literal(englishName(key.identifier().getPath())));
        map.put(DataComponents.ITEM_MODEL, key.identifier());
        map.putAll(properties.components);
        this.components = new DataComponentMap(map);
    }

    /** "oak_planks" gives "Oak Planks" (the stand-in has no language files). */
    public static String englishName(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (!word.isEmpty()) {
                out.append(out.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        }
        return out.toString();
    }

    /** The item of a block, or air; loads the item registry first. */
    public static Item byBlock(Block block) {
        BuiltInRegistries.ITEM.size();
        Item item = BY_BLOCK.get(block);
        return item != null ? item : Items.AIR;
    }

    public ResourceKey<Item> key() {
        return key;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public Component getName() {
        return components.getOrDefault(DataComponents.ITEM_NAME, Component.literal(key.identifier().toString()));
    }

    /**
     * Always passes in this stub, unlike Minecraft, where the base use also acts on components
     * such as a consumable or an equippable one.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void onDestroyed(ItemEntity itemEntity) {
    }

    @Override
    public String toString() {
        return key.identifier().toString();
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int max) {
            return component(DataComponents.MAX_STACK_SIZE, max);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
