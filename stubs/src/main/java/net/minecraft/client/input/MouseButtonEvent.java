// Stand-in for Minecraft's MouseButtonEvent (written from the mod's calls; not the real implementation).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
