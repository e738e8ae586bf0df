/*
 * Lists the two processing outcomes with lowercase JSON values; fromValue matches ignoring case,
 * so "Error" gives ERROR, null throws NullPointerException and anything else
 * IllegalArgumentException. toString is not overridden and returns "SUCCESS" or "ERROR".
 */
package com.melvivik.autobahn.common.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum representing all the possible status results.
 *
 */
public enum StatusResult {

    SUCCESS("success"),
    ERROR("error");
    private String value;

    private StatusResult(String v) {
        value = v;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static StatusResult fromValue(String v) {
        if (v == null) {
            throw new NullPointerException("StatusResult value cannot be null.");
        }
        for (StatusResult statusResult : StatusResult.values()) {
            if (v.equalsIgnoreCase(statusResult.getValue())) {
                return statusResult;
            }
        }
        throw new IllegalArgumentException("Not a valid StatusResult.");
    }
}
