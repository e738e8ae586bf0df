/*
 * Checks the three lookups of SchemaRegistryConnector: all schemas of an environment, all versions
 * of one message type, and one exact version. A helper builds each connector from the
 * baseSchemaUrl and httpProtocol system properties and the identity provider it is given. This
 * lets the same calls be tried with a working provider and with MockPiAutobahnIdentityProvider.
 */
package com.melvivik.autobahn.common.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.Schema;
import com.melvivik.autobahn.common.domain.StreamType;
import com.melvivik.autobahn.common.sdk.auth.impl.MockPiAutobahnIdentityProvider;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.common.service.ServiceConfig;
import com.melvivik.autobahn.stubs.StandInServices;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SchemaRegistryConnectorTest {

    @BeforeAll
    static void services() throws Exception {
        // Runs once before all tests in the class, so every test works against the same services.
        StandInServices.shared(new File(".."));
    }

    private static SchemaRegistryConnector connector(PiAutobahnIdentityProvider provider) {
        // Both values are read from system properties each time a connector is built, so the
        // properties must be set before this helper runs.
        ServiceConfig config = new ServiceConfig(System.getProperty("baseSchemaUrl"), System.getProperty("httpProtocol"));
        config.setAutobahnIdentityProvider(provider);
        return new SchemaRegistryConnector(config);
    }

    @Test
    void readsAllSchemasAllVersionsAndOneVersion() throws Exception {
        SchemaRegistryConnector connector = connector(new PiAutobahnIdentityProvider("sample-user", "sample-password", Environment.DEV));

        List<Schema> all = connector.getAllSchemasByEnvironment("dev");
        List<Schema> versions = connector.getAllVersionsOfSchema("dev", "sample", "SampleCreated");
        Schema one = connector.getSchema("dev", "sample", "SampleCreated", "1.0");

        assertEquals(1, all.size());
        assertEquals("SampleCreated", versions.get(0).getMessageTypeCode());
        assertEquals("1.0", one.getVersion());
        assertEquals(StreamType.EVENT, one.getStreamType());
        // The cast expects the schema definition as a generic map of the parsed JSON schema, so
        // its top-level type is read by key.
        assertEquals("object", ((Map<?, ?>) one.getSchemaDefinition()).get("type"));
    }

    @Test
    void anErrorAnswerGivesAnEmptyListOrNull() throws Exception {
        SchemaRegistryConnector connector = connector(new PiAutobahnIdentityProvider("sample-user", "sample-password", Environment.DEV));
        // Version 9.9 is not registered, and the connector is expected to return null rather than
        // throw.
        assertNull(connector.getSchema("dev", "sample", "SampleCreated", "9.9"));

        // The connector named unauthorised uses MockPiAutobahnIdentityProvider. Both list lookups
        // are then expected to return empty lists, not throw.
        SchemaRegistryConnector unauthorised = connector(new MockPiAutobahnIdentityProvider("sample-user", "sample-password", Environment.DEV));
        assertTrue(unauthorised.getAllSchemasByEnvironment("dev").isEmpty());
        assertTrue(unauthorised.getAllVersionsOfSchema("dev", "sample", "SampleCreated").isEmpty());
    }
}
