package com.melvivik.autobahn.common.exception;

/**
 * A message that does not match its schema.
 */
public class SchemaValidationException extends Exception {

    private static final long serialVersionUID = 1L;
}
