/*
 * Supplies Autobahn keys built from the AWS default credentials provider chain instead of the PI
 * token and key service exchange. Every call to getAuthObject or forceNewAuthObject reads the
 * chain again and wraps the result in a new ClientKeyResponse, nothing is cached, and
 * isAuthCurrent always reports true.
 */
package com.melvivik.autobahn.common.sdk.auth.impl;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.keys.response.ClientKeyResponse;

/**
 * Identity provider that takes its credentials from the default AWS credentials provider chain.
 *
 */
public class PiFileAutobahnIdentityProvider extends PiAutobahnIdentityProvider {

    /**
     * Uses the parent constructor that sets no URLs or authenticator, which this class does not
     * need because it never contacts PI.
     */
    public PiFileAutobahnIdentityProvider() {
        super();
    }

    public PiFileAutobahnIdentityProvider(String piUsername, String piPassword, Environment environment) {
        super(piUsername, piPassword, environment);
    }

    @Override
    public ClientKeyResponse getAuthObject() {
        DefaultAWSCredentialsProviderChain awsCredentialsProviderChain = new DefaultAWSCredentialsProviderChain();
        AWSCredentials awsCredentials = awsCredentialsProviderChain.getCredentials();
        return new ClientKeyResponse(awsCredentials);
    }

    @Override
    public boolean isAuthCurrent() {
        //ALWAYS return true; credentials are read fresh on every getAuthObject call.
        return true;
    }

    @Override
    public ClientKeyResponse forceNewAuthObject() {
    	return getAuthObject();
    }
    
    @Override
    public String getAutobahnIdentityProviderName() {
    	return this.getClass().getCanonicalName();
    }
	
}
