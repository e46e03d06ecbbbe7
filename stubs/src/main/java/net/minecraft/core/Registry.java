// Stand-in for Minecraft's Registry (written from the mod's calls; not the real implementation).
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Null for a value that was never registered. */
    Identifier getKey(T value);

    /** The registry's default value (air for blocks and items) or null for an unknown id. */
    T getValue(Identifier id);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    int size();

    <V extends T> V registerValue(Identifier id, V value);

    default T getValue(ResourceKey<T> key) {
        return key == null ? null : getValue(key.identifier());
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.registerValue(key.identifier(), value);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return registry.registerValue(id, value);
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return registry.registerValue(Identifier.parse(id), value);
    }
}
