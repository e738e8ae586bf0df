/*
 * Supplies credentials by asking the AWS SDK's default credential provider chain on each request
 * and wrapping the result in a ClientKeyResponse. Auth is always reported as current, so a caller
 * that refreshes only when isAuthCurrent is false will not refresh through it, and
 * forceNewAuthObject just repeats the same chain lookup.
 */
package com.melvivik.autobahn.common.sdk.auth.impl;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.keys.response.ClientKeyResponse;

/**
 * Gets credentials from the default AWS credentials provider chain.
 */
public class FileAutobahnIdentityProvider implements AutobahnIdentityProvider {

    private Environment environment;

    public FileAutobahnIdentityProvider(Environment environment) {
        this.environment = environment;
    }

    @Override
    public ClientKeyResponse getAuthObject() {
        // A new chain is built on every call, so nothing is cached here and each call repeats the
        // whole lookup.
        DefaultAWSCredentialsProviderChain awsCredentialsProviderChain = new DefaultAWSCredentialsProviderChain();
        AWSCredentials awsCredentials = awsCredentialsProviderChain.getCredentials();
        return new ClientKeyResponse(awsCredentials);
    }

    @Override
    public boolean isAuthCurrent() {
        // Unconditionally true; freshness comes from getAuthObject looking credentials up anew on
        // each call.
        return true;
    }

    @Override
    public ClientKeyResponse forceNewAuthObject() {
        return getAuthObject();
    }

    @Override
    public Environment getAutobahnIdentityProviderEnvironment() {
        return environment;
    }

    @Override
    public String getAutobahnIdentityProviderName() {
        return getClass().getCanonicalName();
    }

    @Override
    public String getSystemCode() throws AutobahnIdentityProviderException {
        // The same fixed system code is returned whatever environment was passed in.
        return "AUTOBAHN-SYSTEM";
    }
}
