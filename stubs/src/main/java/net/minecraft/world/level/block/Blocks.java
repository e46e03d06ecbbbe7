// Stand-in for Minecraft's Blocks (written from the mod's calls; not the real implementation).
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks the mod and the console name, registered under minecraft:<id>. */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().air());
    public static final Block STONE = plain("stone");
    public static final Block DIRT = plain("dirt");
    public static final Block GRASS_BLOCK = plain("grass_block");
    public static final Block COBBLESTONE = plain("cobblestone");
    public static final Block SMOOTH_STONE = plain("smooth_stone");
    public static final Block POLISHED_DEEPSLATE = plain("polished_deepslate");
    public static final Block OAK_PLANKS = plain("oak_planks");
    public static final Block SPRUCE_PLANKS = plain("spruce_planks");
    public static final Block OAK_LOG = plain("oak_log");
    public static final Block STRIPPED_OAK_LOG = plain("stripped_oak_log");
    public static final Block IRON_BLOCK = plain("iron_block");
    public static final Block GOLD_BLOCK = plain("gold_block");
    public static final Block DIAMOND_BLOCK = plain("diamond_block");
    public static final Block COPPER_BLOCK = plain("copper_block");
    public static final Block AMETHYST_BLOCK = plain("amethyst_block");
    public static final Block NETHER_BRICKS = plain("nether_bricks");
    public static final Block SAND = plain("sand");
    public static final Block TNT = plain("tnt");
    public static final Block OBSIDIAN = register("obsidian", Block::new, Properties.of().explosionResistance(1200.0F).pushReaction(PushReaction.BLOCK));
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().explosionResistance(3600000.0F).pushReaction(PushReaction.BLOCK));
    public static final Block LIGHT = register("light", Block::new, Properties.of().noOcclusion().explosionResistance(3600000.8F).pushReaction(PushReaction.DESTROY));
    public static final Block GLASS = glass("glass");
    public static final Block TINTED_GLASS = glass("tinted_glass");
    public static final Block WHITE_STAINED_GLASS = glass("white_stained_glass");
    public static final Block ORANGE_STAINED_GLASS = glass("orange_stained_glass");
    public static final Block MAGENTA_STAINED_GLASS = glass("magenta_stained_glass");
    public static final Block LIGHT_BLUE_STAINED_GLASS = glass("light_blue_stained_glass");
    public static final Block YELLOW_STAINED_GLASS = glass("yellow_stained_glass");
    public static final Block LIME_STAINED_GLASS = glass("lime_stained_glass");
    public static final Block PINK_STAINED_GLASS = glass("pink_stained_glass");
    public static final Block GRAY_STAINED_GLASS = glass("gray_stained_glass");
    public static final Block LIGHT_GRAY_STAINED_GLASS = glass("light_gray_stained_glass");
    public static final Block CYAN_STAINED_GLASS = glass("cyan_stained_glass");
    public static final Block PURPLE_STAINED_GLASS = glass("purple_stained_glass");
    public static final Block BLUE_STAINED_GLASS = glass("blue_stained_glass");
    public static final Block BROWN_STAINED_GLASS = glass("brown_stained_glass");
    public static final Block GREEN_STAINED_GLASS = glass("green_stained_glass");
    public static final Block RED_STAINED_GLASS = glass("red_stained_glass");
    public static final Block BLACK_STAINED_GLASS = glass("black_stained_glass");
    /**
     * This is a bare Block, so unlike Minecraft's standing sign it has no rotation property, no
     * block entity and no text.
     */
    public static final Block OAK_SIGN = register("oak_sign", Block::new, Properties.of().noOcclusion().explosionResistance(1.0F).pushReaction(PushReaction.DESTROY));
    public static final Block BARREL = register("barrel", BarrelBlock::new, Properties.of().explosionResistance(2.5F));
    public static final Block LECTERN = register("lectern", LecternBlock::new, Properties.of().explosionResistance(2.5F));
    public static final Block ANVIL = register("anvil", AnvilBlock::new, Properties.of().explosionResistance(1200.0F).pushReaction(PushReaction.BLOCK));
    public static final Block PISTON = register("piston", PistonBaseBlock::new, Properties.of().explosionResistance(1.5F));
    public static final Block PISTON_HEAD = register("piston_head", Block::new, Properties.of().explosionResistance(1.5F).pushReaction(PushReaction.BLOCK));

    private Blocks() {
    }

    /**
     * Each plain block is a bare Block with the 6.0 default resistance. So dirt, sand, logs,
     * planks and TNT resist explosions more than in Minecraft. None gets its game class either:
     * sand does not fall and logs have no axis.
     */
    private static Block plain(String id) {
        return register(id, Block::new, Properties.of());
    }

    private static Block glass(String id) {
        return register(id, Block::new, Properties.of().noOcclusion().explosionResistance(0.3F));
    }

    private static Block register(String id, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", id));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
