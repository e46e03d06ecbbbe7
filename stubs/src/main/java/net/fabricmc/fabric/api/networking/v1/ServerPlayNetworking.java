// Stand-in for Fabric API's ServerPlayNetworking (written from the mod's calls; not the real implementation).
// Client and server share one process: payloads still pass through their codecs both ways.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.impl.HostBridge;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static final Set<Identifier> CLIENT_RECEIVERS = new HashSet<>();

    private ServerPlayNetworking() {
    }

    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().isRegistered(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for serverbound play");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True when the player's client can take this payload (it registered a receiver for the type). */
    public static synchronized boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return HostBridge.client != null && CLIENT_RECEIVERS.contains(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = PayloadTypeRegistry.clientboundPlay().roundTrip(payload);
        if (HostBridge.client != null) HostBridge.client.receive(player, decoded);
    }

    /** Host glue for the client stand-in: a global receiver was registered on the client for this type. */
    public static synchronized void clientReceiverRegistered(CustomPacketPayload.Type<?> type) {
        CLIENT_RECEIVERS.add(type.id());
    }

    /** Host glue for ClientPlayNetworking.send: through the serverbound codec to the registered receiver. */
    @SuppressWarnings("unchecked")
    public static void deliverToServer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = PayloadTypeRegistry.serverboundPlay().roundTrip(payload);
        PlayPayloadHandler<CustomPacketPayload> handler;
        synchronized (ServerPlayNetworking.class) {
            handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(decoded.type().id());
        }
        if (handler == null) {
            System.err.println("No server receiver for payload " + decoded.type().id() + "; dropped");
            return;
        }
        MinecraftServer server = player.level().getServer();
        handler.receive(decoded, new Context() {
            @Override public MinecraftServer server() { return server; }
            @Override public ServerPlayer player() { return player; }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
