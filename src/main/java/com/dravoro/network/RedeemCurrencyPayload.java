/*
 * Carries a raw amount string for a redeem action; the server pairs it with the currency from the
 * open admin menu.
 */
package com.dravoro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RedeemCurrencyPayload(String amountText) implements CustomPacketPayload {
    public static final Type<RedeemCurrencyPayload> TYPE = CustomPacketPayload.createType("redeem_currency");
    public static final StreamCodec<RegistryFriendlyByteBuf, RedeemCurrencyPayload> STREAM_CODEC =
        StreamCodec.of(RedeemCurrencyPayload::encode, RedeemCurrencyPayload::decode);

    /**
     * Maps a null amount to "", so encode never writes null and the server parses an empty string
     * instead of failing on a missing value.
     */
    public RedeemCurrencyPayload {
        amountText = normalize(amountText);
    }

    @Override
    public Type<RedeemCurrencyPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, RedeemCurrencyPayload payload) {
        buffer.writeUtf(payload.amountText);
    }

    private static RedeemCurrencyPayload decode(RegistryFriendlyByteBuf buffer) {
        return new RedeemCurrencyPayload(buffer.readUtf());
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
