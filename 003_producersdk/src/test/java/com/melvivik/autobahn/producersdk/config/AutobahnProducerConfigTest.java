/*
 * Checks that the producer config builder keeps a valid originating system code, copies it into
 * the logger's serviceName system property and reports a fixed client version, and that it rejects
 * invalid codes.
 */
package com.melvivik.autobahn.producersdk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.sdk.auth.impl.NoOpAutobahnIdentityProvider;

import org.junit.jupiter.api.Test;

class AutobahnProducerConfigTest {

    private static AutobahnProducerConfig build(String originatingSystemCode) {
        return new AutobahnProducerConfig.Builder(Environment.DEV, originatingSystemCode, new NoOpAutobahnIdentityProvider()).build();
    }

    @Test
    void originatingSystemCodeRules() {
        AutobahnProducerConfig config = build("billing_system-2");
        assertEquals("billing_system-2", config.getOriginatingSystemCode());
        assertEquals("billing_system-2", System.getProperty("com.melvivik.autobahn.logger.serviceName"));
        assertEquals("Producer SDK version 1.0.0-SNAPSHOT", config.getClientVersion());

        // A blank code, a 31-character one and one with a space are each refused, while the
        // underscore and hyphen above pass.
        assertThrows(IllegalArgumentException.class, () -> build(" "));
        assertThrows(IllegalArgumentException.class, () -> build("a234567890123456789012345678901"));
        assertThrows(IllegalArgumentException.class, () -> build("billing system"));
    }
}
