// Stand-in for Minecraft's ItemCombinerMenuSlotDefinition (written from the mod's calls; not the real implementation).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/** The input slots (with what each accepts) and the result slot of an item-combining menu. */
public class ItemCombinerMenuSlotDefinition {
    private final List<SlotDefinition> inputs;
    private final SlotDefinition result;

    private ItemCombinerMenuSlotDefinition(List<SlotDefinition> inputs, SlotDefinition result) {
        this.inputs = List.copyOf(inputs);
        this.result = result;
    }

    public static Builder create() {
        return new Builder();
    }

    public List<SlotDefinition> getSlots() {
        return inputs;
    }

    public int getNumOfInputSlots() {
        return inputs.size();
    }

    public SlotDefinition getResultSlot() {
        return result;
    }

    public record SlotDefinition(int slotIndex, int x, int y, Predicate<ItemStack> mayPlace) {
    }

    public static class Builder {
        private final List<SlotDefinition> inputs = new ArrayList<>();
        private SlotDefinition result;

        public Builder withSlot(int index, int x, int y, Predicate<ItemStack> mayPlace) {
            inputs.add(new SlotDefinition(index, x, y, mayPlace));
            return this;
        }

        public Builder withResultSlot(int index, int x, int y) {
            result = new SlotDefinition(index, x, y, stack -> false);
            return this;
        }

        public ItemCombinerMenuSlotDefinition build() {
            return new ItemCombinerMenuSlotDefinition(inputs, result);
        }
    }
}
