package com.melvivik.autobahn.common.exception;

/**
 * Thrown when a producer, consumer or one of their parts cannot be set up.
 */
public class InitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable exception) {
        super(message, exception);
    }
}
