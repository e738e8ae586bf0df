/*
 * Makes one identity provider from the credentials and shares it between an operational producer
 * and consumer in DEV. It publishes one message with publishSync and two with publishBulkSync,
 * printing each tracking id. It then lets a logging listener run on the queue for five seconds
 * before stopping listeners, shutting the producer down and exiting.
 */
package com.melvivik.autobahn.example;

import com.melvivik.autobahn.common.domain.ActionType;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.OperationalType;
import com.melvivik.autobahn.common.domain.StreamType;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.consumersdk.sample.LoggingAutobahnReceiver;
import com.melvivik.autobahn.consumersdk.worker.AutobahnConsumer;
import com.melvivik.autobahn.consumersdk.worker.AutobahnConsumerFactory;
import com.melvivik.autobahn.producersdk.AutobahnProducer;
import com.melvivik.autobahn.producersdk.config.AutobahnProducerConfig;
import com.melvivik.autobahn.producersdk.domain.AutobahnPublishResult;
import com.melvivik.autobahn.producersdk.domain.ProducerMessage;
import com.melvivik.autobahn.producersdk.impl.AutobahnProducerFactory;

import java.util.Arrays;

/**
 * A caller's part: publish three messages, then listen to the queue they are routed to.
 * Arguments: queue URL, user name, password.
 */
public class ExampleProgram {

    public static void main(String[] args) throws Exception {
        // Fewer than three arguments fail here with ArrayIndexOutOfBoundsException.
        PiAutobahnIdentityProvider identityProvider = new PiAutobahnIdentityProvider(args[1], args[2], Environment.DEV);

        AutobahnProducerConfig config = new AutobahnProducerConfig.Builder(Environment.DEV, "example-system", identityProvider).build();
        AutobahnProducer producer = AutobahnProducerFactory.getInstance(OperationalType.OPERATIONAL, config);
        System.out.println("publishSync tracking id: " + producer.publishSync(message("{\"id\":\"first\"}")));
        // Both messages go in one call, and each result holds its own tracking id.
        for (AutobahnPublishResult result : producer.publishBulkSync(Arrays.asList(message("{\"id\":\"second\"}"), message("{\"id\":\"third\",\"count\":3}")))) {
            System.out.println("publishBulkSync tracking id: " + result.getTrackingId());
        }

        AutobahnConsumer consumer = AutobahnConsumerFactory.getInstance(OperationalType.OPERATIONAL, Environment.DEV, identityProvider);
        consumer.startNewListener("example-listener", args[0], new LoggingAutobahnReceiver(), 500L);
        // Only messages picked up within these five seconds are logged; the listener is then
        // stopped.
        Thread.sleep(5000L);
        consumer.stopAllListeners();
        producer.shutdown();
        // System.exit ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }

    private static ProducerMessage message(String payload) {
        return new ProducerMessage("sample", "SampleCreated", "1.0", StreamType.EVENT, null, ActionType.CREATE, payload);
    }
}
