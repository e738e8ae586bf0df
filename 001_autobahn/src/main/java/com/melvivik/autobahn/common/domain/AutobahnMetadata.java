/*
 * Carries the descriptive fields attached to a message: identity (namespace, type code, version),
 * origin, tracking and correlation ids, stream and action type, routing tags, producer method,
 * system username and environment. The three longer constructors all end in the eight-argument
 * one, which sets the core fields, and each adds actionType, or routingTags and systemUsername, or
 * all three. trackingId and receivedDt are only ever set through setters. Jackson leaves null or
 * empty fields out when writing it. setActionType refuses an action type once the stream is
 * ACTIVITY, while equals and hashCode use all thirteen fields and getSizeInBytes gives a
 * character-count estimate.
 */
package com.melvivik.autobahn.common.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * This base class defines the Autobahn Metadata which is part of every
 * Autobahn Message.
 *
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AutobahnMetadata implements Serializable {

    /**
     * Kept fixed so instances written with Java serialization still read back; changing it makes
     * older serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = -967384079936994160L;

    private String namespace;
    private String messageTypeCode;
    private String messageVersion;
    private String originatingSystemCode;
    /**
     * No constructor sets this, so it stays null until setTrackingId is called.
     */
    private UUID trackingId;
    private String correlationId;
    /**
     * Held as a raw String; nothing here parses or checks its format.
     */
    private String receivedDt;
    private StreamType stream;
    private ActionType actionType;
    /**
     * Stored by reference, as given to the constructor or setter, so later changes to the caller's
     * map show up here and change hashCode.
     */
    private Map<String, String> routingTags;
    private String producerMethod;
    private String systemUsername;
    private Environment environment;

    /**
     * Lets Jackson and other reflection-based readers create an empty instance and fill it through
     * the setters.
     */
    public AutobahnMetadata() {
    }

    /**
     * Leaves trackingId, receivedDt, actionType, routingTags and systemUsername null.
     */
    public AutobahnMetadata(String namespace, String messageTypeCode, String messageVersion,
                            String originatingSystemCode, String correlationId,
                            StreamType stream, String producerMethod, Environment environment) {
        this.namespace = namespace;
        this.messageTypeCode = messageTypeCode;
        this.messageVersion = messageVersion;
        this.originatingSystemCode = originatingSystemCode;
        this.correlationId = correlationId;
        this.stream = stream;
        this.producerMethod = producerMethod;
        this.environment = environment;
    }

    public AutobahnMetadata(
            String namespace,
            String messageTypeCode,
            String messageVersion,
            String originatingSystemCode,
            String correlationId,
            StreamType stream,
            String producerMethod,
            Environment environment,
            Map<String, String> routingTags,
            String systemUsername) {

        this(namespace, messageTypeCode, messageVersion, originatingSystemCode, correlationId, stream, producerMethod, environment);

        this.routingTags = routingTags;
        this.systemUsername = systemUsername;
    }

    public AutobahnMetadata(String namespace, String messageTypeCode, String messageVersion,
                            String originatingSystemCode, String correlationId, ActionType actionType,
                            StreamType stream, String producerMethod, Environment environment) {
        // Assigns the field directly, so the EVENT-only check in setActionType is not applied on
        // this path.
        this(namespace, messageTypeCode, messageVersion, originatingSystemCode, correlationId, stream, producerMethod, environment);

        this.actionType = actionType;
    }

    public AutobahnMetadata(
            String namespace,
            String messageTypeCode,
            String messageVersion,
            String originatingSystemCode,
            String correlationId,
            ActionType actionType,
            StreamType stream,
            String producerMethod,
            Environment environment,
            Map<String, String> routingTags,
            String systemUsername) {

        // Chains through the action-type constructor, which in turn calls the eight-argument one.
        this(namespace, messageTypeCode, messageVersion, originatingSystemCode, correlationId, actionType, stream, producerMethod, environment);

        this.routingTags = routingTags;
        this.systemUsername = systemUsername;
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

    public String getOriginatingSystemCode() {
        return originatingSystemCode;
    }

    public void setOriginatingSystemCode(String originatingSystemCode) {
        this.originatingSystemCode = originatingSystemCode;
    }

    public UUID getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(UUID trackingId) {
        this.trackingId = trackingId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getReceivedDt() {
        return receivedDt;
    }

    public void setReceivedDt(String receivedDt) {
        this.receivedDt = receivedDt;
    }

    public ActionType getActionType() {
        return actionType;
    }

    /**
     * Callers must set the stream to EVENT, or leave it null, before setting the action type;
     * setStream does not look at an action type already set.
     */
    public void setActionType(ActionType actionType) {
        // A stream not yet set (as when a reader meets actionType first) is let through; any
        // non-EVENT stream is rejected.
        if (stream == null || stream.equals(StreamType.EVENT)) {
            this.actionType = actionType;
        } else {
            throw new IllegalArgumentException("ActionType is only settable for Events.");
        }
    }

    public StreamType getStream() {
        return stream;
    }

    /**
     * Does not clear or recheck actionType, so the stream can still change to ACTIVITY after an
     * action type was accepted.
     */
    public void setStream(StreamType stream) {
        this.stream = stream;
    }

    public String getProducerMethod() {
        return producerMethod;
    }

    public void setProducerMethod(String producerMethod) {
        this.producerMethod = producerMethod;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public String toString() {
        // Includes every field, routingTags and systemUsername among them, so anything that logs
        // this object logs those values too.
        return "AutobahnMetadata{" + "namespace=" + namespace + ", messageTypeCode=" + messageTypeCode + ", messageVersion=" + messageVersion + ", originatingSystemCode=" + originatingSystemCode + ", trackingId=" + trackingId + ", correlationId=" + correlationId + ", receivedDt=" + receivedDt + ", stream=" + stream + ", actionType=" + actionType + ", routingTags=" + routingTags + ", producerMethod=" + producerMethod + ", systemUsername=" + systemUsername + ", environment=" + environment + '}';
    }

    //This is a rough approximation
    public long getSizeInBytes() {
        // Starts from a fixed 37, adds the character length of each non-null text or enum field,
        // then adds 3; trackingId, routingTags and environment are not counted. Example:
        // messageTypeCode "ORDER" and stream EVENT with all else null gives 37 + 5 + 5 + 3 = 50.
        long bytes = 37L;
        if (messageTypeCode != null) bytes += messageTypeCode.length();
        if (actionType != null) bytes += actionType.toString().length();
        if (messageVersion != null) bytes += messageVersion.length();
        if (originatingSystemCode != null) bytes += originatingSystemCode.length();
        if (correlationId != null) bytes += correlationId.length();
        if (receivedDt != null) bytes += receivedDt.length();
        if (stream != null) bytes += stream.toString().length();
        if (namespace != null) bytes += namespace.length();
        if (producerMethod != null) bytes += producerMethod.length();
        if (systemUsername != null) bytes += systemUsername.length();
        bytes += 3L;
        return bytes;
    }

    @Override
    public int hashCode() {
        // Seed 5, multiplier 71; Objects.hashCode gives 0 for null, and the same thirteen fields
        // as equals are used, so equal objects hash alike.
        int hash = 5;
        hash = 71 * hash + Objects.hashCode(this.namespace);
        hash = 71 * hash + Objects.hashCode(this.messageTypeCode);
        hash = 71 * hash + Objects.hashCode(this.messageVersion);
        hash = 71 * hash + Objects.hashCode(this.originatingSystemCode);
        hash = 71 * hash + Objects.hashCode(this.trackingId);
        hash = 71 * hash + Objects.hashCode(this.correlationId);
        hash = 71 * hash + Objects.hashCode(this.receivedDt);
        hash = 71 * hash + Objects.hashCode(this.stream);
        hash = 71 * hash + Objects.hashCode(this.actionType);
        hash = 71 * hash + Objects.hashCode(this.routingTags);
        hash = 71 * hash + Objects.hashCode(this.producerMethod);
        hash = 71 * hash + Objects.hashCode(this.systemUsername);
        hash = 71 * hash + Objects.hashCode(this.environment);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a plain
        // AutobahnMetadata even with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AutobahnMetadata other = (AutobahnMetadata) obj;
        if (!Objects.equals(this.namespace, other.namespace)) {
            return false;
        }
        if (!Objects.equals(this.messageTypeCode, other.messageTypeCode)) {
            return false;
        }
        if (!Objects.equals(this.messageVersion, other.messageVersion)) {
            return false;
        }
        if (!Objects.equals(this.originatingSystemCode, other.originatingSystemCode)) {
            return false;
        }
        if (!Objects.equals(this.correlationId, other.correlationId)) {
            return false;
        }
        if (!Objects.equals(this.receivedDt, other.receivedDt)) {
            return false;
        }
        if (!Objects.equals(this.producerMethod, other.producerMethod)) {
            return false;
        }
        if (!Objects.equals(this.systemUsername, other.systemUsername)) {
            return false;
        }
        if (!Objects.equals(this.trackingId, other.trackingId)) {
            return false;
        }
        // Compared by reference; for StreamType, an enum, that is the same as value equality.
        if (this.stream != other.stream) {
            return false;
        }
        if (this.actionType != other.actionType) {
            return false;
        }
        if (!Objects.equals(this.routingTags, other.routingTags)) {
            return false;
        }
        if (!Objects.equals(this.environment, other.environment)) {
            return false;
        }
        return true;
    }

    /**
     * @return the routingTags
     */
    public Map<String, String> getRoutingTags() {
        // Returns the stored map itself, not a copy.
        return routingTags;
    }

    /**
     * @param routingTags the routingTags to set
     */
    public void setRoutingTags(Map<String, String> routingTags) {
        this.routingTags = routingTags;
    }

    /**
     * @return the systemUsername
     */
    public String getSystemUsername() {
        return systemUsername;
    }

    /**
     * @param systemUsername the systemUsername to set
     */
    public void setSystemUsername(String systemUsername) {
        this.systemUsername = systemUsername;
    }

    /**
     * @return the environment
     */
    public Environment getEnvironment() {
        return environment;
    }

    /**
     * @param environment the environment to set
     */
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

}
