// Stand-in for Minecraft's Display (written from the mod's calls; not the real implementation).
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Display entities keep what they show and how; there is no renderer behind them. */
public abstract class Display extends Entity {
    /**
     * These are plain fields here; in Minecraft these values live in synched entity data and are
     * sent to clients.
     */
    private Transformation transformation;
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
    private float viewRange = 1.0F;
    private Brightness brightnessOverride;
    private float shadowRadius;
    private float shadowStrength = 1.0F;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setBillboardConstraints(BillboardConstraints constraints) {
        this.billboardConstraints = constraints;
    }

    public BillboardConstraints getBillboardConstraints() {
        return billboardConstraints;
    }

    public void setViewRange(float viewRange) {
        this.viewRange = viewRange;
    }

    public float getViewRange() {
        return viewRange;
    }

    public void setBrightnessOverride(Brightness brightness) {
        this.brightnessOverride = brightness;
    }

    public Brightness getBrightnessOverride() {
        return brightnessOverride;
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public void setShadowStrength(float shadowStrength) {
        this.shadowStrength = shadowStrength;
    }

    public float getShadowStrength() {
        return shadowStrength;
    }

    public enum BillboardConstraints {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setBlockState(BlockState state) {
            this.blockState = state;
        }

        public BlockState getBlockState() {
            return blockState;
        }
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setItemStack(ItemStack stack) {
            this.itemStack = stack.copy();
        }

        public ItemStack getItemStack() {
            return itemStack;
        }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        private int lineWidth = 200;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setText(Component text) {
            this.text = text;
        }

        public Component getText() {
            return text;
        }

        public void setLineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
        }

        public int getLineWidth() {
            return lineWidth;
        }
    }
}
