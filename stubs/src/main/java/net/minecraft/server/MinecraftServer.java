// Stand-in for Minecraft's MinecraftServer (written from the mod's calls; not the real implementation).
package net.minecraft.server;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.level.Level;

/** One thread: execute runs at once; ticks happen when tickServer is called. */
public class MinecraftServer {
    private final Path runDir;
    private final boolean dedicated;
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Services services;
    private int tickCount;

    public MinecraftServer(Path runDir, boolean dedicated) {
        this.runDir = runDir;
        this.dedicated = dedicated;
        // Always creates just these three levels; Minecraft builds its levels from the world's
        // dimension settings, which can add more.
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key.identifier().toString(), new ServerLevel(this, key));
        }
        this.playerList = new PlayerList(this);
        this.services = new Services(playerList::findProfile);
    }

    public Path getServerDirectory() {
        return runDir;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Services services() {
        return services;
    }

    public RegistryAccess registryAccess() {
        // Always the empty registry access, where Minecraft returns the server's loaded
        // registries.
        return RegistryAccess.EMPTY;
    }

    public void execute(Runnable task) {
        // Runs the task at once on the caller's thread, while Minecraft queues a task sent from
        // another thread for the server thread.
        task.run();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }

    public LevelBasedPermissionSet getProfilePermissions(NameAndId profile) {
        return LevelBasedPermissionSet.forLevel(PermissionLevel.byId(playerList.getPermissionLevel(profile.id())));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD.identifier().toString());
    }

    /** Null for a dimension this server does not have. */
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return key == null ? null : levels.get(key.identifier().toString());
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One tick: every level ticks its entities, then open menus send their changes. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : getAllLevels()) {
            level.tick();
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            player.containerMenu.broadcastChanges();
        }
    }

    // ---- console glue (host, not vanilla) ----

    /** Item and display entities of all levels, in the order the console numbers them (from 1). */
    public List<Entity> listedEntities() {
        List<Entity> list = new ArrayList<>();
        for (ServerLevel level : getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof ItemEntity || entity instanceof Display) {
                    list.add(entity);
                }
            }
        }
        return list;
    }

    public List<String> describeEntities() {
        List<String> lines = new ArrayList<>();
        List<Entity> entities = listedEntities();
        for (int i = 0; i < entities.size(); i++) {
            Entity e = entities.get(i);
            String what = switch (e) {
                case ItemEntity item -> describe(item.getItem());
                case Display.BlockDisplay block -> block.getBlockState().toString();
                case Display.ItemDisplay item -> describe(item.getItemStack());
                case Display.TextDisplay text -> "\"" + text.getText().getString() + "\"";
                default -> "";
            };
            lines.add((i + 1) + " " + e.getType() + " " + what + " at " + coord(e.getX()) + " " + coord(e.getY()) + " "
                    + coord(e.getZ()) + " in " + e.level().dimension().identifier());
        }
        if (lines.isEmpty()) {
            lines.add("no entities");
        }
        return lines;
    }

    /** Destroys item entity number n (as listed) as lava or fire would. */
    public void destroyEntity(int number) {
        List<Entity> entities = listedEntities();
        if (number < 1 || number > entities.size() || !(entities.get(number - 1) instanceof ItemEntity item)) {
            throw new IllegalArgumentException("No item entity number " + number);
        }
        item.destroy();
    }

    /** "minecraft:stone x5 {custom_name="Coin", dravoro:currency_id="gold"}": id, count and the components it changed. */
    public static String describe(ItemStack stack) {
        if (stack.isEmpty()) {
            return "empty";
        }
        StringBuilder out = new StringBuilder(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()))).append(" x").append(stack.getCount());
        StringJoiner parts = new StringJoiner(", ", " {", "}").setEmptyValue("");
        for (Map.Entry<DataComponentType<?>, Object> e : stack.getComponentsPatch().entrySet()) {
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            String name = id == null ? "?" : "minecraft".equals(id.getNamespace()) ? id.getPath() : id.toString();
            parts.add(e.getValue() == null ? "!" + name : name + "=" + value(e.getValue()));
        }
        return out.append(parts).toString();
    }

    private static String value(Object value) {
        return switch (value) {
            case Component c -> "\"" + c.getString() + "\"";
            case String s -> "\"" + s + "\"";
            case ItemLore lore -> list(lore.lines().stream().map(MinecraftServer::value).toList());
            case WritableBookContent book -> list(book.pages().stream().map(Filterable::raw).map(MinecraftServer::value).toList());
            default -> String.valueOf(value);
        };
    }

    private static String list(List<String> items) {
        return "[" + String.join(", ", items) + "]";
    }

    /** 64 for 64.0, 0.5 for 0.5. */
    public static String coord(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
