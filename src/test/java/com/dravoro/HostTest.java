package com.dravoro;

import net.fabricmc.loader.impl.launch.StandInHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the tests that start the host fresh before each test and stop it after.
 */
public abstract class HostTest {
    protected StandInHost host;

    @BeforeEach
    void startHost() {
        host = HostTestSupport.startFresh(false);
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }
}
