// Stand-in for Minecraft's LocalPlayer (written from the mod's calls; not the real implementation).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

/** The client's copy of the player, with its own inventory kept in step with the server's. */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;

    public LocalPlayer(Minecraft minecraft, ServerPlayer serverPlayer) {
        super(new ClientLevel(serverPlayer.level().dimension()), serverPlayer.getGameProfile());
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    /** The server's inventory sync: the client inventory gets copies of the server's stacks and selected slot. */
    public void syncInventory() {
        Inventory server = serverPlayer.getInventory();
        Inventory client = getInventory();
        for (int i = 0; i < Math.min(server.getContainerSize(), client.getContainerSize()); i++) {
            client.setItem(i, server.getItem(i).copy());
        }
        client.setSelectedSlot(server.getSelectedSlot());
    }

    /** Closes the open container: tells the server, then closes it here. */
    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            minecraft.getConnection().sendContainerClose(containerMenu.containerId);
        }
        clientSideCloseContainer();
        minecraft.setScreen(null);
    }

    /** The client's container is gone (the server closed it, or the client did). */
    public void clientSideCloseContainer() {
        super.closeContainer();
    }
}
