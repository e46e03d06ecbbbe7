// Stand-in for Fabric API's ClientPlayNetworking (written from the mod's calls; not the real implementation).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().isRegistered(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for clientbound play");
        }
        if (RECEIVERS.putIfAbsent(type.id(), handler) != null) {
            return false;
        }
        ServerPlayNetworking.clientReceiverRegistered(type);
        return true;
    }

    public static synchronized Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Sends a serverbound payload from the acting player's client. */
    public static void send(CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getConnection() == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        minecraft.getConnection().send(payload);
    }

    /** Host glue: a clientbound payload (already through its codec) reaches the client's receiver. */
    @SuppressWarnings("unchecked")
    public static void deliverToClient(Minecraft minecraft, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler;
        synchronized (ClientPlayNetworking.class) {
            handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        }
        if (handler == null) {
            System.err.println("No client receiver for payload " + payload.type().id() + "; dropped");
            return;
        }
        // The handler runs at once on the calling thread. Fabric API runs play payload handlers on
        // the client's main thread.
        handler.receive(payload, new Context() {
            @Override public Minecraft client() { return minecraft; }
            @Override public LocalPlayer player() { return minecraft.player; }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This context offers only the client and the player. Fabric API's context also provides a
     * response sender.
     */
    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }
}
