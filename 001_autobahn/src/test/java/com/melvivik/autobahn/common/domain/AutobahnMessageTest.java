package com.melvivik.autobahn.common.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AutobahnMessageTest {

    @Test
    void jsonRoundTripKeepsTheMetadataAndACompactPayload() {
        AutobahnMessage message = new AutobahnMessage("sample", "SampleCreated", "1.0", "SYSTEM", "correlation-1", StreamType.EVENT,
                ActionType.CREATE, "{ \"id\" : \"one\" }", "producer", Environment.DEV, Collections.singletonMap("color", "red"), "user");
        message.getAutobahnMetadata().setTrackingId(UUID.randomUUID());

        AutobahnMessage read = AutobahnMessage.createFromJson(message.getJson());

        assertEquals(message.getAutobahnMetadata(), read.getAutobahnMetadata());
        assertEquals("{\"id\":\"one\"}", read.getPayload());
        assertNull(AutobahnMessage.createMessageWithoutPayloadFromJson(message.getJson()).getPayload());
    }
}
