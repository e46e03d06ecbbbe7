// Stand-in for Fabric API's CreativeModeTabEvents (written from the mod's calls; not the real implementation).
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class CreativeModeTabEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new HashMap<>();

    private CreativeModeTabEvents() {
    }

    public static synchronized Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return EVENTS.computeIfAbsent(tab, key -> EventFactory.createArrayBacked(ModifyOutput.class,
                listeners -> output -> { for (ModifyOutput l : listeners) l.modifyOutput(output); }));
    }

    /** Host glue: the tab's contents, the base items first, then what the tab's listeners add. */
    public static List<ItemStack> buildContents(ResourceKey<CreativeModeTab> tab, List<ItemStack> baseItems) {
        FabricCreativeModeTabOutput output = new FabricCreativeModeTabOutput(new ArrayList<>(baseItems));
        Event<ModifyOutput> event;
        synchronized (CreativeModeTabEvents.class) {
            event = EVENTS.get(tab);
        }
        if (event != null) event.invoker().modifyOutput(output);
        return output.getDisplayStacks();
    }

    @FunctionalInterface
    public interface ModifyOutput {
        void modifyOutput(FabricCreativeModeTabOutput output);
    }
}
