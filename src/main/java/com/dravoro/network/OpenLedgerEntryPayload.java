/*
 * Holds an order id together with the ledger view state the client had open, so
 * handleOpenLedgerEntry can show that order's document and later return to the same ledger page.
 * The compact constructor runs for both locally built and decoded instances. encode and decode
 * must write and read the fields in the same order.
 */
package com.dravoro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenLedgerEntryPayload(
    String orderId,
    String documentStyleId,
    String ledgerCurrencyId,
    String ledgerAccessModeId,
    String ledgerInstanceId,
    long ledgerCreatedAt,
    String ledgerFilterId,
    int ledgerPage
) implements CustomPacketPayload {
    public static final Type<OpenLedgerEntryPayload> TYPE = CustomPacketPayload.createType("open_ledger_entry");
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenLedgerEntryPayload> STREAM_CODEC =
        StreamCodec.of(OpenLedgerEntryPayload::encode, OpenLedgerEntryPayload::decode);

    /**
     * Null strings become "" and negative numbers are clamped to zero. For example, a decoded page
     * of -3 becomes 0 and a createdAt of -1 becomes 0, so the handler never sees null or a
     * negative page.
     */
    public OpenLedgerEntryPayload {
        orderId = normalize(orderId);
        documentStyleId = normalize(documentStyleId);
        ledgerCurrencyId = normalize(ledgerCurrencyId);
        ledgerAccessModeId = normalize(ledgerAccessModeId);
        ledgerInstanceId = normalize(ledgerInstanceId);
        ledgerCreatedAt = Math.max(0L, ledgerCreatedAt);
        ledgerFilterId = normalize(ledgerFilterId);
        ledgerPage = Math.max(0, ledgerPage);
    }

    @Override
    public Type<OpenLedgerEntryPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, OpenLedgerEntryPayload payload) {
        buffer.writeUtf(payload.orderId);
        buffer.writeUtf(payload.documentStyleId);
        buffer.writeUtf(payload.ledgerCurrencyId);
        buffer.writeUtf(payload.ledgerAccessModeId);
        buffer.writeUtf(payload.ledgerInstanceId);
        buffer.writeLong(payload.ledgerCreatedAt);
        buffer.writeUtf(payload.ledgerFilterId);
        // The page is written as a VarInt, matching readVarInt in decode, so small page numbers
        // take fewer bytes than a fixed int.
        buffer.writeVarInt(payload.ledgerPage);
    }

    /**
     * Reads in exactly the order encode writes: five strings, a long, a string, then a VarInt.
     * Swapping any pair on one side would shift every later field.
     */
    private static OpenLedgerEntryPayload decode(RegistryFriendlyByteBuf buffer) {
        return new OpenLedgerEntryPayload(
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readUtf(),
            buffer.readLong(),
            buffer.readUtf(),
            buffer.readVarInt()
        );
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
