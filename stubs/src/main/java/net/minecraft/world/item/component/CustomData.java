// Stand-in for Minecraft's CustomData (written from the mod's calls; not the real implementation).
// An immutable wrapper of a compound tag; saved as a JSON object.
package net.minecraft.world.item.component;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    public static final Codec<CustomData> CODEC = Codec.of(d -> toJson(d.tag), json -> new CustomData(fromJson(json)));

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData current = stack.get(type);
        CompoundTag tag = current == null ? new CompoundTag() : current.copyTag();
        updater.accept(tag);
        if (tag.isEmpty()) {
            stack.remove(type);
        } else {
            stack.set(type, new CustomData(tag));
        }
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    private static JsonObject toJson(CompoundTag tag) {
        JsonObject o = new JsonObject();
        for (String key : tag.keySet()) {
            Object v = tag.getRaw(key);
            o.add(key, v instanceof CompoundTag t ? toJson(t) : v instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static CompoundTag fromJson(JsonElement json) {
        if (!json.isJsonObject()) {
            throw new IllegalArgumentException("Not a compound: " + json);
        }
        CompoundTag tag = new CompoundTag();
        json.getAsJsonObject().entrySet().forEach(e -> {
            JsonElement v = e.getValue();
            if (v.isJsonObject()) {
                tag.put(e.getKey(), fromJson(v));
            } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                // Whole numbers come back as longs (the mod stores longs), so a reloaded stack equals the saved one.
                tag.putLong(e.getKey(), new java.math.BigDecimal(v.getAsString()).longValueExact());
            } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                // Booleans are stored as longs 1 or 0 here, unlike Minecraft's tags, which keep
                // them as bytes.
                tag.putLong(e.getKey(), v.getAsBoolean() ? 1 : 0);
            } else if (v.isJsonPrimitive()) {
                tag.putString(e.getKey(), v.getAsString());
            } else {
                throw new IllegalArgumentException("Unsupported value in custom data: " + v);
            }
        });
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData d && tag.equals(d.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
