// Stand-in host glue (no Minecraft class of this name): the integrated client of every joined player,
// answering HostBridge.ClientSide for the server and the console's screen verbs.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.loader.impl.HostBridge;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import org.lwjgl.glfw.GLFW;

public final class IntegratedClientHost implements HostBridge.ClientSide {
    private final Map<UUID, Minecraft> clients = new LinkedHashMap<>();
    private final Map<UUID, MinecraftServer> servers = new LinkedHashMap<>();

    /** Makes the integrated client the host's client (called when the client entry point runs). */
    public static synchronized void install() {
        if (!(HostBridge.client instanceof IntegratedClientHost)) {
            HostBridge.client = new IntegratedClientHost();
        }
    }

    public Minecraft client(ServerPlayer player) {
        return clients.get(player.getUUID());
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        Minecraft minecraft = new Minecraft(player);
        // Clients of an earlier server (a new server started in this process) are gone.
        if (servers.values().stream().anyMatch(server -> server != player.getServer())) {
            clients.clear();
            servers.clear();
        }
        // A rejoining player's old client is dropped before linking, so the loop pairs the new
        // client only with other players' clients; the player's own profile is added last.
        clients.remove(player.getUUID());
        servers.put(player.getUUID(), player.getServer());
        for (Minecraft other : clients.values()) {
            other.getConnection().addPlayer(player.getGameProfile());
            minecraft.getConnection().addPlayer(other.player.getGameProfile());
        }
        minecraft.getConnection().addPlayer(player.getGameProfile());
        clients.put(player.getUUID(), minecraft);
    }

    @Override
    public void openMenu(ServerPlayer player, AbstractContainerMenu serverMenu, int containerId, Component title, byte[] openingData) {
        Minecraft minecraft = client(player);
        if (minecraft == null) {
            return;
        }
        MenuType<?> type = serverMenu.getType();
        AbstractContainerMenu menu;
        try {
            menu = type instanceof ExtendedMenuType<?, ?> extended
                ? extended.createFromBytes(containerId, minecraft.player.getInventory(), openingData)
                : type.create(containerId, minecraft.player.getInventory());
        } catch (RuntimeException e) {
            HostBridge.print(name(player) + ": client error: " + e);
            e.printStackTrace();
            return;
        }
        // The client's menu exists at once so the server's next broadcastChanges reaches it; the
        // screen opens when the client gets to it.
        serverMenu.remoteMenu = menu;
        minecraft.player.containerMenu = menu;
        minecraft.execute(() -> {
            if (!MenuScreens.create(type, minecraft, menu, minecraft.player.getInventory(), title)) {
                System.err.println("No screen registered for menu type " + BuiltInRegistries.MENU.getKey(type));
            }
        });
    }

    @Override
    public void closeMenu(ServerPlayer player) {
        Minecraft minecraft = client(player);
        if (minecraft == null) {
            return;
        }
        AbstractContainerMenu closing = minecraft.player.containerMenu;
        minecraft.player.clientSideCloseContainer();
        minecraft.execute(() -> {
            if (minecraft.screen instanceof AbstractContainerScreen<?> screen && screen.getMenu() == closing) {
                minecraft.setScreen(null);
            }
        });
    }

    @Override
    public void receive(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft minecraft = client(player);
        if (minecraft != null) {
            minecraft.execute(() -> ClientPlayNetworking.deliverToClient(minecraft, payload));
        }
    }

    /** A screen verb for the player's client; a wrong argument or state throws (the console prints it). */
    @Override
    public boolean consoleVerb(ServerPlayer player, String verb, String args) {
        // Verbs outside this list give false instead of throwing. Only close runs with no screen
        // open, because a container menu can be set before its screen exists.
        if (!List.of("screen", "click", "type", "key", "scroll", "close").contains(verb)) {
            return false;
        }
        Minecraft minecraft = client(player);
        if (minecraft == null) {
            throw new IllegalStateException("no client");
        }
        String rest = args == null ? "" : args.strip();
        if (minecraft.screen == null && !verb.equals("close")) {
            throw new IllegalStateException("no screen open");
        }
        String error = switch (verb) {
            case "screen" -> printScreen(minecraft, name(player) + ": ");
            case "click" -> click(minecraft, rest);
            case "type" -> type(minecraft, rest);
            case "key" -> key(minecraft, rest);
            case "scroll" -> scroll(minecraft, rest);
            default -> close(minecraft);
        };
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
        return true;
    }

