// Stand-in for Minecraft's KeyEvent (written from the mod's calls; not the real implementation).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public KeyEvent(int key) {
        this(key, 0, 0);
    }
}
