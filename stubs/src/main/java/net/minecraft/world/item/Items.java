// Stand-in for Minecraft's Items (written from the mod's calls; not the real implementation).
// Registers air, a block item for every minecraft block already in the block registry (a sign item
// for standing signs; none for wall variants and fluids), then some plain items.
package net.minecraft.world.item;

import java.util.List;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public final class Items {
    private static final Set<String> NO_ITEM = Set.of("air", "water", "lava", "fire", "soul_fire", "moving_piston", "piston_head");
    private static final List<String> SINGLE = List.of("writable_book", "bow", "diamond_sword", "diamond_pickaxe", "iron_sword",
            "iron_pickaxe", "water_bucket");
    private static final List<String> SIXTEEN = List.of("written_book", "ender_pearl", "egg", "snowball", "bucket");
    private static final List<String> PLAIN = List.of("diamond", "emerald", "gold_ingot", "iron_ingot", "copper_ingot",
            "netherite_ingot", "gold_nugget", "iron_nugget", "coal", "charcoal", "lapis_lazuli", "quartz", "amethyst_shard",
            "stick", "paper", "book", "bread", "apple", "leather", "feather", "arrow");

    public static final Item AIR = register("air", new Item.Properties());

    static {
        // Block items come from whatever default-namespace blocks are registered when this runs,
        // unlike Minecraft, which declares each item on its own, so a block registered later gets
        // no item here.
        for (Identifier id : List.copyOf(BuiltInRegistries.BLOCK.keySet())) {
            String path = id.getPath();
            if (id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && !NO_ITEM.contains(path) && !path.startsWith("wall_")
                    && !path.contains("_wall_") && !PLAIN.contains(path) && !SINGLE.contains(path) && !SIXTEEN.contains(path)) {
                Block block = BuiltInRegistries.BLOCK.getValue(id);
                // Hanging signs become plain block items stacking to 64 in this stub, unlike
                // Minecraft, where they are hanging sign items stacking to 16.
                boolean sign = path.endsWith("_sign") && !path.contains("hanging");
                Item.Properties props = new Item.Properties().setId(key(path));
                register(path, sign ? new SignItem(block, props.stacksTo(16)) : new BlockItem(block, props));
            }
        }
        PLAIN.forEach(id -> register(id, new Item.Properties()));
        SINGLE.forEach(id -> register(id, new Item.Properties().stacksTo(1)));
        SIXTEEN.forEach(id -> register(id, new Item.Properties().stacksTo(16)));
    }

    public static final Item WRITABLE_BOOK = get("writable_book");
    public static final Item WRITTEN_BOOK = get("written_book");
    public static final Item BOOK = get("book");
    public static final Item PAPER = get("paper");
    public static final Item DIAMOND = get("diamond");
    public static final Item EMERALD = get("emerald");
    public static final Item GOLD_INGOT = get("gold_ingot");
    public static final Item IRON_INGOT = get("iron_ingot");
    /** Block items: air when the block registry has no such block. */
    public static final Item BARREL = get("barrel");
    public static final Item LECTERN = get("lectern");
    public static final Item CHEST = get("chest");
    public static final Item GLASS = get("glass");
    public static final Item OAK_SIGN = get("oak_sign");

    private Items() {
    }

    private static ResourceKey<Item> key(String path) {
        return ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
    }

    private static Item register(String path, Item.Properties props) {
        return register(path, new Item(props.setId(key(path))));
    }

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, key(path), item);
    }

    private static Item get(String path) {
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(path));
    }
}
