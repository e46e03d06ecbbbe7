// Stand-in for Minecraft's CreativeModeTabs (written from the mod's calls; not the real implementation).
// Tabs list registered items: functional blocks from a fixed list, building blocks are the other block
// items, ingredients the plain items.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only three tabs exist, filled by filters over the item registry; Minecraft lists each tab's
 * items by hand and has more tabs, so an item may sit in another tab here.
 */
public final class CreativeModeTabs {
    private static final List<String> FUNCTIONAL = List.of("torch", "lantern", "crafting_table", "stonecutter", "smithing_table",
            "grindstone", "loom", "furnace", "smoker", "blast_furnace", "anvil", "enchanting_table", "bookshelf", "lectern",
            "bell", "lodestone", "chest", "barrel", "ender_chest", "oak_sign", "spruce_sign", "birch_sign", "jungle_sign",
            "acacia_sign", "dark_oak_sign", "mangrove_sign", "cherry_sign", "bamboo_sign", "crimson_sign", "warped_sign", "light");

    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = register("building_blocks",
            item -> item instanceof BlockItem && !FUNCTIONAL.contains(BuiltInRegistries.ITEM.getKey(item).getPath()));
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = register("functional_blocks", null);
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = register("ingredients", item -> !(item instanceof BlockItem));

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> register(String name, Predicate<Item> filter) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id, new CreativeModeTab(Component.literal(Item.englishName(name)), out -> {
            if (filter == null) {
                FUNCTIONAL.stream().map(Identifier::withDefaultNamespace).filter(BuiltInRegistries.ITEM::containsKey)
                        .forEach(i -> out.accept(BuiltInRegistries.ITEM.getValue(i)));
            } else {
                for (Item item : BuiltInRegistries.ITEM) {
                    if (item != Items.AIR && Identifier.DEFAULT_NAMESPACE.equals(BuiltInRegistries.ITEM.getKey(item).getNamespace()) && filter.test(item)) {
                        out.accept(item);
                    }
                }
            }
        }));
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
    }
}
