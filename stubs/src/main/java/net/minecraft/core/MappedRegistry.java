// Stand-in for Minecraft's MappedRegistry (written from the mod's calls; not the real implementation).
// Keeps insertion order. The bootstrap runs once, before the first register or lookup, and loads the
// class whose static initialiser registers the vanilla entries (e.g. Items for the item registry).
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private Runnable bootstrap;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId, Runnable bootstrap) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    /**
     * Entries load lazily on first access here, whereas Minecraft fills its built-in registries in
     * an explicit bootstrap step.
     */
    private void boot() {
        Runnable b = bootstrap;
        if (b != null) {
            bootstrap = null;
            b.run();
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Registration stays open for good here; Minecraft freezes a registry after bootstrap and then
     * rejects further registrations.
     */
    @Override
    public <V extends T> V registerValue(Identifier id, V value) {
        boot();
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.identifier());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value already registered as " + byValue.get(value) + " in " + key.identifier());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override
    public Identifier getKey(T value) {
        boot();
        return byValue.get(value);
    }

    @Override
    public T getValue(Identifier id) {
        boot();
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    @Override
    public boolean containsKey(Identifier id) {
        boot();
        return byId.containsKey(id);
    }

    @Override
    public Set<Identifier> keySet() {
        boot();
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public int size() {
        boot();
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        boot();
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
