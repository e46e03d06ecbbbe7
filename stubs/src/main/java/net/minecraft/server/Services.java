// Stand-in for Minecraft's Services (written from the mod's calls; not the real implementation).
package net.minecraft.server;

import net.minecraft.server.players.ProfileResolver;

public record Services(ProfileResolver profileResolver) {
}
