// Stand-in for Fabric Loader's ModMetadata (written from the mod's calls; not the real implementation).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();
}
