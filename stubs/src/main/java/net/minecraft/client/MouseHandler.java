// Stand-in for Minecraft's MouseHandler (written from the mod's calls; not the real implementation).
package net.minecraft.client;

/** Cursor position in window pixels. */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
