// Stand-in for Minecraft's StreamDecoder (written from the mod's calls; not the real implementation).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
