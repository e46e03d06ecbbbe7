// Stand-in for Minecraft's ComponentSerialization (written from the mod's calls; not the real implementation).
// JSON text components: a plain unstyled literal is a string, otherwise {"text", style fields, "extra"}.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import java.util.List;

/**
 * Handles only literal text with color, the five boolean flags and extra siblings; translatable
 * and other content types, and click, hover, font and insertion fields, are ignored on decode.
 */
public final class ComponentSerialization {
    private static final List<String> NAMES = List.of("black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white");
    private static final int[] RGB = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    private static final String[] FLAGS = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};

    public static final Codec<Component> CODEC = Codec.of(ComponentSerialization::encode, ComponentSerialization::decode);

    private ComponentSerialization() {
    }

    private static JsonElement encode(Component c) {
        Style s = c.getStyle();
        if (s.isEmpty() && c.getSiblings().isEmpty()) {
            return new JsonPrimitive(c.text());
        }
        JsonObject o = new JsonObject();
        o.addProperty("text", c.text());
        if (s.color() != null) {
            // Any RGB matching a named color is written back as that name, so "#FF5555"
            // round-trips to "red"; Minecraft keeps a hex color as hex.
            int i = indexOf(s.color());
            o.addProperty("color", i >= 0 ? NAMES.get(i) : String.format("#%06X", s.color()));
        }
        Boolean[] flags = {s.bold(), s.italic(), s.underlined(), s.strikethrough(), s.obfuscated()};
        for (int i = 0; i < FLAGS.length; i++) {
            if (flags[i] != null) {
                o.addProperty(FLAGS[i], flags[i]);
            }
        }
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            c.getSiblings().forEach(sib -> extra.add(encode(sib)));
            o.add("extra", extra);
        }
        return o;
    }

    private static int indexOf(int rgb) {
        for (int i = 0; i < RGB.length; i++) {
            if (RGB[i] == rgb) {
                return i;
            }
        }
        return -1;
    }

    private static Component decode(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return Component.literal(json.getAsString());
        }
        if (json.isJsonArray()) {
            JsonArray a = json.getAsJsonArray();
            if (a.isEmpty()) {
                throw new IllegalArgumentException("Empty component list");
            }
            MutableComponent first = decode(a.get(0)).copy();
            for (int i = 1; i < a.size(); i++) {
                first.append(decode(a.get(i)));
            }
            return first;
        }
        if (!json.isJsonObject()) {
            throw new IllegalArgumentException("Not a text component: " + json);
        }
        JsonObject o = json.getAsJsonObject();
        MutableComponent c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        Style s = Style.EMPTY;
        if (o.has("color")) {
            String color = o.get("color").getAsString();
            int i = NAMES.indexOf(color);
            if (i >= 0) {
                s = s.withColor(RGB[i]);
            } else if (color.startsWith("#")) {
                s = s.withColor(Integer.parseInt(color.substring(1), 16));
            } else {
                throw new IllegalArgumentException("Unknown color " + color);
            }
        }
        Boolean[] f = new Boolean[FLAGS.length];
        for (int i = 0; i < FLAGS.length; i++) {
            f[i] = o.has(FLAGS[i]) ? o.get(FLAGS[i]).getAsBoolean() : null;
        }
        c.setStyle(s.withBold(f[0]).withItalic(f[1]).withUnderlined(f[2]).withStrikethrough(f[3]).withObfuscated(f[4]));
        if (o.has("extra")) {
            o.getAsJsonArray("extra").forEach(e -> c.append(decode(e)));
        }
        return c;
    }
}
