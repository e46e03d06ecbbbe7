// Stand-in for Minecraft's HolderLookup (written from the mod's calls; not the real implementation).
package net.minecraft.core;

public interface HolderLookup {
    /** Registry access handed to codecs; the stand-in's codecs read the built-in registries. */
    interface Provider {
    }
}
