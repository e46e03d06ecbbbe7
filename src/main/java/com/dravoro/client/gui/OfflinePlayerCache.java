/*
 * Resolves a player's skin from a name, a UUID or a UUID string. It consults a name-to-UUID map, a
 * skin cache, the current connection's player list, and finally an asynchronous skin manager
 * fetch. Until a fetched skin arrives, callers get the default skin chosen by UUID, so repeated
 * calls (such as every frame) pick up the real skin once it is cached. The maps are concurrent
 * because the fetch completion callback writes to them.
 */
package com.dravoro.client.gui;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public final class OfflinePlayerCache {

    private static final Map<String, UUID> nameToUuid = new ConcurrentHashMap<>();
    private static final Map<UUID, PlayerSkin> skinCache = new ConcurrentHashMap<>();
    private static final Map<UUID, CompletableFuture<Optional<PlayerSkin>>> skinLoading = new ConcurrentHashMap<>();

    public static void register(String name, UUID uuid) {
        if (name == null || name.isBlank() || uuid == null) return;
        // Keys are trimmed and lower-cased so lookups ignore case; re-registering a name
        // overwrites its UUID.
        nameToUuid.put(name.trim().toLowerCase(Locale.ROOT), uuid);
    }

    public static UUID getUuid(String name) {
        if (name == null || name.isBlank()) return null;
        return nameToUuid.get(name.trim().toLowerCase(Locale.ROOT));
    }

    public static PlayerSkin getSkin(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return DefaultPlayerSkin.getDefaultSkin();
        }

        // Order: a registered UUID, then an online player matched by name (which also registers
        // them), then an offline-style UUID.
        UUID uuid = getUuid(playerName);
        if (uuid != null) {
            return getSkin(playerName, uuid);
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.getConnection() != null) {
            PlayerInfo playerInfo = minecraft.getConnection().getPlayerInfoIgnoreCase(playerName);
            if (playerInfo != null) {
                register(playerName, playerInfo.getProfile().id());
                return playerInfo.getSkin();
            }
        }

        String forcedName = "OfflinePlayer:" + playerName.trim();
        // A name-based UUID of "OfflinePlayer:" plus the trimmed name, keeping its original case,
        // so "Steve" and "steve" give different UUIDs.
        UUID offlineUuid = UUID.nameUUIDFromBytes(forcedName.getBytes(StandardCharsets.UTF_8));
        return getSkin(playerName, offlineUuid);
    }

    public static PlayerSkin getSkin(String playerName, UUID uuid) {
        if (uuid == null) {
            return DefaultPlayerSkin.getDefaultSkin();
        }

        PlayerSkin cached = skinCache.get(uuid);
        if (cached != null) {
            return cached;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.getConnection() != null) {
            PlayerInfo playerInfo = minecraft.getConnection().getPlayerInfo(uuid);
            if (playerInfo != null) {
                PlayerSkin skin = playerInfo.getSkin();
                if (skin != null) {
                    skinCache.put(uuid, skin);
                    return skin;
                }
            }
        }

        // At most one fetch is pending per UUID. A present result is cached, and the pending entry
        // is then removed so an empty result can be retried on a later call.
        if (minecraft != null && minecraft.getSkinManager() != null && !skinLoading.containsKey(uuid)) {
            GameProfile profile = new GameProfile(uuid, playerName != null ? playerName : "");
            CompletableFuture<Optional<PlayerSkin>> future = minecraft.getSkinManager().get(profile);
            skinLoading.put(uuid, future);
            future.thenAccept(skinOpt -> {
                if (skinOpt != null && skinOpt.isPresent()) {
                    skinCache.put(uuid, skinOpt.get());
                }
                skinLoading.remove(uuid);
            });
        }

        // Placeholder picked from the UUID, returned while the real skin is unknown.
        return DefaultPlayerSkin.get(uuid);
    }

    public static PlayerSkin getSkin(String playerName, String uuidStr) {
        // A blank or unparseable UUID string falls back to the name-based lookup.
        if (uuidStr == null || uuidStr.isBlank()) {
            return getSkin(playerName);
        }
        try {
            UUID uuid = UUID.fromString(uuidStr.trim());
            return getSkin(playerName, uuid);
        } catch (IllegalArgumentException e) {
            return getSkin(playerName);
        }
    }
}
