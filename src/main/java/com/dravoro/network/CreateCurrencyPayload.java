/*
 * Network payload holding the fields of a create-currency form: backing type id, currency id,
 * display name, backing item id and backing amount text. All five travel as strings in record
 * component order, and decode rebuilds them in that same order. Any null is turned into an empty
 * string, whitespace is kept, and no value is validated or parsed here.
 */
package com.dravoro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CreateCurrencyPayload(String backingTypeId, String currencyId, String displayName, String backingItemId, String backingAmountText) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CreateCurrencyPayload> TYPE = CustomPacketPayload.createType("create_currency");
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateCurrencyPayload> STREAM_CODEC = StreamCodec.of(CreateCurrencyPayload::encode, CreateCurrencyPayload::decode);

    public CreateCurrencyPayload {
        backingTypeId = normalize(backingTypeId);
        currencyId = normalize(currencyId);
        displayName = normalize(displayName);
        backingItemId = normalize(backingItemId);
        backingAmountText = normalize(backingAmountText);
    }

    @Override
    public CustomPacketPayload.Type<CreateCurrencyPayload> type() {
        return TYPE;
    }

    /**
     * Write order is backing type, currency id, display name, backing item, then backing amount;
     * decode reads five strings in exactly this sequence.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, CreateCurrencyPayload payload) {
        buffer.writeUtf(payload.backingTypeId);
        buffer.writeUtf(payload.currencyId);
        buffer.writeUtf(payload.displayName);
        buffer.writeUtf(payload.backingItemId);
        buffer.writeUtf(payload.backingAmountText);
    }

    private static CreateCurrencyPayload decode(RegistryFriendlyByteBuf buffer) {
        return new CreateCurrencyPayload(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf());
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
