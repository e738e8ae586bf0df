/*
 * Builds a status from message metadata, attaches first an error history and then a success
 * history, and checks the JSON that StatusPublishRequest produces for each. The JSON is parsed
 * with Gson so that fields can be checked one by one.
 */
package com.melvivik.autobahn.common.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvivik.autobahn.common.domain.aurora.Status;
import com.melvivik.autobahn.core.domain.StatusPublishRequest;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class StatusBuilderTest {

    @Test
    void statusCarriesTheMetadataAndAnErrorHistoryWithBothErrorAttributes() {
        AutobahnMetadata metadata = new AutobahnMetadata("sample", "SampleCreated", "1.0", "SYSTEM", "correlation-1",
                ActionType.UPDATE, StreamType.EVENT, "producer", Environment.DEV);
        UUID trackingId = UUID.randomUUID();
        metadata.setTrackingId(trackingId);

        // The status takes the tracking id, action type, stream type and environment from the
        // metadata. Each is expected in the JSON as plain text, with the tracking id as its UUID
        // string.
        Status status = StatusBuilder.createStatusFromMetadata(metadata);
        status.setStatusHistories(StatusBuilder.createStatusHistoryListForError(StatusAction.PRODUCER, "2.0", "error-1", "boom"));
        JsonObject json = JsonParser.parseString(new StatusPublishRequest(status).getJson()).getAsJsonObject();

        assertEquals(trackingId.toString(), json.get("trackingId").getAsString());
        assertEquals("UPDATE", json.get("actionType").getAsString());
        assertEquals("EVENT", json.get("streamType").getAsString());
        assertEquals("DEV", json.get("environment").getAsString());
        JsonObject history = json.getAsJsonArray("statusHistories").get(0).getAsJsonObject();
        // The producer action is expected to be written as its display text, not as its enum name.
        assertEquals("Producer SDK", history.get("action").getAsString());
        assertEquals("ERROR", history.get("statusResult").getAsString());
        assertEquals("2.0", history.get("version").getAsString());
        // The error attributes are expected in a fixed order, error id first and exception message
        // second, so the whole array is compared as text.
        assertEquals("[{\"attributeKey\":\"ERRORID\",\"attributeValue\":\"error-1\"},{\"attributeKey\":\"EXCEPTIONMESSAGE\",\"attributeValue\":\"boom\"}]",
                history.get("statusAttributes").toString());

        status.setStatusHistories(StatusBuilder.createStatusHistoryListForSuccess(StatusAction.CONSUMER, "2.0"));
        JsonObject success = JsonParser.parseString(new StatusPublishRequest(status).getJson()).getAsJsonObject();
        assertEquals("SUCCESS", success.getAsJsonArray("statusHistories").get(0).getAsJsonObject().get("statusResult").getAsString());
        // A success history carries no attributes, and the key is expected to be left out of the
        // JSON entirely rather than written as null or empty.
        assertFalse(success.getAsJsonArray("statusHistories").get(0).getAsJsonObject().has("statusAttributes"));
    }
}
