/*
 * Network payload for an ATM transaction, with the same shape as the reserve payload: currency id,
 * amount as unparsed text and a deposit flag. The stream codec writes the two strings and then the
 * boolean, and decode reads them in the same order. Null strings become empty in the compact
 * constructor, so encode always has text to write.
 */
package com.dravoro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AtmTransactionPayload(String currencyId, String amountText, boolean deposit) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AtmTransactionPayload> TYPE = CustomPacketPayload.createType("atm_transaction");
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmTransactionPayload> STREAM_CODEC = StreamCodec.of(AtmTransactionPayload::encode, AtmTransactionPayload::decode);

    public AtmTransactionPayload {
        currencyId = normalize(currencyId);
        amountText = normalize(amountText);
    }

    @Override
    public CustomPacketPayload.Type<AtmTransactionPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, AtmTransactionPayload payload) {
        buffer.writeUtf(payload.currencyId);
        buffer.writeUtf(payload.amountText);
        buffer.writeBoolean(payload.deposit);
    }

    private static AtmTransactionPayload decode(RegistryFriendlyByteBuf buffer) {
        // Each read must line up with a write in encode; adding a field means changing both
        // methods in step.
        return new AtmTransactionPayload(buffer.readUtf(), buffer.readUtf(), buffer.readBoolean());
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
