// Stand-in for Fabric API's ExtendedMenuProvider (written from the mod's calls; not the real implementation).
package net.fabricmc.fabric.api.menu.v1;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public interface ExtendedMenuProvider<D> extends MenuProvider {
    /** The data sent with the opening menu, encoded with the menu type's codec. */
    D getScreenOpeningData(ServerPlayer player);
}
