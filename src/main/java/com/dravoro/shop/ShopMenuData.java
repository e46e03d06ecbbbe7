/*
 * Carries everything a shop menu screen needs from server to client: the screen mode, the shop's
 * position, display and sound ids, and the permission flags that decide what the client may edit.
 * STREAM_CODEC writes the fields in declaration order and decode reads them back in that same
 * order. location() rebuilds the ShopLocation from the sent dimension and position.
 */
package com.dravoro.shop;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record ShopMenuData(
    ShopMenuMode mode,
    String dimension,
    BlockPos pos,
    String title,
    String themeId,
    String buySoundId,
    String sellSoundId,
    String customName,
    String saleText,
    String displayTypeId,
    String glassBlockId,
    String baseBlockId,
    String frameBlockId,
    boolean adminShop,
    boolean canToggleAdminShop,
    boolean canEditShop,
    boolean buyNotificationsEnabled,
    boolean stockWarningsEnabled,
    boolean displayLightEnabled,
    boolean displayMovedToTop,
    boolean sellOfferEnabled,
    boolean buyOfferEnabled)
{
    /**
     * Built from the two private methods below. Adding, removing or reordering a component needs
     * matching edits in both of them and in the component list, or the client reads fields
     * shifted.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopMenuData> STREAM_CODEC = StreamCodec.of(ShopMenuData::encode, ShopMenuData::decode);

    public ShopLocation location()
    {
        // Rebuilds the location from the dimension string and block position, so it matches shops
        // keyed by that dimension and those coordinates.
        return new ShopLocation(this.dimension, this.pos.getX(), this.pos.getY(), this.pos.getZ());
    }

    private static void encode(RegistryFriendlyByteBuf buffer, ShopMenuData data)
    {
        // writeEnum sends the ordinal, so both sides must share the same ShopMenuMode constant
        // order.
        buffer.writeEnum(data.mode);
        buffer.writeUtf(data.dimension);
        buffer.writeBlockPos(data.pos);
        // writeUtf uses its default length cap, so strings longer than that make encoding throw.
        buffer.writeUtf(data.title);
        buffer.writeUtf(data.themeId);
        buffer.writeUtf(data.buySoundId);
        buffer.writeUtf(data.sellSoundId);
        buffer.writeUtf(data.customName);
        buffer.writeUtf(data.saleText);
        buffer.writeUtf(data.displayTypeId);
        buffer.writeUtf(data.glassBlockId);
        buffer.writeUtf(data.baseBlockId);
        buffer.writeUtf(data.frameBlockId);
        buffer.writeBoolean(data.adminShop);
        buffer.writeBoolean(data.canToggleAdminShop);
        buffer.writeBoolean(data.canEditShop);
        buffer.writeBoolean(data.buyNotificationsEnabled);
        buffer.writeBoolean(data.stockWarningsEnabled);
        buffer.writeBoolean(data.displayLightEnabled);
        buffer.writeBoolean(data.displayMovedToTop);
        buffer.writeBoolean(data.sellOfferEnabled);
        buffer.writeBoolean(data.buyOfferEnabled);
    }

    private static ShopMenuData decode(RegistryFriendlyByteBuf buffer)
    {
        // Arguments are read positionally; their order must match both encode() and the component
        // order of the record.
        return new ShopMenuData(
            buffer.readEnum(ShopMenuMode.class),
            buffer.readUtf(),
            buffer.readBlockPos(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean()
        );
    }
}
