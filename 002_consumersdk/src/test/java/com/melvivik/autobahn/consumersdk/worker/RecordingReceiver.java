/*
 * Records every message handed to it, including those it then refuses or throws on, and every
 * exception reported to it, for the consumer tests to inspect.
 */
package com.melvivik.autobahn.consumersdk.worker;

import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.consumersdk.AutobahnReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records what it is handed. A payload of {"answer":"false"} is refused and {"answer":"throw"}
 * throws; anything else is accepted.
 */
class RecordingReceiver implements AutobahnReceiver {

    /**
     * Copy-on-write so the test thread can read while listener threads append.
     */
    final List<AutobahnMessage> received = new CopyOnWriteArrayList<>();
    final List<Throwable> exceptions = new CopyOnWriteArrayList<>();

    @Override
    public boolean messageReceived(String threadId, String queue, AutobahnMessage autobahnMessage) {
        received.add(autobahnMessage);
        if (autobahnMessage.getPayload().contains("\"throw\"")) {
            throw new IllegalStateException("receiver failed");
        }
        return !autobahnMessage.getPayload().contains("\"false\"");
    }

    @Override
    public void handleException(String threadId, String queueName, Throwable e) {
        exceptions.add(e);
    }

    long count(AutobahnMessage message) {
        // Matches by tracking id, so redelivered copies each count; the argument must have a
        // tracking id.
        return received.stream().filter(m -> message.getAutobahnMetadata().getTrackingId().equals(m.getAutobahnMetadata().getTrackingId())).count();
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 polls, 100 ms apart, about ten seconds in all; returns without failing if
        // the condition never holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
