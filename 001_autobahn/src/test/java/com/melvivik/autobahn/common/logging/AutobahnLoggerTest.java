/*
 * Checks that AutobahnLogger puts message metadata or explicit ids into the SLF4J MDC for a single
 * log call only. Events are captured with a logback ListAppender attached to the logger named
 * after this class.
 */
package com.melvivik.autobahn.common.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.melvivik.autobahn.common.domain.AutobahnMetadata;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.StreamType;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class AutobahnLoggerTest {

    @Test
    void eachLogLineCarriesItsOwnMetadataInTheMdcAndTheMdcIsClearedAfter() {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // The appender records events only after it has been started. It is attached to the logger
        // that the test expects AutobahnLogger to log through.
        appender.start();
        ((Logger) LoggerFactory.getLogger(AutobahnLoggerTest.class)).addAppender(appender);
        AutobahnLogger logger = AutobahnLogger.getLogger(AutobahnLoggerTest.class);
        AutobahnMetadata metadata = new AutobahnMetadata("sample", "SampleCreated", "1.0", "SYSTEM", "correlation-1",
                StreamType.ACTIVITY, "producer", Environment.DEV);
        UUID trackingId = UUID.randomUUID();
        metadata.setTrackingId(trackingId);

        logger.warn("with metadata", metadata);
        // Metadata is null here and only a correlation id is given, so the second event's MDC must
        // hold no tracking id left over from the first call.
        logger.warn("with ids", null, "correlation-2");

        Map<String, String> first = appender.list.get(0).getMDCPropertyMap();
        assertEquals(trackingId.toString(), first.get("trackingId"));
        assertEquals("SampleCreated", first.get("messageTypeCode"));
        assertEquals("DEV", first.get("env"));
        // The metadata was built without an action type, so no actionType key is expected.
        assertFalse(first.containsKey("actionType"));
        Map<String, String> second = appender.list.get(1).getMDCPropertyMap();
        assertFalse(second.containsKey("trackingId"));
        assertEquals("correlation-2", second.get("correlationId"));
        // After both calls the thread's own MDC holds no correlation id, so the values do not leak
        // into later, unrelated log lines.
        assertNull(MDC.get("correlationId"));
    }
}
