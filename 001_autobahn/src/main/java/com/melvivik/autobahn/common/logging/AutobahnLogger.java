/*
 * Wraps an SLF4J Logger and adds context taken from an AutobahnMetadata bean or from a tracking id
 * and correlation id. Each public level method returns early when its level is disabled.
 * Plain-string calls go straight to delegateLog. Context calls go through delegateEnhanceAndLog,
 * which clears the AutobahnMDCEnum keys, fills MDC, builds the text, logs and clears those keys
 * again. MDC is per-thread and shared with other code on the thread, and the "service" key is
 * never removed here. Instances come cached by name from AutobahnLoggerFactory.
 */
package com.melvivik.autobahn.common.logging;

import com.melvivik.autobahn.common.domain.AutobahnMetadata;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.spi.LocationAwareLogger;

/**
 * Provides generic, non-changing common log stuff, like autobahn specific MDC
 * elements, and means and log/lvl/exception.
 */
public class AutobahnLogger {

    /**
     * Passed to LocationAwareLogger as the wrapper boundary, so the backend reports the caller of
     * this class as the log location.
     */
    private static final String FQCN = AutobahnLogger.class.getName();
    protected final Logger logger;
    /**
     * Computed once in the constructor so each log call can choose the delegation path without
     * repeating the type test.
     */
    protected final boolean instanceofLAL;
    /**
     * System property read at construction; its value is put into MDC under the shorter key
     * "service".
     */
    private final String serviceNameMdcKey = "com.melvivik.autobahn.logger.serviceName";
    private final String shortenedServiceNameMdcKey = "service";
    /**
     * Null when the property is absent, in which case no "service" entry is ever written by this
     * instance.
     */
    private final String serviceNameMdcValue;

    /**
     * The property is read only here. Because the factory caches instances, a later change to the
     * property is not seen by an existing logger.
     */
    protected AutobahnLogger(Logger logger) {
        this.logger = logger;

        if (logger instanceof LocationAwareLogger) {
            instanceofLAL = true;
        } else {
            instanceofLAL = false;
        }
        if (System.getProperty(serviceNameMdcKey) != null) {
            serviceNameMdcValue = System.getProperty(serviceNameMdcKey);
        } else {
            serviceNameMdcValue = null;
        }

    }

    /**
     * Use reflection to convert the bean into MDC entries. If there is a problem
     * we log that with log.trace if enabled.
     */
    private void enhanceLogWithMDC(AutobahnMetadata metaData) {
        // Removing the enum keys first means a value left by an earlier call on this thread cannot
        // appear next to this message's metadata.
        clearMDC(); //for multithreaded
        if (metaData != null) {
            // Each constant's getter is invoked reflectively. A null result leaves that key
            // absent, and a reflective failure is traced for that key only, so the loop carries on
            // with the rest.
            for (AutobahnMDCEnum mdcEnum : AutobahnMDCEnum.values()) {
                try {
                    Object toAddToMDC = mdcEnum.getGetterMethod().invoke(metaData, (Object[]) null);
                    if (toAddToMDC != null) {
                        MDC.put(mdcEnum.getMdcKey(), toAddToMDC.toString());
                    }
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    if (isTraceEnabled()) {
                        // The two-argument trace goes through delegateLog directly, so it does not
                        // re-enter this method or clear the MDC being built.
                        trace("Could not set MDC for: " + mdcEnum.getMdcKey(), ex);
                    }
                }
            }
        }
        if (serviceNameMdcValue != null) {
            MDC.put(shortenedServiceNameMdcKey, serviceNameMdcValue);
        }

    }

    /**
     * With metadata, the result is the message text, a space, then metadata.toString(): "sent"
     * gives "sent " followed by the metadata text. A null message still leaves the leading space.
     * Without metadata, the result is the message text, or null.
     */
    private String generateFullMessage(Object currentMessage, AutobahnMetadata metaData) {

        if (metaData != null) {
            StringBuilder toReturn = new StringBuilder();
            if (currentMessage != null) {
                toReturn.append(currentMessage.toString());
            }
            toReturn.append(" ");
            toReturn.append(metaData.toString());
            return toReturn.toString();
        }

        if (currentMessage == null) {
            return null;
        }
        return currentMessage.toString();

    }

