/*
 * Stand-in loader (no Fabric Loader class of this name): reads the fabric.mod.json files on the
 * class path.
 */
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ModJson {
    private ModJson() {
    }

    public static List<JsonObject> readAll(ClassLoader loader) {
        List<JsonObject> mods = new ArrayList<>();
        try {
            // Every fabric.mod.json the class loader can see counts; unlike Fabric Loader,
            // declared dependencies and duplicate mod ids are not checked.
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return mods;
    }

    public static String string(JsonObject mod, String key) {
        JsonElement value = mod.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Entry point class names of one kind ("main", "client", "server"); plain strings or {"value": ...}. */
    public static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> out = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(kind)) return out;
        for (JsonElement e : all.getAsJsonArray(kind)) {
            // Fabric Loader also honours an "adapter" key in this object form; only "value" is
            // read here, so any adapter is ignored.
            out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return out;
    }

    /** Mixin config names for the side: plain strings, or {"config", "environment": "client"|"server"|"*"}. */
    public static List<String> mixinConfigs(JsonObject mod, boolean dedicated) {
        List<String> out = new ArrayList<>();
        if (!mod.has("mixins")) return out;
        for (JsonElement e : mod.getAsJsonArray("mixins")) {
            if (!e.isJsonObject()) {
                out.add(e.getAsString());
                continue;
            }
            String env = string(e.getAsJsonObject(), "environment");
            if (env == null || env.equals("*") || env.equals(dedicated ? "server" : "client")) {
                out.add(e.getAsJsonObject().get("config").getAsString());
            }
        }
        return out;
    }
}
