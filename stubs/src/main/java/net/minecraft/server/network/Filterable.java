// Stand-in for Minecraft's Filterable (written from the mod's calls; not the real implementation).
package net.minecraft.server.network;

import java.util.Optional;

/** A text as written (raw) and, when the chat filter changed it, as filtered. */
public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }

    public T get(boolean filteredWanted) {
        return filteredWanted ? filtered.orElse(raw) : raw;
    }
}