    /**
     * Appends only the ids that are present. "sent" with tracking id u and correlation id "c1"
     * gives "sent trackingId:u correlationId:c1". With both ids null, the result is the message
     * text, or null for a null message.
     */
    private String generateFullMessage(Object currentMessage, UUID trackingId, String correlationId) {

        if (trackingId == null && correlationId == null) {
            if (currentMessage == null) {
                return null;
            }
            return currentMessage.toString();
        }

        StringBuilder toReturn = new StringBuilder();
        if (currentMessage != null) {
            toReturn.append(currentMessage.toString());
        }
        if (trackingId != null) {
            toReturn.append(" trackingId:");
            toReturn.append(trackingId.toString());
        }
        if (correlationId != null) {
            toReturn.append(" correlationId:");
            toReturn.append(correlationId);
        }

        return toReturn.toString();

    }

    /**
     * Sets only the tracking and correlation keys after clearing; the service key is added later
     * by delegateLog.
     */
    private void enhanceLogWithMDC(UUID trackingId, String correlationId) {
        clearMDC();
        if (trackingId != null) {
            MDC.put(AutobahnMDCEnum.TRACKING_ID.getMdcKey(), trackingId.toString());
        }
        if (correlationId != null) {
            MDC.put(AutobahnMDCEnum.CORRELATION_ID.getMdcKey(), correlationId);
        }
    }

    /**
     * Clear these keys in MDC. Needed for multi-threaded environments.
     */
    private void clearMDC() {
        // Removes every enum key, including ones the current path never set.
        for (AutobahnMDCEnum e : AutobahnMDCEnum.values()) {
            MDC.remove(e.getMdcKey());
        }
    }

