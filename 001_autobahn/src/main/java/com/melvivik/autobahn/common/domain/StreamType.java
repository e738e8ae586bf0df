/*
 * Lists the two message streams. Gson writes them in lowercase through SerializedName ("event"),
 * Jackson writes the upper-case constant name through value() ("EVENT"), and create upper-cases
 * its input, so either form reads back.
 */
package com.melvivik.autobahn.common.domain;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.annotations.SerializedName;

/**
 * Supported message streams.
 *
 */
public enum StreamType {

    @SerializedName("activity")
    ACTIVITY,
    
    @SerializedName("event")
    EVENT;

    @JsonValue
    final String value() {
        return this.toString();
    }

    public static StreamType create(String value) {
        if (value == null) {
            // Null gets IllegalArgumentException; an unknown name also gets
            // IllegalArgumentException, from valueOf.
            throw new IllegalArgumentException();
        }
        return valueOf(value.toUpperCase());
    }

}
