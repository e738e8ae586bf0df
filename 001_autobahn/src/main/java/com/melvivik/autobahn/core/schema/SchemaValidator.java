package com.melvivik.autobahn.core.schema;

import com.melvivik.autobahn.common.exception.SchemaNotFoundException;

public interface SchemaValidator {

	/**
	 * Outcome codes; the proxy sets SchemaLookupFailed, with success false, when no schema exists
	 * for the key.
	 */
	enum Results {

		Valid,
		SchemaNotFound,
		SchemaLookupFailed,
		JsonDoesNotMatchSchema
	}

	/**
	 * Validates the given JSON against the schema.
	 *
	 * @param context The JSON to validate.
	 * @param schemaObject The schema stored in a SchemaValidatorContainer
	 * @return The results of processing the JSON against the schema.
	 */
	ValidationResults validate(String context, Object schemaObject) throws SchemaNotFoundException;

}
