/*
 * Stand-in loader (no Fabric Loader class of this name): the start command's main class. Starts
 * the stand-in host (integrated by default, --dedicated for a dedicated server) in a run dir and
 * reads console verbs from standard input.
 */
package net.fabricmc.loader.impl.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        boolean dedicated = MixinAgent.isDedicated();
        Path runDir = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dedicated" -> dedicated = true;
                case "--run-dir" -> {
                    if (++i >= args.length) usage("--run-dir needs a directory");
                    runDir = Path.of(args[i]);
                }
                default -> usage("unknown argument " + args[i]);
            }
        }
        if (runDir == null) {
            String prop = System.getProperty(StandInLoader.RUN_DIR_PROPERTY);
            runDir = Path.of(prop != null ? prop : "run");
        }
        // Fabric Loader fixes the side by its launch class; here the agent's premain chose mixin
        // configs from the system property before main ran, so --dedicated alone cannot change
        // them.
        if (dedicated != MixinAgent.isDedicated()) {
            System.err.println("[stand-in loader] warning: mixins were applied for the "
                    + (MixinAgent.isDedicated() ? "server" : "client") + " side; start the JVM with -D"
                    + MixinAgent.DEDICATED_PROPERTY + "=" + dedicated + " (run.sh does this)");
        }
        StandInHost host = StandInHost.start(runDir, dedicated);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.isStopped() && (line = in.readLine()) != null) {
            host.run(line);
        }
        if (!host.isStopped()) host.stop();
        System.exit(0);
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: Main [--dedicated] [--run-dir <dir>]");
        System.exit(2);
    }
}
