// Stand-in for Minecraft's ResultContainer (written from the mod's calls; not the real implementation).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

/** The one-slot container of a crafting-like result. */
public class ResultContainer extends SimpleContainer {
    public ResultContainer() {
        super(1);
    }
}
