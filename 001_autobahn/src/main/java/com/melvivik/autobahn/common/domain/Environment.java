/*
 * Maps the five environment codes to constants. Jackson writes the lowercase code through getValue
 * and reads it through fromValue, which ignores case, so "PRD" and "prd" both give PRD. toString
 * returns the constant name, so it prints "DEV", not "dev".
 */
package com.melvivik.autobahn.common.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum representing all the possible environment identifiers.
 *
 * Should take in a case-insensitive String value.
 *
 *
 */
public enum Environment {

    DEV("dev"),
    INT("int"),
    STG("stg"),
    PRF("prf"),
    PRD("prd");
    ;

    private final String value;

    Environment(String v) {
        value = v;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static Environment fromValue(String v) {
        // Null is rejected with NullPointerException, while an unknown code gets
        // IllegalArgumentException.
        if (v == null) {
            throw new NullPointerException("Environment value cannot be null.");
        }
        for (Environment env : Environment.values()) {
            if (v.equalsIgnoreCase(env.getValue())) {
                return env;
            }
        }
        throw new IllegalArgumentException("Not a valid Enviornment. Valid Enviornments are: dev, int, stg, prf, prd. (Case-insensitive.)");
    }

    @Override
    public String toString() {
        return name();
    }

}
