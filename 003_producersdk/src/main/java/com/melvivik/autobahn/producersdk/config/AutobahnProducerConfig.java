/*
 * Holds the producer's connection timeouts, retry count, environment, identity provider, SDK
 * client version and originating system code as one object, created only through the nested
 * Builder. The Builder supplies defaults for the numeric settings and reads the client version
 * when build() is called. The constructor validates the originating system code, so build() throws
 * IllegalArgumentException for a bad code. A successful build also sets a process-wide system
 * property, so each new config replaces the value left by the previous one.
 */
package com.melvivik.autobahn.producersdk.config;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.producersdk.utils.ProducerUtils;

public class AutobahnProducerConfig {

	// Autobahn API SDK configuration
	private final int connectionRequestTimeout;
	private final int connectionTimeout;
	private final int socketTimeout;
	private final int numRetriesBeforeFailure;
	private final String clientVersion;
	private final Environment environment;

	private String originatingSystemCode;
	private final AutobahnIdentityProvider identityProvider;

	/**
	 * Maximum length of the originating system code; "orders_app-2" has 12 characters and passes,
	 * while a 31-character code is rejected.
	 */
	private final static int oscCharLimit = 30;

	private AutobahnProducerConfig(int connectionRequestTimeout, int connectionTimeout, int socketTimeout,
			int numRetriesBeforeFailure, String clientVersion, Environment environment, String oscCode, AutobahnIdentityProvider identityProvider) {
		this.connectionRequestTimeout = connectionRequestTimeout;
		this.connectionTimeout = connectionTimeout;
		this.socketTimeout = socketTimeout;
		this.numRetriesBeforeFailure = numRetriesBeforeFailure;
		this.clientVersion = clientVersion;
		this.environment = environment;
		// Validation runs inside the constructor, so an invalid code aborts construction and no
		// config object is ever returned to the caller.
		setOriginatingSystemCode(oscCode);
		this.identityProvider = identityProvider;
	}

	/**
	 * Checks run in a fixed order: null or blank first, then length, then characters. The blank
	 * check trims the code but the length check does not, so surrounding spaces count toward the
	 * 30. "orders app" fails only at the character check, because of the space.
	 * Character.isAlphabetic also accepts non-ASCII letters.
	 */
	private void setOriginatingSystemCode(String osc) throws IllegalArgumentException {
		if ((osc == null) || (osc.trim().isEmpty())) {
			throw new IllegalArgumentException("OriginatingSystemCode cannot be empty or null.");
		}

		int oscLength = osc.length();
		if(oscLength > oscCharLimit ) {
			throw new IllegalArgumentException("Cannot accept originatingSystemCodes greater than "+oscCharLimit+" in length.");
		}

		for(int i = 0; i< osc.length(); i++) {
			char toTest = osc.charAt(i);
			if(!Character.isAlphabetic(toTest) && !Character.isDigit(toTest) && toTest != '-' && toTest != '_' ) {
				throw new IllegalArgumentException("Only alphanumerics, dashes(-), and underscores(_) are allowed in originatingSystemCodes.");
			}
		}
		// Exposes the code as the logger's service name
		System.setProperty("com.melvivik.autobahn.logger.serviceName", osc);
		// The property and the field are set only after every check has passed, so a rejected code
		// never reaches either of them.
		originatingSystemCode = osc;
	}

	public int getNumRetriesBeforeFailure() {
		return numRetriesBeforeFailure;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public int getConnectionRequestTimeout() {
		return connectionRequestTimeout;
	}

	public int getConnectionTimeout() {
		return this.connectionTimeout;
	}

	public int getSocketTimeout() {
		return this.socketTimeout;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public String getOriginatingSystemCode() {
		return this.originatingSystemCode;
	}
	
	public AutobahnIdentityProvider getIdentityProvider() {
		return this.identityProvider;
	}

	public static class Builder {

		/**
		 * Defaults used when no setter is called: a request timeout of 0, connection and socket
		 * timeouts of 50000, and one retry.
		 */
		private int connectionRequestTimeout = 0;
		private int connectionTimeout = 50000;
		private int socketTimeout = 50000;
		private int numRetriesBeforeFailure = 1;
		private Environment environment;
		private String originatingSystemCode;
		private AutobahnIdentityProvider identityProvider;

		/**
		 * Environment, code and identity provider are taken here; the remaining settings are
		 * optional chained setters.
		 */
		public Builder(Environment environment, String oscCode, AutobahnIdentityProvider identityProvider) {
			this.environment = environment;
			this.identityProvider = identityProvider;
			this.originatingSystemCode = oscCode;
		}

		/**
		 * The client version is read fresh on each build, and the code is validated only at this
		 * point, not in the setters.
		 */
		public AutobahnProducerConfig build() {
			return new AutobahnProducerConfig(connectionRequestTimeout, connectionTimeout, socketTimeout, numRetriesBeforeFailure, readClientVersion(), environment, this.originatingSystemCode, identityProvider);
		}

		private String readClientVersion() {
			return ProducerUtils.getSDKVersion();
		}

		public Builder setConnectionRequestTimeout(int connectionRequestTimeout) {
			this.connectionRequestTimeout = connectionRequestTimeout;
			return this;
		}

		public Builder setConnectionTimeout(int connectionTimeout) {
			this.connectionTimeout = connectionTimeout;
			return this;
		}

		public Builder setSocketTimeout(int socketTimeout) {
			this.socketTimeout = socketTimeout;
			return this;
		}

		public Builder setNumRetriesBeforeFailure(int numRetriesBeforeFailure) {
			this.numRetriesBeforeFailure = numRetriesBeforeFailure;
			return this;
		}

		public Builder setEnvironment(Environment environment) {
			this.environment = environment;
			return this;
		}

		/**
		 * Overwrites the code given to the Builder constructor; whichever value was set last is
		 * the one validated at build time.
		 */
		@Deprecated
		public Builder setOriginatingSystemCode(String oscCode){
			this.originatingSystemCode = oscCode;
			return this;
		}

	}

}
