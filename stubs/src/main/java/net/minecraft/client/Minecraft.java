// Stand-in for Minecraft's Minecraft (written from the mod's calls; not the real implementation).
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.loader.impl.HostBridge;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.server.level.ServerPlayer;

/**
 * One client per joined player (all in this process). It has no window: a 1920x1080 window at GUI
 * scale 3 is assumed (a 640x360 GUI). Work arriving from the server while the client is busy is
 * queued and runs when the current client action ends, as on a real client's next frame.
 */
public class Minecraft {
    public static final int WINDOW_WIDTH = 1920;
    public static final int WINDOW_HEIGHT = 1080;
    public static final int GUI_SCALE = 3;
    private static Minecraft current;

    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Font font = new Font();
    public final MultiPlayerGameMode gameMode;
    public final LocalPlayer player;
    public Screen screen;
    private final ClientPacketListener connection;
    private final SkinManager skinManager = new SkinManager();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private boolean busy;
    private List<String> lastFrame = List.of();

    public Minecraft(ServerPlayer serverPlayer) {
        this.connection = new ClientPacketListener(serverPlayer);
        this.gameMode = new MultiPlayerGameMode(connection);
        this.player = new LocalPlayer(this, serverPlayer);
        mouseHandler.setPosition(WINDOW_WIDTH / 2.0, WINDOW_HEIGHT / 2.0);
    }

    /** The client of the player acting now. */
    public static Minecraft getInstance() {
        return current;
    }

    /** There is no native window (no GLFW); callers treat a null window as absent. */
    public Window getWindow() {
        return null;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public int guiWidth() {
        return WINDOW_WIDTH / GUI_SCALE;
    }

    public int guiHeight() {
        return WINDOW_HEIGHT / GUI_SCALE;
    }

    public double guiMouseX() {
        return mouseHandler.xpos() / GUI_SCALE;
    }

    public double guiMouseY() {
        return mouseHandler.ypos() / GUI_SCALE;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        lastFrame = List.of();
        if (screen != null) {
            screen.init(this, guiWidth(), guiHeight());
        }
    }

    /** Runs the task now, or after the current client action when the client is busy. */
    public void execute(Runnable task) {
        if (busy) {
            tasks.add(task);
        } else {
            runClientAction(task);
        }
    }

    /**
     * Host glue: one client action (a console verb or work from the server) as this player's
     * client, then the queued work, one client tick and one frame.
     */
    public void runClientAction(Runnable action) {
        run(action, true);
    }

    /** Host glue: draws a fresh frame (after any queued work) without a client tick. */
    public void refreshFrame() {
        run(() -> { }, false);
    }

    private void run(Runnable action, boolean tick) {
        Minecraft previous = current;
        boolean wasBusy = busy;
        current = this;
        busy = true;
        try {
            player.syncInventory();
            runTask(action);
            drainTasks();
            if (!wasBusy && tick && screen != null) {
                runTask(screen::tick);
                drainTasks();
            }
            if (!wasBusy) {
                renderFrame();
            }
        } finally {
            busy = wasBusy;
            current = previous;
        }
    }

    private void drainTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runTask(task);
        }
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            HostBridge.print(player.getGameProfile().name() + ": client error: " + e);
            e.printStackTrace();
        }
    }

    /** Draws one frame of the open screen into a recorder and keeps what it recorded. */
    public void renderFrame() {
        if (screen == null) {
            lastFrame = List.of();
            return;
        }
        player.syncInventory();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Screen drawn = screen;
        runTask(() -> drawn.extractRenderState(graphics, (int) guiMouseX(), (int) guiMouseY(), 0.0F));
        lastFrame = List.copyOf(graphics.recorded());
    }

    /** What the last frame drew: "text ..." and "item ..." entries in drawing order. */
    public List<String> lastFrame() {
        return lastFrame;
    }
}
