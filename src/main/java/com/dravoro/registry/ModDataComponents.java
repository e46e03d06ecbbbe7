/*
 * Defines six persistent item data components: four strings (order id, currency id, ledger
 * currency id, ledger instance id) and two longs (currency generation, ledger creation time).
 * Persistent means each component carries a codec, so its value is saved with the item stack.
 * Every component is registered while the class initializes.
 */
package com.dravoro.registry;

import com.mojang.serialization.Codec;

import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ModDataComponents {
    public static final DataComponentType<String> ORDER_ID = register(
        "order_id",
        builder -> builder.persistent(Codec.STRING)
    );

    public static final DataComponentType<String> CURRENCY_ID = register(
        "currency_id",
        builder -> builder.persistent(Codec.STRING)
    );

    public static final DataComponentType<Long> CURRENCY_GENERATION = register(
        "currency_generation",
        builder -> builder.persistent(Codec.LONG)
    );

    public static final DataComponentType<String> LEDGER_CURRENCY_ID = register(
        "ledger_currency_id",
        builder -> builder.persistent(Codec.STRING)
    );

    public static final DataComponentType<String> LEDGER_INSTANCE_ID = register(
        "ledger_instance_id",
        builder -> builder.persistent(Codec.STRING)
    );

    public static final DataComponentType<Long> LEDGER_CREATED_AT = register(
        "ledger_created_at",
        builder -> builder.persistent(Codec.LONG)
    );

    /**
     * The namespace is fixed, so every component id is dravoro:name.
     */
    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builderOperator) {
        // The operator receives a fresh builder and only declares options such as persistence.
        // build() is called here, so each field definition stays a single lambda.
        return Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("dravoro", name),
            builderOperator.apply(DataComponentType.<T>builder()).build()
        );
    }

    /**
     * Calling this loads the class, which runs every field initializer above and so registers all
     * six components at a time the caller chooses.
     */
    public static void register() {}
}
