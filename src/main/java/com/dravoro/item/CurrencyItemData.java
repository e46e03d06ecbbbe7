/*
 * Stores a currency id and generation on an item stack and reads them back. Writing sets two data
 * components and mirrors both values into custom data under four id keys and four generation keys.
 * Reading prefers the components. When a component is missing, reading scans the custom data keys
 * in order, and a hit there is written back through writeCurrencyData so later reads find the
 * component. When the id component is present, syncFallbackData rewrites the custom data mirror if
 * any key has drifted.
 */
package com.dravoro.item;

import com.dravoro.registry.ModDataComponents;
import com.dravoro.storage.CurrencyDefinition;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CurrencyItemData {
    private static final String PRIMARY_CUSTOM_DATA_KEY = "dravoro_currency_id";
    private static final String PRIMARY_GENERATION_KEY = "dravoro_currency_generation";
    /**
     * The primary key comes first, so it wins over the other spellings when custom data holds
     * several.
     */
    private static final String[] COMPATIBILITY_KEYS = {
            PRIMARY_CUSTOM_DATA_KEY,
            "currency_id",
            "pocket_treasury_currency_id",
            "dravoro:currency_id"
    };
    private static final String[] GENERATION_KEYS = {
            PRIMARY_GENERATION_KEY,
            "currency_generation",
            "pocket_treasury_currency_generation",
            "dravoro:currency_generation"
    };

    private CurrencyItemData() {
    }

    public static void writeCurrencyId(ItemStack stack, String currencyId) {
        writeCurrencyData(stack, currencyId, 0L);
    }

    /**
     * A null stack is ignored. Generations below zero are clamped to 0. Every key is overwritten
     * even if it already held the value, so after this call all four mirrors agree with the
     * components.
     */
    public static void writeCurrencyData(ItemStack stack, String currencyId, long currencyGeneration) {
        if (stack == null) {
            return;
        }

        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        long normalizedGeneration = Math.max(0L, currencyGeneration);
        stack.set(ModDataComponents.CURRENCY_ID, normalizedCurrencyId);
        stack.set(ModDataComponents.CURRENCY_GENERATION, normalizedGeneration);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            for (String key : COMPATIBILITY_KEYS) {
                tag.putString(key, normalizedCurrencyId);
            }
            for (String key : GENERATION_KEYS) {
                tag.putLong(key, normalizedGeneration);
            }
        });
    }

    /**
     * A null stack, a stack with no data at all, and a stack with only blank ids all read as
     * "treasury".
     */
    public static String readCurrencyId(ItemStack stack) {
        if (stack == null) {
            return "treasury";
        }

        String primaryValue = CurrencyDefinition.normalizeCurrencyId(stack.get(ModDataComponents.CURRENCY_ID));
        if (!primaryValue.isEmpty()) {
            syncFallbackData(stack, primaryValue, readCurrencyGeneration(stack));
            return primaryValue;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || customData.isEmpty()) {
            return "treasury";
        }

        CompoundTag tag = customData.copyTag();
        // Example: custom data holds only "currency_id" = "gold" and "currency_generation" = 3.
        // The first key is blank, so it is skipped; "gold" is found at the second key.
        // writeCurrencyData then stores the normalized id with generation 3 in the components and
        // under all eight keys.
        for (String key : COMPATIBILITY_KEYS) {
            String value = tag.getStringOr(key, "");
            if (value == null || value.isBlank()) {
                continue;
            }

            writeCurrencyData(stack, value, readLegacyGeneration(tag));
            return CurrencyDefinition.normalizeCurrencyId(value);
        }

        return "treasury";
    }

    /**
     * A stored generation of 0 counts as missing, so the lookup falls through to custom data. When
     * the custom data also gives 0, the result is 0 and the stack is not written.
     */
    public static long readCurrencyGeneration(ItemStack stack) {
        if (stack == null) {
            return 0L;
        }

        Long primaryValue = stack.get(ModDataComponents.CURRENCY_GENERATION);
        if (primaryValue != null && primaryValue > 0L) {
            return primaryValue;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || customData.isEmpty()) {
            return 0L;
        }

        CompoundTag tag = customData.copyTag();
        long legacyGeneration = readLegacyGeneration(tag);
        if (legacyGeneration > 0L) {
            // Migration calls readCurrencyId, which can write the stack itself before this write.
            // The generation component is set first, so its resync reads it and does not come
            // back here.
            stack.set(ModDataComponents.CURRENCY_GENERATION, legacyGeneration);
            writeCurrencyData(stack, readCurrencyId(stack), legacyGeneration);
        }
        return legacyGeneration;
    }

    /**
     * Leaves the stack unchanged only when every id key normalizes to currencyId and every
     * generation key, clamped at 0, equals the generation. The first mismatch rewrites everything
     * and stops the scan. Missing keys read as "" or 0, so one absent key also causes a rewrite.
     */
    private static void syncFallbackData(ItemStack stack, String currencyId, long generation) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || customData.isEmpty()) {
            writeCurrencyData(stack, currencyId, generation);
            return;
        }

        CompoundTag tag = customData.copyTag();
        for (String key : COMPATIBILITY_KEYS) {
            String value = CurrencyDefinition.normalizeCurrencyId(tag.getStringOr(key, ""));
            if (!currencyId.equals(value)) {
                writeCurrencyData(stack, currencyId, generation);
                return;
            }
        }

        for (String key : GENERATION_KEYS) {
            if (!java.util.Objects.equals(
                    Math.max(0L, tag.getLongOr(key, 0L)),
                    Math.max(0L, generation)
            )) {
                writeCurrencyData(stack, currencyId, generation);
                return;
            }
        }
    }

    /**
     * Returns the first positive value in key order; negative values clamp to 0 and are skipped,
     * for example -5 under the first key and 7 under the second gives 7.
     */
    private static long readLegacyGeneration(CompoundTag tag) {
        if (tag == null) {
            return 0L;
        }

        for (String key : GENERATION_KEYS) {
            long value = Math.max(0L, tag.getLongOr(key, 0L));
            if (value > 0L) {
                return value;
            }
        }

        return 0L;
    }
}
