// Stand-in for Fabric API's Event (written from the mod's calls; not the real implementation).
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    /** Calls every registered listener, in registration order. */
    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
