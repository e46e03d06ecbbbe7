// Stand-in for Minecraft's CommandSourceStack (written from the mod's calls; not the real implementation).
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.loader.impl.HostBridge;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

/** A player source (player != null) or the server console (player == null). */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null);
    }

    public ServerPlayer getPlayer() { return player; }
    public MinecraftServer getServer() { return server; }
    public boolean isPlayer() { return player != null; }

    public String getTextName() {
        return player == null ? "Server" : player.getGameProfile().name();
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** Console: always; player: permission level at least {@code level}. */
    public boolean hasPermission(int level) {
        return player == null || isAtLeast(player, level);
    }

    private boolean isAtLeast(ServerPlayer p, int level) {
        return server.getProfilePermissions(p.nameAndId()).level().isEqualOrHigherThan(PermissionLevel.byId(level));
    }

    public void sendSystemMessage(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else HostBridge.print("Server: " + message.getString());
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        sendSystemMessage(text);
        // Vanilla relays to operators only while the sendCommandFeedback game rule is on, in gray
        // italics; this stub relays unconditionally and unstyled.
        if (!broadcastToOps) return;
        String relayed = "[" + getTextName() + ": " + text.getString() + "]";
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other != player && isAtLeast(other, 1)) other.sendSystemMessage(Component.literal(relayed));
        }
        if (player != null) HostBridge.print("Server: " + relayed);
    }

    public void sendFailure(Component message) {
        // Vanilla colors failure messages red; this stub sends them unstyled.
        sendSystemMessage(message);
    }
}
