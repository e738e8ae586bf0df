package com.melvivik.autobahn.core.schema;

import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.InitializationException;
import com.melvivik.autobahn.common.exception.SchemaNotFoundException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.lang.time.StopWatch;

/**
 * The Validation Proxy takes in the message payload, message type code,
 * namespace and version and determines if the message is a valid message.
 *
 */
public class AutobahnValidationProxy {

	private AutobahnLogger log = AutobahnLogger.getLogger(getClass());

	private AutobahnSchemaCache autobahnSchemaCache;

	/**
	 * The constructor for the Validation Proxy loads up the local Schema Cache.
	 *
	 * @throws InitializationException InitializationException
	 */
	public AutobahnValidationProxy() throws InitializationException {

		// Any failure while building the cache, including a bad properties file or a wrong
		// identity provider, becomes InitializationException.
		try {

			autobahnSchemaCache = new AutobahnSchemaCache();
		} catch (Exception e) {

			String message = "Failed to load validator";
			this.log.error(message, e);
			throw new InitializationException(message, e);
		}
	}

	/**
	 * Validates the passed in message payload. The message is valid if it
	 * matches the schema defined in the schema registry for the given namespace
	 * and version.
	 *
	 * @param messagePayload  messagePayload
	 * @param messageTypeCode messageTypeCode
	 * @param namespace       namespace
	 * @param version         version
	 * @return ValidationResults
	 * @throws IOException                   IOException
	 * @throws URISyntaxException            URISyntaxException
	 * @throws AutobahnIdentityProviderException AutobahnIdentityProviderException
	 */
	public ValidationResults validate(String messagePayload, String messageTypeCode, String namespace, String version) throws SchemaNotFoundException, IOException, URISyntaxException, AutobahnIdentityProviderException {

		StopWatch stopWatch = null;

		if (this.log.isDebugEnabled()) {
			stopWatch = new StopWatch();
			stopWatch.start();
		}

		SchemaValidatorContainer schemaWithValidator = null;

		try {

			// A null namespace, messageTypeCode or version throws here and is reported as
			// SchemaLookupFailed instead of propagating.
			schemaWithValidator = autobahnSchemaCache.lookup(String.join("_", namespace.toLowerCase(), messageTypeCode.toLowerCase(), version.toLowerCase()));

		} catch (NullPointerException ex) {

			ValidationResults validationResults = new ValidationResults();
			validationResults.setReason("Schema does not exist.");
			validationResults.setResultsEnum(SchemaValidator.Results.SchemaLookupFailed);
			validationResults.setSuccess(false);

			return validationResults;

		}

		if (schemaWithValidator == null) {

			// If we can't find the schema provided, then rebuild the cache and check again
			autobahnSchemaCache.addNewJsonSchemas(namespace, messageTypeCode);
			schemaWithValidator = autobahnSchemaCache.lookup(String.join("_", namespace.toLowerCase(), messageTypeCode.toLowerCase(), version.toLowerCase()));

			// Still missing after the refresh means the registry has no such version.
			if (schemaWithValidator == null) {

				ValidationResults validationResults = new ValidationResults();
				validationResults.setReason("Schema does not exist.");
				validationResults.setResultsEnum(SchemaValidator.Results.SchemaLookupFailed);
				validationResults.setSuccess(false);

				return validationResults;
			}

		}

		// Restarting here makes the logged time cover only the validator call, not the lookup or
		// registry fetch.
		if (this.log.isDebugEnabled()) {
			stopWatch = new StopWatch();
			stopWatch.start();
		}

		ValidationResults validationResults = schemaWithValidator.getSchemaValidator().validate(messagePayload, schemaWithValidator.getSchemaObject());

		if (this.log.isDebugEnabled()) {
			this.log.debug("Schema validation took " + stopWatch.getTime() + " ms to complete");
		}

		return validationResults;

	}

	public AutobahnSchemaCache getAutobahnSchemaCache() {
		return autobahnSchemaCache;
	}

}
