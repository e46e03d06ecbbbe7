/*
 * Keeps every shop in memory, keyed by its location's storage key, and persists them as one
 * pretty-printed JSON file. load() fills the map from disk and captures the server's registry
 * access. Item stacks need those registries to be read and written, so a null registryAccess turns
 * off saving and makes stack reads come back empty. registerShop and removeShop save at once,
 * while markChanged and flushPendingSave batch other edits behind a one-second deadline.
 * shutdown() saves and then clears everything. Every public method is synchronized on the
 * singleton.
 */
package com.dravoro.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.dravoro.DravoRo;
import com.dravoro.DravoRoPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

public final class ShopManager
{
    /**
     * Written into each saved file; load() does not read it and depends on the per-field fallbacks
     * in readShop instead.
     */
    private static final int STORAGE_VERSION = 6;
    /**
     * Length of the batching window that markChanged opens after the first unsaved change.
     */
    private static final long SAVE_DEBOUNCE_MILLIS = 1000L;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final ShopManager INSTANCE = new ShopManager();

    /**
     * Key is ShopLocation.storageKey(). Insertion order is kept, so save() writes shops in
     * load-then-registration order.
     */
    private final Map<String, Shop> shops;
    /**
     * Null before load(), after a failed load and after shutdown(); save() does nothing while it
     * is null.
     */
    private HolderLookup.Provider registryAccess;
    private boolean dirty;
    /**
     * Zero means no deadline is pending; otherwise it is the wall-clock time at which a batched
     * save becomes due.
     */
    private long nextSaveAtMillis;

    private ShopManager()
    {
        this.shops = new LinkedHashMap<>();
    }

    public static ShopManager getInstance()
    {
        return INSTANCE;
    }

