/*
 * Runs the consumer against a real queue from the shared services. One test sends six bodies, then
 * listens, stops and checks what the receiver saw, which status records were written and which
 * messages stay on the queue. The bodies include an SNS-style notification that wraps a message,
 * unreadable text, one meant to be refused, one meant to fail, and one without a tracking id. The
 * other test starts a listener with a wrong password, expects it to stop by itself, and checks
 * that the sample receiver takes an exception without a message.
 */
package com.melvivik.autobahn.consumersdk.worker;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.google.gson.JsonObject;
import com.melvivik.autobahn.common.domain.ActionType;
import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.OperationalType;
import com.melvivik.autobahn.common.domain.StreamType;
import com.melvivik.autobahn.common.exception.InitializationException;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.consumersdk.sample.LoggingAutobahnReceiver;
import com.melvivik.autobahn.core.publisher.CoreConfig;
import com.melvivik.autobahn.stubs.StandInServices;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AutobahnConsumerTest {

    private static AutobahnMessage message(String payload) {
        // Each message gets a fresh random tracking id, which its status lines are later matched
        // on; the correlation id is left null.
        AutobahnMessage message = new AutobahnMessage("sample", "SampleCreated", "1.0", "SYSTEM", null, StreamType.EVENT, ActionType.CREATE,
                payload, "test", Environment.DEV);
        message.getAutobahnMetadata().setTrackingId(UUID.randomUUID());
        return message;
    }

    private static String status(StandInServices services, AutobahnMessage message) throws IOException {
        // Joins every status line that holds the message's tracking id, so a message reported more
        // than once yields several lines.
        return Files.readAllLines(new File(services.getOutputFolder(), "devuse1-ab-kinesis-status.log").toPath()).stream()
                .filter(line -> line.contains(message.getAutobahnMetadata().getTrackingId().toString())).collect(Collectors.joining("\n"));
    }

    @Test
    void operationalListenerHandsOnDeletesAndReportsEachMessage() throws Exception {
        StandInServices services = StandInServices.shared(new File(".."));
        PiAutobahnIdentityProvider provider = new PiAutobahnIdentityProvider("sample-user", "sample-password", Environment.DEV);
        // InitializationException is expected for STG with a DEV provider, and again for
        // NON_OPERATIONAL right after the OPERATIONAL consumer was created.
        assertThrows(InitializationException.class, () -> AutobahnConsumerFactory.getInstance(OperationalType.OPERATIONAL, Environment.STG, provider));
        AutobahnConsumer consumer = AutobahnConsumerFactory.getInstance(OperationalType.OPERATIONAL, Environment.DEV, provider);
        assertThrows(InitializationException.class, () -> AutobahnConsumerFactory.getInstance(OperationalType.NON_OPERATIONAL, Environment.DEV, provider));

        String queueUrl = services.queueUrl("sample-queue");
        // This SQS client uses fixed keys in us-east-1, separate from the provider, and serves
        // only to seed and inspect the queue.
        AmazonSQS sqs = AmazonSQSClientBuilder.standard().withRegion(Regions.US_EAST_1)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test"))).build();
        AutobahnMessage accepted = message("{\"answer\":\"true\"}");
        AutobahnMessage wrapped = message("{\"answer\":\"wrapped\"}");
        AutobahnMessage refused = message("{\"answer\":\"false\"}");
        AutobahnMessage failing = message("{\"answer\":\"throw\"}");
        AutobahnMessage untracked = message("{\"answer\":\"untracked\"}");
        // The tracking id is cleared before the message's JSON is built, so this body reaches the
        // listener with none, and no status line can be matched for it.
        untracked.getAutobahnMetadata().setTrackingId(null);
        // The wrapped message travels as the Message string of a Notification object. The listener
        // is expected to unwrap it, since the receiver later holds a message equal to wrapped.
        JsonObject notification = new JsonObject();
        notification.addProperty("Type", "Notification");
        notification.addProperty("Message", wrapped.getJson());
        // Sent in this order. The third body is not JSON, and it is not among the messages left on
        // the queue at the end.
        for (String body : new String[] {accepted.getJson(), notification.toString(), "{not json", refused.getJson(), failing.getJson(), untracked.getJson()}) {
            sqs.sendMessage(queueUrl, body);
        }
        RecordingReceiver receiver = new RecordingReceiver();

        // The name operational is the handle that isListening and stopListener use below.
        consumer.startNewListener("operational", queueUrl, receiver, 100L);
        // Waits until the refused message has been handed over more than once, which shows that it
        // stayed on the queue and came back.
        RecordingReceiver.waitFor(() -> receiver.count(refused) > 1);
        assertTrue(consumer.isListening("operational"));
        consumer.stopListener("operational");
        assertFalse(consumer.isListening("operational"));

        assertEquals(1, receiver.count(accepted));
        assertEquals(1, receiver.count(wrapped));
        assertTrue(receiver.count(refused) > 1);
        assertEquals(1, receiver.received.stream().filter(m -> m.getPayload().contains("untracked")).count());
        assertTrue(receiver.received.contains(wrapped));
        // The first exception the receiver recorded is expected to be an IllegalStateException.
        assertInstanceOf(IllegalStateException.class, receiver.exceptions.get(0));
        assertTrue(status(services, accepted).contains("\"action\":\"Consumer SDK\",\"statusResult\":\"SUCCESS\""));
        assertTrue(status(services, wrapped).contains("SUCCESS"));
        // A refused message is reported with a warning text instead of a SUCCESS result, and a
        // failing one with an ERROR result.
        assertTrue(status(services, refused).contains("Warning: Message was not processed by Consumer SDK"));
        assertTrue(status(services, failing).contains("\"statusResult\":\"ERROR\""));

        // Waits 2.5 seconds so that undeleted messages can be received again; one request then
        // reads at most ten of them.
        Thread.sleep(2500L);
        List<Message> left = sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10)).getMessages();
        // Exactly two remain, the refused and the failing message; every other body, including the
        // unreadable text, was deleted.
        assertEquals(2, left.size());
        assertTrue(left.stream().allMatch(m -> m.getBody().equals(refused.getJson()) || m.getBody().equals(failing.getJson())));
    }

    @Test
    void aRefusedListenerStopsAndTheSampleReceiverTakesAnExceptionWithoutAMessage() throws Exception {
        StandInServices services = StandInServices.shared(new File(".."));
        // CoreConfig is built with a working provider, while the listener gets its own provider
        // with a wrong password.
        CoreConfig.buildConfig(new PiAutobahnIdentityProvider("sample-user", "sample-password", Environment.DEV));
        AutobahnListenerThread listener = new AutobahnListenerThread(Environment.DEV, "refused", services.queueUrl("sample-queue"),
                new RecordingReceiver(), 100L, new PiAutobahnIdentityProvider("sample-user", "wrong", Environment.DEV));

        listener.start();
        // join waits at most ten seconds. The listener is expected to have stopped running by then
        // because its login is refused.
        listener.join(10000L);

        assertFalse(listener.isRunning());
        // The sample receiver must accept an exception with a queue name and no message without
        // throwing.
        assertDoesNotThrow(() -> new LoggingAutobahnReceiver().handleException("refused", "sample-queue", new NullPointerException()));
    }
}
