package com.melvivik.autobahn.common.sdk.auth;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.keys.response.ClientKeyResponse;

/**
 * An interface for Autobahn identity providers
 *
 */
public interface AutobahnIdentityProvider {

    /**
     *
     * This is used to check if the current AuthObject is still valid (no longer expired).
     *
     * @return
     */
    boolean isAuthCurrent();

    /**
     * Used to indicate which system this call is originating from.
     *
     * @return The original system code to use when making calls via the Autobahn Java SDK.
     * @throws AutobahnIdentityProviderException
     */
    String getSystemCode() throws AutobahnIdentityProviderException;

    /**
     *
     * The name identifying this provider.
     *
     * @return
     */
    String getAutobahnIdentityProviderName();

    /**
     *
     * This is the environment in which this provider is configured to operate in.
     *
     * @return
     */
    Environment getAutobahnIdentityProviderEnvironment();

    /**
     * Gets the current AuthObject, which holds the credentials (e.g. AWS credentials) used for outbound/inbound calls.
     *
     * @return The ClientKeyResponse object which includes the authorization credentials for all outbound/inbound HTTP calls.
     * @throws AutobahnIdentityProviderException
     */
    ClientKeyResponse getAuthObject() throws AutobahnIdentityProviderException;

    /**
     * This method is called when the current AuthObject is not current/not valid. This
     * method should always return a fresh AuthObject.
     *
     * @return
     * @throws AutobahnIdentityProviderException
     */
    ClientKeyResponse forceNewAuthObject() throws AutobahnIdentityProviderException;
}
