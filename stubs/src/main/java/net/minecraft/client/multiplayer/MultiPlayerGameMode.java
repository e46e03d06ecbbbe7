// Stand-in for Minecraft's MultiPlayerGameMode (written from the mod's calls; not the real implementation).
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** A menu button press: the server's menu gets clickMenuButton (then broadcasts its changes). */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.serverPlayer().handleContainerButtonClick(containerId, buttonId);
    }
}
