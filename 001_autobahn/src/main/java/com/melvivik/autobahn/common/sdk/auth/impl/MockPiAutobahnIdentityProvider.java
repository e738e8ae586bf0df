/*
 * Overrides the PI-based provider with fixed values: a constant token, fake session credentials
 * and a fixed system code, so none of these overrides contact a service. Only the auth-current
 * answer can change, and it is driven from outside through a system property.
 */
package com.melvivik.autobahn.common.sdk.auth.impl;

import com.amazonaws.auth.BasicSessionCredentials;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.keys.response.ClientKeyResponse;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.BooleanUtils;

/**
 * Use this provider for testing only.
 *
 */
public class MockPiAutobahnIdentityProvider extends PiAutobahnIdentityProvider {

	public MockPiAutobahnIdentityProvider(String piUsername, String piPassword, Environment environment) throws AutobahnIdentityProviderException {
		super(piUsername, piPassword, environment);
	}

	/**
	 * Use the is.auth.current system property to test behavior
	 *
	 * @return
	 */
	@Override
	public boolean isAuthCurrent() {
		// If the property is unset the answer is true; if set, commons-lang BooleanUtils.toBoolean
		// decides, so is.auth.current=false makes the provider report expired auth and lets a test
		// drive a caller's refresh path.
		if(System.getProperty("is.auth.current") != null)
			return BooleanUtils.toBoolean(System.getProperty("is.auth.current"));
		else
			return true;
	}

	@Override
	public String getPiToken() throws AutobahnIdentityProviderException, UnsupportedEncodingException {
		// A constant replaces the parent's token lookup, so request headers carry a fixed value.
		return "mockPiToken";
	}

	@Override
	public ClientKeyResponse getAuthObject() throws AutobahnIdentityProviderException {
		// Each call builds a new object with the same fake values, so forceNewAuthObject yields
		// identical credentials.
		return new ClientKeyResponse(new BasicSessionCredentials("fake", "fakes", "fakes"));
	}

	@Override
	public ClientKeyResponse forceNewAuthObject() throws AutobahnIdentityProviderException {
		return getAuthObject();
	}

	@Override
	public String getAutobahnIdentityProviderName() {
		return getClass().getName();
	}

	@Override
	public String getSystemCode() throws AutobahnIdentityProviderException {
		return "testOriginatingSystemCode";
	}
}
