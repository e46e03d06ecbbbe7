/*
 * Carries a request to change one currency's settings: its id, the backing item id, the backing
 * amount as unparsed text, and two holder toggles for redeeming and minting. The compact
 * constructor turns null strings into empty ones, so instances built in code and instances made by
 * decode both hold no nulls. STREAM_CODEC pairs encode and decode, which write and read the five
 * fields in one fixed order.
 */
package com.dravoro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaveCurrencySettingsPayload(
    String currencyId,
    String backingItemId,
    String backingAmountText,
    boolean holderRedeemEnabled,
    boolean holderMintEnabled
) implements CustomPacketPayload {

    public static final Type<SaveCurrencySettingsPayload> TYPE =
        CustomPacketPayload.createType("save_currency_settings");

    public static final StreamCodec<RegistryFriendlyByteBuf, SaveCurrencySettingsPayload> STREAM_CODEC =
        StreamCodec.of(SaveCurrencySettingsPayload::encode, SaveCurrencySettingsPayload::decode);

    public SaveCurrencySettingsPayload {
        currencyId = normalize(currencyId);
        backingItemId = normalize(backingItemId);
        backingAmountText = normalize(backingAmountText);
    }

    @Override
    public Type<SaveCurrencySettingsPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SaveCurrencySettingsPayload payload) {
        buf.writeUtf(payload.currencyId);
        buf.writeUtf(payload.backingItemId);
        buf.writeUtf(payload.backingAmountText);
        buf.writeBoolean(payload.holderRedeemEnabled);
        buf.writeBoolean(payload.holderMintEnabled);
    }

    /**
     * Reads the fields in exactly the order encode writes them. All three strings share one type,
     * so swapping two of them would still compile and would silently exchange their values.
     */
    private static SaveCurrencySettingsPayload decode(RegistryFriendlyByteBuf buf) {
        return new SaveCurrencySettingsPayload(
            buf.readUtf(),
            buf.readUtf(),
            buf.readUtf(),
            buf.readBoolean(),
            buf.readBoolean()
        );
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
