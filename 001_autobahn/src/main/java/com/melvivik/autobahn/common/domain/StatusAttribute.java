/*
 * Lists the eight keys a status attribute can carry, each with a camelCase name that Jackson
 * writes and reads. fromValue matches that name ignoring case, so "S3PATH" and "s3path" both give
 * S3PATH, while "s3_path" throws IllegalArgumentException. With no toString override, toString
 * gives the constant name.
 */
package com.melvivik.autobahn.common.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum representing all the possible status attributes.
 *
 */
public enum StatusAttribute {

    PRODUCERMETHOD("producerMethod"),
    S3PATH("s3Path"),
    EXCEPTIONMESSAGE("exceptionMessage"),
    ERRORID("errorId"),
    SYSTEMCODE("systemCode"),
    SYSTEMUSERNAME("systemUsername"),
    CONSUMERIPADDRESS("consumerIpAddress"),
    QUEUEURI("queueUri")
    ; 
    private final String value;

    StatusAttribute(String v) {
        value = v;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static StatusAttribute fromValue(String v) {
        // Null gets NullPointerException, unlike an unmatched name, which gets
        // IllegalArgumentException.
        if (v == null) {
            throw new NullPointerException("StatusAttribute value cannot be null.");
        }
        for (StatusAttribute statusAttribute : StatusAttribute.values()) {
            if (v.equalsIgnoreCase(statusAttribute.getValue())) {
                return statusAttribute;
            }
        }
        throw new IllegalArgumentException("Not a valid StatusAttribute. Valid StatusAttribute are: producerMethod, s3Path,"
                                           + " exceptionMessage, errorId, systemCode, consumerIpAddress, queueUri, systemUsername");
    }
}
