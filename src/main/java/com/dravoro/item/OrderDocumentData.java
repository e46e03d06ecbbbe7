/*
 * Keeps an order id on an item stack in two places: a dedicated data component and four string
 * keys inside the stack's custom data tag. Writing trims the id and stores it in all five places.
 * Reading prefers the component. If the component is empty, the first non-empty key in array order
 * is used and copied back everywhere. A read can therefore modify the stack. An empty string
 * stands for "no id", both for null stacks and for missing values.
 */
package com.dravoro.item;

import com.dravoro.registry.ModDataComponents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class OrderDocumentData {
    private static final String PRIMARY_CUSTOM_DATA_KEY = "dravoro_order_id";
    // Every custom data key the order id is written to and read back from.
    private static final String[] COMPATIBILITY_KEYS = {
        "dravoro_order_id",
        "order_id",
        "pocket_treasury_order_id",
        "dravoro:order_id",
    };

    private OrderDocumentData() {
    }

    /**
     * A null stack is ignored. A null or blank id is still written as an empty string, overwriting
     * any earlier value in the component and in every key. Other entries in the custom data tag
     * are left as they were.
     */
    public static void writeOrderId(ItemStack stack, String orderId) {
        if (stack == null) {
            return;
        }
        String normalized = normalize(orderId);
        stack.set(ModDataComponents.ORDER_ID, normalized);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            for (String key : COMPATIBILITY_KEYS) {
                tag.putString(key, normalized);
            }
        });
    }

    /**
     * Example: no component, custom data {"order_id": " A1 "}. The first key reads empty, the
     * second trims to "A1". That value is written to the component and all four keys, and "A1" is
     * returned.
     */
    public static String readOrderId(ItemStack stack) {
        if (stack == null) {
            return "";
        }
        String currentValue = normalize(stack.get(ModDataComponents.ORDER_ID));
        if (!currentValue.isEmpty()) {
            // Even when the component already holds the id, the custom data keys are brought into
            // line with it before returning.
            syncFallbackData(stack, currentValue);
            return currentValue;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || customData.isEmpty()) {
            return "";
        }
        CompoundTag tag = customData.copyTag();
        // Array order sets priority: the first non-empty key wins even if a later key holds a
        // different id.
        for (String key : COMPATIBILITY_KEYS) {
            String value = normalize(tag.getStringOr(key, ""));
            if (!value.isEmpty()) {
                // Write the found value back into the primary component
                // and all compatibility keys on this stack.
                writeOrderId(stack, value);
                return value;
            }
        }
        return "";
    }

    /**
     * Does nothing when every key already matches the id after trimming. A missing tag, a missing
     * key or one differing key triggers a single full rewrite through writeOrderId, which stops
     * the check.
     */
    private static void syncFallbackData(ItemStack stack, String orderId) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || customData.isEmpty()) {
            writeOrderId(stack, orderId);
            return;
        }
        CompoundTag tag = customData.copyTag();
        for (String key : COMPATIBILITY_KEYS) {
            if (!orderId.equals(normalize(tag.getStringOr(key, "")))) {
                writeOrderId(stack, orderId);
                return;
            }
        }
    }

    /**
     * Only surrounding whitespace is removed, so " A1" and "A1" count as the same id, while "a1"
     * does not.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
