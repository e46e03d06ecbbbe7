package com.dravoro;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.HostBridge;
import net.fabricmc.loader.impl.launch.StandInHost;
import net.minecraft.client.IntegratedClientHost;
import net.minecraft.client.Minecraft;

/**
 * Starts the mod in the stand-in host, as the README's start command does, in a fresh run dir.
 * Each test class runs in its own JVM (see pom.xml), so the mod's static paths point there.
 */
public final class HostTestSupport {
    public static final Path RUN_DIR = Path.of("run");

    private HostTestSupport() {
    }

    /** Deletes the run dir left by an earlier class or build, then starts the host there. */
    public static StandInHost startFresh(boolean dedicated) {
        if (Files.exists(RUN_DIR)) {
            try (Stream<Path> paths = Files.walk(RUN_DIR)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return StandInHost.start(RUN_DIR, dedicated);
    }

    /** Builds the acting player's open screen anew at the same size, as a resized window does. */
    public static void reinitScreen(StandInHost host) {
        Minecraft client = ((IntegratedClientHost) HostBridge.client).client(host.actingPlayer());
        client.runClientAction(() -> client.screen.init(client, client.guiWidth(), client.guiHeight()));
    }

    /** Runs console lines in order and returns all that they printed. */
    public static List<String> run(StandInHost host, String... lines) {
        List<String> output = new ArrayList<>();
        for (String line : lines) {
            output.addAll(host.run(line));
        }
        return output;
    }
}
