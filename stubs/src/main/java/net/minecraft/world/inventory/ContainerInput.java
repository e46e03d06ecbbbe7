// Stand-in for Minecraft's ContainerInput (written from the mod's calls; not the real implementation).
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
