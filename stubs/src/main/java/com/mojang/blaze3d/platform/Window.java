// Stand-in for Minecraft's Window (written from the mod's calls; not the real implementation).
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;

    public Window(long handle) {
        this.handle = handle;
    }

    public long handle() {
        return handle;
    }
}
