// Stand-in for Minecraft's SignItem (written from the mod's calls; not the real implementation).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class SignItem extends BlockItem {
    public SignItem(Block block, Properties properties) {
        super(block, properties);
    }
}
