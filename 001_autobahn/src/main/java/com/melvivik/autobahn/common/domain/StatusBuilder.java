/*
 * Static helpers that turn message metadata and processing outcomes into status records.
 * createStatusFromMetadata copies the metadata fields into a Status, turning enums into strings
 * through toString. createStatusHistory stamps one history entry with an action label, a result
 * and the current time. The success and error list helpers each wrap one such entry in a new list;
 * the error form also attaches errorId and exceptionMessage attributes. No state is kept between
 * calls.
 */
package com.melvivik.autobahn.common.domain;

import com.melvivik.autobahn.common.domain.aurora.Status;
import com.melvivik.autobahn.common.domain.aurora.StatusAttributes;
import com.melvivik.autobahn.common.domain.aurora.StatusHistory;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class StatusBuilder {

    public static Status createStatusFromMetadata(AutobahnMetadata metadata) {
        Status status = new Status();
        status.setCorrelationId(metadata.getCorrelationId());
        // Precondition: trackingId must be set on the metadata first; no AutobahnMetadata
        // constructor sets it, and a null value throws NullPointerException here.
        status.setTrackingId(metadata.getTrackingId().toString());
        status.setOriginatingSystemCode(metadata.getOriginatingSystemCode());
        status.setMessageVersion(metadata.getMessageVersion());
        status.setMessageTypeCode(metadata.getMessageTypeCode());
        status.setNamespace(metadata.getNamespace());
        // Optional enum fields are null-guarded, so a null action type, stream or environment
        // leaves the matching Status field unset.
        if (metadata.getActionType() != null) {
            status.setActionType(metadata.getActionType().toString());
        }
        if (metadata.getStream() != null) {
            status.setStreamType(metadata.getStream().toString());
        }
        status.setRoutingTags(metadata.getRoutingTags());
        if (metadata.getEnvironment() != null) {
            // Environment.toString returns the constant name, so "DEV" is stored here, not the
            // JSON code "dev".
            status.setEnvironment(metadata.getEnvironment().toString());
        }
        status.setProducerMethod(metadata.getProducerMethod());
        status.setSystemUsername(metadata.getSystemUsername());
        return status;
    }

    public static StatusHistory createStatusHistory(StatusResult statusResult, StatusAction action, String version) {
        StatusHistory statusHistory = new StatusHistory();
        // The action is stored by its label, such as "Producer SDK"; the result uses toString,
        // which StatusResult does not override, so it gives "SUCCESS" or "ERROR", not the
        // lowercase JSON value. A null action or result throws NullPointerException.
        statusHistory.setAction(action.getValue());
        statusHistory.setStatusResult(statusResult.toString());
        // ZonedDateTime.now() uses the system default time zone, so the stamp carries that zone's
        // offset rather than always UTC.
        statusHistory.setTimeStamp(ZonedDateTime.now().toString()); //current timestamp in ISO-8601 format
        statusHistory.setVersion(version);
        return statusHistory;
    }

    public static StatusAttributes createStatusAttribute(StatusAttribute key, String value) {
        return new StatusAttributes(key, value);
    }

    /**
     * Returns a new mutable list holding exactly one SUCCESS entry, which callers may add to.
     */
    public static List<StatusHistory> createStatusHistoryListForSuccess(StatusAction action, String version) {
        List<StatusHistory> statusHistories = new ArrayList<>();
        StatusHistory statusHistory = createStatusHistory(StatusResult.SUCCESS, action, version);
        statusHistories.add(statusHistory);
        return statusHistories;
    }

    public static List<StatusAttributes> createStatusAttributesListForError(String errorId, String errorMessage) {
        List<StatusAttributes> statusAttributesList = new ArrayList<>();
        // Always two entries, errorId first and exceptionMessage second, even when either value is
        // null.
        statusAttributesList.add(createStatusAttribute(StatusAttribute.ERRORID, errorId));
        statusAttributesList.add(createStatusAttribute(StatusAttribute.EXCEPTIONMESSAGE, errorMessage));
        return statusAttributesList;
    }

    public static List<StatusHistory> createStatusHistoryListForError(StatusAction action, String version, String errorId, String errorMessage) {
        List<StatusHistory> statusHistories = new ArrayList<>();
        StatusHistory statusHistory = createStatusHistory(StatusResult.ERROR, action, version);
        // The error attributes go on the history entry itself, not on the Status.
        statusHistory.setStatusAttributes(createStatusAttributesListForError(errorId, errorMessage));
        statusHistories.add(statusHistory);
        return statusHistories;
    }

}
