/*
 * Identity-provider failure that appends the keys URL to the message: "Fetch failed" with keysUrl
 * "k" gives "Fetch failed: k", and a null URL prints as "null".
 */
package com.melvivik.autobahn.common.exception;

public class AutobahnIdentityProviderNetworkException extends AutobahnIdentityProviderException {

    private static final long serialVersionUID = 1L;

    public AutobahnIdentityProviderNetworkException(final String message, final String keysUrl) {
        super(message + ": " + keysUrl);
    }

    public AutobahnIdentityProviderNetworkException(final String message, final String keysUrl, final Throwable exception) {
        super(message + ": " + keysUrl, exception);
    }
}
