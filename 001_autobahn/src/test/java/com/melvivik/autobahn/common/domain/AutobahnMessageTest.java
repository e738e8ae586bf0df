/*
 * Checks three ways AutobahnMessage and its metadata are read back: a JSON round trip, plain Java
 * serialization, and Jackson reading metadata whose actionType field comes before stream.
 */
package com.melvivik.autobahn.common.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AutobahnMessageTest {

    @Test
    void jsonRoundTripKeepsTheMetadataAndACompactPayload() {
        AutobahnMessage message = new AutobahnMessage("sample", "SampleCreated", "1.0", "SYSTEM", "correlation-1", StreamType.EVENT,
                ActionType.CREATE, "{ \"id\" : \"one\" }", "producer", Environment.DEV, Collections.singletonMap("color", "red"), "user");
        // The tracking id is set by hand so that the metadata compared after the round trip
        // includes it.
        message.getAutobahnMetadata().setTrackingId(UUID.randomUUID());

        AutobahnMessage read = AutobahnMessage.createFromJson(message.getJson());

        assertEquals(message.getAutobahnMetadata(), read.getAutobahnMetadata());
        // The payload was written with spaces, as { "id" : "one" }, and is expected back compacted
        // to {"id":"one"}.
        assertEquals("{\"id\":\"one\"}", read.getPayload());
        // The payload-less reader takes the same JSON but is expected to leave the payload null.
        assertNull(AutobahnMessage.createMessageWithoutPayloadFromJson(message.getJson()).getPayload());
    }

    @Test
    void aMessageSurvivesJavaSerialization() throws Exception {
        AutobahnMessage message = new AutobahnMessage("sample", "SampleCreated", "1.0", "SYSTEM", "correlation-1", StreamType.ACTIVITY,
                "{\"id\":\"one\"}", "producer", Environment.DEV);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        }

        AutobahnMessage read = (AutobahnMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // Comparing the getJson output of both objects checks every serialized field at once
        // instead of one field at a time.
        assertEquals(message.getJson(), read.getJson());
    }

    @Test
    void metadataReadsWithTheActionTypeBeforeTheStream() throws Exception {
        // Field order matters here: actionType appears before stream, and the read must still keep
        // CREATE.
        AutobahnMetadata metadata = new ObjectMapper().readValue("{\"actionType\":\"CREATE\",\"stream\":\"EVENT\"}", AutobahnMetadata.class);

        assertEquals(ActionType.CREATE, metadata.getActionType());
    }
}
