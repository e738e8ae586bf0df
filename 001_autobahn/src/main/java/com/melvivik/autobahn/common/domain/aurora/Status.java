/*
 * Data bean for a status message: identifiers, message type and version, stream, routing tags and
 * a list of status history entries. Bean Validation requires five string fields to be non-null and
 * non-empty. Jackson annotations give two properties different JSON names for reading and writing:
 * streamType is read from "streamType" but written as "stream", and statusHistories is read from
 * "statusHistories" but written as "status".
 */
package com.melvivik.autobahn.common.domain.aurora;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

public class Status {

    /**
     * Required field: validation rejects null and the empty string and reports the message key,
     * not readable text. A string of only spaces still passes, since NotEmpty checks length only.
     */
    @NotNull(message = "trackingId.not.null")
    @NotEmpty(message = "trackingId.not.empty")
    @Valid
    private String trackingId;

    @NotNull(message = "namespace.not.null")
    @NotEmpty(message = "namespace.not.empty")
    @Valid
    private String namespace;

    /**
     * Optional: it has no constraints, so null is accepted and appears as "null" in toString.
     */
    private String correlationId;

    @NotNull(message = "messageTypeCode.not.null")
    @NotEmpty(message = "messageTypeCode.not.empty")
    @Valid
    private String messageTypeCode;

    @NotNull(message = "messageVersion.not.null")
    @NotEmpty(message = "messageVersion.not.empty")
    @Valid
    private String messageVersion;

    /**
     * Optional, like the other unannotated fields below.
     */
    private String actionType;

    // Read as "streamType" but written as "stream"
    @NotNull(message = "streamType.not.null")
    @NotEmpty(message = "streamType.not.empty")
    @Valid
    private String streamType;

    private String originatingSystemCode;
    private String environment;
    /**
     * The getter returns this same map reference, so a caller who changes the returned map changes
     * this bean.
     */
    private Map<String, String> routingTags;
    /**
     * Entries come from JSON key "statusHistories" and go out under key "status"; no validation is
     * applied to the list or its elements.
     */
    private List<StatusHistory> statusHistories;
    private String producerMethod;
    private String systemUsername;

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getMessageTypeCode() {
        return messageTypeCode;
    }

    public void setMessageTypeCode(String messageTypeCode) {
        this.messageTypeCode = messageTypeCode;
    }

    public String getMessageVersion() {
        return messageVersion;
    }

    public void setMessageVersion(String messageVersion) {
        this.messageVersion = messageVersion;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    /**
     * Serialization writes this value under "stream", not "streamType", so readers of the output
     * must expect that key.
     */
    @JsonGetter("stream")
    public String getStreamType() {
        return streamType;
    }

    /**
     * Deserialization takes the value from "streamType", which differs from the key the getter
     * writes.
     */
    @JsonSetter("streamType")
    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getOriginatingSystemCode() {
        return originatingSystemCode;
    }

    public void setOriginatingSystemCode(String originatingSystemCode) {
        this.originatingSystemCode = originatingSystemCode;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public Map<String, String> getRoutingTags() {
        return routingTags;
    }

    /**
     * Written as "status" although the setter reads "statusHistories".
     */
    @JsonGetter(value = "status")
    public List<StatusHistory> getStatusHistories() {
        return statusHistories;
    }

    /**
     * Input JSON must use "statusHistories" for this list.
     */
    @JsonSetter(value = "statusHistories")
    public void setStatusHistories(List<StatusHistory> statusHistories) {
        this.statusHistories = statusHistories;
    }

    public String getProducerMethod() {
        return producerMethod;
    }

    public String getSystemUsername() {
        return systemUsername;
    }

    public void setProducerMethod(String producerMethod) {
        this.producerMethod = producerMethod;
    }

    public void setSystemUsername(String systemUsername) {
        this.systemUsername = systemUsername;
    }

    public void setRoutingTags(Map<String, String> routingTags) {
        this.routingTags = routingTags;
    }

    /**
     * Uses the Java field names, so streamType and statusHistories appear under those names here
     * rather than under their JSON output names. The list and map print through their own
     * toString, which calls each element's toString.
     */
    @Override
    public String toString() {
        return "Status{"
                + "trackingId=" + trackingId
                + ", namespace=" + namespace
                + ", correlationId=" + correlationId
                + ", messageTypeCode=" + messageTypeCode
                + ", messageVersion=" + messageVersion
                + ", actionType=" + actionType
                + ", streamType=" + streamType
                + ", originatingSystemCode=" + originatingSystemCode
                + ", environment=" + environment
                + ", routingTags=" + routingTags
                + ", statusHistories=" + statusHistories
                + ", producerMethod=" + producerMethod
                + ", systemUsername=" + systemUsername
                + '}';
    }
}
