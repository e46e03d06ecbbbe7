/*
 * Registers the ATM block and a block item under the same id, then adds the item to the functional
 * blocks creative tab. Both are created in static field initializers, so they are registered when
 * the class first loads. Calling register() triggers that load before it hooks the tab event.
 */
package com.dravoro.registry;

import com.dravoro.DravoRo;
import com.dravoro.block.AtmBlock;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ModBlocks {
    /**
     * ATM_ITEM must stay below ATM, because static initializers run in text order and the item
     * wraps the already registered block.
     */
    public static final Block ATM = registerBlock("atm", props -> new AtmBlock(props.noOcclusion()));
    public static final Item ATM_ITEM = registerBlockItem("atm", ATM);

    private ModBlocks() {
    }

    /**
     * The properties start as a full copy of the iron block's and get their key before the factory
     * runs. The factory therefore receives ready properties and can still adjust them, as the ATM
     * does with noOcclusion.
     */
    private static Block registerBlock(String id, Function<BlockBehaviour.Properties, Block> factory) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, DravoRo.id(id));
        return Registry.register(
            BuiltInRegistries.BLOCK,
            key,
            factory.apply(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).setId(key))
        );
    }

    private static Item registerBlockItem(String id, Block block) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, DravoRo.id(id));
        Item.Properties props = new Item.Properties().setId(key);
        return Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(block, props));
    }

    public static void register() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).register(output -> output.accept(ATM_ITEM));
    }
}
