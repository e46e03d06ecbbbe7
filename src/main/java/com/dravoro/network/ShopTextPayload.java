/*
 * Carries a shop's custom name and sale text, together with the dimension and block position that
 * locate the shop. Strings that arrive as null are stored as empty strings, so the receiving side
 * sees empty text rather than null.
 */
package com.dravoro.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ShopTextPayload(String dimension, BlockPos pos, String customName, String saleText)
    implements CustomPacketPayload {

    public static final Type<ShopTextPayload> TYPE =
        CustomPacketPayload.createType("shop_text");

    public static final StreamCodec<RegistryFriendlyByteBuf, ShopTextPayload> STREAM_CODEC =
        StreamCodec.of(ShopTextPayload::encode, ShopTextPayload::decode);

    public ShopTextPayload {
        dimension = normalize(dimension);
        customName = normalize(customName);
        saleText = normalize(saleText);
    }

    @Override
    public Type<ShopTextPayload> type() {
        return TYPE;
    }

    /**
     * Encodes dimension, position, custom name and sale text, in that order. Decode must mirror
     * this order, because customName and saleText are both strings and a swap would compile yet
     * exchange them.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ShopTextPayload payload) {
        buf.writeUtf(payload.dimension);
        buf.writeBlockPos(payload.pos);
        buf.writeUtf(payload.customName);
        buf.writeUtf(payload.saleText);
    }

    private static ShopTextPayload decode(RegistryFriendlyByteBuf buf) {
        return new ShopTextPayload(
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
