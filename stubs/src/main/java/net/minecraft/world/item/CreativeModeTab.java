// Stand-in for Minecraft's CreativeModeTab (written from the mod's calls; not the real implementation).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Consumer<Output> generator;

    public CreativeModeTab(Component displayName, Consumer<Output> generator) {
        this.displayName = displayName;
        this.generator = generator;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /** The tab's own items, before listeners of other mods add theirs. */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> out = new ArrayList<>();
        generator.accept(out::add);
        return out;
    }

    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }
}
