// Stand-in for Minecraft's FormattedText (written from the mod's calls; not the real implementation).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