    public synchronized void load(MinecraftServer server)
    {
        this.registryAccess = server.registryAccess();
        // All state is reset before reading, so a reload never mixes old and new shops.
        this.shops.clear();
        this.dirty = false;
        this.nextSaveAtMillis = 0L;
        Path path = DravoRoPaths.getShopsFile();

        // A missing file means zero shops, with saving left on so the first save creates the file.
        if(!Files.exists(path))
        {
            DravoRo.LOGGER.info("DravoRo shops ready at {} with 0 shops.", path);
            return;
        }

        try(Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8))
        {
            JsonElement rootElement = JsonParser.parseReader(reader);

            if(rootElement == null || !rootElement.isJsonObject())
            {
                DravoRo.LOGGER.warn("Ignoring malformed shop storage file {}.", path);
                return;
            }

            JsonObject root = rootElement.getAsJsonObject();
            // If "shops" is present but not an array, this throws and is handled by the catch
            // below; if it is absent, nothing is loaded.
            JsonArray shopArray = root.getAsJsonArray("shops");

            if(shopArray == null)
            {
                return;
            }

            for(JsonElement element : shopArray)
            {
                Shop shop = readShop(element);

                if(shop != null)
                {
                    // Two entries at the same location leave only the later one.
                    this.shops.put(shop.location().storageKey(), shop);
                }
            }

            DravoRo.LOGGER.info("DravoRo shops ready at {} with {} shops.", path, this.shops.size());
        }
        catch(IOException | RuntimeException exception)
        {
            // Saving stays off until the next load, so the file that failed to load is not
            // overwritten with the shops read before the failure.
            this.registryAccess = null;
            DravoRo.LOGGER.error("Failed to load DravoRo shops from {}", path, exception);
        }
    }

    /**
     * Saves before clearing; nulling registryAccess afterwards makes later save() calls do nothing
     * until the next load().
     */
    public synchronized void shutdown()
    {
        save();
        this.shops.clear();
        this.registryAccess = null;
        this.dirty = false;
        this.nextSaveAtMillis = 0L;
    }

    /**
     * Rewrites the whole file from the map. Every shop is encoded before the file is opened, so an
     * encoding failure aborts the save before the file is touched. On any failure, dirty and the
     * old deadline stay set, so the next flushPendingSave tries again.
     */
    public synchronized void save()
    {
        if(this.registryAccess == null)
        {
            return;
        }

        Path path = DravoRoPaths.getShopsFile();

        try
        {
            Files.createDirectories(DravoRoPaths.getDataDirectory());

            JsonObject root = new JsonObject();
            root.addProperty("version", Integer.valueOf(STORAGE_VERSION));

            JsonArray array = new JsonArray();

            for(Shop shop : this.shops.values())
            {
                array.add(writeShop(shop));
            }

            root.add("shops", array);

            try(Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8))
            {
                GSON.toJson(root, writer);
            }

            // Cleared only after a successful write, which ends any pending batched save.
            this.dirty = false;
            this.nextSaveAtMillis = 0L;
        }
        catch(IOException | RuntimeException exception)
        {
            DravoRo.LOGGER.error("Failed to save DravoRo shops to {}", path, exception);
        }
    }

    public synchronized Shop getShop(ShopLocation location)
    {
        return location == null ? null : this.shops.get(location.storageKey());
    }

    /**
     * Compares coordinates only, so a shop at the same x, y and z in any dimension counts as a
     * match.
     */
    public synchronized boolean hasShopAt(int x, int y, int z)
    {
        for(Shop shop : this.shops.values())
        {
            ShopLocation loc = shop.location();

            if(loc.x() == x && loc.y() == y && loc.z() == z)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a copy of the list, so callers can iterate while the map changes; the Shop objects
     * themselves are shared.
     */
    public synchronized Collection<Shop> listShops()
    {
        return new ArrayList<>(this.shops.values());
    }

    public synchronized int countShops(UUID ownerUuid)
    {
        if(ownerUuid == null)
        {
            return 0;
        }

        int count = 0;

        for(Shop shop : this.shops.values())
        {
            if(ownerUuid.equals(shop.ownerUuid()))
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Refuses null and locations that already have a shop, so an existing shop is never replaced;
     * on success the file is saved at once.
     */
    public synchronized boolean registerShop(Shop shop)
    {
        if(shop == null || this.shops.containsKey(shop.location().storageKey()))
        {
            return false;
        }

        this.shops.put(shop.location().storageKey(), shop);
        save();
        return true;
    }

    public synchronized boolean removeShop(ShopLocation location)
    {
        if(location == null)
        {
            return false;
        }

        // An unknown location returns false without saving.
        if(this.shops.remove(location.storageKey()) == null)
        {
            return false;
        }

        save();
        return true;
    }

    /**
     * The first change opens a window of SAVE_DEBOUNCE_MILLIS, and later changes do not extend it.
     * With a change at t=0, the deadline is 1000. A change at t=400 only marks the state dirty,
     * and a change at t=1200 saves. If changes stop at t=400, the data waits for a
     * flushPendingSave call at or after t=1000.
     */
    public synchronized void markChanged()
    {
        this.dirty = true;
        long now = System.currentTimeMillis();

        if(this.nextSaveAtMillis == 0L)
        {
            this.nextSaveAtMillis = now + SAVE_DEBOUNCE_MILLIS;
        }

        if(now >= this.nextSaveAtMillis)
        {
            save();
        }
    }

    public synchronized void flushPendingSave()
    {
        // Saves only when a change is pending and its deadline has passed; otherwise the call only
        // reads the clock.
        if(this.dirty && this.nextSaveAtMillis != 0L && System.currentTimeMillis() >= this.nextSaveAtMillis)
        {
            save();
        }
    }

    /**
     * Missing coordinates default to 0 and a missing dimension to the overworld. An entry without
     * a readable owner UUID is skipped, so it is dropped from the file at the next save.
     */
    private Shop readShop(JsonElement element)
    {
        if(element == null || !element.isJsonObject())
        {
            return null;
        }

        JsonObject object = element.getAsJsonObject();
        ShopLocation location = new ShopLocation(readString(object, "dimension", "minecraft:overworld"), readInt(object, "x", 0), readInt(object, "y", 0), readInt(object, "z", 0));
        UUID ownerUuid = readUuid(object, "owner_uuid");

        if(ownerUuid == null)
        {
            DravoRo.LOGGER.warn("Skipping shop at {} without an owner UUID.", location.displayText());
            return null;
        }

        // Reads the "sell_prices" array first. If that gives no stacks, it falls back to a single
        // "sell_price" value, or to "price" when "sell_price" is absent.
        ArrayList<ItemStack> sellPrices = readStackArrayOrSingle(object.getAsJsonArray("sell_prices"), object.has("sell_price") ? object.get("sell_price") : object.get("price"));
        ArrayList<ItemStack> buyPrices = readStackArrayOrSingle(object.getAsJsonArray("buy_prices"), object.get("buy_price"));
        ArrayList<ItemStack> products = readStackArray(object.getAsJsonArray("products"));

        // Arguments are positional and must follow the Shop constructor's parameter order.
        return new Shop(
            location,
            ownerUuid,
            readString(object, "owner_name", ""),
            sellPrices,
            buyPrices,
            products,
            readBoolean(object, "admin_shop", false),
            readBoolean(object, "buy_notifications_enabled", true),
            readBoolean(object, "stock_warnings_enabled", true),
            ShopTheme.fromId(readString(object, "theme", "black")),
            ShopBuySound.fromId(readString(object, "buy_sound", "default")),
            ShopBuySound.fromId(readString(object, "sell_sound", "default")),
            readString(object, "custom_name", ""),
            readDisplay(object.getAsJsonObject("display"))
        );
    }

    private JsonObject writeShop(Shop shop)
    {
        JsonObject object = new JsonObject();
        ShopLocation location = shop.location();
        object.addProperty("dimension", location.dimension());
        object.addProperty("x", Integer.valueOf(location.x()));
        object.addProperty("y", Integer.valueOf(location.y()));
        object.addProperty("z", Integer.valueOf(location.z()));
        object.addProperty("owner_uuid", shop.ownerUuid().toString());
        object.addProperty("owner_name", shop.ownerName());
        object.add("sell_prices", writeStackArray(shop.sellPrices()));
        object.add("buy_prices", writeStackArray(shop.buyPrices()));
        object.add("products", writeStackArray(shop.products()));
        object.addProperty("admin_shop", Boolean.valueOf(shop.adminShop()));
        object.addProperty("buy_notifications_enabled", Boolean.valueOf(shop.buyNotificationsEnabled()));
        object.addProperty("stock_warnings_enabled", Boolean.valueOf(shop.stockWarningsEnabled()));
        object.addProperty("theme", shop.theme().id());
        object.addProperty("buy_sound", shop.buySound().id());
        object.addProperty("sell_sound", shop.sellSound().id());
        object.addProperty("custom_name", shop.customName());
        object.add("display", writeDisplay(shop.display()));
        return object;
    }

    private ShopDisplaySettings readDisplay(JsonObject object)
    {
        // A missing or non-object "display" gives default display settings.
        if(object == null)
        {
            return new ShopDisplaySettings();
        }

        return new ShopDisplaySettings(
            ShopDisplayType.fromId(readString(object, "type", "none")),
            readString(object, "glass_block", "minecraft:glass"),
            readString(object, "base_block", "minecraft:stripped_oak_log"),
            readString(object, "frame_block", ""),
            readString(object, "facing", "south"),
            readBoolean(object, "light_enabled", false),
            readBoolean(object, "moved_to_top", false),
            readString(object, "sale_text", ""),
            readUuid(object, "glass_entity_uuid"),
            readUuid(object, "base_entity_uuid"),
            readUuid(object, "item_entity_uuid"),
            readUuid(object, "text_entity_uuid"),
            readUuid(object, "top_frame_entity_uuid"),
            readUuid(object, "bottom_frame_entity_uuid")
        );
    }

    /**
     * Null entity UUIDs are left out, and readUuid turns a missing key back into null, so they
     * round-trip.
     */
    private JsonObject writeDisplay(ShopDisplaySettings display)
    {
        JsonObject object = new JsonObject();
        object.addProperty("type", display.type().id());
        object.addProperty("glass_block", display.glassBlockId());
        object.addProperty("base_block", display.baseBlockId());
        object.addProperty("frame_block", display.frameBlockId());
        object.addProperty("facing", display.facing());
        object.addProperty("light_enabled", Boolean.valueOf(display.lightEnabled()));
        object.addProperty("moved_to_top", Boolean.valueOf(display.movedToTop()));
        object.addProperty("sale_text", display.saleText());
        writeUuid(object, "glass_entity_uuid", display.glassEntityUuid());
        writeUuid(object, "base_entity_uuid", display.baseEntityUuid());
        writeUuid(object, "item_entity_uuid", display.itemEntityUuid());
        writeUuid(object, "text_entity_uuid", display.textEntityUuid());
        writeUuid(object, "top_frame_entity_uuid", display.topFrameEntityUuid());
        writeUuid(object, "bottom_frame_entity_uuid", display.bottomFrameEntityUuid());
        return object;
    }

    /**
     * Null and unparsable entries become EMPTY stacks instead of being dropped, so slot positions
     * survive a save and load; writeStackArray writes EMPTY back as JSON null.
     */
    private ArrayList<ItemStack> readStackArray(JsonArray array)
    {
        ArrayList<ItemStack> stacks = new ArrayList<>();

        if(array == null)
        {
            return stacks;
        }

        for(JsonElement element : array)
        {
            stacks.add(readStack(element));
        }

        return stacks;
    }

    private ArrayList<ItemStack> readStackArrayOrSingle(JsonArray array, JsonElement singleElement)
    {
        ArrayList<ItemStack> stacks = readStackArray(array);

        // The fallback applies only when the array is missing or empty; an array of [null, null]
        // returns two EMPTY stacks and ignores the single value.
        if(!stacks.isEmpty())
        {
            return stacks;
        }

        ItemStack stack = readStack(singleElement);

        // An empty single value adds nothing, so the result is then an empty list.
        if(!stack.isEmpty())
        {
            stacks.add(stack);
        }

        return stacks;
    }

    private JsonArray writeStackArray(Iterable<ItemStack> stacks)
    {
        JsonArray array = new JsonArray();

        if(stacks == null)
        {
            return array;
        }

        for(ItemStack stack : stacks)
        {
            array.add(writeStack(stack));
        }

        return array;
    }

    /**
     * Decodes with RegistryOps so item ids resolve against the loaded registries. A parse error is
     * logged, and the result is a partial stack if the codec gives one, otherwise EMPTY.
     */
    private ItemStack readStack(JsonElement element)
    {
        if(element == null || element.isJsonNull() || this.registryAccess == null)
        {
            return ItemStack.EMPTY;
        }

        DynamicOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, this.registryAccess);
        return ItemStack.OPTIONAL_CODEC.parse(ops, element)
            .resultOrPartial(message -> DravoRo.LOGGER.warn("Failed to parse shop item stack: {}", message))
            .orElse(ItemStack.EMPTY);
    }

    private JsonElement writeStack(ItemStack stack)
    {
        if(stack == null || stack.isEmpty() || this.registryAccess == null)
        {
            return JsonNull.INSTANCE;
        }

        DynamicOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, this.registryAccess);
        // Throws on an encoding error; save() catches it as a RuntimeException and abandons the
        // whole write.
        return ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).getOrThrow(message -> new IllegalStateException("Failed to encode shop item stack: " + message));
    }

    /**
     * A number or boolean primitive returns its text. An object or array throws inside getAsString
     * and falls back to the default.
     */
    private String readString(JsonObject object, String key, String fallbackValue)
    {
        if(!object.has(key) || object.get(key).isJsonNull())
        {
            return fallbackValue;
        }

        try
        {
            return object.get(key).getAsString();
        }
        catch(RuntimeException exception)
        {
            return fallbackValue;
        }
    }

    private int readInt(JsonObject object, String key, int fallbackValue)
    {
        if(!object.has(key) || object.get(key).isJsonNull())
        {
            return fallbackValue;
        }

        try
        {
            return object.get(key).getAsInt();
        }
        catch(RuntimeException exception)
        {
            return fallbackValue;
        }
    }

    private boolean readBoolean(JsonObject object, String key, boolean fallbackValue)
    {
        if(!object.has(key) || object.get(key).isJsonNull())
        {
            return fallbackValue;
        }

        try
        {
            return object.get(key).getAsBoolean();
        }
        catch(RuntimeException exception)
        {
            return fallbackValue;
        }
    }

    /**
     * A blank value or one that is not a valid UUID gives null instead of throwing.
     */
    private UUID readUuid(JsonObject object, String key)
    {
        String value = readString(object, key, "");

        if(value.isBlank())
        {
            return null;
        }

        try
        {
            return UUID.fromString(value);
        }
        catch(IllegalArgumentException exception)
        {
            return null;
        }
    }

    private void writeUuid(JsonObject object, String key, UUID value)
    {
        if(value != null)
        {
            object.addProperty(key, value.toString());
        }
    }
}
