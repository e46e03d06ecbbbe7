// Stand-in for Fabric Loader's ClientModInitializer (written from the mod's calls; not the real implementation).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
