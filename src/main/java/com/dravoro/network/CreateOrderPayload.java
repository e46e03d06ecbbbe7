/*
 * Network payload for a new order: currency id, recipient name, amount text, description and delay
 * text. Every field is a string sent in record component order and read back the same way. The
 * amount and delay stay as unparsed text for the receiver to interpret. Nulls become empty strings
 * and no trimming happens.
 */
package com.dravoro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CreateOrderPayload(String currencyId, String recipientName, String amountText, String description, String delayText) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CreateOrderPayload> TYPE = CustomPacketPayload.createType("create_order");
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateOrderPayload> STREAM_CODEC = StreamCodec.of(CreateOrderPayload::encode, CreateOrderPayload::decode);

    public CreateOrderPayload {
        currencyId = normalize(currencyId);
        recipientName = normalize(recipientName);
        amountText = normalize(amountText);
        description = normalize(description);
        delayText = normalize(delayText);
    }

    @Override
    public CustomPacketPayload.Type<CreateOrderPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, CreateOrderPayload payload) {
        buffer.writeUtf(payload.currencyId);
        buffer.writeUtf(payload.recipientName);
        buffer.writeUtf(payload.amountText);
        buffer.writeUtf(payload.description);
        buffer.writeUtf(payload.delayText);
    }

    /**
     * Positional decode: the five reads map in order onto currency, recipient, amount, description
     * and delay.
     */
    private static CreateOrderPayload decode(RegistryFriendlyByteBuf buffer) {
        return new CreateOrderPayload(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf());
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
