// Stand-in for Minecraft's PlayerSkin (written from the mod's calls; not the real implementation).
package net.minecraft.world.entity.player;

/** Which skin texture a player shows; the stand-in has no textures, only the name of the default one. */
public record PlayerSkin(String texture, boolean slim) {
}
