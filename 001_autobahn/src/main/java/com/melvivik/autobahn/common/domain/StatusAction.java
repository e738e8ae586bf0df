/*
 * Lists the five processing stages with display labels. Jackson writes the label, such as
 * "Producer SDK", and fromValue reads it back ignoring case, so "producer sdk" gives PRODUCER.
 * Matching is on the label only: the constant name "PRODUCER" is rejected. toString returns the
 * constant name.
 */
package com.melvivik.autobahn.common.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum representing all the possible status actions.
 *
 * Should take in a case-insensitive String value.
 *
 *
 */
public enum StatusAction {

    PUBLISHAPI("Publish API"),
    PRODUCER("Producer SDK"),
    CONSUMER("Consumer SDK"),
    ARCHIVER("Archive to S3"),
    ROUTINGENGINE("Routing Engine");
   
    private String value;

    StatusAction(String v) {
        value = v;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static StatusAction fromValue(String v) {
        if (v == null) {
            throw new NullPointerException("StatusAction value cannot be null.");
        }
        // Linear scan of the five values; the first label equal ignoring case wins, and no match
        // ends in IllegalArgumentException.
        for (StatusAction statusAction : StatusAction.values()) {
            if (v.equalsIgnoreCase(statusAction.getValue())) {
                return statusAction;
            }
        }
        throw new IllegalArgumentException("Not a valid StatusAction. Valid StatusAction are: Publish API,"
                                          + " Producer SDK, Consumer SDK, Archive to S3, Routing Engine.");
    }

    @Override
    public String toString() {
        return name();
    }

}
