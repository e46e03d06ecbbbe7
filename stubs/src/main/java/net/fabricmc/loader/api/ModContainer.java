// Stand-in for Fabric Loader's ModContainer (written from the mod's calls; not the real implementation).
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
