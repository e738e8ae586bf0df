/*
 * Checked exception for a schema that cannot be found, with an optional cause.
 */
package com.melvivik.autobahn.common.exception;

public class SchemaNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchemaNotFoundException(String message) {
        super(message);
    }

    public SchemaNotFoundException(String message, Throwable ex) {
        super(message, ex);
    }
}
