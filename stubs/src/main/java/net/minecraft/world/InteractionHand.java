// Stand-in for Minecraft's InteractionHand (written from the mod's calls; not the real implementation).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
