// Stand-in for Minecraft's NarrationElementOutput (written from the mod's calls; not the real implementation).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
