// Stand-in for Minecraft's PushReaction (written from the mod's calls; not the real implementation).
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, DESTROY, BLOCK
}
