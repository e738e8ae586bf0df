/*
 * Checked exception for identity-provider failures, with a message and, optionally, the cause.
 */
package com.melvivik.autobahn.common.exception;

public class AutobahnIdentityProviderException extends Exception {

    private static final long serialVersionUID = 1L;

    public AutobahnIdentityProviderException(String message) {
        super(message);
    }

    public AutobahnIdentityProviderException(String message, Throwable exception) {
        super(message, exception);
    }
}
