// Stand-in for Minecraft's PlayerInfo (written from the mod's calls; not the real implementation).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** Offline players carry no textures: the default skin of their UUID. */
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile.id());
    }
}
