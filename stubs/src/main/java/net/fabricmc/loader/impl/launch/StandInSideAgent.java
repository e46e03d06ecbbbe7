/*
 * Stand-in loader (no Fabric Loader class of this name): tells Mixin which side runs, so sided
 * mixins apply ("CLIENT" unless -Ddravoro.host.dedicated=true).
 */
package net.fabricmc.loader.impl.launch;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

public class StandInSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    public StandInSideAgent() {
    }

    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return MixinAgent.isDedicated() ? "SERVER" : "CLIENT";
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }
}
