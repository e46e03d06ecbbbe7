/*
 * Asks for ownership of a currency to pass to a player named by a plain string, not by a UUID.
 * Both strings are null-normalized to empty, and the codec writes currencyId and then
 * newOwnerName, reading them back in the same order.
 */
package com.dravoro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TransferCurrencyOwnershipPayload(String currencyId, String newOwnerName) implements CustomPacketPayload {

    public static final Type<TransferCurrencyOwnershipPayload> TYPE =
        CustomPacketPayload.createType("transfer_currency_ownership");

    public static final StreamCodec<RegistryFriendlyByteBuf, TransferCurrencyOwnershipPayload> STREAM_CODEC =
        StreamCodec.of(TransferCurrencyOwnershipPayload::encode, TransferCurrencyOwnershipPayload::decode);

    /**
     * Normalizing in the constructor covers both ways of building the payload: direct construction
     * in code, and decode, which calls this same constructor.
     */
    public TransferCurrencyOwnershipPayload {
        currencyId = normalize(currencyId);
        newOwnerName = normalize(newOwnerName);
    }

    @Override
    public Type<TransferCurrencyOwnershipPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, TransferCurrencyOwnershipPayload payload) {
        buf.writeUtf(payload.currencyId);
        buf.writeUtf(payload.newOwnerName);
    }

    private static TransferCurrencyOwnershipPayload decode(RegistryFriendlyByteBuf buf) {
        return new TransferCurrencyOwnershipPayload(buf.readUtf(), buf.readUtf());
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
