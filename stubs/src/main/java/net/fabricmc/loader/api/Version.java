// Stand-in for Fabric Loader's Version (written from the mod's calls; not the real implementation).
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
