/*
 * Collects the outcome of one schema check: a success flag, a result code from
 * SchemaValidator.Results, a reason, an exception, and two lists of errors and details that
 * callers add to one entry at a time.
 */
package com.melvivik.autobahn.core.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of checking a payload against a schema.
 */
public class ValidationResults {

    private boolean success;
    private SchemaValidator.Results resultsEnum;
    private String reason;
    /**
     * Both lists start empty and are final, so one instance keeps every entry added to it, and
     * nothing here clears them.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<String> details = new ArrayList<>();
    private Exception exception;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public SchemaValidator.Results getResultsEnum() {
        return resultsEnum;
    }

    public void setResultsEnum(SchemaValidator.Results resultsEnum) {
        this.resultsEnum = resultsEnum;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void addDetails(String detail) {
        details.add(detail);
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * The full text of each validation message, one a line.
     */
    public String getErrorDetails() {
        // With no details this returns an empty string; with two it returns them joined by a
        // single newline, with no trailing one.
        return String.join("\n", details);
    }
}
