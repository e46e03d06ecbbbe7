// Stand-in for Minecraft's SkinManager (written from the mod's calls; not the real implementation).
package net.minecraft.client.resources;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {
    /** No texture service is reachable: every profile resolves to its UUID's default skin. */
    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        return CompletableFuture.completedFuture(Optional.of(DefaultPlayerSkin.get(profile.id())));
    }
}
