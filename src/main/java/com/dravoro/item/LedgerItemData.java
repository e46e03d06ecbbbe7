/*
 * Stores a ledger item's currency id, instance id and creation time on a stack and reads them
 * back. Writing sets three data components and mirrors each value into custom data under four
 * keys. Each reader returns its component value without looking at custom data, and falls back to
 * a key-ordered scan of custom data only when its component is empty, or at most 0 for the
 * creation time. A value found by that scan rewrites all three values from the same tag, moving
 * them into the components.
 */
package com.dravoro.item;

import com.dravoro.registry.ModDataComponents;
import com.dravoro.storage.CurrencyDefinition;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class LedgerItemData {
    private static final String PRIMARY_CURRENCY_KEY = "dravoro_ledger_currency_id";
    private static final String PRIMARY_INSTANCE_KEY = "dravoro_ledger_instance_id";
    private static final String PRIMARY_CREATED_AT_KEY = "dravoro_ledger_created_at";
    /**
     * In each key array the primary key comes first, so the legacy scans prefer it over the other
     * spellings.
     */
    private static final String[] CURRENCY_KEYS = {
            PRIMARY_CURRENCY_KEY,
            "ledger_currency_id",
            "pocket_treasury_ledger_currency_id",
            "dravoro:ledger_currency_id"
    };
    private static final String[] INSTANCE_KEYS = {
            PRIMARY_INSTANCE_KEY,
            "ledger_instance_id",
            "pocket_treasury_ledger_instance_id",
            "dravoro:ledger_instance_id"
    };
    private static final String[] CREATED_AT_KEYS = {
            PRIMARY_CREATED_AT_KEY,
            "ledger_created_at",
            "pocket_treasury_ledger_created_at",
            "dravoro:ledger_created_at"
    };

    private LedgerItemData() {
    }

    /**
     * A null stack is ignored. The currency id goes through CurrencyDefinition, the instance id is
     * trimmed with null becoming "", and negative times clamp to 0. All three are written
     * together, so a partial legacy tag yields "" or 0 for the absent parts.
     */
    public static void writeLedgerData(ItemStack stack, String currencyId, String ledgerInstanceId, long createdAt) {
        if (stack == null) {
            return;
        }

        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        String normalizedLedgerInstanceId = normalize(ledgerInstanceId);
        long normalizedCreatedAt = Math.max(0L, createdAt);
        stack.set(ModDataComponents.LEDGER_CURRENCY_ID, normalizedCurrencyId);
        stack.set(ModDataComponents.LEDGER_INSTANCE_ID, normalizedLedgerInstanceId);
        stack.set(ModDataComponents.LEDGER_CREATED_AT, normalizedCreatedAt);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            for (String key : CURRENCY_KEYS) {
                tag.putString(key, normalizedCurrencyId);
            }
            for (String key : INSTANCE_KEYS) {
                tag.putString(key, normalizedLedgerInstanceId);
            }
            for (String key : CREATED_AT_KEYS) {
                tag.putLong(key, normalizedCreatedAt);
            }
        });
    }

    /**
     * Returns "" for a null stack or when neither the component nor any key holds a non-blank
     * currency id; only a found id triggers the rewrite.
     */
    public static String readCurrencyId(ItemStack stack) {
        if (stack == null) {
            return "";
        }

        String currentValue = CurrencyDefinition.normalizeCurrencyId(stack.get(ModDataComponents.LEDGER_CURRENCY_ID));
        if (!currentValue.isEmpty()) {
            return currentValue;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || customData.isEmpty()) {
            return "";
        }

        CompoundTag tag = customData.copyTag();
        String legacyCurrencyId = readLegacyCurrencyId(tag);
        if (legacyCurrencyId.isEmpty()) {
            return "";
        }

        // The instance id and time come from the same tag snapshot, not from the stack, so this
        // write does not read the stack again.
        writeLedgerData(stack, legacyCurrencyId, readLegacyInstanceId(tag), readLegacyCreatedAt(tag));
        return legacyCurrencyId;
    }

    /**
     * Each reader checks only its own component, so a stack whose currency component is set but
     * whose instance component is empty still scans custom data here.
     */
    public static String readLedgerInstanceId(ItemStack stack) {
        if (stack == null) {
            return "";
        }

        String currentValue = normalize(stack.get(ModDataComponents.LEDGER_INSTANCE_ID));
        if (!currentValue.isEmpty()) {
            return currentValue;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || customData.isEmpty()) {
            return "";
        }

        CompoundTag tag = customData.copyTag();
        String legacyInstanceId = readLegacyInstanceId(tag);
        if (!legacyInstanceId.isEmpty()) {
            // Migration runs even when the tag has no currency id; in that case the currency id is
            // written from "".
            writeLedgerData(stack, readLegacyCurrencyId(tag), legacyInstanceId, readLegacyCreatedAt(tag));
        }
        return legacyInstanceId;
    }

    /**
     * A stored time of 0 or less counts as missing. Example: no component, and custom data has
     * "ledger_created_at" = 5000; the scan returns 5000 and all three components are then written
     * from the tag.
     */
    public static long readCreatedAt(ItemStack stack) {
        if (stack == null) {
            return 0L;
        }

        Long currentValue = stack.get(ModDataComponents.LEDGER_CREATED_AT);
        if (currentValue != null && currentValue > 0L) {
            return currentValue;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || customData.isEmpty()) {
            return 0L;
        }

        CompoundTag tag = customData.copyTag();
        long legacyCreatedAt = readLegacyCreatedAt(tag);
        if (legacyCreatedAt > 0L) {
            writeLedgerData(stack, readLegacyCurrencyId(tag), readLegacyInstanceId(tag), legacyCreatedAt);
        }
        return legacyCreatedAt;
    }

    private static String readLegacyCurrencyId(CompoundTag tag) {
        if (tag == null) {
            return "";
        }

        for (String key : CURRENCY_KEYS) {
            String value = tag.getStringOr(key, "");
            if (value != null && !value.isBlank()) {
                return CurrencyDefinition.normalizeCurrencyId(value);
            }
        }
        return "";
    }

    private static String readLegacyInstanceId(CompoundTag tag) {
        if (tag == null) {
            return "";
        }

        for (String key : INSTANCE_KEYS) {
            String value = normalize(tag.getStringOr(key, ""));
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Values under 0 clamp to 0 and are skipped, so the first positive time in key order wins.
     */
    private static long readLegacyCreatedAt(CompoundTag tag) {
        if (tag == null) {
            return 0L;
        }

        for (String key : CREATED_AT_KEYS) {
            long value = Math.max(0L, tag.getLongOr(key, 0L));
            if (value > 0L) {
                return value;
            }
        }
        return 0L;
    }

    /**
     * Trims but keeps case; "  abc " becomes "abc", and an all-whitespace value becomes "", which
     * the legacy scans treat as missing.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
