// Stand-in for Minecraft's ItemStack (written from the mod's calls; not the real implementation).
// A count and a typed component map that starts as a copy of the item's defaults.
// Saved as {"id", "count", "components": {changed ones, "!id": {} for removed ones}}; empty as {}.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, new LinkedHashMap<>());
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::encode, json -> decode(json, false));
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(
            stack -> stack.isEmpty() ? new JsonObject() : encode(stack), json -> decode(json, true));
    /**
     * The network form here is the stack's JSON sent as one string, unlike Minecraft, which writes
     * the count, the item and a binary component patch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeUtf(stack.isEmpty() ? "{}" : encode(stack).toString()),
            buf -> decode(JsonParser.parseString(buf.readUtf()), true));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        // The item's defaults are copied into the stack's own map in this stub, unlike Minecraft,
        // which keeps them as a shared prototype and stores only the changes.
        this(item.asItem(), count, new LinkedHashMap<>(item.asItem().components().asMap()));
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        setCount(count - n);
    }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(components));
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(n);
        return copy;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets (or with null removes) a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public DataComponentMap getComponents() {
        return new DataComponentMap(components);
    }

    /** Stand-in helper: the components that differ from the item's defaults (removed ones as null values). */
    public Map<DataComponentType<?>, Object> getComponentsPatch() {
        Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();
        if (isEmpty()) {
            return patch;
        }
        Map<DataComponentType<?>, Object> defaults = item.components().asMap();
        defaults.forEach((type, value) -> {
            if (!components.containsKey(type)) {
                patch.put(type, null);
            }
        });
        components.forEach((type, value) -> {
            if (!Objects.equals(defaults.get(type), value)) {
                patch.put(type, value);
            }
        });
        return patch;
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getOrDefault(DataComponents.ITEM_NAME, getItem().getName());
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JsonElement encode(ItemStack stack) {
        if (stack.isEmpty()) {
            throw new IllegalStateException("Item must not be minecraft:air");
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
        o.addProperty("count", stack.count);
        JsonObject patch = new JsonObject();
        stack.getComponentsPatch().forEach((type, value) -> {
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id != null && !type.isTransient()) {
                patch.add(value == null ? "!" + id : id.toString(), value == null ? new JsonObject() : ((Codec) type.codec()).encodeJson(value));
            }
        });
        if (!patch.isEmpty()) {
            o.add("components", patch);
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static ItemStack decode(JsonElement json, boolean optional) {
        if (!json.isJsonObject()) {
            throw new IllegalArgumentException("Not an item stack: " + json);
        }
        JsonObject o = json.getAsJsonObject();
        if (optional && o.isEmpty()) {
            return EMPTY;
        }
        if (!o.has("id")) {
            throw new IllegalArgumentException("No key id in " + json);
        }
        Identifier id = Identifier.parse(o.get("id").getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(id) || id.equals(Identifier.withDefaultNamespace("air"))) {
            throw new IllegalArgumentException("Unknown or empty item id: " + id);
        }
        int count = o.has("count") ? o.get("count").getAsInt() : 1;
        if (count < 1 || count > 99) {
            throw new IllegalArgumentException("Value " + count + " outside of range [1:99]");
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        if (o.has("components")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("components").entrySet()) {
                boolean removed = e.getKey().startsWith("!");
                Identifier typeId = Identifier.parse(removed ? e.getKey().substring(1) : e.getKey());
                DataComponentType<Object> type = (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
                if (type == null || type.isTransient()) {
                    throw new IllegalArgumentException("No persistent component with id " + typeId);
                }
                stack.set(type, removed ? null : type.codec().decodeJson(e.getValue()));
            }
        }
        return stack;
    }
}
