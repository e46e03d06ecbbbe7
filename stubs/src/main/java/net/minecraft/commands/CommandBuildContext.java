// Stand-in for Minecraft's CommandBuildContext (written from the mod's calls; not the real implementation).
package net.minecraft.commands;

public interface CommandBuildContext {
}
