// Stand-in for Minecraft's StreamEncoder (written from the mod's calls; not the real implementation).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
