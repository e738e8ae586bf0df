/*
 * Pairs a status attribute key with its text value and prints as key=value, so a list of these
 * reads compactly inside a status history's string form.
 */
package com.melvivik.autobahn.common.domain.aurora;

import com.melvivik.autobahn.common.domain.StatusAttribute;

/**
 * A key and value attached to a status history entry.
 */
public class StatusAttributes {

    private final StatusAttribute attributeKey;
    private final String attributeValue;

    public StatusAttributes(StatusAttribute attributeKey, String attributeValue) {
        this.attributeKey = attributeKey;
        this.attributeValue = attributeValue;
    }

    @Override
    public String toString() {
        return attributeKey + "=" + attributeValue;
    }
}
