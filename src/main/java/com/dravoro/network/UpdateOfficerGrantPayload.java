/*
 * Adds or removes one officer grant on a currency. The target player is identified by UUID text
 * and name, and the permissions travel as one stored string. The UUID stays as text and is neither
 * parsed nor checked here. The remove flag is the only primitive component and needs no null
 * handling.
 */
package com.dravoro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UpdateOfficerGrantPayload(
    String currencyId,
    String targetPlayerUuidText,
    String targetPlayerName,
    String permissionsStorage,
    boolean remove
) implements CustomPacketPayload {

    public static final Type<UpdateOfficerGrantPayload> TYPE =
        CustomPacketPayload.createType("update_officer_grant");

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateOfficerGrantPayload> STREAM_CODEC =
        StreamCodec.of(UpdateOfficerGrantPayload::encode, UpdateOfficerGrantPayload::decode);

    /**
     * All four strings become empty when null, so after construction an empty targetPlayerUuidText
     * cannot be told apart from one that was never supplied.
     */
    public UpdateOfficerGrantPayload {
        currencyId = normalize(currencyId);
        targetPlayerUuidText = normalize(targetPlayerUuidText);
        targetPlayerName = normalize(targetPlayerName);
        permissionsStorage = normalize(permissionsStorage);
    }

    @Override
    public Type<UpdateOfficerGrantPayload> type() {
        return TYPE;
    }

    /**
     * Writes the four strings and then the remove flag; decode reads them back in the same order
     * and passes them to the constructor in component order.
     */
    private static void encode(RegistryFriendlyByteBuf buf, UpdateOfficerGrantPayload payload) {
        buf.writeUtf(payload.currencyId);
        buf.writeUtf(payload.targetPlayerUuidText);
        buf.writeUtf(payload.targetPlayerName);
        buf.writeUtf(payload.permissionsStorage);
        buf.writeBoolean(payload.remove);
    }

    private static UpdateOfficerGrantPayload decode(RegistryFriendlyByteBuf buf) {
        return new UpdateOfficerGrantPayload(
            buf.readUtf(),
            buf.readUtf(),
            buf.readUtf(),
            buf.readUtf(),
            buf.readBoolean()
        );
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
