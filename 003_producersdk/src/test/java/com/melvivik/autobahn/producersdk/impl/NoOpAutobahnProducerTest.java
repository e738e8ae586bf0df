/*
 * Checks the non-operational producer under the validation mode chosen by the validation.type
 * system property: unset (no validation), local against schema files in the folder named by
 * schema.folder, and remote against the registry of the shared local services. Each test sets the
 * properties before building its producer, and they are cleared afterwards since system properties
 * are JVM-wide.
 */
package com.melvivik.autobahn.producersdk.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvivik.autobahn.common.domain.ActionType;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.OperationalType;
import com.melvivik.autobahn.common.domain.StreamType;
import com.melvivik.autobahn.common.exception.PublishException;
import com.melvivik.autobahn.common.exception.SchemaNotFoundException;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.common.sdk.auth.impl.NoOpAutobahnIdentityProvider;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.producersdk.AutobahnProducer;
import com.melvivik.autobahn.producersdk.config.AutobahnProducerConfig;
import com.melvivik.autobahn.producersdk.domain.AutobahnPublishResult;
import com.melvivik.autobahn.producersdk.domain.ProducerMessage;
import com.melvivik.autobahn.stubs.StandInServices;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoOpAutobahnProducerTest {

    /**
     * Static and package-visible so AutobahnProducerImplTest can import the same EVENT/CREATE
     * sample message.
     */
    static ProducerMessage message(String payload) {
        return new ProducerMessage("sample", "SampleCreated", "1.0", StreamType.EVENT, null, ActionType.CREATE, payload);
    }

    private static AutobahnProducer producer(AutobahnIdentityProvider provider) throws Exception {
        return AutobahnProducerFactory.getInstance(OperationalType.NON_OPERATIONAL,
                new AutobahnProducerConfig.Builder(Environment.DEV, "test-system", provider).build());
    }

    @AfterEach
    void clearValidation() {
        // Left set, a property would switch validation for whichever test runs next, and test
        // order is not to be relied on.
        System.clearProperty("validation.type");
        System.clearProperty("schema.folder");
    }

    @Test
    void publishesWithoutValidation() throws Exception {
        AutobahnProducer producer = producer(new NoOpAutobahnIdentityProvider());

        // Without validation even a non-JSON payload is published and gets a tracking id.
        assertNotNull(producer.publishSync(message("not even json")));
        List<AutobahnPublishResult> results = producer.publishBulkSync(Arrays.asList(message("{}"), message("[]")));
        assertEquals(2, results.size());
        assertTrue(results.get(0).isPublished() && results.get(1).isPublished());
        // Asynchronous publishing is not offered by this producer.
        assertThrows(UnsupportedOperationException.class, () -> producer.publishASync(message("{}")));
    }

    @Test
    void localValidationChecksEachMessageAgainstTheSchemaFolder(@TempDir Path folder) throws Exception {
        // Named namespace_messageType_version.json; the schema only requires an id member.
        Files.write(folder.resolve("sample_SampleCreated_1.0.json"),
                "{\"type\":\"object\",\"required\":[\"id\"]}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("validation.type", "local");
        System.setProperty("schema.folder", folder.toString());
        AutobahnProducer producer = producer(new NoOpAutobahnIdentityProvider());

        assertNotNull(producer.publishSync(message("{\"id\":\"one\"}")));
        assertThrows(PublishException.class, () -> producer.publishSync(message("{\"name\":\"no id\"}")));
        // A message type with no schema file raises SchemaNotFoundException, so a missing schema
        // is told apart from a payload that breaks one.
        assertThrows(SchemaNotFoundException.class, () -> producer.publishSync(
                new ProducerMessage("sample", "Unknown", "1.0", StreamType.ACTIVITY, null, "{}")));

        // In bulk, {} lacks id; its failure lands in its result with a tracking id instead of
        // being thrown, and the valid message still publishes.
        List<AutobahnPublishResult> results = producer.publishBulkSync(Arrays.asList(message("{\"id\":\"one\"}"), message("{}")));
        assertTrue(results.get(0).isPublished());
        assertInstanceOf(PublishException.class, results.get(1).getException());
        assertNotNull(results.get(1).getTrackingId());
    }

    @Test
    void remoteValidationLoadsTheSchemasOfTheEnvironmentFromTheRegistry() throws Exception {
        // Called for its side effect: it sets system properties such as baseSchemaUrl that point
        // schema lookups at the local registry.
        StandInServices.shared(new File(".."));
        System.setProperty("validation.type", "remote");
        // The Pi provider with the credentials the local token service accepts.
        AutobahnProducer producer = producer(new PiAutobahnIdentityProvider("sample-user", "sample-password", Environment.DEV));

        assertNotNull(producer.publishSync(message("{\"id\":\"one\",\"count\":1}")));
        // A string count breaks the registry's sample schema, while the integer count above
        // passes.
        assertThrows(PublishException.class, () -> producer.publishSync(message("{\"id\":\"one\",\"count\":\"many\"}")));
    }
}
