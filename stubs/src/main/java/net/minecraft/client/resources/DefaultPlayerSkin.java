// Stand-in for Minecraft's DefaultPlayerSkin (written from the mod's calls; not the real implementation).
package net.minecraft.client.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final List<PlayerSkin> SKINS = new ArrayList<>();

    static {
        for (String name : List.of("alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri")) {
            SKINS.add(new PlayerSkin("minecraft:textures/entity/player/slim/" + name + ".png", true));
            SKINS.add(new PlayerSkin("minecraft:textures/entity/player/wide/" + name + ".png", false));
        }
    }

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin getDefaultSkin() {
        return SKINS.get(13);
    }

    /** The default skin a UUID gets when no textures are known. */
    public static PlayerSkin get(UUID id) {
        return SKINS.get(Math.floorMod(id.hashCode(), SKINS.size()));
    }
}
