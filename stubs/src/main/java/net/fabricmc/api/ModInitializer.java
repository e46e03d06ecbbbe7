// Stand-in for Fabric Loader's ModInitializer (written from the mod's calls; not the real implementation).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
