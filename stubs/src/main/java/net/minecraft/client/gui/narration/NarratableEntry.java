// Stand-in for Minecraft's NarratableEntry (written from the mod's calls; not the real implementation).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    default void updateNarration(NarrationElementOutput output) {
    }
}
