/*
 * Runs the non-operational consumer in DEV with a no-op identity provider. A queue name that is
 * not a readable file is expected to yield generated messages, and a JSON file's messages are
 * expected to be replayed in a loop. Each test waits for more than three deliveries, then stops
 * the listener.
 */
package com.melvivik.autobahn.consumersdk.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.OperationalType;
import com.melvivik.autobahn.common.domain.StreamType;
import com.melvivik.autobahn.common.sdk.auth.impl.NoOpAutobahnIdentityProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoOpConsumerTest {

    private final RecordingReceiver receiver = new RecordingReceiver();

    private static AutobahnConsumer consumer() throws Exception {
        return new AutobahnConsumer(OperationalType.NON_OPERATIONAL, Environment.DEV, new NoOpAutobahnIdentityProvider());
    }

    @Test
    void randomMessagesReachTheReceiverUntilTheListenerStops() throws Exception {
        AutobahnConsumer consumer = consumer();
        consumer.startNewListener("noop-random", "no-such-queue-file", receiver, 10L);
        // Names must be unique among running listeners: reusing one is refused even with a
        // different queue.
        assertThrows(IllegalArgumentException.class, () -> consumer.startNewListener("noop-random", "other", receiver, 10L));

        // waitFor gives up quietly after about ten seconds; too few deliveries then fail the
        // assertions below.
        RecordingReceiver.waitFor(() -> receiver.received.size() > 3);
        assertTrue(consumer.isListening("noop-random"));
        consumer.stopListener("noop-random");

        assertFalse(consumer.isListening("noop-random"));
        assertEquals("namespace-here", receiver.received.get(0).getAutobahnMetadata().getNamespace());
        // At the 10 ms interval a running listener would add about ten messages during the 100 ms
        // pause, so an unchanged count shows delivery ended when stopListener returned.
        int afterStop = receiver.received.size();
        Thread.sleep(100);
        assertEquals(afterStop, receiver.received.size());
    }

    @Test
    void mockMessagesFromAFileAreHandedOutInTurn(@TempDir Path folder) throws Exception {
        AutobahnMessage first = new AutobahnMessage("sample", "SampleCreated", "1.0", "SYSTEM", "c-1", StreamType.ACTIVITY, "{\"n\":1}", "test", Environment.DEV);
        AutobahnMessage second = new AutobahnMessage("sample", "SampleCreated", "1.0", "SYSTEM", "c-2", StreamType.ACTIVITY, "{\"n\":2}", "test", Environment.DEV);
        // Set before getJson so the JSON written to the file carries these ids.
        first.getAutobahnMetadata().setTrackingId(UUID.randomUUID());
        second.getAutobahnMetadata().setTrackingId(UUID.randomUUID());
        Path file = folder.resolve("messages.json");
        Files.write(file, ("[" + first.getJson() + "," + second.getJson() + "]").getBytes(StandardCharsets.UTF_8));
        AutobahnConsumer consumer = consumer();

        consumer.startNewListener("noop-file", file.toString(), receiver, 10L);
        // More than three deliveries from a two-message file forces a wrap-around, which the third
        // assertion checks: after first and second comes first again.
        RecordingReceiver.waitFor(() -> receiver.received.size() > 3);
        consumer.stopListener("noop-file");

        assertEquals(first, receiver.received.get(0));
        assertEquals(second, receiver.received.get(1));
        assertEquals(first, receiver.received.get(2));
    }
}
