/*
 * Stand-in loader and host (no Fabric Loader class of this name): runs the mod's entry points
 * once per JVM, starts the stand-in server and runs the console verbs of the host. Also the test
 * harness: start(runDir, dedicated), run(line) returns what that line printed, stop().
 */
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonObject;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.impl.HostBridge;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class StandInHost {
    private static boolean entrypointsRun;
    private static StandInHost current;

    private final MinecraftServer server;
    private final boolean dedicated;
    private ServerPlayer acting;
    private boolean stopped;

    private StandInHost(Path runDir, boolean dedicated) {
        this.dedicated = dedicated;
        this.server = new MinecraftServer(runDir, dedicated);
        // In Minecraft with Fabric, SERVER_STARTING comes before the worlds load and
        // SERVER_STARTED after; here command registration and both events run back to back once
        // the server object exists.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), new CommandBuildContext() {
        }, dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    /** Runs the entry points (first start in this JVM only), then starts a server in runDir; a running one stops first. */
    public static synchronized StandInHost start(Path runDir, boolean dedicated) {
        if (current != null && !current.stopped) current.stop();
        Path dir = runDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StandInLoader.INSTANCE.setRunDir(dir);
        // Unlike Fabric Loader, where one JVM has one side, a later start may ask for the other
        // side; entry points do not run again, and the loader keeps the first start's side.
        if (!entrypointsRun) {
            entrypointsRun = true;
            StandInLoader.INSTANCE.setDedicated(dedicated);
            runEntrypoints(dedicated);
        }
        current = new StandInHost(dir, dedicated);
        return current;
    }

    private static void runEntrypoints(boolean dedicated) {
        List<JsonObject> mods = StandInLoader.INSTANCE.modJsons();
        for (JsonObject mod : mods) {
            for (String name : ModJson.entrypoints(mod, "main")) instantiate(name, ModInitializer.class).onInitialize();
        }
        if (dedicated) {
            for (JsonObject mod : mods) {
                for (String name : ModJson.entrypoints(mod, "server")) instantiate(name, DedicatedServerModInitializer.class).onInitializeServer();
            }
            return;
        }
        startClient();
        for (JsonObject mod : mods) {
            for (String name : ModJson.entrypoints(mod, "client")) instantiate(name, ClientModInitializer.class).onInitializeClient();
        }
    }

    /** The integrated client (the client stand-in) exists before the mod's client entry point runs. */
    private static void startClient() {
        net.minecraft.client.IntegratedClientHost.install();
    }

    /**
     * Fabric Loader's default adapter also accepts class::method and class::field values; here
     * each value must name a class with a no-argument constructor reachable by reflection, or
     * start fails with IllegalStateException.
     */
    private static <T> T instantiate(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entry point " + className, e);
        }
    }

    public MinecraftServer server() { return server; }
    public boolean isDedicated() { return dedicated; }
    public boolean isStopped() { return stopped; }
    public ServerPlayer actingPlayer() { return acting; }

    /** SERVER_STOPPING (the mod saves), then SERVER_STOPPED. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) server.getPlayerList().remove(player);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    /** Runs n server ticks, each followed by END_SERVER_TICK. */
    public void tick(int n) {
        // A real server ticks on its own about twenty times a second; here time moves only when
        // tick is called, so nothing advances between console lines unless one of them ticks.
        for (int i = 0; i < n; i++) {
            ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
            server.tickServer();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
    }

    /** Runs one console line; returns the lines it printed. */
    public synchronized List<String> run(String line) {
        int from = HostBridge.outputSize();
        try {
            execute(line);
        } catch (IllegalArgumentException | IllegalStateException e) {
            HostBridge.print("error: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            HostBridge.print("error: " + e);
        }
        return HostBridge.output(from);
    }

    private void execute(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (stopped) throw new IllegalStateException("the server is stopped");
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player().createCommandSourceStack(), line);
            return;
        }
        int space = line.indexOf(' ');
        String verb = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).strip();
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (verb) {
            case "console" -> server.getCommands().performPrefixedCommand(CommandSourceStack.console(server), need(rest, "console <command>"));
            case "suggest" -> {
                CommandSourceStack source = acting != null ? acting.createCommandSourceStack() : CommandSourceStack.console(server);
                String typed = raw.stripLeading().substring(verb.length()).replaceFirst("^ ", "");
                HostBridge.print("suggestions: " + String.join(", ", server.getCommands().suggest(source, typed)));
            }
            case "join" -> {
                args(a, 1, 1, "join <name>");
                acting = server.getPlayerList().join(a[0]);
                HostBridge.print(acting.getGameProfile().name() + " joined the game");
            }
            case "as" -> {
                args(a, 1, 1, "as <name>");
                ServerPlayer p = server.getPlayerList().getPlayerByName(a[0]);
                if (p == null) throw new IllegalArgumentException("No player named " + a[0] + " is online");
                acting = p;
            }
            case "op" -> {
                args(a, 2, 2, "op <name> <level>");
                server.getPlayerList().setPermissionLevel(a[0], integer(a[1]));
            }
            case "xp" -> {
                args(a, 1, 1, "xp <levels>");
                player().setExperienceLevels(integer(a[0]));
            }
            case "give" -> {
                args(a, 1, 2, "give <item id> [count]");
                player().give(a[0], a.length > 1 ? integer(a[1]) : 1);
            }
            case "hold" -> {
                args(a, 1, 1, "hold <slot>");
                int slot = integer(a[0]);
                if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slot must be 0-8: " + slot);
                player().hold(slot);
            }
            case "inv" -> printAll(player().describeInventory());
            case "setblock" -> {
                args(a, 4, 5, "setblock <x> <y> <z> <block id> [facing]");
                player().level().placeBlock(pos(a, 0), a[3], a.length > 4 ? direction(a[4]) : null);
            }
            case "block" -> {
                args(a, 3, 3, "block <x> <y> <z>");
                printAll(player().level().describeBlock(pos(a, 0)));
            }
            case "use" -> {
                args(a, 3, 5, "use <x> <y> <z> [face] [sneak]");
                Direction face = Direction.UP;
                boolean sneak = false;
                for (int i = 3; i < a.length; i++) {
                    if (a[i].equals("sneak")) sneak = true;
                    else face = direction(a[i]);
                }
                player().useBlock(pos(a, 0), face, sneak);
            }
            case "useitem" -> {
                args(a, 0, 1, "useitem [sneak]");
                if (a.length == 1 && !a[0].equals("sneak")) throw new IllegalArgumentException("usage: useitem [sneak]");
                player().useItem(a.length == 1);
            }
            case "break" -> {
                args(a, 3, 3, "break <x> <y> <z>");
                player().breakBlock(pos(a, 0));
            }
            case "drop" -> {
                if (player().dropHeld() == null) throw new IllegalArgumentException("Nothing in the main hand");
            }
            case "entities" -> printAll(server.describeEntities());
            case "destroy" -> {
                args(a, 1, 1, "destroy <entity number>");
                server.destroyEntity(integer(a[0]));
            }
            case "creative" -> {
                args(a, 1, 1, "creative <tab>");
                creative(a[0]);
            }
            case "tick" -> {
                args(a, 0, 1, "tick [n]");
                int n = a.length == 0 ? 1 : integer(a[0]);
                if (n < 0) throw new IllegalArgumentException("Tick count must not be negative");
                tick(n);
            }
            case "menu" -> printAll(player().describeMenu());
            case "button" -> {
                args(a, 1, 1, "button <id>");
                ServerPlayer p = player();
                p.handleContainerButtonClick(p.containerMenu.containerId, integer(a[0]));
            }
            case "slot" -> {
                args(a, 1, 2, "slot <n> [right|shift]");
                player().clickSlot(integer(a[0]), a.length > 1 ? a[1] : null);
            }
            case "rename" -> player().rename(rest);
            case "screen", "click", "type", "key", "scroll", "close" -> screenVerb(verb, rest);
            case "explode" -> {
                args(a, 4, 4, "explode <x> <y> <z> <radius>");
                player().level().explode(number(a[0]), number(a[1]), number(a[2]), (float) number(a[3]));
            }
            case "piston" -> {
                args(a, 4, 4, "piston <x> <y> <z> <facing>");
                player().level().piston(pos(a, 0), direction(a[3]));
            }
            case "stop" -> {
                args(a, 0, 0, "stop");
                stop();
            }
            default -> throw new IllegalArgumentException("Unknown verb: " + verb);
        }
    }

    private void screenVerb(String verb, String rest) {
        ServerPlayer p = player();
        if (HostBridge.client == null) {
            if (verb.equals("close")) {
                p.closeContainer();
                return;
            }
            throw new IllegalStateException("no client");
        }
        if (!HostBridge.client.consoleVerb(p, verb, rest)) throw new IllegalArgumentException("The client cannot do: " + verb + " " + rest);
    }

    private void creative(String tabName) {
        Identifier id = Identifier.tryParse(tabName);
        if (id == null || !BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(id)) throw new IllegalArgumentException("Unknown creative tab: " + tabName);
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id);
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
        List<ItemStack> items = CreativeModeTabEvents.buildContents(key, tab.getDisplayItems());
        HostBridge.print(id + " \"" + tab.getDisplayName().getString() + "\": " + items.size() + " items");
        for (int i = 0; i < items.size(); i++) HostBridge.print(i + ": " + MinecraftServer.describe(items.get(i)));
    }

    private ServerPlayer player() {
        if (acting == null) throw new IllegalStateException("No acting player (join <name> first)");
        return acting;
    }

    private static void printAll(List<String> lines) {
        for (String line : lines) HostBridge.print(line);
    }

    private static String need(String rest, String usage) {
        if (rest.isEmpty()) throw new IllegalArgumentException("usage: " + usage);
        return rest;
    }

    private static void args(String[] a, int min, int max, String usage) {
        if (a.length < min || a.length > max) throw new IllegalArgumentException("usage: " + usage);
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a whole number: " + text);
        }
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + text);
        }
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(integer(a[from]), integer(a[from + 1]), integer(a[from + 2]));
    }

    private static Direction direction(String name) {
        Direction d = Direction.byName(name.toLowerCase(Locale.ROOT));
        if (d == null) throw new IllegalArgumentException("Unknown direction: " + name);
        return d;
    }
}
