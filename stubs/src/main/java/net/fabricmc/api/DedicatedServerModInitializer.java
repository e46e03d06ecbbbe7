// Stand-in for Fabric Loader's DedicatedServerModInitializer (written from the mod's calls; not the real implementation).
package net.fabricmc.api;

@FunctionalInterface
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
