// Stand-in for Minecraft's WritableBookContent (written from the mod's calls; not the real implementation).
// Saved as {"pages":[{"raw":"..."}]}; a page may also be read from a plain string.
package net.minecraft.world.item.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
    public static final WritableBookContent EMPTY = new WritableBookContent(List.of());
    public static final Codec<WritableBookContent> CODEC = Codec.of(content -> {
        JsonArray pages = new JsonArray();
        for (Filterable<String> page : content.pages()) {
            JsonObject o = new JsonObject();
            // Only the raw text is written, unlike Minecraft, which also saves a filtered version
            // of the page when one exists.
            o.addProperty("raw", page.raw());
            pages.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("pages", pages);
        return o;
    }, json -> {
        List<Filterable<String>> pages = new ArrayList<>();
        JsonObject o = json.getAsJsonObject();
        if (o.has("pages")) {
            o.getAsJsonArray("pages").forEach(p -> pages.add(Filterable.passThrough(
                    p.isJsonObject() ? p.getAsJsonObject().get("raw").getAsString() : p.getAsString())));
        }
        return new WritableBookContent(pages);
    });

    public WritableBookContent {
        pages = List.copyOf(pages);
    }
}
