/*
 * Checks two paths through CoreConfig: schedulers that load the admin stream list into shared
 * static config, and AutobahnStatusPublisher putting a status record on the status stream.
 * CoreConfig and KinesisConfig are static and shared by all tests, so each test clears and
 * rebuilds CoreConfig first, and the status test clears it again at the end. Published records are
 * read back from a log file in the output folder of the shared services.
 */
package com.melvivik.autobahn.core.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvivik.autobahn.common.domain.AutobahnMetadata;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.StatusAction;
import com.melvivik.autobahn.common.domain.StatusResult;
import com.melvivik.autobahn.common.domain.StreamType;
import com.melvivik.autobahn.common.sdk.auth.impl.AutobahnAWSCredentialsProvider;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.core.domain.StatusPublishResponse;
import com.melvivik.autobahn.core.publisher.kinesis.KinesisConfig;
import com.melvivik.autobahn.core.publisher.kinesis.Stream;
import com.melvivik.autobahn.core.publisher.kinesis.scheduler.KinesisScheduler;
import com.melvivik.autobahn.core.publisher.kinesis.scheduler.KinesisSchedulerBean;
import com.melvivik.autobahn.core.publisher.kinesis.scheduler.KinesisSchedulerConfiguration;
import com.melvivik.autobahn.stubs.StandInServices;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class StreamsAndStatusTest {

    private static StandInServices services;

    @BeforeAll
    static void services() throws Exception {
        // Kept in a field so that the status test can find the output folder.
        services = StandInServices.shared(new File(".."));
    }

    private static PiAutobahnIdentityProvider provider(Environment environment) {
        return new PiAutobahnIdentityProvider("sample-user", "sample-password", environment);
    }

    /**
     * Expects exactly the two admin streams in order, main first and backup second, with the
     * backup at priority 2.
     */
    private static void assertAdminStreams(List<Stream> streams) {
        assertEquals(2, streams.size());
        assertEquals("aws.dev.kinesis.main", streams.get(0).getName());
        assertEquals("aws.dev.kinesis.backup", streams.get(1).getName());
        assertEquals(2, streams.get(1).getPriority());
    }

    @Test
    void schedulerPollsTheAdminStreamListIntoCoreConfig() throws Exception {
        CoreConfig.clearConfig();
        CoreConfig.buildConfig(provider(Environment.DEV));
        // The list is emptied first so that the wait below ends only once the scheduler has filled
        // it.
        CoreConfig.setKinesisStreamList(new ArrayList<>());

        // The scheduler is created and not kept. The test expects its work to run in the
        // background after construction and to fill CoreConfig.
        new KinesisScheduler();

        // Polls up to 100 times, every 100 ms, for about ten seconds in all, and stops as soon as
        // two streams are present; on a timeout the assertion below fails.
        for (int i = 0; i < 100 && CoreConfig.getKinesisStreamList().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertAdminStreams(CoreConfig.getKinesisStreamList());
    }

    @Test
    void springSchedulerBeanPollsTheAdminStreamListIntoKinesisConfig() throws Exception {
        CoreConfig.clearConfig();
        CoreConfig.buildConfig(provider(Environment.DEV));
        KinesisConfig.buildEnvironment(Environment.DEV);
        // KinesisConfig is given its environment and a credentials provider before the Spring bean
        // loads streams into it.
        KinesisConfig.setAutobahnAWSCredentialsProvider(new AutobahnAWSCredentialsProvider(provider(Environment.DEV)));

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(KinesisSchedulerConfiguration.class)) {
            // loadData is called directly instead of waiting for a schedule, so the stream list is
            // filled before the context closes.
            context.getBean("scheduledBean", KinesisSchedulerBean.class).loadData();
        }

        assertAdminStreams(KinesisConfig.getKinesisStreamList());
    }

    @Test
    void statusIsPutOnTheStatusStreamAndAFailureComesBackInTheResponse() throws Exception {
        AutobahnMetadata metadata = new AutobahnMetadata("sample", "SampleCreated", "1.0", "SYSTEM", "correlation-1",
                StreamType.ACTIVITY, "producer", Environment.DEV);
        UUID trackingId = UUID.randomUUID();
        metadata.setTrackingId(trackingId);
        CoreConfig.clearConfig();
        CoreConfig.buildConfig(provider(Environment.DEV));

        // A successful publish leaves the response exception null. The consumer ip given here is
        // expected back as a CONSUMERIPADDRESS attribute in the record.
        StatusPublishResponse response = new AutobahnStatusPublisher().publishStatus(metadata, StatusResult.SUCCESS, StatusAction.CONSUMER,
                "1.0", "SAMPLE-SYSTEM", "10.1.2.3", null, "sample-queue", null);

        assertNull(response.getException());
        // The status log holds one JSON record per line. The line for this message is found by its
        // random tracking id, so records from other tests do not match, and the test fails if no
        // line is found.
        String published = Files.readAllLines(new File(services.getOutputFolder(), "devuse1-ab-kinesis-status.log").toPath()).stream()
                .filter(line -> line.contains(trackingId.toString())).findFirst().get();
        assertTrue(published.contains("\"action\":\"Consumer SDK\""), published);
        assertTrue(published.contains("{\"attributeKey\":\"CONSUMERIPADDRESS\",\"attributeValue\":\"10.1.2.3\"}"), published);

        CoreConfig.clearConfig();
        // After rebuilding the config for INT, the test expects the publish to fail and the
        // failure to come back as the response's exception instead of being thrown.
        CoreConfig.buildConfig(provider(Environment.INT));
        assertNotNull(new AutobahnStatusPublisher().publishStatus(metadata, StatusResult.ERROR, StatusAction.CONSUMER,
                "1.0", "SAMPLE-SYSTEM", null, "boom", null, null).getException());
        // Cleared so that the INT config does not carry over into other tests.
        CoreConfig.clearConfig();
    }
}
