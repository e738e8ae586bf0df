/*
 * JPA entity for one key/value attribute attached to a status history entry. Each row points to
 * its parent StatusHistoryDbObject through the StatusHistoryId foreign key. The parent reaches
 * these rows through its mappedBy collection. Equality is by content rather than database id.
 */
package com.melvivik.autobahn.common.data.model;

import com.melvivik.autobahn.common.domain.StatusAttribute;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
public class StatusAttributesDbObject implements Serializable {

    /**
     * Assigned by the database identity column on insert, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the relation, so this reference, not the parent's list, decides the
     * StatusHistoryId column value.
     */
    @ManyToOne
    @JoinColumn(name="StatusHistoryId")
    private StatusHistoryDbObject statusHistoryDbObject;

    /**
     * Stored as the enum constant name, so renaming a StatusAttribute constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private StatusAttribute attributeKey;

    private String attributeValue;

    public StatusAttribute getAttributeKey() {
        return attributeKey;
    }

    public void setAttributeKey(StatusAttribute attributeKey) {
        this.attributeKey = attributeKey;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public StatusHistoryDbObject getStatusHistoryDbObject() {
        return statusHistoryDbObject;
    }

    public void setStatusHistoryDbObject(StatusHistoryDbObject statusHistoryDbObject) {
        this.statusHistoryDbObject = statusHistoryDbObject;
    }

    /**
     * The generated id is left out, so an unsaved attribute and its persisted copy compare equal.
     * Two attributes with the same parent, key and value are equal even when they are separate
     * rows.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StatusAttributesDbObject)) return false;
        StatusAttributesDbObject that = (StatusAttributesDbObject) o;
        return Objects.equals(statusHistoryDbObject, that.statusHistoryDbObject) &&
                attributeKey == that.attributeKey &&
                Objects.equals(attributeValue, that.attributeValue);
    }

    /**
     * Hashing the parent calls StatusHistoryDbObject.hashCode, which reaches StatusDbObject only
     * through its trackingId, so no cycle back into this collection occurs.
     */
    @Override
    public int hashCode() {
        return Objects.hash(statusHistoryDbObject, attributeKey, attributeValue);
    }
}
