/*
 * Stand-in loader (no Fabric Loader class of this name): the java agent that boots the real Mixin
 * library in a plain JVM and applies the mod's mixins while classes load.
 */
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import com.google.gson.JsonObject;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    /** System property: "true" runs the dedicated server side (mixin side SERVER); set before the JVM starts. */
    public static final String DEDICATED_PROPERTY = "dravoro.host.dedicated";

    private static volatile boolean booted;

    private MixinAgent() {
    }

    public static boolean isDedicated() {
        return Boolean.getBoolean(DEDICATED_PROPERTY);
    }

    /** True once the agent has applied Mixin's transformer in this JVM. */
    public static boolean isBooted() {
        return booted;
    }

    public static void premain(String args, Instrumentation instrumentation) {
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        boolean dedicated = isDedicated();
        for (JsonObject mod : ModJson.readAll(ClassLoader.getSystemClassLoader())) {
            for (String config : ModJson.mixinConfigs(mod, dedicated)) Mixins.addConfiguration(config);
        }
        StandInMixinService.gotoPhase(MixinEnvironment.Phase.INIT);
        StandInMixinService.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = StandInMixinService.createTransformer();
        instrumentation.addTransformer(new Transformer(transformer));
        booted = true;
    }

    private static final class Transformer implements ClassFileTransformer {
        private final IMixinTransformer transformer;

        Transformer(IMixinTransformer transformer) {
            this.transformer = transformer;
        }

        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader == null || internalName == null || redefined != null || skipped(internalName)) return null;
            String name = internalName.replace('/', '.');
            try {
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                // The JVM drops exceptions thrown here and would load the untransformed class.
                System.err.println("[stand-in loader] Mixin failed to transform " + name + ":");
                t.printStackTrace();
                return new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 0 };
            }
        }

        private static boolean skipped(String name) {
            return name.startsWith("java/") || name.startsWith("javax/") || name.startsWith("jdk/") || name.startsWith("sun/")
                    || name.startsWith("com/sun/") || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")
                    || name.startsWith("com/google/") || name.startsWith("net/fabricmc/loader/impl/launch/");
        }
    }
}
