// Stand-in for Minecraft's BlockBehaviour (written from the mod's calls; not the real implementation).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /** Right-click with an item; TRY_WITH_EMPTY_HAND lets the empty-hand use run next. */
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old) {
    }

    /**
     * Keeps only the id, air, occlusion, explosion resistance and push reaction; Minecraft's
     * properties also carry destroy time, sound, map colour and more.
     */
    public static class Properties {
        ResourceKey<Block> id;
        boolean air;
        boolean occludes = true;
        /**
         * Defaults to 6.0 here, while Minecraft's properties start at 0 until strength or
         * explosionResistance sets them.
         */
        float explosionResistance = 6.0F;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties from = block.properties;
            Properties copy = new Properties();
            copy.air = from.air;
            copy.occludes = from.occludes;
            copy.explosionResistance = from.explosionResistance;
            copy.pushReaction = from.pushReaction;
            return copy;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties noOcclusion() {
            this.occludes = false;
            return this;
        }

        public Properties air() {
            this.air = true;
            this.pushReaction = PushReaction.DESTROY;
            return this;
        }

        public Properties explosionResistance(float resistance) {
            this.explosionResistance = resistance;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public float explosionResistance() {
            return explosionResistance;
        }

        public PushReaction pushReaction() {
            return pushReaction;
        }

        public boolean isAir() {
            return air;
        }
    }
}
