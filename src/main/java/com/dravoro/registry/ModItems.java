/*
 * Registers the mod's four items (currency, ledger, order and receipt) and gives each one a
 * compatibility group. Each registerCompatibleItem call registers the canonical item, plus one
 * more item per alias id built by the same factory, and collects all of them in the group list.
 * The isCurrency-style checks then accept a stack whose item is any member of its group. With the
 * alias arrays as given, each group holds only its canonical item. Registration runs during class
 * initialization, which register() triggers.
 */
package com.dravoro.registry;

import com.dravoro.DravoRo;
import com.dravoro.item.LedgerDocumentItem;
import com.dravoro.item.PhysicalLedgerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModItems {
    /**
     * Alias ids for each item kind, passed as varargs to registerCompatibleItem, where each entry
     * registers another item as dravoro:alias. These arrays must be declared above the item
     * fields, since static initializers run in text order and a null array would fail in the alias
     * loop.
     */
    private static final String[] LEGACY_CURRENCY_IDS = {};
    private static final String[] LEGACY_LEDGER_IDS = {};
    private static final String[] LEGACY_ORDER_IDS = {};
    private static final String[] LEGACY_RECEIPT_IDS = {};

    /**
     * The group lists must also be initialized above CURRENCY and the other item fields, for the
     * same text-order reason. Moving them below would hand registerCompatibleItem a null list.
     */
    private static final List<Item> CURRENCY_COMPAT_ITEMS = new ArrayList<>();
    private static final List<Item> LEDGER_COMPAT_ITEMS = new ArrayList<>();
    private static final List<Item> ORDER_COMPAT_ITEMS = new ArrayList<>();
    private static final List<Item> RECEIPT_COMPAT_ITEMS = new ArrayList<>();

    public static final Item CURRENCY = registerCompatibleItem(
        "currency",
        CURRENCY_COMPAT_ITEMS,
        Item::new,
        ModItems::currencyProperties,
        LEGACY_CURRENCY_IDS
    );
    public static final Item LEDGER_ITEM = registerCompatibleItem(
        "ledger",
        LEDGER_COMPAT_ITEMS,
        PhysicalLedgerItem::new,
        ModItems::ledgerProperties,
        LEGACY_LEDGER_IDS
    );
    public static final Item ORDER_ITEM = registerCompatibleItem(
        "order",
        ORDER_COMPAT_ITEMS,
        props -> new LedgerDocumentItem(props, LedgerDocumentItem.DocumentType.ORDER),
        ModItems::documentProperties,
        LEGACY_ORDER_IDS
    );
    public static final Item RECEIPT_ITEM = registerCompatibleItem(
        "receipt",
        RECEIPT_COMPAT_ITEMS,
        props -> new LedgerDocumentItem(props, LedgerDocumentItem.DocumentType.RECEIPT),
        ModItems::documentProperties,
        LEGACY_RECEIPT_IDS
    );

    private static Item registerItem(String id, Item.Properties properties) {
        return registerItem(id, Item::new, properties);
    }

    private static Item registerCompatibleItem(
        String canonicalId,
        List<Item> compatibilityGroup,
        Function<Item.Properties, Item> factory,
        Function<String, Item.Properties> propertiesFactory,
        String... aliasIds
    ) {
        // Properties are built from canonicalId, not from the alias, so every alias gets the
        // canonical model and the same default components. Each item still gets a freshly built
        // Properties object, because each needs its own id set on it.
        Item canonicalItem = registerItem(canonicalId, factory, propertiesFactory.apply(canonicalId));
        compatibilityGroup.add(canonicalItem);
        // Alias items reuse the canonical item's model.
        for (String aliasId : aliasIds) {
            compatibilityGroup.add(registerItem(aliasId, factory, propertiesFactory.apply(canonicalId)));
        }
        return canonicalItem;
    }

    private static Item registerItem(String id, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> resourceKey = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("dravoro", id));
        // setId runs before the factory, so the item is constructed from properties that already
        // carry its registry key.
        Item item = factory.apply(properties.setId(resourceKey));
        return Registry.register(BuiltInRegistries.ITEM, resourceKey, item);
    }

    /**
     * Currency stacks to 64 and sets only a model. The document and ledger items below stack to 1
     * and start with empty-string or zero defaults for their data components.
     */
    private static Item.Properties currencyProperties(String id) {
        return new Item.Properties()
            .stacksTo(64)
            .component(DataComponents.ITEM_MODEL, DravoRo.id(id));
    }

    /**
     * Orders and receipts share these properties, so both start with an empty ORDER_ID.
     */
    private static Item.Properties documentProperties(String id) {
        return new Item.Properties()
            .stacksTo(1)
            .component(ModDataComponents.ORDER_ID, "")
            .component(DataComponents.ITEM_MODEL, DravoRo.id(id));
    }

    private static Item.Properties ledgerProperties(String id) {
        return new Item.Properties()
            .stacksTo(1)
            .component(ModDataComponents.LEDGER_CURRENCY_ID, "")
            .component(ModDataComponents.LEDGER_INSTANCE_ID, "")
            .component(ModDataComponents.LEDGER_CREATED_AT, 0L)
            .component(DataComponents.ITEM_MODEL, DravoRo.id(id));
    }

    public static boolean isCurrency(ItemStack stack) {
        return matchesCompatibleItem(stack, CURRENCY_COMPAT_ITEMS);
    }

    public static boolean isOrderItem(ItemStack stack) {
        return matchesCompatibleItem(stack, ORDER_COMPAT_ITEMS);
    }

    public static boolean isLedgerItem(ItemStack stack) {
        return matchesCompatibleItem(stack, LEDGER_COMPAT_ITEMS);
    }

    public static boolean isReceiptItem(ItemStack stack) {
        return matchesCompatibleItem(stack, RECEIPT_COMPAT_ITEMS);
    }

    /**
     * Null and empty stacks never match. Otherwise the stack matches when its item is any member
     * of the group, so an alias item passes the same check as the canonical one.
     */
    private static boolean matchesCompatibleItem(ItemStack stack, List<Item> items) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        for (Item item : items) {
            if (stack.is(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calling this loads the class, which runs the field initializers and registers every item and
     * alias.
     */
    public static void register() {}
}
