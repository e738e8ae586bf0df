/*
 * JPA entity for the current status record of one tracked message, keyed by its trackingId. It
 * holds the message metadata as columns, with enums stored by name. It owns an eagerly loaded list
 * of StatusHistoryDbObject entries that point back to it through their trackingId join column.
 * Saving, merging or removing this entity cascades to those entries. Identity and hashing rest on
 * trackingId alone.
 */
package com.melvivik.autobahn.common.data.model;

import com.melvivik.autobahn.common.domain.ActionType;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.StreamType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
public class StatusDbObject implements Serializable {

    /**
     * A natural key with no generator, so the caller must set trackingId before persisting; there
     * is no getter or column for a surrogate id.
     */
    @Column(unique = true, nullable = false)
    @Id
    private String trackingId;

    /**
     * Inverse side of the relation: a history entry is linked only when its own statusDbObject
     * field is set, and adding it to this list alone leaves its trackingId column empty.
     * CascadeType.ALL persists and removes the entries along with this row. SUBSELECT loads the
     * histories of several parents loaded together in one extra query instead of one per parent.
     */
    @OneToMany(cascade = CascadeType.ALL,
            fetch = FetchType.EAGER,
            mappedBy = "statusDbObject")
    @Fetch(FetchMode.SUBSELECT)
    private List<StatusHistoryDbObject> statusHistoryDbObjects = new ArrayList<StatusHistoryDbObject>();

    private String namespace;

    private String correlationId;

    private String messageTypeCode;

    private String messageVersion;

    /**
     * Stored as the constant name, as are streamType and environment, so renaming a constant
     * leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ActionType actionType;

    @Enumerated(EnumType.STRING)
    private StreamType streamType;

    private String originatingSystemCode;

    @Enumerated(EnumType.STRING)
    private Environment environment;

    /**
     * Kept as one plain string column; any structure inside it is left to the code that writes it.
     */
    private String routingTags;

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

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public String getOriginatingSystemCode() {
        return originatingSystemCode;
    }

    public void setOriginatingSystemCode(String originatingSystemCode) {
        this.originatingSystemCode = originatingSystemCode;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public String getRoutingTags() {
        return routingTags;
    }

    public void setRoutingTags(String routingTags) {
        this.routingTags = routingTags;
    }

    public String getProducerMethod() {
        return producerMethod;
    }

    public void setProducerMethod(String producerMethod) {
        this.producerMethod = producerMethod;
    }

    public String getSystemUsername() {
        return systemUsername;
    }

    public void setSystemUsername(String systemUsername) {
        this.systemUsername = systemUsername;
    }

    public List<StatusHistoryDbObject> getStatusHistoryDbObjects() {
        return statusHistoryDbObjects;
    }

    /**
     * Replaces the list instance that the relation is mapped to; each entry still needs its
     * statusDbObject set for the link to be saved.
     */
    public void setStatusHistoryDbObjects(List<StatusHistoryDbObject> statusHistoryDbObjects) {
        this.statusHistoryDbObjects = statusHistoryDbObjects;
    }

    /**
     * Two instances with the same trackingId are equal whatever their other fields hold. Two
     * instances whose trackingId is still null also compare equal, since Objects.equals(null,
     * null) is true.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StatusDbObject)) return false;
        StatusDbObject that = (StatusDbObject) o;
        return Objects.equals(trackingId, that.trackingId);
    }

    @Override
    public int hashCode() {
        // Kept to trackingId only, matching equals, so history entries can hash their parent
        // without walking back through this list.
        return Objects.hash(trackingId);
    }
}
