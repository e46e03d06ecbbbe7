// Stand-in for Minecraft's ProfileResolver (written from the mod's calls; not the real implementation).
package net.minecraft.server.players;

import java.util.Optional;

import com.mojang.authlib.GameProfile;

/** Finds the profile of a player by name (the stand-in knows the players who have joined this server). */
@FunctionalInterface
public interface ProfileResolver {
    Optional<GameProfile> fetchByName(String name);
}
