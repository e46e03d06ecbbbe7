/*
 * Player name and UUID pair sent over the network. encode writes the name as a UTF string and then
 * the UUID, and decode reads them back in that same order, so the two methods must change
 * together.
 */
package com.dravoro.gui;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record PlayerProfile(String name, UUID uuid) {
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerProfile> STREAM_CODEC = StreamCodec.of(
            PlayerProfile::encode,
            PlayerProfile::decode
    );

    public static void encode(RegistryFriendlyByteBuf buffer, PlayerProfile profile) {
        buffer.writeUtf(profile.name);
        buffer.writeUUID(profile.uuid);
    }

    public static PlayerProfile decode(RegistryFriendlyByteBuf buffer) {
        return new PlayerProfile(buffer.readUtf(), buffer.readUUID());
    }
}
