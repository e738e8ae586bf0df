/*
 * Holds one status history entry as plain strings plus an optional attribute list, all filled only
 * through setters. toString prints every field, and each entry in the attribute list prints
 * through its StatusAttributes key=value form.
 */
package com.melvivik.autobahn.common.domain.aurora;

import java.util.List;

/**
 * One step in a message's life: which part acted, with what result, when, and its attributes.
 */
public class StatusHistory {

    private String action;
    private String statusResult;
    private String timeStamp;
    private String version;
    private List<StatusAttributes> statusAttributes;

    public void setAction(String action) {
        this.action = action;
    }

    public void setStatusResult(String statusResult) {
        this.statusResult = statusResult;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setStatusAttributes(List<StatusAttributes> statusAttributes) {
        this.statusAttributes = statusAttributes;
    }

    @Override
    public String toString() {
        // An attribute list that was never set prints as statusAttributes=null, and an empty list
        // prints as [], so the two cases can be told apart in logs.
        return "StatusHistory{"
                + "action=" + action
                + ", statusResult=" + statusResult
                + ", timeStamp=" + timeStamp
                + ", version=" + version
                + ", statusAttributes=" + statusAttributes
                + '}';
    }
}
