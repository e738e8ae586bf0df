/*
 * JPA entity for one entry in a tracked message's status history, recording a result, an action, a
 * version string and a creation time. Each entry points to its StatusDbObject parent through the
 * trackingId column and owns a list of StatusAttributesDbObject key/value rows. Those rows cascade
 * with the entry and load eagerly together with it. Parent, entry and attribute form a three-level
 * tree, and each level's equals reaches upward only through the parent's hashCode and equals.
 */
package com.melvivik.autobahn.common.data.model;

import com.melvivik.autobahn.common.convertor.ZonedDateTimeConverter;
import com.melvivik.autobahn.common.domain.StatusAction;
import com.melvivik.autobahn.common.domain.StatusResult;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class StatusHistoryDbObject implements Serializable {

    /**
     * Filled in by the database identity column on insert; null before the entry is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side: this field sets the trackingId foreign key column, and it joins on the parent's
     * trackingId key rather than on a numeric id.
     */
    @ManyToOne
    @JoinColumn(name="trackingId", referencedColumnName = "trackingId")
    private StatusDbObject statusDbObject;

    @Enumerated(EnumType.STRING)
    private StatusResult result;

    @Enumerated(EnumType.STRING)
    private StatusAction action;

    private String version;

    /**
     * TIMESTAMP(3) keeps millisecond precision. Because updatable is false, changing createDate
     * after the first insert is not written back. The converter stores the wall-clock time without
     * its offset.
     */
    @Column(columnDefinition = "TIMESTAMP(3)", updatable=false)
    @Convert(converter = ZonedDateTimeConverter.class)
    private ZonedDateTime createDate;


    @OneToMany(cascade = CascadeType.ALL,
            fetch = FetchType.EAGER,
            mappedBy = "statusHistoryDbObject")
    private List<StatusAttributesDbObject> statusAttributesDbObjects = new ArrayList<StatusAttributesDbObject>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public StatusDbObject getStatusDbObject() {
        return statusDbObject;
    }

    public void setStatusDbObject(StatusDbObject statusDbObject) {
        this.statusDbObject = statusDbObject;
    }

    public StatusResult getResult() {
        return result;
    }

    public void setResult(StatusResult result) {
        this.result = result;
    }

    public StatusAction getAction() {
        return action;
    }

    public void setAction(StatusAction action) {
        this.action = action;
    }

    public ZonedDateTime getCreateDate() {
        return createDate;
    }

    public void setCreateDate(ZonedDateTime createDate) {
        this.createDate = createDate;
    }

    public List<StatusAttributesDbObject> getStatusAttributesDbObjects() {
        return statusAttributesDbObjects;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setStatusAttributesDbObjects(List<StatusAttributesDbObject> statusAttributesDbObjects) {
        this.statusAttributesDbObjects = statusAttributesDbObjects;
    }

    /**
     * id, version and the attribute list are left out. Two unsaved entries for the same parent
     * with equal result, action and createDate therefore compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StatusHistoryDbObject)) return false;
        StatusHistoryDbObject that = (StatusHistoryDbObject) o;
        return Objects.equals(statusDbObject, that.statusDbObject) &&
                result == that.result &&
                action == that.action &&
                Objects.equals(createDate, that.createDate);
    }

    /**
     * Uses the same four fields as equals. The parent part contributes only its trackingId hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(statusDbObject, result, action, createDate);
    }
}
