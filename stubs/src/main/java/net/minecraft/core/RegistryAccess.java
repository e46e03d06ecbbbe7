// Stand-in for Minecraft's RegistryAccess (written from the mod's calls; not the real implementation).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
