// Stand-in for DataFixerUpper's Codec (written from the mod's calls; not the real implementation).
// Encodes to and decodes from a Gson tree; a decoder that throws gives an error result.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    JsonElement encodeJson(A value);

    A decodeJson(JsonElement json);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        // Here any exception from decoding becomes an error result. In DataFixerUpper such
        // exceptions are not caught and propagate out of parse.
        try {
            return DataResult.success(decodeJson(ops.toJson(input)));
        } catch (RuntimeException e) {
            return DataResult.error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success(ops.fromJson(encodeJson(value)));
        } catch (RuntimeException e) {
            return DataResult.error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            public JsonElement encodeJson(A value) {
                return encoder.apply(value);
            }

            public A decodeJson(JsonElement json) {
                return decoder.apply(json);
            }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(b -> encodeJson(from.apply(b)), json -> to.apply(decodeJson(json)));
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            JsonArray array = new JsonArray();
            list.forEach(v -> array.add(encodeJson(v)));
            return array;
        }, json -> {
            if (!json.isJsonArray()) {
                throw new IllegalArgumentException("Not a list: " + json);
            }
            List<A> out = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> out.add(decodeJson(e)));
            return List.copyOf(out);
        });
    }

    private static JsonPrimitive primitive(JsonElement json, String what) {
        if (json == null || !json.isJsonPrimitive()) {
            throw new IllegalArgumentException("Not a " + what + ": " + json);
        }
        return json.getAsJsonPrimitive();
    }

    /**
     * Only JSON strings decode here. DataFixerUpper's JsonOps also accepts a number primitive and
     * returns its text.
     */
    Codec<String> STRING = of(JsonPrimitive::new, json -> {
        JsonPrimitive p = primitive(json, "string");
        if (!p.isString()) {
            throw new IllegalArgumentException("Not a string: " + json);
        }
        return p.getAsString();
    });
    Codec<Long> LONG = of(JsonPrimitive::new, json -> primitive(json, "number").getAsNumber().longValue());
    Codec<Integer> INT = of(JsonPrimitive::new, json -> primitive(json, "number").getAsNumber().intValue());
    Codec<Boolean> BOOL = of(JsonPrimitive::new, json -> {
        JsonPrimitive p = primitive(json, "boolean");
        return p.isBoolean() ? p.getAsBoolean() : p.getAsNumber().intValue() != 0;
    });
}
