/*
 * Stand-in host glue (no Minecraft or Fabric class of this name): joins the stand-in server, the
 * stand-in client and the console of the stand-in loader, which all run in one process.
 */
package net.fabricmc.loader.impl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class HostBridge {
    private static final List<String> OUTPUT = new ArrayList<>();

    /** The integrated client, or null on a dedicated server. The client stand-in sets it. */
    public static ClientSide client;

    private HostBridge() {
    }

    /** Prints one line of the host's output (replies, chat, sounds, opened menus) and records it. */
    public static synchronized void print(String line) {
        OUTPUT.add(line);
        System.out.println(line);
    }

    /** Lines printed from the given index on (tests read what one console line printed). */
    public static synchronized List<String> output(int from) {
        return new ArrayList<>(OUTPUT.subList(Math.min(from, OUTPUT.size()), OUTPUT.size()));
    }

    public static synchronized int outputSize() {
        return OUTPUT.size();
    }

    /** What the server hands to the integrated client of a player. */
    public interface ClientSide {
        /** A player joined: the client keeps a client state for that player. */
        void playerJoined(ServerPlayer player);

        /** The server opened a menu: the player's client builds its own menu from the opening data and opens the bound screen. */
        void openMenu(ServerPlayer player, AbstractContainerMenu serverMenu, int containerId, Component title, byte[] openingData);

        /** The server closed the player's menu. */
        void closeMenu(ServerPlayer player);

        /** A clientbound payload, already passed through its codec. */
        void receive(ServerPlayer player, CustomPacketPayload payload);

        /** A screen verb of the console (screen, click, type, key, scroll, close) for the acting player; false if unknown. */
        boolean consoleVerb(ServerPlayer player, String verb, String args);
    }
}
