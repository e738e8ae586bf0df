/*
 * Identity provider that hands back null auth objects, the DEV environment and a fixed system
 * code, and always reports its auth as current. The only behavior beyond constants is a rare
 * two-second stall inside isAuthCurrent, driven by randomNum.
 */
package com.melvivik.autobahn.common.sdk.auth.impl;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.keys.response.ClientKeyResponse;
import com.melvivik.pearsonlibv2.utils.ThreadUtils;

/**
 * Use this provider for testing only.
 *
 */
public class NoOpAutobahnIdentityProvider implements AutobahnIdentityProvider {

	private AutobahnLogger logger = AutobahnLogger.getLogger(getClass());

	public NoOpAutobahnIdentityProvider() {
		logger.warn("Warning: Using a non-operational identity provider. Don't expect this to actually do anything.");
	}

	@Override
	public ClientKeyResponse getAuthObject() {
		// Callers receive null instead of credentials.
		return null;
	}

	@Override
	public ClientKeyResponse forceNewAuthObject() throws AutobahnIdentityProviderException {
		return null;
	}

	@Override
	public String getAutobahnIdentityProviderName() {
		return getClass().getCanonicalName();
	}

	@Override
	public Environment getAutobahnIdentityProviderEnvironment() {
		return Environment.DEV;
	}

	@Override
	public String getSystemCode() {
		return "JavaSDKTestApplication";
	}

	/**
	 *
	 * Based on random() we'll randomly pause for 2 seconds. Otherwise we return true
	 *
	 * @return
	 */
	@Override
	public boolean isAuthCurrent() {
		// randomNum yields a whole number from 0 to 99999, so equality with 50000 holds about once
		// per 100,000 calls.
		if (randomNum() == 50000) {
			ThreadUtils.sleep(2000L);
		}
		// True whether or not the pause happened.
		return true;
	}

	/**
	 * Package-private, so code in the same package can override it to make the pause certain or
	 * impossible.
	 */
	double randomNum() {
		return Math.floor(Math.random() * 100000);
	}

}
