/*
 * Identifies one part of a shop display by dimension name, block position and a part label, and
 * names an item for it. The compact constructor stores null strings as empty ones, but pos is
 * passed through unchanged.
 */
package com.dravoro.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ShopDisplayBlockPayload(String dimension, BlockPos pos, String part, String itemId)
    implements CustomPacketPayload {

    public static final Type<ShopDisplayBlockPayload> TYPE =
        CustomPacketPayload.createType("shop_display_block");

    public static final StreamCodec<RegistryFriendlyByteBuf, ShopDisplayBlockPayload> STREAM_CODEC =
        StreamCodec.of(ShopDisplayBlockPayload::encode, ShopDisplayBlockPayload::decode);

    public ShopDisplayBlockPayload {
        dimension = normalize(dimension);
        part = normalize(part);
        itemId = normalize(itemId);
    }

    @Override
    public Type<ShopDisplayBlockPayload> type() {
        return TYPE;
    }

    /**
     * Wire order is dimension, position, part, item id. Decode reads the same order, and changing
     * one side alone shifts every later field.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ShopDisplayBlockPayload payload) {
        buf.writeUtf(payload.dimension);
        buf.writeBlockPos(payload.pos);
        buf.writeUtf(payload.part);
        buf.writeUtf(payload.itemId);
    }

    private static ShopDisplayBlockPayload decode(RegistryFriendlyByteBuf buf) {
        return new ShopDisplayBlockPayload(
            buf.readUtf(),
            buf.readBlockPos(),
            buf.readUtf(),
            buf.readUtf()
        );
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
