// Stand-in for Minecraft's Block (written from the mod's calls; not the real implementation).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    private final Identifier id;
    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        this.id = properties.id() == null ? null : properties.id().identifier();
        this.defaultState = new BlockState(this, Map.of());
    }

    /** Subclasses with properties give their default values here (in display order). */
    protected final void registerDefaultState(Map<Property<?>, Comparable<?>> values) {
        this.defaultState = new BlockState(this, values);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public List<Property<?>> getProperties() {
        return new ArrayList<>(defaultState.getProperties());
    }

    public boolean isAirBlock() {
        return properties.isAir();
    }

    /** The name shown to players, made from the id path ("oak_planks" gives "Oak Planks"). */
    public MutableComponent getName() {
        return Component.literal(Item.englishName(id == null ? "block" : id.getPath()));
    }

    /** The block's item, or air when it has none. */
    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public float getExplosionResistance() {
        return properties.explosionResistance();
    }

    @Override
    public String toString() {
        return id == null ? "unregistered_block" : id.toString();
    }
}
