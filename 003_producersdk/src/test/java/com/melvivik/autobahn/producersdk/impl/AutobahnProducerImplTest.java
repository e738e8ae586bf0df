/*
 * Publishes through the operational producer against the services started by
 * StandInServices.shared and reads back the log files they append, one record per line. A
 * published message must be on the main stream, and each attempt, published or not, gets a
 * status-stream line. One producer, built once and shut down at the end, serves every test.
 */
package com.melvivik.autobahn.producersdk.impl;

import static com.melvivik.autobahn.producersdk.impl.NoOpAutobahnProducerTest.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.OperationalType;
import com.melvivik.autobahn.common.exception.PublishException;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.core.publisher.CoreConfig;
import com.melvivik.autobahn.producersdk.AutobahnProducer;
import com.melvivik.autobahn.producersdk.config.AutobahnProducerConfig;
import com.melvivik.autobahn.producersdk.domain.AutobahnPublishResult;
import com.melvivik.autobahn.stubs.StandInServices;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutobahnProducerImplTest {

    private static StandInServices services;
    private static AutobahnProducer producer;

    @BeforeAll
    static void producer() throws Exception {
        // Must come before the producer is built, as shared sets the system properties that point
        // the SDK at these services; ".." has to be the folder holding stubs/sample.
        services = StandInServices.shared(new File(".."));
        // CoreConfig is JVM-wide; clearing it keeps settings from other test classes out of this
        // producer.
        CoreConfig.clearConfig();
        // These must equal user and password in the sample properties, which the token endpoint
        // compares before issuing a token.
        PiAutobahnIdentityProvider provider = new PiAutobahnIdentityProvider("sample-user", "sample-password", Environment.DEV);
        producer = AutobahnProducerFactory.getInstance(OperationalType.OPERATIONAL,
                new AutobahnProducerConfig.Builder(Environment.DEV, "test-system", provider).build());
    }

    @AfterAll
    static void shutdown() {
        producer.shutdown();
        CoreConfig.clearConfig();
    }

    private static String line(String stream, UUID trackingId) throws IOException {
        // First line of <stream>.log that mentions the tracking id, or "" if none; a missing log
        // file throws instead.
        return Files.readAllLines(new File(services.getOutputFolder(), stream + ".log").toPath()).stream()
                .filter(line -> line.contains(trackingId.toString())).findFirst().orElse("");
    }

    @Test
    void publishSyncPutsTheRecordOnTheMainStreamAndASuccessStatus() throws Exception {
        producer.preCacheSchema("sample", "SampleCreated", "1.0");

        UUID trackingId = producer.publishSync(message("{\"id\":\"one\"}"));

        // The payload is embedded as a JSON object, not as a quoted string.
        assertTrue(line("aws.dev.kinesis.main", trackingId).contains("\"payload\":{\"id\":\"one\"}"));
        String status = line("devuse1-ab-kinesis-status", trackingId);
        assertTrue(status.contains("\"action\":\"Producer SDK\",\"statusResult\":\"SUCCESS\""), status);
        assertTrue(status.contains("\"systemUsername\":\"SAMPLE-SYSTEM\""), status);
    }

    @Test
    void aMessageThatBreaksItsSchemaIsNotPublishedAndGetsAnErrorStatus() throws Exception {
        // An id of 5 instead of a string fails the sample schema; the exception still carries the
        // tracking id used for its status line.
        PublishException rejected = assertThrows(PublishException.class, () -> producer.publishSync(message("{\"id\":5}")));

        assertNotNull(rejected.getTrackingId());
        // "" means no main-stream line mentions the id, so nothing was published.
        assertEquals("", line("aws.dev.kinesis.main", rejected.getTrackingId()));
        String status = line("devuse1-ab-kinesis-status", rejected.getTrackingId());
        assertTrue(status.contains("\"statusResult\":\"ERROR\""), status);
        assertTrue(status.contains("Schema validation failed"), status);
    }

    @Test
    void publishBulkSyncGivesOneResultPerMessage() throws Exception {
        List<AutobahnPublishResult> results = producer.publishBulkSync(Arrays.asList(
                message("{\"id\":\"two\"}"), message("{\"count\":2}"), message("{\"id\":\"three\",\"count\":3}")));

        // The middle message lacks id and fails validation; bulk publishing reports it in its
        // result instead of throwing, giving 3 results with 2 published.
        assertEquals(3, results.size());
        assertEquals(2, results.stream().filter(AutobahnPublishResult::isPublished).count());
        AutobahnPublishResult rejected = results.stream().filter(result -> !result.isPublished()).findFirst().get();
        assertInstanceOf(PublishException.class, rejected.getException());
        assertEquals("{\"count\":2}", rejected.getMessage().getPayload());
        for (AutobahnPublishResult published : results) {
            if (published.isPublished()) {
                assertFalse(line("aws.dev.kinesis.main", published.getTrackingId()).isEmpty());
                assertTrue(line("devuse1-ab-kinesis-status", published.getTrackingId()).contains("SUCCESS"));
            }
        }
    }
}