    private static String name(ServerPlayer player) {
        return player.getGameProfile().name();
    }

    private String printScreen(Minecraft minecraft, String prefix) {
        minecraft.refreshFrame();
        Screen screen = minecraft.screen;
        if (screen == null) {
            return "no screen open";
        }
        HostBridge.print(prefix + "screen \"" + screen.getTitle().getString() + "\" (" + screen.getClass().getSimpleName() + ")");
        for (String entry : minecraft.lastFrame()) {
            HostBridge.print(prefix + "  " + entry);
        }
        List<GuiEventListener> children = screen.children();
        for (int i = 0; i < children.size(); i++) {
            // The printed number is the index in children(), which counts hidden and non-widget
            // children too, so numbers can skip; widget() resolves the same index for click and
            // type.
            if (children.get(i) instanceof AbstractWidget widget && widget.visible) {
                HostBridge.print(prefix + "  [" + i + "] " + describe(widget));
            }
        }
        return null;
    }

    private static String describe(AbstractWidget widget) {
        String state = widget.active ? "active" : "inactive";
        if (widget instanceof EditBox box) {
            return "edit box \"" + box.getValue() + "\" " + state + (box.isEditable() ? "" : " uneditable")
                + (box.isFocused() ? " focused" : "")
                + (box.getSuggestion() != null ? " suggestion \"" + box.getSuggestion() + "\"" : "");
        }
        String kind = widget instanceof Button ? "button" : "widget";
        return kind + " \"" + widget.getMessage().getString() + "\" " + state;
    }