    private void delegateLog(Marker marker, int level, String fullMessage, Throwable t) {
        // Written on every call, so the plain-string methods, which touch no other MDC key, still
        // carry the service name.
        if (serviceNameMdcValue != null) {
            MDC.put(shortenedServiceNameMdcKey, serviceNameMdcValue);
        }
        if (instanceofLAL) {
            // Pass this class's name so the caller location is reported correctly
            ((LocationAwareLogger) logger).log(marker, FQCN, level, fullMessage, null, t);
        } else {

            // if the logger is not LocationAwareLogger, beware
            // that the line number will be wrong in the log files.
            switch (level) {
                // Fallback for non-location-aware loggers. A level other than these five is
                // dropped silently, though the shown callers pass only these five.
                case LocationAwareLogger.TRACE_INT:
                    this.logger.trace(marker, fullMessage, t);
                    break;
                case LocationAwareLogger.DEBUG_INT:
                    this.logger.debug(marker, fullMessage, t);
                    break;
                case LocationAwareLogger.INFO_INT:
                    this.logger.info(marker, fullMessage, t);
                    break;
                case LocationAwareLogger.WARN_INT:
                    this.logger.warn(marker, fullMessage, t);
                    break;
                case LocationAwareLogger.ERROR_INT:
                    this.logger.error(marker, fullMessage, t);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With metadata, MDC and the message are both enriched. Without metadata, MDC is left as it is
     * and the text is the message's toString, or "" for a null message. The enum keys are cleared
     * afterwards in both cases, even keys the caller set.
     */
    private void delegateEnhanceAndLog(Marker marker, int level, Object message, AutobahnMetadata metadata, Throwable t) {
        String fullMessage = "";
        if (metadata != null) {
            enhanceLogWithMDC(metadata);
            fullMessage = generateFullMessage(message, metadata);
        } else if (message != null) {
            fullMessage = message.toString();
        }
        delegateLog(marker, level, fullMessage, t);
        clearMDC();
    }

    /**
     * MDC is always cleared and refilled, even when both ids are null. In that case a null message
     * reaches the backend as null.
     */
    private void delegateEnhanceAndLog(int level, Object message, UUID trackingId, String correlationId, Throwable t) {

        enhanceLogWithMDC(trackingId, correlationId);
        String fullMessage = generateFullMessage(message, trackingId, correlationId);
        delegateLog(null, level, fullMessage, t);
        clearMDC();
    }

    /**
     * Callers can test the level before building costly messages; the log methods repeat the same
     * check themselves.
     */
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    /**
     * Plain-string versions neither set nor clear the enum MDC keys, so keys already in MDC on
     * this thread are logged with the message.
     */
    public void debug(String msg) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        delegateLog(null, LocationAwareLogger.DEBUG_INT, msg, null);
    }

    public void trace(String msg) {
        if (!logger.isTraceEnabled()) {
            return;
        }
        delegateLog(null, LocationAwareLogger.TRACE_INT, msg, null);
    }

    public void info(String msg) {
        if (!logger.isInfoEnabled()) {
            return;
        }
        delegateLog(null, LocationAwareLogger.INFO_INT, msg, null);
    }

    public void warn(String msg) {
        if (!logger.isWarnEnabled()) {
            return;
        }
        delegateLog(null, LocationAwareLogger.WARN_INT, msg, null);
    }

    public void error(String msg) {
        if (!logger.isErrorEnabled()) {
            return;
        }
        delegateLog(null, LocationAwareLogger.ERROR_INT, msg, null);
    }

    public void debug(String msg, Throwable t) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        delegateLog(null, LocationAwareLogger.DEBUG_INT, msg, t);
    }

    public void trace(String msg, Throwable t) {
        if (!logger.isTraceEnabled()) {
            return;
        }
        delegateLog(null, LocationAwareLogger.TRACE_INT, msg, t);
    }

    public void info(String msg, Throwable t) {
        if (!logger.isInfoEnabled()) {
            return;
        }
        delegateLog(null, LocationAwareLogger.INFO_INT, msg, t);
    }

    public void warn(String msg, Throwable t) {
        if (!logger.isWarnEnabled()) {
            return;
        }
        delegateLog(null, LocationAwareLogger.WARN_INT, msg, t);
    }

    public void error(String msg, Throwable t) {
        if (!logger.isErrorEnabled()) {
            return;
        }
        delegateLog(null, LocationAwareLogger.ERROR_INT, msg, t);
    }

    //AutobahnMetadata based versions
    public void debug(Object message, AutobahnMetadata metadata) {
        // Returning before delegateEnhanceAndLog avoids the reflective getter calls and string
        // building when the level is off.
        if (!logger.isDebugEnabled()) {
            return;
        }
        delegateEnhanceAndLog(null, LocationAwareLogger.DEBUG_INT, message, metadata, null);
    }

    public void debug(Object message, AutobahnMetadata metadata, Throwable t) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        delegateEnhanceAndLog(null, LocationAwareLogger.DEBUG_INT, message, metadata, t);
    }

    public void error(Object message, AutobahnMetadata metadata) {
        if (!logger.isErrorEnabled()) {
            return;
        }
        delegateEnhanceAndLog(null, LocationAwareLogger.ERROR_INT, message, metadata, null);
    }

    public void error(Object message, AutobahnMetadata metadata, Throwable t) {
        if (!logger.isErrorEnabled()) {
            return;
        }
        delegateEnhanceAndLog(null, LocationAwareLogger.ERROR_INT, message, metadata, t);
    }

    public void warn(Object message, AutobahnMetadata metadata) {
        if (!logger.isWarnEnabled()) {
            return;
        }
        delegateEnhanceAndLog(null, LocationAwareLogger.WARN_INT, message, metadata, null);
    }

    public void warn(Object message, AutobahnMetadata metadata, Throwable t) {
        if (!logger.isWarnEnabled()) {
            return;
        }
        delegateEnhanceAndLog(null, LocationAwareLogger.WARN_INT, message, metadata, t);
    }

