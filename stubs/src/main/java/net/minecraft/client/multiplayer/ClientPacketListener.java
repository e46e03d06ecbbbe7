// Stand-in for Minecraft's ClientPacketListener (written from the mod's calls; not the real implementation).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** The client's end of the connection; the server end is the player's ServerPlayer in this process. */
public class ClientPacketListener {
    private final ServerPlayer serverPlayer;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Player-list update from the server: a player joined. */
    public void addPlayer(GameProfile profile) {
        players.put(profile.id(), new PlayerInfo(profile));
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public PlayerInfo getPlayerInfoIgnoreCase(String name) {
        for (PlayerInfo info : players.values()) {
            if (info.getProfile().name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        return null;
    }

    /** A serverbound custom payload: through its codec to the server's receiver. */
    public void send(CustomPacketPayload payload) {
        ServerPlayNetworking.deliverToServer(serverPlayer, payload);
    }

    /** The client closed its container screen: the server closes that menu too. */
    public void sendContainerClose(int containerId) {
        serverPlayer.handleContainerClose(containerId);
    }
}
