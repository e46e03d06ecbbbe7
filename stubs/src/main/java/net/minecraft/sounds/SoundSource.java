// Stand-in for Minecraft's SoundSource (written from the mod's calls; not the real implementation).
package net.minecraft.sounds;

import java.util.Locale;

public enum SoundSource {
    MASTER, BLOCKS, NEUTRAL, PLAYERS, AMBIENT, UI;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
