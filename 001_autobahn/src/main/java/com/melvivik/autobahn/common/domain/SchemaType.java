/*
 * Lists the two schema formats; Jackson writes the constant name, and create upper-cases its input
 * before valueOf, so "avro" yields AVRO while null or an unknown name throws
 * IllegalArgumentException.
 */
package com.melvivik.autobahn.common.domain;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SchemaType {

    JSON,
    AVRO;

    @JsonValue
    final String value() {
        return this.toString();
    }

    public static SchemaType create(String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        return valueOf(value.toUpperCase());
    }


}
