// Stand-in for Minecraft's Brightness (written from the mod's calls; not the real implementation).
package net.minecraft.util;

public record Brightness(int block, int sky) {
}