    private static AbstractWidget widget(Minecraft minecraft, String number) {
        List<GuiEventListener> children = minecraft.screen.children();
        try {
            int index = Integer.parseInt(number);
            if (index >= 0 && index < children.size() && children.get(index) instanceof AbstractWidget widget && widget.visible) {
                return widget;
            }
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    private String click(Minecraft minecraft, String target) {
        if (target.isEmpty()) {
            return "usage: click <n|label>";
        }
        AbstractWidget widget = target.matches("\\d+") ? widget(minecraft, target) : button(minecraft, target);
        if (widget == null) {
            return target.matches("\\d+") ? "no widget " + target : "no button labelled \"" + target + "\"";
        }
        if (!widget.active) {
            return "widget \"" + widget.getMessage().getString() + "\" is not active";
        }
        // Aims at the widget centre in GUI coordinates: x 10 with width 20 gives 20.0. Button 0 is
        // GLFW's left button, and the mouse handler gets the point scaled by GUI_SCALE.
        double x = widget.getX() + widget.getWidth() / 2.0;
        double y = widget.getY() + widget.getHeight() / 2.0;
        minecraft.runClientAction(() -> {
            minecraft.mouseHandler.setPosition(x * Minecraft.GUI_SCALE, y * Minecraft.GUI_SCALE);
            MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
            minecraft.screen.mouseClicked(event, false);
            if (minecraft.screen != null) {
                minecraft.screen.mouseReleased(event);
            }
        });
        return null;
    }

    private static Button button(Minecraft minecraft, String label) {
        Button loose = null;
        for (GuiEventListener child : minecraft.screen.children()) {
            if (child instanceof Button button && button.visible) {
                String text = button.getMessage().getString();
                if (text.equals(label)) {
                    return button;
                }
                if (loose == null && text.equalsIgnoreCase(label)) {
                    loose = button;
                }
            }
        }
        return loose;
    }

    private String type(Minecraft minecraft, String args) {
        int space = args.indexOf(' ');
        String number = space < 0 ? args : args.substring(0, space);
        String text = space < 0 ? "" : args.substring(space + 1);
        if (!(widget(minecraft, number) instanceof EditBox box)) {
            return number.isEmpty() ? "usage: type <n> <text>" : "no edit box " + number;
        }
        if (!box.active || !box.isEditable()) {
            return "edit box " + number + " is not editable";
        }
        minecraft.runClientAction(() -> {
            // Focus the box and select its text, so what is typed replaces it.
            minecraft.screen.setFocused(box);
            box.moveCursorToEnd(false);
            box.moveCursorTo(0, true);
            if (text.isEmpty()) {
                press(minecraft, GLFW.GLFW_KEY_BACKSPACE, (char) 0);
            }
            for (char c : text.toCharArray()) {
                press(minecraft, keyCode(c), c);
            }
        });
        return null;
    }

    /** A key press as the keyboard delivers it: the key event, then the character it types (if any). */
    private static void press(Minecraft minecraft, int key, char typed) {
        if (minecraft.screen != null && key != GLFW.GLFW_KEY_UNKNOWN) {
            minecraft.screen.keyPressed(new KeyEvent(key));
        }
        if (minecraft.screen != null && typed != 0) {
            minecraft.screen.charTyped(typed);
        }
    }

    /**
     * GLFW numbers the letter, digit and space keys by their ASCII codes (A is 65, 0 is 48, space
     * is 32), so the uppercased char is the key code. Any other char gets GLFW_KEY_UNKNOWN, and
     * press then sends only charTyped, where a real keyboard also sends a key event.
     */
    private static int keyCode(char c) {
        char upper = Character.toUpperCase(c);
        if ((upper >= 'A' && upper <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
            return upper;
        }
        return GLFW.GLFW_KEY_UNKNOWN;
    }

    private String key(Minecraft minecraft, String name) {
        int key = switch (name.toLowerCase(Locale.ROOT)) {
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "page_up" -> GLFW.GLFW_KEY_PAGE_UP;
            case "page_down" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "inventory" -> minecraft.options.keyInventory.getKey();
            default -> GLFW.GLFW_KEY_UNKNOWN;
        };
        if (key == GLFW.GLFW_KEY_UNKNOWN) {
            return "unknown key \"" + name + "\" (escape, enter, tab, up, down, page_up, page_down, inventory)";
        }
        // Only the inventory key also types a character, its lowercased key code, so the default E
        // key sends keyPressed and then charTyped('e').
        char typed = key == minecraft.options.keyInventory.getKey() ? Character.toLowerCase((char) key) : 0;
        minecraft.runClientAction(() -> press(minecraft, key, typed));
        return null;
    }

    private String scroll(Minecraft minecraft, String args) {
        String[] parts = args.isEmpty() ? new String[0] : args.split("\\s+");
        if (parts.length != 1 && parts.length != 3) {
            return "usage: scroll <amount> [x y]";
        }
        double amount;
        double x = minecraft.guiMouseX();
        double y = minecraft.guiMouseY();
        try {
            amount = Double.parseDouble(parts[0]);
            if (parts.length == 3) {
                x = Double.parseDouble(parts[1]);
                y = Double.parseDouble(parts[2]);
            }
        } catch (NumberFormatException e) {
            return "usage: scroll <amount> [x y]";
        }
        double mouseX = x;
        double mouseY = y;
        minecraft.runClientAction(() -> {
            minecraft.mouseHandler.setPosition(mouseX * Minecraft.GUI_SCALE, mouseY * Minecraft.GUI_SCALE);
            minecraft.screen.mouseScrolled(mouseX, mouseY, 0.0, amount);
        });
        return null;
    }

    private String close(Minecraft minecraft) {
        if (minecraft.screen != null) {
            minecraft.runClientAction(() -> minecraft.screen.onClose());
            return null;
        }
        // With no screen but a container menu still set, as between openMenu and its queued screen
        // creation, the menu is closed directly.
        if (minecraft.player.containerMenu == minecraft.player.inventoryMenu) {
            return "no screen open";
        }
        minecraft.runClientAction(() -> minecraft.player.closeContainer());
        return null;
    }
}
