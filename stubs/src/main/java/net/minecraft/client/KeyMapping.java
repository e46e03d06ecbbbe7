// Stand-in for Minecraft's KeyMapping (written from the mod's calls; not the real implementation).
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;

public class KeyMapping {
    private final String name;
    private final int key;

    public KeyMapping(String name, int key) {
        this.name = name;
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public boolean matches(KeyEvent event) {
        return event.key() == key;
    }
}
