// Stand-in for Minecraft's PlayerList (written from the mod's calls; not the real implementation).
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.loader.impl.HostBridge;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Online players, the profiles of everyone who joined (offline-mode UUIDs), and operator levels. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<String, GameProfile> knownProfiles = new LinkedHashMap<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player joins in the overworld (or is already online); the integrated client hears of it. */
    public ServerPlayer join(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IllegalArgumentException("Invalid player name: " + name);
        }
        ServerPlayer online = getPlayerByName(name);
        if (online != null) {
            return online;
        }
        GameProfile profile = new GameProfile(offlineUuid(name), name);
        knownProfiles.put(name.toLowerCase(Locale.ROOT), profile);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.setPos(0.5, 64.0, 0.5);
        players.add(player);
        if (HostBridge.client != null) {
            HostBridge.client.playerJoined(player);
        }
        return player;
    }

    /**
     * This only closes the open menu and takes the player off the list. Minecraft also saves the
     * player's data, removes the player from its level and tells the other clients.
     */
    public void remove(ServerPlayer player) {
        player.closeContainer();
        players.remove(player);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        // This returns an unmodifiable snapshot, unlike Minecraft, which returns its live list.
        return List.copyOf(players);
    }

    public Optional<GameProfile> findProfile(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(knownProfiles.get(name.toLowerCase(Locale.ROOT)));
    }

    public int getPermissionLevel(UUID uuid) {
        return opLevels.getOrDefault(uuid, 0);
    }

    public void setPermissionLevel(UUID uuid, int level) {
        if (level < 0 || level > 4) {
            throw new IllegalArgumentException("Permission level must be 0-4: " + level);
        }
        opLevels.put(uuid, level);
    }

    /** The op verb by name: works for online players and for names never seen (offline UUID). */
    public void setPermissionLevel(String name, int level) {
        ServerPlayer online = getPlayerByName(name);
        setPermissionLevel(online != null ? online.getUUID() : offlineUuid(name), level);
    }
}
