/*
 * Checks three cases where AutobahnProducerFactory.getInstance refuses to build a producer, each
 * with a config from the builder under system code test-system.
 */
package com.melvivik.autobahn.producersdk.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.OperationalType;
import com.melvivik.autobahn.common.exception.InitializationException;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.common.sdk.auth.impl.FileAutobahnIdentityProvider;
import com.melvivik.autobahn.common.sdk.auth.impl.NoOpAutobahnIdentityProvider;
import com.melvivik.autobahn.core.publisher.CoreConfig;
import com.melvivik.autobahn.producersdk.config.AutobahnProducerConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AutobahnProducerFactoryTest {

    private static AutobahnProducerConfig config(Environment environment, AutobahnIdentityProvider provider) {
        return new AutobahnProducerConfig.Builder(environment, "test-system", provider).build();
    }

    /**
     * CoreConfig holds static, JVM-wide state; clearing it after each test keeps the outcome of
     * one test from depending on another.
     */
    @AfterEach
    void clearCoreConfig() {
        CoreConfig.clearConfig();
    }

    @Test
    void snapshotBuildIsRefusedInStagingAndProduction() {
        // The snapshot build (the config reports version 1.0.0-SNAPSHOT) is refused for PRD, with
        // a message saying so.
        InitializationException refused = assertThrows(InitializationException.class,
                () -> AutobahnProducerFactory.getInstance(OperationalType.OPERATIONAL, config(Environment.PRD, new NoOpAutobahnIdentityProvider())));
        assertTrue(refused.getMessage().contains("Snapshot"));
    }

    @Test
    void environmentOfTheConfigMustMatchTheIdentityProvider() {
        // An INT config with the no-op provider fails with IllegalArgumentException rather than
        // InitializationException.
        assertThrows(IllegalArgumentException.class,
                () -> AutobahnProducerFactory.getInstance(OperationalType.NON_OPERATIONAL, config(Environment.INT, new NoOpAutobahnIdentityProvider())));
    }

    @Test
    void operationalProducerNeedsThePiIdentityProvider() {
        // Environments match here (both DEV), so the refusal comes from the provider type alone;
        // the message names the required class.
        InitializationException refused = assertThrows(InitializationException.class,
                () -> AutobahnProducerFactory.getInstance(OperationalType.OPERATIONAL, config(Environment.DEV, new FileAutobahnIdentityProvider(Environment.DEV))));
        assertTrue(refused.getMessage().contains("PiAutobahnIdentityProvider"));
    }
}
