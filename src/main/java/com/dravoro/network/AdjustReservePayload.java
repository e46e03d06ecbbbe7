/*
 * Network payload asking for an adjustment to a currency's reserve. It carries the currency id,
 * the amount as raw text and a deposit flag. The codec writes both strings and then the boolean,
 * and reads them back in that order. The amount text is not parsed here.
 */
package com.dravoro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AdjustReservePayload(String currencyId, String amountText, boolean deposit) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AdjustReservePayload> TYPE = CustomPacketPayload.createType("adjust_reserve");
    public static final StreamCodec<RegistryFriendlyByteBuf, AdjustReservePayload> STREAM_CODEC = StreamCodec.of(AdjustReservePayload::encode, AdjustReservePayload::decode);

    /**
     * Runs for decoded and directly built payloads alike. Null becomes an empty string, but text
     * is not trimmed.
     */
    public AdjustReservePayload {
        currencyId = normalize(currencyId);
        amountText = normalize(amountText);
    }

    @Override
    public CustomPacketPayload.Type<AdjustReservePayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, AdjustReservePayload payload) {
        buffer.writeUtf(payload.currencyId);
        buffer.writeUtf(payload.amountText);
        buffer.writeBoolean(payload.deposit);
    }

    /**
     * Argument order must mirror encode exactly; swapping the two reads would put the amount text
     * into the currency id.
     */
    private static AdjustReservePayload decode(RegistryFriendlyByteBuf buffer) {
        return new AdjustReservePayload(buffer.readUtf(), buffer.readUtf(), buffer.readBoolean());
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
