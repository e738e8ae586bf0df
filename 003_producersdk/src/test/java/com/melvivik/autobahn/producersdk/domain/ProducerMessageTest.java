/*
 * Checks argument validation in ProducerMessage's constructors, the six-argument form without an
 * action type and the seven-argument form with one, and the limits on tags.
 */
package com.melvivik.autobahn.producersdk.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melvivik.autobahn.common.domain.ActionType;
import com.melvivik.autobahn.common.domain.StreamType;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProducerMessageTest {

    @Test
    void requiredFieldsAndLengths() {
        // Each call breaks one rule: null namespace, empty message type, null stream type, a
        // 41-character version, and "::" as the fifth argument.
        assertThrows(IllegalArgumentException.class, () -> new ProducerMessage(null, "Created", "1.0", StreamType.ACTIVITY, null, "{}"));
        assertThrows(IllegalArgumentException.class, () -> new ProducerMessage("ns", "", "1.0", StreamType.ACTIVITY, null, "{}"));
        assertThrows(IllegalArgumentException.class, () -> new ProducerMessage("ns", "Created", "1.0", null, null, "{}"));
        assertThrows(IllegalArgumentException.class, () -> new ProducerMessage("ns", "Created", "12345678901234567890123456789012345678901",
                StreamType.ACTIVITY, null, "{}"));
        assertThrows(IllegalArgumentException.class, () -> new ProducerMessage("ns", "Created", "1.0", StreamType.ACTIVITY, "::", "{}"));
    }

    @Test
    void eventsNeedAnActionType() {
        // EVENT requires an action type, while ACTIVITY accepts null and keeps it.
        assertThrows(IllegalArgumentException.class, () -> new ProducerMessage("ns", "Created", "1.0", StreamType.EVENT, null, null, "{}"));
        assertNull(new ProducerMessage("ns", "Created", "1.0", StreamType.ACTIVITY, null, null, "{}").getActionType());
        assertEquals(ActionType.DELETE, new ProducerMessage("ns", "Created", "1.0", StreamType.EVENT, null, ActionType.DELETE, "{}").getActionType());
    }

    @Test
    void tagsAreLimitedAndAFailedSetLeavesNone() {
        ProducerMessage message = new ProducerMessage("ns", "Created", "1.0", StreamType.ACTIVITY, null, "{}");
        Map<String, String> tags = new HashMap<>();
        for (int i = 0; i < 10; i++) {
            tags.put("key" + i, "value");
        }
        message.setTags(tags);
        assertEquals(10, message.getTags().size());
        // Ten tags are the limit: the eleventh, added with addTag, is refused.
        assertThrows(IllegalArgumentException.class, () -> message.addTag("key10", "value"));

        // The same map is reused with one blank value; setTags then throws and leaves the message
        // with no tags at all, not the ten it held before.
        tags.put("key0", " ");
        assertThrows(IllegalArgumentException.class, () -> message.setTags(tags));
        assertNull(message.getTags());
    }
}