    public void trace(Object message, AutobahnMetadata metadata) {
        if (!logger.isTraceEnabled()) {
            return;
        }
        delegateEnhanceAndLog(null, LocationAwareLogger.TRACE_INT, message, metadata, null);
    }

    public void trace(Object message, AutobahnMetadata metadata, Throwable t) {
        if (!logger.isTraceEnabled()) {
            return;
        }
        delegateEnhanceAndLog(null, LocationAwareLogger.TRACE_INT, message, metadata, t);
    }

    public void info(Object message, AutobahnMetadata metadata) {
        if (!logger.isInfoEnabled()) {
            return;
        }
        delegateEnhanceAndLog(null, LocationAwareLogger.INFO_INT, message, metadata, null);
    }

    public void info(Object message, AutobahnMetadata metadata, Throwable t) {
        if (!logger.isInfoEnabled()) {
            return;
        }
        delegateEnhanceAndLog(null, LocationAwareLogger.INFO_INT, message, metadata, t);
    }

    //tracking id based versions
    public void debug(Object message, UUID trackingId, String correlationId) {
        // Tracking-id versions build MDC and a suffix from the two ids instead of reflecting over
        // a metadata bean.
        if (!logger.isDebugEnabled()) {
            return;
        }
        delegateEnhanceAndLog(LocationAwareLogger.DEBUG_INT, message, trackingId, correlationId, null);
    }

    public void debug(Object message, UUID trackingId, String correlationId, Throwable t) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        delegateEnhanceAndLog(LocationAwareLogger.DEBUG_INT, message, trackingId, correlationId, t);
    }

    public void error(Object message, UUID trackingId, String correlationId) {
        if (!logger.isErrorEnabled()) {
            return;
        }
        delegateEnhanceAndLog(LocationAwareLogger.ERROR_INT, message, trackingId, correlationId, null);
    }

    public void error(Object message, UUID trackingId, String correlationId, Throwable t) {
        if (!logger.isErrorEnabled()) {
            return;
        }
        delegateEnhanceAndLog(LocationAwareLogger.ERROR_INT, message, trackingId, correlationId, t);
    }

    public void warn(Object message, UUID trackingId, String correlationId) {
        if (!logger.isWarnEnabled()) {
            return;
        }
        delegateEnhanceAndLog(LocationAwareLogger.WARN_INT, message, trackingId, correlationId, null);
    }

    public void warn(Object message, UUID trackingId, String correlationId, Throwable t) {
        if (!logger.isWarnEnabled()) {
            return;
        }
        delegateEnhanceAndLog(LocationAwareLogger.WARN_INT, message, trackingId, correlationId, t);
    }

    public void trace(Object message, UUID trackingId, String correlationId) {
        if (!logger.isTraceEnabled()) {
            return;
        }
        delegateEnhanceAndLog(LocationAwareLogger.TRACE_INT, message, trackingId, correlationId, null);
    }

    public void trace(Object message, UUID trackingId, String correlationId, Throwable t) {
        if (!logger.isTraceEnabled()) {
            return;
        }
        delegateEnhanceAndLog(LocationAwareLogger.TRACE_INT, message, trackingId, correlationId, t);
    }

    public void info(Object message, UUID trackingId, String correlationId) {
        if (!logger.isInfoEnabled()) {
            return;
        }
        delegateEnhanceAndLog(LocationAwareLogger.INFO_INT, message, trackingId, correlationId, null);
    }

    public void info(Object message, UUID trackingId, String correlationId, Throwable t) {
        if (!logger.isInfoEnabled()) {
            return;
        }
        delegateEnhanceAndLog(LocationAwareLogger.INFO_INT, message, trackingId, correlationId, t);
    }

    /**
     * Delegates to the factory cache, so repeated calls with the same name return the cached
     * instance.
     */
    public static AutobahnLogger getLogger(String name) {
        return AutobahnLoggerFactory.getLogger(name);
    }

    public static AutobahnLogger getLogger(Class clazz) {
        return AutobahnLoggerFactory.getLogger(clazz);
    }

}
