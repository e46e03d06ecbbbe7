/*
 * Reads this mod's display name and version from the Fabric loader's metadata for its own mod id,
 * giving a fixed fallback when no container is found or the value is empty.
 */
package com.dravoro;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class DravoRoModInfo {
    private DravoRoModInfo() {
    }

    /**
     * Falls back to "DravoRo" when the mod container is absent or its name is null or
     * blank.
     */
    public static String modName() {
        return container()
                .map(mod -> mod.getMetadata().getName())
                .filter(name -> name != null && !name.isBlank())
                .orElse("DravoRo");
    }

    /**
     * Gives the metadata's friendly version string, or "unknown" when the container is missing or
     * the string is null or blank.
     */
    public static String version() {
        return container()
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .filter(version -> version != null && !version.isBlank())
                .orElse("unknown");
    }

    private static Optional<ModContainer> container() {
        return FabricLoader.getInstance().getModContainer(DravoRo.MOD_ID);
    }
}
