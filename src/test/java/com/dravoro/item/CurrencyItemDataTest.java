/*
 * Checks that a currency stack with an id component and a generation kept only in legacy custom
 * data still reads both values. Reading the generation also copies it into the generation
 * component.
 */
package com.dravoro.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravoro.HostTest;
import com.dravoro.registry.ModDataComponents;
import com.dravoro.registry.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

class CurrencyItemDataTest extends HostTest {
    @Test
    void legacyGenerationBesideAnIdComponentMigratesIntoTheComponents() {
        ItemStack stack = new ItemStack(ModItems.CURRENCY);
        stack.set(ModDataComponents.CURRENCY_ID, "ABC");
        CompoundTag legacy = new CompoundTag();
        // The legacy generation is kept under the "currency_generation" key of the custom data
        // tag.
        legacy.putLong("currency_generation", 5L);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(legacy));

        assertEquals("ABC", CurrencyItemData.readCurrencyId(stack));
        assertEquals(5L, CurrencyItemData.readCurrencyGeneration(stack));
        // After one read, the component holds 5, so the value has moved out of the legacy tag.
        assertEquals(5L, stack.get(ModDataComponents.CURRENCY_GENERATION));
    }
}
