// Stand-in for Fabric API's FabricCreativeModeTabOutput (written from the mod's calls; not the real implementation).
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.List;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** The tab's display list as listeners see it; accept(ItemLike) comes from CreativeModeTab.Output. */
public class FabricCreativeModeTabOutput implements CreativeModeTab.Output {
    private final List<ItemStack> displayStacks;

    public FabricCreativeModeTabOutput(List<ItemStack> displayStacks) {
        this.displayStacks = displayStacks;
    }

    @Override
    public void accept(ItemStack stack) {
        displayStacks.add(stack);
    }

    public List<ItemStack> getDisplayStacks() {
        return displayStacks;
    }
}
