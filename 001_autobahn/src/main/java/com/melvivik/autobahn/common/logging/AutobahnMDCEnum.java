/*
 * Pairs each MDC key with the name of a no-argument AutobahnMetadata getter. The getter is
 * resolved to a Method once, when the enum initializes. AutobahnLogger invokes these getters to
 * fill MDC and removes each key to clear it. If any getter is missing, construction throws a
 * RuntimeException and the enum fails to initialize.
 */
package com.melvivik.autobahn.common.logging;

import com.melvivik.autobahn.common.domain.AutobahnMetadata;

import java.lang.reflect.Method;

/**
 * MDC keys and the AutobahnMetadata getters that supply their values.
 */
public enum AutobahnMDCEnum {

    MESSAGE_TYPE("messageTypeCode", "getMessageTypeCode"),
    MESSAGE_VERSION("messageVersion", "getMessageVersion"),
    SYSTEM_OF_ORIGIN("originatingSystemCode", "getOriginatingSystemCode"),
    TRACKING_ID("trackingId", "getTrackingId"),
    CORRELATION_ID("correlationId", "getCorrelationId"),
    TIME_REC("receivedDt", "getReceivedDt"),
    ACTION_TYPE("actionType", "getActionType"),
    STREAM("stream", "getStream"),
    NAMESPACE("namespace", "getNamespace"),
    SYSTEM_USER_NAME("systemUsername", "getSystemUsername"),
    /**
     * The MDC key "env" differs from the getter name.
     */
    ENVIRONMENT("env", "getEnvironment");

    private final String mdcKey;
    private final Method getterMethod;

    AutobahnMDCEnum(String mdcKey, String metadataGetterName) {
        this.mdcKey = mdcKey;
        try {
            // getDeclaredMethod finds only methods declared directly on AutobahnMetadata, not
            // inherited ones.
            getterMethod = AutobahnMetadata.class.getDeclaredMethod(metadataGetterName, (Class[]) null);
        } catch (NoSuchMethodException | SecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String getMdcKey() {
        return mdcKey;
    }

    public Method getGetterMethod() {
        return getterMethod;
    }

}
