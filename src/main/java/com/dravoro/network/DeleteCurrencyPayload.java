/*
 * Network payload naming a single currency to delete. Its one string is written and read as text,
 * and a null id becomes an empty string in the compact constructor.
 */
package com.dravoro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DeleteCurrencyPayload(String currencyId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DeleteCurrencyPayload> TYPE = CustomPacketPayload.createType("delete_currency");
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteCurrencyPayload> STREAM_CODEC = StreamCodec.of(DeleteCurrencyPayload::encode, DeleteCurrencyPayload::decode);

    public DeleteCurrencyPayload {
        // Null is handled inline here, with the same result as the other payloads' normalize
        // helpers.
        currencyId = currencyId == null ? "" : currencyId;
    }

    @Override
    public CustomPacketPayload.Type<DeleteCurrencyPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, DeleteCurrencyPayload payload) {
        buffer.writeUtf(payload.currencyId);
    }

    private static DeleteCurrencyPayload decode(RegistryFriendlyByteBuf buffer) {
        return new DeleteCurrencyPayload(buffer.readUtf());
    }
}
